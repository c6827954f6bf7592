/*
 * Renders one thermostat row in a list: the device name, its current and target temperatures, the
 * next scheduled change, when it was last updated, and a tilted, tinted arrow that shows whether
 * the room is below, at or above target. setContent binds a ThermostatDevice, subscribes to its
 * change events and asks the OnRefreshListener for a refresh when the state is more than ten
 * minutes old. The refresh icon and device state changes both lead to updatePanel. updatePanel
 * switches the info panel between its detail views and an updating indicator.
 */
package com.mimeren.lightwaverf.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.container.ThermostatValue;
import com.mimeren.lightwaverf.helpers.ViewHelper;

public class HeatingListItemView extends RelativeLayout implements View.OnClickListener, Device.DeviceChangedListener {

    private ImageView mOffsetArrow;
    private TextView mTargetValue, mCurrentValue, mName, mLastUpdated, mNextChange, mNextTarget;
    private ViewGroup mInfoPanel;
    /**
     * Optional, and only the two-argument constructor sets it, so rows built through the other
     * constructors never report refresh clicks.
     */
    private OnRefreshListener mListener;
    /**
     * Set by setContent. updatePanel and updateCurrentValue dereference it, so setContent must run
     * before any state change or refresh reaches this row.
     */
    private ThermostatDevice mDevice;

    public HeatingListItemView(Context context, OnRefreshListener listener) {
        super(context);
        mListener = listener;
        init();
    }

    public HeatingListItemView(Context context) {
        super(context);
        init();
    }

    public HeatingListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HeatingListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int height = (int) getResources().getDimension(R.dimen.heading_list_item_height);
        LayoutInflater.from(getContext()).inflate(R.layout.heating_list_item, this, true);
        // AbsListView.LayoutParams lets this view be handed straight to a list as a row, with its
        // fixed height taken from dimens.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
        mName = (TextView) findViewById(R.id.deviceName);
        mOffsetArrow = (ImageView) findViewById(R.id.offsetArrow);
        mCurrentValue = (TextView) findViewById(R.id.currentValue);
        mNextChange = (TextView) findViewById(R.id.nextChange);
        mNextTarget = (TextView) findViewById(R.id.nextTarget);
        mTargetValue = (TextView) findViewById(R.id.targetValue);
        mLastUpdated = (TextView) findViewById(R.id.lastUpdated);

        final ImageView refresh = (ImageView) findViewById(R.id.action_refresh);
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDevice();
            }
        });

        mInfoPanel = (ViewGroup) findViewById(R.id.infoPanel);
        GradientDrawable background = (GradientDrawable) getResources().getDrawable(R.drawable.white_rounded_box);
        // mutate gives this view its own drawable state, so setting the colour does not recolour
        // other users of the same rounded-box resource.
        GradientDrawable backgroundMutate = (GradientDrawable) background.mutate();
        backgroundMutate.setColor(getResources().getColor(R.color.green_dark));
        ViewHelper.setBackgroundWrapper(mInfoPanel, background);
    }

    private void refreshDevice() {
        if (mListener != null) {
            mListener.OnRefreshClicked(mDevice);
        }

        // Hides the details and shows the updating indicator at once. updatePanel shows the
        // details again once the device reports that it is no longer updating.
        changeInfoPanelVisibility(false);
    }

    // The last child of the info panel is the "updating" indicator; it is shown when the rest is hidden
    private void changeInfoPanelVisibility(boolean visible) {

        // With four children, visible true sets children 0 to 2 VISIBLE and child 3 GONE. Visible
        // false reverses each of them.
        for (int i = 0; i < mInfoPanel.getChildCount(); i++) {
            if (i + 1 == mInfoPanel.getChildCount()) {
                mInfoPanel.getChildAt(i).setVisibility(visible ? View.GONE : View.VISIBLE);
            } else {
                mInfoPanel.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void OnDeviceStateUpdated(Device device) {
        // Called by the device registered in setContent, so the row follows that device's state as
        // it changes.
        updatePanel();
    }

    @Override
    public void onClick(View v) {

    }

    public void setContent(ThermostatDevice device) {
        mDevice = device;
        device.registerDeviceChangeListener(this);
        // 60 * 10 * 1000 is 600000 ms. A device last updated 11 minutes ago gives 660000, so a
        // refresh is requested before the panel is filled.
        if (System.currentTimeMillis() - device.getLastStateUpdated() > 60 * 10 * 1000)// greater than 10 mins
        {
        	refreshDevice();
        }
        updatePanel();

        mName.setText(String.format("%s (%s)", device.getName(), device.getProductName()));
        updateCurrentValue();
    }

    private void updatePanel() {
        // While updating, only the indicator shows and the target, next-change and current texts
        // keep their old values. The last-updated line below is refreshed in both cases.
        if (mDevice.isUpdating()) {
            changeInfoPanelVisibility(false);
        } else {
            mTargetValue.setText(mDevice.getTargetValue().getValueFormatted(getContext(), ThermostatValue.Format.MEDIUM));
            mNextChange.setText(mDevice.getNextChange(getContext()));
            mNextTarget.setText(mDevice.getNextTarget().getValueFormatted(getContext(), ThermostatValue.Format.MEDIUM));
            changeInfoPanelVisibility(true);
            updateCurrentValue();
        }
        String time = getResources().getString(R.string.last_updated_time, mDevice.getFormattedLastUpdated(getContext()));
        mLastUpdated.setText(time);
    }

    private void updateCurrentValue() {

        mCurrentValue.setText(mDevice.getCurrentValue().getValueFormatted(getContext(), ThermostatValue.Format.SHORT));

        // The layout must give this view a GradientDrawable background. It is mutated so the
        // temperature colour applies only to this row.
        GradientDrawable currentBackground = (GradientDrawable) mCurrentValue.getBackground();
        currentBackground = (GradientDrawable) currentBackground.mutate();
        currentBackground.setColor(mDevice.getCurrentValue().getTemperatureColour(getContext()));

        int colour;
        float rotation;
        // Values are compared exactly. Current equal to target gives a level green arrow, current
        // below target gives -45 degrees in blue, and current above target gives +45 degrees in
        // red.
        if (mDevice.getCurrentValue().getValue() == mDevice.getTargetValue().getValue()) {
            rotation = 0;
            colour = getResources().getColor(R.color.green);
        } else if (mDevice.getCurrentValue().getValue() < mDevice.getTargetValue().getValue()) {
            rotation = -45;
            colour = getResources().getColor(R.color.blue);
        } else {
            rotation = 45;
            colour = getResources().getColor(R.color.red);
        }

        Matrix matrix = new Matrix();
        // The MATRIX scale type is needed for setImageMatrix to take effect. The rotation pivots
        // on the drawable's intrinsic centre, so a 48 by 48 drawable turns about (24, 24).
        mOffsetArrow.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate(rotation, mOffsetArrow.getDrawable().getIntrinsicWidth() / 2, mOffsetArrow.getDrawable().getIntrinsicHeight() / 2);
        mOffsetArrow.setImageMatrix(matrix);
        // SRC_ATOP tints only the arrow's opaque pixels, so its shape is kept.
        mOffsetArrow.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * The owner of the list implements this. It receives the row's bound device, which is null if
     * refresh is pressed before setContent.
     */
    public interface OnRefreshListener {
        public void OnRefreshClicked(ThermostatDevice device);
    }
}
