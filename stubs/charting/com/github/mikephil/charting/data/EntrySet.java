// Part of the stand-in for the chart library's data sets (PieDataSet, BarDataSet, LineDataSet): what they
// share, the caller's entry list, the label and the drawing of value labels. The stand-in charts draw plainly
// on a Canvas.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

abstract class EntrySet<T extends Entry>
{
	// The caller's list, kept by reference: callers add the entries after building the set.
	List<T> arEntries;
	String strLabel;
	ValueFormatter formatter;
	int nValueTextColor = Color.BLACK;
	float fValueTextSize = 9f;// dp
	boolean bDrawValues = true;

	EntrySet(List<T> yVals, String label)
	{
		arEntries = yVals;
		strLabel = label;
	}

	public int getEntryCount()
	{
		return arEntries.size();
	}

	public T getEntryForIndex(int i)
	{
		return arEntries.get(i);
	}

	public String getLabel()
	{
		return strLabel;
	}

	// Used by the charts: draws the value label of entry e, showing fValue (a pie passes the share in % when it
	// uses percent values), through the formatter, with its baseline at y. Returns the text size in px, or 0 when
	// this set draws no values. With a null canvas only the size is returned.
	public float drawValue(Canvas c, Entry e, float fValue, int nDataSetIndex, float x, float y, Paint.Align align, float fDensity)
	{
		if (!bDrawValues)
			return 0;
		float fSize = fValueTextSize * fDensity;
		if (c != null)
		{
			String strValue;
			// Without a formatter the plain float text is drawn, such as 12.5 or 3.0, where the
			// library's data sets fall back to a default formatter.
			if (formatter != null)
				strValue = formatter.getFormattedValue(fValue, e, nDataSetIndex, null);
			else
				strValue = String.valueOf(fValue);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(nValueTextColor);
			paint.setTextSize(fSize);
			paint.setTextAlign(align);
			c.drawText(strValue, x, y, paint);
		}
		return fSize;
	}
}
