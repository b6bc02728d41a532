/*
 * Two seek speed levels, each holding a fixed int that getValue returns.
 */
package com.pelvedex.android.mediaexplorer;

enum SeekSpeed {
    FAST(25),
    SLOW(8);
    private final int value;
    SeekSpeed(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
