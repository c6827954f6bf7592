/*
 * Reads a heating device's state and always asks to be queued. Locally it sends "!R<room>F*r",
 * built from the device's room, and judges the reply with the default pattern. Remotely it GETs
 * the temperature endpoint under the data-monitor base for the device's serial. It then takes the
 * first entry of the JSON "data" array, renames several of its keys to short names, and passes
 * that object to setCustomParsedResponse.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mimeren.lightwaverf.VolleySingleton;
import com.mimeren.lightwaverf.container.Device;
import com.mimeren.lightwaverf.helpers.BuildHelper;
import com.mimeren.lightwaverf.helpers.VolleyNetworkResponseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatingGetStateCommand extends DeviceCommand<JSONObject> {

    private Device mDevice;

    public HeatingGetStateCommand(Context context, Device device, CommandListener listener) {
        super(context, listener);
        mDevice = device;
    }

    @Override
    protected String getCommand() {
        // For room 3 this gives "!R3F*r". The leading ! means getRawCommand adds nothing.
        return String.format("!R%dF*r",mDevice.getRoom());
    }

    @Override
    protected boolean onErrorResponse(String response) {
        return super.onErrorResponse(response);
    }

    @Override
    public boolean hasCustomRemoteHandler() {
        return true;
    }

    @Override
    protected void customRemoteHandler() {
        // appendQueryParameter encodes the serial, while the path segment is appended already
        // encoded.
        Uri currentTemp = BuildHelper.getDataMonitorBase().buildUpon().appendEncodedPath("api/v2/temperature").appendQueryParameter("serial", mDevice.getSerial()).build();
        Request<JSONObject> getCurrentTemp = new Request<JSONObject>(Request.Method.GET, currentTemp.toString(), null) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                return VolleyNetworkResponseHelper.parseJSONObject(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("X-lwrf-dm-key", "YOUR_DATA_MONITOR_KEY");

                return headers;
            }

            @Override
            protected void deliverResponse(JSONObject response) {

                try {
                    JSONArray data = response.getJSONArray("data");
                    // An empty data array gives no callback, so the command ends only through the
                    // timeout.
                    if (data.length() > 0) {
                        JSONObject firstThermostat = data.getJSONObject(0);
                        //Rename elements to match our own
                        renameElement(firstThermostat,"product","prod");
                        renameElement(firstThermostat,"next_slot","nSlot");
                        renameElement(firstThermostat,"transaction","trans");
                        renameElement(firstThermostat,"battery_level","batt");
                        renameElement(firstThermostat,"next_target","nTarg");
                        renameElement(firstThermostat,"target","cTarg");
                        renameElement(firstThermostat,"temperature","cTemp");
                        // Passes the renamed object itself, so the listener sees the keys prod,
                        // nSlot, trans, batt, nTarg, cTarg and cTemp, along with any keys left
                        // untouched.
                        setCustomParsedResponse(firstThermostat,200);
                    }

                } catch (JSONException e) {
                    // A missing key ends here without a callback, possibly after some keys were
                    // already renamed. As with an empty array, only the timeout then reports.
                    e.printStackTrace();
                }
            }

            @Override
            public void deliverError(VolleyError error) {
                if (error.networkResponse != null) {
                    // An HTTP error reports its status code with a null object. Failures that
                    // carry no response give no callback.
                    setCustomParsedResponse(null, error.networkResponse.statusCode);
                }
            }
        };

        VolleySingleton.getInstance(mContext).getRequestQueue().add(getCurrentTemp);
    }

    /**
     * Copies the value under the new name as a string, then removes the old key. getString throws
     * JSONException when the old key is absent, and numbers come back as text, so 21.5 becomes
     * "21.5".
     */
    private void renameElement(JSONObject object, String oldName, String newName) throws JSONException {
        object.put(newName,object.getString(oldName));
        object.remove(oldName);
    }

    @Override
    public boolean forceQueue() {
        return true;
    }
}
