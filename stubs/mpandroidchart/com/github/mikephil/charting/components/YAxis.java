// Stand-in for the MPAndroidChart library (a renderer, not served here): only the members that
// EcgLineChart calls. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
