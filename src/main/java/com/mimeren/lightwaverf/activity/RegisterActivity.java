/*
 * Collects the name, email, password and hub MAC address for a new account, validates them and
 * stores them in Home. It then passes on to the next setup step, chosen by the hub type. A
 * TextWatcher formats the MAC field live: it inserts colons, protects the leading prefix and hides
 * the keyboard once the address is complete. A delayed runnable adjusts the code-entry hint to the
 * default keyboard each time window focus changes.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.HubDevice;
import com.mimeren.lightwaverf.container.LwlHub;
import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private EditText mName;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mHubMac;
	private Handler mHandler = new Handler();

	/*
	 * Detect the current keyboard and update the instructions for entering the code.
	 */
	private Runnable mKeyboardDetect = new Runnable() {

		@Override
		public void run() {
			TextView enterCodeText = (TextView) findViewById(R.id.enter_code);
			// The secure setting names the current default keyboard. If either this value or the
			// hint view is missing, the text is left unchanged.
			String inputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
			
			if ((inputMethod != null) && (enterCodeText != null)) {
				if (inputMethod.startsWith("com.htc")) {
					enterCodeText.setText(R.string.enter_code_htc);

				} else {
					enterCodeText.setText(R.string.enter_code);
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_view);
		// Registered is cleared on entry; RegisterLwlActivity sets it again once pairing and
		// registration finish.
		Home.setRegistered(false);
		
		mName = (EditText) findViewById(R.id.name_txt);
		mEmail = (EditText) findViewById(R.id.email_txt);
		mPassword = (EditText) findViewById(R.id.pwd_txt);
		
		// Fields are pre-filled from Home, so coming back from a later step keeps what was typed.
		mName.setText(Home.getName());
		mEmail.setText(Home.getEmail());
		mPassword.setText(Home.getPassword());

		ViewHelper.setupButtonBarBorderless((ViewGroup) findViewById(R.id.action_button_positive), R.string.next, 0, this);

		mHubMac = (EditText) findViewById(R.id.hubMac);
		mHubMac.addTextChangedListener(mMacWatcher);
	}

	@Override
	public void onClick(View v) {
		// Store login
	    if (validateForm()) {
    	    Home.setName(ViewHelper.getTextWrapper(mName), false);
    		Home.setEmail(ViewHelper.getTextWrapper(mEmail), false);
    		Home.setPassword(ViewHelper.getTextWrapper(mPassword), false);
    		Home.setMac(ViewHelper.getTextWrapper(mHubMac), true);
    		
    		// set up the hub, from HubDevice, (LwlHub over-rides HubDevice).
            HubDevice hub = HubDevice.getHubFromMac(ViewHelper.getTextWrapper(mHubMac));
            // The hub built from the MAC is installed in the app before the next screen starts. An
            // LwlHub goes through pairing in RegisterLwlActivity, and any other hub goes to
            // CodeActivity.
            LightWaveApp.getInstance(this).setHub(null, hub);
    		
    		Intent activity;
    		if (hub instanceof LwlHub) {
    			activity = new Intent(this, RegisterLwlActivity.class);
    			
    		} else {
    			activity = new Intent(this, CodeActivity.class);
            }
    		
    		startActivity(activity);
	    }
	}

	/**
	 * Form validation
	 * 
	 * @return true if all fields are valid
	 */
	private boolean validateForm() {
		// Each field is checked and marked on its own, so every error shows at once. Focus goes
		// only to the first invalid field in form order.
		View focusView = null;
		boolean isValid = true;

		if (TextUtils.isEmpty(ViewHelper.getTextWrapper(mName))) {
			mName.setError(getString(R.string.register_error1));
			focusView = mName;

		} else {
			mName.setError(null);
		}

		if (!GenericHelper.isValidEmail(mEmail)) {
			mEmail.setError(getString(R.string.register_error3));
			focusView = (focusView == null) 
					? mEmail 
					: focusView;

		} else {
			mEmail.setError(null);
		}

		// Passwords shorter than four characters are rejected.
		if (mPassword.getText().length() < 4) {
			mPassword.setError(getString(R.string.register_error4));
			focusView = (focusView == null) 
					? mPassword 
					: focusView;

		} else {
			mPassword.setError(null);
		}

		// 17 is the length of a complete formatted address (six hex pairs and five colons), so any
		// partial MAC fails.
		if (mHubMac.getText().length() < 17) {
			mHubMac.setError(getString(R.string.register_error5));
			focusView = (focusView == null) 
					? mHubMac 
					: focusView;

		} else {
			mHubMac.setError(null);
		}

		if (focusView != null) {
			focusView.requestFocus();
			isValid = false;
		}

		return isValid;
	}

	/**
	 * A text watcher so we can manually add the colons to the MAC address
	 */
	private TextWatcher mMacWatcher = new TextWatcher() {
		// Holds the last text written by setMacEdit, which is restored when an edit reaches into
		// the prefix. It starts as that prefix.
		String mPreviousMac = "74:0A:BC:";

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String enteredMac = s.toString().toUpperCase();
			String cleanMac = clearNonMacCharacters(enteredMac);

			// Insert colons automatically
			String formattedMac = formatMacAddress(cleanMac);

			// Special case being backspace over the fixed OUI bytes
			if (start < "74:0A:BC:".length()) {
				// An edit that starts inside the first nine characters is undone by rewriting the
				// previous value, with the cursor placed at start + before.
				setMacEdit(mPreviousMac, start, before);

			} else {
				int selectionStart = mHubMac.getSelectionStart();
				// delta is how many characters formatting added or removed, so the cursor can be
				// moved to the same logical spot.
				int delta = formattedMac.length() - enteredMac.length();

				// If we are deleting a character just before or after a : then
				// we want to delete two characters.
				if ((before > 0) && (((start + before) % 3) == 0)) {
					// Example: deleting the last colon of "74:0A:BC:12:" gives start 11 and before
					// 1, and 12 % 3 == 0. Formatting alone would put the colon back, so
					// handleColonDeletion also drops the digit left of the cursor, giving
					// "74:0A:BC:1". delta goes from 1 to -1, so the cursor lands at 10, the end.
					formattedMac = handleColonDeletion(formattedMac, selectionStart);
					delta -= 2;
				}

				setMacEdit(formattedMac, selectionStart, delta);

				// Hide the keyboard once the field contains a full MAC address
				if (s.length() == 17) {
					// This checks s, the raw text as typed, not the reformatted value.
					ViewHelper.hideSoftKeyboard(mHubMac);
				}
			}

		}

		private String clearNonMacCharacters(String enteredMac) {
			// Strips colons and anything else that is not a hex digit.
			return enteredMac.replaceAll("[^A-Fa-f0-9]", "");
		}

		private String formatMacAddress(String s) {
			String formattedMac = "";
			for (int i = 0; i < s.length(); i++) {
				formattedMac += s.charAt(i);
				// A colon follows every second digit except the twelfth. "740ABC123456" becomes
				// "74:0A:BC:12:34:56", and "740ABC12" becomes "74:0A:BC:12:" with a trailing
				// colon.
				if (((i % 2) != 0) && (i != 11))
					formattedMac += ":";
			}
			return formattedMac;
		}

		private String handleColonDeletion(String s, int selectionStart) {
			// Removes the character just before the cursor, then strips and reformats the result.
			// selectionStart must be at least 1.
			String deletedColonMac = clearNonMacCharacters(s.substring(0, selectionStart - 1) + s.substring(selectionStart));
			return formatMacAddress(deletedColonMac);
		}

		private void setMacEdit(String macAddress, int selectionStart, int delta) {
			// The watcher is detached while the text is replaced, because setText would otherwise
			// call onTextChanged again and recurse.
			mHubMac.removeTextChangedListener(this);
			mHubMac.setText(macAddress);
			mHubMac.setSelection(selectionStart + delta);
			mPreviousMac = macAddress;
			mHubMac.addTextChangedListener(this);
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Each focus change, whether gained or lost, posts another detection.
		super.onWindowFocusChanged(hasFocus);

		// Run the keyboard detect routine once the view is ready
		mHandler.postDelayed(mKeyboardDetect, 500);
	}

}
