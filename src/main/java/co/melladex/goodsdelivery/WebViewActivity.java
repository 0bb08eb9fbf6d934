/*
 * Hosts the app's web interface in a WebView backed by the session cookies of the shared cookie
 * store in ServiceParent. onCreate may first show an account protection alert, limited by a stored
 * timestamp, and the alert's buttons decide which entry path setup loads. setup either copies the
 * cookies into the WebView and loads the page, or deletes the saved mobile number file and opens
 * the login screen when no cookie exists. Popup windows that pages open are stacked as extra
 * WebViews in mWebviewPopups, and the back button closes them before it walks page history.
 */
package co.melladex.goodsdelivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.onesignal.OneSignal;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WebViewActivity extends AppCompatActivity {
    WebView webView;

    private final String MAIN_ENTRY = "/track.html";
    private final String PROFILE_ENTRY = "/aalam/goods/h/profile";

    /**
     * Stack of popup WebViews in the order they were created; the last element is the topmost view
     * in the layout.
     */
    ArrayList<WebView> mWebviewPopups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this extra from the starting intent the alert path is skipped and the main page
        // loads directly.
        boolean show_alert = getIntent().getBooleanExtra("protection_alert", false);

        // This must run before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        if (show_alert == true) {
            try {
                TsCheckJSON pts = new TsCheckJSON(this, Constants.passwordAlertTsFile);

                // The timestamp is reset before the alert is shown, so the alert appears again
                // only after the 86400 threshold passes. When the alert is shown, setup is left to
                // the dialog buttons.
                if ( pts.isOlderThan(86400L) == true ) {
                    pts.setTs(new Date());
                    showAccountProtectionAlert();
                } else {
                    setup(MAIN_ENTRY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setup(MAIN_ENTRY);
        }

        // This list is created after setup, but only later callbacks (popup creation, window
        // close, back press) read it.
        mWebviewPopups = new ArrayList<>();

        // Push notifications
        Log.w("webview", "Before initializing the onesignal");
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.WARN, OneSignal.LOG_LEVEL.WARN);
        // Notifications that arrive while the app is in focus are shown as system notifications.
        // The device is unsubscribed while notifications are disabled.
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        Log.w("webview", "After intializing onesignal");
    }

    private void showAccountProtectionAlert() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(WebViewActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(WebViewActivity.this);
        }
        // The dialog decides which entry path setup loads: the profile page to set up a key, or
        // the main page.
        builder.setTitle("Login")
                .setMessage("Your account is not protected with a secure key.")
                .setPositiveButton("SETUP PROTECTION", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setup(PROFILE_ENTRY);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setup(MAIN_ENTRY);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void launchLoginActivity() {
        // Jump to the next screen
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        // Finishing removes this screen from the back stack, so pressing back on the login screen
        // does not return to a page without a session.
        finish();
    }

    private boolean isAppOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri app = Uri.parse(Constants.httpScheme + "://" + Constants.domainName);
        return app.getScheme() != null && app.getScheme().equalsIgnoreCase(origin.getScheme())
                && app.getHost() != null && app.getHost().equalsIgnoreCase(origin.getHost())
                && app.getPort() == origin.getPort();
    }

    private void setup(String entry) {
        // Use the cookie store
        try {
            // This is a gate only: a non-empty cookie list for the app domain means a session
            // exists. Only the first cookie is pushed here; setupWebView copies all of them.
            List<HttpCookie> cookies = ServiceParent.getCookieManager().getCookieStore().get(new URI(Constants.httpScheme + "://" + Constants.domainName));
            Log.w("webview", "On Create setup - cookies size " + cookies.size());
            if (cookies.size() > 0) {
                HttpCookie auth_cookie = cookies.get(0);

                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().setCookie(auth_cookie.getDomain(), auth_cookie.getName()+"="+auth_cookie.getValue());
                setupWebView(entry);
            } else {
                // Removing the saved mobile number file makes the login screen start without a
                // remembered number.
                String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
                File f = new File(fpath);
                f.delete();
                launchLoginActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupWebView(String entry) {
        String url = Constants.httpScheme + "://" + Constants.domainName + entry;
        webView = findViewById(R.id.webview);
        setupWebView(webView, url);
    }

    /**
     * The two-argument form also configures popup views, so every window gets the same cookies,
     * settings, bridge and clients.
     */
    private void setupWebView(WebView webView, String url) {
        // Copy all stored cookies into the web view
        try {
            List<HttpCookie> cookies = ServiceParent.getCookieManager().getCookieStore().get(new URI(Constants.httpScheme + "://" + Constants.domainName));

            if (cookies.size() > 0) {
                for (HttpCookie auth_cookie : cookies) {
                    Log.w("auth", "Iterating cookie - " + auth_cookie.getName());

                    CookieManager.getInstance().setAcceptCookie(true);
                    // Each cookie is registered under its own domain attribute as a plain
                    // name=value pair, so other attributes of the stored cookie are not copied.
                    CookieManager.getInstance().setCookie(auth_cookie.getDomain(), auth_cookie.getName()+"="+auth_cookie.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Both window settings are needed for page calls such as window.open to reach
        // onCreateWindow below.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        // Page scripts reach JSInterface through the global object "aalam", calling logout or
        // authChanged.
        webView.addJavascriptInterface(new JSInterface(this), "aalam");

        webView.setWebViewClient(new WebViewClient() {
            private boolean openCustomSchema(Context ctx, String url) {
                // Any URL that is not http or https, such as tel: or mailto:, is sent to an
                // external app. The method returns true in that case even when no app exists and
                // only the dialog is shown.
                if (!url.startsWith("http://") &&!url.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ctx.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Show alert
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(WebViewActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(WebViewActivity.this);
                        }
                        builder.setTitle("App Not Found")
                                .setMessage("Unable to find an app that could service this request")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(openCustomSchema(view.getContext(), url)) {
                    return true;
                }

                // Web URLs are loaded in the same view, and returning true stops the default
                // handling from loading them a second time.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(PermissionRequest request) {
                // All requested resources are granted only to pages from the app's own scheme,
                // host and port. Every other origin is denied.
                if (isAppOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            public void onProgressChanged(WebView view, int progress) {
            }

            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // Only windows that this activity created are removed from the layout and from the
                // popup stack.
                if (mWebviewPopups.contains(window)) {
                    ((RelativeLayout) WebViewActivity.this.findViewById(R.id.webview_layout)).removeView(window);
                    mWebviewPopups.remove(window);
                }
            }

            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                // The new view is laid out like the opener and stacked on top of it. It loads
                // nothing itself; the page content arrives through the transport.
                WebView localWebView = new WebView(WebViewActivity.this);
                localWebView.setLayoutParams(view.getLayoutParams());
                setupWebView(localWebView, null);
                ((RelativeLayout) WebViewActivity.this.findViewById(R.id.webview_layout)).addView(localWebView);
                mWebviewPopups.add(localWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(localWebView);
                // Sending the message gives the new WebView back to the engine, which finishes
                // opening the window in it.
                resultMsg.sendToTarget();

                // Animation
                Animation animation = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_in_left);
                animation.setStartOffset(0L);
                localWebView.startAnimation(animation);

                return true;
            }
        });

        // Load the url
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back closes the newest popup first, then goes back in the main view's history, and only
        // then leaves the activity.
        if (mWebviewPopups.size() > 0) {
            WebView popup = mWebviewPopups.remove(mWebviewPopups.size() - 1);
            popup.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.webview_layout)).removeView(popup);

        } else if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The WebView calls these methods from its own thread, not from the UI thread.
     */
    public class JSInterface {
        private Activity mCtx;

        public JSInterface(Activity ctxt) {
            mCtx = ctxt;
        }

        /**
         * Logout deletes the saved mobile number and finishes this activity. It then empties the
         * cookie store, so a later setup finds no cookies and goes to login, and finally opens
         * MainActivity.
         */
        @JavascriptInterface
        public void logout() {
            // Delete the mobile num and go to the Main activity
            String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
            File f = new File(fpath);
            f.delete();
            // And close this activity forever
            mCtx.finish();

            ServiceParent.getCookieManager().getCookieStore().removeAll();
            // Start the main activity
            Intent i = new Intent(mCtx, MainActivity.class);
            startActivity(i);
        }

        @JavascriptInterface
        public void authChanged() {
            // Any change of authentication reported by the page is handled as a full logout.
            logout();
        }
    }
}
