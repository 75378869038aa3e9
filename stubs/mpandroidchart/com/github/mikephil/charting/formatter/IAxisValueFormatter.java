// Stand-in for the MPAndroidChart library (a renderer, not served here): only the members that
// EcgLineChart calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
