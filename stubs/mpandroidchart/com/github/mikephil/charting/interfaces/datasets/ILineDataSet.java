// Stand-in for the MPAndroidChart library (a renderer, not served here): only the members that
// EcgLineChart calls.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
