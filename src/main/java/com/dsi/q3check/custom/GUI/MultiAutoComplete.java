/*
 * Multi-value auto-complete field that filters suggestions against its whole current text as soon
 * as it gains focus, even when the text is empty. It also tells the activity through SetMarkView
 * whether it has focus.
 */
package com.dsi.q3check.custom.GUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.dsi.q3check.Globals;

public class MultiAutoComplete extends MultiAutoCompleteTextView {

    public MultiAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiAutoComplete(Context context) {
        super(context);

    }

    public MultiAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
         super.onFocusChanged(focused, direction, previouslyFocusedRect);
         if (focused) {
             performFiltering(getText(), 0);
         }
         if (focused)
 		{
 			Globals.activity.SetMarkView(false);
 		}
 		else
 		{
 			Globals.activity.SetMarkView(true);
 		}
    }
    
    /**
     * Returning true lets filtering run for any text length, including empty text, so the
     * filtering started on focus can show suggestions.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
