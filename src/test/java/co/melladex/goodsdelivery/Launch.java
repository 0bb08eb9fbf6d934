package co.melladex.goodsdelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, with Robolectric as the host: launches MainActivity as the launcher does, starts each
 * activity that the app asks for in turn and prints each screen. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static PausedExecutorService background;

    /** Points the app at the stand-in login server on this machine and gives AsyncTask a background thread. */
    @Before
    public void host() {
        Constants.httpScheme = "http";
        Constants.domainName = "localhost";
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void start() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Toast seen = null;
        while (intent != null && intent.getComponent() != null) {
            Activity activity = open(intent);
            String screen = activity.getClass().getSimpleName();
            if (ShadowToast.getLatestToast() != seen) {
                seen = ShadowToast.getLatestToast();
                screen += " | toast: " + ShadowToast.getTextOfLatestToast();
            }
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) {
                screen += " | alert: " + shadowOf(alert).getMessage();
            }
            View webView = activity.findViewById(R.id.webview);
            if (webView != null) {
                screen += " | web view: " + shadowOf((WebView) webView).getLastLoadedUrl();
            }
            System.out.println(screen);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Starts the activity that the intent names and lets the work that it started finish. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the background work started so far, then what it handed back to the main thread. */
    static void settle() {
        background.runAll();
        ShadowLooper.idleMainLooper();
    }
}
