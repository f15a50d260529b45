// Stands in for the chart library's ViewPortHandler, only as the type of a ValueFormatter parameter. The
// stand-in charts draw plainly on a Canvas and keep no view port, so they pass null for it.
package com.github.mikephil.charting.utils;

public class ViewPortHandler
{
}
