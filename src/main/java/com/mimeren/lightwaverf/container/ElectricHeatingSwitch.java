/*
 * Electric heating switch product that keeps ThermostatDevice's behaviour and parcel layout,
 * overriding only the product code, display name, wire name and mode count; its wire name "electr"
 * is the cProductMap entry that getClassForProduct resolves to this class.
 */
package com.mimeren.lightwaverf.container;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("RedundantIfStatement")
public class ElectricHeatingSwitch extends ThermostatDevice implements Parcelable{

    public ElectricHeatingSwitch() {
        super();
    }

    @Override
    public int getProduct() {
        return PRODUCT_ELECTRIC_SWITCH;
    }

    @Override
    public String getProductName() {
        return "Electric Switch";
    }

    @Override
    public String getInternalProductName() {
        return "electr";
    }

    @Override
    public int getModes() {
        return 5;
    }

    public ElectricHeatingSwitch(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * No extra fields are written, so the parcel holds the same sequence that
     * ElectricHeatingSwitch(Parcel) reads back through the superclass constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    /**
     * Needed so unparcelling yields this class rather than the parent's type.
     */
    public static final Parcelable.Creator<ElectricHeatingSwitch> CREATOR = new Parcelable.Creator<ElectricHeatingSwitch>() {
        public ElectricHeatingSwitch createFromParcel(Parcel in) {
            return new ElectricHeatingSwitch(in);
        }
        public ElectricHeatingSwitch[] newArray(int size) {
            return new ElectricHeatingSwitch[size];
        }
    };


}
