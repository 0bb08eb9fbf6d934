/*
 * Drives the login flow screen by screen against the local server. Each test opens an activity
 * with Launch.open, types into a field and clicks, then settles so that the background request and
 * its main-thread reply both finish before the checks. The start tests first write a number, or a
 * number and password, to the stored file and check which screen MainActivity asks for next. The
 * form tests check the toasts, the Login alert and its dial button, the extras passed to the
 * secret screen, and what ends up in the stored file and the cookie jar.
 */
package co.melladex.goodsdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.URI;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, login by number, by password or OTP, and the call-us button. */
public class LoginTest extends AppTest {

    /**
     * The click only queues the request on the paused executor, so without settle the screen would
     * show no result yet.
     */
    private static Activity submit(Intent intent, int field, String text, int button) throws Exception {
        Activity activity = Launch.open(intent);
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        Launch.settle();
        return activity;
    }

    /**
     * Builds the intent that LoginActivity sends for a number that needs a secret, so the secret
     * screen can be tested without the number step.
     */
    private static Intent secretScreen(String type, String mobile) {
        return intent(LoginPasswordActivity.class).putExtra("auth_type", type).putExtra("mobile", mobile);
    }

    private static Activity submitSecret(String type, String mobile, String secret) throws Exception {
        return submit(secretScreen(type, mobile), R.id.password, secret, R.id.login_password_button);
    }

    /**
     * Fails unless the latest dialog is still showing and titled Login, so a dismissed dialog from
     * an earlier step is not taken as the answer.
     */
    private static AlertDialog alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Login", shadowOf(alert).getTitle());
        return alert;
    }

    @Test
    public void startWithNoStoredNumberOpensLogin() throws Exception {
        assertOpens(LoginActivity.class, next(Launch.open(intent(MainActivity.class))));
    }

    @Test
    public void startWithStoredNumberLogsInAgainAndAsksForProtection() throws Exception {
        store(NUMBER_ALONE);
        Intent next = next(Launch.open(intent(MainActivity.class)));
        assertOpens(WebViewActivity.class, next);
        // The number-only user logs in with no secret, and the app asks the web view to warn that
        // the account is unprotected.
        assertTrue(next.getBooleanExtra("protection_alert", false));
    }

    @Test
    public void startWithStoredPasswordLogsInWithIt() throws Exception {
        store(PASSWORD_USER + ":pass123");
        Intent next = next(Launch.open(intent(MainActivity.class)));
        assertOpens(WebViewActivity.class, next);
        assertFalse(next.hasExtra("protection_alert"));
    }

    @Test
    public void startWithStoredNumberThatNeedsASecretOpensOnlyThePasswordScreen() throws Exception {
        store(OTP_USER);
        Activity main = Launch.open(intent(MainActivity.class));
        assertOpens(LoginPasswordActivity.class, next(main));
        // Because next removes the intent it returns, null here proves that MainActivity started
        // only the password screen and not the login screen as well.
        assertNull(next(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void startWithLoginErrorForgetsTheNumber() throws Exception {
        store(UNREGISTERED);
        assertOpens(LoginActivity.class, next(Launch.open(intent(MainActivity.class))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have not registered with us yet"));
        // The server answers 404 for this number, and the app deletes the stored file, so the next
        // start begins at the login screen.
        assertNull(stored());
    }

    @Test
    public void emptyNumberAsksForIt() throws Exception {
        Activity login = submit(intent(LoginActivity.class), R.id.mobileNumber, "", R.id.login_button);
        assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
    }

    @Test
    public void unregisteredNumberShowsAlertWhoseCallUsNowDials() throws Exception {
        Activity login = submit(intent(LoginActivity.class), R.id.mobileNumber, UNREGISTERED, R.id.login_button);
        AlertDialog alert = alert();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("You have not registered with us yet"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        // After the failed attempt the button comes back and the progress bar is hidden, so the
        // user can try again.
        assertEquals(View.GONE, login.findViewById(R.id.login_progressbar).getVisibility());

        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.settle();
        Intent dial = next(login);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+91" + Constants.customerCareNumber, dial.getDataString());
    }

    @Test
    public void numberThatNeedsASecretOpensThePasswordScreen() throws Exception {
        Activity login = submit(intent(LoginActivity.class), R.id.mobileNumber, OTP_USER, R.id.login_button);
        Intent next = next(login);
        assertOpens(LoginPasswordActivity.class, next);
        assertEquals("otp", next.getStringExtra("auth_type"));
        assertEquals(OTP_USER, next.getStringExtra("mobile"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void numberAloneLogsInStoresItAndGetsTheCookie() throws Exception {
        Activity login = submit(intent(LoginActivity.class), R.id.mobileNumber, NUMBER_ALONE, R.id.login_button);
        assertOpens(WebViewActivity.class, next(login));
        assertEquals(NUMBER_ALONE, stored());
        assertEquals("cauth", ServiceParent.getCookieManager().getCookieStore()
                .get(new URI("http://localhost")).get(0).getName());
    }

    @Test
    public void passwordScreenFitsTheSecretAskedFor() throws Exception {
        EditText password = Launch.open(secretScreen("password", PASSWORD_USER)).findViewById(R.id.password);
        assertEquals("Password", password.getHint().toString());
        // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), a masked text field;
        // the 2 below is TYPE_CLASS_NUMBER for the digit code.
        assertEquals(129, password.getInputType());
        EditText otp = Launch.open(secretScreen("otp", OTP_USER)).findViewById(R.id.password);
        assertEquals("OTP", otp.getHint().toString());
        assertEquals(2, otp.getInputType());
    }

    @Test
    public void emptySecretAsksForIt() throws Exception {
        Activity screen = submitSecret("password", PASSWORD_USER, "");
        assertEquals("Please enter fill in the password", ShadowToast.getTextOfLatestToast());
        assertNull(next(screen));
    }

    @Test
    public void wrongSecretShowsTheServersMessage() throws Exception {
        Activity screen = submitSecret("password", PASSWORD_USER, "nope");
        // The message is the body of the server's 401 reply, which is Wrong followed by the secret
        // type.
        assertEquals("Wrong password", shadowOf(alert()).getMessage().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_password_button).getVisibility());
        assertNull(next(screen));
    }

    @Test
    public void rightSecretOpensTheWebViewAndKeepsOnlyAPassword() throws Exception {
        assertOpens(WebViewActivity.class, next(submitSecret("otp", OTP_USER, "4321")));
        // An OTP login writes no file, while a password login stores number:password, the form
        // that the stored-password start test reads back.
        assertNull(stored());
        assertOpens(WebViewActivity.class, next(submitSecret("password", PASSWORD_USER, "pass123")));
        assertEquals(PASSWORD_USER + ":pass123", stored());
    }
}
