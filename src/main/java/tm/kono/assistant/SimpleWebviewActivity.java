/*
 * Shows one web page in a full-screen WebView, with the address and header title taken from the
 * "web_url" and "title_text" intent extras. onCreate reads both extras before setTitleLayout and
 * setWebView use them, and a missing extra leaves its field as the empty string. Links followed in
 * the page load inside the same WebView, and the back key steps back through its history before it
 * closes the activity.
 */
package tm.kono.assistant;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tm.kono.assistant.util.CommonPreferenceManager;

public class SimpleWebviewActivity extends BaseActivity {

	private static final String TAG = SimpleWebviewActivity.class.getName();
	private Context mContext;
	private CommonPreferenceManager mCommonPreferenceManager;
	
	private WebView mWebView;
	private String url = "";
	private String titleText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		setContentView(R.layout.activity_simple_webview);

		mCommonPreferenceManager = new CommonPreferenceManager(mContext);

		if (getIntent().hasExtra("web_url")) {
			url = getIntent().getStringExtra("web_url");
		}
		
		if (getIntent().hasExtra("title_text")) {
			titleText = getIntent().getStringExtra("title_text");
		}

		setTitleLayout();
		
		setWebView();
	}

	private void setTitleLayout() {

		findViewById(R.id.top_close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.title_text);
		
		tvTitle.setText(titleText);

	}

	private void setWebView() {
		mWebView = (WebView)findViewById(R.id.simple_webview);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		// Set after loadUrl, so the client governs the navigations that follow the first page
		// load.
		mWebView.setWebViewClient(new WebViewClientClass());
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only closes the activity once the WebView has no earlier page left to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        	mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	private class WebViewClientClass extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view , String url){
			// Returning true after loading here keeps every followed link inside this WebView.
			view.loadUrl(url);
			return true;
		}
	}

}
