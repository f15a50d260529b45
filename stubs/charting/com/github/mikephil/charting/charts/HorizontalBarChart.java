// Stands in for the chart library's HorizontalBarChart: a BarChart whose bars run left to right, with the x
// labels down the left side and the value axis along the bottom. The stand-in draws plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;

public class HorizontalBarChart extends BarChart
{
	public HorizontalBarChart(Context context)
	{
		super(context);
		bHorizontal = true;
	}
}
