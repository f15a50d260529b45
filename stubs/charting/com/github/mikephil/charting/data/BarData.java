// Stands in for the chart library's BarData: the x labels and the bar series, drawn grouped by x index. The
// stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData
{
	private List<String> arXVals;
	private List<IBarDataSet> arDataSets;
	private float fGroupSpace = 80f;// % of one bar

	public BarData(List<String> xVals, List<IBarDataSet> dataSets)
	{
		arXVals = xVals;
		arDataSets = dataSets;
	}

	public void setGroupSpace(float percent)
	{
		fGroupSpace = percent;
	}

	// Applies to every data set held now.
	public void setValueTextSize(float size)
	{
		for (IBarDataSet set : arDataSets)
			((BarDataSet) set).fValueTextSize = size;
	}

	// Applies to every data set held now.
	public void setDrawValues(boolean enabled)
	{
		for (IBarDataSet set : arDataSets)
			((BarDataSet) set).bDrawValues = enabled;
	}

	public List<String> getXVals()
	{
		return arXVals;
	}

	public List<IBarDataSet> getDataSets()
	{
		return arDataSets;
	}

	// Used by BarChart: the space between groups, in % of one bar.
	public float getGroupSpace()
	{
		return fGroupSpace;
	}
}
