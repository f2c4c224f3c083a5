/*
 * Checks that a page request sent to GameAct's handler opens a WebBrowser dialog on webviewUrl,
 * that followed links load in the same WebView, and that a load error closes the dialog.
 */
package cn.galtatro.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

	@Test
	public void webPageShowsInDialogKeepsLinksAndClosesOnError() {
		GameAct act = Start.launch(new IInAppBillingService.Stub()).get();
		Start.endIntro(act);
		// Set before the message is sent, since the dialog is expected to load this static URL.
		GameAct.webviewUrl = "http://localhost:8080/news.html";
		act.mHandler.sendEmptyMessage(GameAct.UI_WEBBROWSER);
		// Runs the posted message so the dialog exists before getLatestDialog.
		shadowOf(act.getMainLooper()).idle();

		WebBrowser browser = (WebBrowser) ShadowDialog.getLatestDialog();
		assertTrue(browser.isShowing());
		WebView page = browser.webView;
		assertEquals(GameAct.webviewUrl, shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();
		// True means the client kept the link, loading it in this page.
		assertTrue(client.shouldOverrideUrlLoading(page,
				"http://localhost:8080/event.html"));
		assertEquals("http://localhost:8080/event.html", shadowOf(page)
				.getLastLoadedUrl());
		client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP,
				"not found", "http://localhost:8080/event.html");
		assertFalse(browser.isShowing());
	}
}
