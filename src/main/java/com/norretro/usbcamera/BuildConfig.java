package com.norretro.usbcamera;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
