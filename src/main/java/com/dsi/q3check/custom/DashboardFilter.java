/*
 * Holds one dashboard dropdown's entries and its chosen index, and turns that index into the value
 * posted to the server. Entries come from either a plain list or a two-way map. A map also keeps
 * its keys, and those keys then take precedence over every other way of deriving the value.
 * GetFilterValue checks the index range first, so an empty list or an unset choice yields null and
 * never throws.
 */
package com.dsi.q3check.custom;

import com.dsi.q3check.ServerManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One dashboard filter: the values shown in its dropdown and the one chosen (nSelectedIndex),
 * posted as GetFilterNamer()=GetFilterValue(). A plain data object, built off the UI thread.
 *
 * The posted value of entry i is: i + nBaseValue for a numeric filter (months from 1, years from
 * 2014); the map key for values set from a map; the entry's text for a string-valued list;
 * otherwise the index i.
 */
public class DashboardFilter implements Serializable {

    public String strFilterName;
    public String strLabel;
    public ArrayList<String> arValues = new ArrayList<>();
    public int nSelectedIndex = 0;
    public boolean isStringValueType = false;
    public boolean bAlwaysPresent = false;
    /**
     * Filters set back to their first entry when this one changes.
     */
    public ArrayList<String> arFiltersToReset = new ArrayList<>();

    private boolean bNumeric;
    private int nBaseValue;
    /**
     * Null when the entries came from a plain list. Otherwise it matches arValues by position, so
     * key i is posted for entry i.
     */
    private ArrayList<Integer> arKeys = null;

    public DashboardFilter(ServerManager srv, String name, String label, boolean bNumeric, int nBaseValue) {
        this.strFilterName = name;
        this.strLabel = label;
        this.bNumeric = bNumeric;
        this.nBaseValue = nBaseValue;
    }

    /**
     * Clearing arKeys here means a filter once filled from a map goes back to numeric, text or
     * index values.
     */
    public void SetValues(List<String> values) {
        arValues = new ArrayList<>(values);
        arKeys = null;
    }

    public void SetValues(TwoWayHashmap<Integer, String> values) {
        arValues = new ArrayList<>(values.values());
        arKeys = new ArrayList<>(values.keySet());
    }

    /**
     * There is no range check here. An index outside arValues only shows later, when
     * GetFilterValue returns null.
     */
    public void SetDefaultSelected(int index) {
        nSelectedIndex = index;
    }

    public String GetFilterNamer() {
        return strFilterName;
    }

    /**
     * The posted value of the chosen entry, or null when no entry is chosen.
     */
    public String GetFilterValue() {
        // The checks run in this order: keys, then numeric, then text, then the bare index. For
        // example, a numeric year filter with nBaseValue 2014 and index 2 posts "2016", while the
        // same index with keys [5, 9, 12] posts "12".
        if (nSelectedIndex < 0 || nSelectedIndex >= arValues.size())
            return null;
        if (arKeys != null)
            return "" + arKeys.get(nSelectedIndex);
        if (bNumeric)
            return "" + (nSelectedIndex + nBaseValue);
        if (isStringValueType)
            return arValues.get(nSelectedIndex);
        return "" + nSelectedIndex;
    }
}
