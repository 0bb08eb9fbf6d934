/*
 * Second login step for a number that needs verification. onCreate reads auth_type and mobile from
 * the launching intent and sets up the single input field as a masked password or a numeric OTP.
 * On submit, the typed value goes to AuthService.login in either the password or the otp slot.
 * After a successful password login it saves "mobile:password" to the file MainActivity reads at
 * start; an OTP login leaves that file untouched.
 */
package co.melladex.goodsdelivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoginPasswordActivity extends AppCompatActivity {
    /**
     * Expected to be "password" or "otp". For any other value the input keeps its layout defaults,
     * and submitting sends no request yet takes the success path.
     */
    private String auth_type;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password);
        auth_type = getIntent().getStringExtra("auth_type");
        mobile = getIntent().getStringExtra("mobile");
        EditText password_field = findViewById(R.id.password);
        if(auth_type.equals("password")) {
            password_field.setHint("Password");
            // Combining the text class with the password variation masks the typed characters.
            password_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if(auth_type.equals("otp")) {
            password_field.setHint("OTP");
            // Number class gives a numeric keypad for the one-time code.
            password_field.setInputType(InputType.TYPE_CLASS_NUMBER);

        }
        registerLoginButtonClickHandler();
    }

    /**
     * The password parameter holds whatever was typed, whether a password or an OTP.
     */
    private void login(final String password, final View progress_bar, final View login_btn) {
        new AsyncTask<String,Void,String>() {
            @Override
            protected String doInBackground(String... params) {
                String err = null;
                try {
                    // The other credential is passed as null, so the request carries only the one
                    // that matches auth_type.
                    if(auth_type.equals("password")) {
                        AuthService.login(mobile, password, null);
                    }
                    else if(auth_type.equals("otp")) {
                        AuthService.login(mobile, null, password);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    err = e.getMessage();
                }
                return err;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.w("auth", "Login - msg "+msg);
                if(msg != null) {
                    showAlert(msg);
                    progress_bar.setVisibility(View.GONE);
                    login_btn.setVisibility(View.VISIBLE);

                } else {
                    Log.w("auth", "Login - successfull - auth type "+auth_type+", mob "+mobile);
                    // Only password logins are saved. MainActivity then splits the file and logs
                    // in again silently on the next start.
                    if (auth_type.equals("password")) {
                        storeMobileNumber(mobile, password);
                    }
                    Log.w("auth", "Launching webview");
                    launchWebView();
                    finish();
                }
            }
        }.execute();
    }

    private void callus() {
        // Opens the dialer with the support number filled in, without placing the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "+91" + Constants.customerCareNumber));
        startActivity(intent);
    }
    private void showAlert(String msg) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Login")
                .setMessage(msg)
                .setPositiveButton("CALL US NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callus();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }
        /**
         * Replaces the file's contents; an IOException is swallowed and the web view still opens.
         */
        private void storeMobileNumber(String mobNum, String password) {
        String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
        try {
            OutputStream writer = new FileOutputStream(new File(fpath));
            // For example, number 12345 with password a:b writes "12345:a:b". MainActivity splits
            // only at the first ':', so the password comes back as "a:b".
            writer.write((mobNum+":"+password).getBytes());
            writer.close();
        } catch (IOException e) {

        }
    }
    private void registerLoginButtonClickHandler() {
        final Button login_button = findViewById(R.id.login_password_button);
        assert(login_button != null);
        final LoginPasswordActivity activity = this;
        login_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String password = ((TextView)findViewById(R.id.password)).getText().toString();
                if(password.length() == 0) {
                    // auth_type is used in the text as it stands, so the toast reads, for example,
                    // "Please enter fill in the otp".
                    Toast.makeText(activity, "Please enter fill in the "+auth_type, Toast.LENGTH_SHORT).show();
                } else {
                    final View progress_bar = findViewById(R.id.login_password_progressbar);
                    // The button is hidden while the request runs, so the same value can't be
                    // submitted twice.
                    login_button.setVisibility(View.GONE);
                    progress_bar.setVisibility(View.VISIBLE);
                    login(password, progress_bar, login_button);
                }
            }
        });
    }

    private void launchWebView() {
        Intent i = new Intent(this, WebViewActivity.class);
        startActivity(i);
    }
}
