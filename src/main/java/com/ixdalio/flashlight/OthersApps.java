/*
 * Shows a web page of other apps in a WebView and turns special "mogo:" links into app actions.
 * onCreate builds the page URL from the locale, app identifiers and the installed version code.
 * The WebViewClient intercepts every navigation: external links open in a browser and finish this
 * activity, "down" opens ListApps, "mail" and "problem" open a mail chooser, and "share" starts
 * Launcher for a result. When Launcher returns RESULT_OK, onActivityResult starts Facebook
 * authorization with this activity as the listener. onComplete then offers an editable post, and
 * the outcome is reported through one shared toast.
 */
package com.ixdalio.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class OthersApps extends Activity implements Facebook.DialogListener{
	/**
	 * The package id goes into the market text used both when starting Launcher and when
	 * prefilling the post.
	 */
	private final String FREE_APP_PACKAGE = "com.ixdalio.lightgenius";
	private Facebook	facebookClient;
	/**
	 * One toast is reused for the wait notice and every Facebook status, so a new message replaces
	 * the visible text instead of stacking more toasts.
	 */
	private Toast	mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreapp);

		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setText(getResources().getString(R.string.wait));
		mToast.show();

		WebView wv = (WebView) findViewById(R.id.webview);
		wv.setBackgroundColor(0xff000000);

		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try{

					// The marker may appear anywhere in the URL, but the substring drops the
					// marker's length from the front, so the target is the rest only when the URL
					// starts with the marker.
					if (url.contains("mogo:extlink:")) {
						String nurl = url.substring("mogo:extlink:".length());
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse(nurl));
						OthersApps.this.startActivity(i);
						
						// Closes this screen once the link is handed off; the surrounding catch
						// swallows a failure such as no activity handling the URI.
						setResult(RESULT_OK);
						finish();
					}

				}catch (Exception e){}






				// Only this marker must begin the URL; the trimmed remainder is passed to ListApps
				// as the "page" extra.
				if (url.startsWith("mogo:down:")){
					String page = url.substring("mogo:down:".length()).trim();

					Intent it = new Intent(getApplicationContext(), ListApps.class);
					it.putExtra("page",page);
					startActivity(it);

				}else
					if (url.contains("mogo:share:")) {
						String urlTEXT = getString(R.string.share_app) + " " + "http://market.android.com/details?id=" + FREE_APP_PACKAGE;
						Intent iLauncher = new Intent(getApplicationContext(),Launcher.class);
						iLauncher.putExtra("text", urlTEXT);
						// Request code 1 is what onActivityResult treats as the share step.
						startActivityForResult(iLauncher,1);

					}else
						if (url.contains("mogo:mail:")) {
							String t = url.substring("mogo:mail:".length());
							// Fields are colon-separated as mail:subject:body, and each is read in
							// its own try so missing ones stay empty. For example,
							// "mogo:mail:x:Hi" gives mail "x", subject "Hi" and an empty body.
							// Text after a third colon is dropped.
							String[] p = t.split(":");

							String mail = "";
							String subject = "";
							String body = "";

							try {mail = p[0];}catch(Exception e){}
							try {subject = p[1];}catch(Exception e){}
							try {body = p[2];}catch(Exception e){}

							String[] emails = new String[1];
							emails[0] = mail;

							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("plain/text");
							intent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
							intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

							startActivity(Intent.createChooser(intent, "Mail"));
						}else
							if(url.contains("mogo:problem")){
							try {
									Intent intent = new Intent(android.content.Intent.ACTION_SEND);
									intent.setType("plain/text");
									intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
									intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "bug report: "+FlashLightActivity.APP_NAME);

									// The body starts with two blank lines above a separator,
									// followed by app version, locale, manufacturer, model, OS
									// release and build display string, one per line.
									StringBuffer	sb = new StringBuffer();
									sb.append("\n\n");

									sb.append("-----------------");

									sb.append("\n");
									sb.append(FlashLightActivity.APP_NAME).append(" version: ").append(readVersionCode(FlashLightActivity.PACKAGE_NAME));
									sb.append("\n");
									sb.append("locale: ").append(getResources().getConfiguration().locale.toString());
									sb.append("\n");
									sb.append("MANUFACTURER: ").append(Build.MANUFACTURER);
									sb.append("\n");
									sb.append("MODEL: ").append(Build.MODEL);
									sb.append("\n");
									sb.append("OS: ").append(Build.VERSION.RELEASE);
									sb.append("\n");
									sb.append("BUILD: ").append(Build.DISPLAY);

									intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
									startActivity(Intent.createChooser(intent, "Mail"));
								} catch (Exception e) {}
						}

				// Returning true for every URL means the WebView never navigates by itself, and
				// URLs matching no branch are ignored.
				return true;
			}

		});
		String lang = getResources().getConfiguration().locale.getLanguage();
		String country = getResources().getConfiguration().locale.getCountry();
		String version = readVersionCode(FlashLightActivity.PACKAGE_NAME);

		// The version in the query may be "-" or empty, as readVersionCode returns.
		String url = "http://pages.example/multipage?p0="+FlashLightActivity.P0+"&p1=android-moreapps-New2&lang="+lang+"&country="+country+"&app="+FlashLightActivity.P1+"&ver="+version+"&dev=android";
		if(FlashLightActivity.DEBUG)	Log.e("url", url);
		wv.loadUrl(url);

	}

	/**
	 * Returns the integer versionCode as text, "-" when no package info comes back, or an empty
	 * string when the package is not installed.
	 */
	public String readVersionCode(String packageName) {
		String version = "-";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			if(pi!=null)	version = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {version = "";}
		return version;
	}
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent data) {
		try{
			// Any request code other than 1 is forwarded to the Facebook client so its
			// authorization flow can finish.
			if (requestCode == 1) {
				if(resultCode==RESULT_OK){
					facebookClient = new Facebook(FlashLightActivity.APP_API_ID);


					// The outcome arrives in onComplete, onCancel, onError or onFacebookError
					// below, because this activity is the dialog listener.
					facebookClient.authorize(this, new String[] { "publish_stream", "read_stream", "offline_access"}, this);
				}
			} else {
				facebookClient.authorizeCallback(requestCode, resultCode, data);
			}
		}catch(Exception e){}

	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(Bundle values) {
		// Only a non-empty result bundle without "post_id" opens the post dialog; an empty bundle
		// or one carrying "post_id" does nothing.
		if(!values.isEmpty() && !values.containsKey("post_id")){
			try{
				final EditText input = new EditText(this);

				String text = getString(R.string.share_app) + " " + "http://market.android.com/details?id=" + FREE_APP_PACKAGE;
				// Truncation here and the LengthFilter below keep the text within 420 characters,
				// both as prefilled and while the user edits.
				if(text.length()>420) text = text.substring(0, 420);

				input.setText(text);

				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(420);
				input.setFilters(FilterArray);				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(input);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(R.string.post_fb);
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();

						Bundle params = new Bundle();
						// Posts the trimmed message with the authorized client's access token to
						// "/me/feed" asynchronously, and MyAsyncFbListener reports the outcome.
						params.putString("access_token", facebookClient.getAccessToken());
						params.putString("message", value);
						AsyncFacebookRunner	asyncRunner = new AsyncFacebookRunner(facebookClient);
						asyncRunner.request("/me/feed", params, "POST", new MyAsyncFbListener(), null);

					}
				});
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.show();
			}catch(Exception e){
				System.out.println(e.getMessage());
			}
		}
	}


	@Override
	public void onError(DialogError e) {
		// A null message shows as an empty string after the prefix, as in every error callback
		// here.
		mToast.setText("facebook error:"+(e.getMessage()==null ? "" : e.getMessage()));
		mToast.show();
	}

	@Override
	public void onFacebookError(FacebookError e) {
		mToast.setText("facebook error:"+(e.getMessage()==null ? "" : e.getMessage()));
		mToast.show();
	}

	/**
	 * Each request callback only updates the shared toast: success with the fb_post_ok string, and
	 * every failure with its message.
	 */
	final class MyAsyncFbListener implements AsyncFacebookRunner.RequestListener{

		@Override
		public void onComplete(String response, Object state) {
			mToast.setText(R.string.fb_post_ok);
			mToast.show();
		}

		@Override
		public void onIOException(IOException e, Object state) {
			mToast.setText("facebook error:"+(e.getMessage()==null ? "" : e.getMessage()));
			mToast.show();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			mToast.setText("facebook error:"+(e.getMessage()==null ? "" : e.getMessage()));
			mToast.show();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			mToast.setText("facebook error:"+(e.getMessage()==null ? "" : e.getMessage()));
			mToast.show();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			mToast.setText("facebook error:"+(e.getMessage()==null ? "" : e.getMessage()));
			mToast.show();
		}
	};
}
