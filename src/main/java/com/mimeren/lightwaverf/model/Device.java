/*
 * Models one controllable item, either a device in a zone or a mood wrapped as a device. It tracks
 * an assumed state, the last non-zero level and a paired flag, and turns state changes into UDP
 * messages through UdpSend. Each message is a hardware key built from the zone and device ids
 * shifted to count from 1, then a command, then "|"-separated display text. turnOn, turnOff, open,
 * close and stop all go through setAssumedState, which records the new state before it optionally
 * sends. Rename, delete and move-up list operations act only when the given text matches the name
 * and the device has a zone.
 */
package com.mimeren.lightwaverf.model;

import android.content.Context;

import com.mimeren.lightwaverf.ListItemOperations;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.ZoneActivity;
import com.mimeren.lightwaverf.udp.UdpSend;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements DeviceInterface, ListItemOperations {

	/**
	 * Command prefix per type; getCommand appends the numeric level to it. Passive types map to
	 * empty strings.
	 */
	private static HashMap<String, String> deviceCommands;
	/**
	 * Icon per type; getDrawable handles moods separately and substitutes a platform icon for
	 * types missing here.
	 */
	private static HashMap<String, Integer> drawableLookup;

	static {
		deviceCommands = new HashMap<>(10);
		deviceCommands.put(DIMMER, "FdP");
		deviceCommands.put(LIGHT_SWITCH, "F");
		deviceCommands.put(SOCKET, "F");
		deviceCommands.put(COLOUR_LEDS, "FdP");
		deviceCommands.put(MAG_SWITCH, "");
		deviceCommands.put(PIR_SENSOR, "");
		deviceCommands.put(CAMERA, "");

		drawableLookup = new HashMap<>(6);
		drawableLookup.put(LIGHT_SWITCH, R.drawable.icon_light);
		drawableLookup.put(DIMMER, R.drawable.icon_light);
		drawableLookup.put(SOCKET, R.drawable.icon_power);
		drawableLookup.put(MOOD, R.drawable.icon_mood);
		drawableLookup.put(OPEN_CLOSE, R.drawable.icon_curtain);
		drawableLookup.put(COLOUR_LEDS, R.drawable.icon_led);
	}

	/**
	 * Shared placeholder returned by unknown(). Its zone is null, so its hardware key is "".
	 */
	private static final Device unknown = new Device("Not found", 0, "unknown", 0, 0, true,null);
	private final String TAG = "Device";
	private Context context;
	private boolean paired = false;
	/**
	 * Last non-zero setting, used by turnOn to restore the previous level after an off.
	 */
	private int lastOnState = 0;
	private boolean error = false;
	/**
	 * Both lock flags are only written out by toJSON in this class.
	 */
	public boolean locked = false;
	public boolean fullyLocked = false;
    private String name;
    private final String type;
    private int assumedState;
    private Zone zone;
    private Mood mood;
    private int id; // the ID of the device in the room in which it exists


    public Device(String name, int id,  String type, Zone zone) {
        // Every match of the pattern in the legal_characters string resource is removed from the
        // name.
        this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
        this.id = id;
        this.type = type;
        lastOnState = 0;
        paired = false;
        this.zone = zone;
    }

    public Device(String name, int id,  String type, boolean paired, Zone zone) {
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
		this.id = id;
		this.type = type;
		lastOnState = 0;
		this.paired = paired;
		this.zone = zone;
	}

	/**
	 * The mood's name is taken unfiltered, id is -1 and zone stays null until setZone, so getHwKey
	 * returns "" until then.
	 */
	public Device(Mood mood) {
        this.name = mood.getName();
        this.type = MOOD;
		this.mood = mood;
        this.id = -1;
	}

    public Device(String name, int id, String type, int setting, int lastOnState, boolean paired) {
        this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
        this.id = id;
        this.type = type;
        // type must already be set because setAssumedState branches on it. The argument false
        // restores the state without transmitting, and the next line overwrites any lastOnState it
        // set.
        setAssumedState(setting, false);
        this.lastOnState = lastOnState;
        this.paired = paired;
        this.zone = null;
    }

    public Device(String name, int id, String type, int setting, int lastOnState, boolean paired, Zone room) {
        this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
        this.id = id;
        this.type = type;
        // Runs before zone is assigned, so the unsent message uses the zone-less text form.
        setAssumedState(setting, false);
        this.lastOnState = lastOnState;
        this.paired = paired;
        this.zone = room;
    }

	public Zone getZone() {
        return zone;
    }
    public Mood getMood() {
		return mood;
	}

    public void setZone(Zone zone) {
		this.zone = zone;
	}

	/**
	 * Pairing a dimmer also primes lastOnState to DIMMER_MAX so the next turnOn goes to full
	 * level.
	 */
	public void setPaired(boolean paired) {
		this.paired = paired;
		if (type.equals(DIMMER))
			lastOnState = DIMMER_MAX;
	}

	/**
	 * For example, zone id 0 and device id 2 send "R1D3F1".
	 */
	public synchronized void sendPairing() {
        String key = getHwKey();
        String message = key + "F1";
		UdpSend.send(message);
	}

	public synchronized void setAssumedState(int setting) {
		setAssumedState(setting, true);
	}

	public synchronized void setAssumedState(int setting, boolean sendCommand) {
        String message;

		// Moods leave assumedState unchanged and use the mood's own zone id: zone 1, mood 0 gives
		// "R2FmP1", and an all-off mood gives "R2Fa".
		if (isMood()) {
			if (!mood.isAllOff()) {
				message = "R" + (mood.getZoneId() + 1) + "FmP" + (mood.getId() + 1);
			} else {
				message = "R" + (mood.getZoneId() + 1) + "Fa";
			}
		} else if (isOpenClose()) {
            // Settings 0, 1 and 2 add close, open and stop text; any other setting adds nothing,
            // leaving just key+"F" and the name.
            message = this.getHwKey() + "F";
            assumedState = setting;
			switch (setting) {
				case 0:
					message += ")|Close|";
					break;
				case 1:
					message += "(|Open|";
					break;
				case 2:
					message += "^|Stop|";
					break;
			}
            message += this.name;
        } else {
            // lastOnState only follows non-zero settings, so turning off keeps the level for the
            // next turnOn.
            assumedState = setting;
            if (setting != 0)
                lastOnState = setting;

            if (setting == 0) {
                if (zone == null)
                    message = this.getHwKey() + "F0|" + Home.getString(R.string.set) + " " + this.name + "|" + Home.getString(R.string.to_off);
                else
                    message = this.getHwKey() + "F0|" + zone.getName() + "|" + this.name + " " + Home.getString(R.string.off);
            } else if (type.equals(SOCKET) || type.equals(LIGHT_SWITCH)) {
                if (zone == null)
                    message = this.getHwKey() + getCommand(setting) + "|" + Home.getString(R.string.set) + " " + this.name + "|" + Home.getString(R.string.to_on);
                else
                    message = this.getHwKey() + getCommand(setting) + "|" + zone.getName() + "|" + this.name + " " + Home.getString(R.string.on);
            } else {
                // Maps 1..DIMMER_MAX to 0..100 with truncation: setting 1 gives 0%, 32 gives 100%,
                // and 16 gives 15/31*100 = 48.38, so 48%.
                int percent = (int) (((double) (setting - 1) / (DIMMER_MAX - 1)) * 100);
                if (zone == null)
                    message = this.getHwKey() + getCommand(setting) + "|" + Home.getString(R.string.set) + " " + this.name +  "|to " + percent + "%";
                else
                    message = this.getHwKey() + getCommand(setting) + "|" + zone.getName() + "|" + this.name + " " + percent + "%";
            }
        }

        // false lets the constructors restore a state without transmitting it.
        if (sendCommand)
            UdpSend.send(message);
	}

    /**
     * Dimmers map 0 to "F0" and -2 to "Fo"; other states get the type prefix plus the state, so
     * dimmer 16 gives "FdP16" and a switch at 1 gives "F1". Open-close states other than 0, 1 and
     * 2 give "".
     */
    public String getCommand(int state) {
        String command = "";
        if (isOpenClose()) {
            switch (state) {
                case 0:
                    command = "F)";
                    break;
                case 1:
                    command = "F(";
                    break;
                case 2:
                    command = "F^";
                    break;
            }
        } else if (type.equals(DIMMER) && state == 0) {
            command = "F0";
        } else if (type.equals(DIMMER) && state == -2) {
            command = "Fo";
        } else {
            command = deviceCommands.get(type) + state;
        }
        return command;
    }



	public int getAssumedState() {
		return assumedState;
	}

	public String getName() {
		return name;
	}

	public String getHwKey() {
        // Without a zone no key can be formed, and callers concatenate the empty string.
        if (zone == null) return "";

		// Uses this device's zone id, not mood.getZoneId(). For example, zone id 0 and device id 4
		// give "R1D5".
		String hwKey = "R" + (zone.getId() + 1);
		if (isMood())
			if (mood.isAllOff())
				hwKey += "Fa";
			else
				hwKey += "FmP" + (mood.getId() + 1);
		else
			hwKey += "D" + (id + 1);
		return hwKey;
	}

	public String getType() {
		return type;
	}

	public int getRoomId() {
		// -1 signals that the device has no zone.
		return zone == null ? -1 : zone.getId();
	}


	public int getId() {
		return id;
	}

	public static Device unknown() {
		return unknown;
	}

	public int getLastOnState() {
		return lastOnState;
	}

	/**
	 * Restores the last positive level; a dimmer with none goes to DIMMER_MAX and anything else to
	 * 1. For moods, assumedState is not changed by setAssumedState, so the returned value is
	 * whatever it was before.
	 */
	public synchronized int turnOn() {
		if (lastOnState > 0)
			setAssumedState(lastOnState);
		else if (isDimmer()) {
			lastOnState = DIMMER_MAX;
			setAssumedState(lastOnState);
		} else
			setAssumedState(1);
		return getAssumedState();
	}

	/**
	 * Return codes match the open-close cases in setAssumedState: 1 opens, 0 closes and 2 stops.
	 */
	public synchronized int open() {
		setAssumedState(1);
		return 1;
	}

	public synchronized int close() {
		setAssumedState(0);
		return 0;
	}

	public synchronized int stop() {
		setAssumedState(2);
		return 2;
	}

	public synchronized int turnOff() {
		setAssumedState(0);
		return 0;
	}

	/**
	 * Writes the paired flag under "paired", whereas toJSON uses "isPaired" and adds the lock
	 * flags, so readers must match the method used.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject meJSON = new JSONObject();
		meJSON.put("id", id);
		meJSON.put("type", type);
		meJSON.put("name", name);
		meJSON.put("assumedState",  getAssumedState());
		meJSON.put("lastOnState", getLastOnState());
		meJSON.put("paired", paired);
		return meJSON;
	}

	public boolean isDimmer() {
		return type != null && type.equals(DIMMER);
	}

	public boolean isLightSwitch() {
		return type != null && type.equals(LIGHT_SWITCH);
	}

	public boolean isPir() {
		return type != null && type.equals(PIR_SENSOR);
	}

    public boolean isMagSwitch() {
        return type != null && type.equals(MAG_SWITCH);
    }

	public boolean isMood() {
		return type != null && type.equals(MOOD);
	}

	public boolean isColourLEDs() {
		return type != null && type.equals(COLOUR_LEDS);
	}

    @Override
	public boolean isActiveDevice() {
        return !isPassiveDevice();
	}

	public boolean isCamera() {
		return type != null && type.equals(CAMERA);
	}

    public boolean isOpenClose() {
        return type != null && type.equals(OPEN_CLOSE);
    }

	public boolean isPassiveDevice() {
		return type != null && (type.equals(PIR_SENSOR) || type.equals(MAG_SWITCH) || type.equals(CAMERA) || type.equals(MOOD));
	}

	public String getZoneName() {
		return zone == null ? "" : zone.name;
	}

	public boolean isPaired() {
		return paired;
	}

	/**
	 * Unlike setPaired and openPairing, this also persists the change through Home.save().
	 */
	public void makePaired() {
		this.paired = true;
        Home.save();
	}

    public void openPairing() {
        this.paired = false;
    }

    public void setName(String name) {
        // A null or empty name is ignored, leaving the current name.
        if (name != null && name.length() > 0) {
            this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
            // a mood's own name is the one that is sent and saved
            if (mood != null) {
                mood.setName(this.name);
            }
        }
    }

    @Override
    public int getDrawable() {
        Integer drawable;
        // This is a reference comparison, so only the MOOD constant instance takes this branch. An
        // equal string held in a different instance goes to drawableLookup, whose MOOD entry also
        // gives icon_mood.
        if (type == MOOD) {
            if (mood == null)
                drawable = R.drawable.icon_mood;
            else
                switch (mood.getId()) {
                    case 0:
                        drawable = R.drawable.icon_mood1;
                        break;
                    case 1:
                        drawable = R.drawable.icon_mood2;
                        break;
                    case 2:
                        drawable = R.drawable.icon_mood3;
                        break;
                    case 3:
                        drawable = R.drawable.icon_mood4;
                        break;
                    default:
                        drawable = R.drawable.icon_mood;
                        break;
                }
        } else {
            drawable = drawableLookup.get(type);
        }
        // Types with no entry in drawableLookup fall back to the platform's small default button
        // drawable.
        if (drawable == null) {
            drawable = android.R.drawable.btn_default_small;
        }
        return drawable;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonDevice = new JSONObject();

        jsonDevice.put("id", this.id);
        jsonDevice.put("type", this.type);
        jsonDevice.put("name", this.name);
        jsonDevice.put("assumedState", this.assumedState);
        jsonDevice.put("lastOnState", this.lastOnState);
        jsonDevice.put("isPaired", this.paired);
        jsonDevice.put("locked", this.locked);
        jsonDevice.put("fullyLocked", this.fullyLocked);

        return jsonDevice;
    }

	public String toString() {
		// memory is the identity hash in hex, so separate instances with equal fields can be told
		// apart in logs.
		return String.format("name:%s lastOnState:%d assumedState:%d memory:%x", name, lastOnState, assumedState, System.identityHashCode(this));
	}


	//////////////////////////////////////////////////////////////////////////////
	// List item operations

    public void rename(String newName) {
        // A device without a zone keeps its name; the new name is filtered the same way as in the
        // constructors.
        if (!name.equals(newName)) {
            if (zone != null) {
				name = newName.replaceAll(Home.getString(R.string.legal_characters), "");
            }
        }
    }

    public void renameFromTo(String from, String to) {

        // Acts only when from equals the current name.
        if (from.equals(name)) {
            if (zone != null) {
				name = to.replaceAll(Home.getString(R.string.legal_characters), "");
            }
        }
    }

    /**
     * Returns true only when the text matches, the device has a zone and zone.removeDevice reports
     * success.
     */
    public boolean delete(String text) {
        if (text.equals(name)) {
            if (zone != null) {
                return zone.removeDevice(this);
            }
        }
        return false;
    }

	public void moveUp(String text, Context context) {
        if (text.equals(name)) {
            if (zone != null) {
                // The context must be a ZoneActivity; any other Context makes this cast throw
                // ClassCastException.
                zone.moveDeviceUp(this, (ZoneActivity) context);
            }

        }
	}

	/**
	 * Set and read only through these accessors in this class.
	 */
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

}
