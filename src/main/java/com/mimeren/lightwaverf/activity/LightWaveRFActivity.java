/*
 * Runs the app's main tabbed screen, where each tab hosts a child activity through a
 * LocalActivityManager and two header buttons act on whichever child is current. The buttons keep
 * their state as string resource ids in their view tags (edit, add, done, cancel), and their click
 * handlers and the tab-change listener all read and rewrite those tags. On create it either sends
 * the user to login or starts UDP, starts a background check of thermostat boost values, and
 * builds tabs whose set depends on build flavour and a heating setting. Lifecycle callbacks are
 * forwarded to the child activities and start or stop an async UDP listener. UDP replies go to
 * UdpSend, and success or failure is then shown on the matching event or device in the screens
 * that Home holds.
 */
package com.mimeren.lightwaverf.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.ThermostatDevice;
import com.mimeren.lightwaverf.container.ThermostatValue;
import com.mimeren.lightwaverf.container.ThermostaticProfile;
import com.mimeren.lightwaverf.dialog.MessageDialog;
import com.mimeren.lightwaverf.helpers.BuildHelper;
import com.mimeren.lightwaverf.helpers.FauxActionBarHelper;
import com.mimeren.lightwaverf.model.Device;
import com.mimeren.lightwaverf.model.Event;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.model.Zone;
import com.mimeren.lightwaverf.udp.AsyncUDPListener;
import com.mimeren.lightwaverf.udp.UdpSend;
import com.mimeren.lightwaverf.util.Log;

import java.util.List;

/*
 * This class implements the tabbed structure of the Android UI...
 * 
 */
public class LightWaveRFActivity extends BaseActivity implements View.OnLongClickListener {

    /**
     * Intent actions handled in onNewIntent: reset rebuilds the tabs, and show-login reruns the
     * login check, which opens the login screen once Home reports logged out.
     */
    public static final String ACTION_SHOW_LOGIN  = LightWaveApp.createAction(".ACTION_SHOW_LOGIN");
    public static final String ACTION_RESET_TABS  = LightWaveApp.createAction(".ACTION_RESET_TABS");

    private TabHost            mTabHost;
    private LocalActivityManager mLocalActivityManager;

    /**
     * Tags passed to newTabSpec; the current tag is also the key for finding the child activity in
     * mLocalActivityManager and picks the header title.
     */
    static final String        TAB_HOME           = "home";
    static final String        TAB_TIMERS         = "timers";
    static final String        TAB_EVENTS         = "events";
    static final String        TAB_HELP           = "help";
    static final String        TAB_SETTINGS       = "settings";
    static final String        TAB_MORE           = "more";
    static final String        TAB_HEATING        = "heating";
    static final String        TAB_ENERGY_MONITOR = "energy_monitor";

    /**
     * The listener currently running; startListener replaces it and stopListener stops it and sets
     * it to null, and its mReady flag decides whether startListener sends a poll.
     */
    private MyAsynchUdpListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Updates start only when this instance is not yet Home's main activity; onResume later
        // registers it.
        if(Home.getMainActivity() != this) {
            Home.startUpdates(this);
        }

        // Runs before the layout is set: when logged out it starts LoginActivity and finishes this
        // one, otherwise it starts UDP.
        removeSplashScreen();

        setContentView(R.layout.main);

        fixThermostatValues();

        if (!BuildHelper.isDebug()) {
            // Release builds tag crash reports with the hub serial, or "Unknown" when the serial
            // is empty.
            Crashlytics.setUserIdentifier(TextUtils.isEmpty(Home.getHubSerial()) ? "Unknown" : Home.getHubSerial());
        }

        // Setup tab views...

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Passing false lets several tab activities live at once; dispatchCreate must run before
        // setup so children can restore from the saved state, and setup with the manager is what
        // lets tabs take an Intent as content.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        mTabHost.setup(mLocalActivityManager);
        setupTabs();

        // Setup action bar buttons.

        final ImageButton headingRightButton = (ImageButton) findViewById(R.id.headingRightButton);
        final ImageButton headingLeftButton = (ImageButton) findViewById(R.id.headingLeftButton);

        // The tags hold string resource ids and act as each button's state; onLongClick also shows
        // them as a toast.
        headingLeftButton.setTag(R.string.edit);
        headingRightButton.setTag(R.string.add);

