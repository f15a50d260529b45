/*
 * Adds no behaviour to the appcompat auto-complete text view. Each of its three constructors
 * passes its arguments straight to the matching superclass constructor.
 */
package com.dsi.q3check.custom.GUI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context) {
        super(context);
    }
}
