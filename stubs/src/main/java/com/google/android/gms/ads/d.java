/*
 * Stand-in for the ad SDK's banner size class (kept under its shrunk name "d"), so the banner
 * code compiles and runs without the ad SDK. Field "i" is the size the app asks for.
 */
package com.google.android.gms.ads;

/**
 * A banner size; only carries a name for the logs.
 */
public final class d {

    public static final d i = new d("SMART_BANNER");

    private final String name;

    private d(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
