/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * Backlight and vibration belong to the phone itself, so on the emulator both do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }
}
