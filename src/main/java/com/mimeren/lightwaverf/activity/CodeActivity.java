/*
 * Verifies a registration with a random four-digit PIN: on create it draws the PIN and sends it,
 * with the home's MAC, through RemoteSettings.sendCode on a background thread, and the user types
 * it back. process_code checks the entry. On a match it saves the local home as XML, clears the
 * house and pulls the account's home from the server on another thread. pullPostProcess then runs
 * on the UI thread for both success and failure: it pushes the saved XML back only on failure,
 * then marks the home registered and logged in, switches to a newly added account, starts
 * IntroActivity and finishes. The resend dialog sends the same PIN again.
 */
package com.mimeren.lightwaverf.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.rfSettings.XMLConfig;

import java.security.SecureRandom;

public class CodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Drawn once per onCreate, and resending reuses it, so a code that arrived earlier still
     * matches.
     */
    private int mPin;
    /**
     * Written on the pull thread before the house is cleared and read in pullPostProcess. It
     * matters only when the pull fails.
     */
    private String mLocalHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.code_activity);
        // four-digit pin in the range 1000..9998
        mPin = new SecureRandom().nextInt(8999) + 1000;
        // This activity is the button's listener, and onClick routes the button to process_code.
        ViewHelper.setupButtonBarBorderless((ViewGroup) findViewById(R.id.action_button_positive), R.string.done, R.drawable.ic_action_navigation_accept_light, this);
        sendCode();
    }

    /**
     * The web call runs on a thread of its own: the UI thread may not block on the network.
     */
    private void sendCode() {
        new Thread(new Runnable() {
            public void run() {
                RemoteSettings.sendCode(mPin, Home.getMac());
            }
        }).start();
    }

    /**
     * Cancel closes the dialog without sending. OK sends the same mPin again, then closes the
     * dialog.
     */
    protected void showResendPanel() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.message13));
        alertDialogBuilder.setMessage(getString(R.string.message14)).setCancelable(true).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendCode();
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void launchIntroActivity() {
        Intent introActivity = new Intent(this, IntroActivity.class);
        startActivity(introActivity);
    }

    private void process_code() {
        EditText code_txt = (EditText) findViewById(R.id.code_txt);
        // The code starts at 0, so empty text, non-numeric text or a number too big for an int all
        // leave 0 and fall into the first branch below.
        int code = 0;
        try {
            code = Integer.valueOf(code_txt.getText().toString());
        } catch (NumberFormatException e) {}

        // For example, "abc" becomes 0 and "12" becomes 12, and both give register_error6. "5555"
        // against a PIN of 4321 reaches the last branch and gives register_error7.
        if (code < 1000) {
            Home.showError(R.string.error, R.string.register_error6, this);
        } else if (mPin == code){
            // The last two arguments make the dialog non-indeterminate and not cancelable, so the
            // user cannot leave while the pull runs. Both callbacks dismiss it.
            final ProgressDialog progress = ProgressDialog.show(this, "", Home.getString(R.string.loading), false, false);
            Thread backgroundThread = new Thread(new Runnable() {
                public void run() {
                    // Gives this new worker thread a Looper before the Home calls run on it. It
                    // may be called only once per thread, which holds because the thread is
                    // created just above.
                    Looper.prepare();
                    // The house is cleared before pullHome, so the pull starts from an empty
                    // house. The local home is kept as XML first, for a failed pull to push.
                    mLocalHome = XMLConfig.homeDataToXMLString(CodeActivity.this);
                    Home.clearHouse();
                    Home.pullHome(CodeActivity.this, Home.getEmail(), Home.getPassword(), new RemoteSettings.Callback() {
                        @Override
                        public void onSuccess() {
                            progress.dismiss();
                            pullPostProcess(true);
                        }

                        @Override
                        public void onError(int statusCode) {
                            progress.dismiss();
                            pullPostProcess(false);
                        }
                    });
                }
            });
            backgroundThread.start();
        } else {
            Home.showError(R.string.error, R.string.register_error7, this);
        }
    }

    /**
     * Both outcomes lead to the same registration steps. Only a failed pull pushes back the home
     * saved before the clear. Runs on the UI thread because it starts an activity and finishes
     * this one.
     */
    private void pullPostProcess(final boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!result) {
                    // On failure the house was already cleared, so this push sends the local home
                    // as it was before the pull.
                    RemoteSettings.pushHome(mLocalHome, null);
                }
                Home.setSSID(GenericHelper.getCurrentSSID(CodeActivity.this));
                Home.setRegistered(true);
                launchIntroActivity();
                // The value addAccount returns is passed straight to switchAccount, and only after
                // that is the logged-in flag set.
                Home.switchAccount(Home.addAccount());
                Home.setLoggedIn(true);
                finish();
            }
        });
    }

    /**
     * Routes both the resend button and the positive button bar button, matched by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.resend_btn) {
            showResendPanel();
        } else if (v.getId() == R.id.action_button_positive) {
            process_code();
        }
    }
}
