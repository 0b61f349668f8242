/*
 * Robolectric tests of the "more apps" page, its linked pages and the share chooser. OthersApps is
 * opened from the main screen. Links are followed by calling its WebViewClient's
 * shouldOverrideUrlLoading directly with custom-scheme URLs. Each link type is checked by the
 * activity or chooser intent it starts. Sharing is checked at both ends: the Launcher rows, and
 * the Facebook post dialog the page shows on RESULT_OK.
 */
package com.ixdalio.flashlight;

import static com.ixdalio.flashlight.Device.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdalio.flashlightpro.FlashLightPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

	@Test
	public void moreAppsLoadsItsPageAndFollowsItsLinks() throws Exception {
		OthersApps page = openMoreApps();
		// A toast asks the user to wait while the page loads.
		assertEquals(page.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
		// The loaded URL carries the page ids, the language and country of the locale, an app id
		// and version, and the platform.
		assertEquals("http://pages.example/multipage?p0=android-flashlightpro-header"
				+ "&p1=android-moreapps-New2&lang=en&country=US&app=comixdalioflashlightpro&ver=1"
				+ "&dev=android", shadowOf(webView(page)).getLastLoadedUrl());

		// A "down" link opens ListApps for the page id it carries.
		follow(page, "mogo:down:p0=android-moreapps-2");
		Intent list = shadowOf(page).getNextStartedActivity();
		assertEquals(ListApps.class.getName(), list.getComponent().getClassName());
		ListApps apps = Robolectric.buildActivity(ListApps.class, list).setup().get();
		// ListApps builds its URL from the same page id and locale.
		assertTrue(shadowOf(webView(apps)).getLastLoadedUrl()
				.startsWith("https://pages.example/multipage?p0=android-moreapps-2&lang=en&country=US"));

		// A mail link holds the address, subject and body, separated by colons.
		follow(page, "mogo:mail:info@app.example:Hello:Nice app");
		Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The problem link sends a bug report whose text includes the locale.
		follow(page, "mogo:problem");
		Intent report = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bug report: Flashlight LED Genius PRO", report.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("locale: en_US\n"));

		// An external link opens in a viewer activity and finishes the page.
		follow(page, "mogo:extlink:http://site.example/app");
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://site.example/app", view.getDataString());
		assertTrue(page.isFinishing());

		// A new locale is reflected in the URLs of pages opened afterwards. The saved list intent
		// is reused to build a fresh ListApps.
		RuntimeEnvironment.setQualifiers("fr-rFR");
		assertTrue(shadowOf(webView(openMoreApps())).getLastLoadedUrl().contains("&lang=fr&country=FR&"));
		RuntimeEnvironment.setQualifiers("es-rES");
		apps = Robolectric.buildActivity(ListApps.class, list).setup().get();
		assertTrue(shadowOf(webView(apps)).getLastLoadedUrl().contains("&lang=es&country=ES&"));
	}

	@Test
	public void shareThroughFacebookPostsTheText() throws Exception {
		OthersApps page = openMoreApps();
		follow(page, "mogo:share:");
		// The share link starts the chooser for a result, with request code 1 and the share text
		// in the "text" extra.
		ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		String text = page.getString(R.string.share_app)
				+ " http://market.android.com/details?id=com.ixdalio.lightgenius";
		assertEquals(text, chooser.intent.getStringExtra("text"));

		Launcher launcher = Robolectric.buildActivity(Launcher.class, chooser.intent).setup().get();
		// Row 0 is the fixed Facebook entry, which returns RESULT_OK and finishes.
		shadowOf(launcher.getListView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
		assertTrue(launcher.isFinishing());

		// Hands the chooser's RESULT_OK back to the page, which then shows the post dialog.
		shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.post_fb), shadowOf(post).getTitle());
		// The dialog's view is an EditText prefilled with the share text. The user's edit is what
		// gets posted.
		EditText message = (EditText) shadowOf(post).getView();
		assertEquals(text, message.getText().toString());
		message.setText("Bright light");
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		// The post is checked through the first log line written under the Facebook tag.
		assertEquals("POST /me/feed: Bright light", ShadowLog.getLogsForTag("Facebook").get(0).msg);
		assertEquals(page.getString(R.string.fb_post_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWithAnotherAppSendsItTheText() throws Exception {
		// Registers one app for plain-text sends, so the chooser lists the fixed row plus this
		// one.
		ResolveInfo mailer = new ResolveInfo();
		mailer.activityInfo = new ActivityInfo();
		mailer.activityInfo.packageName = "com.mail.example";
		mailer.activityInfo.name = "com.mail.example.Compose";
		mailer.nonLocalizedLabel = "Mail";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mailer);

		Launcher launcher = Robolectric.buildActivity(Launcher.class,
				new Intent().putExtra("text", "Try it")).setup().get();
		ListView list = launcher.getListView();
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);

		Intent sent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.mail.example.Compose", sent.getComponent().getClassName());
		assertEquals("Try it", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Rows past the first set no result, so the activity keeps RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(launcher).getResultCode());
		assertTrue(launcher.isFinishing());
	}

	private static OthersApps openMoreApps() {
		FlashLightPro app = Robolectric.buildActivity(FlashLightPro.class).setup().get();
		app.findViewById(R.id.ivmoreapps).performClick();
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// The main screen opens the page for a result with request code 3.
		assertEquals(3, started.requestCode);
		return Robolectric.buildActivity(OthersApps.class, started.intent).setup().get();
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private static void follow(Activity page, String url) {
		WebView view = webView(page);
		// True means the page handled the link itself instead of letting the WebView load it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
	}
}
