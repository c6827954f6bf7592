package com.mimeren.lightwaverf.model;

/**
 * Type strings are written to JSON under "type" and compared by value. Dimmer levels run 1 to
 * DIMMER_MAX, which is also a dimmer's default turn-on level.
 */
public interface DeviceInterface {

    String ALL_OFF = "alloff";

    // Devices
    String DIMMER = "light-dimmer";
    String LIGHT_SWITCH = "light-switch";
    String SOCKET = "socket";
    String MAG_SWITCH = "mag-switch";
    String PIR_SENSOR = "pir-sensor";
    String CAMERA = "camera";
    String MOOD = "mood";
    int MOOD1=40;
    String OPEN_CLOSE = "open-close";
    String COLOUR_LEDS =  "colour-leds";

    // Basic operations
    int turnOn(); // turn ACTIVE device on, will use the last on state
    int turnOff(); // turn ACTIVE device off
    /**
     * In Device, open, close and stop set the states 1, 0 and 2.
     */
    int open();
    int close();
    int stop();

    // Device Properties
    boolean isDimmer(); // return true if dimmable device
    boolean isLightSwitch();
    boolean isColourLEDs();
    boolean isMagSwitch();
    boolean isPir();
    boolean isCamera();
    boolean isMood();
    boolean isOpenClose();
    boolean isActiveDevice(); // return true if it is an ACTIVE device, i.e. a controller, device for sending messages to
    boolean isPassiveDevice(); // return true if it is a PASSIVE device, i.e. a sensor, device that raises events
    boolean isPaired();

    // Accessors
    int getLastOnState();
    int getAssumedState(); // setting of an ACTIVE device, 0 when turned off
    String getName();
    int getDrawable();
    String getHwKey(); // "R<room>D<device>", or the mood key for moods
    String getType();
    String getZoneName();

    // Mutator
    // open-close devices: 0 close, 1 open, 2 stop; other devices: 0 off, otherwise the level
    void setAssumedState(int newState);

    // Constants
    int DIMMER_MAX = 32;
    int DEFAULT_AMBIENT_TEMPERATURE = 20;
}
