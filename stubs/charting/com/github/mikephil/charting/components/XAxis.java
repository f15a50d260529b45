// Stands in for the chart library's XAxis: the category axis of a bar or line chart, labelled with the x
// values. The stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class XAxis
{
	/**
	 * Only BOTTOM is offered here, unlike the library, which also has TOP (its default),
	 * BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
	 */
	public enum XAxisPosition
	{
		BOTTOM
	}

	private boolean bDrawGridLines = true;
	private float fTextSize = 10f;// dp
	private float fRotation;// degrees
	private int nLabelsToSkip = -1;// below 0: as many labels as fit without overlapping

	public void setPosition(XAxisPosition pos)
	{
		// BOTTOM is the only position offered: the labels always sit below the plot (left of it on a
		// horizontal bar chart).
	}

	public void setDrawGridLines(boolean enabled)
	{
		bDrawGridLines = enabled;
	}

	/**
	 * The size is kept as given, unlike the library, which clamps it to between 6 and 24 dp.
	 */
	public void setTextSize(float size)
	{
		fTextSize = size;
	}

	public void setLabelRotationAngle(float angle)
	{
		fRotation = angle;
	}

	// 0 draws every label, n draws every (n+1)-th.
	public void setLabelsToSkip(int count)
	{
		nLabelsToSkip = count;
	}

	// Used by the charts: draws the axis line, the grid lines and label i at position arPos[i] along the plot
	// rectangle rc: below it when bBelow, else left of it. Returns the room the labels take beside the plot.
	// With a null canvas only the room is worked out (arPos may then be null).
	public float draw(Canvas c, List<String> arLabels, float[] arPos, RectF rc, boolean bBelow, float fDensity)
	{
		int i, nStep;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fTextSize * fDensity);
		float fGap = 4 * fDensity, fTextH = paint.getTextSize(), fMaxW = 0;
		for (String strLabel : arLabels)
			fMaxW = Math.max(fMaxW, paint.measureText(strLabel));
		float fSin = (float) Math.abs(Math.sin(Math.toRadians(fRotation)));
		float fCos = (float) Math.abs(Math.cos(Math.toRadians(fRotation)));
		// The extent of a rotated label across the axis and along it.
		float fAcross = bBelow ? fSin * fMaxW + fCos * fTextH : fCos * fMaxW + fSin * fTextH;
		float fAlong = bBelow ? fCos * fMaxW + fSin * fTextH : fSin * fMaxW + fCos * fTextH;
		if (c == null)
			return fAcross + fGap;

		Paint paintLine = new Paint();
		paintLine.setColor(Color.LTGRAY);
		for (i = 0; bDrawGridLines && i < arPos.length; i++)
		{
			if (bBelow)
				c.drawLine(arPos[i], rc.top, arPos[i], rc.bottom, paintLine);
			else
				c.drawLine(rc.left, arPos[i], rc.right, arPos[i], paintLine);
		}
		paintLine.setColor(Color.GRAY);
		if (bBelow)
			c.drawLine(rc.left, rc.bottom, rc.right, rc.bottom, paintLine);
		else
			c.drawLine(rc.left, rc.top, rc.left, rc.bottom, paintLine);

		nStep = nLabelsToSkip + 1;
		if (nLabelsToSkip < 0)
		{
			float fSpacing = arPos.length > 1 ? Math.abs(arPos[1] - arPos[0]) : 0;
			nStep = fSpacing > 0 ? Math.max(1, (int) Math.ceil(fAlong / fSpacing)) : 1;
		}
		paint.setColor(Color.BLACK);
		for (i = 0; i < arPos.length && i < arLabels.size(); i += nStep)
		{
			float x = bBelow ? arPos[i] : rc.left - fGap;
			float y = bBelow ? rc.bottom + fGap : arPos[i];
			c.save();
			c.rotate(fRotation, x, y);
			if (bBelow)
			{
				// A rotated label ends (or starts) at its position, so it hangs down from the axis.
				if (fRotation == 0)
				{
					paint.setTextAlign(Paint.Align.CENTER);
					c.drawText(arLabels.get(i), x, y + fTextH, paint);
				}
				else
				{
					paint.setTextAlign(fRotation < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
					c.drawText(arLabels.get(i), x, y + fTextH / 2, paint);
				}
			}
			else
			{
				paint.setTextAlign(Paint.Align.RIGHT);
				c.drawText(arLabels.get(i), x, y + fTextH / 3, paint);
			}
			c.restore();
		}
		return fAcross + fGap;
	}
}
