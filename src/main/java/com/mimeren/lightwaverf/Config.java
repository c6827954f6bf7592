package com.mimeren.lightwaverf;

import android.content.Context;

import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.util.BaseConfig;
import com.google.gson.Gson;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed access to stored preferences. Each key has a default, which is returned when nothing has
 * been saved under that key.
 */
public class Config extends BaseConfig {
    public static final String SHOW_TIPS_KEY = "showTips";
    public static final String DEVICES_KEY = "devices";
    public static final String HUB_MAC_KEY = "hub_mac";
    public static final String HUB_ADDRESS_KEY = "hub_address";
    public static final String HEATING_TAB_KEY = "heating_tab";
    public static final String THERMOSTAT_VALUE_FIX_KEY = "thermostat_value_fix_required";
    public static final String ACCOUNT_MIGRATED_KEY = "account_migrated";
    public static final String HELP_SHOWN_KEY = "help";
    public static final String WEB_BASE_KEY = "web_base";

    public static final String DEVICES_DEFAULT = "";
    public static final boolean SHOW_TIPS_DEFAULT = true;
    public static final String HUB_MAC_DEFAULT = "unknown";
    public static final String HUB_ADDRESS_DEFAULT = "255.255.255.255:9760";
    public static final boolean HEATING_TAB_DEFAULT = true;
    public static final boolean THERMOSTAT_VALUE_FIX_DEFAULT = true;
    public static final boolean ACCOUNT_MIGRATED_DEFAULT = false;
    public static final boolean HELP_SHOWN_DEFAULT = false;
    public static final String WEB_BASE_DEFAULT = "";

    public static boolean getShowTips(Context c) {
        return getBoolean(c, SHOW_TIPS_KEY, SHOW_TIPS_DEFAULT);
    }

    public static void setShowTips(Context c, boolean showTips) {
        setBoolean(c, SHOW_TIPS_KEY, showTips);
    }

    /**
     * Each help screen has its own flag, keyed by its resource id. For example, id 42 is stored as
     * "help42".
     */
    public static boolean getHelpShown(Context c, int resourceId) {
        return getBoolean(
                c,
                HELP_SHOWN_KEY + resourceId,
                HELP_SHOWN_DEFAULT
        );
    }

    public static void setHelpShown(Context c, int resourceId) {
        setBoolean(
                c,
                HELP_SHOWN_KEY + resourceId,
                true
        );
    }

    public static void resetHelpShown(Context c) {
        final Map<String, ?> allPrefs = getSharedPref(c).getAll();
        for (final String key : allPrefs.keySet()) {
            // Only "help" followed by one or more digits matches, so other keys that start with
            // "help" are kept.
            if (key.matches(HELP_SHOWN_KEY + "[0-9]+")) {
                removePref(c, key);
            }
        }
    }

    public static void setDevices(Context c, List<Device> devices) {
        setString(c, DEVICES_KEY, serialiseDevices(devices).toString());
    }

    /**
     * Each device is stored as {"class": class name, "content": device JSON}, so the concrete
     * subclass can be rebuilt on load. A device whose toJson throws is left out, and it is lost
     * from storage on this save.
     */
    private static JSONArray serialiseDevices(List<Device> devices) {
        final JSONArray deviceArray = new JSONArray();

        for (Device d : devices) {
            try {
                final JSONObject wrapper = new JSONObject();
                // Loading passes this name to Class.forName. Renaming or moving a Device subclass
                // makes its stored entries unloadable.
                wrapper.put("class", d.getClass().getName());
                wrapper.put("content", d.toJson());
                deviceArray.put(wrapper);
            } catch (JSONException e) {
                // Problems? Silently ignore.
            }
        }

        return deviceArray;
    }

    public static List<Device> getDevices(Context c) {
        return deserialiseDevices(
                getString(c, DEVICES_KEY, DEVICES_DEFAULT)
        );
    }

    /**
     * Any exception ends the loop. The result then holds only the devices read before the failure,
     * and a string that cannot be parsed gives an empty list.
     */
    private static List<Device> deserialiseDevices(String devicesString) {
        final List<Device> deviceList = new ArrayList<>();
        final Gson gson = new Gson();

        try {
            final JSONArray wrapperArray = new JSONArray(devicesString);

            for (int i = 0; i < wrapperArray.length(); ++i) {
                final JSONObject wrapper = (JSONObject) wrapperArray.get(i);

                // The content is decoded by Gson into the named class, so the JSON that toJson
                // writes must be readable by Gson as that class.
                final Device d = (Device) gson.fromJson(
                        wrapper.getString("content"),
                        Class.forName(wrapper.getString("class"))
                );

                deviceList.add(d);
            }
        } catch (Exception e) {
            // Problems? Silently ignore.
        }

        return deviceList;
    }

