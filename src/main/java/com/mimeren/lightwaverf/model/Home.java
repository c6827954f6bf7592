/*
 * Keeps one process-wide home model in static fields, loads it from JSON and saves it back. The
 * model covers zones, devices, moods, events, timers, heating profiles and the user's accounts.
 * The active configuration lives in the private file house.json, and every account keeps its own
 * copy inside accounts.json. Scalar settings such as location, tariffs, email, password, hub
 * serial and UI flags sit in the "home" SharedPreferences, so almost nothing works until
 * startUpdates or setMainActivity supplies a context. Mutators usually end in save(), which
 * rebuilds masterJsonObject from the lists and preferences, while load() and update() go the other
 * way through populateFromJson. Hub commands go out through UdpSend, and the multi-step jobs
 * (resending events and timers, cleanup after removing a zone, event or device) advance one item
 * per java.util.Timer tick using the shared cursors eventId and timerId, so such chains must not
 * overlap.
 */
package com.mimeren.lightwaverf.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.widget.Toast;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.Constants;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.ActionErrorActivity;
import com.mimeren.lightwaverf.activity.EventActionsActivity;
import com.mimeren.lightwaverf.activity.EventsActivity;
import com.mimeren.lightwaverf.activity.LightWaveRFActivity;
import com.mimeren.lightwaverf.activity.TimerInitActivity;
import com.mimeren.lightwaverf.activity.ZoneActivity;
import com.mimeren.lightwaverf.activity.ZonesActivity;
import com.mimeren.lightwaverf.container.commands.SetLocationCommand;
import com.mimeren.lightwaverf.customViews.EventDeviceView;
import com.mimeren.lightwaverf.helpers.BuildHelper;
import com.mimeren.lightwaverf.httpclient.LightwaveHttpClient;
import com.mimeren.lightwaverf.rfSettings.RemoteSettings;
import com.mimeren.lightwaverf.rfSettings.XMLConfig;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so the whole app shares this one model and each caller sees
 * the others' changes immediately.
 */
public class Home {
    public static final int MAX_ZONES = 8; // Maximum number of zones you can have
    /**
     * addError trims the error list to this length, and getActionErrors returns at most this many
     * entries.
     */
    public static final int MAX_ERRORS = 4;
    /**
     * Private app file that holds the active account's configuration; getConfigJSONString seeds it
     * from the bundled asset of the same name the first time.
     */
    private static final String JSON_FILE_NAME = "house.json";
    /**
     * Private app file that holds a JSON array of every known account, each with its own copy of
     * the configuration string.
     */
    private static final String ACCOUNTS_FILE_NAME = "accounts.json";
    /**
     * Written as config.version on every save; populateFromJson reads the stored value into ver,
     * and getRegistered treats 0 as an old-format file.
     */
    private static final int VERSION = 1;
    public static TimerInitActivity timerInitActivity;
    public static ActionErrorActivity actionErrorActivity = null;
    public static EventDeviceView eventDeviceView = null;
    public static EventsActivity eventsActivity;
    public static EventActionsActivity eventActionsActivity;
    /**
     * When set, zone deletion shows this screen's progress indicator and hides it when the
     * timer-driven cleanup ends.
     */
    public static ZonesActivity zonesActivity;
    /**
     * removeDeviceFromEvents hands its work to this screen, so event cleanup after a mood removal
     * happens only while it is set.
     */
    public static ZoneActivity zoneActivity;
    private static boolean prevRemote = true;
    private static int remoteCount = 0;
    /**
     * Null until loadZones, clearZones, clearHouse, setZones or pullHome fills it; several lookups
     * iterate it without a null check, so they need a loaded house.
     */
    private static ArrayList<Zone> zones = null;
    private static ArrayList<Event> events = null;
    private static ArrayList<String> profileNames = null;
    private static ArrayList<Profile> profiles = null;
    private static ArrayList<Account> accounts = null;
    private static Account account = null;
    private static String activeProfile = "";
    /**
     * Can stay null when the config has no timers array; addTimer creates the list on demand.
     */
    private static ArrayList<LTimer> timers;
    /**
     * Holds the configuration last parsed by populateFromJson or last built by save and
     * saveAccount; settingsUpdated and getJsonString read it.
     */
    private static JSONObject masterJsonObject = null;
    /**
     * Set by load from whether remote credentials exist; settingsUpdated acts only while this is
     * false.
     */
    private static boolean houseConfigured = false;
    private static String key = null;
    private static Address address = null;
    private static ArrayList<String> users = null;
    /**
     * setHubSerial stores it with colon separators, getNthSerial splits it on ':', and
     * houseIsConfigured expects six groups.
     */
    private static String hubSerial = null;
    private static String password = null;
    private static String email = null;
    private static String name = null;
    /**
     * Cached on the first getTag call and kept in step with the preference by setTag.
     */
    private static String eTag = null;
    /**
     * Mirrors the "pushRequired" preference: load reads it, and dirty() reports it.
     */
    private static boolean pushRequired = false;
    /**
     * Shared cursor of the timer-driven event chains (storeEvent, storeRenamedEvent,
     * updateEventAfterZoneDeletion); each step reads it on a timer thread.
     */
    private static int eventId = 0;
    /**
     * Id of the zone whose actions and timers the deletion chain is removing; it is kept here
     * because each step runs later on a timer thread.
     */
    private static int deletedZoneId;
    private static String deletedEventName;
    /**
     * Names of events changed by removeDeviceFromEventsB; they only reach a debug log.
     */
    private static ArrayList<String> eventsAffected;
    private static Event editEvent;
    private static Device deviceToRemove;
    /**
     * Shared cursor of the timer chains storeTimer, updateTimerAfterZoneDeletion and
     * updateTimerAfterEventDeletion.
     */
    private static int timerId = 0;
    private static int heatingProfileId = 0;
    private static int heatingZoneId = 0;
    private static SharedPreferences sharedPreferences;
    private static Toast myToast;
    /**
     * Built when the class first initialises, with the no-argument Handler constructor, so it
     * posts to the looper of that thread.
     */
    private static Handler toastHandler = new Handler();
    /**
     * Number of 3-second slices the current toast still has to run; 0 means none is showing, and
     * the next message is shown at once instead of being queued.
     */
    private static int toastCount;
    private static String toastMessage;
    /**
     * Messages waiting for the current toast to end; userMessage adds each text at most once.
     */
    private static ArrayList<String> toastQueue = new ArrayList<>();
    /**
     * Saved only as an extra object in the heatingProfiles array, and only while profiles is
     * non-null and this is non-empty.
     */
    private static String holidayProfileEndDate = "";
    private static Timer deleteTimers_tmr;
    private static Timer eventsDeviceRemove_tmr;
    /**
     * True from storeEventsAndTimers until storeTimer has sent the last timer or finds none to
     * send.
     */
    public static boolean syncing = false;
    private static Context context;
    /**
     * Format version read from config.version by populateFromJson; 0 makes getRegistered work out
     * registration from the stored details.
     */
    private static int ver = 0;
    /**
     * Created in startUpdates; addError and getActionErrors use it without a null check.
     */
    private static ArrayList<String> errors;
    private static String lastDeviceAllocated = "";

    /**
     * Formats R.string.version_str with the package version name and code plus the hub firmware
     * reported by the app's hub object.
     */
    public static String getVersionString(Context context) {
        String versionName = "unknown";
        int versionCode = 0;
        // If the package lookup fails, the name stays "unknown" and the code stays 0, and the
        // string is still built.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
        }

