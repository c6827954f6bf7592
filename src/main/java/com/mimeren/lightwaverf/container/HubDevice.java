/*
 * Hub device model that extends Device with firmware, MAC, uptime, timezone and location. The
 * factory methods pick LwlHub or WflHub from a firmware prefix or a MAC element. The uid uses the
 * MAC address once known and the firmware string before that, and getUidJsonField switches key in
 * step so incoming state is matched on the same field. parseStateResponse fills the hub fields and
 * then passes the same JSON to Device for the common ones. Firmware strings are turned into a
 * numeric code that isHeatingCompatible compares against a threshold.
 */
package com.mimeren.lightwaverf.container;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class HubDevice extends Device implements Parcelable {

    public static final class VERSION_CODES {

        public static final double HEATING = 2090;

    }

    @SerializedName("fw")
    private String mFirmware;

    @SerializedName("mac")
    private String mMacAddress;

    @SerializedName("uptime")
    private long mUptime;

    @SerializedName("timeZone")
    private int mTimezone;

    @SerializedName("lat")
    private double mLatitude;

    @SerializedName("long")
    private double mLongitude;

    /**
     * Only reachable from subclasses and the factories; firmware may be empty, as getHubFromMac
     * passes.
     */
    protected HubDevice(String firmware) {
        super();
        setFirmware(firmware);
    }

    @Override
    public String getInternalProductType() {
        return "hub";
    }

    /**
     * Null, empty or any firmware not starting with "N" gives a WflHub; for example "N2.91B" gives
     * an LwlHub.
     */
    public static HubDevice getHubFromFirmware(String firmware) {

        HubDevice hub;

        if (TextUtils.isEmpty(firmware) || !firmware.startsWith("N")) {
            hub = new WflHub(firmware);
        } else {
            hub = new LwlHub(firmware);
        }

        return hub;
    }

    /**
     * Element 4 as counted by GenericHelper decides the class: 20 or more gives LwlHub, otherwise
     * WflHub. Firmware starts empty, so getFirmwareCode is 0 until real firmware arrives.
     */
    public static HubDevice getHubFromMac( String macAddress ) {
        int nodeType = GenericHelper.getNthMacAddressElementAsInt( macAddress, 4 );
        HubDevice hub;

        if ( nodeType >= 20 ) {
            hub = new LwlHub( "" );
        } else {
            hub = new WflHub( "" );
        }

        hub.setMacAddress( macAddress );

        return hub;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public double getFirmwareCode() {
        return parseFirmwareString( getFirmware() );
    }

    /**
     * Encodes major*1000 + minor + letter/100. Example: "N2.91B" gives 2000 + 91 + ('B' - 64)/100
     * = 2091.02. The minor part is added as written, so "2.5" gives 2005 while "2.50" gives 2050.
     * A string without a dot, such as "Unknown", fails the match and returns 0.
     */
    private double parseFirmwareString(String firmware) {
        Pattern p = Pattern.compile("^[A-Za-z]?(\\d*)\\.(\\d*)([A-Z]?)$");
        Matcher m = p.matcher(firmware);
        double  fwDouble;

        fwDouble = 0;
        if (m.find()){
            if (m.groupCount() > 0){
                if (m.groupCount() >= 1){
                    fwDouble = (int)Double.parseDouble( m.group(1) ) * 1000;
                    fwDouble += Double.parseDouble( m.group(2) );

                    double subVersion = 0;
                    if (m.groupCount() == 3){
                        if (!m.group(3).isEmpty()) {
                            subVersion = (m.group(3).toUpperCase().charAt(0) - 64) / 100f;
                        }
                    }

                    fwDouble += subVersion;

                }
            }
        }

        return fwDouble;
    }

    /**
     * Never returns null, so the uid and the firmware parser always get a string.
     */
    public String getFirmware() {
        return mFirmware != null ? mFirmware : "Unknown";
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getMacAddressElements(int... elements) {
        return GenericHelper.getNthMacAddressElement(mMacAddress, elements);
    }

    public void setUptime(long uptime) {
        mUptime = uptime;
    }

    public long getUptime() {
        return mUptime;
    }

    public void setTimezone(int timezone) {
        mTimezone = timezone;
    }

    public int getTimezone() {
        return mTimezone;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public String toString() {
        return String.format(
            "%s{ mFirmware=[%s], mMacAddress=[%s], mUptime=%d, mTimezone=%d, mLatitude=%f, mLongitude=%f }",
            super.toString(),
            mFirmware,
            mMacAddress,
            mUptime,
            mTimezone,
            mLatitude,
            mLongitude
        );
    }

    @Override
    public int getType() {
        return TYPE_HUB;
    }

    /**
     * Setting the MAC changes the uid from firmware-based to MAC-based, so a hub keeps matching
     * only messages that carry the same "mac" value.
     */
    @Override
    protected String getUid() {
        return buildUid(mMacAddress != null ? getMacAddress() : getFirmware());
    }

    @Override
    protected String getUidJsonField() {
        return
            mMacAddress != null ?
                "mac" :
                "fw";
    }

    /**
     * The uid is checked before mac and fw are overwritten. Example: a hub known only by firmware
     * matches on "fw", then takes the message's mac; the super call rebuilds the uid with "mac" as
     * the key and compares it with the MAC just stored from the same message, so it still matches.
     * A failure partway is caught, keeping the fields set before it.
     */
    @Override
    public boolean parseStateResponse(JSONObject jsonObject) {
        boolean uidMatches = uidMatches(getUidFromStateJson(jsonObject));

        if (uidMatches) {

            try {

                if (jsonObject.has("mac")) {
                    setMacAddress(jsonObject.getString("mac"));
                }

                if (jsonObject.has("fw")) {
                    setFirmware(jsonObject.getString("fw"));
                }

                if (jsonObject.has("uptime")) {
                    setUptime(jsonObject.getLong("uptime"));
                }

                if (jsonObject.has("timeZone")) {
                    setTimezone(jsonObject.getInt("timeZone"));
                }

                if (jsonObject.has("lat")) {
                    setLatitude(jsonObject.getDouble("lat"));
                }

                if (jsonObject.has("long")) {
                    setLongitude(jsonObject.getDouble("long"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            uidMatches = super.parseStateResponse(jsonObject);
        }

        return uidMatches;
    }

    /**
     * A code of 0 means the firmware is unknown or unparseable and is treated as compatible;
     * otherwise a code such as 2091.02 must reach the threshold.
     */
    public boolean isHeatingCompatible() {
        double firmwareCode = getFirmwareCode();

        return
            firmwareCode == 0 ||
            firmwareCode >= VERSION_CODES.HEATING
        ;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The hub fields follow Device's fields in this order, which HubDevice(Parcel) must mirror.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeString(mFirmware);
        out.writeString(mMacAddress);
        out.writeLong(mUptime);
        out.writeInt(mTimezone);
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
    }

    /**
     * Unparcelling through this creator yields a plain HubDevice, not a WflHub or LwlHub.
     */
    public static final Parcelable.Creator<HubDevice> CREATOR = new Parcelable.Creator<HubDevice>() {
        public HubDevice createFromParcel(Parcel in) {
            return new HubDevice(in);
        }
        public HubDevice[] newArray(int size) {
            return new HubDevice[size];
        }
    };

    public HubDevice(Parcel in) {
        super(in);
        mFirmware  = in.readString();
        mMacAddress = in.readString();
        mUptime    = in.readLong();
        mTimezone  = in.readInt();
        mLatitude  = in.readDouble();
        mLongitude = in.readDouble();
    }

}
