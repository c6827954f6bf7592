/*
 * Callbacks for received UDP text, receiver errors and requests to recreate the listener.
 */
package com.mimeren.lightwaverf.udp;

public interface UdpDelegate {
    public void handleUdpServerMessage(String data);
    public void handleUdpServerError(String errorDetail);
    public void recreateListener();
}
