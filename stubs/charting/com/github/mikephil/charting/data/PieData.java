// Stands in for the chart library's PieData: the slice labels (x values) and the one data set of a pie. The
// stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class PieData
{
	private List<String> arXVals;
	private PieDataSet dataSet;

	public PieData(List<String> xVals, PieDataSet set)
	{
		arXVals = xVals;
		dataSet = set;
	}

	public void setValueTextSize(float size)
	{
		dataSet.fValueTextSize = size;
	}

	public List<String> getXVals()
	{
		return arXVals;
	}

	public List<PieDataSet> getDataSets()
	{
		return Collections.singletonList(dataSet);
	}
}
