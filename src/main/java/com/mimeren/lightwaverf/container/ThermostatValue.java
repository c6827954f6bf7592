/*
 * Stores one thermostat setting as a mode, a value and a maximum, and converts between that form
 * and the raw number sent to or read from a device. parseValue and fixMode turn a raw number into
 * mode, maximum and value, while getRealValue and buildCommandString go the other way. Raw numbers
 * of 50 and above stand for a position or on/off, and lower ones for a temperature. swapMode moves
 * between modes and keeps the displaced setting in a transient slot, so a second swap restores it.
 * The same fields travel through Gson and through a Parcel, where the write and read order must
 * match.
 */
package com.mimeren.lightwaverf.container;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.helpers.FormatHelper;
import com.google.gson.annotations.SerializedName;

/**
 * ThermostatValue holds a temperature, TRV position or on/off value and helps to decode/build the command values.
 * <p/>
 * Additionally has some helpers for:
 * <ul>
 * <li> Calculated colour from temperature
 * <li> swapping between modes with default values
 * </ul>
 */
public class ThermostatValue implements Parcelable {

    /**
     * Per-mode default value and ceiling, used when swapMode, parseValue or fixMode switch modes;
     * on/off uses 60 both as its "on" value and as its maximum.
     */
    private static final float DEFAULT_MAX_TEMPERATURE = 40f;
    private static final float DEFAULT_VALUE_TEMPERATURE = 22f;
    private static final float DEFAULT_MAX_ON_OFF = 60f;
    private static final float DEFAULT_VALUE_ON_OFF = 60f;
    private static final float DEFAULT_MAX_POSITION = 5f;
    private static final float DEFAULT_VALUE_POSITION = 3f;

    // modes: 1 = temperature, 2 = position, 4 = on/off, 0 = needs fixing
    @SerializedName("mode")
    private int mMode = ThermostatDevice.Mode.TEMPERATURE;
    /**
     * Stored in the unit of the current mode: degrees, a position step or the on/off marker;
     * setValue caps it at mMaxValue but not from below.
     */
    @SerializedName("value")
    private float mValue = DEFAULT_VALUE_TEMPERATURE;

    /**
     * Defaults to the temperature ceiling, so a value built with the two-argument constructor
     * keeps 40 as its maximum whatever mode it was given.
     */
    @SerializedName("maxValue")
    private float mMaxValue = DEFAULT_MAX_TEMPERATURE;

    /**
     * Holds the setting that the last swapMode replaced. Gson skips it because it is transient,
     * and neither writeToParcel nor the copy constructor carries it, so a restored or copied value
     * swaps to defaults again.
     */
    private transient ThermostatValue mSave;

    public ThermostatValue() {
    }

    /**
     * Stores value without capping it and leaves mMaxValue at its default.
     */
    public ThermostatValue(float value, int mode) {
        mMode = mode;
        mValue = value;
    }

