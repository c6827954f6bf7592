/*
 * Holds one heating schedule entry for a zone: start and end times as "HH:MM" strings, a
 * whole-degree temperature and a type code, defaulting to 06:00, 23:00 and 20. It round-trips
 * through JSON, turns its times into decimal hours and formats itself as a profile command string.
 * The id and end date are set only through setters, and neither toJSON nor the JSON constructor
 * carries them.
 */
package com.mimeren.lightwaverf.model;

import com.mimeren.lightwaverf.helpers.FormatHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
	
	public final static int WEEKDAY=0;
	public final static int WEEKEND=1;
	public final static int HOLIDAY=2;
	
	private int id; 
	
	private int zoneId;
	
	private String start = "06:00";
	private String end = "23:00";
	
	private String end_date;
	
	private int temp = 20;
	private int type;

	public void setId(int id) {
		this.id = id;
	}

	public void setZoneId(int zoneId) {
		this.zoneId = zoneId;
	}
	
	public Profile(int zoneId) {
		this.zoneId = zoneId;
	}

	public Profile() {
	}
	
	public Profile(JSONObject json) throws JSONException {
		this.start = json.getString("start");
		this.end = json.getString("end");
		this.temp = json.getInt("temp");
		this.zoneId = json.getInt("zoneId");
		this.type = json.getInt("type");
	}
	
	public void setStart(String start) {
		this.start = start;	
	}
	
	public void setEnd(String end) {
		this.end = end;
	}
	
	public void setEndDate(String end_date) {
		this.end_date = end_date;
	}
	
	public void setTemp(int temp) {
		this.temp = temp;		
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getZoneId() {
		return zoneId;
	}

	public String getStart() {
		return start;
	}

	/**
	 * Turns "HH:MM" into decimal hours, so "06:30" gives 6 + 30/60.0 = 6.5, and a null start gives
	 * 0. A value without a colon throws ArrayIndexOutOfBoundsException, and non-digits throw
	 * NumberFormatException.
	 */
	public double getStartTime() {
		if (start == null)
			return 0;
		String[] tokens = start.split(":");
		double startValue = Float.parseFloat(tokens[0]);
		int startMins = Integer.parseInt(tokens[1]);
		startValue += startMins/60.0;
		return startValue;	
	}

	/**
	 * Same conversion as getStartTime, applied to the end time, so "23:45" gives 23.75.
	 */
	public double getEndTime() {
		if (end == null)
			return 0;
		String[] tokens = end.split(":");
		double endValue = Float.parseFloat(tokens[0]);
		int endMins = Integer.parseInt(tokens[1]);
		endValue += endMins/60.0;
		return endValue;
	}
	
	public String getEnd() {
		return end;
	}

	public String getEndDate() {
		return end_date;
	}

	public int getTemp() {
		return temp;
	}

	public int getType() {
		return type;
	}

	/**
	 * Builds the profile command from the temperature and the
	 * start (S) and end (E) times.
	 */
	public String getCommand() {
		// With the defaults this yields "P20,S:06:00,E23:00", and %02d pads one-digit
		// temperatures, so 7 becomes "P07".
		return String.format("P%02d,S:%s,E%s", temp, start, end);
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject profileJson = new JSONObject();
		profileJson.put("start", start);
		profileJson.put("end", end);
		profileJson.put("temp", temp);
		profileJson.put("type", type);
		profileJson.put("zoneId", zoneId);
		return profileJson;
	}
	
	public String toString() {
		return String.format("id=%d, zoneId=%d, type=%d, temp=%s, start=%s, end=%s", id, zoneId, type, FormatHelper.formatTemperature(temp, true), start, end);
	}
}
