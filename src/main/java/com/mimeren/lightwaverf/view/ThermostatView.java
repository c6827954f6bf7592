/*
 * A thermostat control that edits one ThermostatValue, either on a seek arc in temperature or
 * position mode or on a two-step on/off seek bar, with plus, minus and mode buttons. Callers load
 * it through setThermostaticDevice or the public setTargetValue. Each of these records the
 * supported modes, installs the target and then calls updateView, which picks the widgets, labels
 * and icons for the value's mode. User edits change mTargetValue in place and refresh its text and
 * colours through updateTargetView. They then notify the registered listener through a debounced
 * delayed post.
 */
package com.mimeren.lightwaverf.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.container.ThermostatValue;
import com.mimeren.lightwaverf.helpers.ViewHelper;
import com.triggertrap.seekarc.SeekArc;

public class ThermostatView extends FrameLayout implements View.OnClickListener {

    private SeekArc mSeekArc;
    private SeekBar mOnOffSeekBar;
    private TextView mCurrentTemperatureView;

    private int mSupportedModes;
    /**
     * Replaced by the setTargetValue overloads. The view mutates whichever object it holds, so a
     * value passed to the public setTargetValue is changed by later user edits.
     */
    private ThermostatValue mTargetValue = new ThermostatValue();
    private ThermostatValue mCurrentValue;

    private ImageButton mPositiveButton;
    private ImageButton mNegativeButton;
    private ImageButton mModeButton;

    private TextView mTargetValueView;

    private TextView mDesiredLabelView;
    private View mDesiredOnOffContainer;
    private TextView mDesiredOnOff;

    private OnValueChangeListener mListener;
    /**
     * Milliseconds between the last arc change and the listener call; on/off changes ignore it and
     * post with no delay. Only the two-argument register method sets it, and the value is kept for
     * later registrations.
     */
    private long mCallbackDelay = 2000;


    public ThermostatView(Context context) {
        super(context);
        init();
    }

