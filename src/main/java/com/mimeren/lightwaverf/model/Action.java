/*
 * Holds one step of a command sequence: a hardware key such as "R1D2", a level in setting, an
 * "hh:mm:ss" delay (optionally prefixed with 'r') and two extra colour-LED settings. An Action is
 * built either from a Device or from a command string such as "R1D2FdP31,00:00:10", which
 * getValues and getTypeFromCommandString parse. getCommand, toString, getUDP and toJSON turn it
 * back into strings. The Device is looked up lazily in Home by hwKey, and most DeviceInterface
 * queries delegate to it, returning "", false or 0 when no device matches.
 */
package com.mimeren.lightwaverf.model;

import android.util.Log;

import com.mimeren.lightwaverf.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Action implements DeviceInterface {
	
	private final String TAG = "Action";
	private Device device;
	private String delay;
	private String hwKey;
	private String type;
	/**
	 * -1 means unset, 0 off and -2 on (see getShortString and getUDP); 1 is open for open-close
	 * devices and 2 is stop.
	 */
	private int setting = -1;
	/**
	 * A non-zero value marks a colour-LED action when no device is found, and it makes getCommand
	 * emit the "F*cP" form.
	 */
	private int setting1 = 0;
	private int setting2 = 0;
	/**
	 * Only the String constructor sets this: it is true when getValues parsed the command. The
	 * other constructors leave it false.
	 */
	public boolean init;

	/**
	 * Internal type codes; ACTION_ERROR also makes getValues return null.
	 */
	private final int ACTION_DEVICE = 1;
	private final int ACTION_MOOD = 2;
	private final int ACTION_ALLOFF = 3;
	private final int ACTION_ERROR = 4;

	public Action(Device device, int setting) {
		Log.d(TAG, "From Device " + device.getHwKey() + " setting:" + setting);
		this.device = device;
		this.hwKey = device.getHwKey();
		this.setting = setting;
		this.delay = "00:00:00";
		Log.d(TAG, getCommand());
	}
	
	public Action(Device device, int setting1, int setting2) {
		Log.d(TAG, "From Device " + device.getHwKey() + " setting1:" + setting1 + " setting2:" + setting2);
		this.device = device;
		this.hwKey = device.getHwKey();
		this.setting1 = setting1;
		this.setting2 = setting2;
		this.delay = "00:00:00";
		Log.d(TAG, getCommand());
	}
	
	/**
	 * Unlike the other two Device constructors, this one does not log getCommand.
	 */
	public Action(Device device, int setting, String delay) {
		Log.d(TAG, "From Device " + device.getHwKey() + " setting:" + setting + " delay:" + delay);
		this.device = device;
		this.hwKey = device.getHwKey();
		this.setting = setting;
		this.delay = delay;
	}
	
	/**
	 * Trace for "R1D2FdP31,00:00:10": the comma split gives the delay "00:00:10" and the cmd
	 * "R1D2FdP31"; getValues returns {1, 2, 31}, so hwKey is "R1D2" and setting is 31.
	 */
	public Action(String cmd) {
		boolean heating = false;
		Log.d(TAG, "From String " + cmd);
		// heating is only used for logging.
		if (cmd.indexOf("h") != -1)
			heating = true;
		
		if (heating) {
			Log.d(TAG, cmd + " isHeating");
		}
		
		String[] array = cmd.split(",");
		if (array.length > 1) {
			delay = array[1].trim();
			cmd = array[0];
		} else {
			this.delay = "00:00:00";
		}
		
		int list[] = getValues(cmd);
		if (list == null) {
			init = false;
		} else {
			// A zone of -1 comes from the zone-only "R<zone>F..." form, which returns {-1, -1,
			// -1}. For example, "R1FmP3" is kept whole as hwKey, with setting 0.
			if (list[0] != -1) {
				if (list[1] == -1) {
					// A non-numeric device part gives -1, so "R2DhF20" becomes hwKey "R2DhF" with
					// setting 20.
					this.hwKey = "R" + list[0] + "DhF"; 
				} else {
					this.hwKey = "R" + list[0] + "D" + list[1] ; 
				}
				this.setting = list[2];
			} else {
				this.hwKey = cmd;
				this.setting = 0;
			}
			init = true;
		}
		
		// set the type for this action
		this.type = getTypeFromCommandString(cmd);
		// Moves the parsed level into setting1. If the third comma field contains 'P' in either
		// case, the digits after it become setting, and parseInt throws if they are not numeric. A
		// fourth field replaces the delay.
		if (this.type.equals("colour-leds") && array.length > 2) {
			// this is likely to be a colour led command
			if (array.length == 4) {
				// there is a delay on the end
				delay = array[3].trim();
			} 
			this.setting1 = this.setting;
			int pos = array[2].toUpperCase().indexOf("P");
			if (pos != -1) {
				String programStr = array[2].substring(pos + 1);
				this.setting = Integer.parseInt(programStr);
			}
		}
	}

	public Action(String hwKey, int setting) {
		Log.d(TAG, hwKey + " setting:" + setting);
		// strip any leading '!' characters
		while (hwKey.substring(0, 1).equals("!")) {
			hwKey = hwKey.substring(1);
		}
		this.hwKey = hwKey;
		this.setting = setting;
		this.delay = "00:00:00";
	}

	public Action(String hwKey, int setting, String delay) {
		Log.d(TAG, hwKey + " setting:" + setting + " delay:" + delay);
		// strip any leading '!' characters
		while (hwKey.substring(0, 1).equals("!")) {
			hwKey = hwKey.substring(1);
		}
		this.hwKey = hwKey;
		this.setting = setting;
		this.delay = delay;
	}

	/**
	 * Precedence is 'a' (alloff), then 'm' (mood), then '*' (colour-leds), then 'd' or 'o'
	 * (light-dimmer), then '(', ')' or '^' (open-close), else socket. The search is
	 * case-sensitive, so the 'D' in "R1D2F31" does not count and that command gives "socket".
	 */
	public String getTypeFromCommandString(String cmd) {
		String type = "";
		int switchType = ACTION_ERROR;
		int pos = cmd.indexOf("a");
		if (pos != -1) {
			switchType = ACTION_ALLOFF;
		} else {
			pos = cmd.indexOf("m");
			if (pos != -1)
				switchType = ACTION_MOOD;
			else {
				pos = cmd.indexOf("*");
				if (pos != -1) {
					// colour-led
					type = "colour-leds";
					return type;
				}
				pos = cmd.indexOf("d");
				if (pos == -1) {
					pos = cmd.indexOf("o");
				}
				if (pos != -1)
					switchType = ACTION_DEVICE;
				else {
					pos = cmd.indexOf("("); // open
					if (pos == -1)
						pos = cmd.indexOf(")"); // close
					if (pos == -1)
						pos = cmd.indexOf("^"); // stop
					if (pos != -1)
						type = "open-close";
					else
						type = "socket";
				}
			}
		}
		
		if (switchType == ACTION_ALLOFF)
			type = "alloff";
		else if (switchType == ACTION_MOOD)
			type = "mood";
		else if (switchType == ACTION_DEVICE)
			type = "light-dimmer";
		
		return type;
	}
	
	/**
	 * Lower-cases the command first, so "R1D2F5" finds 'd' and gives ACTION_DEVICE; 'c' also
	 * counts as a device. ACTION_ERROR is returned only when none of a, m, d and c appear.
	 */
	public int getTypeIDFromCommandString(String cmd) {
		int switchType = ACTION_ERROR;
		cmd = cmd.toLowerCase();
		int pos = cmd.indexOf("a");
		if (pos != -1)
			switchType = ACTION_ALLOFF;
		else {
			pos = cmd.indexOf("m");
			if (pos != -1)
				switchType = ACTION_MOOD;
			else {
				pos = cmd.indexOf("d");
				if (pos == -1) {
					pos = cmd.indexOf("c");
				}
				if (pos != -1) {
					switchType = ACTION_DEVICE;
				} else {
					switchType = ACTION_ERROR;
				}
			}
		}
		
		return switchType;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	/**
	 * Returns {zone, device, level} from "[!]R<zone>D<device>F<level>", or null if the type is
	 * unknown, the first character is not 'R', or F is missing. The level maps ")" or "&lt;" to 0,
	 * "(" or "&gt;" to 1, "^" to 2 and "o" to -2; otherwise it uses the number after "P". An
	 * unparsable device or level gives -1, while a non-numeric zone throws.
	 */
	private int[] getValues(String cmd) {

		int zoneNumber = -1, deviceNumber = -1, level = -1;
		
		int type = getTypeIDFromCommandString(cmd);
		
		if (type == ACTION_ERROR) {
			return null;
		} else {
			// Extract value
			if (cmd.charAt(0) == '!') {
				cmd = cmd.substring(1);
			}
			
			// First character has to be R
			if (cmd.charAt(0) != 'R') {
				return null;
			}
			cmd = cmd.substring(1);
			
			// Get location id
			String zoneId;
			int dpos = cmd.indexOf("D");
			int fpos = cmd.indexOf("F");
			
			if (dpos == -1 && fpos == -1)
				return null;
			else if (dpos != -1) {
				zoneId = cmd.substring(0, dpos);
				zoneNumber = Integer.valueOf(zoneId).intValue();
				
				if (fpos != -1) {
					String devId = cmd.substring(dpos+1, fpos);
					try {
						deviceNumber = Integer.valueOf(devId).intValue();
					} catch (NumberFormatException e) {
						deviceNumber = -1;
					}
					
					// For "R1D2FdP31", the part after F is "dP31", and the text after P gives the
					// level 31.
					cmd = cmd.substring(fpos+1);
					int pos = cmd.indexOf("P");
					if (pos != -1) 
						cmd = cmd.substring(pos+1);			
					cmd = cmd.trim();
					if (cmd.equals(")") || cmd.equals("&lt;"))
						cmd = "0";
					else if (cmd.equals("(") || cmd.equals("&gt;"))
						cmd = "1";
					else if (cmd.equals("^"))
						cmd = "2";
					else if (cmd.equals("o"))
						cmd = "-2";
					try {
						level = Integer.valueOf(cmd.trim()).intValue();
					} catch (NumberFormatException e) {
						level = -1;
					}

				} else
					return null;
			} else {
				// without a device part the values stay unset
				zoneId = cmd.substring(0, fpos);
				try {
					Integer.valueOf(zoneId).intValue();
				} catch (NumberFormatException e) {
				}
			}
		}
		
		return new int[] { zoneNumber, deviceNumber, level };
	}
	
	/**
	 * A failed lookup leaves device null, so the lookup runs again on each call.
	 */
	public Device getDevice() {
		if (this.device == null)
			this.device = Home.getDeviceByHwKey(hwKey);
		return this.device;
	}
	
	public void setSetting(int setting) {
		this.setting = setting;
	}
	
	public void setSetting1(int setting1) {
		this.setting1 = setting1;
	}
	
	public void setSetting2(int setting2) {
		this.setting2 = setting2;
	}
	
	public int getSetting() {
		return this.setting;
	}
	
	public int getSetting1() {
		return this.setting1;
	}
	
	public int getSetting2() {
		return this.setting2;
	}
	
	/**
	 * A mood or all-off key (one containing 'm' or 'a') is returned unchanged. Otherwise the key
	 * gets a level suffix: with no device and setting 31, "R1D2" becomes "R1D2FdP31"; with a
	 * device, the suffix comes from device.getCommand(setting).
	 */
	public String getCommand() {
		String command;
		
		if (device == null && hwKey != null) {
			int pos = hwKey.indexOf("D");
			if (pos != -1) {
				device = Home.getDeviceByHwKey(hwKey);
			}
		}
		
		if (hwKey == null) {
			command = "";
		} else {
			boolean mood = false;
			boolean all = false;
			int pos = hwKey.indexOf("m");
			if (pos != -1)
				mood = true;
			if (hwKey.indexOf("a") != -1)
				all = true;
			
            // An empty hwKey makes charAt throw.
            while (hwKey.charAt(0) == '!') {
            	hwKey = hwKey.substring(1);
            }
            
			if (mood || all) {
				command = hwKey;
			} else {
				String settingValue;
				if (device == null) {
					// Settings of 1 or below are written plainly, so -2 gives "F-2" and 0 gives
					// "F0".
					if (setting > 1)
						settingValue = "FdP" + setting;
					else
						settingValue = "F" + setting;
				} else if (setting1 != 0){
					if (setting > 1)
						settingValue = "FdP" + setting;
					else
						settingValue = "F" + setting;
					settingValue = "F*cP" + setting1;
				} else {
					settingValue = device.getCommand(setting);
				}
				command = hwKey + settingValue;
			}
		}
		
		return command;
	}	
	
	/**
	 * Builds "<command>|Set <device name>|<state>". A dimmer level other than 0 or -2 gives "|to"
	 * plus the level, for example "|to16". Returns "" when no device matches.
	 */
	public String getUDP() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
		
		String udp;
		
		if (device == null) {
			udp = "";
		} else {
			
			String udpExtraString = "Set " + device.getName();
			
			// This is a dimmer
			if (device.isDimmer()) {
				if (setting == 0) {
					udpExtraString = udpExtraString + "|" + Home.getString(R.string.to_off);
				} else if (setting == -2) {
					udpExtraString = udpExtraString + "|" + Home.getString(R.string.to_on);
				} else {
					udpExtraString = udpExtraString  + "|to" +  setting;
				}
			} else {
				if (setting == 0) {
					udpExtraString = udpExtraString + "|" + Home.getString(R.string.to_off);
				} else {
					udpExtraString = udpExtraString + "|" + Home.getString(R.string.to_on);
				}
			}
			udp =  getCommand() + "|" + udpExtraString;
		}
			
		return udp;
	}

	public String getShortString() {

		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
		
        if (device == null) {
            return "";
        }
        
		if (isOpenClose()) {
			if (setting == 0) {
				return Home.getString(R.string.close).toUpperCase();
			} else if (setting == 1) {
				return Home.getString(R.string.open).toUpperCase();
			} else {
				return Home.getString(R.string.stop).toUpperCase();
			}
		}
		
		if (setting == 0) {
			return Home.getString(R.string.off).toUpperCase();
		}
		
		if (device.isDimmer()) {
			if (setting == -2) {
				return Home.getString(R.string.on).toUpperCase();
			} else {
				// Maps levels 1 to 32 onto 5% steps by truncation: 32 gives 100%, 16 gives
				// (int)(15/31*20) = 9, so 45%, and 1 gives 0%.
				return (int)((setting - 1) / 31f * 20) * 5 + "%";
			}
		} else if (device.isColourLEDs()) {
			if (setting == 0) {
				return Home.getString(R.string.off).toUpperCase();
			} else if (setting == -2) {
				return Home.getString(R.string.on).toUpperCase();
			} else {
				return Home.getString(R.string.set_colour);
			}
		} else if (device.isMood()) {
			Mood m = device.getMood();
			if (m.isAllOff()) {
				return Home.getString(R.string.off).toUpperCase();
			}
			return Home.getString(R.string.start_mood).toUpperCase();
		} 
		
		return Home.getString(R.string.on).toUpperCase();
	}
	
	@Override
	public String getName() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return "";
        }
		return device.getName();
	}
	
	@Override
	public String getHwKey() {
		// The key is preferred over the device's own key; "" is returned when neither exists.
		if (hwKey != null)
			return hwKey;
		else if (device != null)
			return device.getHwKey();
    	return "";
	}
	
	@Override
	public String getType() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return "";
        }
		return device.getType();
	}

	/**
	 * Strips an optional leading 'r' and expects three colon fields, so "r00:01:05" gives 65.
	 * Fewer fields, or non-numeric ones, throw.
	 */
	public int getDelaySecs() {
		String delay = this.delay;
		
		if (delay.charAt(0) == 'r') {
			delay = delay.substring(1);
		}
		
		String[] units = delay.split(":");
		int hrs = Integer.parseInt(units[0]);
		int mins = Integer.parseInt(units[1]);
		int secs = Integer.parseInt(units[2]);
		
		return (hrs * 60 * 60 + mins * 60 + secs);
	}
	
	public String getDelay() {

		// The stored delay is left unchanged; toString and toJSON still use the raw value.
		if (!this.delay.equals("00:00:00") && getDelaySecs() < 3) {
			// a delay has been set that is below 3 seconds,
			// report it as 00:00:03
			return "00:00:03";
		}
		
		return this.delay;
	}
	
	@Override
	public void setAssumedState(int setting) {
		this.setting = setting;
	}
	
	@Override
	public int getAssumedState() {
		return setting;
	}

	/**
	 * Returns the current setting, so turnOn and open leave the setting as it is and return it.
	 */
	@Override
	public int getLastOnState() {
		return setting;
	}

	@Override
	public boolean isDimmer() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isDimmer();
	}

	@Override
	public boolean isPir() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isPir();
	}
	
	@Override
	public boolean isMagSwitch() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isMagSwitch();
	}
	
	@Override
	public boolean isPaired() {
		return true;
	}
	
	@Override
	public boolean isCamera() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isCamera();
	}
	
	@Override
	public boolean isOpenClose() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isOpenClose();
	}

	@Override
	public boolean isActiveDevice() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isActiveDevice();
	}
	
	@Override
	public boolean isPassiveDevice() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isPassiveDevice();
	}
	
	@Override
	public String getZoneName() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return "";
        }
		return device.getZoneName();
	}
	
	@Override
	public int turnOff() {
		this.setting =  0;
		return setting;
	}

	@Override
	public int turnOn() {
		return getLastOnState();
	}
	
	@Override
	public int close() {
		this.setting = 0;
		return setting;
	}

	@Override
	public int open() {
		return getLastOnState();
	}
	
	@Override
	public int stop() {
		this.setting = 2;
		return setting;
	}

	@Override
	public boolean isLightSwitch() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return false;
        }
		return device.isLightSwitch();
	}
	
	@Override
	public int getDrawable() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
        if (device == null) {
            return 0;
        }
		return device.getDrawable();
	}
	
	@Override
	public boolean isMood() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		} 
        if (device == null) {
            // With no device, any key containing 'F' counts as a mood, such as "R1FmP3" or
            // "R2DhF", while "R1D2" does not.
            if (hwKey != null && hwKey.indexOf("F") != -1)
                return true;
            return false;
        }
        
		return device.isMood();
	}
	
	@Override
	public boolean isColourLEDs() {
		if (device == null) {
			device = Home.getDeviceByHwKey(hwKey);
		}
		if (device == null) {
			if (hwKey != null && setting1 != 0)
				return true;
			return false;
		} 
        
		return device.isColourLEDs();
	}

	@Override
	public String toString() {
		String temp;
		// Writes the "command,delay" form that the String constructor splits on commas.
		if (delay.equals("00:00:00")) {
			temp = getCommand();
		} else {
			temp = getCommand() + "," + delay;
		}

		return temp;
	}

	/**
	 * Maps hwKey to setting, for example {"R1D2":31,"delay":"00:00:10"}, using the raw delay.
	 * Colour-LED actions also carry setting1 and setting2.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject action = new JSONObject();
		
		if (isColourLEDs()) {
			action.put("setting1", this.setting1);
			action.put("setting2", this.setting2);
		}
		
		if (! this.delay.equals("00:00:00"))
			action.put("delay", this.delay);
		action.put(hwKey, setting);
		
		return action;
	}
	
	/**
	 * Returns a zero-based zone, so "R3D2" gives 2. Keys that do not start with 'R' give -1, and a
	 * non-numeric zone makes parseInt throw.
	 */
	public int getZoneId() {
		int zoneId = -1;
		if (hwKey != null) {
			if (hwKey.charAt(0) == 'R') {
				int pos = hwKey.indexOf("D");
				if (pos == -1)
					pos = hwKey.indexOf("F");
				if (pos != -1) {
					String zString = hwKey.substring(1, pos);
					zoneId = Integer.parseInt(zString) - 1;
				}
			}
		}
		return zoneId;
	}
	
	/**
	 * Returns a zero-based device, so "R3D2" gives 1, while "R2DhF" tries to parse "h" and gives
	 * -1.
	 */
	public int getDeviceId() {
		int deviceId = -1;
		if (hwKey != null) {
			int pos = hwKey.indexOf("D");
			if (pos != -1) {
				String deviceString = hwKey.substring(pos + 1);
				pos = deviceString.indexOf("F");
				if (pos != -1) {
					deviceString = deviceString.substring(0, pos);
				}
				try {
					deviceId = Integer.parseInt(deviceString) - 1;
				} catch (NumberFormatException nfe) {
					deviceId = -1;
				}
			}
		}
		return deviceId;
	}
	
	/**
	 * After F, a leading 'a' gives 2. Otherwise two characters are skipped before parsing, so
	 * "R1FmP4" gives "4", which becomes 3.
	 */
	public int getMoodId() {
		int moodId = -1;
		if (hwKey != null) {
			if (isMood()) {
				int pos = hwKey.indexOf("F");
				if (pos != -1) {
					String moodString = hwKey.substring(pos + 1);
					if (moodString.charAt(0) == 'a')
						moodId = 2;
					else {
						moodString = moodString.substring(2);
						moodId = Integer.parseInt(moodString) - 1;
					}
				}
			}
		}
		return moodId;
	}

	/**
	 * Only the String constructor sets this; the other constructors leave it null.
	 */
	public String getDeviceType() {
		return this.type;
	}
	
}
