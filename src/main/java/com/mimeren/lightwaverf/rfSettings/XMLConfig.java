/*
 * Converts a home's setup between the Home model (zones, devices, moods, events, timers, settings)
 * and a property-list style XML text. parseXML reads the text with DOM into static maps (config,
 * sequences, timers) and pushes name, SSID, zones and settings into Home and thermostats into
 * LightWaveApp. getZones, getEvents and getTimers then turn those maps into model objects.
 * homeDataToXMLString goes the other way: buildData flattens Home into fixed-size static arrays,
 * and the serializer writes each one under a key, then heating data and a settingsv2 dictionary.
 * All state is static and shared, so every getter reflects only the most recent parseXML or
 * buildData call.
 */
package com.mimeren.lightwaverf.rfSettings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.model.Action;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.LTimer;
import com.mimeren.lightwaverf.model.Mood;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XMLConfig {

	private static final String TAG = "XMLConfig";
	
	/**
	 * Status codes stored per slot in the deviceStatus list: "M" marks a mood slot holding a real
	 * mood and "o" the room's all-off slot. Other codes seen here are "I" for an empty device slot
	 * and "m" for an empty mood slot.
	 */
	static public final String HEATING = "H";
	static public final String MOOD = "M";
	static public final String ALL_OFF = "o";
	
	// Max devices per room. + 3 for Moods, + 1 for All Off
	private static final int NUM_ITEMS_PER_ROOM = 6 + 3 + 1;
	/**
	 * Each room owns ten consecutive slots in deviceNames and deviceStatuses: indices 0-5 are
	 * devices, 6-8 moods and 9 all off, so room r starts at r * 10.
	 */
	private static final int NUM_DEVICES = 6;
	private static final int NUM_MOODS = 4;
	private static final int NUM_ROOMS = 8;
	public static final int MAX_ROOMS = 15;
	
	/**
	 * 8 rooms times 10 slots gives 80, the length buildData gives deviceNames and deviceStatuses.
	 */
	private static final int TOTAL_ITEMS = NUM_ROOMS * NUM_ITEMS_PER_ROOM;
	

	public static final int MAX_DEVICES = 16;
	
	/**
	 * Positions in the flat settings array. buildData fills all eight; parseXML applies only
	 * positions 0 to 5 to Home.
	 */
	public static final int EMAIL_SETTING = 0;
	public static final int PIN_SETTING = 1;
	public static final int COST_SETTING = 2;
	public static final int LATLONG_SETTING = 3;
	public static final int TIME_ZONE_SETTING = 4;
	public static final int MAC_SETTING = 5;
	public static final int WIFI_PIN_SETTING = 6;
	public static final int TEMP_EMAIL_SETTING = 7;
	
	
	/**
	 * Event name to its list of action strings. parseXML fills it as a LinkedHashMap so document
	 * order is kept; buildData uses a HashMap.
	 */
	private static Map<String, List<String>> sequences;
	/**
	 * One string list per timer. buildData stores label, schedule, command, end and active flag in
	 * that order, and getTimers reads positions 2 and 4.
	 */
	private static ArrayList<List<String>> timers;
	/**
	 * Filled only by buildData and read by the *ToArray writers while the XML is produced.
	 */
	public static String[] rooms = null;
	public static String[] deviceNames = null;
	public static String[] deviceStatuses = null;
	public static String[] roomStatuses = null;
	public static String[] settings = null;
	
	private static boolean foreignCharacterMessage;
	
	/**
	 * Raw text lists for every top-level key that parseXML has no dedicated branch for, such as
	 * rooms, roomStatus, deviceNames, deviceStatus and settings.
	 */
	private static Map<String, List<String>> config;


	public static void loadHomeData(Context context, String data) {

		// Some stored XML has the DOCTYPE identifiers run together without quotes,
		// so split them back apart before parsing.

		String hack = data.replace("ENhttp", "EN\" \"http");

		parseXML(context, hack);
	}


	/**
	 * Returns the raw "settings" list from the last parse. It is null if that key was absent, and
	 * the call throws if parseXML has never run.
	 */
	public static List<String> getSettings() {
		return config.get("settings");
	}

	/**
	 * Rebuilds LTimer objects from the stored timer lists. Each list needs at least three entries
	 * because position 2 is the command. A list with four or fewer entries has no flag at position
	 * 4 and is treated as active.
	 */
	public static ArrayList<LTimer> getTimers() {

		ArrayList<LTimer> ltimers = new ArrayList<LTimer>();

		if (timers == null) {
			return ltimers;
		}

		for (int i = 0; i < timers.size(); i++) {
			List<String> lst = timers.get(i);

			String cmd = lst.get(2);

			boolean active = true;
			if (lst.size() > 4){
				active = lst.get(4).equals("true");
			}

			LTimer ltimer = new LTimer(cmd, active);

			if (ltimer == null) {
				Log.d("getTimers: Null timer");
			} else {
				ltimers.add(ltimer);
			}
		}

		return ltimers;
	}

	/**
	 * Makes a Zone for every room whose status is "A", using the list index as the zone id. For
	 * example, rooms [Kitchen, Hall] with statuses [A, I] yield only Kitchen with id 0. Rooms past
	 * the end of roomStatus are ignored, and an empty list comes back when either key is missing.
	 */
	public static ArrayList<Zone> getZones() {

		List<String> rooms = config.get("rooms");
		List<String> roomStatus = config.get("roomStatus");
		
		ArrayList<Zone> zones = new ArrayList<Zone>();

		if (rooms == null || roomStatus == null) {
			return zones;
		}

		for (int i = 0; i < rooms.size(); i++) {

			if (roomStatus.size() > i) {

				if (roomStatus.get(i).equals("A")) {

					// A zone Home already has under this id is skipped and is left out of the
					// returned list, so it is not created twice.
					if (Home.getZoneById(i) != null) {
						continue;
					}

					Zone zone = new Zone(rooms.get(i), i);

					loadDevicesForZone(zone);

					zones.add(zone);
				}
			}
		}

		return zones;
	}

	/**
	 * Reads the zone's ten-slot block. Zone id 2 gives offset 20 and slots 20 to 29. Both config
	 * lists must have at least offset + 10 entries, or get throws.
	 */
	private static void loadDevicesForZone(Zone zone) {

		List<String> deviceNames = config.get("deviceNames");
		List<String> deviceStatuses = config.get("deviceStatus");

		int deviceOffset = zone.getId() * NUM_ITEMS_PER_ROOM;

		for (int i = deviceOffset; i < (deviceOffset + NUM_ITEMS_PER_ROOM); i++) {

			String deviceStatus = deviceStatuses.get(i);

			// All-off, empty-device and empty-mood slots produce no Device, so only real devices
			// and moods are added.
			if (deviceStatus.equals("o")) {
				continue;
			}

			if (deviceStatus.equals("I")) {
				continue;
			}

			if (deviceStatus.equals("m")) {
				continue;
			}

			String name = deviceNames.get(i);

			Device device;

			// A mood slot's index is counted from the first mood slot: slot 26 in zone 2 gives 26
			// - 20 - 6 = 0. Any other status becomes a plain device whose id is its slot within
			// the room.
			if (deviceStatus.equals(XMLConfig.MOOD)) {
				Mood mood = new Mood(i - deviceOffset - NUM_DEVICES, name, zone);
				// The listing position is the number of devices already in the zone, so moods are
				// placed after the device slots added before them.
				mood.setListingPosition(zone.getDevices().size());
				device = new Device(mood);
			} else {
				device = new Device(name, i - deviceOffset, RemoteSettings.translateXmlDeviceType(deviceStatus), 0, 0, true);
			}

			device.setZone(zone);

			zone.addDevice(device);
		}
	}

	/**
	 * Turns each stored sequence into an Event. Actions whose init flag is false are dropped. The
	 * arrive-home and leave-home sequences, matched by their localised names, get ids 0 and 1.
	 * Every other sequence gets an id counting up from 2 in map iteration order, so after a parse
	 * the ids follow document order. sequences must already be filled by parseXML or buildData.
	 */
	public static ArrayList<Event> getEvents() {

		ArrayList<Event> events = new ArrayList<Event>();

		int id = 2;

		for (String key : sequences.keySet()) {

			List<String> actionStrings = sequences.get(key);

			ArrayList<Action> actions = new ArrayList<Action>(actionStrings.size());

			for (String actionString : actionStrings) {

				Action action = new Action(actionString);

				if (action.init) {
					actions.add(action);
				}
			}

			int eventId;

			if (key.equals(Home.getString(R.string.arrive_home))) {
				eventId = 0;
			} else if (key.equals(Home.getString(R.string.leave_home))) {
				eventId = 1;
			} else {
				eventId = id++;
			}

			Event event = new Event(key, actions);
			event.setId(eventId);

			events.add(event);
		}

		return events;
	}

	/**
	 * buildData must run first because every *ToArray writer below reads the static arrays it
	 * fills. The keys are written in a fixed order, and parseXML relies on rooms, deviceNames and
	 * deviceStatus coming before settingsv2.
	 */
	public static String homeDataToXMLString( Context context )	{
		buildData();

		XmlSerializer serializer = Xml.newSerializer();
		// Writer to catch the XML file.
		final StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);

			// Setting up the start of the document.
			serializer.startDocument("UTF-8", true);
			serializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true );

			// Content of XML.
			serializer.startTag("", "plist");
			serializer.attribute("", "version", "1.0");
			serializer.startTag("", "dict");
			// These objects are populated by the buildData() call above
			addKeyText(serializer, "deviceNames"); devicesToArray(serializer);

			addKeyText(serializer, "deviceStatus"); devicesStatesToArray(serializer);

			addKeyText(serializer, "roomStatus"); roomStatusToArray(serializer);

			addKeyText(serializer, "rooms"); roomsToArray(serializer);

			addKeyText(serializer, "sequences"); sequencesToArray(serializer);

			addKeyText(serializer, "settings"); settingsToArray(serializer);

			addKeyText(serializer, "timers"); timersToArray(serializer);
			// Flushes what has been written so far into the StringWriter, so the length check
			// below measures real output.
			serializer.flush();

			addHeatingDevices(serializer, context);
			settingsToDictionary( context, serializer );

			// When the text so far is under 5000 characters, a padding key with thirty filler
			// strings is appended before the closing tags.
			if (writer.toString().length() < 5000) {
				// Pad the output when it is short
				addKeyText(serializer, "padding"); paddingToArray(serializer);
			}
			
			// End of XML.
			serializer.endTag("", "dict");
			serializer.endTag("", "plist");

			serializer.endDocument();

			// Accented letters are turned into numeric character references only after
			// serialising, so the inserted '&' is not escaped again.
			return localise(writer.toString());

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while writing is rethrown unchecked, so callers get a RuntimeException
			// instead of a partial document.
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Writes two arrays, syncHeatingAreas and syncHeatingProfiles, visiting the thermostats in the
	 * same order both times. Each thermostat gets a plan offset seven higher than the previous one
	 * (0, 7, 14, ...), and the offset is reset between the arrays so areas and profiles line up.
	 * Every device of the thermostatic type is cast to ThermostatDevice.
	 */
	private static void addHeatingDevices(XmlSerializer serializer, Context context) throws Exception {
		
		List<com.mimeren.lightwaverf.container.Device> thermostats = LightWaveApp.getInstance(context).getDevicesByType(com.mimeren.lightwaverf.container.Device.TYPE_THERMOSTATIC);
		String areasKey = "syncHeatingAreas";
		String profilesKey = "syncHeatingProfiles";
		int planOffset = 0;
		
		// syncHeatingAreas
		
		addTag(serializer, "key", areasKey);
		// With no content, addTag leaves the array element open; the endTag after the loop closes
		// it.
		addTag(serializer, "array");
		
		for (com.mimeren.lightwaverf.container.Device t : thermostats) {
			((ThermostatDevice) t).writePlist(serializer, planOffset);
			planOffset += 7;
		}
		
		serializer.endTag(null, "array");
		
		// syncHeatingProfiles
		
		addTag(serializer, "key", profilesKey);
		addTag(serializer, "array");
		
		planOffset = 0;
		
		for (com.mimeren.lightwaverf.container.Device t : thermostats) {
			((ThermostatDevice) t).writeProfilesAsPlist(serializer, planOffset);
			planOffset += 7;
		}
		
		serializer.endTag(null, "array");
	}
	
	/**
	 * Opens the element and leaves it open, so the caller must close it with endTag after writing
	 * the children.
	 */
	public static void addTag(XmlSerializer serializer, String tag) throws IOException
	{	
		addTag(serializer, tag, null);
	}
	
	/**
	 * Booleans become an empty element named true or false, which is how parseXML reads the
	 * migrated flag back. Floats become real. Any other value is named after its lower-cased class
	 * name, so an Integer gives integer and a String gives string. A null value throws at
	 * getClass.
	 */
	public static void addKeyValuePair(XmlSerializer serializer, String key, Object value) throws IOException
	{
		addTag(serializer, "key", key);
		
		if (value instanceof Boolean)
		{
			serializer.startTag(null, String.valueOf(value));
			serializer.endTag(null, String.valueOf(value));
		}
		else if (value instanceof Float)
		{
			addTag(serializer, "real", String.valueOf(value));
		}
		else
		{
			addTag(serializer, value.getClass().getSimpleName().toLowerCase(), String.valueOf(value));
		}
	}
	
	/**
	 * The element is closed here only when content is non-empty; null or empty content leaves it
	 * open for nested children.
	 */
	public static void addTag(XmlSerializer serializer, String tag, String content) throws IOException
	{	
		serializer.startTag(null, tag);
		
		if (!TextUtils.isEmpty(content))
		{
			serializer.text(content);
			serializer.endTag(null, tag);
		}
	}

	/**
	 * Writes thirty string elements that all read "padding".
	 */
	private static void paddingToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		String key;
		serializer.startTag("", "array");
		for (int index = 0; index < 30; index++)
		{
			key = "padding";
			addTaggedText( serializer, "string", key);
		}
		serializer.endTag("", "array");
	}
	
	/**
	 * Writes the eight room statuses from buildData: "A" for a room with a zone and "I" otherwise.
	 */
	private static void roomStatusToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		String key;
		serializer.startTag("", "array");
		for (int index = 0; index < roomStatuses.length; index++)
		{
			key = roomStatuses[index];
			addTaggedText( serializer, "string", key);
		}
		serializer.endTag("", "array");
	}
	
	private static void roomsToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		String key;
		serializer.startTag("", "array");
		for (int index = 0; index < rooms.length; index++)
		{
			key = rooms[index];
			addTaggedText( serializer, "string", key);
		}
		serializer.endTag("", "array");
	}

	/**
	 * Each timer becomes a nested array whose strings keep the order buildData stored them in.
	 */
	private static void timersToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "array");
		
		
		for (int arrIndex = 0; arrIndex < timers.size(); arrIndex++)
		{
			serializer.startTag("", "array");
			List<String> timer = timers.get(arrIndex);

			// Add the timer items to the timer
			for (String timerItem : timer) {
				addTaggedText( serializer, "string", timerItem);
			}
			serializer.endTag("", "array");
		}
		
		serializer.endTag("", "array");
	}
	
	/**
	 * Writes all eight settings slots; a null slot is written as an empty string so positions are
	 * kept.
	 */
	private static void settingsToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
		String key;
		serializer.startTag("", "array");
		for (int index = 0; index < settings.length; index++)
		{
			key = settings[index];
			if(key == null){
				key = "";
			}
			addTaggedText( serializer, "string", key);
		}
		serializer.endTag("", "array");
	}

	/**
	 * Writes the settingsv2 dictionary: version, imp_kwh, name, ssid, then one dict per zone in
	 * Home order. Zone ids are written one-based, so zone 0 becomes aId 1, and parseXML subtracts
	 * one again.
	 */
	private static void settingsToDictionary( Context context, XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
		addKeyText( serializer, "settingsv2");
		serializer.startTag("", "dict");
		
		
		addKeyText( serializer, "version");
		addTaggedText(serializer, "string", Home.getVersionString(context));
		
		addKeyText( serializer, "imp_kwh");
		addTaggedText(serializer, "integer", Home.getImpKwh());
		
		addKeyText( serializer, "name");
		addTaggedText(serializer, "string", Home.getName());
		
		addKeyText( serializer, "ssid");
		addTaggedText(serializer, "string", Home.getSSID());

		addKeyText( serializer, "zonesDisplayOrderById");

		serializer.startTag("", "array");

		for (Zone zone : Home.getZones()) {

			serializer.startTag("", "dict");

			addKeyText( serializer, "aId");
			addTaggedText(serializer, "integer", zone.getId() + 1);

			addKeyText( serializer, "bName");
			addTaggedText(serializer, "string", zone.getName());

			// A zone with more than six devices, or with an id of 8 or more, does not fit the
			// fixed 8-room by 6-device arrays. It gets a full devices list with id, name and type,
			// which ParseDevicesXML reads back. Other zones only get a display order that points
			// into the fixed slots.
			if (zone.getDevices().size() > NUM_DEVICES || zone.getId() >= NUM_ROOMS) {

				addKeyText(serializer, "devices");

				serializer.startTag("", "array");

				for (Device device : zone.getDevices()) {

					if (device == null) {
						continue;
					}

					serializer.startTag("", "dict");

					addKeyText(serializer, "id");
					if(device.isMood())
					{
						// Moods are identified by their mood id, plain devices by their device id,
						// both one-based.
						addTaggedText(serializer, "integer", device.getMood().getId() + 1);
					} else {
						addTaggedText(serializer, "integer", device.getId() + 1);
					}

					addKeyText(serializer, "name");
					addTaggedText(serializer, "string", device.getName());

					addKeyText(serializer, "type");
					addTaggedText(serializer, "string", RemoteSettings.toXmlType(device.getType()));

					serializer.endTag("", "dict");
				}

				serializer.endTag("", "array");

			} else {

				addKeyText(serializer, "deviceDisplayOrderById");

				serializer.startTag("", "array");

				for (Device device : zone.getDevices()) {

					// Each device is written as a type string followed by its one-based id;
					// orderDevicesForZone reads these two at a time.
					if (device.isMood()) {
						addTaggedText(serializer, "string", "mood");
						addTaggedText(serializer, "integer", device.getMood().getId() + 1);
					} else {
						addTaggedText(serializer, "string", "device");
						addTaggedText(serializer, "integer", device.getId() + 1);
					}
				}

				serializer.endTag("", "array");
			}

			serializer.endTag("", "dict");
		}

		serializer.endTag("", "array");
		
		serializer.endTag("", "dict");
	}

	/**
	 * Each event becomes an inner array whose first string is the event name, followed by its
	 * action strings. Every name Home returns must have a sequences entry from buildData,
	 * otherwise the inner loop throws.
	 */
	private static void sequencesToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "array");

		for (String eventName : Home.getEventNames()) {
			Log.d("sequencesToArray " + eventName);
			serializer.startTag("", "array");
			addTaggedText( serializer, "string", eventName);
			List<String> actions = sequences.get(eventName);
			for (String action : actions) {
				addTaggedText( serializer, "string", action);
			}
			serializer.endTag("", "array");
		}
		
		
		serializer.endTag("", "array");
	}

	/**
	 * Writes all 80 slot names; a null slot, such as a device slot holding a mood-type device, is
	 * written as an empty string.
	 */
	private static void devicesToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		String key;
		serializer.startTag("", "array");
		for (int index = 0; index < deviceNames.length; index++)
		{
			key = deviceNames[index];
			if(key == null){
				key = "";
			}
			addTaggedText( serializer, "string", key);
		}
		serializer.endTag("", "array");
	}

	/**
	 * Writes all 80 slot statuses; slots buildData never set keep the "I" it filled in.
	 */
	private static void devicesStatesToArray( XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException	{
		String key;
		serializer.startTag("", "array");
		for (int index = 0; index < deviceStatuses.length; index++)
		{
			key = deviceStatuses[index];
			addTaggedText( serializer, "string", key);
		}
		serializer.endTag("", "array");
	}
	
	private static void addKeyText (XmlSerializer serializer, String tagged)
			throws IOException {
		addTaggedText( serializer, "key", tagged );
	}


	/**
	 * A null value gives an empty element. Unlike addTag, the element is always closed.
	 */
	private static void addTaggedText( XmlSerializer serializer, String tag, String tagged )
			throws IOException {
		String text;
		if (tagged == null)
			text = "";
		else
			text = tagged;
		serializer.startTag( "", tag );
		serializer.text( text );
		serializer.endTag("", tag );
	}

	/**
	 * Writes the number in decimal, for example 7 as "7".
	 */
	private static void addTaggedText( XmlSerializer serializer, String tag, int tagged )
			throws IOException {
		serializer.startTag( "", tag );
		serializer.text( String.format("%d", tagged) );
		serializer.endTag("", tag );
	}


	/**
	 * Replaces each listed accented Latin letter with its decimal numeric character reference, for
	 * example "é" becomes "&#233;", whose number is the letter's Unicode code point. Each pattern
	 * is a one-character class, so it matches only that literal letter. Letters not listed pass
	 * through unchanged.
	 */
	private static String localise(String writerToString) {
		String strResult = writerToString.replaceAll("[Å]", "&#197;");
		strResult = strResult.replaceAll("[å]", "&#229;");
		strResult = strResult.replaceAll("[Á]", "&#193;");
		strResult = strResult.replaceAll("[É]", "&#201;");
		strResult = strResult.replaceAll("[Í]", "&#205;");
		strResult = strResult.replaceAll("[Ó]", "&#211;");
		strResult = strResult.replaceAll("[Ú]", "&#218;");
		strResult = strResult.replaceAll("[Ý]", "&#221;");
		strResult = strResult.replaceAll("[á]", "&#225;");
		strResult = strResult.replaceAll("[é]", "&#233;");
		strResult = strResult.replaceAll("[í]", "&#237;");
		strResult = strResult.replaceAll("[ó]", "&#243;");
		strResult = strResult.replaceAll("[ú]", "&#250;");
		strResult = strResult.replaceAll("[ý]", "&#253;");
		strResult = strResult.replaceAll("[Ä]", "&#196;");
		strResult = strResult.replaceAll("[Ë]", "&#203;");
		strResult = strResult.replaceAll("[Ï]", "&#207;");
		strResult = strResult.replaceAll("[Ö]", "&#214;");
		strResult = strResult.replaceAll("[Ü]", "&#220;");
		strResult = strResult.replaceAll("[Ÿ]", "&#376;");
		strResult = strResult.replaceAll("[ä]", "&#228;");
		strResult = strResult.replaceAll("[ë]", "&#235;");
		strResult = strResult.replaceAll("[ï]", "&#239;");
		strResult = strResult.replaceAll("[ö]", "&#246;");
		strResult = strResult.replaceAll("[ü]", "&#252;");
		strResult = strResult.replaceAll("[ÿ]", "&#255;");
		strResult = strResult.replaceAll("[À]", "&#192;");
		strResult = strResult.replaceAll("[È]", "&#200;");
		strResult = strResult.replaceAll("[Ì]", "&#204;");
		strResult = strResult.replaceAll("[Ò]", "&#210;");
		strResult = strResult.replaceAll("[Ù]", "&#217;");
		strResult = strResult.replaceAll("[à]", "&#224;");
		strResult = strResult.replaceAll("[è]", "&#232;");
		strResult = strResult.replaceAll("[ì]", "&#236;");
		strResult = strResult.replaceAll("[ò]", "&#242;");
		strResult = strResult.replaceAll("[ù]", "&#249;");
		strResult = strResult.replaceAll("[Â]", "&#194;");
		strResult = strResult.replaceAll("[Ê]", "&#202;");
		strResult = strResult.replaceAll("[Î]", "&#206;");
		strResult = strResult.replaceAll("[Ô]", "&#212;");
		strResult = strResult.replaceAll("[Û]", "&#219;");
		strResult = strResult.replaceAll("[â]", "&#226;");
		strResult = strResult.replaceAll("[ê]", "&#234;");
		strResult = strResult.replaceAll("[î]", "&#238;");
		strResult = strResult.replaceAll("[ô]", "&#244;");
		strResult = strResult.replaceAll("[û]", "&#251;");
		// ae & oe
		strResult = strResult.replaceAll("[Æ]", "&#198;");
		strResult = strResult.replaceAll("[æ]", "&#230;");
		strResult = strResult.replaceAll("[Ø]", "&#216;");
		strResult = strResult.replaceAll("[ø]", "&#248;");

		return strResult;
	}

	/**
	 * Rebuilds every static array, map and list from Home, replacing whatever an earlier parse or
	 * build left there.
	 */
	public static void buildData()
	{
		sequences = new HashMap<String, List<String>>();
		timers = new ArrayList<List<String>>();
		
		rooms = new String[NUM_ROOMS];
		roomStatuses = new String[NUM_ROOMS];
		deviceStatuses = new String[NUM_ITEMS_PER_ROOM * NUM_ROOMS];
		deviceNames = new String[NUM_ITEMS_PER_ROOM * NUM_ROOMS];
		foreignCharacterMessage = false;
		
		// Every status starts as "I", so any slot the loop below skips still reads as an empty
		// device.
		Arrays.fill(deviceStatuses, "I");
		
		for (int i = 0; i < rooms.length; i++){

			String roomStatus = "I";

			Zone zone = Home.getZoneById(i);

			int deviceOffset = i * NUM_ITEMS_PER_ROOM;
	
			if (zone != null){

				rooms[i] = zone.getName();
	
				roomStatus = "A";

				List<Device> devices = new ArrayList<Device>(NUM_MOODS);

				for (int j = 0; j < NUM_DEVICES; j++) {

					Device device = zone.getDeviceById(j);

					if (device == null) {

						// A missing device gets a localised placeholder name such as "Device 3",
						// and its status stays "I".
						deviceNames[deviceOffset + j] = Home.getString(R.string.device) + " " + (j + 1);

						continue;
					}

					// A mood-type device in a device slot is skipped. Its name stays null and is
					// later written as an empty string.
					if ("mood".equals(device.getType())) {
						continue;
					}

					deviceNames[deviceOffset + j] = device.getName();
					deviceStatuses[deviceOffset + j] = RemoteSettings.toXmlType(device.getType());
				}

				// Moods

				int moodOffset = deviceOffset + NUM_DEVICES;

				// Fills the three mood slots. For room 1, moodOffset is 10 + 6 = 16, so the slots
				// are 16 to 18. A real mood is marked "M" and a missing one "m" with a placeholder
				// name.
				for (int j = 0; j < 3; j++) {

					Mood mood = zone.getMoodById(j);

					if (mood != null) {
						deviceNames[moodOffset + j] = mood.getName();
						deviceStatuses[moodOffset + j] = MOOD;
					} else {
						deviceNames[moodOffset + j] = Home.getString(R.string.mood) + " " + (j + 1);
						deviceStatuses[moodOffset + j] = MOOD.toLowerCase();
					}
				}

				// All Off

				deviceNames[deviceOffset + NUM_ITEMS_PER_ROOM - 1] = Home.getString(R.string.all_off);
				// The last slot of each room, 19 for room 1, is always the all-off entry.
				deviceStatuses[deviceOffset + NUM_ITEMS_PER_ROOM - 1] = ALL_OFF;


			} else {

				// A room with no zone gets the placeholder name "Room N", status "I", and a full
				// block of empty devices, empty moods and an all-off slot. Only zone ids 0 to 7
				// are covered here; other zones reach the XML only through settingsv2.
				rooms[i] = "Room " + (i + 1);

				for (int j = 0; j < NUM_ITEMS_PER_ROOM; j++) {

					if (j < NUM_DEVICES) {
						deviceNames[deviceOffset + j] = Home.getString(R.string.device) + " " + (j + 1);
						deviceStatuses[deviceOffset + j] = "I";
					} else if (j < NUM_DEVICES + 3){
						deviceNames[deviceOffset + j] = Home.getString(R.string.mood) + " " + (j - NUM_DEVICES + 1);
						deviceStatuses[deviceOffset + j] = "m";
					} else {
						deviceNames[deviceOffset + j] = Home.getString(R.string.all_off);
						deviceStatuses[deviceOffset + j] = ALL_OFF;
					}
				}
			}

			roomStatuses[i] = roomStatus;
		}

		for (Event event : Home.getEvents()) {
			Log.d("buildData adding event " + event.getName());
			ArrayList<String> actions = new ArrayList<String>();
			for (Action action : event.getActions()) {
				String command = action.getCommand();
				// Stored commands always start with '!'. An empty command throws at charAt(0).
				// After the angle brackets are replaced, the delay is appended after a comma, so
				// command "R1D1F1" with delay 5 becomes "!R1D1F1,5".
				if (command.charAt(0) != '!') {
					command = "!" + command;
				}
				command = command.replace("<", "&lt;");
				command = command.replace(">", "&gt;");
				command = command + "," + action.getDelay();

				actions.add(command);
			}
			sequences.put(event.getName(), actions);
		}

		for (LTimer timer : Home.getTimers()) {

			ArrayList<String> t = new ArrayList<String>();

			// The fourth entry is the timer's end: the localised one-shot label, "end_date time"
			// when an end date is set, or the localised forever label.
			t.add(timer.getName() + " " + timer.getActionString());
			t.add(timer.getWhen());
			t.add(timer.getCommand());

			if (timer.isOneShot()){
				t.add(Home.getString(R.string.one_shot));
			} else {
				if (timer.end_date != null && !timer.end_date.equals("")){
					t.add(String.format("%s %s", timer.end_date, timer.time));
				} else {
					t.add(Home.getString(R.string.forever));
				}
			}

			t.add(timer.active ? "true" : "false");

			timers.add(t);
		}

		// Slots are indexed by the *_SETTING constants. The temporary email slot holds the email
		// and password joined with nothing between them. Location is stored as "city, country|lat,
		// lon".
		settings = new String[8];
		settings[TEMP_EMAIL_SETTING] = Home.getEmail() + Home.getPassword();
		settings[WIFI_PIN_SETTING] = "9999";
		settings[MAC_SETTING] = Home.getMac();
		settings[LATLONG_SETTING] = Home.getCity() + ", " + Home.getCountry() + "|" + Home.getLat() + ", " + Home.getLon();
		settings[COST_SETTING] = "" +Home.getElecRate();
		settings[PIN_SETTING] = Home.getPassword();
		settings[EMAIL_SETTING] = Home.getEmail();
		settings[TIME_ZONE_SETTING] = Home.getTimeZone();

	}
	
	// This is the parser section
	
	public static void parseXML( Context context, String xml)
	{
		// Fresh collections mean a parse fully replaces earlier data. If the parse fails below,
		// config stays an empty map, so getSettings then returns null.
		config = new HashMap<String, List<String>>();
		sequences = new LinkedHashMap<String, List<String>>();
		timers = new ArrayList<List<String>>();

		// There is a little 'clean up' to make the parser easier. Removes the white space
		// between two tags
		xml = xml.replaceAll("\\>[\\s]+\\<", "><");
		// Drop anything before the first '<'; with none, nothing is left and the parse fails.
		while ( xml.length() > 0 && !(xml.charAt(0) == '<'))
			xml = xml.substring( 1 );

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setIgnoringElementContentWhitespace(true);
		// Entity references are not expanded and external entities are not fetched. If a parser
		// rejects a feature, parsing still continues.
		dbFactory.setExpandEntityReferences(false);
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not every parser supports these features
		}
		DocumentBuilder db;
		try {
			db = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}
		Document doc;
		try {
			// The text is encoded with the platform default charset. On any parse error the method
			// returns early, before Home is touched.
			doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
			if (doc == null){
				return;
			}
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (java.lang.StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			return;
		}

		// Defaults, overwritten if the 'settingsv2' dictionary is present
		Home.setName( "", false);
		Home.setImpKwh( 500, false );
		Home.setSSID( "", false );

		// The root dictionary holds alternating key nodes and value nodes.
		// So to read a setting, take the stored key and read the node
		// that follows it to get the array.

		// find the '<dict' element
		Element dicts = doc.getDocumentElement();
		// The root is the plist element; its first child is the top-level dict, whose children
		// alternate between key and value.
		NodeList dictsChildren = dicts.getChildNodes();
		NodeList dictChildren = dictsChildren.item(0).getChildNodes();

		// Start to step over each of the 'dictionary' elements that are
		// under the master '<dict' node. so we step over each key element
		// and sub arrays or other, until we reach length ( total number )

		for (int dictIndex = 0; dictIndex < dictChildren.getLength(); dictIndex = dictIndex + 2)
		{
			// Read the contents of the node, being a '<key></key>' object.
	    	// get the content of the <key> line.
	    	// This will contain the key name of the document's content
			Node keyNode =  dictChildren.item(dictIndex);
	    	String keyName = keyNode.getTextContent();

			// read the following line, being the <next Sibling> to the node
			Node contentNode = keyNode.getNextSibling();

			// Nested IF statements determines which branch the parser will go

			if( "sequences".equals(keyName))
			{
				// Each inner array holds the sequence name first and its action strings after it.
				// If a name appears twice, the later list replaces the earlier one.
				NodeList sequenceList = contentNode.getChildNodes();

				// contentNode will contain an array of nodes in the form:
		    	// <array>
		    	//   <array>
		    	//   <string>
		    	// Thus get all the inner array node's children - which are the
		    	// lines above to read and process.
		    	for ( int sequenceArrayIndex = 0; sequenceArrayIndex < sequenceList.getLength(); sequenceArrayIndex++)
				{
					// [sequenceArrayIndex] will contain the actual list of strings
					// make a nodelist to parse.
					NodeList stringsList = sequenceList.item(sequenceArrayIndex).getChildNodes();
					// get the first node with the name of the 'action sequence'
					Node actionKeyNode = stringsList.item(0);

					// An empty inner array has no name node and is skipped.
					if (actionKeyNode != null)
					{
						String sequenceName = actionKeyNode.getTextContent();
						// Start with the 1st node in the array - skips the
						// inital key/value pair first load
						List<String> actionsStrings = new ArrayList<String>();
						// Step over all the key content's and child settings
						for (int actionListIndex = 1; actionListIndex < stringsList.getLength(); actionListIndex++)
						{
							Node actionStringNode = stringsList.item(actionListIndex);
							actionsStrings.add(actionStringNode.getTextContent() );
						}

						sequences.put(sequenceName, actionsStrings);
					}
				}
			}
			else if (keyName.equals("timers"))
			{

				// Each inner array's strings are kept in document order; getTimers later reads
				// them by position.
				NodeList timerTree = contentNode.getChildNodes();
				for( int treeIndex = 0; treeIndex < timerTree.getLength(); treeIndex++)
				{
					NodeList timerBranch = timerTree.item(treeIndex).getChildNodes();

					List<String> options  = new ArrayList<String>();

					for (int branchIndex = 0; branchIndex < timerBranch.getLength(); branchIndex++)
					{
						Node treeBranch = timerBranch.item(branchIndex);
						// Set the variable to store the xml text node.
						String optionName = treeBranch.getTextContent();

						options.add(optionName);
					}

					timers.add(options);
				}

			} else if (keyName.equals("syncHeatingAreas"))
			{
				// Replaces every thermostatic device in the app with the thermostats listed here.
				NodeList profiles = contentNode.getChildNodes();
				
				List<ThermostatDevice> devices = ThermostatDevice.fromPlist(profiles);
				LightWaveApp app = LightWaveApp.getInstance(context);
				
				app.clearDevicesByType(com.mimeren.lightwaverf.container.Device.TYPE_THERMOSTATIC);
				for (ThermostatDevice device : devices)
				{
					app.addDevice(device);
				}
			
			} else if (keyName.equals("syncHeatingProfiles"))
			{
				// Needs syncHeatingAreas to be parsed first, since profiles attach to thermostats
				// already in the app; the writer puts areas first. A profile whose dict has no id
				// is ignored.
				LightWaveApp app = LightWaveApp.getInstance(context);
				NodeList profiles = contentNode.getChildNodes();
				int planNumber = -1;
				
				for (int i = 0; i < profiles.getLength(); i++)
				{
					Node item = profiles.item(i);
					
					int profileId = getIdForProfileNode(item);
						
					if (profileId != -1)
					{
						// We HAVE an ID, so search through all the thermostats / plans to see if this is associated with the device
						for (com.mimeren.lightwaverf.container.Device d : app.getDevicesByType(com.mimeren.lightwaverf.container.Device.TYPE_THERMOSTATIC)) {
							
							// The first thermostat whose plan list contains "p" plus the profile
							// id receives the profile, at that plan's index.
							planNumber = planNumberForDevice(d, profileId);
							
							if (planNumber != -1) {
								((ThermostatDevice) d).parsePlistProfiles(planNumber, item);
								break;
							}
						}
					}
				}
			}
			else if (keyName.equals("settingsv2"))
			{

				// Builds zones from the rooms, roomStatus and deviceNames lists already collected
				// in config. Those keys must come earlier in the document, and the writer puts
				// them first.
				Home.setZones(XMLConfig.getZones());

				NodeList settingsNode = contentNode.getChildNodes();

				for( int settingsIndex = 0; settingsIndex < settingsNode.getLength(); settingsIndex = settingsIndex + 2)
				{
					String confName = "", confContent = "";
					Node keyItem = settingsNode.item(settingsIndex) ;

					// Only key nodes start a pair; any other node at an even index is skipped.
					if ( keyItem.getNodeName().equals("key")){
						confName = keyItem.getTextContent();
						Node valueItem = keyItem.getNextSibling();
						confContent = valueItem.getTextContent();

						if (confName.equals("migrated")) {

							// The value is an empty element named true or false, so its node name
							// is parsed rather than its text.
							boolean migrated = Boolean.parseBoolean(keyItem.getNextSibling().getNodeName());

							Config.setAccountMigrated(context, migrated);

						} else if (confName.equals("name")) {
							Home.setName( confContent, false);
						} else if (confName.equals("imp_kwh")) {
							// A non-integer value throws NumberFormatException, which is not
							// caught here.
							Home.setImpKwh( Integer.parseInt( confContent ), false );
						}else if (confName.equals("ssid")) {
							Home.setSSID( confContent, false );
						} else if (confName.equals("zonesDisplayOrderById")) {

							ArrayList<Zone> zones = new ArrayList<Zone>();

							NodeList zonesNodes = keyItem.getNextSibling().getChildNodes();

							for (int zoneNodeIndex = 0; zoneNodeIndex < zonesNodes.getLength(); zoneNodeIndex++)
							{
								NodeList zoneDetailsNodes = zonesNodes.item(zoneNodeIndex).getChildNodes();

								int zoneId = -1;
								Zone zone = null;
								String zoneName = "";
								NodeList deviceNodes = null;

								// Zone entries are read as key/value pairs, and their order
								// matters. The writer puts aId before bName. For an unknown zone,
								// aId finds zoneName still empty and skips creation, so bName then
								// creates the zone with that id. Ids are one-based in the
								// document.
								for (int zoneDetailsIndex = 0; zoneDetailsIndex < zoneDetailsNodes.getLength(); zoneDetailsIndex+=2)
								{
									Node zoneKeyItem = zoneDetailsNodes.item(zoneDetailsIndex);

									if (!zoneKeyItem.getNodeName().equals("key")){
										continue;
									}

									String param = zoneKeyItem.getTextContent();

									if ( param.equals("aId")) {

										String value = zoneDetailsNodes.item(zoneDetailsIndex +1).getTextContent();

										zoneId = Integer.parseInt(value);

										zone = Home.getZoneById(zoneId - 1);

										if (zone == null) {

											if (zoneId == -1 || zoneName.equals("")) {
												continue;
											}

											zone = new Zone(zoneName, zoneId - 1);

											zones.add(zone);

										} else {

											zones.add(zone);
										}

									} else if ( param.equals("id")) {

										// An "id" key is handled like aId for a zone Home already
										// has. It also applies a display order that was read
										// earlier in the same dict.
										String value = zoneDetailsNodes.item(zoneDetailsIndex + 1).getTextContent();

										zoneId = Integer.parseInt(value);

										zone = Home.getZoneById(zoneId - 1);

										if (zone != null) {

											zones.add(zone);

											if (deviceNodes != null) {
												orderDevicesForZone(zone, deviceNodes);
											}
										}

									} else if (param.equals("bName")) {

										zoneName = zoneDetailsNodes.item(zoneDetailsIndex +1).getTextContent();

										if (zone == null) {

											zone = Home.getZoneNamed(zoneName);

											if (zone == null && zoneId != -1 && !zoneName.equals("")) {
												zone = new Zone(zoneName, zoneId - 1);
												zones.add(zone);
											}
										}

									} else if (param.equals("devices")) {

										// A full device list replaces the zone's devices, but only
										// if the zone is known by this point in the dict.
										Node deviceNode = zoneKeyItem.getNextSibling();

										if (zone != null) {
											ParseDevicesXML(zone, deviceNode);
										}

									} else if (param.equals("deviceDisplayOrderById")) {

										// The order list is kept, so an "id" key appearing later
										// in the dict can still apply it.
										deviceNodes = zoneDetailsNodes.item(zoneDetailsIndex + 1).getChildNodes();

										if (zone != null) {
											orderDevicesForZone(zone, deviceNodes);
										}
									}
								}
							}

							// Only the zones listed in zonesDisplayOrderById are passed on, in
							// document order.
							Home.setZones(zones);
						}
					}
				}

			} else {

			
				// Collect the other 'one level' Key content.
				NodeList settingsNode = contentNode.getChildNodes();
			
				// Collects each child's text under the key, for example the rooms, roomStatus,
				// deviceNames, deviceStatus, settings and padding lists.
				final int settingsMaxLen = settingsNode.getLength();
				List<String> settingsValues = new ArrayList<String>();
			
				for( int settingsItemIndex = 0; settingsItemIndex < settingsMaxLen; settingsItemIndex++)
				{
					Node settingsItem = settingsNode.item(settingsItemIndex);
					settingsValues.add(settingsItem.getTextContent());
				}
			
				config.put(keyName, settingsValues);
			}
		} // for

		// Populate the settings from the list, for the UI, like the timers.

		// find the <array> element
		List<String> settingsList = config.get("settings");
		int value = 0;
		
		for (String setting : settingsList) {
			// A list position selects the Home setter: 0 email, 1 password, 2 rate, 3 location, 4
			// time zone, 5 hub serial. Positions 6 and later are ignored.
			switch (value)
			{
				case EMAIL_SETTING:
					Home.setEmail(setting, false);
					break;
				case PIN_SETTING:
					Home.setPassword(setting, false);
					break;
				case COST_SETTING:
					Home.setElecRate(setting, false);
					break;
				case LATLONG_SETTING:
					Home.setLatLong(context, setting, false);
					break;
				case TIME_ZONE_SETTING:
					Home.setTimeZone( setting, false );
					break;
				case MAC_SETTING:
					Home.setHubSerial(setting, false);
					break;
			}
			value++;
		}
	}

	/**
	 * Scans the profile dict's key/value pairs for "id" and returns its value as an integer. It
	 * returns -1 when the node is null or has no id, so a profile id of -1 cannot be told apart
	 * from a missing one.
	 */
	private static int getIdForProfileNode(Node item)
	{
		if (item != null)
		{
			NodeList dictNodeChildren = item.getChildNodes();
			
			for (int i = 0; i < dictNodeChildren.getLength(); i+=2)
			{
				if (dictNodeChildren.item(i).getTextContent().equals("id"))
				{
					return Integer.valueOf(dictNodeChildren.item(i + 1).getTextContent());
				}
			}
		}

		return -1;
		
	}

	/**
	 * A device tag is either a list of plan names or a comma-separated string such as "p3,p5". The
	 * string is split once and stored back as a list. Profile id 5 against that tag gives index 1;
	 * -1 means no tag or no match.
	 */
	private static int planNumberForDevice(com.mimeren.lightwaverf.container.Device d, int profileId)
	{
		List<String> plans = null;
		
		Object tag = d.getTag();
		
		if (tag instanceof List) {
			plans = (List<String>) d.getTag();
		}
		else if (tag instanceof String)
		{
			plans = Arrays.asList(TextUtils.split((String) d.getTag(), ","));
			d.setTag(plans);
		}
		
		return (plans != null) ? plans.indexOf("p" + profileId) : -1;
		
	}
	
	/**
	 * Reads type/id pairs with one-based ids, so ["device", 2, "mood", 1] yields device 1 and then
	 * mood 0. Devices that are not listed are left out of the list passed to setDevices.
	 */
	private static void orderDevicesForZone(Zone zone, NodeList deviceNodes) {

		ArrayList<Device> orderedDevices = new ArrayList<Device>();

		for (int i = 0; i < deviceNodes.getLength(); i += 2) {

			Device device = null;

			String type = deviceNodes.item(i).getTextContent();

			int id = Integer.parseInt(deviceNodes.item(i + 1).getTextContent());

			if (type.equals("device")) {
				device = zone.getDeviceById(id - 1);
			} else if (type.equals("mood")) {
				device = zone.getDeviceByMoodId(id - 1);
			}

			// An id the zone lacks, or an unknown type, adds nothing.
			if (device != null) {
				orderedDevices.add(device);
			}
		}

		zone.setDevices(orderedDevices);
	}

	/**
	 * Each dict supplies id, name and type, and ids are one-based in the document. Type "M" makes
	 * a mood; any other type is translated into a device type. The name, type and id variables
	 * live outside the loop, so a key missing from one dict keeps the previous dict's value.
	 */
	private static void ParseDevicesXML(Zone zone, Node deviceNodeRef) {

		ArrayList<Device> devices = new ArrayList<Device>();

		Device device;
		String name = "";
		String type = "";
		int id = 0;

		if (zone == null) {
			return;
		}

		NodeList deviceNodes = deviceNodeRef.getChildNodes();

		for (int i = 0; i < deviceNodes.getLength(); i++) {

			NodeList deviceArrayNodes = deviceNodes.item(i).getChildNodes();

			for (int arrayNodesIndex = 0; arrayNodesIndex < deviceArrayNodes.getLength(); arrayNodesIndex += 2) {

				Node keyItem = deviceArrayNodes.item(arrayNodesIndex);

				if (!keyItem.getNodeName().equals("key")) {
					continue;
				}

				String param = keyItem.getTextContent();

				if (param.equals("id")) {

					String value = deviceArrayNodes.item(arrayNodesIndex + 1).getTextContent();

					id = Integer.parseInt(value);

				} else if (param.equals("name")) {

					name = deviceArrayNodes.item(arrayNodesIndex + 1).getTextContent();

				} else if (param.equals("type")) {

					type = deviceArrayNodes.item(arrayNodesIndex + 1).getTextContent();
				}
			}

			if (type.equals("M")) {
				Mood mood = new Mood(id - 1, name, zone);
				// The listing position is the zone's device count at this moment; the zone's
				// devices are replaced only after the loop.
				mood.setListingPosition(zone.getDevices().size());
				device = new Device(mood);
			} else {
				device = new Device(name, id - 1, RemoteSettings.translateXmlDeviceType(type), 0, 0, true);
			}
			device.setZone(zone);
			devices.add(device);
		}

		zone.setDevices(devices);
	}
}
