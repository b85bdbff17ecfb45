/*
 * Opens the page given by the url extra in a WebView with JavaScript on and a single-column
 * layout, and shows the title bar only when a title extra is present. A progress dialog runs from
 * the load until the client reports a finished page. Both the on-screen back control and the back
 * key step through the WebView history before leaving.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilarix.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity
{
	private static final String TAG = WebviewActivity.class.getSimpleName();
	
	private WebView webViewAbout;

	private ProgressDialog mDialog;
	private RelativeLayout mTitleLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.brilarix_activity_about_new);
		Log.d(TAG, "onCreate");

		mTitleLayout = (RelativeLayout) findViewById(R.id.title);
		
		webViewAbout = (WebView) findViewById(R.id.webView_about);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Steps back in the page history while there is one; only on the first page does
				// it close the activity.
				if (webViewAbout.canGoBack()) webViewAbout.goBack();
				else finish();
			}
		});
		
		webViewAbout.setWebViewClient(new WebViewClient(){
			public void onPageFinished(android.webkit.WebView view, String url) {
				if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
			};
		});

		String url = getIntent().getStringExtra("url");
		if (getIntent().hasExtra("title"))
		{
			mTitleLayout.setVisibility(View.VISIBLE);
			String title = getIntent().getStringExtra("title");
			TextView tv = (TextView) findViewById(R.id.brilarix_top_text);
			tv.setText(title);
		}
		else
		{
			mTitleLayout.setVisibility(View.GONE);
		}

		WebSettings webSettings = webViewAbout.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setJavaScriptEnabled(true);
		webViewAbout.setVerticalScrollBarEnabled(false);
		webViewAbout.setHorizontalScrollBarEnabled(false);

		if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
		
		// The user can cancel the dialog; otherwise onPageFinished closes it.
		mDialog = ProgressDialog.show(this, null, "正在加载", true, true);
		
		webViewAbout.loadUrl(url);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so going back a page doesn't also finish the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webViewAbout.canGoBack()) {   
            webViewAbout.goBack();   
            return true;   
        }  
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");
    }

}
