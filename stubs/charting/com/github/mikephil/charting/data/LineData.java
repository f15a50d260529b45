// Stands in for the chart library's LineData: the x labels and the lines of a line chart. The stand-in charts
// draw plainly on a Canvas.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData
{
	private List<String> arXVals;
	private List<LineDataSet> arDataSets = new ArrayList<>();

	public LineData(List<String> xVals)
	{
		arXVals = xVals;
	}

	public void addDataSet(LineDataSet set)
	{
		arDataSets.add(set);
	}

	// Applies to every data set added so far.
	public void setDrawValues(boolean enabled)
	{
		for (LineDataSet set : arDataSets)
			set.bDrawValues = enabled;
	}

	// Applies to every data set added so far.
	public void setValueTextSize(float size)
	{
		for (LineDataSet set : arDataSets)
			set.fValueTextSize = size;
	}

	public List<String> getXVals()
	{
		return arXVals;
	}

	public List<LineDataSet> getDataSets()
	{
		return arDataSets;
	}
}
