/*
 * Shows the subscription landing page in a WebView and turns its links into app actions. onResume
 * schedules the page load 400 ms later through a stored Runnable, which onDestroyView removes
 * before tearing down the WebView. The WebViewClient answers HTTP auth for app hosts, routes every
 * link to MainActivity, and shows the progress view while a page loads.
 */
package com.prirador.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Subscription Html landingpage.
 *
 * If there are links with scheme "buy://" in loaded html, a subscription is immediately triggered.
 */
public class SubscribeHtmlFragment extends BaseFragment {

    WebView webView;

    View progressView;

    /**
     * Held so that onDestroyView can cancel a load that has not run yet.
     */
    private Runnable loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.subscribe_popup_html, container, false);

        webView = (WebView) rootView.findViewById(R.id.subscribePopupWebView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCachePath(GeApp.getInstance().getCacheFolder().getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(webViewClient);

        progressView = rootView.findViewById(R.id.subscribePopupProgress);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The pending load is cancelled and loading is stopped before destroy, so no queued load
        // reaches a destroyed WebView.
        webView.removeCallbacks(loadTask);
        webView.stopLoading();
        webView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // apply user agent and load the page after a short delay
        webView.postDelayed(loadTask = new Runnable() {

            @Override
            public void run() {

                if(WebViewController.userAgent != null) {
                    // apply user agent from app if available
                    webView.getSettings().setUserAgentString(WebViewController.userAgent);
                }

                // load subscription url
                String subscriptionUrl = GeApp.getInstance().getSubscriptionUrl();
                webView.loadUrl(subscriptionUrl);
            }
        }, 400);
    }


    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // App hosts get the credentials from AppSettings; other hosts get the default
            // WebViewClient handling.
            if (WebViewController.isAppHost(host))
                handler.proceed(AppSettings.Credentials.username, AppSettings.Credentials.password);
            else
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MainActivity activity = (MainActivity) SubscribeHtmlFragment.this.getActivity();

            if (url.startsWith("buy://")) {
                String sku = url.substring("buy://".length());
                activity.startSubscription(sku);
            } else if (url.startsWith("mailto:")) {
                activity.sendFeedbackEmail(url.substring("mailto:".length()));
            } else
                activity.openUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressView.setVisibility(View.INVISIBLE);
        }
    };
}
