package com.elrora.mmm.action;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import org.apache.http.util.EncodingUtils;

/**
 * Upgrade page. Displays the upgrade web page, posting the user's credentials to it.
 */
public class UpgradePage extends ApplicationPage {
	/**
	 * Web view widget.
	 */
	private WebView webView;
	/**
	 * Progress bar widget.
	 */
	private ProgressBar progressBar;
	/**
	 * Reference to username POST parameter name.
	 */
	private static final String POST_DATA_USERNAME_PARAMETER_NAME = "uname";
	/**
	 * Reference to password POST parameter name.
	 */
	private static final String POST_DATA_PASSWORD_PARAMETER_NAME = "pwd";
	/**
	 * POST data character encoding.
	 */
	private static final String POST_DATA_CHARACTER_ENCODING = "UTF-8";

	// ================================ Protected methods :

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elrora.mmm.action.ApplicationPage#loadViews()
	 */
	@Override
	protected void loadViews() {
		setContentView(R.layout.upgrade_page);

		// Find widgets :
		webView = (WebView) findViewById(R.id.upgrade_page_web_view);
		progressBar = (ProgressBar) findViewById(R.id.upgrade_page_progress_bar);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elrora.mmm.action.ApplicationPage#loadData()
	 */
	@Override
	protected void loadData() {
		// Prepare POST data :
		Pair<String, String> credentials = MMMApplication.getConfiguration().readCredentials(this.getApplicationContext());
		// The body is built by hand, and the values are appended URL-encoded. For example,
		// user u1 with password p1 gives "uname=u1&pwd=p1".
		StringBuilder data = new StringBuilder();

		data.append(POST_DATA_USERNAME_PARAMETER_NAME).append("=");
		data.append(Uri.encode(credentials.first));
		data.append("&");
		data.append(POST_DATA_PASSWORD_PARAMETER_NAME).append("=");
		data.append(Uri.encode(credentials.second));

		// Load data :
		webView.setWebViewClient(new WebViewClient() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.webkit.WebViewClient#onPageFinished(android.webkit. WebView, java.lang.String)
			 */
			@Override
			public void onPageFinished(final WebView view2, final String url) {
				super.onPageFinished(view2, url);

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

				progressBar.setVisibility(View.VISIBLE);
			}
		});

		// The body is sent as UTF-8 bytes to the URL from the configuration.
		webView.postUrl(MMMApplication.getConfiguration().getUpgradeUrl(this.getApplicationContext()), EncodingUtils.getBytes(data.toString(), POST_DATA_CHARACTER_ENCODING));
	}

	// ================================ Event handlers :

	/**
	 * Click listener for Go Back button.
	 * 
	 * @param v
	 *            Buttons reference.
	 */
	public void onGoBackBtnClick(final View v) {
		onBackPressed();
	}

	// ================================ Event handlers from application page :

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elrora.mmm.action.ApplicationPage#reloadData()
	 */
	@Override
	protected void reloadData() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = true;

		// Back first walks the web view's own history. Only when no earlier page remains does the
		// activity handle the key, which normally closes the page. Returning true marks the key as
		// consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// ================================ End of file :
}
