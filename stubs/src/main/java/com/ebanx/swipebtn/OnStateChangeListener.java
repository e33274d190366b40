/*
 * Stand-in for the callback of an outside swipe-button library (see SwipeButton).
 */
package com.ebanx.swipebtn;

/**
 * Told when the swipe button becomes active (its thumb dragged through to the end).
 */
public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
