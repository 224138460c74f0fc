/*
 * Shows a server-hosted user agreement in a WebView and lets the user accept or decline it.
 * onCreate builds the widgets, then posts the stored user's credentials as a URL-encoded form to a
 * configured URL. The credentials read at that point are kept in a field and sent again by
 * onAcceptClick, which records acceptance through the patient database helper and then opens the
 * login page whatever the outcome. Declining sets a cancelled result and closes the activity.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is Terms of Use page. Displays MobileDoor page with user agreement.
 */
public class TermsOfUsePage extends Activity {
	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(TermsOfUsePage.class);
	/**
	 * WebView widget.
	 */
	private WebView webView;
	/**
	 * Progress bar widget.
	 */
	private ProgressBar progressBar;
	/**
	 * Credentials of the currently logged in user.
	 */
	private Pair<String, String> credentials;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: loadData posts into webView, which loadViews assigns, so swapping the
		// calls would use a null field.
		loadViews();
		loadData();
	}

	// ================================ Private methods :

	/**
	 * Initialises widgets.
	 */
	private void loadViews() {
		setContentView(R.layout.terms_of_use_page);

		webView = (WebView) findViewById(R.id.tou_browser);
		progressBar = (ProgressBar) findViewById(R.id.tou_progress_bar);

		// The client only toggles the progress bar. It shows the bar whenever any page starts
		// loading and hides it when that page finishes, so a redirect or a followed link shows the
		// bar again.
		webView.setWebViewClient(new WebViewClient() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit. WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(final WebView view2, final String url) {
				super.onPageFinished(view2, url);

				LOG.debug("MobileDoor web page has been loaded.");

				// Hide progress indicator
				progressBar.setVisibility(View.GONE);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.webkit.WebViewClient#onPageStarted(android.webkit. WebView, java.lang.String, android.graphics.Bitmap)
			 */
			@Override
			public void onPageStarted(final WebView view2, final String url, final Bitmap favicon) {
				super.onPageStarted(view2, url, favicon);

				LOG.debug("Starting to load MobileDoor ('{}') web page.", url);

				progressBar.setVisibility(View.VISIBLE);
			}
		});

		// Configure web view :
		webView.getSettings().setUseWideViewPort(true);
		// Wide viewport plus overview mode scales the page to fit the screen width at first. Pinch
		// zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

	}

	/**
	 * Loads Terms Of Use page from the server.
	 */
	private void loadData() {
		// Authenticate to MobileDoor
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The pair is stored because onAcceptClick sends it again. Its first value goes out as
		// uname and its second as pwd.
		credentials = MMMApplication.getConfiguration().readCredentials(this.getApplicationContext());

		params.add(new BasicNameValuePair("uname", credentials.first));
		params.add(new BasicNameValuePair("pwd", credentials.second));
		params.add(new BasicNameValuePair("operation", "1"));

		try {
			// The form entity URL-encodes the pairs into a body such as
			// uname=u1&pwd=p1&operation=1, and toByteArray turns it into the bytes postUrl
			// expects. On either exception the error is only logged, so nothing loads and the user
			// sees no message.
			webView.postUrl(MMMApplication.getConfiguration().getMobileDoorUrl(), EntityUtils.toByteArray(new UrlEncodedFormEntity(params)));
		} catch (UnsupportedEncodingException ueex) {
			LOG.error("Unable to load MobileDoor.", ueex);
		} catch (IOException ioex) {
			LOG.error("Unable to load MobileDoor.", ioex);
		}
	}

	/**
	 * Click handler for user agreement acceptance.
	 * 
	 * @param v
	 *            View that have been clicked.
	 */
	public void onAcceptClick(final View v) {

		PatientDBHelper patientDb = PatientDBHelper.getInstance(this.getApplicationContext(), MMMApplication.getConfiguration());

		LOG.info("User approved latest agreement.");

		// A false result only adds a toast. The flow below runs on success and failure alike.
		boolean result = patientDb.approveLatestUserAgreement(credentials.first, credentials.second);

		if (!result) {
			LOG.error("The server was unable to handled user agreement acceptance.");

			Toast.makeText(getApplicationContext(), R.string.terms_of_use_accept_error_text, Toast.LENGTH_LONG).show();
		} else {
			LOG.info("The approval was handled.");
		}

		Intent intent = new Intent(this.getApplicationContext(), LoginPage.class);
		// FLAG_ACTIVITY_NO_HISTORY keeps the login activity off the back stack once the user
		// leaves it. finish() then removes this page, so Back cannot return to the agreement.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish();
	}

	/**
	 * Click handler for user agreement declination.
	 * 
	 * @param v
	 *            View that have been clicked.
	 */
	public void onDeclineClick(final View v) {
		LOG.info("User declined latest agreement.");

		// RESULT_CANCELED lets a caller that started this page for a result detect a decline.
		// Unlike accepting, declining opens no login page.
		setResult(RESULT_CANCELED);
		finish();
	}
	// ================================ End of file :
}
