// Stands in for the chart library's ValueFormatter: turns a drawn value into its label text. The stand-in
// charts draw plainly on a Canvas.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface ValueFormatter
{
	String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
