// Stands in for the chart library's BarEntry: the value of one bar at an x index. The stand-in charts draw
// plainly on a Canvas.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry
{
	public BarEntry(float val, int xIndex)
	{
		super(val, xIndex);
	}
}