    /**
     * Get the MAC address of the user's hub.

     * @param c - Context
     * @return The saved MAC address, or "unknown".
     */
    public static String getHubMac(Context c) {
        // Returns "unknown" until a MAC address has been saved.
        return getString(c, HUB_MAC_KEY, HUB_MAC_DEFAULT);
    }

    /**
     * Set the MAC address of the user's hub.

     * @param c - Context
     * @param mac - The new MAC address.
     */
    public static void setHubMac(Context c, String mac) {
        setString(c, HUB_MAC_KEY, mac);
    }

    /**
     * Get the address hub commands are sent to. It is kept in a file of its own, so clearAll
     * (logout) leaves it in place.

     * @param c - Context
     * @return The saved "host:port", by default the broadcast address and port 9760.
     */
    public static InetSocketAddress getHubAddress(Context c) {
        final String address = c.getSharedPreferences(HUB_ADDRESS_KEY, Context.MODE_PRIVATE).getString(HUB_ADDRESS_KEY, HUB_ADDRESS_DEFAULT);
        final int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /**
     * Set the address hub commands are sent to, for example "127.0.0.1:19760".

     * @param c - Context
     * @param address - "host:port"
     */
    public static void setHubAddress(Context c, String address) {
        c.getSharedPreferences(HUB_ADDRESS_KEY, Context.MODE_PRIVATE).edit().putString(HUB_ADDRESS_KEY, address).apply();
    }

    /**
     * Get whether the heating app is shown as a tab.

     * @param c - Context
     * @return True if shown as a tab, false otherwise.
     */
    public static boolean getHeatingAsTab(Context c) {
        return getBoolean(c, HEATING_TAB_KEY, HEATING_TAB_DEFAULT);
    }

    /**
     * Set whether the heating app is shown as a tab.

     * @param c - Context
     * @param heatingAsTab - True if heating should be shown as a tab
     */
    public static void setHeatingAsTab(Context c, boolean heatingAsTab) {
        setBoolean(c, HEATING_TAB_KEY, heatingAsTab);
    }

    /**
     * Check if the thermostat value fix is required.

     * @param c - Context
     * @return True if fix is required
     */
    public static boolean isThermostatValueFixRequired(Context c) {
        // Defaults to true, so the fix counts as required until it is explicitly set to false.
        return getBoolean(c, THERMOSTAT_VALUE_FIX_KEY, THERMOSTAT_VALUE_FIX_DEFAULT);
    }

    /**
     * Set whether the thermostat value fix is required.

     * @param c - Context
     * @param required - Whether the fix is required
     */
    public static void setThermostatValueFixRequired(Context c, boolean required) {
        setBoolean(c, THERMOSTAT_VALUE_FIX_KEY, required);
    }

    /**
     * Check if the user has been migrated to the new user account system.

     * @param c - Context
     * @return True if the account has been migrated
     */
    public static boolean isAccountMigrated(Context c) {
        // Defaults to false until it is explicitly set.
        return getBoolean(c, ACCOUNT_MIGRATED_KEY, ACCOUNT_MIGRATED_DEFAULT);
    }

    /**
     * Set whether the user has been migrated to the new user account system.

     * @param c  - Context
     * @param migrated - Whether the user has been migrated.
     */
    public static void setAccountMigrated(Context c, boolean migrated) {
        setBoolean(c, ACCOUNT_MIGRATED_KEY, migrated);
    }

    /**
     * Get the base address that every web request is sent to instead of the host written in the
     * code, for example "http://127.0.0.1:18080". Like the hub address it is kept in a file of its
     * own, so clearAll (logout, as when switching account) leaves it in place.

     * @param c - Context
     * @return The saved base, or "" for the URLs as written.
     */
    public static String getWebBase(Context c) {
        return c.getSharedPreferences(WEB_BASE_KEY, Context.MODE_PRIVATE).getString(WEB_BASE_KEY, WEB_BASE_DEFAULT);
    }

    public static void setWebBase(Context c, String base) {
        c.getSharedPreferences(WEB_BASE_KEY, Context.MODE_PRIVATE).edit().putString(WEB_BASE_KEY, base).apply();
    }

    /**
     * With a web base set, the scheme and host of the URL are replaced by it and the path and
     * query kept: "https://api.example/homes/7" becomes "http://127.0.0.1:18080/homes/7".
     * Without one, the URL is returned unchanged.
     */
    public static String webUrl(Context c, String url) {
        final String base = getWebBase(c);
        final int schemeEnd = url.indexOf("://");
        if (base == null || base.length() == 0 || schemeEnd < 0) {
            return url;
        }
        final int path = url.indexOf('/', schemeEnd + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
