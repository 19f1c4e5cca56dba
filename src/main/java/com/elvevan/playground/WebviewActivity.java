/*
 * Shows a web page whose address comes from the launching intent, and reports back to Unity when
 * navigation reaches a registration done or cancel URL.
 */
package com.elvevan.playground;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Webview Activity for use on Android Platform
 */
public class WebviewActivity extends Activity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        // The intent must carry an "address" extra; with no extras, getExtras returns null and
        // onCreate throws.
        view.loadUrl(getIntent().getExtras().getString("address"));
        view.getSettings().setJavaScriptEnabled(true);
        
        view.setWebViewClient(new WebViewClient() {
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	// A matching URL closes the activity and sends the URL to the PlaygroundSDK Unity
            	// object; any other URL loads in this WebView rather than in an external browser.
            	if(url.contains("register/done") || url.contains("register/cancel")) {
            		finish();
            		UnityPlayer.UnitySendMessage("PlaygroundSDK", "WebviewURLChanged", url);
            		return false;
            	}
            	
                view.loadUrl(url);
                return true;
            }
        });

        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout ll = new LinearLayout(this);
        ll.addView(view);

        setContentView(ll);
    }
	
}
