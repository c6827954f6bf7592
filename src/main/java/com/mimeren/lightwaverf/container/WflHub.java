/*
 * Describes the WifiLink hub as a hub device with its own product code and names. It narrows
 * heating support by firmware and otherwise stores and parcels only what the superclass does.
 */
package com.mimeren.lightwaverf.container;

import android.os.Parcel;
import android.os.Parcelable;

public class WflHub extends HubDevice implements Parcelable {

    public WflHub(String firmware) {
        super(firmware);
    }

    @Override
    public int getProduct() {
        return PRODUCT_WFL;
    }

    @Override
    public String getProductName() {
        return "WifiLink";
    }

    @Override
    public String getInternalProductName() {
        return "wfl";
    }

    @Override
    public boolean isHeatingCompatible() {
        // Heating needs the superclass check to pass and the firmware string not to start with an
        // uppercase "V", so firmware beginning with "V" is never heating compatible.
        return super.isHeatingCompatible() && !getFirmware().startsWith("V");
    }

    /** Parcelable support below this line */

    public WflHub(Parcel in) {
        // The Parcel layout is entirely the superclass's, matching writeToParcel below.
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

    public static final Creator<WflHub> CREATOR = new Creator<WflHub>() {
        public WflHub createFromParcel(Parcel in) {
            return new WflHub(in);
        }

        public WflHub[] newArray(int size) {
            return new WflHub[size];
        }
    };
}
