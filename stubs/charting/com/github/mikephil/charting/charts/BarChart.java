// Stands in for the chart library's BarChart: bars grouped by x index, one bar per data set in each group, and
// a listener told which bar a tap landed on. The stand-in draws plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends AxisChart
{
	// One drawn bar: its rectangle, its entry and the index of its data set.
	private static class Bar
	{
		RectF rc;
		BarEntry e;
		int nDataSet;
	}

	private BarData data;
	private boolean bValueAboveBar = true;
	private OnChartValueSelectedListener listener;
	private List<Bar> arBars = new ArrayList<>();

	public BarChart(Context context)
	{
		super(context);
	}

	public void setDrawGridBackground(boolean enabled)
	{
		bDrawGridBackground = enabled;
	}

	public void setData(BarData d)
	{
		data = d;
		invalidate();
	}

	public BarData getData()
	{
		return data;
	}

	// true: value labels outside the bar's end, false: inside it.
	public void setDrawValueAboveBar(boolean enabled)
	{
		bValueAboveBar = enabled;
	}

	/**
	 * The argument is ignored, unlike the library, where it switches highlighting by dragging
	 * across values.
	 */
	public void setHighlightPerDragEnabled(boolean enabled)
	{
		// Bars are picked by a tap only; a drag picks nothing either way.
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l)
	{
		listener = l;
	}

	/**
	 * The durations are ignored, unlike the library, which animates the bars over them.
	 */
	public void animateXY(int durationMillisX, int durationMillisY)
	{
		// Drawn at once, without animation.
		invalidate();
	}

	private BarDataSet getSet(int i)
	{
		return (BarDataSet) data.getDataSets().get(i);
	}

	// The number of groups: one per x label, more if an entry's x index lies past them.
	private int getGroupCount()
	{
		int i, j, nGroups = data.getXVals().size();
		for (i = 0; i < data.getDataSets().size(); i++)
			for (j = 0; j < getSet(i).getEntryCount(); j++)
				nGroups = Math.max(nGroups, getSet(i).getEntryForIndex(j).getXIndex() + 1);
		return nGroups;
	}

	// The width of one bar: a group holds one bar per data set plus the group space (in % of one bar), half of
	// it on either side.
	private float getBarWidth()
	{
		float fLength = bHorizontal ? rcPlot.height() : rcPlot.width();
		return fLength / (getGroupCount() * (data.getDataSets().size() + data.getGroupSpace() / 100f));
	}

	// Where group nGroup's first bar starts along the category axis.
	private float getGroupStart(int nGroup)
	{
		float fSpace = data.getGroupSpace() / 100f;
		float fStart = bHorizontal ? rcPlot.top : rcPlot.left;
		return fStart + (nGroup * (data.getDataSets().size() + fSpace) + fSpace / 2) * getBarWidth();
	}

	@Override
	List<String> getXLabels()
	{
		return data == null ? new ArrayList<String>() : data.getXVals();
	}

	@Override
	float[] getDataRange()
	{
		int i, j;
		float[] arRange = {0, 0};
		boolean bFirst = true;
		for (i = 0; (data != null) && (i < data.getDataSets().size()); i++)
			for (j = 0; j < getSet(i).getEntryCount(); j++)
			{
				float v = getSet(i).getEntryForIndex(j).getVal();
				arRange[0] = bFirst ? v : Math.min(arRange[0], v);
				arRange[1] = bFirst ? v : Math.max(arRange[1], v);
				bFirst = false;
			}
		return arRange;
	}

	@Override
	float[] getXPositions()
	{
		int i;
		float[] arPos = new float[data == null ? 0 : getGroupCount()];
		for (i = 0; i < arPos.length; i++)
			arPos[i] = getGroupStart(i) + data.getDataSets().size() * getBarWidth() / 2;
		return arPos;
	}

	@Override
	float getValueRoom()
	{
		int i;
		float fRoom = 0;
		for (i = 0; (data != null) && (i < data.getDataSets().size()); i++)
			fRoom = Math.max(fRoom, getSet(i).drawValue(null, null, 0, i, 0, 0, Paint.Align.CENTER, getDensity()));
		// A horizontal bar's label goes beside its end, so it needs room for a few digits.
		return fRoom * (bHorizontal ? 3 : 1.5f);
	}

	// Works out the rectangle of every bar for the view's present size, so that drawing and taps use the same
	// bars. Each bar reaches from 0 (or the nearer end of the axis) to its value.
	private void layoutBars()
	{
		int i, j;
		arBars.clear();
		if ((data == null) || !layoutPlot())
			return;
		float fBarWidth = getBarWidth();
		float fBase = toPixel(Math.max(fMin, Math.min(fMax, 0)));
		for (i = 0; i < data.getDataSets().size(); i++)
			for (j = 0; j < getSet(i).getEntryCount(); j++)
			{
				Bar bar = new Bar();
				bar.e = getSet(i).getEntryForIndex(j);
				bar.nDataSet = i;
				float fStart = getGroupStart(bar.e.getXIndex()) + i * fBarWidth;
				float fEnd = toPixel(bar.e.getVal());
				if (bHorizontal)
					bar.rc = new RectF(Math.min(fBase, fEnd), fStart, Math.max(fBase, fEnd), fStart + fBarWidth);
				else
					bar.rc = new RectF(fStart, Math.min(fBase, fEnd), fStart + fBarWidth, Math.max(fBase, fEnd));
				arBars.add(bar);
			}
	}

	@Override
	void drawData(Canvas c)
	{
		float fDensity = getDensity(), fGap = 3 * fDensity;
		Paint paint = new Paint();
		layoutBars();
		for (Bar bar : arBars)
		{
			paint.setColor(getSet(bar.nDataSet).getColor());
			c.drawRect(bar.rc, paint);
		}
		for (Bar bar : arBars)
		{
			BarDataSet set = getSet(bar.nDataSet);
			float fSize = set.drawValue(null, bar.e, bar.e.getVal(), bar.nDataSet, 0, 0, Paint.Align.CENTER, fDensity);
			// The label sits beyond the bar's end (its top for a positive value), or inside it.
			boolean bPositive = bar.e.getVal() >= 0;
			int nOut = (bPositive == bHorizontal) ? 1 : -1;// the direction out of the end, in pixels
			if (!bValueAboveBar)
				nOut = -nOut;
			if (bHorizontal)
			{
				float x = (bPositive ? bar.rc.right : bar.rc.left) + nOut * fGap;
				set.drawValue(c, bar.e, bar.e.getVal(), bar.nDataSet, x, bar.rc.centerY() + fSize / 3,
					nOut > 0 ? Paint.Align.LEFT : Paint.Align.RIGHT, fDensity);
			}
			else
			{
				float y = (bPositive ? bar.rc.top : bar.rc.bottom) + nOut * fGap + (nOut > 0 ? fSize : 0);
				set.drawValue(c, bar.e, bar.e.getVal(), bar.nDataSet, bar.rc.centerX(), y, Paint.Align.CENTER, fDensity);
			}
		}
	}

	@Override
	void fillLegend(List<String> arLabels, List<Integer> arColors)
	{
		int i;
		for (i = 0; (data != null) && (i < data.getDataSets().size()); i++)
		{
			arLabels.add(getSet(i).getLabel());
			arColors.add(getSet(i).getColor());
		}
	}

	// With a listener, a tap (on release) inside a bar reports that bar's entry and data set index; a tap
	// anywhere else reports nothing selected.
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (listener == null)
			return super.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP)
		{
			layoutBars();
			for (Bar bar : arBars)
				if (bar.rc.contains(ev.getX(), ev.getY()))
				{
					// An empty Highlight is passed here, whereas the library's carries the
					// selected bar's x index and data set.
					listener.onValueSelected(bar.e, bar.nDataSet, new Highlight());
					return true;
				}
			listener.onNothingSelected();
		}
		return true;
	}
}
