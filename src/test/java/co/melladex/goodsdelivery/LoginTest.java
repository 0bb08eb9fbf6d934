package co.melladex.goodsdelivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void startWithNoStoredNumberOpensLogin() throws Exception {
        Intent next = shadowOf(Launch.open(intent(MainActivity.class))).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
