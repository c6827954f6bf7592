package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SetLocationCommand extends DeviceCommand {
    private double mLatitude;
    private double mLongitude;

    public SetLocationCommand(Context context, double lat, double lon, CommandListener listener) {
        super(context, listener);
        mLatitude = lat;
        mLongitude = lon;
    }

    public SetLocationCommand(Context context, String lat, String lon, CommandListener listener){
        super(context, listener);
        // Non-numeric text throws NumberFormatException.
        mLatitude = Double.valueOf(lat);
        mLongitude = Double.valueOf(lon);
    }

    @Override
    protected String getCommand() {
        // The format gives at least three integer digits and two decimals, rounded half-even,
        // with a point in every locale. For example, 51.5074 becomes "051.51" and -0.1278 becomes
        // "-000.13".
        DecimalFormat format = new DecimalFormat("000.00", DecimalFormatSymbols.getInstance(Locale.US));
        return String.format("FpP\"%s,%s\"",format.format(mLatitude),format.format(mLongitude));
    }
}
