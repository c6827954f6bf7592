package com.mimeren.lightwaverf.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored login with its house: settings holds the whole house JSON, or null when not yet known.
 * Accounts are told apart by email.
 */
public class Account {

    private String email;
    private String password;
    private String settings;

    public Account(String email, String password, String settings) {
        this.email = email;
        this.password = password;
        this.settings = settings;
    }

    /**
     * Reads the form written by toJSON. A missing key gives null.
     */
    public Account(JSONObject json) throws JSONException {
        this(json.optString("email", null), json.optString("password", null), json.optString("settings", null));
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("password", password);
        json.put("settings", settings);
        return json;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    /**
     * The house name, config.name in the settings JSON; null when there are no settings or no name.
     */
    public String getName() {
        if (settings == null) {
            return null;
        }
        try {
            JSONObject config = new JSONObject(settings).optJSONObject("config");
            return (config == null) ? null : config.optString("name", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
