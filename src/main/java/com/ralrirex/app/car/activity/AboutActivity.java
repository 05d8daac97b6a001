/*
 * Shows an about screen with three sources of data. The action bar title pairs a label with the
 * app's version name, and the body shows a firmware version taken from the launching intent's
 * "FW_VERSION" byte array. A page is loaded from the user_guide string resource into a WebView
 * that is built in code and added to a container layout. onDestroy detaches and destroys that
 * WebView.
 */
package com.ralrirex.app.car.activity;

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

public class AboutActivity extends Activity{
	public static final String TAG = "AboutActivity";
	WebView webView;
	String url = "file:///android_asset/index.html";
	private TextView tv_version;
	private LinearLayout ll_web;
	private String oldVerName = "";
	private byte[] fw_version;
	private int[] fw_ver = new int[4];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initBar();
		tv_version = (TextView) findViewById(R.id.tv_version);
		// Needs intent extras that hold at least four bytes under "FW_VERSION"; missing extras or
		// a shorter array make onCreate throw.
		fw_version = getIntent().getExtras().getByteArray("FW_VERSION");
		for (int i = 0; i < 4; i++){
			// Masking with 0xFF reads each signed byte as 0–255, so a byte of -1 prints as 255
			// rather than -1.
			fw_ver[i] = fw_version[i]&0xFF;
		}
		String str_version = String.format("mcu version: %d.%d.%d.%d",fw_ver[0],fw_ver[1],fw_ver[2],fw_ver[3]);
		Log.d(TAG, str_version);
		tv_version.setText(str_version);
		
		// The WebView is built from the application context rather than the activity and is placed
		// inside ll_web, so onDestroy has to tear it down by hand.
		webView = new WebView(getApplicationContext());
		ll_web = (LinearLayout) findViewById(R.id.ll_web);
		ll_web.addView(webView);
		WebSettings webSettings = webView.getSettings();   
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(getString(R.string.user_guide));
	}
	
	private String getFileName(String name) {
		String[] names = name.split(" ");
		String[] version = new String[4];
		for (int i = 0; i < names.length; i++) {
			version[i] = names[i].substring(1);
		}
		String str = version[0] + "." + version[1] + "." + version[2] + "." + version[3];
		Log.e("version", str);
		return str;
	}
	
	/**
	 * Runs before onCreate looks up tv_version, so tv_version points at the bar title only for a
	 * moment and then is replaced by the layout's version view.
	 */
	private void initBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View root = LayoutInflater.from(this).inflate(R.layout.actionbar_about_layout, null);
		getActionBar().setCustomView(root);
		oldVerName = getAPPVersionCodeFromAPP(this);
		tv_version = (TextView) findViewById(R.id.bar_title);
		tv_version.setText(getResources().getString(R.string.about_fotbot) + " " + oldVerName);
	}
	
	/**
	 * Returns the installed package's version name, or null if the package lookup throws
	 * NameNotFoundException.
	 */
	public String getAPPVersionCodeFromAPP(Context context) {
		String versionName = null;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Nulling the field after destroy means a second pass through this block skips the
		// WebView.
		if (webView != null) {
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
