package com.mimeren.lightwaverf.activity;

import android.os.Bundle;

import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.fragment.HeatingEditFragment;

/**
 * Edit screen for one heating device, opened from the heating list with the device parcelled in
 * the extra "device".
 */
public class HeatingEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            ThermostatDevice device = getIntent().getParcelableExtra("device");
            addFragment(HeatingEditFragment.newInstance(device), false);
        }
    }
}
