/*
 * Keeps one zone's devices and moods, and every mood also sits in the device list wrapped in a
 * Device, so the device list gives display order. Constructors make sure an all-off mood exists,
 * and the list constructor puts mood devices back at the listing positions that toJSON writes from
 * device-list indices. Room-wide commands go out over UDP with a room prefix taken from the first
 * device's hardware key. initFromContext must run before addDevice, because the static type arrays
 * stay null until then.
 */
package com.mimeren.lightwaverf.model;

import android.content.Context;

import com.mimeren.lightwaverf.ListItemOperations;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.ZoneActivity;
import com.mimeren.lightwaverf.activity.ZonesActivity;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone implements ListItemOperations
{
	private int id;

	protected String name;
	
	protected ArrayList<Device> devices;
	
	protected ArrayList<Mood> moods;
	
	protected String roomString;
	
	public static final int MAX_MOODS = 3;
	
	public static final int MAX_PRODUCTS = 6;
	
	
	public Zone(String name, int id)
	{		
		// The stored name is what remains after removing every match of the legal_characters
		// resource regex, and setName and renameFromTo strip it the same way.
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");		
		this.id = id;		
		devices = new ArrayList<Device>();
		moods = new ArrayList<Mood>();
		addAllOff();
	}
	
	public Zone(String name, int id, ArrayList<Device> devices, ArrayList<Mood> moods) {		
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");	
		this.id = id;
		this.devices = devices;
		this.moods = moods;
		// When the moods parameter is null, addAllOff creates a list on the field only and the
		// parameter stays null, so the all-off device it appended is kept and the reordering block
		// is skipped.
		if (!allOffMoodAvailable()) {
			addAllOff();
			// The caller's list now holds the all-off mood, and the loop below makes its device.
			if (moods != null)
				this.devices.remove(this.devices.size() - 1);
		}
		
		// re-order buttons so that they appear correctly
		int insertAfter = this.devices.size();
		// insertAfter marks where the mood devices will start once appended, because the list so
		// far holds only the devices passed in.
		if (moods != null)
		{
			// sort in listing order
			ArrayList<Mood> orderedMoods = new ArrayList<Mood>(moods.size());
			for (Mood mood : moods) {
				orderedMoods.add(mood);
			}
			// Bubble sort by listing position: an out-of-order pair is swapped by removing the
			// earlier mood and reinserting it one slot later, repeating until a pass makes no
			// swap.
			if (orderedMoods.size() > 1)
			{
				boolean swapped;
				do
				{
					swapped = false;
					for (int t = 1; t < orderedMoods.size(); t++)
					{
						Mood earlierMood = orderedMoods.get(t - 1);
						Mood laterMood = orderedMoods.get(t);
						if (earlierMood.getListingPosition() > laterMood.getListingPosition()) {
							orderedMoods.remove(t - 1);
							orderedMoods.add(t, earlierMood);
							swapped = true;
						}
					}
				} while (swapped);
			}
			for (Mood mood : orderedMoods) 
			{
				Device dev = new Device(mood);
				dev.setZone(this);
				this.devices.add(dev);
			}
			// Moves each mood device, lowest position first, from the tail to its listing
			// position. Plain devices [A,B] with moods at 0 and 2 give [A,B,M0,M2], then
			// [M0,A,B,M2], then [M0,A,M2,B]. Each insertion lands at or before the removal index,
			// so the next mood device is still at insertAfter + t, and a position past the list
			// size throws IndexOutOfBoundsException.
			for (int t = 0; t < orderedMoods.size(); t++) 
			{
				Device device = this.devices.remove(insertAfter + t);
				Mood mood = device.getMood();
				this.devices.add(mood.getListingPosition(), device);
			}

		}
	}
	
	/**
	 * Gives the all-off mood listing position 0 but appends its device at the end, creating either
	 * list if it is null.
	 */
	private void addAllOff() 
	{
		Mood allOff = new Mood(this);		
		if (moods == null)
			moods = new ArrayList<Mood>();
		if (devices == null)
			devices = new ArrayList<Device>();
		moods.add(allOff);
		allOff.setListingPosition(0);
		Device allOffDevice = new Device(allOff);
		allOffDevice.setZone(this);
		devices.add(allOffDevice);
	}
	
	public ArrayList<Device> getDevices()
	{
		return devices;
	}
	
	public void setDevices(ArrayList<Device> devices)
	{
		this.devices = devices;
	}
	
	/**
	 * Points every device and mood back at this zone, then adds an all-off mood if none exists and
	 * returns true only then. Its position is set after the add, so with three devices it becomes
	 * 4 while its device sits at index 3.
	 */
	public boolean updateDevicesAndMoods()
	{
		for (Device device : devices) {
			device.setZone(this);			
		}
		for (Mood mood : moods) {
			mood.setZone(this);
		}
		
		boolean result = false;
		if (!allOffMoodAvailable()) {
			Mood mood = new Mood(this);
			moods.add(mood);
			Device dev = new Device(mood);
			dev.setZone(this);
			devices.add(dev);
			mood.setListingPosition(devices.size());
			result = true;
		}
		return result;
	}
	
	/**
	 * Counts only non-mood devices, so moods do not count toward MAX_PRODUCTS, and a null list
	 * counts as 0.
	 */
	private int getDeviceCount() {
		int i = 0;
		if (devices != null)
		for (Device device : devices) {
			if (!device.isMood()) i++;
		}
		return i;
	}
	
	public boolean addDevice(Device newDevice)
	{
		if (newDevice.isMood())
			moods.add(newDevice.getMood());

		return devices.add(newDevice);
	}
	
	public boolean addDevice(String newDeviceName, int newDeviceTypeIndex)
	{
		boolean result = false;

		// The index picks a type value from the resource id array, and below MOOD1 that value also
		// indexes device_types for the type name.
		int deviceTypeValue = mDeviceTypeIds[newDeviceTypeIndex];
		// type ids from 40 upwards stand for moods
		if (deviceTypeValue >= DeviceInterface.MOOD1)
		{
			int moodId = deviceTypeValue - DeviceInterface.MOOD1;
			if (moodAlreadySet(moodId))
			{
				Home.userMessage(R.string.mood_already_set);				
			}
			else
			{
				if (!Home.shownMessage(R.string.how_to_save_mood)) {
					Home.userMessage(R.string.how_to_save_mood);
				}
				// The listing position devices.size() is the index the mood device gets when
				// appended below.
				Mood mood = new Mood(moodId, newDeviceName, devices.size());
				mood.setZone(this);
				result = mood != null;

				mood.setZone(this);
				moods.add(mood);
				Device dev = new Device(mood);
				dev.setZone(this);
				devices.add(dev);
			}
		}
		else if (getDeviceCount() < MAX_PRODUCTS)
		{
			Device newDevice = new Device(newDeviceName, getFreeDeviceId(), device_types[deviceTypeValue], 0, 0, false, this);
			result = newDevice != null;

			devices.add(newDevice);
		}
		else {
			Home.userMessage(Home.getString(R.string.error_device_limit));
		}
		return result;
	}
	
	private boolean moodAlreadySet(int value) {
		boolean result = false;

		if (moods != null && moods.size() != 0)
		{
			for (Mood mood : moods) {
				if (mood.getId() == value) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	private boolean allOffMoodAvailable() {
		if (moods != null) {
			for (Mood mood : moods) {
				if (mood.isAllOff()) {
					return true;
				}
			}
		}
		else {
			return false;
		}
		return false;
	}
	
	/**
	 * For each device, renames every other device with the same name by appending a counter, so
	 * three devices named "Lamp" end as "Lamp", "Lamp 1" and "Lamp 2". Returns true if any name
	 * changed.
	 */
	public boolean ensureUniqueDeviceNames() {

		boolean result = false;
		if (devices == null) return false;
		for (Device device : devices) {
			String deviceNameTemplate = device.getName();
			int t = 1;
			for (Device testDevice : devices) {
				if (device == testDevice) continue;
				String testName = testDevice.getName();
				if (deviceNameTemplate.equals(testName)) {
					String deviceName = testName + " " + String.valueOf(t++);
					testDevice.setName(deviceName);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the lowest id 0..2 not used by a non-all-off mood, -1 when all are taken, or 0 with
	 * no mood list.
	 */
	private int getFreeMoodId() {
		if (moods != null) {
			boolean[] busy = {false, false, false};
			for (Mood mood : moods) {
				if (mood.isAllOff()) continue;
				int moodId = mood.getId();
				if (moodId >= 0 && moodId < MAX_MOODS) {
					busy[moodId] = true;
				}
			}
			for (int t = 0; t < MAX_MOODS; t++) {
				if (!busy[t]) return t;
			}
			return -1;
		}
		else
			return 0;
	}
	
	/**
	 * Returns the lowest id 0..5 held by no device, mood devices included, -1 when all six are
	 * taken, or 0 with no device list.
	 */
	private int getFreeDeviceId() {
		if (devices != null) {
			boolean[] busy = {false,false,false,false,false,false,false,false,false,false,false,false};
			for (Device device : devices) {
				int deviceId = device.getId();
				if (deviceId >= 0 && deviceId < MAX_PRODUCTS) {
					busy[deviceId] = true;
				}
			}
			for (int t = 0; t < MAX_PRODUCTS; t++) {
				if (!busy[t]) return t;
			}
			return -1;
		}
		else
			return 0;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
	}
	
	private static int[] mDeviceTypeIds;
	public static String[] device_types;
	public static String ALL_OFF;
	/**
	 * Loads type names, type values and the all-off label into static fields that every zone
	 * shares.
	 */
	public static void initFromContext(Context context)
	{
		device_types = context.getResources().getStringArray(R.array.device_types);
		mDeviceTypeIds = context.getResources().getIntArray(R.array.device_types_ids);
		ALL_OFF = context.getString(R.string.all_off);
	}
	
	/**
	 * <p>
	 * Extracts and returns a sub list of devices from
	 * devices filtered by deviceType
	 * </p>	 
	 * @param deviceType The name of the device to filter by
	 * @return ArrayList of devices
	 */
	public ArrayList<Device> getDevicesForType(String deviceType)
	{
		ArrayList<Device> subList = new ArrayList<Device>(5);
		
		for (Device device : devices)
		{
			if (device.getType().equals(deviceType))
			{
				subList.add(device);
			}
		}
		
		return subList;
	}
	
	/**
	 * <p>
	 * Extracts and returns a device from devices
	 * with matching id
	 * </p>	 
	 * @param id The id of the device we are looking for
	 * @return Device found, null otherwise
	 */
	public Device getDeviceById(int id)
	{
		Device result = null;
		
		for (Device device : devices)
		{
			if (device.getId() == id)
			{
				result = device;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * <p>
	 * Extracts and returns a device from devices
	 * with matching name
	 * </p>	 
	 * @param name The name of the device we are looking for
	 * @return Device found, null otherwise
	 */
	public Device getDeviceNamed(String name)
	{
		Device result = null;
		
		for (Device device : devices)
		{
			if (device.getName().equals(name))
			{
				result = device;
				break;
			}
		}
		
		return result;
	}
	
	public List<Mood> getMoods() {
		return moods;
	}
	
	/**
	 * <p>
	 * Returns the room string e.g. R1, taken
	 * from the hardware key of the first
	 * device and cached afterwards.
	 * </p>
	 */
	public String getRoom()
	{
		// The room prefix is everything before the first "D" of the first device's hardware key,
		// so a key "R1D3" gives "R1". It is cached once non-empty, and with no devices the cached
		// value, at first null, is returned.
		if (devices.size() > 0 && (roomString == null || roomString.length() == 0))
		{
			String[] keys = devices.get(0).getHwKey().split("[D]");		
			roomString = keys[0];
		}
		
		return roomString;
	}
	
	/**
	 * Sends the room-wide off command, e.g. "R1Fa", then marks each device off.
	 */
	public void allOff() {
		StringBuilder command = new StringBuilder(getRoom());
		command.append("Fa");
		UdpSend.send(command.toString());
		saveDeviceSettings();
	}
	
	public void saveDeviceSettings() 
	{
		// Each turnOff runs between doNotSend and allowSend, and if one throws, allowSend is not
		// reached.
		UdpSend.doNotSend();
		for (DeviceInterface device : devices) 
		{
			device.turnOff();
		}
		UdpSend.allowSend();
	}
	
	public void setMood(Mood mood)
	{
		// A null mood or one with an empty name sends nothing, and otherwise the command is room +
		// "FmP" + mood id, e.g. "R1FmP2".
		if (mood != null && mood.getName().length() != 0)
		{
			StringBuilder command = new StringBuilder(getRoom());
			command.append("FmP");
			command.append(mood.getId());
			UdpSend.send(command.toString());
		}
	}
	
	/**
	 * A mood device leaves both lists and is dropped from Home by mood id, while a plain device
	 * gets sendPairing before Home drops it by device id. Both kinds are removed from events, and
	 * false means a list removal found nothing.
	 */
	public boolean removeDevice(Device device) 
	{
		boolean removeItemResult = true;
		if (device.isMood())
			removeItemResult = moods.remove(device.getMood());
		boolean removeDeviceResult = devices.remove(device);
		Home.removeDeviceFromEvents(device);
		if (device.isMood()) {
			Home.removeMood(id, device.getMood().getId());
		}
		else {
			device.sendPairing();
			Home.removeDevice(id, device.getId());
		}
		return removeItemResult && removeDeviceResult;
	}
	
	public void removeMood(Mood mood) {
		moods.remove(mood);
		Home.save();
	}
	
	public void addMood(Mood newMood) {
		moods.add(newMood);
		Home.save();
	}
	
	/**
	 * Returns null when all three mood ids are taken, and no device is created for the new mood.
	 */
	public Mood addMoodNamed(String moodName) {
		// first find a unused mood
		int moodId = getNextMoodId();
		if (moodId == -1) return null;
		Mood mood = new Mood(moodId, moodName, this);
		moods.add(mood);
		Home.save();
		return mood;
	}

	
	/**
	 * Every mood id but the all-off mood's (3) must be 0..2, or the array index throws. Returns -1
	 * when all three are taken.
	 */
	public int getNextMoodId() {
		int result = -1;
		boolean[] freeMoodId = {true, true, true};
		for (Mood mood : moods) {
			if (!mood.isAllOff())
				freeMoodId[mood.getId()] = false;
		}
		for (int t = 0; t < freeMoodId.length; t++) {
			if (freeMoodId[t]) {
				result = t;
				break;
			}
		}
		return result;
	}
	
	public Device getDeviceByMoodId(int moodId)
	{
		for (Device device : devices)
		{
			if (!device.isMood())
				continue;
			
			Mood mood = device.getMood();
			
			if (moodId == mood.getId())
			{
				return device;
			}
		}
		
		return null;
	}
	
	public Mood getMoodById(int moodId)
	{
		for (Mood mood : moods)
		{
			if (mood.getId() == moodId)
			{
				return mood;
			}
		}
		
		return null;
	}

	public String getName() {
		return name;
	}
	
	@Override
	/**
	 * Need to rename zone in Home as well
	 */
	public void renameFromTo(String fromName, String toName) {
		// Acts only when fromName is the current name. Home gets toName unchanged, while the field
		// stores it with legal_characters matches stripped.
		if (fromName.equals(name))
		{
			// rename only once
			ArrayList<String> names = Home.getZoneNames();
			int index = names.indexOf(fromName);
			Home.renameZone(index, fromName, toName);
			name = toName.replaceAll(Home.getString(R.string.legal_characters), "");
		}
	}

	@Override
	public boolean delete(String name) {
		boolean deleted = false;
		if (name.equals(this.name))
		{
			deleted = Home.removeZone(this);
		}
		return deleted;
	}
	
	@Override
	public void moveUp(String name, Context context) {
		if (name.equals(this.name))
		{
			Home.moveZoneUp(this, (ZonesActivity)context);
		}
	}
	
	public void moveDeviceUp(Device device, ZoneActivity deviceActivity)
	{
		// A missing device gives -1 and the first one gives 0, and both leave the list unchanged.
		int index = devices.indexOf(device);
		if (index > 0)
		{
			devices.remove(index);
			devices.add(index - 1, device);
			// now find device in list and update
			Zone zone = Home.getZoneById(id);
			if (zone != null)
			{
				zone.setDevices(devices);
				Home.save();
			}

			deviceActivity.itemWasMoved();
		}
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject zoneJson = new JSONObject();
		try 
		{
			if (name != null) {
				zoneJson.put("name", name);
			}
			zoneJson.put("id", id);
			JSONArray zoneDevicesArray = new JSONArray();
			if (devices != null) {
				// Mood devices are not written as devices, and their index here becomes the mood's
				// listing position, which the list constructor uses to restore order. This loop
				// must therefore run before the moods are serialized.
				for (int t = 0; t < devices.size(); t++) {
					Device device = devices.get(t);
					if (device != null && device.isMood()) 
					{
						Mood mood = device.getMood();
						if (mood!=null)
						{
							int oldPosition = mood.getListingPosition();
							mood.setListingPosition(t);
							if (mood.getName().equals("bright ")) {
								Log.d("Zone", "The listing position for bright is moved from " + oldPosition + " to " + t);
							}
						}
					}
					else
						zoneDevicesArray.put(device.toJSON());
				}
			}
			zoneJson.put("devices", zoneDevicesArray);
			JSONArray zoneMoodsArray = new JSONArray();
			if (moods != null) {
				for (int t = 0; t < moods.size(); t++) {
					Mood mood = moods.get(t);
					if (mood != null) {
						zoneMoodsArray.put(mood.toJSON());
					}
				}
			}
			zoneJson.put("moods", zoneMoodsArray);
		}
		catch (NullPointerException e)
		{
			// A NullPointerException, for example from a null device entry, is printed and the
			// partly filled object is returned.
			e.printStackTrace();
		}
		return zoneJson;
	}
}
