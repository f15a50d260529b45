// Stands in for the chart library's BarDataSet: one series of bars with its colour and value labels. The
// stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends EntrySet<BarEntry> implements IBarDataSet
{
	/**
	 * A new set is grey here, unlike the library, where a new data set starts in light blue.
	 */
	private int nColor = Color.GRAY;

	public BarDataSet(List<BarEntry> yVals, String label)
	{
		super(yVals, label);
	}

	public void setColor(int color)
	{
		nColor = color;
	}

	public void setValueTextColor(int color)
	{
		nValueTextColor = color;
	}

	public void setValueTextSize(float size)
	{
		fValueTextSize = size;
	}

	public void setDrawValues(boolean enabled)
	{
		bDrawValues = enabled;
	}

	public void setValueFormatter(ValueFormatter f)
	{
		formatter = f;
	}

	public int getColor()
	{
		return nColor;
	}
}
