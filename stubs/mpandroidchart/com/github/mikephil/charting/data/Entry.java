// Stand-in for the MPAndroidChart library (a renderer, not served here): only the members that
// EcgLineChart calls. It keeps what it is given.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
