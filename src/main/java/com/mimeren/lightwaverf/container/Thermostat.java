package com.mimeren.lightwaverf.container;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Room thermostat product with no state of its own; parcelling is handled by ThermostatDevice.
 * It keeps the base temperature mode.
 */
public class Thermostat extends ThermostatDevice implements Parcelable {

    public Thermostat() {
    }

    @Override
    public int getProduct() {
        return PRODUCT_THERMOSTAT;
    }

    @Override
    public String getProductName() {
        return "Thermostat";
    }

    @Override
    public String getInternalProductName() {
        return "tmr1ch";
    }

    /**
     * Parcelable Support below here
     */

    public Thermostat(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<Thermostat> CREATOR = new Creator<Thermostat>() {
        public Thermostat createFromParcel(Parcel in) {
            return new Thermostat(in);
        }

        public Thermostat[] newArray(int size) {
            return new Thermostat[size];
        }
    };
}
