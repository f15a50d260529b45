// Stands in for the chart library's YAxis: the value axis of a bar or line chart, with its labels, grid lines
// and range. The stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class YAxis
{
	private boolean bEnabled = true, bDrawLabels = true, bDrawGridLines = true, bDrawAxisLine = true, bForceLabelCount;
	/**
	 * The grid colour defaults to light grey here, unlike the library, whose default is
	 * Color.GRAY.
	 */
	private int nLabelCount = 6, nGridColor = Color.LTGRAY;
	private float fAxisMin = Float.NaN, fAxisMax = Float.NaN;// NaN: taken from the data
	private float fTextSize = 10f;// dp
	private YAxisValueFormatter formatter;

	public void setDrawLabels(boolean enabled)
	{
		bDrawLabels = enabled;
	}

	public void setDrawGridLines(boolean enabled)
	{
		bDrawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled)
	{
		bDrawAxisLine = enabled;
	}

	public void setEnabled(boolean enabled)
	{
		bEnabled = enabled;
	}

	// force: exactly count labels, evenly spread from the axis minimum to its maximum. Otherwise count only
	// guides the choice of a round step.
	public void setLabelCount(int count, boolean force)
	{
		// The count is kept as given, unlike the library, which clamps it to between 2 and 25;
		// getLabelValues only raises it to at least 2.
		nLabelCount = count;
		bForceLabelCount = force;
	}

	public void setAxisMaxValue(float max)
	{
		fAxisMax = max;
	}

	public void setAxisMinValue(float min)
	{
		fAxisMin = min;
	}

	public void setGridColor(int color)
	{
		nGridColor = color;
	}

	public void setDrawLimitLinesBehindData(boolean enabled)
	{
		// No limit lines are offered, so there is nothing to draw behind or over the data.
	}

	/**
	 * The size is kept as given, unlike the library, which clamps it to between 6 and 24 dp.
	 */
	public void setTextSize(float size)
	{
		fTextSize = size;
	}

	public void setValueFormatter(YAxisValueFormatter f)
	{
		formatter = f;
	}

	// Used by the charts: the {minimum, maximum} the axis spans for data from fDataMin to fDataMax. A set
	// minimum or maximum wins; otherwise the axis reaches from 0 (or the lowest value below 0) to the highest
	// value (or 0).
	public float[] getRange(float fDataMin, float fDataMax)
	{
		// No extra space is added beyond the data here, unlike the library, which by default pads
		// the axis by 10% above and below.
		float fMin = Float.isNaN(fAxisMin) ? Math.min(0, fDataMin) : fAxisMin;
		float fMax = Float.isNaN(fAxisMax) ? Math.max(0, fDataMax) : fAxisMax;
		if (fMax <= fMin)
			fMax = fMin + 1;
		return new float[]{fMin, fMax};
	}

	// Used by the charts: draws the grid lines, labels and axis line for the plot rectangle rc, and returns the
	// room the labels take beside it (their width when bVertical, else their height). bStartSide puts them left
	// of (or below) the plot, otherwise right of (or above) it. With a null canvas only the room is worked out.
	public float draw(Canvas c, RectF rc, float fDataMin, float fDataMax, boolean bVertical, boolean bStartSide, float fDensity)
	{
		int i;
		if (!bEnabled)
			return 0;
		float[] arRange = getRange(fDataMin, fDataMax);
		List<Float> arValues = getLabelValues(arRange[0], arRange[1]);
		String[] arTexts = new String[arValues.size()];
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fTextSize * fDensity);
		float fGap = 4 * fDensity, fTextH = paint.getTextSize(), fRoom = 0;
		for (i = 0; i < arTexts.length; i++)
		{
			// Without a formatter, the labels are plain String.valueOf text such as "20.0", unlike
			// the library, which then uses a default formatter that picks the decimal digits from
			// the step.
			if (formatter != null)
				arTexts[i] = formatter.getFormattedValue(arValues.get(i), this);
			else
				arTexts[i] = String.valueOf(arValues.get(i));
			fRoom = Math.max(fRoom, paint.measureText(arTexts[i]));
		}
		if (!bDrawLabels)
			fRoom = 0;
		else
			fRoom = (bVertical ? fRoom : fTextH) + fGap;
		if (c == null)
			return fRoom;

		Paint paintLine = new Paint();
		for (i = 0; i < arTexts.length; i++)
		{
			float fPart = (arValues.get(i) - arRange[0]) / (arRange[1] - arRange[0]);
			float fPos = bVertical ? rc.bottom - fPart * rc.height() : rc.left + fPart * rc.width();
			if (bDrawGridLines)
			{
				paintLine.setColor(nGridColor);
				if (bVertical)
					c.drawLine(rc.left, fPos, rc.right, fPos, paintLine);
				else
					c.drawLine(fPos, rc.top, fPos, rc.bottom, paintLine);
			}
			if (bDrawLabels)
			{
				if (bVertical)
				{
					paint.setTextAlign(bStartSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
					c.drawText(arTexts[i], bStartSide ? rc.left - fGap : rc.right + fGap, fPos + fTextH / 3, paint);
				}
				else
				{
					paint.setTextAlign(Paint.Align.CENTER);
					c.drawText(arTexts[i], fPos, bStartSide ? rc.bottom + fGap + fTextH : rc.top - fGap, paint);
				}
			}
		}
		if (bDrawAxisLine)
		{
			paintLine.setColor(Color.GRAY);
			if (bVertical)
				c.drawLine(bStartSide ? rc.left : rc.right, rc.top, bStartSide ? rc.left : rc.right, rc.bottom, paintLine);
			else
				c.drawLine(rc.left, bStartSide ? rc.bottom : rc.top, rc.right, bStartSide ? rc.bottom : rc.top, paintLine);
		}
		return fRoom;
	}

	// The label values: with a forced count, that many evenly spread over the range; otherwise every multiple of
	// a round step (1, 2 or 5 times a power of ten, near range / (count - 1)) inside the range.
	private List<Float> getLabelValues(float fMin, float fMax)
	{
		int i, nCount = Math.max(nLabelCount, 2);
		List<Float> arValues = new ArrayList<>();
		if (bForceLabelCount)
		{
			for (i = 0; i < nCount; i++)
				arValues.add(fMin + i * (fMax - fMin) / (nCount - 1));
			return arValues;
		}
		double dRaw = (fMax - fMin) / (nCount - 1);
		double dStep = Math.pow(10, Math.floor(Math.log10(dRaw)));
		if (dRaw > 5 * dStep)
			dStep *= 10;
		else if (dRaw > 2 * dStep)
			dStep *= 5;
		else if (dRaw > dStep)
			dStep *= 2;
		double dFirst = Math.ceil(fMin / dStep);
		for (i = 0; (dFirst + i) * dStep <= fMax + dStep / 1000; i++)
			arValues.add((float) ((dFirst + i) * dStep));
		return arValues;
	}
}
