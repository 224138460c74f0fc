/*
 * Sends a mobile device's pending database changes to a server and asks the server for the
 * software version, an installation number, the user's role and the state of the user agreement.
 * synchronizeWithServer collects local changes through Synchronization, posts them as JSON
 * together with the credentials and the last sync time, and wraps the reply array in
 * SynchronizationData when its last element is an accepted protocol message. Each of the other
 * calls sends a GET to a configured URL with the encoded username and password appended as path
 * segments, reads only the first line of the reply and takes one element from a JSON array named
 * after the call. GetInstallationNumber contacts the server only when the local database holds no
 * usable number. Calls share no mutable state, only constant keys and protocol strings.
 */
package com.elrora.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.configuration.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCommunication {

	private static final Logger LOG = LoggerFactory.getLogger(ServerCommunication.class);

    /**
     * Connect and socket timeouts of 120000 ms (two minutes) apply to the POST and the GETs; the
     * GETs also get a 60000 ms read timeout.
     */
    private static final int CONNECTION_TIMEOUT_MS = 120000;
    private static final int SOCKET_TIMEOUT_MS = 120000;
	private static final int READ_TIMEOUT_MS = 60000;
	/**
	 * Each reply is a JSON object whose array sits under one of these keys, one key per call.
	 */
	private static final String DATA_FORMAT_VERSION_NAME = "GetSoftwareVersionResult";
	private static final String DATA_FORMAT_INSTALLATION_NUMBER = "GetInstallationNumberResult";
	private static final String DATA_FORMAT_SYSTEM_ROLE = "GetRoleResult";
	private static final String DATA_FORMAT_CONDITION_APPROVAL = "CheckConditionApprovalResult";
	private static final String DATA_FORMAT_APPROVE_LATEST_USER_AGREEMENT = "ApproveLatestUserAgreementResult";
	private static final String DATA_FORMAT_NAME = "SynchronizeResult";
    
    /**
     * Protocol words the server places in its reply arrays; they are compared with equals, so case
     * and spelling must match the server exactly.
     */
    public static final String PROTOCOL_OK_MESSAGE = "thisisit";
    public static final String PROTOCOL_LOGIN_FAIL_MESSAGE = "faillogin";
	public static final String PROTOCOL_WEB_ACCOUNT_NOT_INITIALIZED_MESSAGE = "notinit";
	public static final String PROTOCOL_NEW_CONDITIONS_TO_APPROVE_MESSAGE = "notit";
	public static final String PROTOCOL_NO_INSERT_NO_FETCH_MESSAGE = "failnoinsertnofetch";
	public static final String PROTOCOL_NO_INSERT_FETCH_MESSAGE = "failsnoinsertfetch";
	public static final String PROTOCOL_INSERT_NO_FETCH_MESSAGE = "failsinsertnofetch";
    

	/**
	 * Returns null when the last element is any message other than the two accepted ones, and also
	 * after encoding or JSON errors, which are only logged. A not-initialized or failed-login
	 * message throws a dedicated exception, and an IOException is rethrown as
	 * IllegalStateException.
	 */
	public static SynchronizationData synchronizeWithServer(Context context, String username, String password, SQLiteDatabase sqLiteDb, Date lastMobileLogEntryCreatedOrUpdatedAtDateTimeInServerComputer, int instNum, Configuration configuration){
		SynchronizationData result = null;
		try {
	        // Changes are gathered before the request is built because their statements are sent
	        // as MobileQueryList and are kept in the result for the caller.
	        Synchronization.ServerData changesInMobile = Synchronization.getUpdatesInMobile(sqLiteDb, context);
	        
	        HttpPost request = new HttpPost(configuration.getSynchronizationUrl());              
	        HttpParams httpParams = new BasicHttpParams();
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // Timeouts go into the params before the client is constructed, because the client
            // takes its settings from these params.
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_MS);
	        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_MS);
	        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
	        
	        request.setHeader("Accept", "application/json");
	        request.setHeader("Content-type", "application/json");
	       
	        // Body shape is
	        // {"data":{"LastSyncTime":..,"MobileQueryList":..,"Username":..,"Password":..,"InstallationNumber":..}},
	        // encoded as UTF-8.
	        request.setEntity(new StringEntity(new JSONStringer()
	            .object()
	            	.key("data")
    	            .object()
    	            	.key("LastSyncTime")
    	            	.value(DataUtils.formatDate(lastMobileLogEntryCreatedOrUpdatedAtDateTimeInServerComputer))
    	            	.key("MobileQueryList")
    	            	.value(changesInMobile.statements)
		            	.key("Username") 
		            	.value(username)
		            	.key("Password") 
		            	.value(password)
		            	.key("InstallationNumber")
		            	.value(instNum)
    	            .endObject()
            	.endObject()
            .toString(), "utf-8"));
	        
	        LOG.debug("Sending POST to server.");
	        String responseData;
	        try {
	        	// BasicResponseHandler returns the body as a string and throws
	        	// HttpResponseException, an IOException, for a status of 300 or above, so that
	        	// case ends in IllegalStateException.
	        	responseData = httpclient.execute(request,responseHandler);
	        } finally {
	        	// A new client is made on every call, and shutting down its connection manager in
	        	// finally releases the connections even when execute throws.
	        	httpclient.getConnectionManager().shutdown();
	        }
	        
	        JSONObject jdata = new JSONObject(responseData);
	        JSONArray jArray = jdata.getJSONArray(DATA_FORMAT_NAME);
	        LOG.info("JSON array: length={}.", jArray.length());
	        // The status word is the last element. An empty array asks for index -1, which throws
	        // JSONException, so the method logs it and returns null.
	        Object resultMessage = jArray.get(jArray.length() - 1);
			LOG.info("Response from server is '{}'.", resultMessage);
	        // Failure words such as failnoinsertnofetch match no branch and fall through, so the
	        // method returns null without throwing.
	        if (PROTOCOL_NO_INSERT_FETCH_MESSAGE.equals(resultMessage) || PROTOCOL_OK_MESSAGE.equals(resultMessage)) {
		       result = new SynchronizationData(jArray, changesInMobile);
	        }
	        else if (PROTOCOL_WEB_ACCOUNT_NOT_INITIALIZED_MESSAGE.equals(resultMessage)) {
	        	throw new WebAccountNotInitializedException();
	        }
	        else if (PROTOCOL_LOGIN_FAIL_MESSAGE.equals(resultMessage)) {
	        	LOG.trace("Invalid credentials. Username is '{}'.", username);
	        	throw new InvalidCredentialsException();
	        }


		} catch (UnsupportedEncodingException e) {
	        LOG.error("Unable to synchronize data.", e);
		} catch (JSONException e) {
	        LOG.error("Unable to synchronize data.", e);
		} catch (IOException e) {
	        LOG.error("Unable to synchronize data.", e);
	        // Only I/O failures reach the caller; encoding and JSON failures fall through to
	        // return null.
	        throw new IllegalStateException(e);
		}
		return result;
    }

	/**
	 * Returns the first element of the version array as a string, or "" after any failure.
	 */
	public static String GetCurrentSoftwareVersionFromServer(String username, String password, Configuration configuration)
	{
		String result = "";
    	String line = "";
    	String json = "";
    	// Example: user "a b" and password "x+y" give base + "/a%20b/x%2By".
    	String url = configuration.getGetSoftwareVersionUrl() + "/" + encodePathSegment(username) + "/" + encodePathSegment(password);

		try
		{
			URL u = new URL(url);
		    URLConnection jc = u.openConnection();
		    jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
		    jc.setReadTimeout(READ_TIMEOUT_MS);
		    
		    BufferedReader rd = new BufferedReader(
			new InputStreamReader(jc.getInputStream()));
			try {
				// Only the first line is read, so the whole JSON reply must come on one line; an
				// empty body gives null.
				line = rd.readLine();
				json = line;
			} finally {
				rd.close();
			}
		}
		catch(Exception e)
		{
			// Any exception is caught here, including a malformed URL. json starts as "" in this
			// method, so after a failure the parse below throws and logs a decode error, and the
			// result stays "".
			LOG.error("Unable to get software version from server.", e);
		}
		
		// json is null only when the server closed the stream without sending a line.
		if(json != null)
		{
		    try
		    {
				JSONObject jdata=new JSONObject(json);
		    	JSONArray jArray = jdata.getJSONArray(DATA_FORMAT_VERSION_NAME);
				result = ((jArray.get(0)).toString());
		    }
		    catch(JSONException e)
		    {
		    	LOG.error("Unable to get software version from server. Couldn't decode response.", e);
		    }
		}
		else
		{
	    	LOG.error("Unable to get software version from server. No character read before end of reader was reached.");
		}
		return result;
    }

	/**
	 * Returns "0" unless the server confirms with the ok word. I/O failures, including a malformed
	 * URL, are rethrown as IllegalStateException, but UnsupportedEncodingException is caught first
	 * and only logged.
	 */
	public static String GetNewInstallationNumberFromServer(String username, String password, Configuration configuration) throws IllegalStateException
	{
		String result = "0";
    	String line = "";
    	String json = null;
    	String url = configuration.getInstallationVersionUrl() + "/" + encodePathSegment(username) + "/" + encodePathSegment(password);
		try
		{
			URL u = new URL(url);
		    URLConnection jc = u.openConnection();
		    jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
		    jc.setReadTimeout(READ_TIMEOUT_MS);
		    
		    BufferedReader rd = new BufferedReader(
			new InputStreamReader(jc.getInputStream()));
			try {
				line = rd.readLine();
				json = line;
			} finally {
				rd.close();
			}
		}
		catch (UnsupportedEncodingException e) {
	        LOG.error("Unable to get installation number from server.", e);
		} catch (IOException e) {
	        LOG.error("Unable to get installation number from server.", e);
	        throw new IllegalStateException(e);
		}
		if(json != null)
		{
		    try
		    {
				JSONObject jdata=new JSONObject(json);
				JSONArray jArray = jdata.getJSONArray(DATA_FORMAT_INSTALLATION_NUMBER);
				// Example: {"GetInstallationNumberResult":["42","thisisit"]} yields "42". Any
				// other second element leaves "0", and an array shorter than two elements throws
				// JSONException, which is logged and also leaves "0".
				if((jArray.get(1)).toString().equals(PROTOCOL_OK_MESSAGE))
				{
					result = (jArray.get(0)).toString();
				}
	        }
		    catch(JSONException e)
		    {
		    	LOG.error("Unable to decode installation number from server.", e);
		    }
		}
		return result;
    }

	/**
	 * Null, "" or "0" from the local database counts as no number and triggers a server request.
	 * If the server cannot confirm, "0" comes back and parses to 0; a non-numeric value makes
	 * parseInt throw NumberFormatException.
	 */
	public static int GetInstallationNumber(SQLiteDatabase sqLiteDb, String username, String password, Configuration configuration) throws IllegalStateException
	{
		String result =  Synchronization.fetchLocalInstallationNumberInMobile(sqLiteDb);
		if((result == null) || result.equals("") || result.equals("0"))
		{
			result = ServerCommunication.GetNewInstallationNumberFromServer(username, password, configuration);
		}
		return Integer.parseInt(result);
    }
    
    /**
     * Returns the first element of the role array as a string, or "" when the request or the parse
     * fails.
     */
    public static String getSystemRole(String username, String password, Configuration configuration)
    {
    	String result = "";
    	String line = "";
    	String json = null;
    	String url = configuration.getSystemRoleUrl() + "/" + encodePathSegment(username) + "/" + encodePathSegment(password);
		try
		{
			URL u = new URL(url);
		    URLConnection jc = u.openConnection();
		    jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
		    jc.setReadTimeout(READ_TIMEOUT_MS);
		    
		    BufferedReader rd = new BufferedReader(
			new InputStreamReader(jc.getInputStream()));
			try {
				line = rd.readLine();
				json = line;
			} finally {
				rd.close();
			}
		}
		catch(Exception e)
		{
			LOG.error("Unable to get role from server.", e);
		}
		if(json != null)
		{
		    try
		    {
				JSONObject jdata=new JSONObject(json);
				JSONArray jArray = jdata.getJSONArray(DATA_FORMAT_SYSTEM_ROLE);
				result = ((jArray.get(0)).toString());
		    }
		    catch(JSONException e)
		    {
		    	LOG.error("Unable to decode role from server.", e);
		    }
		}
		return result;
    }
 
    /**
     * Reports false only when the server explicitly answers "notit". A failed request or parse
     * leaves response as "", so the method then returns true.
     */
    public static boolean areAllConditionsApproved(String username, String password, Configuration configuration)
    {
    	String response = "";
    	String line = "";
    	String json = null;
    	String url = configuration.getCheckConditionApprovalUrl() + "/" + encodePathSegment(username) + "/" + encodePathSegment(password);
		try
		{
			URL u = new URL(url);
		    URLConnection jc = u.openConnection();
		    jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
		    jc.setReadTimeout(READ_TIMEOUT_MS);
		    
		    BufferedReader rd = new BufferedReader(
			new InputStreamReader(jc.getInputStream()));
			try {
				line = rd.readLine();
				json = line;
		    	LOG.debug("{} returned '{}'.", configuration.getCheckConditionApprovalUrl(), json == null ? "null" : json);
			} finally {
				rd.close();
			}
		}
		catch(Exception e)
		{
			LOG.error("Unable to get condition approval status from server.", e);
		}
		if(json != null)
		{
		    try
		    {
				JSONObject jdata=new JSONObject(json);
				JSONArray jArray = jdata.getJSONArray(DATA_FORMAT_CONDITION_APPROVAL);
				response = ((jArray.get(0)).toString());
		    	LOG.debug("Response from {} was '{}'.", configuration.getCheckConditionApprovalUrl(), response == null ? "null" : response);
		    }
		    catch(JSONException e)
		    {
		    	LOG.error("Unable to decode response from server for condition approval.", e);
		    }
		}
        // Example: ["notit"] gives false, while ["thisisit"] or no reply at all gives true.
        return !PROTOCOL_NEW_CONDITIONS_TO_APPROVE_MESSAGE.equals(response);
    }
    
    /**
     * Reports true only when the first element of the reply array is the ok word; any failure
     * returns false.
     */
    public static boolean approveLatestUserAgreement(String username, String password, Configuration configuration)
    {
    	String url = configuration.getApproveLatestUserAgreementUrl() + "/" + encodePathSegment(username) + "/" + encodePathSegment(password);
    	String json = null;
    	String line = "";
    	String response = "";
		try
		{
			URL u = new URL(url);
		    URLConnection jc = u.openConnection();
		    jc.setConnectTimeout(CONNECTION_TIMEOUT_MS);
		    jc.setReadTimeout(READ_TIMEOUT_MS);
		    
		    BufferedReader rd = new BufferedReader(
			new InputStreamReader(jc.getInputStream()));
			try {
				line = rd.readLine();
				json = line;
		    	LOG.debug("{} returned '{}'.", configuration.getApproveLatestUserAgreementUrl(), json == null ? "null" : json);
			} finally {
				rd.close();
			}
		}
		catch(Exception e)
		{
			LOG.error("Unable to approve latest user agreement.", e);
		}
		if(json != null)
		{
		    try
		    {
				JSONObject jdata=new JSONObject(json);
				JSONArray jArray = jdata.getJSONArray(DATA_FORMAT_APPROVE_LATEST_USER_AGREEMENT);
				response = ((jArray.get(0)).toString());
		    	LOG.debug("Response from {} was '{}'.", configuration.getApproveLatestUserAgreementUrl(), response == null ? "null" : response);
		    }
		    catch(JSONException e)
		    {
		    	LOG.error("Unable to decode response from server for approve latest user agreement.", e);
		    }
		}
        return PROTOCOL_OK_MESSAGE.equals(response);
    }

	/**
	 * String.valueOf turns null into "null". URLEncoder form-encodes a space as "+", which is then
	 * replaced with %20 for use in a path, while a literal plus is already %2B and is not touched.
	 * Example: "a b+c" becomes "a%20b%2Bc".
	 */
	private static String encodePathSegment(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available in Java, so this is unreachable in practice and is turned
			// into an unchecked exception rather than declared.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Holds the raw reply array, the mobile changes that were sent, the status word, and the
	 * server's sync time when the status is accepted.
	 */
	public static class SynchronizationData {
		public final JSONArray rawServerResult;
		public final Synchronization.ServerData changesInMobile;
		public final Object resultMessage;
		public final Calendar serverSyncTimeUtc;
		public SynchronizationData(JSONArray rawServerResult, Synchronization.ServerData changesInMobile) throws JSONException {
			this.rawServerResult = rawServerResult;
			this.changesInMobile = changesInMobile;
			if (rawServerResult != null) {
		        // The status word is the last element and the server time in yyyy-MM-dd HH:mm:ss
		        // is the second to last. With an accepted status but only one element,
		        // getString(-1) throws JSONException.
		        resultMessage = rawServerResult.get(rawServerResult.length() - 1);
		        if (PROTOCOL_OK_MESSAGE.equals(resultMessage) || PROTOCOL_NO_INSERT_FETCH_MESSAGE.equals(resultMessage)) {
					// The calendar uses the UTC zone; setTime stores the parsed instant as it is.
					serverSyncTimeUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					serverSyncTimeUtc.setTime(DataUtils.stringToDate("yyyy-MM-dd HH:mm:ss", this.rawServerResult.getString(this.rawServerResult.length() - 2))); // This value comes from server.
		        }
		        else
		        	serverSyncTimeUtc = null;
			}
	        else {
		        resultMessage = null;
				serverSyncTimeUtc = null;
	        }
		}
	}
}
