// Part of the stand-in for the chart library's BarChart and LineChart: the plot rectangle with its value axes
// (left, right), its category axis and the mapping of values to pixels. The stand-in charts draw plainly on a
// Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import java.util.List;

abstract class AxisChart extends PlainChart
{
	YAxis axisLeft = new YAxis(), axisRight = new YAxis();
	XAxis xAxis = new XAxis();
	boolean bHorizontal;// values run left to right, categories top to bottom
	boolean bDrawGridBackground;
	RectF rcPlot = new RectF();
	float fMin, fMax;// the left axis range, which the data is drawn against

	AxisChart(Context context)
	{
		super(context);
	}

	public YAxis getAxisLeft()
	{
		return axisLeft;
	}

	public YAxis getAxisRight()
	{
		return axisRight;
	}

	public XAxis getXAxis()
	{
		return xAxis;
	}

	/**
	 * The argument is ignored here, unlike the library, where it turns touch scaling on or off.
	 */
	public void setScaleEnabled(boolean enabled)
	{
		// No pinch or drag zoom is offered, so the chart is never scaled.
	}

	abstract List<String> getXLabels();

	// {lowest, highest} of all values, {0, 0} without any.
	abstract float[] getDataRange();

	// The position of each x label along the category axis of rcPlot.
	abstract float[] getXPositions();

	// The room the value labels need beyond the data.
	abstract float getValueRoom();

	abstract void drawData(Canvas c);

	// Lays rcPlot out inside the view (legend at the bottom, the axes' labels around the plot, room for the value
	// labels) and takes the value range from the left axis. False while the view has no room.
	boolean layoutPlot()
	{
		if ((getWidth() == 0) || (getHeight() == 0))
			return false;
		float fDensity = getDensity(), fPad = 5 * fDensity;
		float[] arData = getDataRange();
		float[] arRange = axisLeft.getRange(arData[0], arData[1]);
		fMin = arRange[0];
		fMax = arRange[1];
		rcPlot.set(fPad, fPad, getWidth() - fPad, getHeight() - fPad - drawLegend(null));
		if (bHorizontal)
		{
			rcPlot.left += xAxis.draw(null, getXLabels(), null, rcPlot, false, fDensity);
			rcPlot.bottom -= axisLeft.draw(null, rcPlot, arData[0], arData[1], false, true, fDensity);
			rcPlot.top += axisRight.draw(null, rcPlot, arData[0], arData[1], false, false, fDensity);
			// at least room for half of the last value-axis label
			rcPlot.right -= Math.max(getValueRoom(), 15 * fDensity);
		}
		else
		{
			rcPlot.bottom -= xAxis.draw(null, getXLabels(), null, rcPlot, true, fDensity);
			rcPlot.left += axisLeft.draw(null, rcPlot, arData[0], arData[1], true, true, fDensity);
			rcPlot.right -= axisRight.draw(null, rcPlot, arData[0], arData[1], true, false, fDensity);
			rcPlot.top += getValueRoom();
		}
		return (rcPlot.width() > 0) && (rcPlot.height() > 0);
	}

	// The pixel position of value v along the value axis.
	float toPixel(float v)
	{
		float fPart = (v - fMin) / (fMax - fMin);
		return bHorizontal ? rcPlot.left + fPart * rcPlot.width() : rcPlot.bottom - fPart * rcPlot.height();
	}

	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);
		if (!layoutPlot())
			return;
		float fDensity = getDensity();
		float[] arData = getDataRange();
		if (bDrawGridBackground)
		{
			Paint paint = new Paint();
			paint.setColor(Color.rgb(240, 240, 240));
			c.drawRect(rcPlot, paint);
		}
		axisLeft.draw(c, rcPlot, arData[0], arData[1], !bHorizontal, true, fDensity);
		axisRight.draw(c, rcPlot, arData[0], arData[1], !bHorizontal, false, fDensity);
		xAxis.draw(c, getXLabels(), getXPositions(), rcPlot, !bHorizontal, fDensity);
		drawData(c);
		drawLegend(c);
		drawDescription(c);
	}
}
