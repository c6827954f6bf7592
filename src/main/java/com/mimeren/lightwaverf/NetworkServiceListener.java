package com.mimeren.lightwaverf;

/**
 * Callbacks from NetworkService, always on the main thread. Each method does nothing here, so a
 * listener overrides only the ones it needs.
 */
public abstract class NetworkServiceListener {

    /**
     * @param localAvailable - True while commands go to the hub on the local network.
     */
    public void onHubStateChange(boolean localAvailable) {
    }

    /**
     * @param ssid - The current Wi-Fi network, or "" when not on Wi-Fi.
     */
    public void onNetworkStateChange(String ssid) {
    }

    /**
     * @param json - A stream packet from the hub, the text after its "*!" marker.
     */
    public void onStreamReceived(String json) {
    }
}
