// Stands in for the chart library's Highlight, handed to OnChartValueSelectedListener on a tap. The stand-in
// charts draw plainly on a Canvas; the tapped entry and data set index go to the listener directly.
package com.github.mikephil.charting.highlight;

/**
 * Empty, unlike the library's Highlight, which holds the tapped x index and data set index.
 */
public class Highlight
{
}
