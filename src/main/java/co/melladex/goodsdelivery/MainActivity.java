/*
 * Start-up router that decides where the app goes from the saved credentials file. With no file it
 * opens LoginActivity; otherwise it splits the stored "mobile" or "mobile:password" and logs in
 * again in the background. Success opens WebViewActivity, a verification request opens
 * LoginPasswordActivity, and any other failure shows a toast, deletes the file and falls back to
 * LoginActivity.
 */
package co.melladex.goodsdelivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends Activity {
    /**
     * Written by the background task and read in launchWebView; true only after a number-only
     * login returns without throwing.
     */
    private boolean show_protection_alert;

    /**
     * Returns the whole file as a string, or null when it can't be opened or read, which is how
     * "not logged in before" is detected.
     */
    private String getMobileNumber() {
        String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
        String fcontents = null;
        try {
            File file = new File(fpath);
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
            int fsize = (int) file.length();
            char[] buffer = new char[fsize];
            reader.read(buffer);
            reader.close();
            fcontents = new String(buffer);
        } catch (IOException e) {}
        return(fcontents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // header
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        String mobileNumber = getMobileNumber();

        if (mobileNumber == null) {
            launchLoginActivity();
        } else {
            // Stored as "mobile" or "mobile:password"
            String parts[] = mobileNumber.split(":", 2);
            String password = null;
            if(parts.length == 2) {
                password = parts[1];
            }
            login(parts[0], password);
        }
    }

    private void launchLoginActivity() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    private void launchWebView() {
        Intent i = new Intent(this, WebViewActivity.class);
        // The extra is added only when true, so in the false case it is absent rather than false.
        if(show_protection_alert == true) {
            i.putExtra("protection_alert", show_protection_alert);
        }
        finish();
        startActivity(i);
    }

    private void launchPasswordView(String mobileNumber, String auth_type) {
        Intent i = new Intent(this, LoginPasswordActivity.class);
        i.putExtra("auth_type", auth_type);
        i.putExtra("mobile", mobileNumber);

        startActivity(i);
        finish();
    }

    private void login(final String mobileNumber, final String password) {
            new AsyncTask<String,Void,String>() {
                @Override
                protected String doInBackground(String... params) {
                    String ret = null;

                    try {
                        // A stored password can only come from a password login in
                        // LoginPasswordActivity, so it is sent again; otherwise the number-only
                        // form is used.
                        if(password != null) {
                            AuthService.login(mobileNumber, password, null);
                        } else {
                            AuthService.login(mobileNumber);
                            show_protection_alert = true;
                        }
                    } catch(SecurityException se) {
                        // A 202 means more verification is needed. cancel(false) marks the task
                        // cancelled, so AsyncTask skips onPostExecute and the web view does not
                        // open as well.
                        show_protection_alert = false;
                        launchPasswordView(mobileNumber, se.getMessage());
                        cancel(false);
                    } catch (Exception e) {
                        ret = e.getMessage();
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(String err) {
                    // The saved file is deleted so the next start goes to the login screen instead
                    // of retrying the same saved credentials.
                    if(err != null) {
                        Toast.makeText(getBaseContext(), err, Toast.LENGTH_LONG).show();
                        String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
                        File f = new File(fpath);
                        f.delete();
                        launchLoginActivity();
                        return;
                    }
                    launchWebView();
                }
            }.execute("");

    }
}
