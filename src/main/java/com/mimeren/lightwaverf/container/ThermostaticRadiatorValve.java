/*
 * Describes a radiator valve as a thermostat device with its own product code, names and mode
 * mask, and adds no state or parceled fields of its own. The mask it returns decides which modes
 * ThermostatValue can swap between for this device.
 */
package com.mimeren.lightwaverf.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ThermostaticRadiatorValve extends ThermostatDevice implements Parcelable {

    public ThermostaticRadiatorValve() {
    }

    @Override
    public int getProduct() {
        return PRODUCT_TRV;
    }

    @Override
    public String getProductName() {
        return "TRV";
    }

    @Override
    public String getInternalProductName() {
        return "valve";
    }

    // position (2) and temperature (1) modes
    @Override
    public int getModes() {
        // With the XOR in ThermostatValue.nextSwapMode, mask 3 turns mode 1 into 2 and mode 2 into
        // 1.
        return 3;
    }

    /**
     * Parcelable Support below here
     */

    public ThermostaticRadiatorValve(Parcel in) {
        // All parceled state belongs to the superclass; CREATOR below exists so the object comes
        // back as this subclass.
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

    public static final Creator<ThermostaticRadiatorValve> CREATOR = new Creator<ThermostaticRadiatorValve>() {
        public ThermostaticRadiatorValve createFromParcel(Parcel in) {
            return new ThermostaticRadiatorValve(in);
        }

        public ThermostaticRadiatorValve[] newArray(int size) {
            return new ThermostaticRadiatorValve[size];
        }
    };
}
