// Part of the stand-in for the chart library's charts (PieChart, BarChart, LineChart): what every chart view
// shares, the description, the legend and a default height. The stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's charts, these take no touch input: nothing is highlighted, zoomed, dragged
 * or rotated when the view is touched.
 */
abstract class PlainChart extends View
{
	String strDescription = "";
	Legend legend = new Legend();

	PlainChart(Context context)
	{
		super(context);
	}

	public void setDescription(String desc)
	{
		strDescription = desc;
	}

	public Legend getLegend()
	{
		return legend;
	}

	// The legend's items: each label with its colour.
	abstract void fillLegend(List<String> arLabels, List<Integer> arColors);

	float getDensity()
	{
		return getResources().getDisplayMetrics().density;
	}

	// Draws the legend along the bottom of the view and returns its height. With a null canvas only the height
	// is worked out.
	float drawLegend(Canvas c)
	{
		List<String> arLabels = new ArrayList<>();
		List<Integer> arColors = new ArrayList<>();
		fillLegend(arLabels, arColors);
		float fPad = 5 * getDensity();
		return legend.draw(c, arLabels, arColors, fPad, getHeight() - fPad, getWidth() - 2 * fPad, getDensity());
	}

	// Draws a non-empty description in the top right corner.
	void drawDescription(Canvas c)
	{
		if ((strDescription == null) || strDescription.isEmpty())
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(9 * getDensity());
		paint.setTextAlign(Paint.Align.RIGHT);
		// The description sits in the top right corner here, unlike the library, which puts it in
		// the bottom right corner by default.
		c.drawText(strDescription, getWidth() - 5 * getDensity(), 5 * getDensity() + paint.getTextSize(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A chart measured without layout params gets a height of 250dp where its parent allows it.
		if (getLayoutParams() != null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
			resolveSize((int) (250 * getDensity()), heightMeasureSpec));
	}
}
