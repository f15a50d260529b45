// Stands in for the chart library's YAxisValueFormatter: turns a value-axis label value into its text. The
// stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter
{
	String getFormattedValue(float value, YAxis yAxis);
}
