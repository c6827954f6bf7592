package com.mimeren.lightwaverf.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;

public class HelpActivity extends BaseActivity {

	WebView help_wbv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		// The launching intent must carry a "url" string extra. Without any extras, getExtras()
		// returns null and this line throws.
		String url = getIntent().getExtras().getString("url");

		help_wbv = (WebView) findViewById(R.id.help_wbv);
		help_wbv.getSettings().setJavaScriptEnabled(true);

		// Only this one address is zoomed out to fit the screen width.
		if (url.equals("http://www.vendor.example/?utm_source=android+app&utm_medium=app&utm_campaign=app")) {
			help_wbv.getSettings().setLoadWithOverviewMode(true);
			help_wbv.getSettings().setUseWideViewPort(true);
		}

		help_wbv.loadUrl(url);
		// Every link is loaded in this WebView itself, so it lands in the history that back and up
		// walk.
		help_wbv.setWebViewClient(new myWebViewClient());

	}

	private class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}

	// Handle going back in the web page history, if anywhere to go
	private boolean handleBack() {
		if (help_wbv.canGoBack()) {
			help_wbv.goBack();
			return true;
		} else {
			return false;
		}
	}

	// Handle up button - web history back
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up only steps back through web history. With no history it returns false and
				// leaves the activity open.
				handled = handleBack();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	// Handle back button - web history back or back to system if none
	@Override
	public void onBackPressed() {
		// If web back doesn't do anything, then close the page
		if (!handleBack()) {
			super.onBackPressed();
		}
	}
}
