package com.raltetra.fyngeez;

import android.view.MotionEvent;
import android.view.View;

/**
 * Prevents touches from reaching child views
 */
public class ThemeTouchBlocker implements View.OnTouchListener
{
	/**
	 * Returning true consumes every touch, so the view never reacts.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return true;
	}

	public boolean isTouchable()
	{
		throw null;
	}
}