    public ThermostatValue(float value, int mode, float maxValue) {
        this(value, mode);
        mMaxValue = maxValue;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        // Caps at the maximum, e.g. 45 with a maximum of 40 stores 40; values below zero pass
        // through unchanged.
        mValue = value <= mMaxValue ? value : getMaxValue();
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    private boolean matchMode(int mode, int modes) {
        // True if any bit of mode is also set in modes.
        return (modes & mode) != 0;
    }

    public int nextSwapMode(int possibleModes) {
        // XOR removes the current mode bit from the mask: with mode 1 and possible modes 3 the
        // result is 2, and when the current mode is the only one possible the result is 0.
        return mMode ^ possibleModes;
    }

    public void swapMode(int possibleModes) {
        // A result of 0 or less leaves every field untouched.
        int swapMode = nextSwapMode(possibleModes);
        if (swapMode > 0) {
            // Snapshot taken before the fields change, so it can become mSave for the swap back.
            ThermostatValue previous = new ThermostatValue(this);

            // Defaults are picked only on the first swap; after that the saved setting is restored
            // whatever swapMode is, and position is checked before on/off when both bits are set.
            if (mSave == null) {
                if (matchMode(swapMode, ThermostatDevice.Mode.POSITION)) {
                    mSave = new ThermostatValue(DEFAULT_VALUE_POSITION, ThermostatDevice.Mode.POSITION, DEFAULT_MAX_POSITION);
                } else if (matchMode(swapMode, ThermostatDevice.Mode.ON_OFF)) {
                    mSave = new ThermostatValue(DEFAULT_VALUE_ON_OFF, ThermostatDevice.Mode.ON_OFF, DEFAULT_MAX_ON_OFF);
                } else {
                    mSave = new ThermostatValue(DEFAULT_VALUE_TEMPERATURE, ThermostatDevice.Mode.TEMPERATURE, DEFAULT_MAX_TEMPERATURE);
                }
            }

            mMode = mSave.getMode();
            mValue = mSave.getValue();
            mMaxValue = mSave.getMaxValue();
            // The replaced setting becomes the new save, so two swaps in a row return to where
            // they started.
            mSave = previous;
        }
    }

    protected String getFormattedOnOff(Context context, Format format) {
        return context.getString(isOn() ? R.string.on : R.string.off);
    }

    protected String getFormattedPosition(Context context, Format format) {
        // SHORT shows the bare position with no decimals; MEDIUM passes the float to a format
        // resource.
        return format == ThermostatValue.Format.SHORT ? String.format("%.0f", getValue()) : context.getString(R.string.format_position_medium, getValue());
    }

    protected String getFormattedTemperature(Context context, Format format) {
        // Asks FormatHelper for one decimal place whatever format is.
        return FormatHelper.formatTemperature(getValue(), 1, false);
    }

    public String getValueFormatted(Context context, Format format) {
        // fixMode may rewrite mode, maximum and value before the mode checks, so formatting a
        // mode-0 value changes it.
        fixMode();

        // Any mode other than temperature and on/off, including unknown ones, is formatted as a
        // position.
        return isModeTemperature() ? getFormattedTemperature(context, format) : isModeOnOff() ? getFormattedOnOff(context, format) : getFormattedPosition(context, format);
    }

    public void setOnOff(boolean on) {
        // Off is stored as 50, so isOn, which tests exact equality with 60, reads it as off.
        mValue = on ? DEFAULT_VALUE_ON_OFF : DEFAULT_VALUE_ON_OFF - 10f;
    }

    public boolean isOn() {
        return mValue == DEFAULT_VALUE_ON_OFF;
    }

    public boolean isModeTemperature() {
        return mMode == ThermostatDevice.Mode.TEMPERATURE;
    }

    public boolean isModePosition() {
        return mMode == ThermostatDevice.Mode.POSITION;
    }

    public boolean isModeOnOff() {
        return mMode == ThermostatDevice.Mode.ON_OFF;
    }

    @Override
    public String toString() {
        return String.format("ThermostatValue{mMode=%d, mValue=%f, mMaxValue=%f}", mMode, mValue, mMaxValue);
    }

    public String buildCommandString() {
        return String.valueOf(getRealValue());
    }

    public float getRealValue() {
        fixMode();

        // Temperature and on/off are sent as stored; any other mode is encoded as 50 plus twice
        // the position, so position 3 becomes 56.
        return isModeTemperature() || isModeOnOff() ? getValue() : 50f + (getValue() * 2);
    }

    /**
     * Inverse of getRealValue: 56 with the position bit available gives position 3; 56 without it
     * gives on/off set to off, since only exactly 60 is on; 21.3 gives temperature 21.5 after
     * rounding to the nearest half degree.
     */
    public void parseValue(float realValue, int availibleModes) {
        if (realValue >= 50) {
            if ((availibleModes & ThermostatDevice.Mode.POSITION) > 0) {
                setMode(ThermostatDevice.Mode.POSITION);
                // The maximum is set before setValue, so the cap uses the new mode's ceiling.
                setMaxValue(DEFAULT_MAX_POSITION);
                setValue((realValue - 50f) / 2f);
            } else {
                setMode(ThermostatDevice.Mode.ON_OFF);
                setMaxValue(DEFAULT_MAX_ON_OFF);
                setOnOff(realValue == DEFAULT_VALUE_ON_OFF);
            }

        } else {
            setMode(ThermostatDevice.Mode.TEMPERATURE);
            setMaxValue(DEFAULT_MAX_TEMPERATURE);
            setValue((float) Math.round(realValue * 2) / 2f);
        }
    }

    /**
     * Helper to grab the colour that matches the temperature.
     *
     * @param context the context
     * @return the colour based on the temperature
     */
    public int getTemperatureColour(Context context) {
        fixMode();

        int color;

        if (isModeTemperature()) {
            // if below 15 degrees, set to blue
            if (getValue() < 15f) {
                color = context.getResources().getColor(R.color.blue);
            } else {
                // if 15 degrees or over build the hue for the temperature, from yellow towards red
                float hueSteps = 1.0f * ((getValue() - 15f) / 10f);
                // Hue falls from 50 at 15 degrees to 0 at 25; at 20 degrees hueSteps is 0.5,
                // giving hue 25.
                color = Color.HSVToColor(new float[]{50f * (1.0f - hueSteps), 1.0f, 1.0f});
            }
        } else {
            color = context.getResources().getColor(R.color.green);
        }

        return color;
    }

    /**
     * Repairs a mode of 0 by the same split as parseValue but without the on/off choice: 50 or
     * more becomes a position (56 gives 3), and anything lower becomes a temperature rounded to
     * the half degree. Returns whether anything changed.
     */
    public boolean fixMode() {
        boolean fixed = false;

        if (mMode == 0) {
            fixed = true;
            if (getValue() >= 50f) {
                setMode(ThermostatDevice.Mode.POSITION);
                setMaxValue(DEFAULT_MAX_POSITION);
                setValue((getValue() - 50f) / 2f);
            } else {
                setMode(ThermostatDevice.Mode.TEMPERATURE);
                setMaxValue(DEFAULT_MAX_TEMPERATURE);
                setValue((float) Math.round(getValue() * 2) / 2f);
            }
        }

        return fixed;
    }

    /** Parcelable support below this line */

    public ThermostatValue(Parcel in) {
        // Reads in the order writeToParcel writes: value, maximum, mode.
        mValue = in.readFloat();
        mMaxValue = in.readFloat();
        mMode = in.readInt();
    }

    /**
     * Copies the three persisted fields only; mSave is left null.
     */
    public ThermostatValue(ThermostatValue clone) {
        mValue = clone.getValue();
        mMode = clone.getMode();
        mMaxValue = clone.getMaxValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mValue);
        dest.writeFloat(mMaxValue);
        dest.writeInt(mMode);
    }

    public static final Creator<ThermostatValue> CREATOR = new Creator<ThermostatValue>() {
        public ThermostatValue createFromParcel(Parcel in) {
            return new ThermostatValue(in);
        }

        public ThermostatValue[] newArray(int size) {
            return new ThermostatValue[size];
        }
    };

    public enum Format {
        SHORT, MEDIUM
    }
}
