/*
 * Lists the stored accounts as AccountView rows and lets the user add, delete or switch between
 * them. Edit mode, toggled from the options menu, shows the add-account form and makes a row tap
 * delete that row. Outside edit mode, a tap first asks through ServerPushConfirmation whether to
 * save settings to the server. ChangeAccountDialog then does the switch on a background thread: an
 * optional upload, a logout, and a pull of the chosen account, after which the activity finishes.
 * AddAccountTask pulls a new account's home and, on failure, switches back to the account that was
 * active. onResume rebuilds the list from Home and leaves edit mode.
 */
package com.mimeren.lightwaverf.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.customViews.AccountView;
import com.mimeren.lightwaverf.customViews.AddAccountView;
import com.mimeren.lightwaverf.model.Account;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class HomesActivity extends BaseActivity implements View.OnClickListener {

    private AddAccountView addAccount_vw;
    private LinearLayout accounts_lyt;
    /**
     * MENU_DONE is a literal item id. onOptionsItemSelected handles it together with action_edit,
     * so both items toggle edit mode.
     */
    private final int MENU_DONE = 1;
    /**
     * When true, row taps delete and the add form is visible. onCreateOptionsMenu reads this flag
     * to offer Done or Edit.
     */
    private boolean editing;
    /**
     * Mirrors the rows in accounts_lyt. setEdit iterates over it, so createList must run before
     * setEdit, which is the order onResume uses.
     */
    private ArrayList<AccountView> accountViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homes_activity);
        
        addAccount_vw = (AddAccountView) findViewById(R.id.add_account_view);

        addAccount_vw.setAddClickListener(new AddAccountView.AddAccountListener() {
            @Override
            public void onAddClicked(String email, String password) {
                new AddAccountTask().execute(new Account(email, password, null));
            }
        });

        accounts_lyt = (LinearLayout) findViewById(R.id.homes_lyt);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi;

        // setEdit calls supportInvalidateOptionsMenu, so this runs again after every toggle and
        // swaps between Done and Edit.
        if (editing)
            mi = menu.add(0, MENU_DONE, 0, R.string.done).setIcon(R.drawable.ic_action_navigation_accept_dark);
        else
            mi = menu.add(0, R.id.action_edit, 0, R.string.edit).setIcon(R.drawable.ic_action_content_edit);

        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = true;

        switch (item.getItemId()) {
            case MENU_DONE:
            case R.id.action_edit:
                // The assignment flips the field and passes the new value on; setEdit then stores
                // it again. For example, editing false becomes true, and the menu switches to
                // Done.
                setEdit(editing = !editing);
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }

        return response;
    }

    /*
     * Create a list of accounts for each of the account holders
     */
    public void createList(){
        ArrayList<Account> accounts = Home.getAccounts();
        // Clearing first keeps repeated calls (on every resume and after a successful add) from
        // duplicating rows. accountViews is replaced for the same reason.
        accounts_lyt.removeAllViews();

        accountViews = new ArrayList<>();

        for(Account account : accounts){
            AccountView accountView = new AccountView( this ,account);
            accountView.setOnClickListener(this);
            accounts_lyt.addView(accountView);
            accountViews.add(accountView);
        }
    }

    private void setEdit( boolean editing){
        this.editing = editing;
        addAccount_vw.setVisibility(editing ?  View.VISIBLE : View.GONE);
        // Each row switches between its delete look and its normal look together with the add
        // form.
        for(AccountView accountView : accountViews){
            accountView.setEdit(editing);
        }

        supportInvalidateOptionsMenu();
    }

    /*
     * Delete an account and remove it from the list
     */
    public void deleteAccount(final AccountView accountView) {

        // Build the alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
        alertDialogBuilder.setMessage(getResources().getString(R.string.warning3));
        // Not cancelable, so only Yes or No closes the warning.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Account account = accountView.getAccount();
                Log.d("Account to delete is " + account);

                // Delete this account
                Home.deleteAccount( account);

                // Remove the account from the list
                accountViews.remove(accountView);
                // The row is removed from both the list and the layout, which keeps the two in
                // step without rebuilding from Home.
                accounts_lyt.removeView(accountView);

            }
        });
        // A null listener means No simply closes the dialog.
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no),null);

        // Display the alert dialog
        alertDialogBuilder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt before setEdit(false), because setEdit walks accountViews.
        createList();
        setEdit(false);
    }

    @Override
    public void onClick(View v) {
        if( editing) {
            Log.d("Delete account");
            // The tapped view is cast to AccountView, since createList registers this listener
            // only on AccountView rows.
            deleteAccount((AccountView) v);
        } else{
            final Account account = ((AccountView) v).getAccount();
            ServerPushConfirmation dialog = ServerPushConfirmation.getInstance();
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes (positive) switches after saving to the server, No (neutral) switches
                    // without saving, and Cancel (negative) does nothing. setServerPush therefore
                    // receives true only for Yes.
                    if (which == AlertDialog.BUTTON_POSITIVE || which == AlertDialog.BUTTON_NEUTRAL ) {
                        ChangeAccountDialog changeAccountDialog = ChangeAccountDialog.getInstance();
                        changeAccountDialog.setAccount(account);
                        changeAccountDialog.setServerPush(which == AlertDialog.BUTTON_POSITIVE);
                        changeAccountDialog.show(getSupportFragmentManager());
                    }
                }
            });
            dialog.show(getSupportFragmentManager());
        }
    }

    // Check whether an attempt to add the account credentials was successful
    class AddAccountTask extends AsyncTask<Account, Void, Integer> {

        /**
         * This is the account that was logged in before the add, kept so onPostExecute can switch
         * back to it if the pull fails.
         */
        private Account mActiveAccount;
        private ProgressDialog mProgressDialog;

        // Configure the task
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is indeterminate with no title. It is closed in onPostExecute or
            // onCancelled.
            mProgressDialog = ProgressDialog.show(HomesActivity.this, null, getString(R.string.loading), true);
        }

        // Login to the new account
        @Override
        protected Integer doInBackground(Account... accounts) {

            // A status of 0 means success. A null account skips the pull and still returns 0,
            // which onPostExecute treats as success.
            int statusCode = 0;

            if( accounts[0] != null) {
                // Get the currently logged in account
                mActiveAccount = Home.getAccount();

                // Set the account as unregistered
                Home.setRegistered(false);

                // Get the new account details
                final int[] result = new int[]{0};
                // A one-element array lets the anonymous callback write the outcome. It is read as
                // soon as pullHome returns, so only an outcome reported by then is seen, and
                // anything else leaves 0.
                Home.pullHome(HomesActivity.this, accounts[0].getEmail(), accounts[0].getPassword(), new RemoteSettings.Callback() {
                    @Override
                    public void onSuccess() {
                        result[0] = 0;
                    }

                    @Override
                    public void onError(int statusCode) {
                        result[0] = statusCode;
                    }
                });
                statusCode = result[0];
            }

            return statusCode;
        }

        // Display error message or refresh the accounts list if successful
        protected void onPostExecute(Integer statusCode) {
            // There was some sort of error connecting
            if (statusCode != 0) {

                // Status 501 gets the migrated-home message. Any other non-zero code, for example
                // 401, gets the generic login error.
                if (statusCode == 501) {
                    Home.userMessage(R.string.home_switch_migrated);
                } else {
                    Home.userMessage(R.string.login_error6);
                }
                // The account that was active before the add is loaded again, registered.
                if (mActiveAccount != null) {
                    // If no account was active before, nothing is reloaded.
                    Home.switchAccount(mActiveAccount);
                }
            }

            // Everything was OK, refresh the list
            else {
                // On success the form is cleared and edit mode is left before the list is rebuilt,
                // so the new account's row appears outside edit mode.
                addAccount_vw.reset();
                setEdit(false);
                Home.setLoggedIn(true);
                Home.setRegistered(true);
                Home.userMessage(R.string.message3);
                Home.setVideoShown(true);
                Home.setDemoMode(false);

                createList();
            }

            // The dialog is dismissed in both branches.
            dismissDialog();
        }

        private void dismissDialog() {
            // This guard keeps a second dismiss, from onCancelled or after the window has gone,
            // from acting on a dialog that is not showing.
            if( mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissDialog();
        }
    }

    public static class ChangeAccountDialog extends DialogFragment {

        /**
         * This tag is used when the fragment is shown through show(FragmentManager).
         */
        private static final String TAG = "ServerPushConfirmation";
        private Account mAccount;
        private boolean mServerPush;
        /**
         * This is set on the first onStart so the switch task starts only once for this retained
         * instance.
         */
        private boolean mStarted;
        private TextView mMessage;

        public static ChangeAccountDialog getInstance(){
            // The account and the push choice are not passed as arguments. The caller must call
            // setAccount and setServerPush before show, because doInBackground reads both fields.
            return new ChangeAccountDialog();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            com.mimeren.lightwaverf.dialog.internal.AlertDialog.Builder builder = new com.mimeren.lightwaverf.dialog.internal.AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.switching_dot_dot_dot));
            // The message starts empty, and onProgressUpdate later fills the dialog's R.id.message
            // view.
            builder.setMessage("");

            // Blocks back and outside taps while the switch runs. The instance, with its account,
            // outlives a rotation, so the running switch ends in the new screen.
            setCancelable(false);
            setRetainInstance(true);

            return builder.create();
        }

        public void setAccount(Account account) {
            mAccount = account;
        }

        public void setServerPush(boolean serverPush){
            mServerPush = serverPush;
        }

        public void show(FragmentManager fragmentManager){
            super.show(fragmentManager, TAG);
        }

        @Override
        public void onDestroyView() {
            // On a rotation the old dialog's dismiss message would arrive after the new screen
            // started and remove this retained instance.
            if (getDialog() != null) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onStart(){
            super.onStart();
            // onStart comes again when the app returns to the front or the screen rotates; the
            // switch runs once.
            if (mStarted) {
                return;
            }
            mStarted = true;

            new AsyncTask<Void, Integer, Integer>(){

                // These progress states go through publishProgress to onProgressUpdate, which runs
                // on the UI thread.
                private static final int STATE_SAVING = 0;
                private static final int STATE_SAVED_SUCCESS = 1;
                private static final int STATE_LOGGING_IN = 2;

                @Override
                protected Integer doInBackground(Void... params) {

                    if(mServerPush){
                        // Save settings to server
                        publishProgress(STATE_SAVING);

                        // Upload settings to server, if there is an issue continue anyway. The
                        // upload runs on another thread with the credentials current when it
                        // runs, so it is waited for before the logout below.
                        final BlockingQueue<Boolean> saved = new ArrayBlockingQueue<>(1);
                        // The queue holds one result, and take blocks this background thread until
                        // the callback adds it. If pushHome returns false, the && short-circuits,
                        // take is skipped, and no success toast appears. A false result also skips
                        // the toast, and the switch continues in every case.
                        try {
                            if( Home.pushHome(getActivity(), new RemoteSettings.Callback() {
                                @Override
                                public void onSuccess() {
                                    saved.add(true);
                                }

                                @Override
                                public void onError(int error) {
                                    saved.add(false);
                                }
                            }) && saved.take())
                            {
                                publishProgress(STATE_SAVED_SUCCESS);
                            }
                        } catch (InterruptedException e) {
                            // switch without the upload's result
                        }
                    }

                    // Log out of the previous account
                    Home.setLoggedIn(false);
                    // The logout comes after the wait above, so the upload has already used the
                    // old account's credentials.
                    LightWaveApp.getInstance(getActivity()).logout();

                    publishProgress(STATE_LOGGING_IN);

                    Home.setRegistered(false);

                    // Get the new accounts configuration
                    final int[] result = new int[]{0};
                    // Same one-element-array pattern as in AddAccountTask. mAccount must be
                    // non-null here.
                    Home.pullHome(getActivity(), mAccount.getEmail(), mAccount.getPassword(), new RemoteSettings.Callback() {
                        @Override
                        public void onSuccess() {
                            result[0] = 0;
                        }

                        @Override
                        public void onError(int statusCode) {
                            result[0] = statusCode;
                        }
                    });

                    // A return of 0 means the new account loaded; any other value is the status
                    // code from onError.
                    return result[0];

                }

                @Override
                protected void onProgressUpdate(Integer... values) {

                    // Only a successful save shows a toast. The other states rewrite the dialog
                    // text, and the message view is looked up once and then cached in mMessage.
                    if( values[0] == STATE_SAVED_SUCCESS){
                        Toast.makeText(getActivity(), R.string.message1, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        if( mMessage == null)
                            mMessage = (TextView) getDialog().findViewById(R.id.message);

                        if( values[0] == STATE_SAVING) {
                            mMessage.setText(getString(R.string.saving_to_server));
                        }
                        else {
                            mMessage.setText(getString(R.string.switching_account));
                        }
                    }
                }

                @Override
                protected void onPostExecute(Integer statusCode) {

                    // Everything was OK
                    if (statusCode == 0) {
                        // On success the new credentials are stored as current, and the activity
                        // is finished, leaving the accounts screen.
                        Home.setRegistered(true);
                        Home.setLoggedIn(true);
                        Home.setEmail(mAccount.getEmail());
                        Home.setPassword(mAccount.getPassword());
                        Home.setVideoShown(true);

                        Toast.makeText(getActivity(), R.string.message3, Toast.LENGTH_SHORT).show();
                        Home.showHelp(R.string.help1, getActivity());

                        Home.setDemoMode(false);
                        getActivity().finish();
                    } else {
                        // The house of the account before is still loaded: it is logged in again.
                        Home.setRegistered(true);
                        Home.setLoggedIn(true);
                        // As in AddAccountTask, 501 gets the migrated message and every other code
                        // gets login_error6.
                        Home.userMessage(statusCode == 501 ? R.string.home_switch_migrated : R.string.login_error6);
                    }

                    // The dialog closes in both outcomes, after the toast or message has been
                    // issued.
                    dismiss();
                }
            }.execute();

        }
    }

    public static class ServerPushConfirmation extends DialogFragment {

        private static final String TAG = "ServerPushConfirmation";
        /**
         * One listener serves all three buttons and tells them apart by the which argument. It
         * must be set before show, because onCreateDialog passes it to the builder.
         */
        private DialogInterface.OnClickListener mListener;

        public static ServerPushConfirmation getInstance(){
            return new ServerPushConfirmation();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            com.mimeren.lightwaverf.dialog.internal.AlertDialog.Builder builder = new com.mimeren.lightwaverf.dialog.internal.AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.switch_account));
            builder.setMessage(getString(R.string.want_to_save_settings_to_server));
            builder.setPositiveButton(R.string.yes, mListener);
            builder.setPositiveButtonStyle(R.style.AlertDialog_Button);
            builder.setNeutralButton(R.string.no, mListener);
            builder.setNegativeButton(android.R.string.cancel, mListener);

            return builder.create();
        }

        public void show(FragmentManager fragmentManager){
            super.show(fragmentManager, TAG);
        }

        public void setOnClickListener(DialogInterface.OnClickListener listener){
            mListener = listener;
        }

    }
}
