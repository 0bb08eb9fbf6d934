/*
 * Checks the web view screen after a real login against the local server. loggedIn first puts the
 * cauth cookie in the app's cookie jar, then opens the activity and returns its web view. The
 * tests act on the view's Robolectric shadow and call its WebViewClient, its WebChromeClient and
 * the object bound to JavaScript as aalam directly, as the page or the browser engine would.
 * Dialogs are answered by clicking their buttons and settling, and the loaded URL or the next
 * started activity shows the result.
 */
package co.melladex.goodsdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The tracking site in the web view, its bridge, links, pop-ups, permissions and push. */
public class WebViewActivityTest extends AppTest {
    private static final String SITE = "http://localhost";

    /**
     * Logs in straight through AuthService as the number-only user, so the cookie is stored before
     * the activity looks for it on start.
     */
    private static WebView loggedIn(Intent intent) throws Exception {
        AuthService.login(NUMBER_ALONE);
        return Launch.open(intent).findViewById(R.id.webview);
    }

    /**
     * Checks that the latest dialog is the unprotected-account warning, clicks the given button
     * and settles, then returns what the web view loaded.
     */
    private static String clickAlert(WebView webView, int button) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your account is not protected with a secure key.", shadowOf(alert).getMessage().toString());
        alert.getButton(button).performClick();
        Launch.settle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void withTheCookieTheSiteOpensWithTheBridge() throws Exception {
        WebView webView = loggedIn(intent(WebViewActivity.class));
        assertEquals(SITE + "/track.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("aalam") instanceof WebViewActivity.JSInterface);
        String cookie = ServiceParent.getCookieManager().getCookieStore().getCookies().get(0).getValue();
        // The cookie value from the Java cookie store has to appear in the WebView's own
        // CookieManager for localhost.
        assertTrue(CookieManager.getInstance().getCookie("localhost").contains("cauth=" + cookie));
        // OneSignal's init logs under this tag, so an entry shows that the app set up push.
        assertFalse(ShadowLog.getLogsForTag("OneSignal").isEmpty());
    }

    @Test
    public void withoutTheCookieTheNumberIsForgotten() throws Exception {
        store(NUMBER_ALONE);
        // There was no login and setUp cleared the cookies, so the activity finds no cookie,
        // deletes the stored number and sends the user to the login screen.
        Activity activity = Launch.open(intent(WebViewActivity.class));
        assertNull(stored());
        assertOpens(LoginActivity.class, next(activity));
    }

    @Test
    public void protectionAlertShowsOnceADay() throws Exception {
        Intent intent = intent(WebViewActivity.class).putExtra("protection_alert", true);
        WebView first = loggedIn(intent);
        assertNull(shadowOf(first).getLastLoadedUrl());
        assertEquals(SITE + "/aalam/goods/h/profile", clickAlert(first, AlertDialog.BUTTON_POSITIVE));

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(SITE + "/track.html", shadowOf(loggedIn(intent)).getLastLoadedUrl());
        // When the screen is opened again within the day, the page loads at once and no new dialog
        // is made, so the latest dialog is still the one from the first run.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        // Moving the saved time back by 2 × 86400 × 1000 = 172,800,000 ms, two days, makes the
        // warning due again, and its negative button then loads the usual page.
        new TsCheckJSON(RuntimeEnvironment.getApplication(), Constants.passwordAlertTsFile)
                .setTs(new Date(System.currentTimeMillis() - 2 * 86400 * 1000L));
        assertEquals(SITE + "/track.html", clickAlert(loggedIn(intent), AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void logoutFromThePageForgetsTheUserAndRestarts() throws Exception {
        store(NUMBER_ALONE);
        WebView webView = loggedIn(intent(WebViewActivity.class));
        Activity activity = (Activity) webView.getContext();
        ((WebViewActivity.JSInterface) shadowOf(webView).getJavascriptInterface("aalam")).logout();
        assertNull(stored());
        assertTrue(ServiceParent.getCookieManager().getCookieStore().getCookies().isEmpty());
        assertTrue(activity.isFinishing());
        assertOpens(MainActivity.class, next(activity));
    }

    @Test
    public void otherSchemesGoToOtherAppsAndWebLinksStay() throws Exception {
        WebView webView = loggedIn(intent(WebViewActivity.class));
        Activity activity = (Activity) webView.getContext();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent view = next(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:5551234", view.getDataString());

        // With activity checks on, Robolectric throws when no app handles an intent, so the mailto
        // link ends in the app's App Not Found dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:x@example.com"));
        assertEquals("App Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Web links also return true, but they load in this same web view instead of going to
        // another app.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/a"));
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void popUpsOpenCloseAndGoBack() throws Exception {
        WebView webView = loggedIn(intent(WebViewActivity.class));
        Activity activity = (Activity) webView.getContext();
        RelativeLayout layout = activity.findViewById(R.id.webview_layout);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        WebView first = popUp(chrome, webView);
        // The pop-up is added to the layout after the main web view, which stays child 0.
        assertSame(first, layout.getChildAt(1));
        chrome.onCloseWindow(first);
        assertEquals(1, layout.getChildCount());

        WebView second = popUp(chrome, webView);
        // Back hides and removes the open pop-up instead of closing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(1, layout.getChildCount());
        assertFalse(activity.isFinishing());
    }

    private static WebView popUp(WebChromeClient chrome, WebView webView) {
        // The new web view comes back through a WebViewTransport inside the message, as WebView
        // itself passes it, and is read from there after onCreateWindow returns true.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    @Test
    public void pagePermissionsOnlyForTheAppsOrigin() throws Exception {
        WebChromeClient chrome = shadowOf(loggedIn(intent(WebViewActivity.class))).getWebChromeClient();
        // Only an origin with the site's scheme, host and port is granted; a different port, https
        // or another host is denied.
        assertEquals("granted", ask(chrome, SITE + "/"));
        assertEquals("denied", ask(chrome, SITE + ":8080/"));
        assertEquals("denied", ask(chrome, "https://localhost/"));
        assertEquals("denied", ask(chrome, "http://example.com/"));
    }

    private static String ask(WebChromeClient chrome, final String origin) {
        // A one-slot array carries the answer out of the anonymous request, and it stays null if
        // neither grant nor deny is called.
        final String[] answer = new String[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted"; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }
}
