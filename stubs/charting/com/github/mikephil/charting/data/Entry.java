// Stands in for the chart library's Entry: one value at an x index, the position of its label in the chart's
// x values. The stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.data;

public class Entry
{
	private float fVal;
	private int nXIndex;

	public Entry(float val, int xIndex)
	{
		fVal = val;
		nXIndex = xIndex;
	}

	public float getVal()
	{
		return fVal;
	}

	public int getXIndex()
	{
		return nXIndex;
	}
}
