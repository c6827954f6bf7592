/*
 * Holds a mood's name, numeric id, owning Zone, pairing flag and list position, and writes them to
 * JSON. A Mood built from only a zone stands for that zone's all-off mood, with id 3 and a
 * localized name. setName removes every character that matches a regular expression read from
 * string resources.
 */
package com.mimeren.lightwaverf.model;

import com.mimeren.lightwaverf.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Mood {

    private String name;
    private int id = 0;
    private Zone zone;
    private boolean allOff = false;
    private boolean paired = true;
    private int listingPosition;

    /**
     * Leaves zone null, so getZoneId returns -1 until setZone is called.
     */
    public Mood(int id, String moodName, int listingPosition) {
        this.id = id;
        this.name = moodName;
        this.listingPosition = listingPosition;
    }

    /**
     * listingPosition keeps its default of 0 with this constructor.
     */
    public Mood(int id, String moodName, Zone zone) {
        this.id = id;
        this.zone = zone;
        this.name = moodName;
    }

    public Mood(Zone zone) {
        this.name = Home.getString(R.string.all_off);
        this.allOff = true;
        this.zone = zone;
        this.paired = true;
        this.id = 3;
    }

    public boolean isAllOff() {
        return allOff;
    }

    public void setAllOff(boolean allOff) {
        this.allOff = allOff;
    }

    public int getListingPosition() {
        return listingPosition;
    }

    public void setListingPosition(int listingPosition) {
        this.listingPosition = listingPosition;
    }

    public void setName(String name) {
        this.name = name.replaceAll(Home.getString(R.string.legal_characters), "");
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    public Zone getZone() {
        return zone;
    }

    /**
     * @return -1 if zone not set else the zone's id
     */
    public int getZoneId() {
        return (zone == null) ? -1 : zone.getId();
    }

    // no-op
    public void trigger() {
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    /**
     * The allOff and paired keys are written, as 1, only when they are true; the zone is not
     * written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonMood = new JSONObject();
        jsonMood.put("name", name);
        jsonMood.put("id", id);

        jsonMood.put("listingPosition", listingPosition);
        if (allOff)
            jsonMood.put("allOff", 1);

        if (paired)
            jsonMood.put("paired", 1);

        return jsonMood;
    }

    public String toString() {
        // Ids are shown one higher than stored, so id 0 prints as id:1 and a missing zone (-1)
        // prints as zoneId:0.
        String str = name + " id:" + (id + 1) + " zoneId:" + (getZoneId() + 1);
        str = str + " allOff:" + allOff + " paired:" + paired;
        str = str + " listingPosition:" + listingPosition;
        return str;
    }
}
