/*
 * First-login screen. The button handler checks that a number was typed, swaps the button for a
 * progress bar and runs AuthService.login off the UI thread. onPostExecute chooses one of three
 * outcomes: an error alert that restores the button, a hand-off to LoginPasswordActivity when the
 * server asks for verification, or saving the number and opening WebViewActivity. The auth_type
 * field carries the verification type from doInBackground to onPostExecute.
 */
package co.melladex.goodsdelivery;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoginActivity extends AppCompatActivity {

    private AccountManager accountManager;
    /**
     * Set only when login throws SecurityException; while it is null, a login without errors
     * counts as complete.
     */
    private String auth_type;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        registerLoginButtonClickHandler();
    }
    /**
     * The progress bar and button are passed in so the result handler can swap them back after a
     * failure.
     */
    private void login(final String mobileNumber, final View progress_bar, final View login_btn) {
            new AsyncTask<String,Void,String>() {
                @Override
                protected String doInBackground(String... params) {
                    // A null return means no error; otherwise it holds the message shown in the
                    // alert.
                    String err = null;
                    try {
                        AuthService.login(mobileNumber);
                    } catch(SecurityException se) {
                        auth_type = se.getMessage();
                        Log.v("auth", "Login returned auth type - "+auth_type);
                    } catch (Exception e) {
                        e.printStackTrace();
                        err = e.getMessage();
                    }
                    return err;
                }

                @Override
                protected void onPostExecute(String msg) {
                    // An error message takes priority over auth_type when choosing the outcome.
                    if(msg != null) {
                        showAlert(msg);
                        progress_bar.setVisibility(View.GONE);
                        login_btn.setVisibility(View.VISIBLE);

                    }  else if(auth_type != null) {
                        launchPasswordView(mobileNumber);
                        // Finishing removes this screen from the back stack, so Back does not
                        // return to the number prompt.
                        finish();
                    }else {
                        // Only the bare number is saved; MainActivity reads a value without ':' as
                        // a number-only login on the next start.
                        storeMobileNumber(mobileNumber);
                        launchWebView();
                        finish();
                    }
                }
            }.execute();
    }

    private void callus() {
        // ACTION_DIAL opens the dialer with the number filled in (prefixed with +91) and does not
        // place the call itself.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "+91" + Constants.customerCareNumber));
        startActivity(intent);
    }
    private void showAlert(String msg) {
        AlertDialog.Builder builder;
        // The Material alert theme is used only on Lollipop and later; older devices get the
        // default dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // The positive button opens the dialer for support; the negative button only dismisses the
        // dialog.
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
     * Opening the stream replaces any earlier contents. An IOException is swallowed, so the web
     * view still opens even if the number was not saved.
     */
    private void storeMobileNumber(String mobNum) {
        String fpath = getFilesDir().getAbsolutePath() + File.separator + Constants.mobileNumFname;
        try {
            OutputStream writer = new FileOutputStream(new File(fpath));
            writer.write(mobNum.getBytes());
            writer.close();
             } catch (IOException e) {

        }
    }

    private void registerLoginButtonClickHandler() {
        final Button login_button = findViewById(R.id.login_button);
        assert(login_button != null);
        final LoginActivity activity = this;
        login_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String mobileNumber = ((TextView)findViewById(R.id.mobileNumber)).getText().toString();
                // An empty field stops with a toast; there is no other format check.
                if(mobileNumber.length() == 0) {
                    Toast.makeText(activity, "Please enter your mobile number", Toast.LENGTH_SHORT).show();
                } else {
                    final View progress_bar = findViewById(R.id.login_progressbar);
                    // The button is hidden before the task starts, so it can't be tapped again
                    // while a login is running.
                    login_button.setVisibility(View.GONE);
                    progress_bar.setVisibility(View.VISIBLE);
                    login(mobileNumber, progress_bar, login_button);
                }
            }
        });
    }

    private void launchWebView() {
        Intent i = new Intent(this, WebViewActivity.class);
        startActivity(i);
    }

    private void launchPasswordView(String mobileNumber) {
        Intent i = new Intent(this, LoginPasswordActivity.class);
        // LoginPasswordActivity.onCreate reads these two extras under the same keys.
        i.putExtra("auth_type", auth_type);
        i.putExtra("mobile", mobileNumber);
        Log.v("auth", "Launching password view");
        startActivity(i);

    }

}
