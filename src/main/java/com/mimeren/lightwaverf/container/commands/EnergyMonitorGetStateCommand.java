/*
 * Reads an energy monitor's state. Locally it sends "@?W" and accepts a reply of four
 * comma-separated digit groups, such as "?W=120,0,3400,5;". Remotely it uses a custom handler that
 * POSTs the stored email and hub MAC as form parameters through Volley. That handler passes the
 * body text to setCustomParsedResponse, so the listener reads it from getCustomParsedResponse
 * rather than getRawResponse.
 */
package com.mimeren.lightwaverf.container.commands;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

public class EnergyMonitorGetStateCommand extends DeviceCommand<String> {

    public EnergyMonitorGetStateCommand(Context context, CommandListener listener) {
        super(context, listener);
    }

    @Override
    protected String getCommand() {
        return "@?W";
    }

    @Override
    protected String getSuccessfulPattern() {
        // Each \d* may be empty and the trailing semicolon is optional, so "?W=,,," also matches.
        return "^\\?W=(\\d*),(\\d*),(\\d*),(\\d*);?$";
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
        final LightWaveApp app = LightWaveApp.getInstance(mContext);

        Request<String> loadRequest = new Request<String>(Request.Method.POST, "https://www.meter-host.example/android/meter_free_load.php", null) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Decodes the body with the platform's default charset.
                String parsed = new String(response.data);

                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("email", app.getEmail());
                params.put("mac", app.getHubMac());

                return params;
            }

            @Override
            protected void deliverResponse(String response) {
                    // Any delivered response is reported as code 200, whatever the body says.
                    setCustomParsedResponse(response, 200);
            }

            @Override
            public void deliverError(VolleyError error) {
                // An error with no HTTP response, such as a failed connection, produces no
                // callback here. Only the timeout armed by callCustomRemoteHandler then ends the
                // command.
                if (error.networkResponse != null) {
                    String response = new String(error.networkResponse.data);
                    setCustomParsedResponse(response, error.networkResponse.statusCode);
                }
            }
        };
        VolleySingleton.getInstance(mContext).getRequestQueue().add(loadRequest);
    }
}
