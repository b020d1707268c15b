/*
 * Registration screen: a valid email address is sent through the API gate, and the result leads
 * either to an access dialog or to waiting for an activation mail. While waiting, a progress
 * dialog stays up and a check is posted every five seconds that requests message types;
 * RegisterResponseListener re-posts the check on error, or opens MainActivity once services come
 * back. The handler, the wait dialog and the API requests belong to this activity and are torn
 * down in onDestroy.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.api.ApiConnector;
import nl.torvira.sscict.serviceinfo.api.RegistrationService;
import nl.torvira.sscict.serviceinfo.data.FilterStore;
import nl.torvira.sscict.serviceinfo.util.AnalyticsLogger;
import nl.torvira.sscict.serviceinfo.util.DialogHelper;

public class RegisterActivity extends BaseActivity {

    private Button registrationButton;
    private EditText emailEditText;
    private Handler handler = new Handler();
    /**
     * Holds only the activation-wait dialog; the dialog shown during registration in onClick is a
     * separate local.
     */
    private ProgressDialog progressDialog;

    private void showActivationMailSent() {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
        progressDialog = ProgressDialog.show(this, null, getString(R.string.activation_mail_sent), true);
        scheduleRetry(this);
    }

    // Checks again after a delay whether the registration has been completed
    static void scheduleRetry(final RegisterActivity activity) {
        // Runs once after 5000 ms; the listener re-schedules on error, so checks repeat every five
        // seconds until services arrive or onDestroy clears the handler. An exception thrown while
        // issuing the request ends the loop and hides the wait dialog.
        activity.handler.postDelayed(() -> {
            try {
                ApiConnector.getInstance(activity).fetchMessageTypes(new RegisterResponseListener(activity), false);
            } catch (Exception ex) {
                activity.hideProgress();
            }
        }, 5000);
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        // Phones are locked to portrait, while tablets may rotate.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_register);

        emailEditText = findViewById(R.id.emailEditText);
        registrationButton = findViewById(R.id.registrationButton);
        registrationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stored filters are reset on every tap, before the address is even checked.
                FilterStore.getInstance(RegisterActivity.this).reset();
                Editable emailEditable = emailEditText.getText();
                // A null text or an address such as "abc" without an at-sign fails the pattern and
                // leads to the oops dialog instead.
                boolean valid = emailEditable != null && Patterns.EMAIL_ADDRESS.matcher(emailEditable).matches();
                if(valid) {
                    final ProgressDialog progressDialog = ProgressDialog.show(RegisterActivity.this, null, getString(R.string.registrating), true);
                    ApiConnector apiConnector = ApiConnector.getInstance(RegisterActivity.this);
                    apiConnector.getGate().register(apiConnector, emailEditable.toString(), new RegistrationService.GateCallback() {
                        public void onGateResult(String appCode, RegistrationService.AccessState accessState, String message) {
                            progressDialog.hide();
                            // A non-null access state is shown in an access dialog with the gate's
                            // message and the input is cleared; null leads to the activation-mail
                            // wait.
                            if(accessState != null) {
                                clearEmailInput();
                                // Checking for an open dialog avoids stacking a second one on top
                                // of it.
                                if(!DialogHelper.isDialogShowing(RegisterActivity.this)) {
                                    DialogHelper.createAccessDialog(RegisterActivity.this, accessState, message, null).show();
                                }
                            } else {
                                showActivationMailSent();
                            }
                        }
                    });
                }
                else {
                    if(!DialogHelper.isDialogShowing(RegisterActivity.this)) {
                        DialogHelper.createOopsDialog(RegisterActivity.this, getString(R.string.no_valid_email)).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests and checks still pending when this screen goes away.
        handler.removeCallbacksAndMessages(null);
        ApiConnector.getInstance(this).cancelAll();
        ApiConnector.release(this);
        DialogHelper.dismissDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.getInstance().logEvent("Scherm", "RegistreerScherm");
    }

    public void onResume() {
        super.onResume();
        // The field is emptied on every resume, so returning to this screen always starts with a
        // blank address.
        clearEmailInput();
    }

    private void clearEmailInput() {
        emailEditText.setText(null);
        emailEditText.requestFocus();
    }

    /**
     * Called by RegisterResponseListener once services arrive, to close the wait dialog opened by
     * showActivationMailSent, if there is one.
     */
    static void dismissProgressDialog(RegisterActivity activity) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }

}
