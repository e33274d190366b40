package com.dallavan.weatherapp.callbacks;

/**
 * Holds the listener told when the current place could not be found, so the screen can stop
 * its refresh spinner. Used from the main thread only.
 */
public class CallbackHolder {

    public interface HolderListener {
        void onLoadLocationFailed();
    }

    private static CallbackHolder instance = null;
    private HolderListener holderListener = null;

    public static CallbackHolder getInstance() {
        if (instance == null) {
            instance = new CallbackHolder();
        }
        return instance;
    }

    public HolderListener getHolderListener() {
        return holderListener;
    }

    public void setHolderListener(HolderListener holderListener) {
        this.holderListener = holderListener;
    }
}