        return context.getString(R.string.version_str, versionName, versionCode, LightWaveApp.getInstance(context).getHub().getFirmware());
    }

    public static ArrayList<LTimer> getTimers() {
        return timers;
    }

    /**
     * Matches with equals through indexOf, and saves only when a timer was actually removed;
     * returns false when timers is null or does not hold the timer.
     */
    public static boolean removeTimer(LTimer timer) {
        boolean result = false;
        if (timers != null) {
            int i = timers.indexOf(timer);
            if (i != -1) {
                timers.remove(i);
                save();
                result = true;
            }
        }
        return result;
    }

    /**
     * Swaps the timer with its predecessor, so a timer at index 3 moves to 2 and the old index-2
     * timer moves to 3. The first timer or an absent one leaves the list as it is and returns
     * false.
     */
    public static boolean moveTimerUp(LTimer timer) {
        boolean result = false;
        if (timers != null) {
            int index = timers.indexOf(timer);
            if (index != -1 && index != 0) {
                Collections.swap(timers, index, index - 1);
                save();
                result = true;
            }
        }
        return result;
    }

    /**
     * Empties zones, events, timers and profiles, and adds the Arrive home and Leave home events,
     * before the demo flag is set and saved.
     */
    public static void setupDemoAccount(String email, String password) {
        // Both setters save while the old house is still in memory; the clear and the final save
        // then replace it with the empty demo house.
        setEmail(email);
        setPassword(password);
        clearHouse();
        checkMandatoryEvents();
        setDemoMode(true);
        save();
    }

    /**
     * Linear scan for an exact email match; returns false when accounts has not been loaded yet.
     */
    public static boolean checkIfAccountLoaded(String accountEmail) {
        boolean result = false;
        if (accounts != null) {
            for (Account acc : accounts) {
                if (acc.getEmail().equals(accountEmail)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the account whose email equals the current one, or null; accounts must already be
     * non-null.
     */
    public static Account getAccount() {
        Account acc = null;
        for (Account tmpAcc : accounts) {
            if (tmpAcc.getEmail().equals(Home.getEmail())) {
                acc = tmpAcc;
                break;
            }
        }
        return acc;
    }

    /**
     * Does nothing without a context. It saves a snapshot of the current house into the old
     * account without writing accounts.json, then resets the per-house preferences. It then writes
     * the target account's stored settings over house.json, reloads from that file, and finally
     * writes accounts.json once so both accounts are stored.
     */
    public static void switchAccount(Account account) {
        if (context != null) {
            // This snapshot must happen before the email changes, because saveAccount copies the
            // current email, password and house into the account it is given.
            for (Account tmpAcc : accounts) {
                boolean isAccountMatch = tmpAcc.getEmail().equals(Home.getEmail());
                Log.d("switchAccount before switch: %s %s", tmpAcc, isAccountMatch);
                if (isAccountMatch) {
                    Home.saveAccount(tmpAcc, false);
                    break;
                }
            }
            // The false flags stop these setters from saving, because the in-memory house still
            // belongs to the previous account at this point.
            Home.setEmail(account.getEmail(), false);
            Home.setPassword(account.getPassword(), false);
            Home.setRegistered(true);
            Home.setName("", false);
            Home.setImpKwh(0, false);
            Home.setElecRate(9f, false);
            Home.setMac("", false);
            // Resets city, country, latitude, longitude, time zone and SSID to the defaults;
            // populateFromJson below replaces each one the new account's settings provide.
            Home.setDefaultLocation(false);

            try {
                OutputStream outputStream;
                // MODE_PRIVATE truncates the file, so the target account's settings replace the
                // previous house completely.
                outputStream = context.openFileOutput(JSON_FILE_NAME, Context.MODE_PRIVATE);
                outputStream.write(account.getSettings().getBytes());
                outputStream.close();
            } catch (java.io.FileNotFoundException e) {
                // A write failure shows a message and then ends in a RuntimeException, before load
                // runs, so the in-memory house is left as it was.
                Home.userMessage(R.string.message8);
                throw new RuntimeException(e);
            } catch (java.io.IOException e) {
                Home.userMessage(R.string.message8);
                throw new RuntimeException(e);
            }
            // load parses the file just written, so the target account's zones, events and
            // settings become the in-memory house.
            load();
            // Writes the snapshot taken for the previous account, together with the others, to
            // accounts.json.
            saveAccounts();

            // Only logs which stored account now matches the current email.
            for (Account tmpAcc : accounts) {
                boolean isAccountMatch = tmpAcc.getEmail().equals(Home.getEmail());
                Log.d("switchAccount after switch : %s %s", tmpAcc, isAccountMatch);
            }

        }
    }

    /**
     * Resolves the hub key through getDeviceByHwKey; unknown keys are ignored, and nothing is
     * saved.
     */
    public static void setDeviceState(String fullHwKey, int state) {
        Device device = getDeviceByHwKey(fullHwKey);
        if (device != null) {
            device.setAssumedState(state, false);
        }
    }

    /**
     * Copies both lock flags from a possibly detached device onto the model's device with the same
     * hub key; nothing is saved.
     */
    public static void setDeviceLock(Device _device) {
        Device device = getDeviceByHwKey(_device.getHwKey());
        if (device != null) {
            device.locked = _device.locked;
            device.fullyLocked = _device.fullyLocked;
        }
    }

    /**
     * Stored only in preferences, so the flag is not part of house.json or any account copy; it is
     * ignored without a context.
     */
    public static void setDemoMode(boolean mode) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("demoMode", mode);
            editor.apply();
        }
    }

    public static boolean getDemoMode() {
        boolean result = false;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            result = prefs.getBoolean("demoMode", false);
        }
        return result;
    }

    /**
     * The activity becomes the shared context used for preferences, file I/O, string lookups and
     * toasts.
     */
    public static void setMainActivity(LightWaveRFActivity activity) {
        context = activity;
    }

    /**
     * Returns null when no context is set or when the context is not the main activity.
     */
    public static LightWaveRFActivity getMainActivity() {
        LightWaveRFActivity mainActivity = null;
        if (context == null) {
            mainActivity = null;
        } else if (context instanceof LightWaveRFActivity) {
            mainActivity = (LightWaveRFActivity) context;
        }

        return mainActivity;
    }

    public static String getKey() {
        return key;
    }

    /**
     * Returns the live list, so a caller's edits change the model directly and are only persisted
     * by a later save.
     */
    public static ArrayList<Zone> getZones() {
        return zones;
    }

    public static void setZones(ArrayList<Zone> _zones) {
        zones = _zones;
    }

    /**
     * Replaces the zone list with a new empty one and returns it; nothing is saved.
     */
    public static ArrayList<Zone> clearZones() {
        zones = new ArrayList<>();
        return zones;
    }

    /**
     * Leaves profileNames, accounts and every preference untouched, and saves nothing.
     */
    public static void clearHouse() {
        zones = new ArrayList<>();
        events = new ArrayList<>();
        timers = new ArrayList<>();
        profiles = new ArrayList<>();
    }

    /**
     * For each zone, every other zone with exactly the same name gets a counter appended: three
     * zones named "Hall" become "Hall", "Hall 1" and "Hall 2". The counter restarts for each outer
     * zone, and nothing is saved here.
     */
    public static void ensureUniqueZoneNames() {
        if (zones != null) {
            for (Zone zone : zones) {
                String name1 = zone.getName();
                int cnt = 1;
                for (Zone zone2 : zones) {
                    if (zone != zone2) {
                        String name2 = zone2.getName();
                        if (name1.equals(name2)) {
                            name2 += " " + String.valueOf(cnt++);
                            zone2.setName(name2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same renaming scheme as for zones, but each renamed event is also flagged for resending to
     * the hub.
     */
    public static void ensureUniqueEventNames() {
        if (events != null) {
            for (Event event : events) {
                String name1 = event.getName();
                int cnt = 1;
                for (Event event2 : events) {
                    if (event != event2) {
                        String name2 = event2.getName();
                        if (name1.equals(name2)) {
                            name2 += " " + String.valueOf(cnt++);
                            event2.setName(name2);
                            // storeRenamedEvent follows this flag to send each renamed event to
                            // the hub again.
                            event2.nameChanged = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string without a context instead of throwing, so callers running before
     * startUpdates get blank text.
     */
    public static String getString(int resId) {
        String result = "";
        if (context != null) {
            result = context.getResources().getString(resId);
        }
        return result;
    }

    /**
     * Returns null without a context.
     */
    public static String[] getStringArray(int resId) {
        String[] result = null;
        if (context != null) {
            result = context.getResources().getStringArray(resId);
        }
        return result;
    }

    /**
     * Overwrites the in-memory email and password from preferences; missing keys give empty
     * strings.
     */
    private static void populateUsernamePw() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            email = prefs.getString("email", "");
            password = prefs.getString("password", "");
        }
    }

    /**
     * The "users" array is required; a missing one throws JSONException through populateFromJson
     * to its caller.
     */
    private static void populateUsers() throws JSONException {
        JSONArray usersArray = masterJsonObject.getJSONArray("users");
        users = new ArrayList<String>(usersArray.length());
        for (int i = 0; i < usersArray.length(); ++i) {
            String thisUser = usersArray.getString(i);
            users.add(i, thisUser);
        }
    }

    /**
     * line1, line2, city, postcode and country are required. A missing geoLocation object, or a
     * missing lat or lon inside it, gives empty strings.
     */
    private static void populateAddress() throws JSONException {
        JSONObject addressObject = masterJsonObject.getJSONObject("address");
        JSONObject geoLocation = addressObject.optJSONObject("geoLocation");
        if (geoLocation == null) {
            geoLocation = new JSONObject();
        }
        address = new Address(addressObject.getString("line1"),
                addressObject.getString("line2"),
                addressObject.getString("city"),
                addressObject.getString("postcode"),
                addressObject.getString("country"),
                geoLocation.optString("lat", ""),
                geoLocation.optString("lon", ""));
    }

    /**
     * Uses the default latitude when there is no context, no stored value or an empty one. Decimal
     * commas become points, so "51,5" is returned as "51.5".
     */
    public static String getLat() {
        SharedPreferences prefs = getSharedPreferences();
        String result = "";
        if (prefs == null) {
            result = getString(R.string.default_latitude);
        } else {
            result = prefs.getString("lat", getString(R.string.default_latitude));
            if (result.length() == 0) {
                result = getString(R.string.default_latitude);
            }
            result = result.replace(",", ".");
        }
        return result;
    }

    /**
     * Same fallbacks and comma handling as getLat, applied to longitude.
     */
    public static String getLon() {
        SharedPreferences prefs = getSharedPreferences();
        String result = "";
        if (prefs == null) {
            result = getString(R.string.default_longitude);
        } else {
            result = prefs.getString("lon", getString(R.string.default_longitude));
            if (result.length() == 0) {
                result = getString(R.string.default_longitude);
            }
            result = result.replace(",", ".");
        }
        return result;
    }

    /**
     * Uses the default city when there is no context or the stored value is missing or empty.
     */
    public static String getCity() {
        SharedPreferences prefs = getSharedPreferences();
        String result = "";
        if (prefs == null) {
            result = getString(R.string.default_city);
        } else {
            result = prefs.getString("city", getString(R.string.default_city));
            if (result.length() == 0) {
                result = getString(R.string.default_city);
            }
        }
        return result;
    }

    /**
     * Uses the default country when there is no context or the stored value is missing or empty.
     */
    public static String getCountry() {
        SharedPreferences prefs = getSharedPreferences();
        String result = "";
        if (prefs == null) {
            result = getString(R.string.default_country);
        } else {
            result = prefs.getString("country", getString(R.string.default_country));
            if (result.length() == 0) {
                result = getString(R.string.default_country);
            }
        }
        return result;
    }

    /**
     * Stored values look like "name|hours" (see both setTimeZone forms). Any character outside
     * 0x00 to 0x7F is removed from a stored value before it is returned.
     */
    public static String getTimeZone() {
        SharedPreferences prefs = getSharedPreferences();
        String result = "";
        if (prefs == null) {
            result = getString(R.string.default_timezone);
        } else {
            result = prefs.getString("time_zone", getString(R.string.default_timezone));
            if (result.length() == 0) {
                result = getString(R.string.default_timezone);
            }
            result = result.replaceAll("[^\\x00-\\x7f]", "");
        }
        return result;
    }

    public static void setElecRate(String elecRate) {
        setElecRate(elecRate, true);
    }

    /**
     * Float.parseFloat accepts "9.5" but not "9,5". Unparsable text leaves the stored rate
     * unchanged, yet house.json and accounts.json are still written when doSave is true.
     */
    public static void setElecRate(String elecRate, boolean doSave) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("elecCost", Float.parseFloat(elecRate));
                editor.apply();
            } catch (NumberFormatException e) {
                // ignore
            }
            if (doSave == true) {
                save();
                saveAccounts();
            }
        }
    }

    public static void setLat(final String value) {
        setLat(value, true);
    }

    /**
     * Writes only the preference; getLat reads it back into config.lat on the next save. Unlike
     * setCity, saving here does not rewrite accounts.json.
     */
    public static void setLat(final String value, boolean _save) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lat", value);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    public static void setLon(final String value) {
        setLon(value, true);
    }

    /**
     * Same as setLat, for longitude.
     */
    public static void setLon(final String value, boolean _save) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lon", value);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    public static void setCity(final String value) {
        setCity(value, true);
    }

    /**
     * Saving here writes both house.json and accounts.json, so every account copy picks up the new
     * city at once.
     */
    public static void setCity(final String value, boolean _save) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("city", value);
            editor.apply();
            if (_save == true) {
                save();
                saveAccounts();
            }
        }
    }

    public static void setCountry(final String value) {
        setCountry(value, true);
    }

    /**
     * Same as setCity, for the country.
     */
    public static void setCountry(final String value, boolean _save) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("country", value);
            editor.apply();
            if (_save == true) {
                save();
                saveAccounts();
            }
        }
    }

    public static void setTimeZone(final String value) {
        setTimeZone(value, true);
    }

    /**
     * The preference is always written. Only when saving is a second '|' field parsed as whole
     * hours and sent to the hub: "GMT Greenwich Mean Time|0" sends 0, while a non-integer such as
     * "5.5" is logged and skipped and the files are still saved.
     */
    public static void setTimeZone(final String value, boolean _save) {
        SharedPreferences prefs = getSharedPreferences();

        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("time_zone", value);
            editor.apply();
            if (true == _save) {
                String[] tokens = value.split("\\|");
                if (tokens.length > 1) {
                    try {
                        // Integer.parseInt accepts a leading minus, so "|-5" sends -5 unchanged.
                        int hours = Integer.parseInt(tokens[1]);
                        UdpSend.send("!FzP" + hours);
                    } catch (NumberFormatException e) {
                        Log.d("Problem setting time zone on WFL");
                    }
                }
                save();
                saveAccounts();
            }
        }
    }

    /**
     * Builds "initials display-name|hours" from the device's default zone: a display name "Central
     * European Time" with a raw offset of 3,600,000 ms gives "CET Central European Time|1".
     * getRawOffset leaves out daylight saving, and integer division truncates, so +5:30
     * (19,800,000 ms) becomes 5. Nothing is sent to the hub and accounts.json is not rewritten.
     */
    public static void setTimeZone() {
        SharedPreferences prefs = getSharedPreferences();

        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            TimeZone tz = TimeZone.getDefault();
            int hours = tz.getRawOffset() / (60 * 60 * 1000); // offset in milliseconds
            String fullName = tz.getDisplayName();
            String shortName = "";
            String[] tokens = fullName.split(" ");
            for (String word : tokens) {
                Character c = word.charAt(0);
                shortName += c;
            }
            String value = String.format("%s %s|%d", shortName, fullName, hours);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("time_zone", value);
            editor.apply();
            // The settings screen sends the offset to the hub, a negative one wrapped to 0-23.
            save();
        }
    }

    /**
     * Expects "City, Country | lat, lon": "Leeds, UK | 53.8, -1.55" stores city "Leeds", country
     * "UK", latitude "53.8" and longitude "-1.55". Backtracking gives group 1 the text before the
     * first comma that still lets a '|' follow, and trim removes the spaces around the country.
     */
    public static void setLatLong(Context context, String latlong, boolean doSave) {
        Pattern p = Pattern.compile("^(.*),\\s?(.*)\\s*\\|\\s*(-?[\\d.]*)[,\\s]*(-?[\\d.]*)$");
        final Matcher m = p.matcher(latlong);
        SharedPreferences prefs = getSharedPreferences();

        if (prefs != null && m.matches() && m.groupCount() == 4) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("city", m.group(1).trim());
            editor.putString("country", m.group(2).trim());
            editor.putString("lat", m.group(3).trim());
            editor.putString("lon", m.group(4).trim());
            editor.apply();
            // The hub gets the coordinates through a SetLocationCommand whether or not doSave is
            // set; the coordinate groups hold only digits, '.' and '-', so they need no trimming.
            LightWaveApp.getInstance(context).sendCommand(new SetLocationCommand(context, m.group(3), m.group(4), null));
            if (doSave == true) {
                save();
            }
        } else {
            // On a mismatch nothing is stored or sent; release builds record the input and the
            // current email in the crash log.
            if (BuildHelper.isDebug()) {
                // Don't report
            } else {
                Log.crashlytics("setLatLong: latlong (String) [%s]", latlong);
                Log.crashlytics("setLatLong: email (String) [%s]", getEmail());
            }
        }
    }

    /**
     * Strips a device from events on a repeating one-second timer. Each tick finds the first event
     * with an action on the device's hub key, removes the device from it, stores that event to the
     * hub and saves. The first tick that finds no such event cancels and clears the timer. An
     * existing timer is reused.
     */
    public static void removeDeviceFromEventsB(Device device) {
        deviceToRemove = device;
        eventsAffected = new ArrayList<String>();
        if (eventsDeviceRemove_tmr == null) {
            eventsDeviceRemove_tmr = new Timer();
        }
        eventsDeviceRemove_tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("removeDeviceFromEvents %s", deviceToRemove.getName());
                String message;
                String events_str = "";
                boolean found = false;
                for (Event event : events) {
                    ArrayList<Action> actions = event.getActions();
                    for (Action action : actions) {
                        if (action.getDevice().getHwKey().equals(deviceToRemove.getHwKey())) {
                            found = true;
                            eventsAffected.add(event.getName());
                            event.removeDevice(deviceToRemove);
                            // removeDevice took every action of the device out of this list
                            break;
                        }
                    }
                    // Only one event changes per tick, so when three events use the device the
                    // timer runs four ticks: three removals and one empty scan that ends it.
                    if (found == true) {
                        event.storeEvent();
                        save();
                        break;
                    }
                }
                if (found == false) {
                    // The joined names only go to the debug log; nothing is shown to the user.
                    if (eventsAffected.size() > 0) {
                        for (String name : eventsAffected) {
                            if (events_str.equals("")) {
                                events_str = name;
                            } else {
                                events_str += ", " + name;
                            }
                        }
                        message = getString(R.string.events_removed1) + events_str + getString(R.string.events_removed2);
                        Log.d("removeDeviceFromEvents ended %s", message);
                    }
                    eventsDeviceRemove_tmr.cancel();
                    eventsDeviceRemove_tmr = null;
                }
            }
        }, 1000, 1000);
    }

    /**
     * Hands the work to the open zone screen; with no zone screen set, events keep their actions
     * on the device.
     */
    public static void removeDeviceFromEvents(Device device) {
        if (zoneActivity != null) {
            zoneActivity.removeDeviceFromEvents(device);
        }
    }

    /**
     * Removes the mood's device and the mood itself from the zone, after handing the event cleanup
     * to the zone screen. The house is saved even when no mood id matched; an unknown zone changes
     * and saves nothing.
     */
    public static void removeMood(int zoneId, int moodId) {
        Zone zone = getZoneById(zoneId);
        if (zone != null) {
            for (Device _device : zone.getDevices()) {
                if (_device.isMood() == true) {
                    Mood mood = _device.getMood();
                    if (mood.getId() == moodId) {
                        removeDeviceFromEvents(_device);
                        // The list being iterated is changed here, and the break right after keeps
                        // the for-each loop from stepping on.
                        zone.getDevices().remove(_device);
                        zone.getMoods().remove(mood);
                        break;
                    }
                }
            }
            save();
        }
    }

    /**
     * Removes the device with that id from its zone and saves; actions and timers that use it are
     * not touched here.
     */
    public static void removeDevice(int zoneId, int deviceId) {
        Zone zone = getZoneById(zoneId);
        if (zone != null) {
            Device _device = zone.getDeviceById(deviceId);
            zone.getDevices().remove(_device);
            save();
        }
    }

    /**
     * With _save true, each setter saves on its own, so the files are written several times, and
     * setTimeZone also sends the default offset to the hub if the default string has a '|' field.
     * With false only the preferences change.
     */
    public static void setDefaultLocation(boolean _save) {
        setCity(getString(R.string.default_city), _save);
        setCountry(getString(R.string.default_country), _save);
        setLat(getString(R.string.default_latitude), _save);
        setLon(getString(R.string.default_longitude), _save);
        setTimeZone(getString(R.string.default_timezone), _save);
        setSSID("", _save);
        if (_save == true) {
            save();
        }
    }

    /**
     * Reads the required "profiles" array of plain names into profileNames; the heating Profile
     * objects in profiles are not built here.
     */
    private static void loadProfiles(JSONObject parsedJson) throws JSONException {
        JSONArray profilesArray = parsedJson.getJSONArray("profiles");
        profileNames = new ArrayList<String>(profilesArray.length());
        for (int i = 0; i < profilesArray.length(); ++i) {
            String profileName = profilesArray.getString(i);
            profileNames.add(profileName);
        }
    }

    /**
     * A config without a "timers" array leaves the previous timers list in place; otherwise the
     * list is rebuilt in file order.
     */
    private static void loadTimers(JSONObject parsedJson) throws JSONException {
        JSONArray timersArray = parsedJson.optJSONArray("timers");
        if (timersArray != null) {
            timers = new ArrayList<LTimer>(timersArray.length());
            for (int i = 0; i < timersArray.length(); ++i) {
                JSONObject timerObject = timersArray.getJSONObject(i);
                LTimer timer;
                String when = timerObject.optString("when");
                // optString gives an empty string for a missing key, so only entries with a
                // non-empty "when" take the older path below.
                if (when != null && !when.equals("")) {
                    // older format: only the command and active flag are stored
                    String cmd = timerObject.optString("cmd");
                    // A timer without an "active" flag counts as active.
                    boolean active = timerObject.optBoolean("active", true);
                    timer = new LTimer(cmd, active);
                } else {
                    timer = new LTimer(
                            timerObject.optString("name"),
                            timerObject.optString("event_name"),
                            timerObject.optString("time"),
                            timerObject.optString("start_date"),
                            timerObject.optString("end_date"),
                            timerObject.optString("cmd"),
                            timerObject.optString("days"),
                            timerObject.optString("months"),
                            timerObject.optBoolean("active", true)
                    );
                }
                timers.add(timer);
            }
        }
    }

    /**
     * Rebuilds events from the required "events" array. Each action object holds one command key
     * whose integer value is the setting, plus optional "delay", "setting1" and "setting2":
     * {"<cmd>": 50, "delay": "00:00:10"} becomes Action("<cmd>", 50, "00:00:10").
     */
    private static void loadEvents(JSONObject parsedJson) throws JSONException {
        JSONArray eventsArray = parsedJson.getJSONArray("events");
        String key = "";
        String cmd = "";
        String delay = "00:00:00";
        int setting = 0;
        int setting1 = 0;
        int setting2 = 0;
        // The list is replaced before parsing, so a JSON error part-way leaves only the events
        // read so far.
        setEvents(new ArrayList<Event>());
        for (int i = 0; i < eventsArray.length(); ++i) {
            JSONObject event = eventsArray.getJSONObject(i);
            String eventName = event.getString("name");
            int eventId = event.getInt("id");
            JSONArray actionsJson = event.getJSONArray("actions");
            int size = actionsJson.length();
            ArrayList<Action> actions = new ArrayList<Action>(size);
            for (int j = 0; j < size; ++j) {
                JSONObject actionJson = actionsJson.getJSONObject(j);
                // Keys are handled one by one through names(), so their order inside the object
                // does not matter.
                for (int k = 0; k < actionJson.names().length(); ++k) {
                    key = actionJson.names().getString(k);

                    if (key.equals("delay")) {
                        delay = actionJson.optString("delay", "00:00:00");
                        continue;
                    }

                    if (key.equals("setting1")) {
                        setting1 = actionJson.optInt("setting1", 0);
                        continue;
                    }

                    if (key.equals("setting2")) {
                        setting2 = actionJson.optInt("setting2", 0);
                        continue;
                    }

                    cmd = key;
                    // getInt throws JSONException when the command key's value is not a number,
                    // which ends the whole load.
                    setting = actionJson.getInt(key);
                }
                Action action = new Action(cmd, setting, delay);
                // Resetting the delay stops one action's delay from carrying into the next action
                // that has none.
                delay = "00:00:00";
                // The colour values are kept only for colour-LED actions; other actions ignore
                // setting1 and setting2.
                if (action.isColourLEDs() == true) {
                    action.setSetting1(setting1);
                    action.setSetting2(setting2);
                }
                actions.add(action);
            }
            Event newEvent = new Event(eventName, actions);
            // The stored id is kept, so the arrive and leave events keep ids 0 and 1 across a
            // reload, as checkMandatoryEvents requires.
            newEvent.setId(eventId);
            events.add(newEvent);
        }
    }

    /**
     * Makes sure every zone, device and mood that an event action refers to exists. A missing zone
     * id 2 becomes a zone named "Zone3", and an action without a device gets a placeholder mood,
     * dimmer or socket with a 1-based name. Actions with zone id -1, or with a mood or device id
     * of -1, are skipped; zones must be non-null.
     */
    private static void updateZonesAndDevicesAfterLoadEvents() {
        for (Event event : events) {
            for (Action action : event.getActions()) {
                int zoneId = action.getZoneId();
                if (zoneId != -1) {
                    Zone zone = getZoneById(zoneId);
                    if (zone == null) {
                        zone = new Zone("Zone" + (zoneId + 1), zoneId);
                        zones.add(zone);
                    }
                    if (zone != null) {
                        Device _device = action.getDevice();
                        if (_device == null) {
                            if (action.isMood() == true) {
                                int moodId = action.getMoodId();
                                if (moodId == -1) {
                                    continue;
                                }
                                Mood mood = null;
                                // Mood id 3 is built with the zone-only constructor; any other id
                                // gets the name "Mood " plus id + 1, so id 0 gives "Mood 1".
                                if (moodId == 3) {
                                    mood = new Mood(zone);
                                } else {
                                    mood = new Mood(moodId, "Mood " + (moodId + 1), zone);
                                }
                                if (mood != null) {
                                    zone.moods.add(mood);
                                    _device = new Device(mood);
                                }
                            } else {
                                int deviceId = action.getDeviceId();
                                if (deviceId == -1) {
                                    continue;
                                }
                                String defaultName = "";
                                // Any type other than "light-dimmer" gets the socket name, so
                                // device id 0 of type socket is named with the socket string
                                // followed by 1.
                                if (action.getDeviceType().equals("light-dimmer")) {
                                    defaultName = getString(R.string.dimmer) + (deviceId + 1);
                                } else {
                                    defaultName = getString(R.string.socket) + (deviceId + 1);
                                }

                                _device = new Device(defaultName, deviceId, action.getDeviceType(), true, zone);
                            }
                            if (_device != null) {
                                zone.devices.add(_device);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds zones from the required "zones" array; a zone without "moods" passes null moods to
     * Zone. If updateDevicesAndMoods reports a change for any zone, the house is saved once after
     * all zones are read.
     */
    private static void loadZones(JSONObject parsedJson) throws JSONException {
        JSONArray zonesArray = parsedJson.getJSONArray("zones");
        zones = new ArrayList<Zone>();
        boolean save = false;
        for (int i = 0; i < zonesArray.length(); ++i) {
            JSONObject zone = zonesArray.getJSONObject(i);
            String zoneName = zone.getString("name");
            int zoneId = zone.getInt("id");
            JSONArray devices = zone.getJSONArray("devices");
            ArrayList<Device> zoneDevices = loadZoneDevices(devices);
            JSONArray moods = zone.optJSONArray("moods");
            ArrayList<Mood> zoneMoods = moods == null ? null : loadZoneMoods(moods);
            Zone newZone = new Zone(zoneName, zoneId, zoneDevices, zoneMoods);
            boolean updated = newZone.updateDevicesAndMoods();
            if (updated == true) {
                save = true;
            }
            zones.add(newZone);
        }
        if (save == true) {
            save();
        }
    }

    /**
     * Parses a hub key into zone and device or mood ids and finds the model object. "!R2D3F1"
     * loses the '!', keeps "2D3" between the first character and the first 'F', and matches device
     * id 2 in zone id 1. "R2FmP3" has no 'D', reads mood number 3 two characters after the
     * lowercase 'm', and matches mood id 2 in zone id 1. The key must be non-empty.
     */
    public static Device getDeviceByHwKey(String fullKey) {
        Device device = null;

        if (fullKey.charAt(0) == '!') {
            fullKey = fullKey.substring(1);
        }
        int pos = fullKey.indexOf("F");
        String strippedKey = "";
        if (pos != -1) {
            strippedKey = fullKey.substring(1, pos);
        } else {
            strippedKey = fullKey.substring(1);
        }

        // Keys with nothing between the first character and the 'F', such as "!RF", return null.
        if (strippedKey.length() < 1) {
            return device;
        }

        strippedKey = strippedKey.toUpperCase();
        int deviceId = -1;
        int moodId = -1;
        boolean allOff = false;

        pos = strippedKey.indexOf("D");
        if (pos != -1) {
            String deviceStr = strippedKey.substring(pos + 1);
            // Integer.parseInt throws NumberFormatException when the zone or device part is not a
            // number.
            int zoneId = Integer.parseInt(strippedKey.substring(0, pos)) - 1;
            if (deviceStr.equals("H")) {
                // A device part of "H" maps to -1, which no device matches, so such keys return
                // null.
                deviceId = -1;
            } else {
                deviceId = Integer.parseInt(deviceStr) - 1;
            }
            for (Zone zone : zones) {
                if (zone.getId() == zoneId) {
                    for (Device _device : zone.devices) {
                        if (_device.isMood() == false && deviceId != -1 && _device.getId() == deviceId) {
                            device = _device;
                            break;
                        }
                    }
                    if (device != null) {
                        break;
                    }
                }
            }
        } else { // Mood
            pos = fullKey.indexOf("m");
            if (pos != -1) {
                String moodStr = fullKey.substring(pos + 2);
                moodId = Integer.parseInt(moodStr) - 1;
            } else {
                // Without a lowercase 'm', any lowercase 'a' in the key selects the zone's all-off
                // mood instead.
                pos = fullKey.indexOf("a");
                if (pos != -1) {
                    allOff = true;
                }
            }

            if (moodId != -1 || allOff) {
                // For mood keys the whole stripped part must be the zone number, so "2" gives zone
                // id 1.
                int zoneId = Integer.parseInt(strippedKey) - 1;
                for (Zone zone : zones) {
                    if (zone.getId() == zoneId) {
                        for (Device _device : zone.devices) {
                            if (_device.isMood() == true) {
                                Mood mood = _device.getMood();
                                // With allOff false, only the id comparison can match, and moodId
                                // holds a real id here.
                                if ((allOff && mood.isAllOff()) ||
                                        mood.getId() == moodId) {
                                    device = _device;
                                    break;
                                }
                            }
                        }
                        if (device != null) {
                            break;
                        }
                    }
                }
            }
        }
        return device;
    }

    /**
     * id, name and listingPosition are required; allOff and paired are ints where any non-zero
     * value sets the flag and a missing one counts as 0.
     */
    private static ArrayList<Mood> loadZoneMoods(JSONArray moodsArray) throws JSONException {
        ArrayList<Mood> result = new ArrayList<Mood>(moodsArray.length());
        for (int i = 0; i < moodsArray.length(); ++i) {
            JSONObject moodObject = moodsArray.getJSONObject(i);
            int moodId = moodObject.getInt("id");
            String moodName = moodObject.getString("name");
            int listingPosition = moodObject.getInt("listingPosition");
            Mood mood = new Mood(moodId, moodName, listingPosition);
            int allOff = moodObject.optInt("allOff");
            int paired = moodObject.optInt("paired");
            if (allOff != 0) {
                mood.setAllOff(true);
            }
            if (paired != 0) {
                mood.setPaired(true);
            }
            result.add(mood);
        }
        return result;
    }

    /**
     * id, name, type, assumedState and lastOnState are required; isPaired, locked and fullyLocked
     * default to false.
     */
    private static ArrayList<Device> loadZoneDevices(JSONArray devicesArray) throws JSONException {
        ArrayList<Device> result = new ArrayList<Device>(devicesArray.length());
        for (int i = 0; i < devicesArray.length(); ++i) {
            JSONObject deviceObject = devicesArray.getJSONObject(i);
            int newDeviceId = deviceObject.getInt("id");
            String deviceName = deviceObject.getString("name");
            String deviceType = deviceObject.getString("type");
            int assumedState = deviceObject.getInt("assumedState");
            int lastOnState = deviceObject.getInt("lastOnState");
            boolean isPaired = deviceObject.optBoolean("isPaired", false);

            Device device = new Device(deviceName, newDeviceId, deviceType, assumedState, lastOnState, isPaired);
            result.add(device);
            device.locked = deviceObject.optBoolean("locked", false);
            device.fullyLocked = deviceObject.optBoolean("fullyLocked", false);
        }
        return result;
    }

    /**
     * Rejects a name already in use with a message and changes nothing. The arrive and leave names
     * take the fixed ids 0 and 1. Any other name gets one more than the largest id in the list,
     * with the scan starting from 2, so such an id is at least 3. With other ids 0, 1 and 5 the
     * new event gets 6, unless its own initial id is larger.
     */
    public static boolean addEventNamed(String eventName) {

        boolean result = true;
        boolean found = false;

        for (Event event : events) {
            if (event.getName().equals(eventName)) {
                found = true;
                break;
            }
        }
        if (found == true) {
            Home.userMessage(R.string.message4);
            result = false;
        } else {
            events.add(new Event(eventName));
            // The event just appended is the last element.
            Event newEvent = events.get(events.size() - 1);

            if (eventName.equals(getString(R.string.arrive_home))) {
                newEvent.setId(0);
            } else if (eventName.equals(getString(R.string.leave_home))) {
                newEvent.setId(1);
            } else {
                int largest = 2;
                for (Event event : events) {
                    if (event.getId() > largest) {
                        largest = event.getId();
                    }
                }
                largest++;
                newEvent.setId(largest);
            }
            save();
        }
        return result;
    }

    /**
     * Events and timers share one budget of 32, so 20 events plus 12 timers already returns false.
     */
    public static boolean checkTimerEventLimit() {
        int numEvents = 0;
        if (events != null) {
            numEvents += events.size();
        }
        if (timers != null) {
            numEvents += timers.size();
        }
        if (numEvents >= 32) {
            return false;
        }
        return true;
    }

    /**
     * An existing event with the same name is first passed to removeEvent, which also messages the
     * hub and saves; always returns true.
     */
    public static boolean addEvent(Event event) {
        String eventName = event.getName();
        for (Event existing : events) {
            if (existing.getName().equals(eventName) == true) {
                Home.removeEvent(existing);
                break;
            }
        }
        events.add(event);
        save();
        return true;
    }

    /**
     * Sends the timer's command to the hub before storing it locally. ArrayList.add returns true,
     * so the house is saved after each add.
     */
    public static boolean addTimer(LTimer timer) {
        if (timers == null) {
            timers = new ArrayList<LTimer>();
        }
        UdpSend.send(timer.getCommand());
        boolean result = timers.add(timer);
        if (result) {
            save();
        }
        return result;
    }

    /**
     * The hub is told to delete the timer by name even when the local list is null.
     */
    public static void deleteTimer(LTimer timer) {
        Log.d("deleteTimer");
        UdpSend.send(String.format("!FxP\"%s\"|Deleting Timer", timer.name));
        if (timers != null) {
            timers.remove(timer);
            save();
        }
    }

    /**
     * Creates the list on demand, then appends the profile and saves.
     */
    public static boolean addProfile(Profile profile) {
        if (profiles == null) {
            profiles = new ArrayList<Profile>();
        }
        boolean result = true;
        if (profiles == null) {
            result = false;
        } else {
            profiles.add(profile);
            save();
        }
        return result;
    }

    public static void deleteProfile(Profile profile) {
        if (profiles != null) {
            profiles.remove(profile);
            save();
        }
    }

    public static ArrayList<Profile> getProfileList() {
        return profiles;
    }

    /**
     * Keeps the profiles of the given type and zone, then repeatedly takes the earliest start
     * time. Starts at 7.0, 22.5 and 1.0 come out as 7.0, 22.5, 1.0, because starts before 6 move
     * to the end. profiles must be non-null.
     */
    public static ArrayList<Profile> getProfileListByType(int type, int zoneId) {
        Log.d("getProfileListByType type=%d, zoneId=%d", type, zoneId);
        Profile profile;
        ArrayList<Profile> pList = new ArrayList<Profile>();
        for (Profile candidate : profiles) {
            if (candidate.getType() == type && candidate.getZoneId() == zoneId) {
                pList.add(candidate);
            }
        }
        // order by start time, with profiles starting before 6am placed last
        if (pList.size() > 1) {
            ArrayList<Profile> beforeSix = new ArrayList<Profile>();
            ArrayList<Profile> fromSix = new ArrayList<Profile>();

            do {
                profile = null;
                // Start times are compared as hours against an initial 24.00.
                double time = 24.00;
                for (Profile candidate : pList) {
                    double newTime = candidate.getStartTime();
                    if (newTime < time) {
                        time = newTime;
                        profile = candidate;
                    }
                }
                if (profile != null) {
                    if (time < 6) {
                        beforeSix.add(profile);
                    } else {
                        fromSix.add(profile);
                    }
                    pList.remove(profile);
                }
                if (pList.size() <= 0) {
                    break;
                }
            } while (profile != null);
            pList = new ArrayList<Profile>();

            for (Profile p : fromSix) {
                pList.add(p);
            }
            for (Profile p : beforeSix) {
                pList.add(p);
            }
            return pList;
        } else {
            return pList;
        }
    }

    /**
     * Saves immediately; the date is written only as an extra object in heatingProfiles.
     */
    public static void setHolidayEndDate(String str) {
        holidayProfileEndDate = str;
        save();
    }

    public static String getHolidayEndDate() {
        return holidayProfileEndDate;
    }

    public static Event getEventById(int id) {
        Event event = null;
        for (Event candidate : events) {
            if (candidate.getId() == id) {
                event = candidate;
                break;
            }
        }
        return event;
    }

    /**
     * Each label is the zone name, a space and the device name, in list order.
     */
    public static List<String> extractDeviceNames(List<Device> devList) {
        List<String> deviceNames = new ArrayList<String>(devList.size());
        for (int i = 0; i < devList.size(); i++) {
            Device dev = devList.get(i);
            deviceNames.add(dev.getZoneName() + " " + dev.getName());
        }
        return deviceNames;
    }

    /**
     * Requires top-level "config", "key", "users" and "address", and "unitPricing" inside config;
     * a missing one throws JSONException part-way, with earlier settings already applied. Each
     * optional config value falls back to the current preference and is written back without
     * saving.
     */
    public static void populateFromJson(String incomingJsonString) throws JSONException {
        // Map data to data structures
        masterJsonObject = new JSONObject(incomingJsonString);
        JSONObject configJsonObject = masterJsonObject.getJSONObject("config");
        key = masterJsonObject.getString("key");
        hubSerial = configJsonObject.optString("hubSerial", getHubSerial());
        ver = configJsonObject.optInt("version", 0);
        setName(configJsonObject.optString("name", getName()), false);
        JSONObject unitPricing = configJsonObject.getJSONObject("unitPricing");
        setElecRate((float) unitPricing.optDouble("elec", getElecRate()), false);
        setGasRate((float) unitPricing.optDouble("gas", getGasRate()), false);
        setImpKwh(unitPricing.optInt("impkwh", getImpKwh()), false);
        setSSID(configJsonObject.optString("ssid", getSSID()), false);
        setCity(configJsonObject.optString("city", getCity()), false);
        setCountry(configJsonObject.optString("country", getCountry()), false);
        setLat(configJsonObject.optString("lat", getLat()), false);
        setLon(configJsonObject.optString("lon", getLon()), false);
        setTimeZone(configJsonObject.optString("timezone", getTimeZone()), false);
        // Email and password always come from preferences, never from the JSON.
        populateUsernamePw();
        populateUsers();
        populateAddress();
        // Zones, timers, events and profile names come from config in that order.
        loadZones(configJsonObject);
        loadTimers(configJsonObject);
        loadEvents(configJsonObject);
        loadProfiles(configJsonObject);
    }

    /**
     * A parse error shows a dialog when there is a context, and the remaining steps still run.
     * Without a context the configuration string is empty, which fails to parse and is only
     * logged. I/O errors while reading throw from getConfigJSONString.
     */
    public static void load() {
        // First get the JSON File (or create it if it doesn't exist)
        // Read the file into a string
        // Parse this to form data
        try {
            populateFromJson(getConfigJSONString());
        } catch (JSONException e) {
            Log.d(e.toString());
            if (context != null) {
                Home.showError(R.string.error, R.string.message5, context);
            }
        }
        // Refreshed on every load from whether remote credentials exist.
        houseConfigured = checkRemoteConnect();
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            pushRequired = prefs.getBoolean("pushRequired", false);
        }
    }

    /**
     * Does nothing without a context or with an empty email. Without accounts.json, the current
     * house is wrapped as the first account and written out. Otherwise every stored account is
     * parsed, and an empty file leaves the list empty.
     */
    public static void loadAccounts() {
        if (context != null) {
            if (Home.getEmail().equals("")) {
                return;
            }

            try {
                InputStream jsonFile = null;
                int size = 0;
                try {
                    jsonFile = context.openFileInput(ACCOUNTS_FILE_NAME);
                } catch (java.io.FileNotFoundException e) {
                    jsonFile = null;
                }

                JSONArray accountsJsonArray = new JSONArray();
                accounts = new ArrayList<Account>();
                try {
                    if (jsonFile == null) { // accounts.json not found, create it.
                        // addAccount already writes accounts.json when it creates the account, so
                        // the file may be written twice here.
                        Account account = Home.addAccount();
                        if (account != null) {
                            accountsJsonArray.put(account.toJSON());
                            OutputStream outputStream = context.openFileOutput(ACCOUNTS_FILE_NAME, Context.MODE_PRIVATE);
                            outputStream.write(accountsJsonArray.toString().getBytes());
                            outputStream.close();
                        }
                    } else {
                        // The whole file is read with a single read into a buffer sized by
                        // available().
                        size = jsonFile.available();
                        if (size > 0) {
                            byte[] buffer = new byte[size];
                            jsonFile.read(buffer);
                            jsonFile.close();
                            String theMainMapJson = new String(buffer);
                            JSONArray array = new JSONArray(theMainMapJson);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject accountObject = array.getJSONObject(i);
                                Account acc = new Account(accountObject);
                                accounts.add(acc);
                            }
                        }
                    }
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    // I/O failures show a message and end in a RuntimeException; JSON errors below
                    // only show a dialog.
                    Home.userMessage(R.string.message7);
                    throw new RuntimeException(e);
                }
            } catch (JSONException e) {
                Log.d(e.toString());
                Home.showError(R.string.error, R.string.message5, context);
            }
        }
    }

    /**
     * Returns the account for the current email, or null when the email is empty. A new account is
     * built from the current password and the house.json contents and is written to accounts.json
     * at once.
     */
    public static Account addAccount() {
        if (accounts == null) {
            accounts = new ArrayList<Account>();
        }
        Account acc = null;
        if (Home.getEmail().equals("")) {
            return acc;
        }
        boolean found = false;
        if (accounts != null && accounts.size() > 0) {
            for (Account tmpAcc : accounts) {
                if (tmpAcc.getEmail().equals(Home.getEmail())) {
                    acc = tmpAcc;
                    found = true;
                    break;
                }
            }
        }
        if (found == false) {
            acc = new Account(getEmail(), Home.getPassword(), Home.getConfigJSONString());
            accounts.add(acc);
            saveAccounts();
        }
        return acc;
    }

    /**
     * Deleting the current user's account switches to the first remaining one. When none is left,
     * the in-memory house and preferences stay as they are.
     */
    public static void deleteAccount(Account _account) {
        if (accounts != null) {
            Log.d("Home.deleteAccount %s accounts.size before deletion %d", account, accounts.size());
            for (Account acc : accounts) {
                if (acc.getEmail().equals(_account.getEmail())) {
                    // The break right after this removal keeps the for-each iterator from
                    // advancing over the changed list.
                    accounts.remove(acc);
                    saveAccounts();
                    if (_account.getEmail().equals(Home.getEmail()) == true) {
                        if (accounts.isEmpty() == false) {
                            Account tmpAcc = accounts.get(0);
                            Home.switchAccount(tmpAcc);
                        }
                    }
                    break;
                }
            }
            Log.d("Home.deleteAccount %s accounts.size after deletion %d", account, accounts.size());
        }
    }

    public static ArrayList<Account> getAccounts() {
        if (accounts == null) {
            accounts = new ArrayList<Account>();
        }
        return accounts;
    }

    /**
     * Reports whether remote credentials exist, as RemoteSettings.haveCredentials decides.
     */
    private static boolean checkRemoteConnect() {
        return RemoteSettings.haveCredentials();
    }

    /**
     * Returns the contents of house.json from private storage. If that file is missing, the
     * bundled asset is read and copied into private storage, so later reads and saves use the
     * copy. An empty file or an I/O error shows a message and throws.
     */
    public static String getConfigJSONString() {
        String theMainMapJson = "";
        if (context == null) {
            Log.d("getConfigJSONString context null");
            return theMainMapJson;
        }
        InputStream jsonFile = null;
        boolean openedAsset = false;
        try {
            jsonFile = context.openFileInput(JSON_FILE_NAME);
        } catch (java.io.FileNotFoundException e) {
            openedAsset = true;
        }

        int size = 0;
        try {
            if (jsonFile == null) {
                jsonFile = context.getAssets().open(JSON_FILE_NAME);
            }
            size = jsonFile.available();
            if (size <= 0) {
                Home.userMessage(R.string.message6);
                throw new RuntimeException("Empty configuration file");
            }
            byte[] buffer = new byte[size];
            jsonFile.read(buffer);
            jsonFile.close();
            // The copy is made only when the private file was missing, so the next read takes the
            // private file.
            if (openedAsset == true) {
                OutputStream outputStream = context.openFileOutput(JSON_FILE_NAME, Context.MODE_PRIVATE);
                outputStream.write(buffer);
                outputStream.close();
            }
            theMainMapJson = new String(buffer);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            Home.userMessage(R.string.message7);
            throw new RuntimeException(e);
        }
        return theMainMapJson;
    }

    /**
     * Rebuilds masterJsonObject from the lists and preferences, copies it into the current
     * account's settings in memory, and writes house.json; accounts.json is not written here. Any
     * failure, including a null address or users list, shows a message and throws.
     */
    public static synchronized void save() {
        if (context == null) {
            Log.d("save context null");
            return;
        }
        // Building the timers part can also drop timers from the timers list; see
        // timersToJsonObject.
        masterJsonObject = new JSONObject();
        try {
            addConfigToMasterJSON();
            addAddressToMasterJSON();
            addUsersToMasterJSON();
            String newJsonString = masterJsonObject.toString();
            if (accounts != null) {
                for (Account account : accounts) {
                    // Every account with the current email gets the new settings.
                    if (account.getEmail().equals(Home.getEmail()) == true) {
                        account.setSettings(newJsonString);
                    }
                }
            }

            OutputStream outputStream = context.openFileOutput(JSON_FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(newJsonString.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Home.userMessage(R.string.message8);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the given account with the current house, email and password. With _save,
     * accounts.json is written as well; house.json is never written here.
     */
    public static synchronized void saveAccount(Account account, boolean _save) {
        Log.d("--");
        masterJsonObject = new JSONObject();
        try {
            addConfigToMasterJSON();
            addAddressToMasterJSON();
            addUsersToMasterJSON();
            String settings = masterJsonObject.toString();
            account.setEmail(Home.getEmail());
            account.setPassword(Home.getPassword());
            account.setSettings(settings);

        } catch (JSONException e) {
            Home.userMessage(R.string.message8);
            throw new RuntimeException(e);
        }
        if (_save == true) {
            saveAccounts();
        }
    }

    /**
     * With accounts null, creates the list and adds the current account. With an empty list
     * nothing is written, so the file keeps its previous contents.
     */
    public static synchronized void saveAccounts() {
        Log.d("--");
        if (context == null) {
            Log.d("saveAccounts context null");
            return;
        }
        OutputStream file;
        JSONArray accountsJsonArray = new JSONArray();
        try {
            if (accounts == null) {
                accounts = new ArrayList<Account>();
                // addAccount calls back into saveAccounts, but accounts is already non-null then,
                // so the recursion goes one level deep.
                addAccount();
            }
            if (accounts.size() == 0) {
                return;
            }

            for (Account account : accounts) {
                accountsJsonArray.put(account.toJSON());
            }
            file = context.openFileOutput(ACCOUNTS_FILE_NAME, Context.MODE_PRIVATE);
            file.write(accountsJsonArray.toString().getBytes());
            file.close();
        } catch (org.json.JSONException e) {
            Home.userMessage(R.string.message8);
            throw new RuntimeException(e);
        } catch (java.io.FileNotFoundException e) {
            Home.userMessage(R.string.message8);
            throw new RuntimeException(e);
        } catch (java.io.IOException e) {
            Home.userMessage(R.string.message8);
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the field and the "pushRequired" preference in step; dirty() reads the field.
     */
    private static void setPushRequired(boolean newValue) {
        pushRequired = newValue;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pushRequired", pushRequired);
            editor.apply();
        }
    }

    /**
     * Writes the users in list order; users must be non-null.
     */
    private static void addUsersToMasterJSON() throws JSONException {
        JSONArray newUsers = new JSONArray();
        for (String user : users) {
            newUsers.put(user);
        }
        masterJsonObject.put("users", newUsers);
    }

    /**
     * address and its geoLocation must be non-null, as populateAddress ensures.
     */
    private static void addAddressToMasterJSON() throws JSONException {
        JSONObject newAddress = new JSONObject();
        newAddress.put("line1", address.line1);
        newAddress.put("line2", address.line2);
        newAddress.put("city", address.city);
        newAddress.put("postcode", address.postcode);
        newAddress.put("country", address.country);
        JSONObject geoLocation = new JSONObject();
        geoLocation.put("lon", address.geoLocation.lon);
        geoLocation.put("lat", address.geoLocation.lat);
        newAddress.put("geoLocation", geoLocation);
        masterJsonObject.put("address", newAddress);
    }

    /**
     * "key" goes to the top level beside "config", matching where populateFromJson reads it.
     * "version" is always VERSION, not the loaded ver.
     */
    private static void addConfigToMasterJSON() throws JSONException {
        JSONObject newConfig = new JSONObject();
        masterJsonObject.put("key", key);
        profilesToJsonObject(newConfig);
        heatingProfilesToJsonObject(newConfig);
        zonesToJsonObject(newConfig);
        eventsToJsonObject(newConfig);
        timersToJsonObject(newConfig);
        JSONObject unitPricing = new JSONObject();
        unitPricing.put("elec", getElecRate());
        unitPricing.put("gas", getGasRate());
        unitPricing.put("impkwh", getImpKwh());
        newConfig.put("unitPricing", unitPricing);
        newConfig.put("hubSerial", hubSerial);
        newConfig.put("activeProfile", activeProfile);
        newConfig.put("name", getName());
        newConfig.put("version", VERSION);
        newConfig.put("ssid", getSSID());
        newConfig.put("city", getCity());
        newConfig.put("country", getCountry());
        newConfig.put("lat", getLat());
        newConfig.put("lon", getLon());
        newConfig.put("timezone", getTimeZone());
        masterJsonObject.put("config", newConfig);
    }

    /**
     * Writes an empty array when profileNames has not been loaded.
     */
    private static void profilesToJsonObject(JSONObject newConfig) throws JSONException {
        JSONArray newProfiles = new JSONArray();
        if (profileNames != null) {
            for (String profileName : profileNames) {
                newProfiles.put(profileName);
            }
        }
        newConfig.put("profiles", newProfiles);
    }

    /**
     * The holiday end date is appended as a last object of its own after the profile objects.
     */
    private static void heatingProfilesToJsonObject(JSONObject newConfig) throws JSONException {
        JSONArray heatingProfilesJson = new JSONArray();
        if (profiles != null) {
            for (Profile profile : profiles) {
                JSONObject jsonProfile = profile.toJSON();
                heatingProfilesJson.put(jsonProfile);
            }
            if (!holidayProfileEndDate.equals("")) {
                JSONObject holidayObject = new JSONObject();
                holidayObject.put("holidayProfileEndDate", holidayProfileEndDate);
                heatingProfilesJson.put(holidayObject);
            }
        }
        newConfig.put("heatingProfiles", heatingProfilesJson);
    }

    /**
     * Nameless timers are dropped silently. Timers with neither a command nor an event name get a
     * hub delete message and are dropped too. A null cmd or event_name is set to an empty string
     * in place. Dropped timers leave both the output and the timers list.
     */
    private static void timersToJsonObject(JSONObject newConfig) throws JSONException {
        JSONArray newTimers = new JSONArray();
        if (timers != null) {
            JSONObject jsonTimer;
            ArrayList<LTimer> wierdTimers = new ArrayList<LTimer>();
            for (LTimer timer : timers) {
                // remove timers without a name, or without a command and event
                boolean delete = false;
                if (timer.name == null) {
                    wierdTimers.add(timer);
                } else if (timer.name.equals("")) {
                    wierdTimers.add(timer);
                } else {
                    if (timer.cmd == null) {
                        timer.cmd = "";
                    }
                    if (timer.event_name == null) {
                        timer.event_name = "";
                    }

                    // If the command does not exist, lets delete the timer
                    if (timer.cmd.equals("") && timer.event_name.equals("")) {
                        delete = true;
                    } else if (timer.cmd.equals("") && events != null) {
                        for (Event event : events) {
                            if (event.getName().equals(timer.event_name)) {
                            }
                        }
                    }

                    if (delete == true) {
                        UdpSend.send(String.format("!FxP\"%s\"|Deleting timer", timer.name));
                        wierdTimers.add(timer);
                    } else {
                        jsonTimer = timer.toJSON();
                        newTimers.put(jsonTimer);
                    }
                }
            }
            // Removal waits until the loop is over so the for-each iterator over timers is not
            // disturbed.
            while (wierdTimers.size() > 0) {
                LTimer timer = wierdTimers.get(0);
                timers.remove(timer);
                wierdTimers.remove(timer);
            }
        }
        newConfig.put("timers", newTimers);
    }

    /**
     * zones must be non-null.
     */
    private static void zonesToJsonObject(JSONObject newConfig) throws JSONException {
        JSONArray newZones = new JSONArray();
        for (Zone zone : zones) {
            JSONObject jsonZone = zone.toJSON();
            newZones.put(jsonZone);
        }
        newConfig.put("zones", newZones);
    }

    /**
     * Writes an empty array when events is null.
     */
    private static void eventsToJsonObject(JSONObject newConfig) throws JSONException {
        JSONArray newEvents = new JSONArray();
        if (events != null) {
            for (Event event : events) {
                JSONObject jsonEvent = event.toJSON();
                newEvents.put(jsonEvent);
            }
        }
        newConfig.put("events", newEvents);
    }

    /**
     * Persists action changes that callers made directly on the live objects.
     */
    public static void actionsUpdated() {
        save();
    }

    /**
     * The first timer for an event becomes a one-element list. Later calls copy the new timer's
     * values into that first timer instead of adding another. Returns false, without saving, for
     * an unknown name, and the name may also be the event's hub name.
     */
    public static boolean setTimerForEvent(String eventName, LTimer timer) {
        boolean result = false;
        Event event = Home.getEventNamed(eventName);
        if (event != null) {
            if (event.timers == null) {
                event.timers = new ArrayList<LTimer>();
                event.timers.add(timer);
            } else {
                LTimer existingTimer = event.timers.get(0);
                existingTimer.copy(timer);
            }
            save();
            result = true;
        }
        return result;
    }

    /**
     * Returns the zone's live list, or a new empty list for an unknown zone.
     */
    public static ArrayList<Device> getDevicesForZone(String zoneName) {
        Zone zone = Home.getZoneNamed(zoneName);
        if (zone == null) {
            return new ArrayList<Device>();
        }
        return zone.getDevices();
    }

    /**
     * Finds the model's copy through the zone name and then the device name, so the argument may
     * be a detached copy. The first device with the old name is renamed.
     */
    public static boolean renameDevice(Device _device, String _name) {
        boolean result = false;
        if (_device != null) {
            if (_device.getZone() != null) {
                Zone zone = Home.getZoneNamed(_device.getZone().getName());
                if (zone != null) {
                    Device device = zone.getDeviceNamed(_device.getName());
                    if (device != null) {
                        device.setName(_name);
                        save();
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The break only leaves the inner loop, so when zones share a device name the match from the
     * last such zone wins.
     */
    public static Device getDeviceNamed(String deviceName) {
        Device dev = null;
        for (Zone zone : zones) {
            for (Device device : zone.devices) {
                if (device.getName().equals(deviceName)) {
                    dev = device;
                    break;
                }
            }
        }
        return dev;
    }

    /**
     * Returns the first zone with exactly this name, or null when none matches or zones is null.
     */
    public static Zone getZoneNamed(String zoneName) {
        Zone zone = null;
        if (zones != null) {
            for (Zone check : zones) {
                if (check.name.equals(zoneName)) {
                    zone = check;
                    break;
                }
            }
        }
        return zone;
    }

    public static ArrayList<String> getZoneNames() {
        ArrayList<String> result = new ArrayList<String>();
        if (zones != null) {
            for (Zone zone : zones) {
                result.add(zone.name);
            }
        }
        return result;
    }

    /**
     * zones must be non-null.
     */
    public static ArrayList<String> getDeviceNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (Zone zone : zones) {
            for (Device device : zone.devices) {
                result.add(device.getName());
            }
        }
        return result;
    }

    /**
     * getEvents creates an empty list when needed, so the null check always passes.
     */
    public static ArrayList<String> getEventNames() {
        ArrayList<String> result = new ArrayList<String>();
        if (Home.getEvents() != null) {
            for (Event event : Home.getEvents()) {
                result.add(event.getName());
            }
        }
        return result;
    }

    public static Event getEventNamed(String eventName) {
        // Null when events is null or nothing matches.
        Event match = null;
        if (events != null) {
            for (Event event : events) {
                if (event.getName().equals(eventName) == true) {
                    match = event;
                    break;
                } else if (match == null && event.getHubName().equals(eventName)) {
                    // the name as the hub knows it, in its replies; a full name still wins
                    match = event;
                }
            }
        }
        return match;
    }

    public static void setActiveProfile(String profileName) {
        // Only the field changes; the value is written as config.activeProfile on the next save.
        activeProfile = profileName;
    }

    public static String getActiveProfile() {
        return activeProfile;
    }

    public static ArrayList<String> getProfileNames() {
        return profileNames;
    }

    /**
     * Must run before most other methods, and ctx must be the main activity or getMainActivity
     * returns null. The order matters: the context comes first, then Zone and Constants are set
     * up, the error list is created and the listener started. load then sets the email that
     * loadAccounts needs to find or create the current account.
     */
    public static void startUpdates(Context ctx) {
        context = ctx;
        Zone.initFromContext(ctx);
        Constants.init(ctx);
        errors = new ArrayList<String>();
        Home.getMainActivity().startListener();
        Home.load();
        Home.loadAccounts();
    }

    /**
     * errors must already exist, which startUpdates ensures. The list is kept at MAX_ERRORS by
     * dropping the oldest.
     */
    public static void addError(String error) {
        Log.d("addError %s", error);
        errors.add(error);
        // With MAX_ERRORS 4, adding a fifth error drops the first one.
        while (errors.size() > Home.MAX_ERRORS) {
            errors.remove(0);
        }
    }

    /**
     * Returns at most MAX_ERRORS entries, newest first, each as "kind|detail|message" from
     * getErrorInfo, so errors [a, b, c] give [c, b, a].
     */
    public static String[] getActionErrors() {
        int size = Home.MAX_ERRORS;
        if (errors.size() < size) {
            size = errors.size();
        }
        String[] result = new String[size];
        for (int i = 0; i < size; ++i) {
            int id = errors.size() - 1 - i;
            if (id >= 0) {
                String[] info = getErrorInfo(id);
                result[i] = info[0] + "|" + info[1] + "|" + info[2];
            }
        }
        return result;
    }

    /**
     * Returns null when there are no errors, because getErrorInfo(-1) is out of range.
     */
    public static String[] getLastErrorInfo() {
        return getErrorInfo(errors.size() - 1);
    }

    public static String[] getErrorInfo(int id) {
        String[] result = null;
        if (errors != null && id >= 0 && id < errors.size()) {
            String error = errors.get(id);
            if (error != null) {
                result = new String[3];
                String[] tokens = error.split("\u00a4");
                if (tokens.length > 1) {
                    // The command part must have at least three characters.
                    String commandPrefix = tokens[0].substring(0, 3);
                    result[2] = tokens[1];
                    // Commands starting "!R" are looked up through getDeviceByHwKey on the part
                    // before the first '|'.
                    if (commandPrefix.substring(0, 2).equals("!R")) {
                        String[] theTokens = tokens[0].split("\\|");
                        if (theTokens.length > 0) {
                            if (theTokens[0].length() > 9 && theTokens[0].substring(0, 9).equals("!ReD1F*kP")) {
                                result[0] = "set imp";
                            } else if (theTokens[0].indexOf("DhF") != -1) {
                                result[0] = "heating";
                                result[1] = "Heating Control";
                                result[2] = "No heating software on WifiLink";
                            } else {
                                Device device = Home.getDeviceByHwKey(theTokens[0]);
                                if (device != null) {
                                    if (device.isMood() == true) {
                                        Mood mood = device.getMood();
                                        if (mood.isAllOff()) {
                                            result[0] = "alloff";
                                        } else {
                                            if (theTokens[0].indexOf("m") != -1) {
                                                result[0] = "mood";
                                                // The mood detail is the last character of the key
                                                // part.
                                                result[1] = String.format("%s", theTokens[0].charAt(theTokens[0].length() - 1));
                                            }
                                        }
                                    } else {
                                        result[0] = "device";
                                        result[1] = device.getName();
                                    }
                                }
                            }
                        }
                    } else {
                        // Other commands take their detail from the first double-quoted part of
                        // the whole error, and their kind from the first three characters.
                        tokens = error.split("\"");
                        if (tokens.length > 1) {
                            result[1] = tokens[1];
                        }
                        if (commandPrefix.equals("!Fe")) {
                            result[0] = "create event";
                        } else if (commandPrefix.equals("!Fq")) {
                            result[0] = "run event";
                        } else if (commandPrefix.equals("!Fi")) {
                            result[0] = "timer";
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only with a non-empty email, password and hub serial, and a serial that splits into six
     * groups on '-' (when one is present) or ':'. "74:0A:BC:11:22:33" passes, "740ABC112233" does
     * not.
     */
    public static boolean houseIsConfigured() {
        boolean result = false;
        boolean hasMac = true;
        if (email == null || email.equals("") ||
                password == null || password.equals("") ||
                hubSerial == null || hubSerial.equals("")) {
            return false;
        }
        String[] tokens;
        if (hubSerial.indexOf("-") != -1) {
            tokens = hubSerial.split("-");
        } else {
            tokens = hubSerial.split(":");
        }
        if (tokens.length != 6) {
            hasMac = false;
        } else {
            hasMac = true;
        }
        if (hasMac == true) {
            result = true;
        }
        return result;
    }

    public static String getWFLVersion() {
        SharedPreferences prefs = getSharedPreferences();
        String version = "";
        if (prefs != null) {
            version = prefs.getString("WFLVersion", "");
        }
        return version;
    }

    /**
     * Defaults to true without a context or a stored value.
     */
    public static Boolean getShowSwitchPanel() {
        Boolean show = true;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            show = prefs.getBoolean("showSwitchPanel", true);
        }
        return show;
    }

    /**
     * Reads the preference once and caches it. Without a context it returns an empty string and
     * caches nothing.
     */
    public static String getEmail() {
        SharedPreferences prefs;
        if (email == null) {
            prefs = getSharedPreferences();
            if (prefs == null) {
                return "";
            }
            email = prefs.getString("email", "");
        }
        return email;
    }

    /**
     * Saves only house.json; the public String form also rewrites accounts.json.
     */
    private static void setElecRate(float newValue, boolean _save) {
        SharedPreferences prefs;
        prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("elecCost", newValue);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    public static void setElecRate(float newValue) {
        setElecRate(newValue, true);
    }

    /**
     * Defaults to 9 when there is no context, no stored value or a NaN value.
     */
    public static float getElecRate() {
        SharedPreferences prefs;
        float rate = 9f;
        prefs = getSharedPreferences();
        if (prefs != null) {
            rate = prefs.getFloat("elecCost", 9f);
            if (Float.isNaN(rate)) {
                rate = 9f;
            }
        }
        return rate;
    }

    public static void setImpKwh(String rate) {
        setImpKwh(rate, true);
    }

    /**
     * Integer.parseInt throws on non-integer text such as "1000.5", and nothing here catches it.
     */
    public static void setImpKwh(String rate, boolean _save) {
        SharedPreferences prefs;
        prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("impkwh", Integer.parseInt(rate));
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    public static void setImpKwh(int rate) {
        setImpKwh(rate, true);
    }

    public static void setImpKwh(int rate, boolean _save) {
        SharedPreferences prefs;
        prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("impkwh", rate);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    /**
     * A value stored under "impkwh" with a different type raises ClassCastException, which is
     * logged and leaves the default 1000.
     */
    public static int getImpKwh() {
        SharedPreferences prefs;
        int rate = 1000;
        prefs = getSharedPreferences();
        if (prefs != null) {
            rate = 1000;
            try {
                rate = prefs.getInt("impkwh", 1000);
            } catch (ClassCastException e) {
                Log.d("Home: ", "getImpKwh: ClassCastException");
            }
            if (Float.isNaN(rate)) {
                rate = 1000;
            }
        }
        return rate;
    }

    public static void setGasRate(float newValue) {
        setGasRate(newValue, true);
    }

    /**
     * Saves only house.json.
     */
    private static void setGasRate(float newValue, boolean _save) {
        SharedPreferences prefs;
        prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("gasCost", newValue);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    /**
     * Defaults to 5 when there is no context, no stored value or a NaN value.
     */
    public static float getGasRate() {
        SharedPreferences prefs;
        float rate = 5f;
        prefs = getSharedPreferences();
        if (prefs != null) {
            rate = prefs.getFloat("gasCost", 5f);
            if (Float.isNaN(rate)) {
                rate = 5f;
            }
        }
        return rate;
    }

    /**
     * Null until populateUsernamePw or setPassword has run with a context.
     */
    public static String getPassword() {
        return password;
    }

    /**
     * The address getters and setters need the address that populateAddress built.
     */
    public static String getAddressLine1() {
        return address.line1;
    }

    public static String getAddressLine2() {
        return address.line2;
    }

    public static String getAddressPostcode() {
        return address.postcode;
    }

    public static String getAddressCountry() {
        return address.country;
    }

    public static String getAddressLatitude() {
        return address.geoLocation.lat;
    }

    public static String getAddressLongitude() {
        return address.geoLocation.lon;
    }

    public static void setEmail(String newValue) {
        setEmail(newValue, true);
    }

    /**
     * Keeps users in step: the old email is removed if present and the new one appended, so
     * changing "old" to "new" turns [old, other] into [other, new]. Setting the same email again
     * moves it to the end. The field changes even without a context; only the preference and save
     * need one.
     */
    public static void setEmail(String newValue, boolean _save) {
        if (email != null && email.length() > 0 && users != null) {
            int idx = users.indexOf(email);
            if (idx > -1) {
                users.remove(idx);
            }
        }

        if (users != null) {
            users.add(newValue);
        }

        email = newValue;

        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("email", email);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    public static void setWFLVersion(String str) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("WFLVersion", str);
            editor.apply();
        }
    }

    public static void setPassword(String newValue) {
        setPassword(newValue, true);
    }

    /**
     * Unlike setEmail, without a context the in-memory password is left unchanged too.
     */
    public static void setPassword(String newValue, boolean _save) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            password = newValue;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("password", password);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    /**
     * The address setters change only memory; the next save writes them into the address object.
     */
    public static void setAddressLine1(String newValue) {
        address.line1 = newValue;
    }

    public static void setAddressLine2(String newValue) {
        address.line2 = newValue;
    }

    public static void setAddressPostcode(String newValue) {
        address.postcode = newValue;
    }

    public static void setAddressCountry(String newValue) {
        address.country = newValue;
    }

    public static void setAddressLatitude(String newValue) {
        address.geoLocation.lat = newValue;
    }

    public static void setAddressLongitude(String newValue) {
        address.geoLocation.lon = newValue;
    }

    public static void setHubSerial(String newValue) {
        setHubSerial(newValue, true);
    }

    public static void setHubSerial(String newValue, boolean _save) {
        hubSerial = newValue.replaceAll("-", ":"); // stored with colon separators
        // The colon form is what both the preference and the in-memory serial keep.
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("hubSerial", hubSerial);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    /**
     * Both setMac forms are aliases of setHubSerial.
     */
    public static void setMac(String newValue) {
        setHubSerial(newValue);
    }

    public static void setMac(String newValue, boolean _save) {
        setHubSerial(newValue, _save);
    }

    /**
     * Acts only while load found no remote credentials. It builds a message starting with the
     * we_need string and lists the missing email, password or hub serial. When the built text
     * equals "we need", the top-level "key" is removed from the shared masterJsonObject itself and
     * the rest is pushed once; otherwise the text is shown as a toast.
     */
    public static void settingsUpdated() {
        if (houseConfigured == false) {
            String message = getString(R.string.we_need);
            String separator = " ";
            if (email.length() == 0) {
                message += separator + getString(R.string.email_address);
                separator = ", ";
            }
            if (password.length() == 0) {
                message += separator + getString(R.string.password);
                separator = ", ";
            }
            if (hubSerial.length() == 0) {
                message += separator + getString(R.string.hub_serial);
            }
            if (message.equals("we need")) {
                masterJsonObject.remove("key");
                LightwaveHttpClient.pushRemoteHomeOnce(masterJsonObject.toString());
            } else {
                Home.userMessage(message);
            }
        }
    }

    /**
     * Acts only when the text is the one currently on screen. It stops the extension runnable,
     * drops queued copies, cancels the toast and shows the next queued message.
     */
    public static void hideUserMessage(int resId) {
        String message = getString(resId);
        if (message.equals(toastMessage)) {
            // Zeroing the count first lets userMessage below show the next queued message at once
            // instead of queueing it again.
            toastCount = 0;
            toastHandler.removeCallbacks(extendStatusMessageLengthRunnable);
            removeUserMessage(resId);
            if (myToast != null) {
                myToast.cancel();
            }
            if (toastQueue.size() != 0) {
                userMessage(toastQueue.get(0));
                toastQueue.remove(0);
            }
        }
    }

    /**
     * The scan restarts after each removal, so every copy of the text leaves the queue.
     */
    public static void removeUserMessage(int resId) {
        String message = getString(resId);
        boolean found;
        do {
            found = false;
            for (int i = 0; i < toastQueue.size(); i++) {
                if (toastQueue.get(i).equals(message)) {
                    toastQueue.remove(i);
                    found = true;
                    break;
                }
            }
        } while (found == true);
    }

    /**
     * Records under "message:" plus the resource id that this message was shown, which
     * shownMessage reads, then shows it. Without a context it does neither.
     */
    public static void userMessage(int resId) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("message:" + resId, true);
            editor.apply();
            String message = getString(resId);
            userMessage(message);
        }
    }

    public static boolean shownMessage(int resId) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            return prefs.getBoolean("message:" + resId, false);
        } else {
            return false;
        }
    }

    /**
     * Shown only while tips are on. If a toast is still running, the text is queued once.
     * Otherwise it is shown and held for 1 to 3 slices of 3 seconds by word count: up to 4 words
     * give 1 slice, 5 to 7 words give 2, and 8 or more give 3.
     */
    public static void userMessage(String message) {
        if (getShowTips() == true) {
            if (context == null) {
                Log.d("userMessage context null");
                return;
            }
            try {
                if (toastCount == 0) {
                    myToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    toastMessage = message;
                    toastHandler.removeCallbacks(extendStatusMessageLengthRunnable);
                    myToast.show();
                    String[] theTokens = message.split(" ");
                    toastCount = 1;
                    if (theTokens.length > 4) {
                        if (theTokens.length < 8) {
                            toastCount = 2;
                        } else {
                            toastCount = 3;
                        }
                    }
                    Log.d("userMessage show toastCount: %d %s", toastCount, message);
                    // The first slice ends after 3 seconds, when the runnable either re-shows the
                    // toast or moves on to the queue.
                    toastHandler.postDelayed(extendStatusMessageLengthRunnable, 3000);
                } else {
                    Log.d("userMessage added to queue: %s", message);
                    if (toastQueue.indexOf(message) == -1) {
                        toastQueue.add(message);
                    }
                }
            } catch (RuntimeException e) {
                // A failure while creating or showing the toast is logged and the message dropped.
                Log.d("Problem creating Toast message");
            }
        }
    }

    public static void showError(int titleId, int messageId, Context _context) {
        showError(getString(titleId), getString(messageId), _context);
    }

    /**
     * The dialog cannot be cancelled, so only the OK button closes it.
     */
    public static void showError(String title, String message, Context _context) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only logs; no state changes.
     */
    public static synchronized void setNotModified() {
        Log.d("Home:", "setNotModified:");
    }

    /**
     * Applies a configuration from elsewhere the way load does, but parse errors are only printed
     * and nothing is saved.
     */
    public static synchronized void update(String incomingJsonString) {
        Log.d("Home: ", "update: " + incomingJsonString);
        try {
            populateFromJson(incomingJsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the field and the "eTag" preference in step.
     */
    public static synchronized void setTag(String newValue) {
        Log.d("Home: ", "setTag: " + newValue);
        eTag = newValue;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("eTag", eTag);
            editor.apply();
        }
    }

    /**
     * Returns an empty string without a context, even when eTag is already cached.
     */
    public static synchronized String getTag() {
        SharedPreferences prefs = getSharedPreferences();
        String result = "";
        if (prefs == null) {
            return result;
        }
        if (eTag == null) {
            eTag = prefs.getString("eTag", "");
        }
        Log.d("Home: ", "getTag: " + eTag);
        result = eTag;
        return result;
    }

    /**
     * The context must be the main activity, or the cast throws.
     */
    public static void showGuiTabs() {
        LightWaveRFActivity activity;
        activity = (LightWaveRFActivity) context;
        activity.showHiddenTabs();
    }

    /**
     * masterJsonObject must already exist from a load or save.
     */
    public static String getJsonString() {
        return masterJsonObject.toString();
    }

    public static boolean dirty() {
        return pushRequired;
    }

    public static void setPushed() {
        setPushRequired(false);
    }

    /**
     * Looks the preferences up again from the current context on every call, so a changed context
     * takes effect at once. Returns null without a context or when the lookup throws.
     */
    public static SharedPreferences getSharedPreferences() {
        try {
            sharedPreferences = null;
            if (context != null) {
                sharedPreferences = context.getSharedPreferences("home", Context.MODE_PRIVATE);
            }
        } catch (java.lang.RuntimeException e) {
            e.printStackTrace();
            sharedPreferences = null;
        }
        return sharedPreferences;
    }

    /**
     * Returns group n of the colon-separated hub serial, counting from 0. For "74:0A:BC:11:22:33",
     * n 3 gives "11" and n 6 gives an empty string. "XX" is returned when no serial is known even
     * after reading the preference.
     */
    private static String getNthSerial(int n) {
        String mac = "";
        if (hubSerial == null || hubSerial.equals("")) {
            hubSerial = getMac();
        }
        if (hubSerial == null || hubSerial.equals("")) {
            mac = "XX";
        } else {
            String[] splits = hubSerial.split(":");
            if (splits == null) {
                mac = "XX";
            } else if (splits != null && splits.length > n) {
                mac = splits[n];
            }
        }
        return mac;
    }

    /**
     * getHubSerial1 to getHubSerial3 return groups 3, 4 and 5, the last three of a six-group
     * serial.
     */
    public static String getHubSerial1() {
        return getNthSerial(3);
    }

    public static String getHubSerial2() {
        return getNthSerial(4);
    }

    public static String getHubSerial3() {
        return getNthSerial(5);
    }

    public static String getHubSerial() {
        return getMac();
    }

    /**
     * Shifts n by two, so getMac(1) returns group 3, the same as getHubSerial1.
     */
    public static String getMac(int n) {
        return getNthSerial(n + 2);
    }

    /**
     * Fills the in-memory serial from the preference when it is empty; returns an empty string
     * without a context.
     */
    public static String getMac() {
        if (hubSerial == null || hubSerial.equals("")) {
            SharedPreferences prefs;
            prefs = getSharedPreferences();
            if (prefs == null) {
                return "";
            }
            hubSerial = prefs.getString("hubSerial", "");
        }
        return hubSerial.replaceAll("-", ":");
    }

    public static void setName(final String name) {
        setName(name, true);
    }

    /**
     * An empty or null name is only logged; it is still stored and saved.
     */
    public static void setName(final String newValue, final boolean _save) {
        if (newValue == null || newValue.equals("")) {
            Log.d("setName: newValue is empty");
        }
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("name", newValue);
            editor.apply();
            if (_save == true) {
                save();
                saveAccounts();
            }
        }
    }

    public static String getName() {
        String result = "";
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) { // in a test isolation we probably won't have any context yet
        } else {
            result = prefs.getString("name", "");
        }
        return result;
    }

    /**
     * Returns true without a context; otherwise the stored flag, default false.
     */
    public static boolean getVideoShown() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return true;
        }
        return getSharedPreferences().getBoolean("videoShown", false);
    }

    /**
     * commit writes the preference synchronously, unlike the apply calls elsewhere in this class.
     */
    public static void setVideoShown(boolean videoShown) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = getSharedPreferences().edit();
            edit.putBoolean("videoShown", videoShown);
            edit.commit();
        }
    }

    /**
     * Looks the zone up by its original name; an unknown name changes and saves nothing.
     */
    public static void renameZone(int oldPosition, String originalName, String newName) {
        Zone zone = Home.getZoneNamed(originalName);
        if (zone != null) {
            zone.name = newName;
            save();
        }
    }

    /**
     * Null or empty names are ignored, and so is a request when all MAX_ZONES ids are taken; the
     * new zone gets the lowest free id.
     */
    public static void addZone(String zoneName) {
        if (zoneName != null && zoneName.length() > 0) {
            int id = Home.getFreeZoneId();
            if (id == -1) return;
            zones.add(new Zone(zoneName, id));
            save();
        }
    }

    /**
     * Returns the lowest id from 0 to MAX_ZONES - 1 that no zone uses, or -1 when all are used.
     * Example: ids 0, 1 and 3 give 2. usedIds must have MAX_ZONES entries; ids outside that range
     * are ignored.
     */
    public static int getFreeZoneId() {
        int result = -1;
        boolean[] usedIds = {false, false, false, false, false, false, false, false};

        // zones must be non-null.
        for (Zone zone : zones) {
            int id = zone.getId();
            if (id >= 0 && id < Home.MAX_ZONES) {
                usedIds[id] = true;
            }
        }
        for (int i = 0; i < Home.MAX_ZONES; ++i) {
            if (usedIds[i] == false) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * An unknown name gives a placeholder zone with id -1 that is not added to zones.
     */
    public static Zone getZone(String zoneName) {
        Zone zone = getZoneNamed(zoneName);
        if (zone == null) {
            zone = new Zone("invalid " + zoneName, -1);
        }
        return zone;
    }

    /**
     * A null entry in zones is logged and skipped.
     */
    public static Zone getZoneById(int i) {
        Zone result = null;
        if (zones != null) {
            for (Zone zone : zones) {
                try {
                    if (zone.getId() == i) {
                        result = zone;
                        break;
                    }
                } catch (NullPointerException e) {
                    Log.d("NullPointer accessing getZoneById");
                }
            }
        }
        return result;
    }

    /**
     * Returns false for an empty name, an unknown zone or a device that Zone.addDevice refuses;
     * saves only on success.
     */
    public static boolean addDeviceToZone(String zoneName, int deviceType, String deviceName) {
        if (deviceName != null && deviceName.length() > 0) {
            Zone zone = getZoneNamed(zoneName);
            if (zone == null) { // This means that a zone named zoneName was not found
                return false;
            }
            boolean result = zone.addDevice(deviceName, deviceType);
            if (result == true) {
                save();
            }
            return result;
        }
        return false;
    }

    /**
     * Switches the main activity to its offline view when that activity is the context.
     */
    public static void connectionError(int messageId) {
        LightWaveRFActivity activity = Home.getMainActivity();
        if (activity != null) {
            activity.showOffline();
        }
    }

    public static String getLastDeviceAllocated() {
        return lastDeviceAllocated;
    }

    public static void setLastDeviceAllocated(String lastDeviceAllocated) {
        Home.lastDeviceAllocated = lastDeviceAllocated;
    }

    /**
     * Exact, case-sensitive comparison against every zone name; zones must be non-null.
     */
    public static boolean isZoneNameUnique(String zoneName) {
        boolean result = true;
        for (Zone zone : zones) {
            if (zone.name.equals(zoneName)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive comparison within the one zone.
     */
    public static boolean isDeviceNameUniqueInZone(String deviceName, Zone zone) {
        boolean result = true;
        for (Device device : zone.devices) {
            if (device.getName().equals(deviceName)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * getEvents never returns null, so an unloaded house counts every name as unique.
     */
    public static boolean isEventNameUnique(String eventName) {
        boolean result = true;

        for (Event event : Home.getEvents()) {
            if (event.getName().equals(eventName) == true) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static boolean removeZoneNamed(String zoneName) {
        Zone zone = getZoneNamed(zoneName);
        if (zone == null) {
            return false;
        }
        return removeZone(zone);
    }

    /**
     * Removes the model's zone with the same id, which may be a different object from the
     * argument. It then starts the timer-driven cleanup of actions and timers, which saves at its
     * end. Returns before that cleanup runs.
     */
    public static boolean removeZone(Zone _zone) {
        boolean result = false;
        Zone zone = Home.getZoneById(_zone.getId());
        if (zone != null) {
            if (Home.zones.remove(zone) == true) {
                Home.updateEventsAndTimersAfterZoneDeletion(zone.getId());
                result = true;
            }
        }
        return result;
    }

    public static boolean removeEventNamed(String eventName) {
        boolean result = false;
        Event event = getEventNamed(eventName);
        if (event != null) {
            result = removeEvent(event);
        }
        return result;
    }

    /**
     * Ids 0 and 1 are the mandatory arrive and leave events and are refused with a message. Any
     * other event is deleted on the hub by its hub name, removed and saved, and then timers linked
     * to its name are removed one per second.
     */
    public static boolean removeEvent(Event event) {
        boolean result = true;
        if (event.getId() < 2) {
            Home.userMessage(R.string.home_away_delete_error);
            result = false;
        } else {
            UdpSend.send("FxP\"" + event.getHubName() + "\"|" + getString(R.string.deleting_event));
            Home.events.remove(event);
            Home.save();
            Home.updateTimersAfterEventDeletion(event.getName());
        }
        return result;
    }

    /**
     * The activity must be non-null when a move happens; index 0 or a missing zone only logs.
     */
    public static void moveZoneUp(Zone zone, ZonesActivity activity) {
        int index = Home.zones.indexOf(zone);
        if (index == -1) {
            Log.d("Home.moveZoneUp", "Zone was not found in the list");
        } else if (index == 0) {
            Log.d("Home.moveZoneUp", "Zone was index 0");
        } else {
            Home.zones.remove(index);
            Home.zones.add(index - 1, zone);
            Home.save();
            activity.itemWasMoved();
        }
    }

    /**
     * An event at index 0, or one not in the list, is left where it is.
     */
    public static void moveEventUp(Event event) {
        int index = Home.events.indexOf(event);
        if (index > 0) {
            Home.events.remove(index);
            Home.events.add(index - 1, event);
            Home.save();
        }
    }

    /**
     * Fetches the home XML with the given credentials. Null, or a reply starting "no" or
     * "migrated", reports 500 or 501 to the callback; without a callback the XML is always
     * processed. On success zones, timers and events come from the XML, mandatory events and
     * referenced devices are added, events and timers are resent to the hub, an account is added
     * if needed, and the house is saved.
     */
    public static void pullHome(Context ctx, String email, String password, RemoteSettings.Callback callback) {
        final String xml = RemoteSettings.pullHome(email, password);
        if ((xml != null && !xml.startsWith("no") && !xml.startsWith("migrated")) || callback == null) {
            // Clearing zones lets the check below tell whether loadHomeData set them itself; if
            // not, they are taken from XMLConfig.getZones.
            zones = null;
            XMLConfig.loadHomeData(ctx, xml);
            // The migration check runs after loading, so a migrated account reports 501 even when
            // the XML loaded.
            if (Config.isAccountMigrated(ctx) && callback != null) {
                callback.onError(501); // error code for account migration problem.
            } else {
                if (Home.getZones() == null) {
                    ArrayList<Zone> xml_zones = XMLConfig.getZones();
                    if (xml_zones == null && callback != null) {
                        callback.onError(500); // error code, cant retrieve settings
                        return;
                    }
                    zones = xml_zones;
                }

                timers = XMLConfig.getTimers();

                ArrayList<Event> xml_events = XMLConfig.getEvents();
                if (xml_events == null && callback != null) {
                    callback.onError(500); // error code, cant retrieve settings
                } else {
                    events = xml_events;
                    Home.checkMandatoryEvents();// Checks we have Home & Away
                    Home.updateZonesAndDevicesAfterLoadEvents(); // adds zones and devices used by events
                    // Starts the timer-driven resend; the save below runs before that chain has
                    // finished.
                    Home.storeEventsAndTimers();

                    // Should we add an account
                    boolean add_account = true;
                    if (accounts != null) {
                        for (Account acc : accounts) {
                            if (Home.getEmail().equals(acc.getEmail()) == true) {
                                add_account = false;
                                break;
                            }
                        }
                    }
                    if (add_account) {
                        Home.addAccount();
                    }
                    Home.save();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        } else {
            int code = 500;
            if (xml != null && xml.startsWith("migrated")) {
                code = 501;
            }
            callback.onError(code);
        }
    }

    /**
     * Two seconds after the call, stores the event at index id, then chains to the next event
     * whose nameChanged flag is set. With flags on indexes 2 and 5, storeRenamedEvent(2) stores 2
     * and then 5, two seconds apart. The flags are not cleared here.
     */
    public static void storeRenamedEvent(int id) {
        eventId = id;
        Timer tmr = new Timer();
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                Event event = events.get(eventId++);
                event.storeEvent();
                while (eventId < events.size()) {
                    Event event2 = events.get(eventId);
                    if (event2.nameChanged == true) {
                        Home.storeRenamedEvent(eventId);
                        break;
                    } else {
                        eventId++;
                    }
                }
            }
        }, 2000);
    }

    /**
     * Sends the hub command with the "*" argument first, then stores each event and then each
     * timer at two-second steps. With 3 events and 2 timers the chain takes five steps, about 10
     * seconds, before syncing turns false.
     */
    public static void storeEventsAndTimers() {
        UdpSend.send("FxP\"*\"");
        syncing = true;
        storeEvent(0);
    }

    /**
     * Each step stores the event at eventId and schedules the next one on a new Timer. After the
     * last event the chain moves on to storeTimer(0).
     */
    private static void storeEvent(int id) {
        if (events != null) {
            eventId = id;
            Timer tmr = new Timer();
            tmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    Event event;
                    if (eventId < events.size()) {
                        event = events.get(eventId++);
                        event.storeEvent();
                    }
                    if (eventId < events.size()) {
                        Home.storeEvent(eventId);
                    } else {
                        Home.storeTimer(0);
                    }
                }
            }, 2000);
        }
    }

    /**
     * The deleted id is kept in deletedZoneId for the whole chain. The chain walks events one per
     * second, then timers one per second, and finally saves and hides the progress.
     */
    public static void updateEventsAndTimersAfterZoneDeletion(int id) {
        if (zonesActivity != null) {
            zonesActivity.showProgress();
        }
        deletedZoneId = id;
        updateEventAfterZoneDeletion(0);
    }

    public static void updateEventAfterZoneDeletion(int id) {
        if (events == null || id >= events.size()) {
            updateTimerAfterZoneDeletion(0);
        } else {
            Timer tmr = new Timer();
            eventId = id;
            tmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Event event = events.get(eventId);
                        if (event != null) {
                            boolean found;
                            // The scan restarts after each removal because removing an action
                            // inside the for-each over the same list would disturb the iterator.
                            do {
                                found = false;
                                for (Action action : event.getActions()) {
                                    Device device = action.getDevice();
                                    if (device != null) {
                                        Zone zone = device.getZone();
                                        if (zone != null) {
                                            if (zone.getId() == deletedZoneId) {
                                                found = true;
                                                event.removeAction(action);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } while (found == true);

                        }
                    } catch (RuntimeException e) {
                        // A runtime error on one event is logged and the chain still moves on to
                        // the next event.
                        Log.d("updateEventAfterZoneDeletion RuntimeExpection %s", e.toString());
                    }
                    eventId++;
                    Home.updateEventAfterZoneDeletion(eventId);
                }
            }, 1000);
        }
    }

    /**
     * Once the index passes the end, or when there are no timers, the house is saved and the
     * progress hidden; this is the last step of the zone-deletion chain.
     */
    public static void updateTimerAfterZoneDeletion(int id) {
        if (timers == null || id >= timers.size()) {
            Log.d("updateTimerAfterZoneDeletion save settings");
            Home.save();
            if (zonesActivity != null) {
                zonesActivity.hideProgress();
            }
        } else {
            timerId = id;
            Timer tmr = new Timer();
            tmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        LTimer timer = timers.get(timerId);
                        if (timer != null && timer.cmd != null && timer.cmd.equals("") == false) {
                            Log.d("removing timers that include this device AS %s >> R%d", timer.cmd, deletedZoneId + 1);
                            // A timer is removed when its command starts, after any '!', with "R"
                            // and the 1-based number of the deleted zone; zone id 2 gives the
                            // prefix "R3". The hub knows the timer by its name.
                            String zonePrefix = String.format("R%d", deletedZoneId + 1);
                            if (timer.cmd.startsWith(zonePrefix) || timer.cmd.startsWith("!" + zonePrefix)) {
                                // removeTimer also saves, so each matching timer causes a write.
                                Home.removeTimer(timer);
                                UdpSend.send(String.format("FxP\"%s\"|Delete Timer", timer.name));
                                // the next timer has moved into this index
                                timerId--;
                            }
                        }
                    } catch (RuntimeException e) {
                        Log.d("updateTimerAfterZoneDeletion RuntimeException %s", e.toString());
                    }
                    timerId++;
                    Home.updateTimerAfterZoneDeletion(timerId);
                }
            }, 1000);
        }
    }

    /**
     * Resets the shared timer cursor before starting, so the scan always begins at the first
     * timer.
     */
    public static void updateTimersAfterEventDeletion(String eventName) {
        deletedEventName = eventName;
        timerId = 0;
        updateTimerAfterEventDeletion();
    }

    /**
     * Checks one timer per second. A timer for the deleted event is removed without advancing
     * timerId, since the next timer slides into its place, and an active one is also deleted on
     * the hub by name. Other timers advance the cursor. The house is saved once the cursor reaches
     * the end.
     */
    public static void updateTimerAfterEventDeletion() {
        Timer tmr = new Timer();
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timerId < timers.size()) {
                    LTimer timer = timers.get(timerId);
                    if (timer.event_name != null && timer.event_name.equals(deletedEventName)) {
                        if (timer.active == true) {
                            UdpSend.send(String.format("FxP\"%s\"", timer.name));
                        }
                        timers.remove(timer);
                    } else {
                        timerId++;
                    }
                    if (timerId < timers.size()) {
                        Home.updateTimerAfterEventDeletion();
                    } else {
                        Home.save();
                    }
                }
            }
        }, 1000);
    }

    /**
     * With no timers, syncing ends at once. Inactive timers send nothing but still take a
     * two-second step.
     */
    private static void storeTimer(int id) {
        if (timers.size() == 0) {
            syncing = false;
        } else {
            timerId = id;
            Timer tmr = new Timer();
            tmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Storing new timer %d", timerId);
                    try {
                        LTimer timer = timers.get(timerId);
                        if (timer.active == true) {
                            UdpSend.send(timer.getCommand());
                        }
                        timerId++;
                        if (timerId < timers.size()) {
                            Home.storeTimer(timerId);
                        } else {
                            syncing = false;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // If the list shrank while the chain was running, the step is logged and
                        // the chain stops, with syncing left as it was.
                        Log.d("storeTimers IndexOutOfBounds");
                    }
                }
            }, 2000);
        }
    }

    /**
     * Removes at most one timer per call, because a removal inside the for-each would disturb the
     * iterator. The candidates are a null entry, a timer whose end date has passed, or a one-off
     * timer (no days and no months) whose time has passed. compareTo(now) < 1 also counts a time
     * exactly equal to now as passed.
     */
    public static void removeOutOfDateTimers() {
        if (timers != null) {
            Calendar now = Calendar.getInstance();
            int cnt = 0;
            for (LTimer timer : timers) {
                if (timer == null) {
                    // A null entry is removed by its index, which cnt tracks.
                    timers.remove(cnt);
                    Home.save();
                    break;
                }
                if (timer.end_date != null && timer.end_date.equals("") == false) {
                    // make up calendar date from end_date
                    try {
                        Calendar timerEnd = timer.getCalendar(true);
                        if (timerEnd != null) {
                            if (timerEnd.compareTo(now) < 1) {
                                UdpSend.send(String.format("FxP\"%s\"|Deleting Timer", timer.name));
                                timers.remove(timer);
                                Home.save();
                                break;
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.d("removeOutOfDateTimers timerID:%d %s", cnt, android.util.Log.getStackTraceString(e));
                    }
                } else if (timer.days.equals("") == true && timer.months.equals("") == true) {
                    try {
                        Calendar today = timer.getCalendar(false);
                        if (today != null && today.compareTo(now) < 1) {
                            UdpSend.send(String.format("FxP\"%s\"|Deleting Timer", timer.name));
                            timers.remove(timer);
                            Home.save();
                            break;
                        }
                    } catch (NullPointerException e) {
                        Log.d("removeOutOfDateTimers timerID: %d %s", cnt, android.util.Log.getStackTraceString(e));
                    }
                }
                cnt++;
            }
        }
    }

    /**
     * Returns null instead of an empty list when no timer names the event; timers must be
     * non-null.
     */
    public static ArrayList<LTimer> getTimersForEvent(String name) {
        ArrayList<LTimer> eventTimers = new ArrayList<LTimer>();
        for (LTimer timer : timers) {
            if (timer.event_name != null && timer.event_name.equals(name) == true) {
                eventTimers.add(timer);
            }
        }
        if (eventTimers.size() == 0) {
            eventTimers = null;
        }
        return eventTimers;
    }

    public static void checkMandatoryEvents() {
        // There should always be two events with ids 0 & 1 (Home &
        // Away respectively) - check and add / rename
        Event event = getEventById(0);
        if (event == null) {
            // addEventNamed assigns id 0 from this name and saves, while a rename below changes
            // memory only.
            addEventNamed(getString(R.string.arrive_home));
        } else if (!event.getName().equals(getString(R.string.arrive_home))) {
            event.setName(getString(R.string.arrive_home));
        }
        event = getEventById(1);
        if (event == null) {
            addEventNamed(getString(R.string.leave_home));
        } else if (!event.getName().equals(getString(R.string.leave_home))) {
            event.setName(getString(R.string.leave_home));
        }
    }

    public static boolean pushHome(Context ctx) {
        return pushHome(ctx, null);
    }

    /**
     * Returns whether an upload was queued: without credentials nothing is sent and the callback
     * is never called.
     */
    public static boolean pushHome(Context ctx, RemoteSettings.Callback callback) {
        // The whole house is turned into XML before the credential check, even when nothing will
        // be sent.
        String xml = XMLConfig.homeDataToXMLString(ctx);
        RemoteSettings.pushHome(xml, callback);
        return RemoteSettings.haveCredentials();
    }

    /**
     * Stored only in preferences; getShowSwitchPanel reads it with a default of true.
     */
    public static void setShowSwitchPanel(boolean showSwitchPanel) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showSwitchPanel", showSwitchPanel);
            editor.apply();
        }
    }

    /**
     * Never returns null; an unloaded list is replaced by a new empty one.
     */
    public static ArrayList<Event> getEvents() {
        if (events == null) {
            events = new ArrayList<Event>();
        }
        return events;
    }

    public static void setEvents(ArrayList<Event> events_) {
        events = events_;
    }

    /**
     * While tips are on, each help string is shown at most once, tracked through Config.
     * userMessage also records it under its own "message:" key.
     */
    public static void showHelp(int stringId, Context _context) {
        if (Config.getShowTips(_context)) {
            if (!Config.getHelpShown(_context, stringId)) {
                Home.userMessage(stringId);
                Config.setHelpShown(_context, stringId);
            }
        }
    }

    public static void incActivityCount(String actName) {
    }

    public static void decActivityCount(String actName) {
    }

    /**
     * Files loaded with version 0 have their registration worked out by houseIsConfigured, and the
     * result is stored. Newer files use the stored flag, default false. Without a context this
     * returns true.
     */
    public static boolean getRegistered() {
        boolean registered = true;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            if (ver == 0) { // Old version, so check that we have some details
                registered = houseIsConfigured();
                setRegistered(registered);
            } else {
                registered = prefs.getBoolean("registered", false);
            }
        }
        return registered;
    }

    public static void setRegistered(boolean registered) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("registered", registered);
            editor.apply();
        }
    }

    /**
     * Defaults to false without a context or a stored value.
     */
    public static boolean getLoggedIn() {
        boolean loggedIn = false;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            loggedIn = prefs.getBoolean("loggedIn", false);
        }
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("loggedIn", loggedIn);
            editor.apply();
        }
    }

    /**
     * Defaults to true without a context or a stored value.
     */
    public static boolean getUseWifi() {
        boolean useWifi = true;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            useWifi = prefs.getBoolean("useWifi", true);
        }
        return useWifi;
    }

    public static void setUseWifi(boolean useWifi) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("useWifi", useWifi);
            editor.apply();
        }
    }

    /**
     * Defaults to true, so toasts show unless the preference turns them off.
     */
    public static boolean getShowTips() {
        boolean showTips = true;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            showTips = prefs.getBoolean("showTips", true);
        }
        return showTips;
    }

    /**
     * Defaults to true without a context or a stored value.
     */
    public static boolean getShowNotRegistered() {
        boolean showNotRegistered = true;
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            showNotRegistered = prefs.getBoolean("showNotRegistered", true);
        }
        return showNotRegistered;
    }

    public static void setShowNotRegistered(boolean showNotRegistered) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showNotRegistered", showNotRegistered);
            editor.apply();
        }
    }

    /**
     * Strips double quotes, so "\"HomeNet\"" becomes "HomeNet". When anything was stripped, the
     * clean value is written back through setSSID, which also saves the house.
     */
    public static String getSSID() {
        SharedPreferences prefs = getSharedPreferences();
        String SSID = "";
        if (prefs != null) {
            String tmp_SSID = prefs.getString("SSID", "");
            SSID = tmp_SSID.replace("\"", "");
            if (tmp_SSID.equals(SSID) == false) {
                setSSID(SSID);
            }
        }
        return SSID;
    }

    public static void setSSID(String ssid) {
        setSSID(ssid, true);
    }

    /**
     * With _save, house.json is rewritten so config.ssid matches the preference.
     */
    public static void setSSID(String SSID, boolean _save) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SSID", SSID);
            editor.apply();
            if (_save == true) {
                save();
            }
        }
    }

    /**
     * Each 3-second tick uses up one slice. While slices remain, the same toast is shown again and
     * another tick posted. At zero the first queued message, if any, is shown, and because
     * toastCount is 0 it is displayed rather than queued again.
     */
    private static Runnable extendStatusMessageLengthRunnable = new Runnable() {
        @Override
        public void run() {
            toastCount--;
            if (toastCount != 0) {
                myToast.show();
                toastHandler.postDelayed(extendStatusMessageLengthRunnable, 3000);
            } else {
                if (toastQueue.size() != 0) {
                    Home.userMessage(toastQueue.get(0));
                    toastQueue.remove(0);
                }
            }
        }
    };
}
