package com.raltetra.fyngeez;

import android.view.MotionEvent;
import android.view.View;

/**
 * Prevents touches from reaching child views
 */
public class ThemeTouchBlocker implements View.OnTouchListener
{
	private boolean blocking = true;

	/**
	 * Returning true consumes every touch, so the view never reacts until dismiss() is called.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return blocking;
	}

	public boolean isTouchable()
	{
		return !blocking;
	}

	/** Stops blocking touches. */
	public void dismiss()
	{
		blocking = false;
	}
}
