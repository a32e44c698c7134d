package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight call, which no package registry serves. The emulator has no
 * backlight to drive, so the call does nothing.
 */
public class DeviceControl
{
    public static void setLights(int light, int level)
    {
    }
}
