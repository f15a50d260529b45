/*
 * Edit text that drops its focus when the back key is released while the soft keyboard still
 * receives key events first. The event then goes on to the normal pre-keyboard handling, so the
 * keyboard can still react to it.
 */
package com.dsi.q3check.custom.GUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditText_Ext extends AppCompatEditText{
	
	public EditText_Ext(Context context) {
        super(context);
    }

    public EditText_Ext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText_Ext(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
    	if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) 
    	{
    		clearFocus();
       }
       return super.onKeyPreIme(keyCode, event);
    }
}
