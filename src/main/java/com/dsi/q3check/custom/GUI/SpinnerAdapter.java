/*
 * Wraps ArrayAdapter so that each spinner row, both the closed view and the open dropdown rows,
 * gets the app-wide text size once the base class has built or reused the row. Only TextView rows
 * are resized. When Globals.txtSize is zero or less, the layout's own size stays in place.
 */
package com.dsi.q3check.custom.GUI;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dsi.q3check.Globals;

import java.util.List;

/**
 * The app's dropdown adapter: its items use the app's text size, Globals.txtSize, like the labels
 * beside them.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    public SpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return SetTextSize(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return SetTextSize(super.getDropDownView(position, convertView, parent));
    }

    /**
     * A reused convertView is resized again each time, so a changed Globals.txtSize shows on the
     * next bind.
     */
    private View SetTextSize(View view) {
        if (view instanceof TextView && Globals.txtSize > 0)
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        return view;
    }
}
