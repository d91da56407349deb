/*
 * Shows one URL in a WebView inside the app. The URL comes from the fragment arguments, survives
 * recreation through the saved state, and is loaded on a short delay after each resume. HTTP auth
 * challenges from app hosts are answered with the app's stored credentials.
 */
package com.prirador.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppWebFragment extends BaseFragment {
	private WebView webView;
	private String url = null;
	private Runnable loadTask;
	private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedHttpAuthRequest(WebView view, 
                    HttpAuthHandler handler, String host, String realm) {
            // Other hosts get WebViewClient's default handling, so the stored credentials go only
            // to hosts that isAppHost accepts.
            if (WebViewController.isAppHost(host))
                handler.proceed(AppSettings.Credentials.username, AppSettings.Credentials.password);
            else
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
        
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The arguments must contain url; a value saved by a previous instance then overrides it.
		url = getArguments().getString("url");
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url", url);
		}
	}
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	if (webView != null) {
    		// Removing the pending load first keeps a delayed run from touching the destroyed
    		// WebView.
    		webView.removeCallbacks(loadTask);
    		webView.stopLoading();
    		webView.destroy();
    	}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
	}

    @Override
    public void onResume() {
    	super.onResume();
		// Runs 400 ms after every resume, so returning to the fragment reloads url. The task is
		// kept in loadTask so onDestroyView can cancel it, and the user agent is set only when
		// WebViewController has one.
		webView.postDelayed(loadTask = new Runnable() {
			
			@Override
			public void run() {
				if (WebViewController.userAgent != null) {
					webView.getSettings().setUserAgentString(WebViewController.userAgent);
				}
				webView.loadUrl(url);
			}
		}, 400);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inapp_webview, container, false);
        webView = (WebView) view.findViewById(R.id.inappWebView);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCachePath(GeApp.getInstance().getCacheFolder().getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(webViewClient);
        return view;
    }

}
