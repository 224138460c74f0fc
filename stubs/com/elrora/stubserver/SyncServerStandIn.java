/*
 * Stands in for the app's sync and web server, the service behind the URLs of
 * com.elrora.configuration.Configuration: software version, installation number, synchronize,
 * role, condition check and approval, the MobileDoor terms page, the upgrade shop page and the
 * create-user page. Everything is kept in memory.
 *
 * Run: java -cp target/classes com.elrora.stubserver.SyncServerStandIn PORT [user:password ...]
 * (user demo, password demo when none is given). It listens on 127.0.0.1 only.
 *
 * The role is the purchase check: every user has the unpaid role LimitedPatient, and the shop
 * page sells nothing.
 */
package com.elrora.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests pass through one HttpServer context that routes them by the first path segment and
 * takes the user name and password from the next two. Each route's work runs while holding the
 * lock on this object, the same lock the public setters hold, so tests can change users,
 * agreements and the version code while requests are being served. JSON replies are one key mapped
 * to an array, built by result and writeJson, and sync bodies are parsed by JsonReader. Stored
 * statements are stamped later than any sync time already handed out, so a later LastSyncTime
 * comparison still finds them.
 */
public class SyncServerStandIn
{
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static final String OK = "thisisit";

	private static final String LOGIN_FAILED = "faillogin";

	private static class User
	{
		String password;
		boolean webAccountInitialized = true;
		int approvedAgreement = 0;
	}

	/** One synchronized statement, as the mobile sent it (a JSON value). */
	private static class Entry
	{
		String time;
		String username;
		int installationNumber;
		Object statement;
	}

	private final HttpServer server;

	private final Map<String, User> users = new HashMap<String, User>();

	private final List<Entry> entries = new ArrayList<Entry>();

	private int versionCode = 1;

	private int latestAgreement = 1;

	private int nextInstallationNumber = 1;

	/** The newest sync time handed out: every later entry is stamped after it. */
	private String lastIssuedTime = "1900-01-01 00:00:00";

	public SyncServerStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public synchronized void addUser(String username, String password)
	{
		User user = new User();
		user.password = password;
		users.put(username, user);
	}

	public synchronized void setWebAccountInitialized(String username, boolean initialized)
	{
		users.get(username).webAccountInitialized = initialized;
	}

	/** Records that the user approved the latest agreement, as /approve does. */
	public synchronized void approveLatestAgreement(String username)
	{
		users.get(username).approvedAgreement = latestAgreement;
	}

	/** A new agreement that every user has to approve. */
	public synchronized void publishAgreement()
	{
		latestAgreement++;
	}

