// Stands in for the chart library's Legend: a row of coloured squares with labels along the bottom of a chart.
// The stand-in charts draw plainly on a Canvas.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

public class Legend
{
	private boolean bEnabled = true, bWordWrap;
	private float fTextSize = 9f;// dp

	public void setEnabled(boolean enabled)
	{
		bEnabled = enabled;
	}

	public void setWordWrapEnabled(boolean enabled)
	{
		bWordWrap = enabled;
	}

	/**
	 * The size is kept as given, unlike the library, which clamps legend and axis text sizes to
	 * between 6 and 24 dp.
	 */
	public void setTextSize(float size)
	{
		fTextSize = size;
	}

	// Used by the charts: draws one item per label, in the colour at the same position, in the band of width
	// fWidth that ends at fBottom. Returns the height of the band, 0 when the legend is off. With a null canvas
	// only the height is worked out.
	public float draw(Canvas c, List<String> arLabels, List<Integer> arColors, float fLeft, float fBottom, float fWidth, float fDensity)
	{
		if (!bEnabled || arLabels.isEmpty())
			return 0;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fTextSize * fDensity);
		float fLine = paint.getTextSize() * 1.5f;
		float fHeight = place(null, paint, arLabels, arColors, fLeft, 0, fWidth, fLine) * fLine;
		if (c != null)
			place(c, paint, arLabels, arColors, fLeft, fBottom - fHeight, fWidth, fLine);
		return fHeight;
	}

	// Places the items in lines (a new line when word wrap is on and the next item would pass fWidth), drawing
	// them when c is given. Returns the number of lines.
	private int place(Canvas c, Paint paint, List<String> arLabels, List<Integer> arColors, float fLeft, float fTop, float fWidth, float fLine)
	{
		int i, nLines = 1;
		float x = 0, y, fSize = paint.getTextSize();
		for (i = 0; i < arLabels.size(); i++)
		{
			String strLabel = arLabels.get(i) == null ? "" : arLabels.get(i);
			float fItem = fSize * 1.5f + paint.measureText(strLabel);
			if (bWordWrap && x > 0 && x + fItem > fWidth)
			{
				x = 0;
				nLines++;
			}
			if (c != null)
			{
				y = fTop + (nLines - 1) * fLine + fLine / 2;
				paint.setColor(arColors.get(i));
				// The squares are as large as the text here, unlike the library, which sizes its
				// legend forms apart from the text (8 dp by default).
				c.drawRect(fLeft + x, y - fSize / 2, fLeft + x + fSize, y + fSize / 2, paint);
				paint.setColor(Color.BLACK);
				c.drawText(strLabel, fLeft + x + fSize * 1.5f, y + fSize / 3, paint);
			}
			x += fItem + fSize;
		}
		return nLines;
	}
}
