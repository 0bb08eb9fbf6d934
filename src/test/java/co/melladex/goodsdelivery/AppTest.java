/*
 * Shared base for the Robolectric tests. Before each test it prepares the host the way Launch
 * does, starts the local login server with three known users, and clears the app's cookie jar. Its
 * static helpers build intents, read which activity was started next, and read or write the stored
 * number file.
 */
package co.melladex.goodsdelivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LoginServer;

/** The tests' host: as Launch sets it up, against the stand-in login server started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String NUMBER_ALONE = "5551234567";
    static final String PASSWORD_USER = "5552223333";
    static final String OTP_USER = "5554445555";
    static final String UNREGISTERED = "5559999999";
    /**
     * Started only while null, so later tests reuse it instead of binding port 80 a second time.
     */
    private static HttpServer server;

    @Before
    public void setUpHost() throws IOException {
        new Launch().host();
        if (server == null) {
            server = LoginServer.start(NUMBER_ALONE, PASSWORD_USER + ":password:pass123", OTP_USER + ":otp:4321");
        }
        // Clears cookies so that a login from an earlier test can't carry into this one.
        ServiceParent.getCookieManager().getCookieStore().removeAll();
    }

    static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Returns null when nothing was started, and each call removes the intent it returns.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Class<? extends Activity> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    static File numberFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.mobileNumFname);
    }

    static void store(String contents) throws IOException {
        Files.write(numberFile().toPath(), contents.getBytes());
    }

    /**
     * Gives null when the file is absent, which tests use to check that the number was forgotten.
     */
    static String stored() throws IOException {
        return numberFile().exists() ? new String(Files.readAllBytes(numberFile().toPath())) : null;
    }
}
