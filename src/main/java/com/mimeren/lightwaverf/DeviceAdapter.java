package com.mimeren.lightwaverf;

/**
 * Named only by an unused field of EventActivity; it has no members.
 */
public class DeviceAdapter {
}
