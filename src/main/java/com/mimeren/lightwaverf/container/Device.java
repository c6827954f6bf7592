/*
 * Base model of a device, holding identity, room, link status, signal, battery, version and on/off
 * state. The fields go to JSON through Gson under their SerializedName keys and to a Parcel in a
 * fixed order. Incoming state JSON goes to parseStateResponse, which builds a type|product|id uid
 * from the message and compares it with the device's own; only on a match are fields updated, the
 * update time stamped and listeners called. Subclasses override the product, type and uid hooks,
 * and getClassForProduct maps a product code or wire name to the class that models it.
 */
package com.mimeren.lightwaverf.container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.helpers.FormatHelper;
import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.mimeren.lightwaverf.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {

    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_ON      = 1;
    public static final int STATE_OFF     = 2;

    /**
     * Used in both directions: setState(String) looks up a code by its wire string, and
     * getStateAsString looks up the string for a code.
     */
    private static final SparseArray<String> cStateMap = new SparseArray<String>() {{
        put(STATE_UNKNOWN, "unknown");
        put(STATE_ON     , "on");
        put(STATE_OFF    , "off");
    }};

    //Types
    public static final int TYPE_UNKNOWN      = 0;
    public static final int TYPE_THERMOSTATIC = 1;
    public static final int TYPE_HUB          = 2;

    //Products
    public static final int PRODUCT_UNKNOWN         = 0;
    public static final int PRODUCT_TRV             = 1;
    public static final int PRODUCT_THERMOSTAT      = 2;
    public static final int PRODUCT_WFL             = 3;
    public static final int PRODUCT_LWL             = 4;

    public static final int PRODUCT_ELECTRIC_SWITCH = 8;

    /**
     * Wire product names keyed by product code; getClassForProduct(String) searches this by value,
     * so a name missing here resolves to the base Device class.
     */
    private static final SparseArray<String> cProductMap = new SparseArray<String>() {{
        put(PRODUCT_UNKNOWN        , "unknown");
        put(PRODUCT_THERMOSTAT     , "tmr1ch");
        put(PRODUCT_TRV            , "valve");
        put(PRODUCT_LWL            , "lwl");
        put(PRODUCT_WFL            , "wfl");
        put(PRODUCT_ELECTRIC_SWITCH, "electr");
    }};

    @SerializedName("lastUpdated")
    protected long    mLastUpdated;

    @SerializedName("name")
    protected String  mName;

    @SerializedName("room")
    protected int     mRoom;

    @SerializedName("deviceId")
    protected int     mDeviceId;

    @SerializedName("linkStatus")
    protected int     mLinkStatus = Link.STATUS_UNKNOWN;

    @SerializedName("serial")
    protected String  mSerial;

    @SerializedName("signal")
    protected int     mSignal;

    @SerializedName("battery")
    protected float   mBattery;

    @SerializedName("version")
    protected int     mVersion;

    @SerializedName("state")
    protected int     mState;

    /**
     * Transient, so toJson leaves listeners and the updating flag out, and neither is written to
     * the Parcel.
     */
    protected transient List<DeviceChangedListener> mListeners = new ArrayList<DeviceChangedListener>();
    protected transient boolean                     mUpdating;
    /**
     * Not parcelled, and since it is neither transient nor static, toJson includes it whenever it
     * is non-null.
     */
    private             Object                      mTag;

    public long getLastStateUpdated() {
        return mLastUpdated;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getRoom() {
        return mRoom;
    }

    public void setRoom(int room) {
        mRoom = room;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int deviceId) {
        mDeviceId = deviceId;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String serial) {
        mSerial = serial;
    }

    public int getType() {
        return TYPE_UNKNOWN;
    }

    public void setSignal(int signal) {
        mSignal = signal;
    }

    public int getSignal() {
        return mSignal;
    }

    public void setBattery(float battery) {
        mBattery = battery;
    }

    public float getBattery() {
        return mBattery;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public float getVersion() {
        return mVersion;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public boolean isLinked() {
        return mLinkStatus == Link.STATUS_LINKED;
    }

    /**
     * false maps to STATUS_UNLINKED, never back to STATUS_UNKNOWN.
     */
    public void setLinked(boolean isLinked) {
        mLinkStatus = isLinked ? Link.STATUS_LINKED : Link.STATUS_UNLINKED;
    }

    public void setState(int state) {
        mState = state;
    }

    /**
     * Example: "off" is found in cStateMap and its key 2 is stored; a string not in the map gives
     * -1, which equals STATE_UNKNOWN.
     */
    public void setState(String state) {
        int   valueIndex = GenericHelper.sparseArrayIndexOfValue(cStateMap, state);
        int stateKey    = valueIndex == -1 ? -1 : cStateMap.keyAt(valueIndex);
        setState(stateKey);
    }

    protected String getStateAsString() {
        // Any code with no entry, such as the default 0 of a new Device, is reported as "unknown".
        return cStateMap.get(getState(), cStateMap.get(STATE_UNKNOWN));
    }

    public int getState() {
        return mState;
    }

    public int getProduct() {
        return PRODUCT_UNKNOWN;
    }

    public String getProductName() {
        return "Unknown";
    }

    /**
     * PRODUCT_UNKNOWN, -1 and any other unmapped code all fall through to Device.class.
     */
    public static Class getClassForProduct(int product) {
        switch (product) {
            case PRODUCT_TRV            : return ThermostaticRadiatorValve.class;
            case PRODUCT_THERMOSTAT     : return Thermostat.class;
            case PRODUCT_WFL            : return WflHub.class;
            case PRODUCT_LWL 		    : return LwlHub.class;
            case PRODUCT_ELECTRIC_SWITCH: return ElectricHeatingSwitch.class;
            default                     : return Device.class;
        }
    }

    /**
     * Example: "valve" finds key PRODUCT_TRV and returns ThermostaticRadiatorValve.class; an
     * unmatched name is logged and routed through -1 to Device.class.
     */
    public static Class getClassForProduct(String product) {
        int valueIndex = GenericHelper.sparseArrayIndexOfValue(cProductMap, product);
        if (valueIndex == -1) {
            Log.crashlytics("getClassForProduct received: %s", product);
            return getClassForProduct(-1);
        }

        return getClassForProduct(cProductMap.keyAt(valueIndex));
    }

    public String getInternalProductName() {
        return "unknown";
    }

    public String getInternalProductType() {
        return "unknown";
    }

    /**
     * A uid has the form type|product|id; for a base Device with serial S it is
     * "unknown|unknown|S".
     */
    public String buildUid(String id) {
        return getUidBase() + "|" + id;
    }

    public String buildUid(String type, String product, String id) {
        return getUidBase(type, product) + "|" + id;
    }

    /**
     * Names the JSON key whose value is compared as the id part of the uid; subclasses override it
     * together with getUid so both sides use the same field.
     */
    protected String getUidJsonField() {
        return "serial";
    }

    protected String getUid() {
        return buildUid(getSerial());
    }

    protected String getUidBase() {
        return getUidBase(getInternalProductType(), getInternalProductName());
    }

    protected String getUidBase(String type, String product) {
        return type + "|" + product;
    }

    /**
     * optString yields an empty string for an absent key, so a message lacking type, prod or the
     * id field gives empty uid segments, which only match a device whose own parts are empty.
     */
    protected String getUidFromStateJson(final JSONObject jsonObject) {
        return
            buildUid(
                jsonObject.optString("type"),
                jsonObject.optString("prod"),
                jsonObject.optString(getUidJsonField())
            );
    }

    public boolean uidMatches(final String uid) {
        return getUid().equals(uid);
    }

    /**
     * The base version only raises the flag; parseStateResponse clears it when a matching response
     * arrives.
     */
    public void requestStateUpdate(Context context) {
        mUpdating = true;
    }

    @Override
    public String toString() {
        return String.format(
            "Device: {mLastUpdated=%d, mName=%s, mRoom=%d, mDeviceId=%d, mLinkStatus=%d, mSerial=%s, mSignal:%d, mBattery=%f, mVersion=%d, mState=%s}",
            mLastUpdated,
            mName,
            mRoom,
            mDeviceId,
            mLinkStatus,
            mSerial,
            mSignal,
            mBattery,
            mVersion,
            getStateAsString()
        );
    }

    public String toJson() {
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.STATIC).create();
        return gson.toJson(this);
    }

    /**
     * Equality uses the room number alone, so any two Devices of any subclass in the same room
     * compare equal, and listener or list lookups that use equals follow this rule.
     */
    @Override
    public boolean equals(Object o) {
        return
            (o instanceof Device) &&
            (getRoom() == ((Device) o).getRoom());
    }

    /**
     * Keys that are absent keep their current values, but the name is always reset to the default
     * and the device marked linked; a key holding the wrong type throws and stops before either.
     */
    public void parseLinkResponse(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("serial")) {
            setSerial(jsonObject.getString("serial"));
        }

        if (jsonObject.has("room")) {
            setRoom(jsonObject.getInt("room"));
        }

        setDefaultName();
        mLinkStatus = Link.STATUS_LINKED;
    }

    /**
     * Example: room 3 gives "New Device3".
     */
    public void setDefaultName() {
        setName("New Device" + getRoom());
    }

    /**
     * A message whose uid does not match returns false and leaves the device untouched. On a
     * match, a JSONException partway keeps the fields parsed before it and skips the linked
     * status, but the flag, timestamp and listener calls below still happen.
     */
    public boolean parseStateResponse (JSONObject jsonObject) {
        boolean uidMatches = uidMatches(getUidFromStateJson(jsonObject));

        if (uidMatches) {
            try {

                if (jsonObject.has("state")) {
                    setState(jsonObject.getString("state"));
                }

                if (jsonObject.has("ver")) {
                    setVersion(jsonObject.getInt("ver"));
                }

                if (jsonObject.has("batt")) {
                    setBattery((float) jsonObject.getDouble("batt"));
                }

                if (jsonObject.has("signal")) {
                    setSignal(jsonObject.getInt("signal"));
                }

                // Reached only when every present field parsed without error.
                mLinkStatus = Link.STATUS_LINKED;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mUpdating = false;
            mLastUpdated = System.currentTimeMillis();

            if (mListeners != null) {

                // Listeners run synchronously on the calling thread, and the list is iterated
                // directly, so a listener must not register or unregister from inside this
                // callback.
                for (DeviceChangedListener listener : mListeners) {
                    listener.OnDeviceStateUpdated(this);
                }

            }

        }

        return uidMatches;
    }

    /**
     * A timestamp of 0 means no matching state response has been parsed yet, shown as the "never"
     * string resource.
     */
    public String getFormattedLastUpdated(Context activity) {
        return
            mLastUpdated == 0 ?
                activity.getResources().getString(R.string.never) :
                FormatHelper.formatLastUpdated(activity, mLastUpdated);
    }

    /**
     * contains uses the listener's equals, so adding the same listener twice keeps one entry.
     */
    public void registerDeviceChangeListener(DeviceChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterDeviceChangeListener(DeviceChangedListener listener) {
        mListeners.remove(listener);
    }

    protected void sendCommand(DeviceCommand command) {
        LightWaveApp.sendCommandWrapper(command);
    }

    protected void sendCommand(String command) {
        LightWaveApp.sendCommandWrapper(command);
    }

    /**
     * The pattern is filled with String.format before sending; for example "%d" with 3 sends "3".
     */
    protected void sendCommand(String pattern, Object... args) {
        sendCommand(String.format(pattern, args));
    }

    public void deleteCommand() {

    }

    public boolean isUpdating() {
        return mUpdating;
    }

    public void setUpdating(boolean updating) {
        mUpdating = updating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match Device(Parcel) exactly; subclasses append their own fields
     * after calling this.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mLastUpdated);
        out.writeString(mName);
        out.writeInt(mRoom);
        out.writeInt(mDeviceId);
        out.writeInt(mLinkStatus);
        out.writeString(mSerial);
        out.writeInt(mSignal);
        out.writeFloat(mBattery);
        out.writeInt(mVersion);
        out.writeInt(mState);
    }

    /**
     * Always builds a plain Device, so each subclass declares its own CREATOR to come back as its
     * own type.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Leaves every field at its default: state 0, reported as "unknown", and link status
     * STATUS_UNKNOWN.
     */
    public Device() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; the tag, listeners and updating
     * flag start at their defaults.
     */
    public Device(Parcel in) {

        mLastUpdated    = in.readLong();
        mName           = in.readString();
        mRoom           = in.readInt();
        mDeviceId       = in.readInt();
        mLinkStatus     = in.readInt();
        mSerial         = in.readString();
        mSignal         = in.readInt();
        mBattery        = in.readFloat();
        mVersion        = in.readInt();
        mState        	= in.readInt();
    }

    public interface DeviceChangedListener {
        void OnDeviceStateUpdated(Device device);
    }
}
