package cn.galtatro.cos;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A dialog that shows one web page, loaded when the dialog is shown. */
public class WebBrowser extends Dialog {
	final WebView webView;
	private final String url;

	public WebBrowser(Context context, String url) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.url = url;
		webView = new WebView(context);
		setContentView(webView);
	}

	public void setWebViewClient(WebViewClient client) {
		webView.setWebViewClient(client);
	}

	@Override
	protected void onStart() {
		super.onStart();
		webView.loadUrl(url);
	}
}
