/*
 * Serves as the base for activities that use NetworkService: it binds the service in onResume and
 * unbinds it in onPause when mUseNewNetworking is set, exposes the service through mService
 * guarded by isServiceBound, and calls onServiceBound once the connection arrives. It keeps the
 * attached fragments newest first, and routes back presses and view clicks to the newest fragment
 * before the default handling. Command sending and network listener registration go to the service
 * and are skipped while it is unbound.
 */
package com.mimeren.lightwaverf.activity.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.NetworkService;
import com.mimeren.lightwaverf.NetworkServiceListener;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.fragment.internal.BaseFragment;
import com.mimeren.lightwaverf.helpers.GenericHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Static, so it is shared by every activity; binding and unbinding happen only while it is
	 * true.
	 */
	public static boolean mUseNewNetworking = true;
	protected NetworkService mService;
	/**
	 * Attached fragments with the newest at index 0; a fragment is removed through
	 * onDetachFragment.
	 */
	protected List<Fragment> mFragmentStack = new ArrayList<Fragment>();
	/**
	 * Set from the connection callbacks; isServiceBound requires both this flag and a non-null
	 * mService.
	 */
	private boolean mServiceBound = false;

	protected void onServiceBound() {
		// derived classes implement this at their choosing
	}

	public boolean networkServiceRequired() {

		return true;
	}

	public Context getServiceBindableContext() {

		// derived classes can provide different context to bind to here
		// eg, the containing group activity rather than the current activity
		return this;
	}

	/**
	 * The cast assumes the service hands back a NetworkService.LocalBinder.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound to NetworkService, cast the IBinder and get the
			// NetworkService instance
			NetworkService.LocalBinder binder = (NetworkService.LocalBinder) service;
			mService = binder.getService();
			mServiceBound = true;
			// Called after mService and the flag are set, so subclasses can use the service inside
			// it.
			onServiceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
			mService = null;
		}
	};

	private void serviceConnectDisconnect(boolean connect) {

		// Connect and disconnect both use this context, so a subclass must return the same context
		// across resume and pause.
		Context context = getServiceBindableContext();
		if (connect) {
			NetworkService.connect(context, mConnection);
		} else {
			// The listener is removed while mService is still set, because
			// unregisterNetworkListener does nothing once unbound. The binding made on resume is
			// released even if it has not connected yet or has lost the service.
			if (mServiceBound) {
				unregisterNetworkListener();
			}
			NetworkService.disconnect(context, mConnection);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity);

		// We start bound from onResume, unbind onPause

		// Add up navigation unless the legacy theme is used
		if (!isLegacyTheme()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	private boolean isLegacyTheme() {

		Resources.Theme theme = getTheme();
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.windowNoTitle });
		boolean legacy = a.getBoolean(0, true);
		a.recycle();
		return legacy;
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (mUseNewNetworking) {
			serviceConnectDisconnect(true);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		if (mUseNewNetworking) {
			serviceConnectDisconnect(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		// The action bar up arrow acts as back, including the fragment routing in onBackPressed.
		case android.R.id.home: {
			onBackPressed();
			handled = true;
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
			break;
		}
		}

		return handled;
	}

	/**
	 * Returns the most recently attached fragment, or null when none is tracked.
	 */
	protected Fragment getCurrentFragment() {

		Fragment currentFragment = null;

		if (!mFragmentStack.isEmpty()) {
			currentFragment = mFragmentStack.get(0);
		}

		return currentFragment;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {

		super.onAttachFragment(fragment);
		mFragmentStack.add(0, fragment);
	}

	public void onDetachFragment(Fragment fragment) {

		mFragmentStack.remove(fragment);
	}

	@Override
	public void onBackPressed() {

		Fragment currentFragment = getCurrentFragment();
		// A BaseFragment that returns true consumes the press; otherwise the default back
		// behaviour runs.
		if (currentFragment != null && currentFragment instanceof BaseFragment) {
			boolean status = ((BaseFragment) currentFragment).onBackPressed();
			if (status) {
				return;
			}
		}

		super.onBackPressed();
	}

	protected void sendCommand(String msg) {

		if (isServiceBound()) {
			mService.sendCommand(msg);
		}
	}

	protected void sendCommand(String format, Object... args) {

		// Builds the command with String.format; for example "%s-%d" with "a" and 3 gives "a-3".
		String command = String.format(format, args);
		sendCommand(command);
	}

	public void sendCommand(DeviceCommand command) {

		if (isServiceBound()) {
			mService.sendCommand(command);
		}
	}

	protected LightWaveApp getApp() {

		return LightWaveApp.getInstance(this);
	}

	protected boolean isServiceBound() {

		return mService != null && mServiceBound;
	}

	protected boolean isSwitchAvailable() {
		return isServiceBound() && mService.isSwitchAvailable();
	}

	/**
	 * Adds the fragment into R.id.content; replaceFragment differs only in passing true instead of
	 * false as the last argument to GenericHelper.addFragment.
	 */
	public void addFragment(Fragment fragment, boolean addToBackStack) {

		GenericHelper.addFragment(getSupportFragmentManager(), R.id.content, fragment, addToBackStack, false);
	}

	public void replaceFragment(Fragment fragment, boolean addToBackStack) {

		GenericHelper.addFragment(getSupportFragmentManager(), R.id.content, fragment, addToBackStack, true);
	}

	public void registerNetworkListener(NetworkServiceListener listener) {
		// The listener is keyed on this activity and skipped while unbound, so it must be
		// registered after binding, as ZonesActivity does in onServiceBound.
		if (isServiceBound()) {
			mService.registerNetworkListener(listener, this);
		}
	}

	protected void unregisterNetworkListener() {
		if (isServiceBound()) {
			mService.unregisterNetworkListener(this);
		}
	}

	@Override
	public void onClick(View view) {

		// A click reaches the newest fragment only when it implements OnClickListener; otherwise
		// it is ignored.
		Fragment fragment = getCurrentFragment();

		if (fragment instanceof View.OnClickListener) {
			((View.OnClickListener) getCurrentFragment()).onClick(view);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Workaround for bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
}
