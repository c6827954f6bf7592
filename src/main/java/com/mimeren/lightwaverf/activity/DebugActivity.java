/*
 * Debug screen for the network service. The user types a raw command, which is sent as a
 * DebugCommand, and each command adds a DebugView that is filled with the raw response on both
 * success and failure. The options menu can force a Crashlytics crash, clear the responses, send a
 * debug report, or edit the service's logging flags. A report collects hub, app, device and Wi-Fi
 * fields plus two log files into a DebugReporter, shows a DebugReporterDialog, and posts a JSON
 * body through Volley from a one-shot background thread; the listeners then close the dialog or
 * change its message. The flags dialog maps a bit mask to checkboxes and back, and is offered only
 * while the service is bound.
 */
package com.mimeren.lightwaverf.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.VolleySingleton;
import com.mimeren.lightwaverf.activity.internal.BaseActivity;
import com.mimeren.lightwaverf.container.commands.DebugCommand;
import com.mimeren.lightwaverf.container.commands.DeviceCommand;
import com.mimeren.lightwaverf.customViews.DebugView;
import com.mimeren.lightwaverf.dialog.internal.AlertDialog;
import com.mimeren.lightwaverf.helpers.GenericHelper;
import com.mimeren.lightwaverf.helpers.StreamHelper;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mResponses;
    private EditText mDebugCommand;

    /**
     * These ids also serve as the order argument for the last three items, so those items appear
     * in id order.
     */
    private final int MENU_FORCE_CRASH = 0;
    private final int MENU_CLEAR_RESPONSES = 1;
    private final int MENU_SEND_DEBUG_REPORT = 2;
    private final int MENU_CHANGE_LOGGING_OPTIONS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);
        mDebugCommand = (EditText) findViewById(R.id.cmd_txt);
        mResponses = (LinearLayout) findViewById(R.id.responses_lyt);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_FORCE_CRASH, Menu.NONE, "Force Crash (Crashlytics)");
        menu.add(Menu.NONE, MENU_CLEAR_RESPONSES, MENU_CLEAR_RESPONSES, R.string.clear_responses);
        menu.add(Menu.NONE, MENU_SEND_DEBUG_REPORT, MENU_SEND_DEBUG_REPORT, R.string.send_debug_report);
        menu.add(Menu.NONE, MENU_CHANGE_LOGGING_OPTIONS, MENU_CHANGE_LOGGING_OPTIONS, R.string.change_logging_options);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true, and any other id is passed to the superclass.
        switch (item.getItemId()) {
            case MENU_FORCE_CRASH:
                Crashlytics.getInstance().crash();
                break;
            case MENU_CLEAR_RESPONSES:
                // Removes every DebugView added by onClick and empties the command box.
                mResponses.removeAllViews();
                mDebugCommand.setText("");
                break;
            case MENU_SEND_DEBUG_REPORT:
                sendDebugReport();
                break;
            case MENU_CHANGE_LOGGING_OPTIONS:
                showDebugFlagsDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void sendDebugReport() {
        // Turns on Volley's global debug logging, which stays on after the report is sent.
        VolleyLog.DEBUG = true;
        final DebugReporter debugReporter = DebugReporter.getInstance(this, getApp().getEmail());
        // Without a hub, the two hub fields are still set, to null, so the keys are present in the
        // report.
        if (getApp().getHub() == null) {
            debugReporter.setField("hub_mac", null);
            debugReporter.setField("hub_firmware", null);
        } else {
            debugReporter.setField("hub_mac", getApp().getHub().getMacAddress());
            debugReporter.setField("hub_firmware", getApp().getHub().getFirmware());
        }
        // For example, version name 1.2 and code 34 give "1.2 (34)".
        debugReporter.setField("app_version", String.format("%s (%d)", GenericHelper.getVersionName(this), GenericHelper.getVersionCode(this)));
        debugReporter.setField("device_brand", Build.BRAND);
        debugReporter.setField("device_device", Build.DEVICE);
        debugReporter.setField("device_display", Build.DISPLAY);
        debugReporter.setField("device_hardware", Build.HARDWARE);
        debugReporter.setField("device_manufacture", Build.MANUFACTURER);
        debugReporter.setField("device_model", Build.MODEL);
        debugReporter.setField("device_product", Build.PRODUCT);
        debugReporter.setField("device_version", Build.VERSION.RELEASE);
        // The map holds plain Objects, so an int is fine here. Jackson turns the map into JSON in
        // getRequestBody.
        debugReporter.setField("device_sdk", Build.VERSION.SDK_INT);
        debugReporter.setField("wifi_frequency", getWifiFrequency());
        // Names are resolved in the app's private files directory. Files that do not exist are
        // skipped when the body is built.
        debugReporter.setAttachment("debug.log");
        debugReporter.setAttachment("debug.1.log");

        // The dialog is shown before sending so the listeners can dismiss it or change its
        // message. If a dialog with the same tag is already showing, show does nothing, and this
        // instance never becomes added, which the isAdded checks below handle.
        final DebugReporterDialog dialog = DebugReporterDialog.getInstance();
        dialog.show(getSupportFragmentManager());

        debugReporter.send(new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (dialog.isAdded()) {
                    dialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (dialog.isAdded()) {
                    // networkResponse is null when no HTTP response came back at all. Otherwise
                    // the status code is shown, for example "Code: 500".
                    if (volleyError.networkResponse != null) {
                        dialog.changeMessage(String.format("Error sending debug. Code: %d", volleyError.networkResponse.statusCode));
                    } else {
                        dialog.changeMessage(String.format("Error sending debug, please check your Internet connection!"));
                    }
                }
            }
        });
    }

    private void showDebugFlagsDialog() {
        // mService is used only when the service is bound. The dialog starts from the service's
        // current flags.
        if (isServiceBound()) {
            final DebugFlagsDialog debugDialog = DebugFlagsDialog.getInstance(mService.getFlags());
            debugDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK applies the checked flags. Cancel reaches this listener too but
                    // changes nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mService.setFlags(debugDialog.getFlags());
                    }
                }
            });
            debugDialog.show(getSupportFragmentManager());
        } else {
            Toast.makeText(this, "Error Service isn't bound!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the scan result whose BSSID matches the current connection and converts its frequency
     * from MHz to GHz; for example, 2412 becomes "2.412". Returns "Unknown" when there is no
     * connection info or no matching scan result.
     */
    public String getWifiFrequency() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo connInfo = wifiManager.getConnectionInfo();
        if (connInfo != null) {
            List<ScanResult> hotspots = wifiManager.getScanResults();
            for (ScanResult result : hotspots) {
                if (result.BSSID.equals(connInfo.getBSSID())) {
                    return String.valueOf(result.frequency / 1000.0F);
                }
            }
        }
        return "Unknown";
    }

    @Override
    public boolean networkServiceRequired() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_btn) {
            final String cmd = mDebugCommand.getText().toString();
            // The view is added right away with the command text, and the listener fills the same
            // view in later, whether the command succeeds or fails.
            final DebugView debugView = new DebugView(this, 0, cmd);
            this.sendCommand(new DebugCommand(this, cmd, new DeviceCommand.CommandListener() {
                @Override
                public void onCommandSuccessful(DeviceCommand command) {
                    debugView.update(command.getRawResponse());
                }

                @Override
                public void onCommandFailure(int reason, DeviceCommand command) {
                    debugView.update(command.getRawResponse());
                }
            }));
            mResponses.addView(debugView);
        }
    }

    /**
     * Shows a "sending" message with a close button. The TAG lookup in show keeps at most one of
     * these dialogs in the fragment manager.
     */
    public static class DebugReporterDialog extends DialogFragment {
        private static final String TAG = "DebugReporterDialog";

        public static DebugReporterDialog getInstance() {
            return new DebugReporterDialog();
        }

        public void show(FragmentManager fragmentManager) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                this.show(fragmentManager, TAG);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.debug_report);
            builder.setPositiveButton(R.string.close, null);
            builder.setPositiveButtonStyle(R.style.AlertDialog_Button);
            builder.setMessage(R.string.sending);
            return builder.create();
        }

        public void changeMessage(String message) {
            // getDialog is valid only while the fragment is added, which is why the caller checks
            // isAdded first. The null check covers a dialog layout without that view.
            TextView messageView = (TextView) getDialog().findViewById(R.id.message);
            if (messageView != null) {
                messageView.setText(message);
            }
        }
    }

    /**
     * Edits the logging flag mask as a list of checkboxes, where bit i maps to item i.
     */
    public static class DebugFlagsDialog extends DialogFragment {
        private static final String TAG = "DebugFlagsDialog";
        private static final String ARG_INITIAL_FLAGS = "initialFlags";

        /**
         * Must be set before the dialog is created, because onCreateDialog hands it to both
         * buttons. Unlike the flags, it is not kept in the arguments.
         */
        private DialogInterface.OnClickListener mListener;
        private ListView mListView;

        /**
         * The flags go in the arguments bundle, so they survive the fragment being recreated.
         */
        public static DebugFlagsDialog getInstance(int initialFlags) {
            DebugFlagsDialog dialog = new DebugFlagsDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_INITIAL_FLAGS, initialFlags);
            dialog.setArguments(args);
            return dialog;
        }

        public void show(FragmentManager fragmentManager) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                this.show(fragmentManager, TAG);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();
            // Without the argument, every box starts unchecked.
            int flags = 0;
            if (args.containsKey(ARG_INITIAL_FLAGS)) {
                flags = args.getInt(ARG_INITIAL_FLAGS);
            }
            builder.setTitle(R.string.logging_options);
            builder.setPositiveButton(android.R.string.ok, mListener);
            builder.setNegativeButton(android.R.string.cancel, mListener);
            // Six boxes are filled from the low six bits. For example, flags 5 (binary 101) check
            // items 0 and 2.
            boolean[] checkedItems = new boolean[6];
            for (int i = 0; i < checkedItems.length; i++) {
                checkedItems[i] = ((1 << i) & flags) != 0;
            }
            // No checkbox listener is given, because the checked state is read from the ListView
            // in getFlags instead.
            builder.setMultiChoiceItems(R.array.networkServiceDebugFlags, checkedItems, null);
            builder.setPositiveButtonStyle(R.style.AlertDialog_Button);
            AlertDialog dialog = builder.create();
            mListView = dialog.getListView();
            // Multiple-choice mode makes isItemChecked report each box's own state.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            return dialog;
        }

        /**
         * Rebuilds the mask from the list, so checked items 0 and 2 give 1 + 4 = 5. It needs
         * onCreateDialog to have run first, since that sets mListView.
         */
        public int getFlags() {
            int flags = 0;
            for (int i = 0; i < mListView.getCount(); i++) {
                if (mListView.isItemChecked(i)) {
                    flags += 1 << i;
                }
            }
            return flags;
        }

        public void setOnClickListener(DialogInterface.OnClickListener listener) {
            this.mListener = listener;
        }
    }

    /**
     * Collects fields and attachment files, then posts them as one JSON body to the debug report
     * endpoint.
     */
    private static class DebugReporter {
        private static final String DEBUG_URL = "https://api.debug-reports.example/lwrf/v1/debug/";
        private Context mContext;
        private List<File> mAttachments;
        private RequestQueue mRequestQueue;
        private Map<String, Object> mFields;
        private String mUid;
        private transient Handler mBackgroundHandler;

        public DebugReporter(Context context, String uid) {
            this.mAttachments = new ArrayList<>();
            this.mFields = new HashMap<>();
            this.mContext = context;
            this.mUid = uid;

            // Each reporter starts its own HandlerThread, and getInstance always makes a new
            // reporter, so every report gets a fresh thread; send ends it once the report is queued.
            HandlerThread backgroundThread = new HandlerThread("DebugReporterThread", Process.THREAD_PRIORITY_BACKGROUND);
            backgroundThread.start();
            mBackgroundHandler = new Handler(backgroundThread.getLooper());
        }

        public static DebugReporter getInstance(Context context, String uid) {
            return new DebugReporter(context, uid);
        }

        public void setAttachment(File attachment) {
            this.mAttachments.add(attachment);
        }

        public void setAttachment(String filename) {
            this.mAttachments.add(new File(mContext.getFilesDir(), filename));
        }

        public void setField(String name, Object value) {
            this.mFields.put(name, value);
        }

        /**
         * Uses the shared queue from VolleySingleton unless setRequestQueue supplied another one
         * first.
         */
        private RequestQueue getRequestQueue() {
            if (mRequestQueue == null) {
                mRequestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            }
            return mRequestQueue;
        }

        public void setRequestQueue(RequestQueue requestQueue) {
            this.mRequestQueue = requestQueue;
        }

        /**
         * Builds and queues the request on the reporter's own thread. Because that thread quits
         * after the first request, a second send on the same reporter is not run.
         */
        public void send(final Response.Listener<String> responseListener, final Response.ErrorListener errorListener) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    StringRequest request = new StringRequest(Request.Method.POST, DEBUG_URL, responseListener, errorListener) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            // Volley calls getBody when it performs the request, so the files are
                            // read then, not at the moment send is called.
                            return getRequestBody();
                        }
                    };
                    getRequestQueue().add(request);
                    // The request is queued: this reporter's thread has nothing more to do.
                    mBackgroundHandler.getLooper().quit();
                }
            });
        }

        /**
         * The body has the form {"uid":..., "attachments":[{"filename","size","data"}],
         * "fields":{...}}. The "attachments" key is present whenever files were set, even when
         * none of them exist and the array is empty.
         */
        protected byte[] getRequestBody() {
            JSONObject body = new JSONObject();
            try {
                body.put("uid", mUid);
                if (!mAttachments.isEmpty()) {
                    JSONArray attachmentsArray = new JSONArray();
                    try {
                        for (File attachment : mAttachments) {
                            if (attachment.exists()) {
                                JSONObject attachmentJson = new JSONObject();
                                attachmentJson.put("filename", attachment.getName());
                                // The size is the file's length in bytes before encoding. The data
                                // is Base64 with NO_WRAP, so it is one line with no breaks.
                                attachmentJson.put("size", attachment.length());
                                attachmentJson.put("data", Base64.encodeToString(StreamHelper.readToEndAsArray(new FileInputStream(attachment)), Base64.NO_WRAP));
                                attachmentsArray.put(attachmentJson);
                            }
                        }
                        // The array is added only after the loop, so an IOException on any file
                        // leaves out the whole "attachments" key.
                        body.put("attachments", attachmentsArray);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!mFields.isEmpty()) {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.setVisibilityChecker(mapper.getDeserializationConfig().getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY).withGetterVisibility(JsonAutoDetect.Visibility.NONE).withSetterVisibility(JsonAutoDetect.Visibility.NONE).withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
                    mapper.configure(MapperFeature.AUTO_DETECT_SETTERS, false);
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                    try {
                        // The map is written to a string and parsed back into a JSONObject, so
                        // "fields" nests as an object rather than a string. If either step throws,
                        // "fields" is left out.
                        body.put("fields", new JSONObject(mapper.writeValueAsString(mFields)));
                    } catch (JsonProcessingException e) {
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Uses the platform default charset, which on Android is UTF-8, matching the JSON
            // content type.
            return body.toString().getBytes();
        }
    }
}
