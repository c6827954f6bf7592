/*
 * Collects an email and password and signs in. It either uses a fixed demo account or pulls the
 * home from RemoteSettings on a background task, then opens LightWaveRFActivity as a fresh task.
 * The layout starts with a video panel. switchView swaps it for the login panel when the user
 * asks, after the video has been opened, or at once in the Ingenium flavour. Login state, stored
 * credentials and flags all live in the static Home model, so this screen keeps only its two text
 * fields.
 */
package com.mimeren.lightwaverf.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.dialog.MessageDialog;
import com.mimeren.lightwaverf.helpers.BuildHelper;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.util.Log;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private TextView mEmail;
	private TextView mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view);
		mEmail = (TextView) findViewById(R.id.login_email);
		mPassword = (TextView) findViewById(R.id.login_pwd);

		// A stored email is filled in so the user only has to type the password. With none stored,
		// focus starts in the email field.
		String email = Home.getEmail();
		if (TextUtils.isEmpty(email)) {
			mEmail.requestFocus();
		} else {
			mEmail.setText(email);
			mPassword.requestFocus();
		}

		// Show the initial message while no house is configured yet.
		if (!Home.houseIsConfigured() && BuildHelper.isLightwaveFlavour()) {
			Home.userMessage(R.string.init_message);
		}
		// The Ingenium flavour skips the video panel and has no installer search, so the login
		// panel is shown straight away and the find button is removed.
		if (BuildHelper.isIngeniumFlavour()) {
			switchView();
			findViewById(R.id.find_btn).setVisibility(View.GONE);

		}
	}

	private void processLogin() {
		final String login_email = mEmail.getText().toString();
		final String login_pwd = mPassword.getText().toString();
		// If either field is empty, the method stops here with a toast and changes no state.
		if (login_email.length() == 0 || login_pwd.length() == 0) {
			Toast.makeText(this, R.string.login_error1, Toast.LENGTH_SHORT).show();
		} else {
			// The literal pair "demo" / "0000" never touches the network. It sets up the demo
			// account locally and goes straight to the main screen.
			if ((login_email.equals("demo")) && (login_pwd.equals("0000"))) {
				Home.setLoggedIn(true);
				Home.setupDemoAccount(login_email, login_pwd);
				Toast toast = Toast.makeText(this, R.string.message16, Toast.LENGTH_SHORT);
				toast.show();
				Home.showHelp(R.string.help1, this);
				launchMainActivity();
				finish();
			} else {
				final ProgressDialog progress = ProgressDialog.show(this, "",
						Home.getString(R.string.loading),
						true);
				/**
				 * Asynchronous task that pulls the home from RemoteSettings
				 * to log the user in
				 */
				new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {
						// Registered is cleared before the pull and is set again in onPostExecute
						// only when the result is 0.
						Home.setRegistered(false);

						// A one-element array lets the anonymous callback write the outcome: 0
						// means success, and any other value is the status code from onError. The
						// task returns whatever the array holds once pullHome returns.
						final int[] result = { 0 };
						Home.pullHome(LoginActivity.this, login_email,
								login_pwd, new RemoteSettings.Callback() {

									@Override
									public void onError(int statusCode) {
										result[0] = statusCode;
									}

									@Override
									public void onSuccess() {
										result[0] = 0;
									}
								});
						
						return result[0];
						
					}

					protected void onPostExecute(Integer result) {
						progress.dismiss();
						// Credentials are stored only on success, so a failed attempt never
						// overwrites them. Demo mode is turned off here too.
						if (result == 0) {
							Home.setRegistered(true);
							Home.setLoggedIn(true);
							Home.setEmail(login_email);
							Home.setPassword(login_pwd);
							Home.setVideoShown(true);
							Toast toast = Toast.makeText(LoginActivity.this,
									R.string.message3, Toast.LENGTH_SHORT);
							toast.show();
							launchMainActivity();
							Home.showHelp(R.string.help1, LoginActivity.this);
							Home.setDemoMode(false);
						} else {
							// Status 501 shows a dialog saying the account has been migrated, and
							// any other non-zero code shows the generic login error toast. In both
							// cases the stored email and password are blanked.
							if (result == 501) {
								MessageDialog.getInstance(
										LoginActivity.this.getString(R.string.login_migrated))
										.show(LoginActivity.this.getSupportFragmentManager());
							} else {
								Toast toast = Toast.makeText(
										LoginActivity.this, R.string.login_error6, Toast.LENGTH_SHORT);
								toast.show();
							}
							Home.setEmail("");
							Home.setPassword("");
						}
					}
				}.execute();				
			}
		}
	}

	private void switchView() {
		View login1_btn = findViewById(R.id.login1_btn);
		login1_btn.setVisibility(View.GONE);
		View videoPanel = findViewById(R.id.videoPanel);
		videoPanel.setVisibility(View.GONE);
		View loginPanel = findViewById(R.id.loginPanel);
		loginPanel.setVisibility(View.VISIBLE);
	}

	private void updateUI() {
		if ((Home.getVideoShown())) {
			switchView();

		}
	}

	private void launchMainActivity() {
		Intent i = new Intent(this, LightWaveRFActivity.class);
		// NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from the main screen
		// does not return here.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			processLogin();
			break;

		// The video is marked as seen before it is viewed externally, so updateUI switches to the
		// login panel at once.
		case R.id.video_btn:
			Home.setVideoShown(true);
			Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=jjM9f-7tbTc"));
			startActivity(videoIntent);
			updateUI();
			break;

		case R.id.forgotten_btn:
			Log.d("Forgotten button pressed");
			Home.showError("Forgotten password",
					"This method is not yet implemented. Work in progress", this);
			break;

		case R.id.find_btn:
			Log.v("find");
			Intent installerIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.vendor.example/find-an-installer"));
			startActivity(installerIntent);
			break;

		case R.id.register_btn:
			Intent createAccountIntent = new Intent(this,
					RegisterActivity.class);
			startActivity(createAccountIntent);
			break;

		case R.id.login1_btn:
			switchView();
			break;

		default:
			break;
		}
	}

}
