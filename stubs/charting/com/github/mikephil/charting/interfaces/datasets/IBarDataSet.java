// Stands in for the chart library's IBarDataSet, the type BarData holds its data sets as. The stand-in charts
// draw plainly on a Canvas; BarDataSet is the only implementation.
package com.github.mikephil.charting.interfaces.datasets;

/**
 * Declares no methods, unlike the library's IBarDataSet.
 */
public interface IBarDataSet
{
}
