/*
 * Wraps an app WebView: configures caching, JavaScript and a combined user-agent, and decides for
 * each navigation whether the page loads in place, opens in the system browser, or is replaced by
 * a native screen of GeActivity. shouldOverrideUrlLoading first honors the activity's blocking
 * flag, then the external prefixes set by applyConfig, then the login, backup login and order
 * checks. Only the remaining URLs load in the view and are remembered as currentUrl. The
 * user-agent is cached in a static field shared by all instances and carried through saveState and
 * restoreState, while setCookies replaces the cookie jar after a login.
 */
package com.prirador.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirador.account.AccountApi.LoginResult;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.ConfigResult;
import com.obnomex.p4pnext.billing.PurchaseCache;

import java.io.File;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewController {
  public static final String TAG = WebViewController.class.getSimpleName();
  /**
   * Static, so once getUserAgent builds it, every controller reuses it until restoreState
   * overwrites it.
   */
  public static String userAgent;
  
  private WebView webView;
  private GeActivity activity;
  private String currentUrl;
  private String[] externalUrls;
  
  public WebViewController(WebView webView, GeActivity activity) {
    File cacheFolder = GeApp.getInstance().getCacheFolder();
    // The app cache is switched on only when the app reports a cache folder; otherwise WebView's
    // default applies.
    if (cacheFolder != null) {
      String path = cacheFolder.getAbsolutePath();
      webView.getSettings().setAppCachePath(path);
      webView.getSettings().setAppCacheEnabled(true);
    }
    this.webView = webView;
    this.activity = activity;

    this.webView.setWebViewClient(webViewClient);
    this.webView.setWebChromeClient(webChromeClient);
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setBlockNetworkLoads(false);
    this.webView.setVerticalScrollBarEnabled(false);
    this.webView.setHorizontalScrollBarEnabled(false);
  }

  public void loadUrl(String url) {
    try {
      // The agent string is set before each load so pages always see the combined value;
      // stopLoading cancels any page still loading.
      webView.getSettings().setUserAgentString(getUserAgent());
      webView.stopLoading();
      webView.loadUrl(url);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /** The app's credentials answer only the host of its home page; other hosts are refused. */
  static boolean isAppHost(String host) {
    return host != null && host.equalsIgnoreCase(Uri.parse(GeApp.getInstance().getHomeUrl()).getHost());
  }

  public String getCurrentUrl() {
    return currentUrl;
  }

  private WebViewClient webViewClient = new WebViewClient() {
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      if (isAppHost(host))
        handler.proceed(AppSettings.Credentials.username, AppSettings.Credentials.password);
      else
        super.onReceivedHttpAuthRequest(view, handler, host, realm);

    }

    @Override
    public void onPageFinished(WebView webView, String url) {
    }

    // Login, backup login and order URLs are handled natively; all other URLs load in the view.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true consumes the navigation, so nothing loads while the activity blocks
      // loading.
      if(activity.isUrlLoadingBlocked()){
        return true;
      }


      // isExternalUrl has already posted the browser launch, so the view itself stays on its
      // current page.
      if(isExternalUrl(url)){
        return true;
      }
 
      boolean retVal = true;
      if (GeApp.getInstance().isLoginUrl(url)) {
        // A logged-in user is sent to the subscribe screen; a logged-out one gets the login
        // screen.
        if (GeApp.getInstance().isLoggedIn()) {
          List<PurchaseCache.SubscriptionEntry> subscriptions = GeApp.getInstance().getPurchaseStore().getActiveSubscriptions();
          if (subscriptions != null && subscriptions.size() > 0) {
            activity.showSubscribeScreen();
          }else{
            activity.showSubscribeScreen();
          }
        }else{
          activity.showLoginScreen();
        }
      } else if (GeApp.getInstance().isLoginUrlBackup(url)){
          activity.showLoginScreen();

      } else if (GeApp.getInstance().isOrderUrl(url)) {
        activity.showSubscribeScreen();
      } else {
        // Only here does the view load the URL itself, and only such URLs are recorded in
        // currentUrl.
        retVal = false;
        currentUrl = url;
      }
      return retVal;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onLoadResource (WebView view, String url){
        super.onLoadResource(view, url);
    }

  };

  private WebChromeClient webChromeClient = new WebChromeClient() {

  };

  public void setCookies(LoginResult result) {
    try {
      CookieManager cookieManager = CookieManager.getInstance();
      // All cookies are cleared first, even when result or its cookie list is null, so a login
      // without cookies leaves none behind.
      cookieManager.removeAllCookie();
      if (result == null || result.cookies == null) {
        return;
      }
      for (String cookie : result.cookies) {
        // Every cookie is bound to the redirect location of the login response.
        cookieManager.setCookie(result.redirectLocation, cookie);
      }
    } catch (Throwable th) {
    }
  }

  public void saveState(Bundle outState) {
    // Nothing is stored when no agent was built; restoreState then reads null, and getUserAgent
    // rebuilds the value.
    if(userAgent != null){
      outState.putString("mUA", userAgent);
    } 
    webView.saveState(outState);
  }

  public void resume(){
    if(webView != null){
      webView.onResume();
    }
  }
  public void pause(){
    if(webView != null){
      webView.onPause();
    }
  }

  public void restoreState(Bundle savedInstanceState) {
    userAgent = savedInstanceState.getString("mUA");
    webView.getSettings().setUserAgentString(getUserAgent());
    webView.restoreState(savedInstanceState);
  }
  
  public String getUrl() {
    return webView.getUrl();
  }

  public String getUserAgent() {
    if(userAgent == null){
      try{
        // The app's configured agent and the WebView's default are joined with one space. If
        // building throws, the field stays null and the next call tries again.
        userAgent = AppConfig.instance.getUserAgent() + " " + webView.getSettings().getUserAgentString(); 
      }catch (Throwable th){
        userAgent = null;
      }
    }
    return userAgent;
  }

  public void applyConfig(ConfigResult configResult) {
    final String exturls = configResult.getRepository().getParameter("externalURLs");
    // The list is replaced only when the parameter is non-empty; entries are split on commas and
    // used as they are, without trimming.
    if(exturls != null && exturls.length() > 0) {
      externalUrls = exturls.split(",");
    }
  }

  // Opens URLs starting with a configured external prefix in the system browser.
  public boolean isExternalUrl(final String url) {
    if(externalUrls == null) {
      return false;
    }
    String test = url;
    // The scheme is cut off before matching, so for an https address the text after "://", such as
    // host/path, is tested against each prefix.
    int idx = test.indexOf("://");
    test = test.substring(idx + 3);
    for(int i = 0; i < externalUrls.length;i++) {
      if(test.startsWith(externalUrls[i])) {
        // The browser intent is posted to the UI thread, and NEW_TASK starts it in a separate
        // task; true is returned at once without waiting for the launch.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse(url));
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              WebViewController.this.activity.startActivity(intent);
            }catch (Throwable ex){
              ex.printStackTrace();
            }
          }
        });
        return true;
      }
    }

    return false;
  }
}