        headingLeftButton.setOnLongClickListener(this);
        headingRightButton.setOnLongClickListener(this);

        headingLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before any tag change: edit means start editing, and cancel is only set by
                // the right button while adding on the rooms tab; done or cancel both lead back to
                // edit and add.
                boolean startEdit = headingLeftButton.getTag().equals(R.string.edit);
                boolean wasCancelled = headingLeftButton.getTag().equals(android.R.string.cancel);

                if (startEdit) {
                    FauxActionBarHelper.updateButton(headingLeftButton, R.string.done);
                    headingRightButton.setVisibility(View.INVISIBLE);
                } else {
                    FauxActionBarHelper.updateButton(headingLeftButton, R.string.edit);
                    FauxActionBarHelper.updateButton(headingRightButton, R.string.add);
                    headingRightButton.setVisibility(View.VISIBLE);
                }

                // Called after the labels change, so the timers branch sees the new tag.
                toggleEdit(wasCancelled);
            }

            private void toggleEdit(boolean wasCancelled) {
                // The child is looked up by the current tab's tag, so the action goes only to the
                // visible screen.
                Activity currentActivity = mLocalActivityManager.getActivity(mTabHost.getCurrentTabTag());

                if (currentActivity instanceof ZonesActivity) {
                    // The same edit method is called both when entering and when leaving edit
                    // mode, so the rooms and events screens must track their own state.
                    if (wasCancelled) {
                        ((ZonesActivity) currentActivity).cancelAdd();
                    } else {
                        ((ZonesActivity) currentActivity).editZones();
                    }
                } else if (currentActivity instanceof EventsActivity) {
                    if (wasCancelled) {
                        ((EventsActivity) currentActivity).cancelAdd();
                    } else {
                        ((EventsActivity) currentActivity).editEvents();
                    }
                } else if (currentActivity instanceof TimersActivity) {
                    // Timers get the mode explicitly: a done label means editing is now on, edit
                    // means it is off.
                    boolean editMode = headingLeftButton.getTag().equals(R.string.done);
                    ((TimersActivity) currentActivity).setEditMode(editMode);
                }
            }
        });

        headingRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity currentActivity = mLocalActivityManager.getActivity(mTabHost.getCurrentTabTag());
                // The heating screen handles add itself and the header labels are left unchanged.
                if (currentActivity instanceof HeatingActivity) {
                    ((HeatingActivity) currentActivity).onAddClicked(v);
                } else {
                    // doSave is read before the label changes, so a done label means the user is
                    // confirming an add; an add label turns into done and cancel only on the rooms
                    // tab, and on the events and timers tabs it stays add.
                    boolean doSave = headingRightButton.getTag().equals(R.string.done);
                    if (headingRightButton.getTag().equals(R.string.add)) {
                        if (mTabHost.getCurrentTabTag().equals(TAB_HOME)) {
                            FauxActionBarHelper.updateButton(headingRightButton, R.string.done);
                            FauxActionBarHelper.updateButton(headingLeftButton, android.R.string.cancel);
                        }
                    } else {
                        FauxActionBarHelper.updateButton(headingRightButton, R.string.add);
                        FauxActionBarHelper.updateButton(headingLeftButton, R.string.edit);
                    }

                    // Runs with the doSave value taken before the label change.
                    toggleEdit(mTabHost, doSave);
                }
            }

            private void toggleEdit(TabHost tabHost, boolean doSave) {
                Activity currentActivity = mLocalActivityManager.getActivity(tabHost.getCurrentTabTag());

                // For rooms: with doSave the pending room is saved; otherwise a room is added
                // unless 8 already exist, e.g. with 8 rooms an error dialog shows and no row is
                // added, while the labels were already switched above.
                if (currentActivity instanceof ZonesActivity) {
                    if (doSave) {
                        ((ZonesActivity) currentActivity).saveAdd();
                    } else {
                        // At most 8 rooms can be added
                        if (Home.getZones().size() >= 8) {
                            Home.showError(R.string.error, R.string.error_rooms_limit, LightWaveRFActivity.this);
                        } else {
                            ((ZonesActivity) currentActivity).addZone();
                        }
                    }
                } else if (currentActivity instanceof EventsActivity) {
                    // Events are added only while Home's timer and event limit allows it,
                    // otherwise a message is shown.
                    if (Home.checkTimerEventLimit()) {
                        ((EventsActivity) currentActivity).addEvent();
                    } else {
                        Home.userMessage(R.string.message19);
                    }
                } else if (currentActivity instanceof TimersActivity) {
                    ((TimersActivity) currentActivity).addTimer();
                }

                // Reached after every right-button action outside heating, including the error
                // cases above.
                Home.showHelp(R.string.help6, LightWaveRFActivity.this);
            }
        });

        // On each switch the buttons are reset for the new tab and list screens leave edit mode,
        // so no half-finished edit carries across tabs.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                final Activity currentActivity = mLocalActivityManager.getActivity(mTabHost.getCurrentTabTag());

                if ((currentActivity instanceof ZonesActivity) || (currentActivity instanceof EventsActivity)
                        || (currentActivity instanceof TimersActivity)) {
                    headingLeftButton.setVisibility(View.VISIBLE);
                    FauxActionBarHelper.updateButton(headingLeftButton, R.string.edit);

                    headingRightButton.setVisibility(View.VISIBLE);
                    FauxActionBarHelper.updateButton(headingRightButton, R.string.add);

                    if (currentActivity instanceof ZonesActivity) {
                        ((ZonesActivity) currentActivity).setEditMode(false);
                    } else if (currentActivity instanceof EventsActivity) {
                        ((EventsActivity) currentActivity).setEditMode(false);
                    } else {
                        // A tab switch resumes nothing, so the rows are rebuilt here from the
                        // stored timers; new rows start out of edit mode.
                        ((TimersActivity) currentActivity).createList();
                    }

                    // Set title
                    if (mTabHost.getCurrentTabTag().equals(TAB_EVENTS)) {
                        // Events and timers have fixed titles; rooms show the home name, or the
                        // email when the name is empty.
                        setTitle(R.string.events);
                    } else if (mTabHost.getCurrentTabTag().equals(TAB_TIMERS)) {
                        setTitle(R.string.timers);
                    } else {
                        setTitle(TextUtils.isEmpty(Home.getName()) ? Home.getEmail() : Home.getName());
                    }

                } else if (currentActivity instanceof HeatingActivity) {
                    // Heating only offers add, so the left button is hidden but still takes space.
                    headingRightButton.setVisibility(View.VISIBLE);
                    FauxActionBarHelper.updateButton(headingRightButton, R.string.add);
                    headingLeftButton.setVisibility(View.INVISIBLE);
                } else {
                    // Set title
                    setTitle(TextUtils.isEmpty(Home.getName()) ? Home.getEmail() : Home.getName());

                    // Tabs with no list editing hide both buttons and show the home name or email.
                    headingLeftButton.setVisibility(View.INVISIBLE);
                    headingRightButton.setVisibility(View.INVISIBLE);
                }

                // The rooms screen refreshes its home and away buttons each time it becomes
                // current.
                if (currentActivity instanceof ZonesActivity) {
                    ((ZonesActivity) currentActivity).setHomeAwayButtons();
                }
            }
        });
    }

    private void setupTabs() {
        // The first tab is selected before the rebuild; this method is also rerun from
        // onNewIntent, so it must work with tabs already present.
        mTabHost.setCurrentTab(0);
        // The tab that the setting leaves out is destroyed, so its screen stops polling and
        // leaves the bus; the tabs that stay keep their running activities.
        mLocalActivityManager.destroyActivity(Config.getHeatingAsTab(this) ? TAB_ENERGY_MONITOR : TAB_HEATING, true);
        mTabHost.clearAllTabs();

        TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_HOME).setIndicator(getTabView(R.string.rooms, R.drawable.ic_tab_home))
                .setContent(new Intent().setClass(this, ZonesActivity.class));
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec(TAB_EVENTS).setIndicator(getTabView(R.string.events, R.drawable.ic_tab_events))
                .setContent(new Intent().setClass(this, EventsActivity.class));
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec(TAB_TIMERS).setIndicator(getTabView(R.string.timers, R.drawable.ic_tab_timers))
                .setContent(new Intent().setClass(this, TimersActivity.class));
        mTabHost.addTab(spec);

        // Both branches add five tabs with rooms at index 0, which setTab(0) and showHiddenTabs
        // rely on; the Lightwave flavour shows heating or energy depending on the setting, plus a
        // more tab, and other flavours show help and settings.
        if (BuildHelper.isLightwaveFlavour()) {
            if (Config.getHeatingAsTab(this)) {
                spec = mTabHost.newTabSpec(TAB_HEATING).setIndicator(getTabView(R.string.heating, R.drawable.ic_tab_heating))
                        .setContent(new Intent().setClass(this, HeatingActivity.class));
            } else {
                spec = mTabHost.newTabSpec(TAB_ENERGY_MONITOR).setIndicator(getTabView(R.string.energy, R.drawable.ic_tab_energy))
                        .setContent(new Intent().setClass(this, EnergyActivity.class));
            }

            mTabHost.addTab(spec);

            spec = mTabHost.newTabSpec(TAB_MORE).setIndicator(getTabView(R.string.more, R.drawable.ic_tab_more))
                    .setContent(new Intent().setClass(this, MenuMoreActivity.class));
            mTabHost.addTab(spec);
        } else {
            // Help
            final Intent helpIntent = new Intent().setClass(this, HelpActivity.class);
            // HelpActivity gets the page to load through the "url" extra.
            helpIntent.putExtra("url", "http://vendor-help.example/qrcodes/h/partner/");
            spec = mTabHost.newTabSpec(TAB_HELP).setIndicator(getTabView(R.string.help, R.drawable.ic_tab_help)).setContent(helpIntent);
            mTabHost.addTab(spec);

            // SETTINGS
            spec = mTabHost.newTabSpec(TAB_SETTINGS).setIndicator(getTabView(R.string.settings, R.drawable.ic_tab_settings))
                    .setContent(new Intent().setClass(this, SettingsActivity.class));
            mTabHost.addTab(spec);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents with no action, or with any other action, are ignored.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_RESET_TABS)) {
                setupTabs();
            } else if (action.equals(ACTION_SHOW_LOGIN)) {
                // Reruns the login check; fixThermostatValues sends this action after marking Home
                // logged out, so the login screen opens and this activity finishes.
                removeSplashScreen();
            }
        }

    }

    // -----------------------------------------------------------------------------------
    // ActionBar buttons logic
    // -----------------------------------------------------------------------------------

    @Override
    public boolean onLongClick(View v) {

        // Tags that are Integer are string ids and are shown as a short toast; true is returned in
        // every case, so the long press is consumed.
        if (v.getTag() instanceof Integer) {
            Toast.makeText(this, getString((Integer) v.getTag()), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /*******************************************************************************************
     * Helpers
     ********************************************************************************************/

    /**
     * Returns a view with a tab style
     * 
     * @param tabId tab id to use as a name
     * @param tabIconID tab icon id
     * @return the inflated tab view
     */
    private View getTabView(int tabId, int tabIconID) {
        // The tab_view layout's root must be a TextView, since it is cast directly; the icon is
        // drawn above the label.
        TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_view, null);
        tab.setText(tabId);
        tab.setCompoundDrawablesWithIntrinsicBounds(0, tabIconID, 0, 0);
        return tab;
    }

    protected void removeSplashScreen() {
        // Logged out: open login and finish this activity; logged in: start the UDP path.
        if (!Home.getLoggedIn()) {
            showLoginScreen();
        } else {
            // if the user is logged in, start the udp service now
            startUDP();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Set title to header.
        final TextView header = (TextView) findViewById(R.id.headingTextView);
        // The header text is set instead of the window title, since super is not called; a missing
        // header or a null title is ignored.
        if (header != null && title != null) {
            header.setText(title);
        }
    }

    @Override
    public void setTitle(int resourceId) {
        setTitle(getString(resourceId));
    }

    /*******************************************************************************************************
     ** Udp Calls
     ********************************************************************************************************/

    public void startUDP() {
        // Only on the old networking path: a fresh listener is started, marked ready, and one poll
        // is sent.
        if (!mUseNewNetworking) {
            startListener();
            mListener.mReady = true;
            UdpSend.poll();
        }
    }

    public void showOffline() {
        final Intent offline = new Intent(this, OfflineActivity.class);
        startActivity(offline);
    }

    public void udpResponse(final String resp) {
        // Null or empty replies are ignored; a reply UdpSend rejects shows Home's last error info
        // and marks the item, an accepted one clears its error, and a NullPointerException
        // anywhere in this prints the raw reply to stderr.
        if (resp != null && resp.length() > 0) {
            try {
                if (!UdpSend.response(resp)) {
                    String[] info = Home.getLastErrorInfo();
                    showActionError(info);
                    updateActiveTabAfterError(info);
                } else {
                    updateAfterUDPResponse(resp);
                }
            } catch (NullPointerException e) {
                System.err.println(resp);
            }
        }

    }

    /**
     * When UDP is successful this method needs to remove any errors set on devices
     */
    private void updateAfterUDPResponse(String resp) {
        // The info must have exactly three entries, the same type, name and time layout used by
        // showActionError; a type containing "event" clears that event's error, and any other type
        // looks the name up among devices of the zone currently open.
        String[] info = UdpSend.getLastResponseInfo();
        if (info != null && info.length == 3) {
            if (info[0].contains("event")) {
                if (Home.eventsActivity != null) {
                    final Event event = Home.getEventNamed(info[1]);
                    if (event != null) {
                        Home.eventsActivity.clearEventError(event);
                    }
                }
            } else {
                if (Home.zoneActivity != null) {
                    Zone zone = Home.zoneActivity.zone;
                    Device device = zone.getDeviceNamed(info[1]);
                    if (device != null) {
                        Home.zoneActivity.clearDeviceError(device);
                    }
                }
            }
        }
    }

    private void updateActiveTabAfterError(String[] info) {
        if (info != null && info.length == 3) {
            // "timer" must match exactly and only shows a message; other types are matched as in
            // updateAfterUDPResponse, where no timer branch exists, so a timer reply on success
            // goes to the device lookup.
            if (info[0].equals("timer")) {
                Home.userMessage(R.string.udp_error1);
            } else if (info[0].contains("event")) {
                if (Home.eventsActivity != null) {
                    final Event event = Home.getEventNamed(info[1]);
                    if (event != null) {
                        Home.eventsActivity.setEventError(event);
                    }
                }
            } else {
                if (Home.zoneActivity != null) {
                    Zone zone = Home.zoneActivity.zone;
                    Device device = zone.getDeviceNamed(info[1]);
                    if (device != null) {
                        Home.zoneActivity.setDeviceError(device);
                    }
                }
            }
        }
    }

    public void notRegistered() {
        // The message is shown once and then turned off in Home; UdpSend is told in every case.
        if (Home.getShowNotRegistered()) {
            Home.userMessage(R.string.message11);
            Home.setShowNotRegistered(false);
        }
        UdpSend.notRegistered();
    }

    public void showHiddenTabs() {
        // Makes the tab strip visible and goes back to the first tab.
        TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
        tw.setVisibility(View.VISIBLE);

        if (mTabHost != null) {
            mTabHost.setCurrentTab(0);
        }
    }

    /**
     * Index into the tabs built by setupTabs; ignored before mTabHost is set in onCreate.
     */
    public void setTab(int id) {
        if (mTabHost != null) {
            mTabHost.setCurrentTab(id);
        }
    }

    private void showLoginScreen() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing this activity means Back from login does not return to a logged-out tab
        // screen.
        finish();
    }

    protected void showActionError(String[] actionErrorInfo) {
        if (actionErrorInfo != null) {
            // If an error screen is already open its list is refreshed instead of starting a
            // second one; a new screen gets type, name and time from entries 0 to 2, so the array
            // needs at least three entries.
            if (Home.actionErrorActivity == null) {
                Intent actionErrors = new Intent(this, ActionErrorActivity.class);
                actionErrors.putExtra("actionType", actionErrorInfo[0]);
                actionErrors.putExtra("actionName", actionErrorInfo[1]);
                actionErrors.putExtra("actionTime", actionErrorInfo[2]);
                startActivity(actionErrors);
            } else {
                Home.actionErrorActivity.updateList();
            }
        }
    }

    public String getSSID() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns "" when there is no connection info or SSID; the quotes Android adds are
        // removed, e.g. "\"Home\"" becomes Home.
        String ssid = "";
        if (wifiInfo == null) {
            ssid = "";
        } else {
            ssid = wifiInfo.getSSID();
            if (ssid == null) {
                ssid = "";
            } else {
                ssid = ssid.replace("\"", "");
            }
        }

        Log.d("Returning ssid: %s", ssid);

        return ssid;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Forwards the resume to the hosted tab activities, which get no callbacks of their own.
        mLocalActivityManager.dispatchResume();

        // Registers this instance with Home, which is what the check in onCreate compares against.
        if(Home.getMainActivity() != this) {
            Home.setMainActivity(this);
        }

        // Each resume replaces the listener; startListener stops the previous one first.
        startListener();
    }

    /*
     * (non-Javadoc)
     * @see com.mimeren.lightwaverf.activity.internal.BaseActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Passing isFinishing tells the children whether this pause ends them for good.
        mLocalActivityManager.dispatchPause(isFinishing());
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(isFinishing());
        // The listener is stopped after the children are destroyed, so none of them outlives this
        // activity with a running listener.
        stopListener();
    }

    public void stopListener() {
        if (mListener != null) {
            Log.d("---");
            mListener.stop();
            mListener = null;
        }
    }

    public void recreateListener() {
        // startListener already stops an existing listener, so this differs only in the extra log
        // line from stopListener.
        stopListener();
        startListener();
    }

    public void startListener() {
        if (!mUseNewNetworking) {
            Log.d("startListener %s", mListener);
            if (mListener != null) {
                mListener.stop();
                mListener = null;
            }

            // A poll is sent here only if the new task already reports ready; the flag is then set
            // either way.
            mListener = new MyAsynchUdpListener();
            mListener.execute();

            if (mListener.mReady) {
                UdpSend.poll();
            }
            mListener.mReady = true;
        }
    }

    /**
     * Checks the boost values of all thermostat profiles in the background. <br>
     * If invalid values are found, the user is told and logged out so the data can be loaded again.
     */
    @SuppressWarnings("deprecation")
    private void fixThermostatValues() {
        // With no logged-in user there is nothing to check, so the flag is cleared; when logged
        // in, the scan runs only while the flag is set.
        if (!getApp().isLoggedIn()) {
            Config.setThermostatValueFixRequired(getApplicationContext(), false);
        } else if (Config.isThermostatValueFixRequired(getApplicationContext())) {
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean corruptionFound = false;
                    // A profile counts as corrupt when its boost mode is 0 or its boost value is
                    // not exactly 25.0, e.g. mode 1 with 21.0 is corrupt; the |= keeps the result
                    // true once any profile fails, and null devices or profile lists are skipped.
                    for (com.mimeren.lightwaverf.container.Device d : getApp().getDevicesByType(com.mimeren.lightwaverf.container.Device.TYPE_THERMOSTATIC)) {
                        final ThermostatDevice device = (ThermostatDevice) d;
                        if (device != null) {
                            final List<ThermostaticProfile> profiles = device.getProfiles();
                            if (profiles != null) {
                                for (ThermostaticProfile profile : profiles) {
                                    final ThermostatValue boostValue = profile.getBoostValue();
                                    corruptionFound |= (boostValue.getMode() == 0) || (boostValue.getValue() != 25.0F);
                                }
                            }
                        }
                    }

                    if (corruptionFound) {
                        // The dialog cannot be cancelled, so the user has to confirm the logout.
                        final MessageDialog dialog = MessageDialog.getInstance(getString(R.string.fix_thermostat_value_bug));
                        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared before logging out, so the next create skips
                                // the scan; the first tab is selected, Home is marked logged out,
                                // and this activity is brought to the top with show-login, which
                                // opens the login screen through onNewIntent.
                                Config.setThermostatValueFixRequired(getApplicationContext(), false);
                                // first close the app cleanly and then pretend the
                                // user has never logged in!
                                setTab(0);
                                Home.setLoggedIn(false);
                                final Intent main = new Intent(getApplicationContext(), LightWaveRFActivity.class);
                                main.setAction(LightWaveRFActivity.ACTION_SHOW_LOGIN);
                                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(main);

                                getApp().logout();
                            }
                        });
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager());
                    }
                }
            }, "ThermostatValueFix");
            // The scan runs on its own named thread, away from the UI thread.
            t.start();
        }
    }

    /**
     * A wrapper to handle UDP listener events.
     */
    private class MyAsynchUdpListener extends AsyncUDPListener {

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(final String... values) {

            // Only the first progress value is logged.
            Log.d("onProgressUpdate: %s", values[0]);
        }

        public void stop() {
            Log.d("---");
            // Stopping sets the stop flag on the UDP services when present, cancels the task with
            // interruption and pauses it, so a replaced listener stops working.
            if (mUdpServices != null) {
                mUdpServices.setStop(true);
            }
            cancel(true);
            setPaused(true);
        }

        public void restart() {

        }
    }

}
