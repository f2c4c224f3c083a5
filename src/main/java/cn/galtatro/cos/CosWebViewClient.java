package cn.galtatro.cos;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the links of a WebBrowser in its WebView; a page that fails closes it. */
public class CosWebViewClient extends WebViewClient {
	private final WebBrowser browser;

	public CosWebViewClient(WebBrowser browser) {
		this.browser = browser;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		browser.dismiss();
	}
}
