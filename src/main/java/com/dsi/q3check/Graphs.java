/*
 * Builds the dashboard and report views in code and returns each as a fresh View, with no state
 * kept between calls. The charts use MPAndroidChart: pie, grouped bar, horizontal bar and line.
 * The tables are nested LinearLayouts sized by weights, and the manager widgets are stacks of
 * icons, texts and coloured bars. Most methods read the shared Globals.activity for context,
 * resources, text sizes and screen size, so it must be set before any of them runs. The clickable
 * bar chart turns a tap into a server request through objServer.GetInfo, using GetNumberByMonth to
 * turn the tapped x label back into a month. The two manager bar lists are wrapped in ScrollViews
 * passed to makeMyScrollSmart, which uses requestDisallowParentInterceptTouchEvent so they can
 * scroll inside an outer ScrollView.
 */
package com.dsi.q3check;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dsi.q3check.DataModels.AmazonPerWeekTableData;
import com.dsi.q3check.DataModels.ParliamentV2DashData;
import com.dsi.q3check.DataModels.SantanderV3TableData;
import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.dsi.q3check.DataModels.UniversalTableData;
import com.dsi.q3check.custom.GUI.EditText_Ext;
import com.dsi.q3check.custom.TwoWayHashmap;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class Graphs
{
    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getPieView(Context c, double[] values, String[] captions, String name)
    {
        // Builds a solid pie chart from the parallel arrays values and captions. The loop runs
        // over captions.length, so values must hold at least that many elements. A zero value adds
        // neither an entry nor a label. A non-zero value keeps its original position i as the
        // entry's x index. For example, values {40, 0, 60} with captions {A, B, C} give two
        // slices, entries (40, 0) and (60, 2), with labels [A, C].
        int i;
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Captions drive the loop. Extra trailing values are ignored, and a values array shorter
        // than captions throws ArrayIndexOutOfBoundsException.
        for(i = 0; i<captions.length; i++)
        {
            if (values[i] != 0)
            {
                entries.add(new Entry((float) values[i], i));
                labels.add(captions[i]);
            }
        }
        // Five resource colours for the slices. The data set hands them out by slice index modulo
        // the array length, so a sixth slice reuses ChartColor1.
        int[] pastelColors;
        pastelColors = new int[]{
                c.getResources().getColor(R.color.ChartColor1),
                c.getResources().getColor(R.color.ChartColor2),
                c.getResources().getColor(R.color.ChartColor3),
                c.getResources().getColor(R.color.ChartColor4),
                c.getResources().getColor(R.color.ChartColor5)};

        // The name argument becomes the data set label. With slice text off it is the one caption
        // this data set adds beyond the per-slice labels.
        PieDataSet dataset = new PieDataSet(entries, name);
        dataset.setColors(pastelColors);
        // A 3-unit gap separates neighbouring slices so they stay apart when two adjacent colours
        // are similar.
        dataset.setSliceSpace(3f);
        // Prints each slice value with two decimals and a percent sign, using Locale.US so the
        // decimal mark is a point on every device. usePercentValues is not turned on here, so the
        // raw value is printed. An input of 40 shows as 40.00 % even when the values do not add up
        // to 100.
        ValueFormatter formatter = new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
            {return (String.format(Locale.US, "%.2f", value ) + " %");}
        };
        dataset.setValueFormatter(formatter);
        // The chart is created on Globals.activity rather than the passed context c, while the
        // colours above come from c.
        PieChart chart = new PieChart(Globals.activity);
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(lp);
        // A zero hole radius, a zero transparent circle and a zero centre-text radius together
        // give a full pie with nothing drawn in the middle. setHoleColor to transparent keeps any
        // remaining hole area invisible.
        chart.setHoleRadius(0f);
        chart.setCenterTextRadiusPercent(0f);
        chart.setTransparentCircleRadius(0f);
        chart.setHoleColor(Color.TRANSPARENT);
        // Slice text is off, so captions appear in the legend and the slices show only their
        // formatted values. The empty description removes the library's default description text
        // from the corner.
        chart.setDrawSliceText(false);
        chart.setDescription("");
        // The labels list holds only the non-zero captions, in input order, and serves as the x
        // values for the pie.
        PieData data = new PieData(labels, dataset);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        chart.setData(data);
        // The legend wraps onto several lines when the captions do not fit on one line at
        // txtSizeDash.
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        // invalidate makes the chart redraw with the new data. animateXY then runs a 5000 ms
        // animation on x and a 7000 ms animation on y as the pie appears.
        chart.invalidate();
        chart.animateXY(5000, 7000);
        return chart;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getBarCharView(final Context context,
                                      double[] values1, double[] values2, double[] values3, double[] values4,
                                      double[] values5, double[] values6, double[] values7, boolean isAmazon, final ArrayList<String> labels, final String date, boolean isDigitalAudits,
                                      String name, int color1, boolean isClickable, int from, final ServerComm.ReporData1 reporData)
    {
        // Builds a grouped bar chart with up to seven fixed series plus one series per key of
        // reporData.mapCAT, all sharing the labels as x values. Each non-null values array becomes
        // one data set, checked in a fixed order. mapIndexToType records, for each position in
        // dataSets, the audit type code the tap handler sends. maxValue tracks the largest value
        // across all series, truncated to int, to size the y axis.
        int i, j, maxValue;
        // Maps a data set's position in dataSets to its audit type code. The keys run densely from
        // 0 because j advances only when a series is added, which matches the dataSetIndex the
        // chart reports on a tap.
        final TwoWayHashmap<Integer, Integer> mapIndexToType = new TwoWayHashmap<>();
        final int[] colors = new int[7];
        maxValue = 0;
        List<Integer> colorsList = new ArrayList<>();
        j= 0;
        // A non-zero color1 replaces the first palette colour, and 0 selects ChartColor1. Slots 1
        // to 6 come from ChartColor2 to ChartColor7.
        if (color1 != 0)
            colors[j] = color1;
        else
            colors[j] = context.getResources().getColor(R.color.ChartColor1);
        j++;
        colors[j] = context.getResources().getColor(R.color.ChartColor2);
        j++;
        colors[j] = context.getResources().getColor(R.color.ChartColor3);
        j++;
        colors[j] = context.getResources().getColor(R.color.ChartColor4);
        j++;
        colors[j] = context.getResources().getColor(R.color.ChartColor5);
        j++;
        colors[j] = context.getResources().getColor(R.color.ChartColor6);
        j++;
        colors[j] = context.getResources().getColor(R.color.ChartColor7);

        final ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        // Bar value labels drop the fraction by casting to int, so 2.9 shows as 2 and 0.4 shows as
        // 0.
        ValueFormatter formatter = new ValueFormatter() {@Override public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) 	{return (int)value + "";}};
        // From here j counts the data sets added so far and is the next key for mapIndexToType.
        j = 0;
        // Series 1 uses the name argument as its legend label and type code 0. It is the first
        // series checked, so when present it sits at position 0 and sets j to 1.
        if (values1 != null)
        {
            colorsList.add(colors[0]);
            // The entry list is handed to the data set and then filled in the loop below, so the
            // data set and the loop share the same list object.
            ArrayList<BarEntry> entries = new ArrayList<>();
            BarDataSet data1 = new BarDataSet(entries, name);
            data1.setColor(colors[0]);
            data1.setValueTextColor(colors[0]);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            // Each value becomes a bar at x index i, so every values array lines up with labels by
            // position, group by group.
            for(i = 0; i< values1.length; i++)
            {
                entries.add(new BarEntry((float)values1[i], i));
                // The int cast truncates, so a largest value of 3.7 counts as 3 when the axis is
                // sized.
                if (maxValue < (int)values1[i]) maxValue = (int)values1[i];
            }
            mapIndexToType.put(0, 0);
            dataSets.add(data1);
            j = 1;
        }
        if (values2 != null)
        {
            colorsList.add(colors[1]);
            ArrayList<BarEntry> entries = new ArrayList<>();
            BarDataSet data1;
            // The legend label is reporData's custom name for key 1 when present, otherwise the
            // JointAudits string. The active client's mapCustomAuditTypes is checked next and,
            // when it holds key 1, its name replaces whichever label was chosen.
            if (((reporData.mapCustomAuditTypes != null) && (reporData.mapCustomAuditTypes.containsKey(1))))
                data1 = new BarDataSet(entries, reporData.mapCustomAuditTypes.get(1));
            else
                data1 = new BarDataSet(entries, Globals.activity.getString(R.string.JointAudits));
            if  ((Globals.activity.objServer.GetActiveClient().mapCustomAuditTypes != null) && (Globals.activity.objServer.GetActiveClient().mapCustomAuditTypes.containsKey(1)))
                data1 = new BarDataSet(entries, Globals.activity.objServer.GetActiveClient().mapCustomAuditTypes.get(1));
            data1.setColor(colors[1]);
            data1.setValueTextColor(colors[1]);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            for(i = 0; i< values2.length; i++)
            {
                entries.add(new BarEntry((float)values2[i], i));
                if (maxValue < (int)values2[i]) maxValue = (int)values2[i];
            }
            // Worked example: values1 is null and values2 and values4 are given. values2 is stored
            // at position 0 with type 1 and values4 at position 1 with type 4, because j stays 0
            // when values1 is skipped.
            mapIndexToType.put(j, 1);// joint audits
            dataSets.add(data1);
            j++;
        }
        if (values3 != null)
        {
            colorsList.add(colors[2]);
            ArrayList<BarEntry> entries = new ArrayList<>();
            BarDataSet data1;
            // Label priority for series 3 is reporData's custom name for key 2, then the active
            // client's audit type name for key 4, then the ClientAudits string.
            if  ((reporData.mapCustomAuditTypes != null) && (reporData.mapCustomAuditTypes.containsKey(2)))
                data1 = new BarDataSet(entries, reporData.mapCustomAuditTypes.get(2));
            else
            if (Globals.activity.objServer.GetActiveClient().mapAuditTypesNames.containsKey(4))
                data1 = new BarDataSet(entries, Globals.activity.objServer.GetActiveClient().mapAuditTypesNames.get(4));
            else
                data1 = new BarDataSet(entries, Globals.activity.getString(R.string.ClientAudits));
            data1.setColor(colors[2]);
            data1.setValueTextColor(colors[2]);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            for(i = 0; i< values3.length; i++)
            {
                entries.add(new BarEntry((float)values3[i], i));
                if (maxValue < (int)values3[i]) maxValue = (int)values3[i];
            }
            mapIndexToType.put(j, 2);// client audits
            dataSets.add(data1);
            j++;
        }
        if (values4 != null)
        {
            colorsList.add(colors[3]);
            ArrayList<BarEntry> entries = new ArrayList<>();
            // Failed audits have a fixed resource label, use palette slot 3 and are recorded as
            // type 4.
            BarDataSet data1 = new BarDataSet(entries, Globals.activity.getString(R.string.FailedAudits));
            data1.setColor(colors[3]);
            data1.setValueTextColor(colors[3]);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            for(i = 0; i< values4.length; i++)
            {
                entries.add(new BarEntry((float)values4[i], i));
                if (maxValue < (int)values4[i]) maxValue = (int)values4[i];
            }
            mapIndexToType.put(j, 4);// failed audits
            dataSets.add(data1);
            j++;
        }
        if (values5 != null)
        {
            // Not-completed audits reuse slot 0, which is color1 or ChartColor1, the same colour
            // as series 1. Their type code 3 is the one the tap handler routes to
            // GET_NOT_COMPLETED_LOCATIONS.
            colorsList.add(colors[0]);
            ArrayList<BarEntry> entries = new ArrayList<>();
            BarDataSet data1 = new BarDataSet(entries, Globals.activity.getString(R.string.NotCompletedAudits));
            data1.setColor(colors[0]);
            data1.setValueTextColor(colors[0]);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            for(i = 0; i< values5.length; i++)
            {
                entries.add(new BarEntry((float)values5[i], i));
                if (maxValue < (int)values5[i]) maxValue = (int)values5[i];
            }
            mapIndexToType.put(j, 3);// not completed audits
            dataSets.add(data1);
            j++;
        }
        if (values6 != null)
        {
            colorsList.add(colors[5]);
            ArrayList<BarEntry> entries = new ArrayList<>();
            // The rework and KPI series carry literal English labels and use palette slots 5 and
            // 6, with type codes 8 and 7.
            BarDataSet data1 = new BarDataSet(entries, "ReWork Audits");
            data1.setColor(colors[5]);
            data1.setValueTextColor(colors[5]);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            for(i = 0; i< values6.length; i++)
            {
                entries.add(new BarEntry((float)values6[i], i));
                if (maxValue < (int)values6[i]) maxValue = (int)values6[i];
            }
            mapIndexToType.put(j, 8);// rework audits
            dataSets.add(data1);
            j++;
        }
        if (values7 != null)
        {
            colorsList.add(colors[6]);
            ArrayList<BarEntry> entries = new ArrayList<>();
            BarDataSet data1 = new BarDataSet(entries, "KPI Audits");
            data1.setColor(colors[6]);
            data1.setValueTextColor(colors[6]);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            for(i = 0; i< values7.length; i++)
            {
                entries.add(new BarEntry((float)values7[i], i));
                if (maxValue < (int)values7[i]) maxValue = (int)values7[i];
            }
            mapIndexToType.put(j, 7);// KPI audits
            dataSets.add(data1);
            j++;
        }
        // Adds one extra series per mapCAT key, in the map's key iteration order. Each series is
        // labelled with the key itself and filled from the key's array of values.
        if (reporData!=null)
            if (reporData.mapCAT != null)
            {
                int idx = 0;
                for (String key: reporData.mapCAT.keySet())
                {
                    // idx is bumped before use, so the first key takes colors[3]. When idx + 2
                    // reaches 7, idx resets to 0, so the keys cycle through slots 2 to 6. Keys one
                    // to six get slots 3, 4, 5, 6, 2 and 3.
                    idx++;
                    if (idx+2 >= colors.length) idx = 0;
                    colorsList.add(colors[idx+2]);
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    BarDataSet data1 = new BarDataSet(entries, key);
                    data1.setColor(colors[idx+2]);
                    data1.setValueTextColor(colors[idx+2]);
                    data1.setValueTextSize(Globals.txtSizeDashLabels);
                    data1.setDrawValues(true);
                    data1.setValueFormatter(formatter);
                    // Every value is read through mapCAT.get(key). The arrays line up with the
                    // labels by position, as the fixed series do.
                    for (i = 0; i < reporData.mapCAT.get(key).length; i++)
                    {
                        entries.add(new BarEntry((float) reporData.mapCAT.get(key)[i], i));

                        if (maxValue < (int) reporData.mapCAT.get(key)[i])
                            maxValue = (int) reporData.mapCAT.get(key)[i];
                    }
                    // The type code stored at this position comes from
                    // reporData.mapCustomAuditTypes.getSwapped(key). mapCustomAuditTypes must
                    // therefore be non-null whenever mapCAT has keys, or this call throws
                    // NullPointerException.
                    mapIndexToType.put(j, reporData.mapCustomAuditTypes.getSwapped(key));
                    dataSets.add(data1);
                    j++;
                }
            }
        // All series share labels as their x values. The tap handler captures the same list and
        // uses it to turn a tapped x index back into its label.
        final BarData data = new BarData(labels, dataSets);
        // A group space of 80 widens the gap between neighbouring x groups so the grouped bars of
        // one label stand apart from the next.
        data.setGroupSpace(80f);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        // The chart is created on Globals.activity, while the palette above was read through the
        // context argument.
        BarChart chart = new BarChart(Globals.activity);
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(lp);
        chart.setDescription("");
        // The right axis is disabled outright, including its labels, grid and line, so the left
        // axis alone carries the scale.
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        // X labels sit under the bars with no vertical grid lines. Horizontal grid lines come from
        // the left axis below.
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        // Y axis sizing: maxValue is raised to at least 4. Below 8 the axis gets maxValue + 2
        // forced labels, one for each integer from 0 to maxValue + 1. A largest value of 2 gives
        // maxValue 4 and an axis from 0 to 5 labelled 0, 1, 2, 3, 4, 5. A largest value of 10
        // gives an axis from 0 to 11 with label spacing left to the library.
        if (maxValue < 4) maxValue= 4;
        if (maxValue < 8)
            chart.getAxisLeft().setLabelCount(maxValue + 2, true);
        chart.getAxisLeft().setAxisMaxValue((maxValue + 1));
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(Globals.activity.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabels);
        // Left axis labels are cast to int, which matches the whole-number steps forced above for
        // small ranges.
        chart.getAxisLeft().setValueFormatter((value, yAxis) -> String.valueOf((int)value));
        chart.setDrawGridBackground(false);
        chart.setData(data);
        // Zoom is off and highlighting does not follow a drag, so bars are selected by taps rather
        // than by sliding a finger across them.
        chart.setScaleEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        // Value labels are drawn above each bar, in the bar's own colour set on its data set.
        chart.setDrawValueAboveBar(true);
        chart.animateXY(2000, 2000);
        chart.setHighlightPerDragEnabled(false);
        // The selection listener is attached only when isClickable is true. Without it a tap sends
        // no request.
        if (isClickable)
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() 
            {
                @Override
                public void onValueSelected(Entry e, int dataSetIndex, Highlight h)
                {
                    // Only bars with a positive value react to a tap. The tapped x label is turned
                    // back into its month (1 to 12) by GetNumberByMonth, so the labels must be the
                    // month strings from resources, in the current language.
                    if (e.getVal() > 0.0f)
                    {
                        // mapIndexToType turns the position of the tapped data set in dataSets
                        // into an audit type code. Unboxing its result needs an entry for dataSetIndex, and
                        // each branch above puts one at the index it adds. For type 3 the raw set
                        // index dataSetIndex goes out with request 15. Every other type sends its type code
                        // with request 3.
                        if (mapIndexToType.get(dataSetIndex) == 3)//uncompleted audits
                            Globals.activity.objServer.GetInfo(ServerComm.GET_NOT_COMPLETED_LOCATIONS, true, true,
                                GetNumberByMonth(labels.get(e.getXIndex())), dataSetIndex, date, false);
                        else
                            Globals.activity.objServer.GetInfo(ServerComm.GET_AUDITS, true, true,
                                GetNumberByMonth(labels.get(e.getXIndex())), mapIndexToType.get(dataSetIndex), date, false);
                    } 
                }
                
                // Clearing a selection needs no action.
                @Override
                public void onNothingSelected()
                {

                }
            });

        return chart;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getBarCharView(Context context, UniversalBarChartData reportData)
    {
        // Builds a grouped bar chart from a data model. There is one data set per arYValues entry,
        // titled by the seriesTitle entry at the same index, over the arXLabels x values.
        // ReportType changes the palette, hides zero bars, hides value labels and rotates x
        // labels. This overload attaches no tap listener, so its bars request nothing when tapped.
        int i, j, maxValue;
        maxValue = 0;
        // Twelve palette slots: five resource colours, then seven fixed platform colours. Series
        // beyond the twelfth get random colours in the loop below.
        int[] colors= new int[12];
        List<Integer> colorsList = new ArrayList<>();
        colors[0] = context.getResources().getColor(R.color.ChartColor1);
        colors[1] = context.getResources().getColor(R.color.ChartColor2);
        colors[2] = context.getResources().getColor(R.color.ChartColor3);
        colors[3] = context.getResources().getColor(R.color.ChartColor4);
        colors[4] = context.getResources().getColor(R.color.ChartColor5);
        colors[5] = Color.GRAY;
        colors[6] = Color.CYAN;
        colors[7] = Color.DKGRAY;
        colors[8] = Color.LTGRAY;
        colors[9] = Color.YELLOW;
        colors[10] = Color.GREEN;
        colors[11] = Color.MAGENTA;

        // Report 8001 replaces the first three slots with fixed RGB colours. Any other type goes
        // to the switch, where 173000, 18001 and 177000 each change only slot 0 and every other
        // type keeps the default palette.
        if  (reportData.ReportType == 8001)
        {
            colors[0] = Color.rgb(146, 182, 107);
            colors[1] = Color.rgb(255, 255, 111);
            colors[2] = Color.rgb(254, 34, 34);
        }

        else
        switch (reportData.ReportType)
        {
            case 173000:
                colors[0] = Color.GRAY;
                break;
            case 18001:
                // For 18001, slot 0 copies slot 2, which holds ChartColor3 at this point, the same
                // colour that 177000 sets explicitly.
                colors[0] = colors[2];
                break;
            case 177000:
                colors[0] = context.getResources().getColor(R.color.ChartColor3);
                break;
        }

        final ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        ValueFormatter formatter = new ValueFormatter() {@Override public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) 	{return (int)value + "";}};

        // seriesTitle is read at the same index as arYValues, so it needs at least as many entries
        // as there are series.
        for (i = 0; i < reportData.arYValues.size(); i++)
        {
            int color;
            // A new Random is made for each series past the twelfth, so those colours change from
            // call to call and are not tied to any series.
            if (colors.length <= i)
            {
                Random r = new Random();
                color = Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256));
            }
            else
                color = colors[i];
            colorsList.add(color);
            ArrayList<BarEntry> entries = new ArrayList<>();
            BarDataSet data1 = new BarDataSet(entries, reportData.seriesTitle.get(i));
            data1.setColor(color);
            data1.setValueTextColor(color);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            // Value labels are hidden for reports 19000 and 20000 and shown for all others.
            if ((reportData.ReportType == 19000) || (reportData.ReportType == 20000) )
                data1.setDrawValues(false);
            else
                data1.setDrawValues(true);

            data1.setValueFormatter(formatter);
            for(j = 0; j< reportData.arYValues.get(i).length; j++)
            {
                // For 182000, 19000 and 20000 a zero value adds no bar. Each bar keeps its x index
                // j rather than a compacted index, so later bars stay under their own labels. For
                // example {3, 0, 5} gives bars at x 0 and x 2 only.
                if (((reportData.ReportType == 182000) || (reportData.ReportType == 19000) || (reportData.ReportType == 20000)) && (reportData.arYValues.get(i)[j] == 0))
                    continue;
                entries.add(new BarEntry((float)reportData.arYValues.get(i)[j], j));
                if (maxValue < (int)reportData.arYValues.get(i)[j]) maxValue = (int)reportData.arYValues.get(i)[j];
            }
            dataSets.add(data1);
        }

            // arXLabels supplies the x values, and each arYValues array is matched to them by
            // position.
            final BarData data = new BarData(reportData.arXLabels, dataSets);
        data.setGroupSpace(80f);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        // BarData.setDrawValues sets the flag on every data set, so for most types this repeats
        // the per-set true. It is skipped for 19000 and 20000 so their per-set false stays in
        // force.
        if ((reportData.ReportType != 19000) && (reportData.ReportType != 20000) ) data.setDrawValues(true);
        int textSize = (int)Globals.activity.getResources().getDimension(R.dimen.text_size_dash);
        BarChart chart = new BarChart(Globals.activity);
        LinearLayout.LayoutParams lp;

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(lp);
        chart.setDescription("");
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.setDrawValueAboveBar(true);
        // The axis is sized as in the other overload: at least 0 to 5, with forced integer labels
        // while the maximum is under 8.
        if (maxValue < 4) maxValue= 4;
        if (maxValue < 8)
            chart.getAxisLeft().setLabelCount(maxValue + 2, true);
        chart.getAxisLeft().setAxisMaxValue((maxValue + 1));
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(Globals.activity.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        // X labels use the smaller txtSizeDashLabelsSmall here, while the other overload uses
        // txtSizeDashLabels.
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabelsSmall);
        // Report types above 170000 tilt the x labels by -45 degrees and set labels-to-skip to 0,
        // so every label is drawn even when the labels are packed closely.
        if (reportData.ReportType > 170000)
        {
            chart.getXAxis().setLabelRotationAngle(-45);
            chart.getXAxis().setLabelsToSkip(0);
        }
        chart.getAxisLeft().setValueFormatter((value, yAxis) -> String.valueOf((int)value));
        chart.setDrawGridBackground(false);
        chart.setData(data);
        chart.setScaleEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);

        chart.animateXY(2000, 2000);
        chart.setHighlightPerDragEnabled(false);

        return chart;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getHorisontalBarCharView(Context context, UniversalBarChartData reportData)
    {
        // The horizontal counterpart of the model-based bar chart, with the same palette,
        // per-series loop and axis sizing. It has its own ReportType overrides for 173000, 177000
        // and 183000 and does not handle 8001 or 18001. Here only 182000 drops zero bars, and
        // value labels are switched off for every series.
        int i, j, maxValue;
        maxValue = 0;
        int[] colors= new int[12];
        List<Integer> colorsList = new ArrayList<>();
        colors[0] = context.getResources().getColor(R.color.ChartColor1);
        colors[1] = context.getResources().getColor(R.color.ChartColor2);
        colors[2] = context.getResources().getColor(R.color.ChartColor3);
        colors[3] = context.getResources().getColor(R.color.ChartColor4);
        colors[4] = context.getResources().getColor(R.color.ChartColor5);
        colors[5] = Color.GRAY;
        colors[6] = Color.CYAN;
        colors[7] = Color.DKGRAY;
        colors[8] = Color.LTGRAY;
        colors[9] = Color.YELLOW;
        colors[10] = Color.GREEN;
        colors[11] = Color.MAGENTA;

        switch (reportData.ReportType)
        {
            case 173000:
                colors[0] = Color.GRAY;
                break;
            case 177000:
                colors[0] = context.getResources().getColor(R.color.ChartColor3);
                break;
            case 183000:
                colors[0] = Color.argb(255, 79, 129, 189);
                break;
        }

        final ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        ValueFormatter formatter = new ValueFormatter() {@Override public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) 	{return (int)value + "";}};
        // One Random serves all the series past the twelfth in this method.
        Random r = new Random();
        for (i = 0; i < reportData.arYValues.size(); i++)
        {
            // Series past the twelfth get a random opaque colour, as in the vertical chart.
            int color = colors.length <= i ? Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256)) : colors[i];
            colorsList.add(color);
            ArrayList<BarEntry> entries = new ArrayList<>();
            BarDataSet data1 = new BarDataSet(entries, reportData.seriesTitle.get(i));
            data1.setColor(color);
            data1.setValueTextColor(color);
            data1.setValueTextSize(Globals.txtSizeDashLabels);
            data1.setDrawValues(true);
            data1.setValueFormatter(formatter);
            // Zero values are skipped only for 182000. The bar keeps its original index j, as in
            // the vertical chart.
            for(j = 0; j< reportData.arYValues.get(i).length; j++)
            {
                if ((reportData.ReportType == 182000) && (reportData.arYValues.get(i)[j] == 0))
                    continue;
                entries.add(new BarEntry((float)reportData.arYValues.get(i)[j], j));
                if (maxValue < (int)reportData.arYValues.get(i)[j]) maxValue = (int)reportData.arYValues.get(i)[j];
            }
            dataSets.add(data1);
        }

        final BarData data = new BarData(reportData.arXLabels, dataSets);
        data.setGroupSpace(80f);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        // Switches value drawing off on every data set, overriding the setDrawValues(true) made
        // per series above, so no bar shows its number.
        data.setDrawValues(false);
        int textSize = (int)Globals.activity.getResources().getDimension(R.dimen.text_size_dash);

        HorizontalBarChart chart = new HorizontalBarChart(Globals.activity);
        LinearLayout.LayoutParams lp;

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(lp);
        chart.setDescription("");
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        // The value axis is sized as in the vertical chart: a maximum below 4 becomes 4, and the
        // axis ends one past the maximum. A largest bar of 9 gives an axis from 0 to 10.
        if (maxValue < 4) maxValue= 4;
        if (maxValue < 8)
            chart.getAxisLeft().setLabelCount(maxValue + 2, true);
        chart.getAxisLeft().setAxisMaxValue((maxValue + 1));
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(Globals.activity.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabelsSmall);
        // The same -45 degree rotation rule as the vertical chart applies to report types above
        // 170000.
        if (reportData.ReportType > 170000)
        {
            chart.getXAxis().setLabelRotationAngle(-45);
            chart.getXAxis().setLabelsToSkip(0);
        }

        chart.getAxisLeft().setValueFormatter((value, yAxis) -> String.valueOf((int)value));
        chart.setDrawGridBackground(false);
        chart.setData(data);
        chart.setScaleEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        chart.setDrawValueAboveBar(false);
        chart.animateXY(2000, 2000);
        chart.setHighlightPerDragEnabled(false);

        return chart;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getSantanderV3Table(Context c, SantanderV3TableData dd)
    {
        // Builds a fixed five-column table: a header row with a blank corner and four captions,
        // then one row per arLabels entry holding its label and four numbers. The numbers come
        // from parallel arrays indexed by row, and each array must hold at least arLabels.size()
        // values.
        int rows, columns;
        rows = dd.arLabels.size();  columns = 5;
        LinearLayout llMain = new LinearLayout(c);
        LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainlp.weight = 1f;
        llMain.setLayoutParams(mainlp);
        // The weight sum is rows + 1 to cover the header. Each row has height 0 and weight 1, so
        // the rows share the table's height by weight.
        llMain.setWeightSum(rows + 1);
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setBackgroundColor(Color.argb(255, 241, 231, 234));

        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lpRow.weight = 1;

        // One LayoutParams object is shared by every cell. A width of 0 and a weight of 1 against
        // a row weight sum of 5 give each column a fifth of the row.
        LinearLayout.LayoutParams lpColumnSmall = new LinearLayout.LayoutParams(
                0,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpColumnSmall.setMargins(0, 0, 0, 0);
        lpColumnSmall.weight = 1;

        LinearLayout llCaptionsY = new LinearLayout(c);
        llCaptionsY.setLayoutParams(lpRow);
        llCaptionsY.setOrientation(LinearLayout.HORIZONTAL);
        llCaptionsY.setWeightSum(columns);

        // The blank corner cell keeps the captions above their value columns.
        TextView tv = new TextView(c);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Avarage Audit Score %");
        tv.setGravity(Gravity.CENTER);

        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Management Avarage");
        tv.setGravity(Gravity.CENTER);

        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Internal Avarage");
        tv.setGravity(Gravity.CENTER);

        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("External Avarage");
        tv.setGravity(Gravity.CENTER);

        llCaptionsY.addView(tv);

        llMain.addView(llCaptionsY);

        int i;

        for (i = 0; i < dd.arLabels.size(); i++)
        {
            LinearLayout llColumnCaption;
            llColumnCaption = new LinearLayout(c);
            llColumnCaption.setLayoutParams(lpRow);
            llColumnCaption.setOrientation(LinearLayout.HORIZONTAL);
            llColumnCaption.setWeightSum(columns );

//Label column
            TextView tvCaptionX = new TextView(c);
            tvCaptionX.setLayoutParams(lpColumnSmall);
            tvCaptionX.setText(dd.arLabels.get(i));
            tvCaptionX.setGravity(Gravity.CENTER);
            tvCaptionX.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            llColumnCaption.addView(tvCaptionX);

// add all columns
            tv = new TextView(c);
            tv.setLayoutParams(lpColumnSmall);
            // The score is shown with two decimals and a percent sign. String.format without a
            // Locale uses the device default, so the decimal mark follows the user's locale,
            // unlike the Locale.US pie labels.
            tv.setText(String.format("%.2f", dd.arAuditScores[i]) + "%");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            llColumnCaption.addView(tv);

            tv = new TextView(c);
            tv.setLayoutParams(lpColumnSmall);
            // The management, internal and external averages use the same two-decimal format but
            // carry no percent sign.
            tv.setText(String.format("%.2f", dd.arManagement[i]));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            llColumnCaption.addView(tv);


            tv = new TextView(c);
            tv.setLayoutParams(lpColumnSmall);
            tv.setText(String.format("%.2f", dd.arInternal[i]));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            llColumnCaption.addView(tv);

            tv = new TextView(c);
            tv.setLayoutParams(lpColumnSmall);
            tv.setText(String.format("%.2f", dd.arExternal[i]));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            llColumnCaption.addView(tv);

            llMain.addView(llColumnCaption);
        }
        return llMain;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getAmazonPerWeekTable(Context c, AmazonPerWeekTableData dd)
    {
        // Builds a bordered table: a header row of column labels after a blank corner, then one
        // row per arRowLabels entry. Each data row holds its label followed by the strings in
        // arValues.get(i). In data rows the label cell and the first value cell have weight 2 and
        // the rest have weight 1.
        int rows, columns;
        rows = dd.arRowLabels.size();
        // The header has one cell per column label plus the corner cell, and every header cell has
        // weight 1.
        columns = 1 + dd.arColumnLabels.size();
        LinearLayout llMain = new LinearLayout(c);
        LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainlp.weight = 1f;
        llMain.setLayoutParams(mainlp);
        llMain.setWeightSum(rows + 1);
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lpRow.weight = 1;

        // column width
        LinearLayout.LayoutParams lpColumnSmall = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpColumnSmall.setMargins(0, 0, 0, 0);
        lpColumnSmall.weight = 1;

        //column width 2x
        LinearLayout.LayoutParams lpColumnBig = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpColumnBig.setMargins(0, 0, 0, 0);
        lpColumnBig.weight = 2;

        // A single GradientDrawable with a 1 px black stroke serves as the background of every
        // cell, giving each one a thin outline.
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(1, Color.BLACK);


        LinearLayout llCaptionsY = new LinearLayout(c);
        llCaptionsY.setLayoutParams(lpRow);
        llCaptionsY.setOrientation(LinearLayout.HORIZONTAL);
        llCaptionsY.setWeightSum(columns);

        TextView tv = new TextView(c);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setBackground(gd);
        llCaptionsY.addView(tv);

        int i, j;
        // Column labels are bold and centred. They are taken from arColumnLabels and are not tied
        // to the number of values in any row.
        for (i = 0; i < dd.arColumnLabels.size(); i++)
        {
            tv = new TextView(c);
            tv.setLayoutParams(lpColumnSmall);
            tv.setGravity(Gravity.CENTER);
            tv.setText(dd.arColumnLabels.get(i));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            tv.setBackground(gd);
            llCaptionsY.addView(tv);
        }
        llMain.addView(llCaptionsY);

        // arValues must hold at least as many rows as arRowLabels, since it is read at the same
        // index i.
        for (i = 0; i < dd.arRowLabels.size(); i++)
        {
            LinearLayout llColumnCaption;
            llColumnCaption = new LinearLayout(c);
            llColumnCaption.setLayoutParams(lpRow);
            llColumnCaption.setOrientation(LinearLayout.HORIZONTAL);
            // The weight sum is n + 3 for n values: 2 for the label, 2 for the first value and 1
            // for each of the remaining n - 1. With 4 values, 2 + 2 + 1 + 1 + 1 = 7 = 4 + 3.
            llColumnCaption.setWeightSum(dd.arValues.get(i).size() + 3);//first column is 2x

            //Label column
            TextView tvCaptionX = new TextView(c);
            tvCaptionX.setLayoutParams(lpColumnBig);
            tvCaptionX.setText(dd.arRowLabels.get(i));
            tvCaptionX.setGravity(Gravity.CENTER);
            tvCaptionX.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            tvCaptionX.setBackground(gd);
            llColumnCaption.addView(tvCaptionX);

            // add all columns
            for (j = 0; j < dd.arValues.get(i).size(); j++)
            {
                // A fresh weight-2 LayoutParams is made on each pass, but only the first value
                // cell (j == 0) uses it. The later cells share lpColumnSmall.
                lpColumnBig = new LinearLayout.LayoutParams(
                        0,LinearLayout.LayoutParams.WRAP_CONTENT);
                lpColumnBig.setMargins(0, 0, 0, 0);
                lpColumnBig.weight = 2;
                tv = new TextView(c);
                if (j == 0) tv.setLayoutParams(lpColumnBig);
                else tv.setLayoutParams(lpColumnSmall);
                // Values are shown as the strings given, with no formatting applied here.
                tv.setText(dd.arValues.get(i).get(j));
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                tv.setBackground(gd);
                llColumnCaption.addView(tv);
            }
            llMain.addView(llColumnCaption);
        }


        return llMain;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getTable(Context c, UniversalTableData dd, boolean isDashboard)
    {
        // Builds a generic grid from UniversalTableData. When arRowLabels is null, the table has
        // no label column and no header corner, and its row count comes from arValues. Otherwise
        // both are added, the row count comes from arRowLabels, and arValues needs at least that
        // many rows. For example, 3 column labels and 5 row labels give 4 columns and 5 data rows.
        int rows, columns;
        columns = (dd.arRowLabels == null) ? dd.arColumnLabels.size() : dd.arColumnLabels.size() + 1;
        rows = (dd.arRowLabels == null) ? dd.arValues.size() : dd.arRowLabels.size();

        LinearLayout llMain = new LinearLayout(c);
        LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainlp.weight = 1f;
        // isDashboard selects the compact dashboard text size and no outer margin. Otherwise the
        // table gets a 5 px margin and the larger txtSizeLarge and txtSize text.
        if (!isDashboard)
            mainlp.setMargins(5, 5,5,5);
        llMain.setLayoutParams(mainlp);

        llMain.setWeightSum(rows + 1);//all rows + label row
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setBackgroundColor(Color.WHITE);

        // Rows use MATCH_PARENT height with weight 1. Every cell shares lpColumn, with width 0 and
        // weight 1, so each cell takes 1/columns of its row's width. A data row with fewer values
        // than columns leaves the rest of its width empty.
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpRow.weight = 1;

        LinearLayout.LayoutParams lpColumn = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
        lpColumn.setMargins(0, 0, 0, 0);
        if (!isDashboard)
            mainlp.setMargins(5, 5,5,5);
        lpColumn.weight = 1;

        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(1, Color.BLACK);
        // Report 191000 swaps the black border for a light grey one on the drawable the header row
        // uses.
        if (dd.ReportType == 191000)
            gd.setStroke(1, Color.argb(255, 220,220,220));

        {
            // The header row has an empty corner cell only when row labels exist, then one bold,
            // centred cell per column label.
            LinearLayout llCaptionsY = new LinearLayout(c);
            llCaptionsY.setLayoutParams(lpRow);
            llCaptionsY.setOrientation(LinearLayout.HORIZONTAL);
            llCaptionsY.setWeightSum(columns);
            llCaptionsY.setPadding(0, 0, 0, 0);
            TextView tv = new TextView(c);
            tv.setLayoutParams(lpColumn);
            tv.setText("");
            tv.setPadding(0,0,0,0);
            if (isDashboard) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            else tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            tv.setBackground(gd);
            if (dd.arRowLabels != null) llCaptionsY.addView(tv);

            int i;
            for (i = 0; i < dd.arColumnLabels.size(); i++)
            {
                tv = new TextView(c);
                tv.setLayoutParams(lpColumn);
                tv.setGravity(Gravity.CENTER);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setPadding(0,0,0,0);
                tv.setText(dd.arColumnLabels.get(i));
                if (isDashboard) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                else tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
                tv.setBackground(gd);
                llCaptionsY.addView(tv);
            }
            llMain.addView(llCaptionsY);
        }

        int i, j;
        // rows was chosen above from arRowLabels or arValues, so this loop covers every labelled
        // row or every value row.
        for (i = 0; i < rows; i++)
        {
            LinearLayout llColumnCaption;
            llColumnCaption = new LinearLayout(c);

            llColumnCaption.setPadding(0,0,0,0);
            llColumnCaption.setLayoutParams(lpRow);
            llColumnCaption.setOrientation(LinearLayout.HORIZONTAL);
            llColumnCaption.setWeightSum(columns);

            //Label column
            TextView tvCaptionX = new TextView(c);
            tvCaptionX.setPadding(0,0,0,0);
            // The label cell is created on every row but is added only when row labels exist.
            if (dd.arRowLabels != null)
            {
                tvCaptionX.setLayoutParams(lpColumn);
                tvCaptionX.setText(dd.arRowLabels.get(i));
                tvCaptionX.setGravity(Gravity.CENTER);
                if (isDashboard) tvCaptionX.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                else tvCaptionX.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                tvCaptionX.setBackground(gd);
                llColumnCaption.addView(tvCaptionX);
            }
            // add all columns
            for (j = 0; j < dd.arValues.get(i).size(); j++)
            {
                TextView tv = new TextView(c);
                tv.setPadding(0,0,0,0);
                tv.setLayoutParams(lpColumn);
                tv.setText(dd.arValues.get(i).get(j));

                // row-based cell colours for this report type
                if (dd.ReportType == 191000)
                {
                    // Each cell gets its own drawable so it can carry its own fill. The fill
                    // depends on the row index: rows 0 to 6 take the first colour, rows 7 and 8
                    // the second, rows 9 and 10 the third, and row 11 onward the fourth. Row 8,
                    // for example, falls in the second band.
                    gd = new GradientDrawable();
                    gd.setStroke(1, Color.argb(255, 220,220,220));
                    if (i < 7)
                        gd.setColor(Color.argb(255, 250,203,176));
                    else if (i < 9)
                        gd.setColor(Color.argb(255, 255,191,63));
                    else if (i < 11)
                        gd.setColor(Color.argb(255, 0,176,92));
                    else
                        gd.setColor(Color.argb(255, 204,204,204));
                }
                tv.setGravity(Gravity.CENTER);
                if (isDashboard) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                else tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                // For other report types every cell shares the single border drawable created
                // above the header.
                tv.setBackground(gd);
                llColumnCaption.addView(tv);
            }

            llMain.addView(llColumnCaption);
        }


        return llMain;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getParliamentV2Table(Context c, ParliamentV2DashData dd)
    {
        // Builds a five-column table with a fixed header and one row per arLabels entry. The cells
        // come from five parallel string arrays indexed by row, and arLabels supplies only the row
        // count.
        int rows, columns;
        rows = dd.arLabels.size();  columns = 5;
        LinearLayout llMain = new LinearLayout(c);
        LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainlp.weight = 1f;
        llMain.setLayoutParams(mainlp);
        llMain.setWeightSum(rows + 1);
        llMain.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lpRow.weight = 1;

        LinearLayout.LayoutParams lpColumnSmall = new LinearLayout.LayoutParams(
                0,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpColumnSmall.setMargins(0, 0, 0, 0);
        lpColumnSmall.weight = 1;

        LinearLayout llCaptionsY = new LinearLayout(c);
        llCaptionsY.setLayoutParams(lpRow);
        llCaptionsY.setOrientation(LinearLayout.HORIZONTAL);
        llCaptionsY.setWeightSum(columns);

        TextView tv = new TextView(c);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Audit Number");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Audit Date");
        tv.setGravity(Gravity.CENTER);
        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Site");
        tv.setGravity(Gravity.CENTER);
        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Question");
        tv.setGravity(Gravity.CENTER);
        llCaptionsY.addView(tv);

        tv = new TextView(c);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        tv.setLayoutParams(lpColumnSmall);
        tv.setText("Comment");
        tv.setGravity(Gravity.CENTER);
        llCaptionsY.addView(tv);

        llMain.addView(llCaptionsY);

        int i;
        // A failure while building, such as an array shorter than arLabels, is printed and the
        // table is returned with the rows finished so far. A row is added to llMain only after all
        // five of its cells, so a row that fails midway is left out.
        try
        {
            for (i = 0; i < dd.arLabels.size(); i++)
            {
                LinearLayout llColumnCaption;
                llColumnCaption = new LinearLayout(c);
                llColumnCaption.setLayoutParams(lpRow);
                llColumnCaption.setOrientation(LinearLayout.HORIZONTAL);
                llColumnCaption.setWeightSum(columns );

                //Label column
                TextView tvCaptionX = new TextView(c);
                tvCaptionX.setLayoutParams(lpColumnSmall);
                // The audit number fills the first column. Unlike the other tables there is no
                // border drawable, so cells are separated only by their equal widths.
                tvCaptionX.setText(dd.arAuditNumber[i]);
                tvCaptionX.setGravity(Gravity.CENTER);
                tvCaptionX.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                llColumnCaption.addView(tvCaptionX);

                // add all columns
                tv = new TextView(c);
                tv.setLayoutParams(lpColumnSmall);
                tv.setText(dd.arAuditDate[i]);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                llColumnCaption.addView(tv);

                tv = new TextView(c);
                tv.setLayoutParams(lpColumnSmall);
                tv.setText(dd.arSite[i]);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                llColumnCaption.addView(tv);

                tv = new TextView(c);
                tv.setLayoutParams(lpColumnSmall);
                tv.setText(dd.arQuestion[i]);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                llColumnCaption.addView(tv);

                tv = new TextView(c);
                tv.setLayoutParams(lpColumnSmall);
                tv.setText(dd.arComment[i]);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
                llColumnCaption.addView(tv);

                llMain.addView(llColumnCaption);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return llMain;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View getXYView(Context c, ArrayList<double[]> values, ArrayList<String> seriesLabels,
                                 ArrayList<String> captions, String name, int axisMax)

    {
// Y values
        int i, j, maxValue;
        // Builds a line chart with one line per values array, labelled by the seriesLabels entry
        // at the same index, over the captions x labels. A positive axisMax fixes the top of the y
        // axis. maxValue, the largest value truncated to int, only decides whether the small-range
        // floor below applies.
        maxValue = 0;
        int xIndex = 0;
        int[] colors;
        // A single series is drawn in ChartColor3. With more series, the first four use
        // ChartColor1 to ChartColor4 and the rest get random opaque colours from the one Random
        // made below.
        if (values.size() == 1)
        {
            colors = new int[]{c.getResources().getColor(R.color.ChartColor3)};
        }
        else
            colors = new int[]{c.getResources().getColor(R.color.ChartColor1), c.getResources().getColor(R.color.ChartColor2),
                    c.getResources().getColor(R.color.ChartColor3), c.getResources().getColor(R.color.ChartColor4)};
        Random r = new Random();
        // captions become the x values, and each entry's xIndex places it against those captions
        // by position.
        LineData data = new LineData(captions);

        for (i = 0; i< values.size(); i++) //foreach series
        {
            ArrayList<Entry> yVals = new ArrayList<>();
            // xIndex restarts at 0 for every series, so it always
            // equals j. Series points line up with captions by position.
            xIndex = 0;
            for (j=0; j<values.get(i).length; j++)
            {
                yVals.add(new Entry((float)values.get(i)[j], xIndex));
                if (maxValue < (int)values.get(i)[j]) maxValue = (int)values.get(i)[j];
                xIndex++;
            }
            // seriesLabels is read at index i, so it needs an entry for every values array.
            LineDataSet lineDataSet = new LineDataSet(yVals, seriesLabels.get(i));
// line thickness and point size
            lineDataSet.setCircleRadius(5);
            // Points can be highlighted on tap, and each point's circle and hole take the line's
            // colour, so the dots look solid.
            lineDataSet.setHighlightEnabled(true);
            int c1;
            if (i < colors.length)
            {
                c1 = colors[i];
                lineDataSet.setCircleColor(c1);
                lineDataSet.setCircleColorHole(c1);
                lineDataSet.setColor(c1);
            }
            else
            {
                c1 = Color.rgb(r.nextInt(256), r.nextInt(256), r.nextInt(256));
                lineDataSet.setCircleColor(c1);
                lineDataSet.setCircleColorHole(c1);
                lineDataSet.setColor(c1);
            }
            // The line width comes from the margin_4 dimension, read with getDimension as a float
            // in pixels.
            lineDataSet.setLineWidth(c.getResources().getDimension(R.dimen.margin_4));
            data.addDataSet(lineDataSet);
        }

        // Point values are hidden on every set, so the value text size set next does not show
        // while values stay off.
        data.setDrawValues(false);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        LineChart chart = new LineChart(c);
        // The right axis is disabled, and its labels, grid and line are also turned off, so only
        // the left axis scales the lines.
        chart.getAxisRight().setEnabled(false);
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(lp);
        chart.setData(data);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.setDescription("");
        chart.getXAxis().setTextSize(Globals.txtSizeDashLabels);
        // A positive axisMax sets the top first. If axisMax and maxValue are both below 4, the top
        // is then set to 4 with five forced labels from 0 to 4, which overrides an axisMax of 1 to
        // 3. With axisMax 0 and a peak of 2.5, the axis runs from 0 to 4. With axisMax 0 and a
        // peak of 12, the top is left to the library.
        if (axisMax > 0)
            chart.getAxisLeft().setAxisMaxValue(axisMax);
        if (axisMax < 4 && maxValue < 4)
        {
            chart.getAxisLeft().setAxisMaxValue(4f);
            chart.getAxisLeft().setLabelCount(5, true);
        }
// widget style
        chart.getAxisLeft().setValueFormatter((value, yAxis) -> String.valueOf((int)value));
        // The y axis starts at 0 whatever the data, so negative values fall below the visible
        // range.
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisLeft().setDrawGridLines(true);
        chart.getAxisLeft().setGridColor(c.getResources().getColor(R.color.Gray));
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().setTextSize(Globals.txtSizeDashLabels);
        chart.setScaleEnabled(false);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        // The lines draw in along x over 2500 ms. Zoom is off, as in the bar charts.
        chart.animateX(2500);
        return chart;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View GetBinsTable(Integer[] binIds, HashMap<Integer, double[]> binsHours)
    {
        // Builds a 24-hour grid: a header row of bin ids, then one row per hour from 0 to 23 with
        // one button per bin. A button is green and opens a dialog when binsHours lists that hour
        // for the bin. Otherwise it is grey and has no click listener.
        LinearLayout llMain = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams mainlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainlp.weight = 1f;
        llMain.setLayoutParams(mainlp);
        // 25 covers the 24 hour rows plus the header row.
        llMain.setWeightSum(25);//hours
        llMain.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lpRow.weight = 1;
        // Every cell shares lpColumn: weight 1, with end and bottom margins of margin_5 that leave
        // gaps between the coloured buttons.
        LinearLayout.LayoutParams lpColumn = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
        lpColumn.setMargins(0, 0, (int)Globals.activity.getResources().getDimension(R.dimen.margin_5),
                (int)Globals.activity.getResources().getDimension(R.dimen.margin_5));
        lpColumn.weight = 1;
        int  i, j;

        LinearLayout llCaptions = new LinearLayout(Globals.activity);
        llCaptions.setLayoutParams(lpRow);
        llCaptions.setOrientation(LinearLayout.HORIZONTAL);
        // Each row holds binIds.length + 1 views, the hour or corner cell plus one per bin.
        llCaptions.setWeightSum(binIds.length + 1);

        TextView tv = new TextView(Globals.activity);
        tv.setLayoutParams(lpColumn);
        tv.setText("");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        llCaptions.addView(tv);
        // Bin ids are printed as plain integers in txtSize, while the hour captions use the
        // dashboard label size.
        for (i = 0; i < binIds.length; i++)
        {
            tv = new TextView(Globals.activity);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
            tv.setLayoutParams(lpColumn);
            tv.setText(binIds[i] + "");
            tv.setGravity(Gravity.CENTER);
            llCaptions.addView(tv);
        }
        llMain.addView(llCaptions);

        // The hours are fixed at 0 to 23 and do not depend on the contents of binsHours.
        for (i = 0; i < 24; i++)
        {
            LinearLayout llColumnCaption;
            llColumnCaption = new LinearLayout(Globals.activity);
            llColumnCaption.setLayoutParams(lpRow);
            llColumnCaption.setOrientation(LinearLayout.HORIZONTAL);
            llColumnCaption.setWeightSum(binIds.length + 1);
            //Captions for Y
            tv = new TextView(Globals.activity);
            tv.setLayoutParams(lpColumn);
            tv.setText(i + "");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
            llColumnCaption.addView(tv);
            // add all columns
            for (j = 0; j < binIds.length; j++)
            {
                ImageButton ib1;
                ib1 = new ImageButton(Globals.activity);
                ib1.setLayoutParams(lpColumn);
                boolean isHourExists = false;
                // Hours are matched by exact double equality, so 9.0 matches row 9 but 9.5 matches
                // no row. A bin missing from binsHours, or with an empty array, stays grey. If the
                // same hour appears twice, the listener is simply set again.
                if (binsHours.containsKey(binIds[j]) && (binsHours.get(binIds[j]).length > 0))
                    for (int k = 0; k < binsHours.get(binIds[j]).length; k++)
                        if (binsHours.get(binIds[j])[k] == i)
                        {
                            ib1.setBackgroundColor(Globals.activity.getResources().getColor(R.color.Green));
                            // The button's tag holds its bin id, set alongside the listener.
                            ib1.setTag(binIds[j]);
                            ib1.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Each tap builds a new dialog from reject_bin_layout. Both
                                    // touching outside and the back key are blocked, so it closes
                                    // through btnDone's dismiss.
                                    final Dialog dialog = new Dialog(Globals.activity, R.style.Dialog);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);
                                    dialog.setContentView(R.layout.reject_bin_layout);
                                    // Two disabled single-line fields that show only their hints
                                    // are inserted at positions 0 and 1 of mainLayout, above
                                    // whatever the layout already holds.
                                    EditText et = new EditText_Ext(Globals.activity);
                                    et.setLines(1);
                                    et.setEnabled(false);
                                    et.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                                    et.setGravity(Gravity.CENTER_HORIZONTAL);
                                    et.setHint(Globals.activity.getString(R.string.RemedialAction));
                                    EditText et2 = new EditText_Ext(Globals.activity);
                                    et2.setLines(1);
                                    et2.setEnabled(false);
                                    et2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                                    et2.setGravity(Gravity.CENTER_HORIZONTAL);
                                    et2.setHint(Globals.activity.getString(R.string.Comment));

                                    LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
                                    mainLayout.addView(et,0);
                                    mainLayout.addView(et2,1);
                                    Button btnDone = (Button) dialog.findViewById(R.id.btnDone);
                                    btnDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);

                                    btnDone.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                }
                            });
                            isHourExists = true;
                        }
                // The grey fill marks hours that no array entry matched.
                if (!isHourExists)
                    ib1.setBackgroundColor(Globals.activity.getResources().getColor(R.color.Gray));
                llColumnCaption.addView(ib1);
            }
            llMain.addView(llColumnCaption);
        }
        return llMain;

    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View GetManagerAudits(int redMan, int yellowMan, int greenMan)
    {
        // Lays out three columns from left to right: green, yellow, then red, each an icon with
        // its count centred beneath. The arguments come in the order red, yellow, green, so
        // greenMan is shown first. With a weight sum of 3 and weight 1 per column, each column
        // takes a share of the row.
        LinearLayout llMain = new LinearLayout(Globals.activity);
        llMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llMain.setOrientation(LinearLayout.HORIZONTAL);
        llMain.setWeightSum(3);
        LinearLayout llRow = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams lpRowImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRowImg.weight = 1;
        llRow.setLayoutParams(lpRowImg);
        llRow.setOrientation(LinearLayout.VERTICAL);
        ImageView iv1 = new ImageView(Globals.activity);
        iv1.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        iv1.setImageResource(R.drawable.manager_green);
        llRow.addView(iv1);
        TextView tvCount = new TextView(Globals.activity);
        tvCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Counts are shown as plain integers.
        tvCount.setText(greenMan + "");
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        llRow.addView(tvCount);
        llMain.addView(llRow);

        llRow = new LinearLayout(Globals.activity);
        lpRowImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRowImg.weight = 1;
        llRow.setLayoutParams(lpRowImg);
        llRow.setOrientation(LinearLayout.VERTICAL);
        iv1 = new ImageView(Globals.activity);
        iv1.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        iv1.setImageResource(R.drawable.managers_yellow);
        llRow.addView(iv1);
        tvCount = new TextView(Globals.activity);
        tvCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tvCount.setText(yellowMan + "");
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        llRow.addView(tvCount);
        llMain.addView(llRow);

        llRow = new LinearLayout(Globals.activity);
        lpRowImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRowImg.weight = 1;
        llRow.setLayoutParams(lpRowImg);
        llRow.setOrientation(LinearLayout.VERTICAL);
        iv1 = new ImageView(Globals.activity);
        iv1.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        iv1.setImageResource(R.drawable.managers_red);
        llRow.addView(iv1);
        tvCount = new TextView(Globals.activity);
        tvCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tvCount.setText(redMan + "");
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDashLabels);
        llRow.addView(tvCount);
        llMain.addView(llRow);
        return llMain;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View GetManagerTotals(int  auditCount, int accountCount, double lowestScore, double highestScore, double averageScore)
    {
        // Stacks four blocks aligned to the end edge: a bold summary line, then the highest,
        // lowest and average scores. Each score block is a bold caption over its value, shown with
        // two decimals and a percent sign in the device's default locale.
        LinearLayout llMain = new LinearLayout(Globals.activity);
        llMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setGravity(Gravity.END);
        LinearLayout llRow = new LinearLayout(Globals.activity);

        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llRow.setLayoutParams(lpRow);
        llRow.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(Globals.activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The trailing newline adds an empty line under the summary, separating it from the score
        // blocks.
        tv.setText(auditCount + " audits across " + accountCount + " accounts" + "\n");
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.END);
        tv.setTextColor(Globals.activity.getResources().getColor(R.color.DarkPurple));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        llRow.addView(tv);
        llMain.addView(llRow);

        llRow = new LinearLayout(Globals.activity);
        lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llRow.setLayoutParams(lpRow);
        llRow.setOrientation(LinearLayout.VERTICAL);
        tv = new TextView(Globals.activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText("Highest Score");
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        llRow.addView(tv);
        tv = new TextView(Globals.activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A highest score of 87.456 shows as 87.46%, with the decimal mark of the default locale.
        tv.setText(String.format("%.2f", highestScore ) + "%");
        tv.setGravity(Gravity.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        llRow.addView(tv);
        llMain.addView(llRow);

        llRow = new LinearLayout(Globals.activity);
        lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llRow.setLayoutParams(lpRow);
        llRow.setOrientation(LinearLayout.VERTICAL);
        tv = new TextView(Globals.activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText("Lowest Score");
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        llRow.addView(tv);
        tv = new TextView(Globals.activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(String.format("%.2f", lowestScore ) + "%");
        tv.setGravity(Gravity.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        llRow.addView(tv);
        llMain.addView(llRow);


        llRow = new LinearLayout(Globals.activity);
        lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llRow.setLayoutParams(lpRow);
        llRow.setOrientation(LinearLayout.VERTICAL);
        tv = new TextView(Globals.activity);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText("Average Score");
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        llRow.addView(tv);
        tv = new TextView(Globals.activity);        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(String.format("%.2f", averageScore ) + "%");
        tv.setGravity(Gravity.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        llRow.addView(tv);
        llMain.addView(llRow);



        return llMain;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View GetManagerBarBottom(ArrayList<String> names, ArrayList<Double> values)
    {
        LinearLayout llMainBOT = new LinearLayout(Globals.activity);
        // Draws one bar per name inside a column 40% of the screen wide, from the last name to the
        // first. Each bar's width is that 40% scaled by value / 100, so values are read as
        // percentages. With Globals.width 1000 and a value of 75, the bar is (int)(1000 * 0.4 * 75
        // / 100) = 300 px. values needs at least names.size() entries.
        llMainBOT.setLayoutParams(new LinearLayout.LayoutParams((int)(Globals.width * 0.4f), LinearLayout.LayoutParams.WRAP_CONTENT));
        llMainBOT.setOrientation(LinearLayout.VERTICAL);
        for (int i = names.size() - 1; i >= 0; i--)
        {
            LinearLayout llRow = new LinearLayout(Globals.activity);
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpRow.setMargins(0,10,0,0);
            llRow.setLayoutParams(lpRow);
            llRow.setOrientation(LinearLayout.VERTICAL);
            // End gravity pulls the bar and its number to the end edge, so the bars grow from that
            // side.
            llRow.setGravity(Gravity.END);
            TextView tvName = new TextView(Globals.activity);
            tvName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvName.setText(names.get(i));
            tvName.setGravity(Gravity.CENTER);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            llRow.addView(tvName);

            LinearLayout llRow2 = new LinearLayout(Globals.activity);
            // The width is cast to int after scaling, so fractional pixels are dropped. 33.3 on a
            // 1000 px screen gives 133 px.
            LinearLayout.LayoutParams lpRow2 = new LinearLayout.LayoutParams((int) (Globals.width * 0.4f * values.get(i) / 100), LinearLayout.LayoutParams.WRAP_CONTENT);
            llRow2.setGravity(Gravity.END);
            llRow2.setLayoutParams(lpRow2);
            llRow2.setOrientation(LinearLayout.VERTICAL);
            llRow2.setBackgroundColor(Globals.activity.getResources().getColor(R.color.DarkPurple));

            TextView tvValue = new TextView(Globals.activity);
            tvValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvValue.setBackgroundColor(Globals.activity.getResources().getColor(R.color.DarkPurple));
            tvValue.setText(String.format("%.2f", values.get(i) ));
            tvValue.setGravity(Gravity.END);
            tvValue.setTextColor(Globals.activity.getResources().getColor(R.color.white));
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            llRow2.addView(tvValue);

            llRow.addView(llRow2);
            llMainBOT.addView(llRow);
        }
        // The list sits in a ScrollView 55% of the screen tall. setFillViewport stretches short
        // content to that height, and makeMyScrollSmart lets the list scroll inside an outer
        // ScrollView.
        ScrollView sv = new ScrollView(Globals.activity);
        sv.addView(llMainBOT);
        sv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (Globals.height * 0.55f)));
        sv.setFillViewport(true);
        makeMyScrollSmart(sv);
        return sv;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View GetManagerBarTop(ArrayList<String> names, ArrayList<Double> values)
    {
        LinearLayout llMainTOP = new LinearLayout(Globals.activity);
        // Same layout as GetManagerBarBottom above, in reverse: names in list order,
        // bars aligned to the start edge in ManPink. Width is 40% of the screen times value / 100.
        llMainTOP.setLayoutParams(new LinearLayout.LayoutParams((int)(Globals.width * 0.4f), LinearLayout.LayoutParams.WRAP_CONTENT));
        llMainTOP.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < names.size(); i++)
        {
            LinearLayout llRow = new LinearLayout(Globals.activity);
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpRow.setMargins(0,10,0,0);
            llRow.setLayoutParams(lpRow);
            llRow.setOrientation(LinearLayout.VERTICAL);
            llRow.setGravity(Gravity.START);
            TextView tvName = new TextView(Globals.activity);
            tvName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvName.setText(names.get(i));
            tvName.setGravity(Gravity.CENTER);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            llRow.addView(tvName);

            LinearLayout llRow2 = new LinearLayout(Globals.activity);
            // A value over 100 makes the bar wider than its 40% column. On a 1000 px screen, 120
            // gives 480 px.
            LinearLayout.LayoutParams lpRow2 = new LinearLayout.LayoutParams((int) (Globals.width * 0.4f * values.get(i) / 100), LinearLayout.LayoutParams.WRAP_CONTENT);
            llRow2.setGravity(Gravity.START);
            llRow2.setLayoutParams(lpRow2);
            llRow2.setOrientation(LinearLayout.VERTICAL);
            llRow2.setBackgroundColor(Globals.activity.getResources().getColor(R.color.ManPink));
            TextView tvValue = new TextView(Globals.activity);
            tvValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvValue.setBackgroundColor(Globals.activity.getResources().getColor(R.color.ManPink));
            tvValue.setText(String.format("%.2f", values.get(i) ));
            tvValue.setGravity(Gravity.START);
            tvValue.setTextColor(Globals.activity.getResources().getColor(R.color.white));
            tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            llRow2.addView(tvValue);
            llRow.addView(llRow2);
            llMainTOP.addView(llRow);
        }
        ScrollView sv = new ScrollView(Globals.activity);
        sv.addView(llMainTOP);
        sv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (Globals.height * 0.55f)));
        sv.setFillViewport(true);
        makeMyScrollSmart(sv);
        return sv;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View GetManagerPie(double below, double needsImp, double Meeting)
    {
        // Builds a three-category pie in which only positive amounts get a slice. Each slice keeps
        // a fixed x index of 0, 1 or 2, and the formatter uses that index to choose the slice's
        // text padding.
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        if (below > 0)
        {
            entries.add(new Entry((float) below, 0));
            labels.add("Below specifications");
        }
        if (needsImp > 0)
        {
            entries.add(new Entry((float) needsImp, 1));
            labels.add("Needs improvement");
        }
        if (Meeting > 0)
        {
            entries.add(new Entry((float) Meeting, 2));
            labels.add("Meeting specifications");
        }
        int i =0;
        // Colours are written in the same order as the entries, so the nth slice gets the nth
        // colour whichever categories are missing. With below 0, needsImp 2 and Meeting 6, the
        // entries are needsImp then Meeting and the colours Yellow then Green. Slot 2 stays 0 and
        // is not reached with only two slices.
        int[] pastelColors =  new int[3];
        if (below > 0)
            pastelColors[i++] = Globals.activity.getResources().getColor(R.color.Red);
        if (needsImp > 0)
            pastelColors[i++] = Globals.activity.getResources().getColor(R.color.Yellow);
        if (Meeting > 0)
            pastelColors[i] = Globals.activity.getResources().getColor(R.color.Green);
        // An empty data set label adds no extra caption beside the category labels in the legend.
        PieDataSet dataset = new PieDataSet(entries, "");
        dataset.setColors(pastelColors);
        dataset.setSliceSpace(3f);
        dataset.setValueFormatter(new ValueFormatter()
        {
            @Override
            public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler)
            {

                // Values reach the formatter as percentages of the total because
                // setUsePercentValues is on, so 2 and 6 show as 25.00 % and 75.00 %. Slice 0's
                // text is pushed down two lines and followed by spaces, and slice 1's text is led
                // by tabs and spaces, moving both labels from their default spot. Slice 2 gets
                // plain text, and a zero value prints nothing.
                if (v==0) return "";
                String sValue = "";
                if (entry.getXIndex() == 0) sValue = String.format(Locale.US, "\r\n\r\n%.2f", v )+ " %         ";
                else if (entry.getXIndex() == 1) sValue = String.format(Locale.US, "\t\t             %.2f", v )+ " %";
                else if (entry.getXIndex() == 2) sValue = String.format(Locale.US, "%.2f", v )+ " %";
                return sValue;
            }
        });

        // As in getPieView, a zero hole and transparent circle give a solid pie, and slice text is
        // off so the categories appear in the legend.
        PieChart chart = new PieChart(Globals.activity);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chart.setHoleRadius(0f);
        chart.setCenterTextRadiusPercent(0f);
        chart.setTransparentCircleRadius(0f);
        chart.setUsePercentValues(true);
        chart.setHoleColor(Color.TRANSPARENT);
        chart.setDescription("");
        chart.setDrawSliceText(false);
        PieData data = new PieData(labels, dataset);
        data.setValueTextSize(Globals.txtSizeDashLabels);
        chart.setData(data);
        chart.getLegend().setEnabled(true);
        chart.getLegend().setWordWrapEnabled(true);
        chart.getLegend().setTextSize(Globals.txtSizeDash);
        chart.invalidate();
        // The pie animates over 2000 ms on x and 4000 ms on y.
        chart.animateXY(2000, 4000);
        return chart;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static View GetManagerMainIssues(String[] arrIssues)
    {
        // Lists each issue as a bold, fully underlined line, numbered from 1 in array order,
        // inside a vertical layout that wraps its content height.
        LinearLayout llMainAllIssues = new LinearLayout(Globals.activity);//main linear layout with all issues
        llMainAllIssues.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llMainAllIssues.setOrientation(LinearLayout.VERTICAL);
        llMainAllIssues.setGravity(Gravity.START);

        for (int i = 0; i < arrIssues.length; i++)
        {
            LinearLayout llRow = new LinearLayout(Globals.activity);
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpRow.setMargins(5,15,0,0);
            llRow.setLayoutParams(lpRow);
            llRow.setOrientation(LinearLayout.VERTICAL);
            TextView tvIssue = new TextView(Globals.activity);
            tvIssue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The number comes from i + 1, so the second entry is shown as Issue 2 followed by a
            // dash and its text.
            final SpannableString content = new SpannableString("Issue " + (i + 1) + " - " + arrIssues[i]);
            // The underline span covers the whole string, from 0 to its length, with no span
            // flags.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tvIssue.setText(content);
            tvIssue.setTypeface(null, Typeface.BOLD);
            tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);

            llRow.addView(tvIssue);
            llMainAllIssues.addView(llRow);
        }

        return llMainAllIssues;
    }



    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    private static void makeMyScrollSmart(ScrollView sv)
    {
        // On touch down, the ScrollView's ScrollView ancestors are told not to intercept, so a
        // vertical drag scrolls this inner view rather than the outer one. On up or cancel,
        // interception is allowed again. Returning false leaves the event to the ScrollView's own
        // handling, so its scrolling still works.
        sv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    requestDisallowParentInterceptTouchEvent(view, true);
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    requestDisallowParentInterceptTouchEvent(view, false);
                }
                return false;
            }
        });
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    private static void requestDisallowParentInterceptTouchEvent(View myView, Boolean disallowIntercept)
    {
        // Walks up from myView through each parent that is a View and sets the flag on every
        // ScrollView found. The walk stops at the first parent that is not a View, and myView
        // itself is not checked, only its ancestors.
        View myParent = myView;
        while (myParent.getParent() != null && myParent.getParent() instanceof View)
        {
            if (myParent.getParent() instanceof ScrollView)
                myParent.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
            // The cast is sound because the loop condition has just confirmed that this parent is
            // a View.
            myParent = (View)myParent.getParent();
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

    public static int GetNumberByMonth(String name)
    {
        // Returns the month (1 to 12) whose localized name equals name exactly, the inverse of
        // Globals.GetMonthByNumber. An unmatched name returns 0. A null name throws.
        int month = 0;
        // compareTo returning 0 means exact, case-sensitive equality, so a label that differs in
        // case or spacing falls through and 0 is returned.
        if (name.compareTo(Globals.activity.getString(R.string.Month1)) == 0)month = 1;
        else if (name.compareTo(Globals.activity.getString(R.string.Month2)) == 0)month = 2;
        else if (name.compareTo(Globals.activity.getString(R.string.Month3))== 0)month = 3;
        else if (name.compareTo(Globals.activity.getString(R.string.Month4)) == 0)month = 4;
        else if (name.compareTo(Globals.activity.getString(R.string.Month5))== 0)month = 5;
        else if (name.compareTo(Globals.activity.getString(R.string.Month6))== 0)month = 6;
        else if (name.compareTo(Globals.activity.getString(R.string.Month7))== 0)month = 7;
        else if (name.compareTo(Globals.activity.getString(R.string.Month8))== 0)month = 8;
        else if (name.compareTo(Globals.activity.getString(R.string.Month9))== 0)month = 9;
        else if (name.compareTo(Globals.activity.getString(R.string.Month10))== 0)month = 10;
        else if (name.compareTo(Globals.activity.getString(R.string.Month11))== 0)month = 11;
        else if (name.compareTo(Globals.activity.getString(R.string.Month12))== 0)month = 12;
        return month;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------

}
