/*
 * Pairs a newly entered hub with the phone and then registers the account. The activity hosts one
 * fragment and forwards the service-bound event to it. The fragment starts a link command and
 * waits up to 15 seconds for a link message on the network stream, showing each stage through
 * updateView. Retry restarts linking. Done saves the local home as XML, clears the house and pulls
 * the home, then pushes one back, before a new account is selected and the intro screen opened.
 */
package com.mimeren.lightwaverf.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.NetworkServiceListener;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.HubDevice;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.container.commands.HubLinkCommand;
import com.mimeren.lightwaverf.fragment.internal.BaseFragment;
import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.rfSettings.XMLConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterLwlActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is added only on a first create; after recreation the restored fragment is
		// reused.
		if (savedInstanceState == null) {
			addFragment(new RegisterLwlFragment(), false);
		}
	}

	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		// Forwarded only when the pairing fragment is current; otherwise linking is not started.
		if (getCurrentFragment() instanceof RegisterLwlFragment) {
			((RegisterLwlFragment) getCurrentFragment()).onServiceBound();
		}
	}

	public static class RegisterLwlFragment extends BaseFragment implements View.OnClickListener {
		/**
		 * States passed to updateView. The two timeouts show Retry, the two success states show
		 * Done, and registering hides Done.
		 */
		private static final int STATUS_INITIALISING = 0;
		private static final int STATUS_SEARCHING = 1;
		private static final int STATUS_LINK_SUCCESS = 2;
		private static final int STATUS_LINK_TIMEOUT = 3;
		private static final int STATUS_ALREADY_LINKED = 4;
		private static final int STATUS_COMMAND_TIMEOUT = 5;
		private static final int STATUS_WAITING = 6;
		private static final int STATUS_REGISTERING = 7;
		private TextView mStatus;
		private TextView mMessage;
		private ViewGroup mRetryButton;
		private ViewGroup mDoneButton;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.register_lwl, container, false);

			if (rootView != null) {
				mStatus = (TextView) rootView.findViewById(R.id.status);
				mMessage = (TextView) rootView.findViewById(R.id.message);
				mRetryButton = (ViewGroup) rootView.findViewById(R.id.action_button_negative);
				mDoneButton = (ViewGroup) rootView.findViewById(R.id.action_button_positive);

				ViewHelper.setupButtonBarBorderless(mDoneButton,
						R.string.done,
						R.drawable.ic_action_navigation_accept_light,
						this);
				ViewHelper.setupButtonBarBorderless(mRetryButton, R.string.retry, 0, this);

				// Both buttons stay hidden until linking ends in success, failure or timeout.
				mDoneButton.setVisibility(View.INVISIBLE);
				mRetryButton.setVisibility(View.INVISIBLE);

				updateView(STATUS_INITIALISING);
			}

			return rootView;
		}

		private void updateView(int status) {
			switch (status) {
				case STATUS_INITIALISING:
					mStatus.setText(R.string.initialising);
					mMessage.setText(R.string.please_wait);
					break;

				case STATUS_SEARCHING:
					mStatus.setText(R.string.searching);
					mMessage.setText(R.string.lwl_searching);
					break;

				case STATUS_WAITING:
					mStatus.setText(R.string.waiting);
					mMessage.setText(R.string.lwl_press_link);
					break;

				case STATUS_LINK_SUCCESS:
					setRefreshing(false);
					mStatus.setText(R.string.success);
					mMessage.setText(R.string.lwl_successfully_paired);
					mRetryButton.setVisibility(View.INVISIBLE);
					mDoneButton.setVisibility(View.VISIBLE);
					break;

				case STATUS_LINK_TIMEOUT:
					setRefreshing(false);
					mStatus.setText(R.string.timeout);
					mMessage.setText(R.string.lwl_press_not_detected);
					mRetryButton.setVisibility(View.VISIBLE);
					break;

				case STATUS_COMMAND_TIMEOUT:
					setRefreshing(false);
					mStatus.setText(R.string.failure);
					mMessage.setText(R.string.lwl_not_found);
					mRetryButton.setVisibility(View.VISIBLE);
					break;

				case STATUS_ALREADY_LINKED:
					setRefreshing(false);
					mStatus.setText(R.string.success);
					mMessage.setText(R.string.lwl_already_paired);
					mRetryButton.setVisibility(View.INVISIBLE);
					mDoneButton.setVisibility(View.VISIBLE);
					break;

				case STATUS_REGISTERING:
					setRefreshing(true);
					mStatus.setText(R.string.registering);
					mMessage.setText(R.string.registering_new_account);
					mDoneButton.setVisibility(View.GONE);
					break;
			}

		}

		private void linkSuccess() {
			updateView(STATUS_LINK_SUCCESS);
			// Removing the pending timeout stops a later run from replacing the success screen
			// with the timeout screen.
			mHandler.removeCallbacks(mLinkTimeout);
		}

		private Handler mHandler = new Handler();
		private Runnable mLinkTimeout = new Runnable() {

			@Override
			public void run() {
				updateView(STATUS_LINK_TIMEOUT);
			}
		};

		private void startLinking() {
			setRefreshing(true);
			updateView(STATUS_SEARCHING);
			mRetryButton.setVisibility(View.INVISIBLE);

			sendCommand(new HubLinkCommand(
					getActivity(), new DeviceCommand.CommandListener() {

						@Override
						public void onCommandSuccessful(DeviceCommand command) {
							// The hub accepted the command, so the user now has 15 seconds to
							// press link on it. mLinkTimeout fires unless linkSuccess removes it
							// first.
							mHandler.postDelayed(mLinkTimeout, 15000);
							updateView(STATUS_WAITING);
						}

						@Override
						public void onCommandFailure(int reason, DeviceCommand command) {
							// Reason 1: the command timed out
							if (reason == 1) {
								// Only reason 1 counts as the hub not answering. Every other
								// failure reason is shown as already linked.
								updateView(STATUS_COMMAND_TIMEOUT);

							} else {
								updateView(STATUS_ALREADY_LINKED);
							}
						}
					}));
		}

		/**
		 * Linking starts as soon as the service is bound, and the stream listener is registered
		 * only here. Retry repeats startLinking alone.
		 */
		public void onServiceBound() {
			startLinking();
			((BaseActivity) getActivity()).registerNetworkListener(new NetworkServiceListener() {

				@Override
				public void onStreamReceived(String stream) {
					try {
						JSONObject jsonObject = new JSONObject(stream);
						// Compared against the "mac" field of a link message. A message whose
						// value differs from this is taken as the hub reporting its real address.
						String macToMatch = GenericHelper.getNthMacAddressElement(Home.getMac(), 4, 5, 6);
						// Only messages whose prod is "lwl" and whose type is "link" count. Other
						// JSON, and any text that is not JSON, is ignored.
						if (jsonObject.optString("prod").equals("lwl")
								&& jsonObject.optString("type").equals("link")) {

							// The hub might tell us its real MAC address if it includes it in the response,
							// otherwise we will assume it's the one we entered.
							if (jsonObject.has("mac") && !jsonObject.optString("mac").equals(macToMatch)) {
								// The reported value is appended to the mac_stub string to form
								// the full address. This replaces the stored MAC and, when a hub
								// is set, the hub's own address.
								String fullMac = getString(R.string.mac_stub).concat(jsonObject.optString("mac"));
								Home.setMac(fullMac);
								HubDevice hub = LightWaveApp.getInstance(getActivity()).getHub();
								if (hub != null) {
									hub.setMacAddress(fullMac);
								}
							}
							linkSuccess();
						}

					} catch (JSONException e) {
						/* Not JSON, ignore */
					}
				}
			});
		}

		private void launchIntroActivity() {
			Intent introActivity;
			introActivity = new Intent(getActivity(), IntroActivity.class);
			startActivity(introActivity);
		}

		private void registerUser() {
			updateView(STATUS_REGISTERING);

			// onPostExecute marks the user registered and logged in whatever the pull reported.
			// After a failed pull (a new account) the local home is pushed, as CodeActivity does.
			new AsyncTask<Void, Void, Void>() {
				private String mLocalHome;

				@Override
				protected void onPreExecute() {
					// The house is cleared on the UI thread before the pull, so the pulled home
					// does not merge with the previous one. The local home is kept as XML first.
					mLocalHome = XMLConfig.homeDataToXMLString(getActivity());
					Home.clearHouse();
				}

				@Override
				protected Void doInBackground(Void... params) {
					Home.pullHome(getActivity(), Home.getEmail(), Home.getPassword(), new RemoteSettings.Callback() {

						@Override
						public void onSuccess() {
							Home.pushHome(getActivity());
						}

						@Override
						public void onError(int statusCode) {
							RemoteSettings.pushHome(mLocalHome, null);
						}
					});
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					// Records the SSID from getCurrentSSID and marks registration done. It then
					// adds a new account and switches to it before flagging the user as logged in.
					Home.setSSID(GenericHelper.getCurrentSSID(getActivity()));
					Home.setRegistered(true);

					launchIntroActivity();
					Home.switchAccount(Home.addAccount());
					Home.setLoggedIn(true);

					// Finishing the host activity closes pairing once IntroActivity has been
					// started.
					getActivity().finish();
				}
			}.execute();
		}

		@Override
		public void onClick(View v) {
			// The negative button is Retry and the positive button is Done, as set up in
			// onCreateView.
			if (v.getId() == R.id.action_button_negative) {
				startLinking();

			} else if (v.getId() == R.id.action_button_positive) {
				registerUser();
			}
		}
	}
}
