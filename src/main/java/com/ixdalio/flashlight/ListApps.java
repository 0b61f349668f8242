/*
 * Shows a remote page in a WebView, built from the device locale, a page selector and another
 * package's version code. Links carrying the extlink prefix open in an external viewer and close
 * this activity. All other navigation inside the WebView is blocked.
 */
package com.ixdalio.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ListApps extends Activity {

	private Toast mToast;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moreapp);

		// The toast tells the user to wait while the page loads.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setText(getResources().getString(R.string.wait));
		mToast.show();


		WebView wv = (WebView) findViewById(R.id.webview);
	    wv.setBackgroundColor(0xff000000);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("mogo:extlink:")) {
					try {
						// The prefix length is cut from the front, and the rest opens with
						// ACTION_VIEW; NEW_TASK is set because the intent leaves this page's flow.
						String nurl = url.substring("mogo:extlink:".length());
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(nurl));
						startActivity(i);
						finish();
					} catch (Exception e) {
					}
				}

				// Returning true for every URL cancels all in-page navigation, so the WebView
				// stays on the first page.
				return true;
			}
		});


    	// The two-letter language code, such as "en" or "es".
    	String lang = getResources().getConfiguration().locale
				.getLanguage();
		String country = getResources().getConfiguration().locale.getCountry();
		String version = readVersionCode("com.ixdalio.horoscope");

    	String page = getIntent().getStringExtra("page");
    	// Without a "page" extra, the default selector is used.
    	if( page == null ){
    		page = "p0=android-moreapps";
    	}

		String url = "https://pages.example/multipage?"+page+"&lang="
				+ lang + "&country=" + country
				+ "&app=comidmobileflashlight&ver=" + version
				+ "&dev=android";
		wv.loadUrl(url);

    }

	/**
	 * Returns the versionCode as a string (versionCode 12 gives "12"), or "" when the package is
	 * not installed.
	 */
	public String readVersionCode(String packagename) {
		String result = "-";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(packagename, 0);
			if(info != null)
				result = String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			result = "";
		}
		return result;
	}
}
