// Stands in for the chart library's OnChartValueSelectedListener: BarChart calls it when a tap lands on a bar
// or beside every bar. The stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener
{
	void onValueSelected(Entry e, int dataSetIndex, Highlight h);

	void onNothingSelected();
}
