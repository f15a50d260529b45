// Stands in for the chart library's PieChart: one slice per entry, clockwise from the top, with an optional
// hole, value labels and a legend of the x values. The stand-in draws plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

public class PieChart extends PlainChart
{
	private PieData data;
	private float fHoleRadius = 50f, fTransparentCircleRadius = 55f;// % of the pie's radius
	private int nHoleColor = Color.WHITE;
	private boolean bDrawSliceText = true, bUsePercentValues;

	public PieChart(Context context)
	{
		super(context);
	}

	// 0 gives a solid pie.
	public void setHoleRadius(float percent)
	{
		fHoleRadius = percent;
	}

	public void setCenterTextRadiusPercent(float percent)
	{
		// No centre text is offered, so there is nothing to size.
	}

	// A half-transparent ring of the hole colour around the hole, out to this radius.
	public void setTransparentCircleRadius(float percent)
	{
		fTransparentCircleRadius = percent;
	}

	public void setHoleColor(int color)
	{
		nHoleColor = color;
	}

	// true: each slice also shows its x value under its value label.
	public void setDrawSliceText(boolean enabled)
	{
		bDrawSliceText = enabled;
	}

	// true: the value labels (and so the formatter) get each slice's share of the total in %.
	public void setUsePercentValues(boolean enabled)
	{
		bUsePercentValues = enabled;
	}

	public void setData(PieData d)
	{
		data = d;
		invalidate();
	}

	public PieData getData()
	{
		return data;
	}

	public void animateXY(int durationMillisX, int durationMillisY)
	{
		// Drawn at once, without animation.
		invalidate();
	}

	@Override
	void fillLegend(List<String> arLabels, List<Integer> arColors)
	{
		int i;
		for (i = 0; (data != null) && (i < data.getXVals().size()); i++)
		{
			arLabels.add(data.getXVals().get(i));
			arColors.add(data.getDataSets().get(0).getColor(i));
		}
	}

	@Override
	protected void onDraw(Canvas c)
	{
		int i;
		super.onDraw(c);
		// With no data only the legend is drawn, unlike the library, which shows a "no chart data"
		// message in an empty chart.
		if ((data == null) || (getWidth() == 0) || (getHeight() == 0))
			return;
		PieDataSet set = data.getDataSets().get(0);
		float fDensity = getDensity(), fPad = 5 * fDensity, fTotal = 0;
		float fLegend = drawLegend(c);
		float fRadius = Math.min(getWidth() - 2 * fPad, getHeight() - fLegend - 2 * fPad) / 2;
		float cx = getWidth() / 2f, cy = fPad + (getHeight() - fLegend - 2 * fPad) / 2;
		float fHole = fRadius * fHoleRadius / 100;
		for (i = 0; i < set.getEntryCount(); i++)
			fTotal += set.getEntryForIndex(i).getVal();
		if ((fRadius <= 0) || (fTotal <= 0))
		{
			drawDescription(c);
			return;
		}
		RectF rcOuter = new RectF(cx - fRadius, cy - fRadius, cx + fRadius, cy + fRadius);
		RectF rcInner = new RectF(cx - fHole, cy - fHole, cx + fHole, cy + fHole);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The slice space is a gap of that many dp at the rim between neighbouring slices.
		float fGap = set.getEntryCount() > 1 ? (float) Math.toDegrees(set.getSliceSpace() * fDensity / fRadius) : 0;
		float fAngle = -90;
		for (i = 0; i < set.getEntryCount(); i++)
		{
			float fSweep = set.getEntryForIndex(i).getVal() / fTotal * 360;
			if (fSweep - fGap > 0)
			{
				Path path = new Path();
				if (fHole > 0)
				{
					path.arcTo(rcOuter, fAngle + fGap / 2, fSweep - fGap, true);
					path.arcTo(rcInner, fAngle + fSweep - fGap / 2, -(fSweep - fGap));
				}
				else
				{
					path.moveTo(cx, cy);
					path.arcTo(rcOuter, fAngle + fGap / 2, fSweep - fGap);
				}
				path.close();
				paint.setColor(set.getColor(i));
				c.drawPath(path, paint);
			}
			fAngle += fSweep;
		}
		if (fHole > 0)
		{
			float fRing = fRadius * fTransparentCircleRadius / 100;
			if (fRing > fHole)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(fRing - fHole);
				paint.setColor(nHoleColor);
				paint.setAlpha(Color.alpha(nHoleColor) * 100 / 255);
				c.drawCircle(cx, cy, (fRing + fHole) / 2, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			paint.setColor(nHoleColor);
			c.drawCircle(cx, cy, fHole, paint);
		}

		// The value labels halfway between the hole (or centre) and the rim, in the middle of each slice.
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		fAngle = -90;
		for (i = 0; i < set.getEntryCount(); i++)
		{
			Entry e = set.getEntryForIndex(i);
			float fSweep = e.getVal() / fTotal * 360;
			double dMid = Math.toRadians(fAngle + fSweep / 2);
			float x = cx + (float) Math.cos(dMid) * (fHole + fRadius) / 2;
			float y = cy + (float) Math.sin(dMid) * (fHole + fRadius) / 2;
			float fShown = bUsePercentValues ? e.getVal() * 100 / fTotal : e.getVal();
			float fSize = set.drawValue(c, e, fShown, 0, x, y, Paint.Align.CENTER, fDensity);
			if (bDrawSliceText && (i < data.getXVals().size()))
			{
				paint.setTextSize(fSize > 0 ? fSize : 10 * fDensity);
				c.drawText(data.getXVals().get(i), x, y + paint.getTextSize() * 1.2f, paint);
			}
			fAngle += fSweep;
		}
		drawDescription(c);
	}
}
