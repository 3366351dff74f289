/*
 * Hosts a WebView pointed at the configured httpHost. The url extra is taken as a path appended to
 * that host, and it is used only if the result still has the same scheme, host and port; otherwise
 * the host root loads. JavaScript is on and file access is off. Every followed link loads in the
 * same view. The title bar mirrors the page title, and Back moves through web history before it
 * leaves the screen.
 */
package com.elretia.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebviewActivity extends Activity {
	private WebView mainwebview;
	private String webUrl;
	private LinearLayout llClose;
	private TextView tvTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		llClose = (LinearLayout) findViewById(R.id.webview_llClose);
		tvTitle = (TextView) findViewById(R.id.webview_tvTitle);
		llClose.setOnClickListener(new BackCLickListener());
		queryUrl = this.getIntent().getStringExtra("url");
		// An extra such as "/help" keeps the host and passes. One starting with ":8080", "@" or
		// "." right after the host name changes the parsed port or host, so the host root is
		// loaded instead.
		if (queryUrl != null && queryUrl.length() > 0
				&& isOnHttpHost(getString(R.string.httpHost) + queryUrl)) {
			queryUrl = getString(R.string.httpHost) + queryUrl;
		} else {
		    queryUrl = getString(R.string.httpHost);
		}
		mainwebview = (WebView) findViewById(R.id.mainwebview2);
		WebSettings settings = mainwebview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		mainwebview.loadUrl(queryUrl);
		progressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
		progressBar.incrementProgressBy(5);
		progressBar.incrementSecondaryProgressBy(5);
		mainwebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tvTitle.setText(title);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden once a load reaches 100 percent.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
				progressBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		mainwebview.setWebViewClient(new WebViewClient() {

			// 加载新连接
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.getContext().getResources();
				// Returning true after loading the url here keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			// 加载网页前
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			// 网页加载完毕
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// 加载失败
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
	}

	private boolean isOnHttpHost(String url) {
		Uri base = Uri.parse(getString(R.string.httpHost));
		Uri target = Uri.parse(url);
		// When neither URL names a port, both report -1 and still match. Host and scheme are
		// compared without regard to case.
		return base.getHost() != null
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort()
				&& base.getScheme() != null
				&& base.getScheme().equalsIgnoreCase(target.getScheme());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Bitmap bitmap;
	ProgressBar progressBar;
	private String queryUrl;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽菜单按钮
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		
		// 返回键先在网页内后退，无法后退时再退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mainwebview.canGoBack()) {
				mainwebview.goBack();
			} else {
				onBackPressed();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (bitmap != null && bitmap.isRecycled() == false) {
			bitmap.recycle();
		}
		super.onDestroy();
	}
	
	public static final int UPLOADED_FILE_CODE = 11;
	private String[] uploadFileArr = new String[2];
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private class BackCLickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// This runs the normal back handling and then also finishes the activity.
			onBackPressed();
			finish();
		}
	}
}
