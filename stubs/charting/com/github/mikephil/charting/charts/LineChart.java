// Stands in for the chart library's LineChart: one line with circles per data set, its points spread evenly
// over the x labels. The stand-in draws plainly on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends AxisChart
{
	private LineData data;

	public LineChart(Context context)
	{
		super(context);
	}

	public void setData(LineData d)
	{
		data = d;
		invalidate();
	}

	public LineData getData()
	{
		return data;
	}

	/**
	 * The duration goes unused here, while the library's LineChart animates the chart along the x
	 * axis over that many milliseconds.
	 */
	public void animateX(int durationMillis)
	{
		// Drawn at once, without animation.
		invalidate();
	}

	// The number of points along the x axis: one per x label, more if an entry's x index lies past them.
	private int getPointCount()
	{
		int j, nPoints = data.getXVals().size();
		for (LineDataSet set : data.getDataSets())
			for (j = 0; j < set.getEntryCount(); j++)
				nPoints = Math.max(nPoints, set.getEntryForIndex(j).getXIndex() + 1);
		return nPoints;
	}

	private float getPointX(int nIndex, int nPoints)
	{
		return nPoints > 1 ? rcPlot.left + nIndex * rcPlot.width() / (nPoints - 1) : rcPlot.centerX();
	}

	@Override
	List<String> getXLabels()
	{
		return data == null ? new ArrayList<String>() : data.getXVals();
	}

	@Override
	float[] getDataRange()
	{
		int j;
		float[] arRange = {0, 0};
		boolean bFirst = true;
		for (LineDataSet set : data == null ? new ArrayList<LineDataSet>() : data.getDataSets())
			for (j = 0; j < set.getEntryCount(); j++)
			{
				float v = set.getEntryForIndex(j).getVal();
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
		float[] arPos = new float[data == null ? 0 : getPointCount()];
		for (i = 0; i < arPos.length; i++)
			arPos[i] = getPointX(i, arPos.length);
		return arPos;
	}

	@Override
	float getValueRoom()
	{
		int i;
		float fRoom = 0;
		for (i = 0; (data != null) && (i < data.getDataSets().size()); i++)
			fRoom = Math.max(fRoom, data.getDataSets().get(i).drawValue(null, null, 0, i, 0, 0, Paint.Align.CENTER, getDensity()));
		return fRoom * 1.5f;
	}

	@Override
	void drawData(Canvas c)
	{
		int i, j, nPoints;
		if (data == null)
			return;
		nPoints = getPointCount();
		for (i = 0; i < data.getDataSets().size(); i++)
		{
			LineDataSet set = data.getDataSets().get(i);
			float[] arX = new float[set.getEntryCount()];
			float[] arY = new float[set.getEntryCount()];
			for (j = 0; j < arX.length; j++)
			{
				arX[j] = getPointX(set.getEntryForIndex(j).getXIndex(), nPoints);
				arY[j] = toPixel(set.getEntryForIndex(j).getVal());
			}
			set.draw(c, arX, arY, getDensity());
			for (j = 0; j < arX.length; j++)
			{
				Entry e = set.getEntryForIndex(j);
				set.drawValue(c, e, e.getVal(), i, arX[j], arY[j] - 6 * getDensity(), Paint.Align.CENTER, getDensity());
			}
		}
	}

	@Override
	void fillLegend(List<String> arLabels, List<Integer> arColors)
	{
		for (LineDataSet set : data == null ? new ArrayList<LineDataSet>() : data.getDataSets())
		{
			arLabels.add(set.getLabel());
			arColors.add(set.getColor());
		}
	}
}
