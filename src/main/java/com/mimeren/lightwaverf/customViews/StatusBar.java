/*
 * Shows two status icons: a reachability icon set by updateHubAvailability, and a home icon that
 * marks whether the current SSID matches the one stored in Home.
 */
package com.mimeren.lightwaverf.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Home;

public class StatusBar extends LinearLayout {
	private ImageView mHomeIcon;
	private ImageView mRemoteIcon;
	private String mCurrentSSID;
	private boolean mSwitchAvailable;

	public StatusBar(Context context) {
		super(context);
		inflate(context);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public StatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}

	private void inflate(Context context) {
		LayoutInflater.from(context).inflate(R.layout.status_bar, this, true);
		mRemoteIcon = (ImageView) findViewById(R.id.remote);
		mHomeIcon = (ImageView) findViewById(R.id.home);
		// With no stored SSID the home icon is hidden; isInEditMode skips reading Home inside the
		// layout editor.
		if (!isInEditMode() && TextUtils.isEmpty(Home.getSSID())) {
			mHomeIcon.setVisibility(View.INVISIBLE);
		}
	}

	public void updateHubAvailability(boolean available) {
		// The image changes only when the flag flips; since the flag starts false, a first call
		// with false keeps the layout's default image.
		if (mRemoteIcon != null && mSwitchAvailable != available) {
			mSwitchAvailable = available;
			mRemoteIcon.setImageResource(available ? R.drawable.icon_wifi0001
					: R.drawable.icon_wifi0002);
		}
	}

	public void updateHomeNetworkStatus(String ssid) {
		// "At home" needs a non-empty SSID equal to the stored one, and ssid itself must be
		// non-null for equals.
		boolean at_home = (ssid.equals(Home.getSSID()) && !TextUtils.isEmpty(ssid));
		// Only a changed SSID updates the icon; the first call always does, because the last SSID
		// starts null.
		if (mHomeIcon != null && !ssid.equals(mCurrentSSID)) {
			mCurrentSSID = ssid;
			mHomeIcon.setImageResource(at_home ? R.drawable.icon_home1
					: R.drawable.icon_home2);
			mHomeIcon.setVisibility(TextUtils.isEmpty(Home.getSSID()) ? View.INVISIBLE
					: View.VISIBLE);
		}
	}
}