	public synchronized void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}

	/** Stores a statement as if installation installationNumber of the user had sent it. */
	public synchronized void addStatement(String username, int installationNumber, String statement)
	{
		store(username, installationNumber, statement);
	}

	/** The statements the given installation of the user has sent, oldest first. */
	public synchronized List<Object> getStatements(String username, int installationNumber)
	{
		List<Object> result = new ArrayList<Object>();
		for (Entry entry : entries)
		{
			if (entry.username.equals(username) && entry.installationNumber == installationNumber)
			{
				result.add(entry.statement);
			}
		}
		return result;
	}

	/**
	 * The role /role answers for a known user. It is the purchase check, and this stand-in sells
	 * nothing.
	 */
	protected String getRole(String username)
	{
		return "LimitedPatient";
	}

	private boolean isValid(String username, String password)
	{
		User user = users.get(username);
		return user != null && user.password.equals(password);
	}

	private static String now()
	{
		return LocalDateTime.now(ZoneOffset.UTC).format(TIME_FORMAT);
	}

	private static String later(String a, String b)
	{
		return a.compareTo(b) >= 0 ? a : b;
	}

	private void store(String username, int installationNumber, Object statement)
	{
		Entry entry = new Entry();
		String afterIssued = LocalDateTime.parse(lastIssuedTime, TIME_FORMAT).plusSeconds(1).format(TIME_FORMAT);
		entry.time = later(now(), afterIssued);
		entry.username = username;
		entry.installationNumber = installationNumber;
		entry.statement = statement;
		entries.add(entry);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String[] path = exchange.getRequestURI().getRawPath().split("/");
			List<String> segments = new ArrayList<String>();
			for (String segment : path)
			{
				if (!segment.isEmpty())
				{
					segments.add(URLDecoder.decode(segment, "UTF-8"));
				}
			}
			String route = segments.isEmpty() ? "" : segments.get(0);
			String user = segments.size() > 1 ? segments.get(1) : null;
			String password = segments.size() > 2 ? segments.get(2) : null;
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);

			synchronized (this)
			{
				switch (route)
				{
					case "version":
						reply(exchange, "application/json", result("GetSoftwareVersionResult", String.valueOf(versionCode)));
						break;
					case "installation":
						if (isValid(user, password))
						{
							reply(exchange, "application/json", result("GetInstallationNumberResult", nextInstallationNumber++, OK));
						}
						else
						{
							reply(exchange, "application/json", result("GetInstallationNumberResult", 0, LOGIN_FAILED));
						}
						break;
					case "sync":
						reply(exchange, "application/json", synchronize(body));
						break;
					case "role":
						reply(exchange, "application/json", result("GetRoleResult", isValid(user, password) ? getRole(user) : LOGIN_FAILED));
						break;
					case "conditions":
						String conditions = LOGIN_FAILED;
						if (isValid(user, password))
						{
							conditions = users.get(user).approvedAgreement < latestAgreement ? "notit" : OK;
						}
						reply(exchange, "application/json", result("CheckConditionApprovalResult", conditions));
						break;
					case "approve":
						String approved = LOGIN_FAILED;
						if (isValid(user, password))
						{
							users.get(user).approvedAgreement = latestAgreement;
							approved = OK;
						}
						reply(exchange, "application/json", result("ApproveLatestUserAgreementResult", approved));
						break;
					case "mobiledoor":
						Map<String, String> form = parseForm(body);
						if (isValid(form.get("uname"), form.get("pwd")))
						{
							reply(exchange, "text/html", page("Terms of use", "User agreement, version " + latestAgreement
									+ ". The data you enter is stored on this phone and on the service, where only your account can read it."));
						}
						else
						{
							reply(exchange, "text/html", page("Terms of use", "Unknown user name or password."));
						}
						break;
					case "upgrade":
						reply(exchange, "text/html", page("Shop", "No upgrades are sold here."));
						break;
					case "createuser":
						reply(exchange, "text/html", page("Create account", "Accounts are set up by the service's operator."));
						break;
					default:
						exchange.sendResponseHeaders(404, -1);
						break;
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * Stores the installation's statements and answers the same user's statements from other
	 * installations since LastSyncTime, then the new sync time and the status.
	 */
	private String synchronize(String body)
	{
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) new JsonReader(body).read()).get("data");
		String user = (String) data.get("Username");
		String password = (String) data.get("Password");
		if (!isValid(user, password))
		{
			return result("SynchronizeResult", LOGIN_FAILED);
		}
		if (!users.get(user).webAccountInitialized)
		{
			return result("SynchronizeResult", "notinit");
		}
		int installationNumber = ((Number) data.get("InstallationNumber")).intValue();
		String lastSyncTime = (String) data.get("LastSyncTime");

		Object statements = data.get("MobileQueryList");
		if (statements instanceof List)
		{
			for (Object statement : (List<?>) statements)
			{
				store(user, installationNumber, statement);
			}
		}
		else if (statements instanceof String && !((String) statements).isEmpty() && !"[]".equals(statements))
		{
			store(user, installationNumber, statements);
		}

		List<Object> answer = new ArrayList<Object>();
		String syncTime = now();
		for (Entry entry : entries)
		{
			syncTime = later(syncTime, entry.time);
			if (entry.username.equals(user) && entry.installationNumber != installationNumber
					&& entry.time.compareTo(lastSyncTime) > 0)
			{
				answer.add(entry.statement);
			}
		}
		lastIssuedTime = later(lastIssuedTime, syncTime);
		answer.add(syncTime);
		answer.add(OK);
		return result("SynchronizeResult", answer.toArray());
	}

	private static String result(String key, Object... values)
	{
		StringBuilder json = new StringBuilder("{");
		writeJson(json, key);
		json.append(':');
		List<Object> list = new ArrayList<Object>();
		for (Object value : values)
		{
			list.add(value);
		}
		writeJson(json, list);
		return json.append('}').toString();
	}

	private static String page(String title, String text)
	{
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}

	private static void reply(HttpExchange exchange, String type, String text) throws IOException
	{
		byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String body) throws IOException
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void writeJson(StringBuilder json, Object value)
	{
		if (value == null)
		{
			json.append("null");
		}
		else if (value instanceof String)
		{
			json.append('"');
			for (char c : ((String) value).toCharArray())
			{
				if (c == '"' || c == '\\')
				{
					json.append('\\').append(c);
				}
				else if (c < 0x20)
				{
					json.append(String.format("\\u%04x", (int) c));
				}
				else
				{
					json.append(c);
				}
			}
			json.append('"');
		}
		else if (value instanceof List)
		{
			json.append('[');
			String separator = "";
			for (Object element : (List<?>) value)
			{
				json.append(separator);
				writeJson(json, element);
				separator = ",";
			}
			json.append(']');
		}
		else if (value instanceof Map)
		{
			json.append('{');
			String separator = "";
			for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet())
			{
				json.append(separator);
				writeJson(json, member.getKey().toString());
				json.append(':');
				writeJson(json, member.getValue());
				separator = ",";
			}
			json.append('}');
		}
		else
		{
			json.append(value);
		}
	}

	/** Reads one JSON value into Map, List, String, Number, Boolean or null. */
	private static class JsonReader
	{
		private final String text;
		private int pos;

		JsonReader(String text)
		{
			this.text = text;
		}

		Object read()
		{
			skipSpace();
			char c = text.charAt(pos);
			if (c == '{')
			{
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				pos++;
				skipSpace();
				if (text.charAt(pos) == '}')
				{
					pos++;
					return map;
				}
				do
				{
					skipSpace();
					String key = (String) read();
					skipSpace();
					expect(':');
					map.put(key, read());
					skipSpace();
				}
				while (text.charAt(pos++) == ',');
				return map;
			}
			if (c == '[')
			{
				List<Object> list = new ArrayList<Object>();
				pos++;
				skipSpace();
				if (text.charAt(pos) == ']')
				{
					pos++;
					return list;
				}
				do
				{
					list.add(read());
					skipSpace();
				}
				while (text.charAt(pos++) == ',');
				return list;
			}
			if (c == '"')
			{
				StringBuilder s = new StringBuilder();
				pos++;
				while ((c = text.charAt(pos++)) != '"')
				{
					if (c == '\\')
					{
						c = text.charAt(pos++);
						switch (c)
						{
							case 'n': s.append('\n'); break;
							case 't': s.append('\t'); break;
							case 'r': s.append('\r'); break;
							case 'b': s.append('\b'); break;
							case 'f': s.append('\f'); break;
							case 'u': s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
							default: s.append(c); break;
						}
					}
					else
					{
						s.append(c);
					}
				}
				return s.toString();
			}
			int start = pos;
			while (pos < text.length() && ",]} \t\r\n".indexOf(text.charAt(pos)) < 0)
			{
				pos++;
			}
			String word = text.substring(start, pos);
			if (word.equals("null"))
			{
				return null;
			}
			if (word.equals("true") || word.equals("false"))
			{
				return Boolean.valueOf(word);
			}
			return word.contains(".") || word.contains("e") || word.contains("E") ? (Number) Double.valueOf(word) : (Number) Long.valueOf(word);
		}

		private void skipSpace()
		{
			while (Character.isWhitespace(text.charAt(pos)))
			{
				pos++;
			}
		}

		private void expect(char c)
		{
			if (text.charAt(pos++) != c)
			{
				throw new IllegalArgumentException("Expected '" + c + "' at " + (pos - 1));
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		SyncServerStandIn server = new SyncServerStandIn(Integer.parseInt(args[0]));
		if (args.length < 2)
		{
			server.addUser("demo", "demo");
		}
		for (int i = 1; i < args.length; i++)
		{
			int colon = args[i].indexOf(':');
			server.addUser(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		server.start();
		System.out.println("Sync server stand-in listening on " + server.getBaseUrl());
	}
}
