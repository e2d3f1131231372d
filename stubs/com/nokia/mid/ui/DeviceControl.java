// Stand-in for the Nokia UI API's DeviceControl: the phone's lights and vibra are hardware, so these calls do nothing here.
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
