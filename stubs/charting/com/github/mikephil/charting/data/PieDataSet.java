// Stands in for the chart library's PieDataSet: the slices of a pie with their colours. The stand-in charts
// draw plainly on a Canvas.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieDataSet extends EntrySet<Entry>
{
	private int[] arColors = {Color.GRAY};
	private float fSliceSpace;// dp

	public PieDataSet(List<Entry> yVals, String label)
	{
		super(yVals, label);
	}

	public void setColors(int... colors)
	{
		arColors = colors;
	}

	public void setSliceSpace(float space)
	{
		// Kept unclamped, unlike the library, which limits the space to 0 through 20 dp.
		fSliceSpace = space;
	}

	public void setValueFormatter(ValueFormatter f)
	{
		formatter = f;
	}

	// The colour of slice nIndex: the colours cycle by slice position.
	public int getColor(int nIndex)
	{
		return arColors[nIndex % arColors.length];
	}

	// Used by PieChart: the gap between slices in dp.
	public float getSliceSpace()
	{
		return fSliceSpace;
	}
}
