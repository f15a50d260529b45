// Stands in for the chart library's LineDataSet: one line with a circle on each point. The stand-in charts
// draw plainly on a Canvas.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

public class LineDataSet extends EntrySet<Entry>
{
	private int nColor = Color.DKGRAY, nCircleColor = Color.DKGRAY, nCircleHoleColor = Color.WHITE;
	private float fCircleRadius = 4f, fLineWidth = 1f;// dp

	public LineDataSet(List<Entry> yVals, String label)
	{
		super(yVals, label);
	}

	public void setCircleRadius(float radius)
	{
		fCircleRadius = radius;
	}

	public void setHighlightEnabled(boolean enabled)
	{
		// A line chart here takes no taps, so no point is ever highlighted.
	}

	public void setCircleColor(int color)
	{
		nCircleColor = color;
	}

	public void setCircleColorHole(int color)
	{
		nCircleHoleColor = color;
	}

	public void setColor(int color)
	{
		nColor = color;
	}

	/**
	 * Keeps any width as given, unlike the library's LineDataSet, which clamps the line width to
	 * between 0.2 and 10 dp.
	 */
	public void setLineWidth(float width)
	{
		fLineWidth = width;
	}

	public int getColor()
	{
		return nColor;
	}

	// Used by LineChart: draws the line through the points (arX[i], arY[i]) of the entries in list order, and a
	// circle with a hole on each point.
	public void draw(Canvas c, float[] arX, float[] arY, float fDensity)
	{
		int i;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(nColor);
		paint.setStrokeWidth(fLineWidth * fDensity);
		for (i = 1; i < arX.length; i++)
			c.drawLine(arX[i - 1], arY[i - 1], arX[i], arY[i], paint);
		for (i = 0; i < arX.length; i++)
		{
			paint.setColor(nCircleColor);
			c.drawCircle(arX[i], arY[i], fCircleRadius * fDensity, paint);
			paint.setColor(nCircleHoleColor);
			c.drawCircle(arX[i], arY[i], fCircleRadius * fDensity / 2, paint);
		}
	}
}