    public ThermostatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ThermostatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.thermostat_view, this, true);

        mTargetValueView = (TextView) findViewById(R.id.targetValue);
        mCurrentTemperatureView = (TextView) findViewById(R.id.currentTemp);

        mDesiredLabelView = (TextView) findViewById(R.id.desiredLabel);
        mDesiredOnOffContainer = findViewById(R.id.desiredOnOffContainer);
        mDesiredOnOff = (TextView) findViewById(R.id.desiredOnOff);

        // button1 lowers the value or switches off and button2 raises it or switches on; onClick
        // sends any other click source to toggleMode.
        mNegativeButton = (ImageButton) findViewById(android.R.id.button1);
        mNegativeButton.setOnClickListener(this);
        mPositiveButton = (ImageButton) findViewById(android.R.id.button2);
        mPositiveButton.setOnClickListener(this);
        mModeButton = (ImageButton) findViewById(android.R.id.button3);
        mModeButton.setOnClickListener(this);
        mOnOffSeekBar = (SeekBar) findViewById(R.id.onOffSeekBar);
        // A fresh rounded drawable is used so that updateTargetView can tint it green or red with
        // a colour filter.
        GradientDrawable seekBarProgressDrawable = new GradientDrawable();
        seekBarProgressDrawable.setCornerRadius(ViewHelper.getDp(getContext(), 10));
        mOnOffSeekBar.setProgressDrawable(seekBarProgressDrawable);
        mOnOffSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set the on/off state: progress 1 means on and anything else
                // means off. The display refresh and the immediate callback still run for
                // programmatic progress changes.
                if (fromUser) {
                    updateTargetValue(progress == 1);
                }
                updateTargetView();
                fireCallBack(0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekArc = (SeekArc) findViewById(R.id.seekArc);
        mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, float progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags write the arc progress into the target; the button and
                    // setter paths set the value themselves before moving the arc.
                    mTargetValue.setValue(progress);
                }
                updateTargetView();
                // Uses the configured delay, so dragging through many steps produces one callback
                // after the drag settles.
                fireCallBack();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });
    }

    private void fireCallBack() {
        fireCallBack(mCallbackDelay);
    }

    /**
     * Debounces: a pending notification is dropped and posted again, so a burst of changes gives
     * one onChange after the last one. A view not yet attached keeps the post until it is.
     */
    private void fireCallBack(long delay) {
        if (mListener != null) {
            removeCallbacks(mListenerCallback);
            postDelayed(mListenerCallback, delay);
        }
    }

    /**
     * Reports the target as it is when the post runs, not when it was queued, together with
     * whether the view and its ancestors are currently shown.
     */
    private Runnable mListenerCallback = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onChange(mTargetValue, isShown());
            }

        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            updateTargetValue(false);
        } else if (v.getId() == android.R.id.button2) {
            updateTargetValue(true);
        } else {
            toggleMode();
        }
    }

    private void updateOnOffTargetView(boolean isOn) {
        updateOnOffTargetView(isOn ? 1 : 0);
    }

    private void updateOnOffTargetView(int value) {
        mOnOffSeekBar.setProgress(value);
        updateTargetView();
    }

    /**
     * In arc modes the step is 0.5 for temperature and 1 otherwise, and it is negated for the plus
     * button so that subtracting it raises the value. For example, at arc progress 20 in
     * temperature mode, plus gives 20.5 and minus gives 19.5. The new value is derived from the
     * arc's progress, not from the stored value, and minus is ignored while the stored value is 0.
     */
    private void updateTargetValue(boolean on) {
        if (mTargetValue.isModeOnOff()) {
            mTargetValue.setOnOff(on);
            updateOnOffTargetView(on);
        } else {
            float step;

            if (mTargetValue.isModeTemperature()) {
                step = 0.5f;
            } else {
                step = 1;
            }

            if (on) {
                step *= -1;
            } else {
                if (mTargetValue.getValue() == 0) {
                    //Don't change zero value
                    return;
                }
            }

            mTargetValue.setValue(mSeekArc.getProgress() - step);
            mSeekArc.setProgress(mSeekArc.getProgress() - step);
        }
    }

    /**
     * Hides the current-temperature box while no current value has been supplied; INVISIBLE keeps
     * the box's space in the layout.
     */
    private void updateCurrentValue() {
        if (mCurrentValue == null) {
            View view = findViewById(R.id.currentTempContainer);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.currentTempContainer).setVisibility(View.VISIBLE);
            mCurrentTemperatureView.setText(mCurrentValue.getValueFormatted(getContext(), ThermostatValue.Format.SHORT));
        }
    }

    private void setSupportedModes(int supportedModes) {
        mSupportedModes = supportedModes;
        // The mode button shows when the mask shares a bit with 6: a mask of 2 or 4 shows it, and
        // 1 alone hides it.
        boolean visible = ((supportedModes & 6) > 0);
        mModeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ThermostatValue getTargetValue() {
        return mTargetValue;
    }

    /**
     * The modes are stored first because updateView uses them to choose the mode button's icon.
     */
    public void setTargetValue(ThermostatValue targetValue, int supportedModes) {
        setSupportedModes(supportedModes);
        setTargetValue(targetValue);
        updateView();
    }

    private void setTargetValue(ThermostatValue targetValue) {
        mTargetValue = targetValue;

        if (mTargetValue.isModeOnOff()) {
            updateOnOffTargetView(mTargetValue.isOn());
        } else {
            mSeekArc.setProgress(mTargetValue.getValue());
        }
    }

    /**
     * Unlike the other public setter, this builds new ThermostatValue objects from the device's
     * target and current values, and it also fills in the current-value display.
     */
    public void setThermostaticDevice(ThermostatDevice device) {
        setSupportedModes(device.getModes());
        setTargetValue(new ThermostatValue(device.getTargetValue()));
        mCurrentValue = new ThermostatValue(device.getCurrentValue());

        updateView();
    }

    /**
     * Refreshes only the widgets of the active mode. On/off mode sets the text, a green or red
     * colour and the bar tint; the other modes apply the value's temperature colour to the text
     * and the arc.
     */
    private void updateTargetView() {
        if (mTargetValue.isModeOnOff()) {
            mDesiredOnOff.setText(getTargetValue().getValueFormatted(getContext(), ThermostatValue.Format.SHORT));
            int color = getResources().getColor(mTargetValue.isOn() ? R.color.green : R.color.red);
            mDesiredOnOff.setTextColor(color);
            mOnOffSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            int color = mTargetValue.getTemperatureColour(getContext());
            mTargetValueView.setText(mTargetValue.getValueFormatted(getContext(), ThermostatValue.Format.SHORT));
            mSeekArc.setProgressColor(color);
            mTargetValueView.setTextColor(color);
        }
    }

    public void registerOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    /**
     * The delay stays in effect after this call, including for later one-argument registrations.
     */
    public void registerOnValueChangeListener(OnValueChangeListener listener, long callbackDelay) {
        mCallbackDelay = callbackDelay;
        registerOnValueChangeListener(listener);
    }

    /**
     * Also drops any queued notification along with the listener.
     */
    public void unregisterOnValueChangeListener() {
        registerOnValueChangeListener(null);
        removeCallbacks(mListenerCallback);
    }

    public interface OnValueChangeListener {
        public void onChange(ThermostatValue value, boolean isVisible);
    }

    private void changeViewMode(boolean temperature) {
        mSeekArc.setVisibility(temperature ? View.VISIBLE : View.GONE);
        mDesiredLabelView.setVisibility(temperature ? View.VISIBLE : View.GONE);
        mTargetValueView.setVisibility(temperature ? View.VISIBLE : View.GONE);
        mDesiredOnOffContainer.setVisibility(temperature ? View.GONE : View.VISIBLE);
        mOnOffSeekBar.setVisibility(!temperature ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the whole control from the mode of mTargetValue. Modes sharing a bit with 3 use the
     * arc, sized to the value's maximum, with plus and minus icons; other modes show the on/off
     * bar with power icons on both buttons. The mode button shows the temperature icon in position
     * or on/off mode. In temperature mode it shows the icon of whichever mode nextSwapMode would
     * pick from the supported modes.
     */
    private void updateView() {
        mTargetValue.setValue(getTargetValue().getValue());
        updateCurrentValue();

        if (mTargetValue.isModeOnOff()) {
            updateOnOffTargetView(getTargetValue().isOn());
        }

        if ((getTargetValue().getMode() & 3) > 0) {
            mSeekArc.setMax(mTargetValue.getMaxValue());
            mSeekArc.setProgress(mTargetValue.getValue());

            if (mTargetValue.isModePosition()) {
                mDesiredLabelView.setText(R.string.desired_position);
            } else {
                mDesiredLabelView.setText(R.string.desired_temperature);
            }

            changeViewMode(true);

            mPositiveButton.setImageResource(R.drawable.ic_general_plus);
            mNegativeButton.setImageResource(R.drawable.ic_general_minus);

            mPositiveButton.setBackgroundResource(R.drawable.red_rounded_selector);
            mNegativeButton.setBackgroundResource(R.drawable.blue_rounded_selector);
        } else {
            changeViewMode(false);

            mPositiveButton.setImageResource(R.drawable.ic_general_power_off);
            mNegativeButton.setImageResource(R.drawable.ic_general_power_off);

            mPositiveButton.setBackgroundResource(R.drawable.green_rounded_selector);
            mNegativeButton.setBackgroundResource(R.drawable.red_rounded_selector);
        }

        if (mTargetValue.isModePosition() || mTargetValue.isModeOnOff()) {
            mModeButton.setImageResource(R.drawable.ic_action_temperature);
        } else {
            if ((mTargetValue.nextSwapMode(mSupportedModes) & ThermostatDevice.Mode.POSITION) > 0) {
                mModeButton.setImageResource(R.drawable.ic_action_position);
            } else {
                mModeButton.setImageResource(R.drawable.ic_action_power);
            }
        }
    }

    /**
     * Depends on mSupportedModes having been set by one of the setters.
     */
    public void toggleMode() {
        mTargetValue.swapMode(mSupportedModes);
        updateView();
    }
}
