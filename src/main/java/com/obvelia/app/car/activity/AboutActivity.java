/*
 * Shows an about screen. The title shows the app's version name, a text line shows a four-part MCU
 * version taken from the launching intent's FW_VERSION bytes, and a WebView loads the page named
 * by the user_guide string resource. The WebView is built in onCreate and torn down in onDestroy.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrirex.app.car.R;

public class AboutActivity extends Activity {
	WebView webView;
	String indexUrl = "file:///android_asset/index.html";
	private TextView infoView;
	private byte[] firmwareVersion;
	private String appVersion = "";
	private int[] mcuVersion = new int[4];
	private LinearLayout webContainer;
	/**
	 * Looks up this package's own PackageInfo and returns its versionName. If the lookup throws
	 * NameNotFoundException, the stack trace is printed and null is returned, which the title then
	 * shows as the text null.
	 */
	private static String getAppVersion(final Context context) {
		final PackageManager packageManager = context.getPackageManager();
		String versionName = null;
		int versionCode = 0;
		try {
			final PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(this).inflate(R.layout.actionbar_about_layout, null);
		getActionBar().setCustomView(view);
		
		appVersion = getAppVersion(this);
		infoView = (TextView) findViewById(R.id.bar_title);
		String temp = getResources().getString(R.string.about_fotbot) + " " + appVersion;
		infoView.setText(temp);

		infoView = (TextView) findViewById(R.id.tv_version);
		// The launching intent must carry a FW_VERSION byte array of at least four bytes, because
		// the loop below reads indexes 0 to 3.
		Bundle extra = getIntent().getExtras();
		firmwareVersion = extra.getByteArray("FW_VERSION");

		for(int i=0; i<4; i++) {
			// Masking with 0xFF turns each signed byte into 0 to 255, so the bytes {1, 2, -3, 4}
			// print as mcu version: 1.2.253.4.
			mcuVersion[i] = firmwareVersion[i]&0x000000FF;
		}
		temp = String.format("mcu version: %d.%d.%d.%d", mcuVersion[0], mcuVersion[1], mcuVersion[2], mcuVersion[3]);
		Log.d("AboutActivity", temp);
		infoView.setText(temp);
		
		// The WebView is created in code from the application context and then added to the ll_web
		// container.
		webView = new WebView(getApplicationContext());
		webContainer = (LinearLayout)findViewById(R.id.ll_web);
		webContainer.addView(webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true); 
		webView.loadUrl(getString(R.string.user_guide));
	}
	
	@Override
	protected void onDestroy() {
		Log.d("AboutActivity", "onDestroy");
		// Removes the WebView's child views and destroys it before the activity goes, then nulls
		// the field so a later call skips this block.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("AboutActivity", "onKeyDown");
		return super.onKeyDown(keyCode, event);
	}
}
