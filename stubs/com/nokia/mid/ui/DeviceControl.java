// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulated phone has
// no vibra motor, so a vibration is only written to the console.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Prints instead of running the vibra motor, as a Nokia phone would.
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("vibra " + freq + " " + duration);
    }
}
