/*
 * Extends SwitchCompat so its thumb can be tinted with a highlight color while checked;
 * setThumbHighlightColor and setChecked both rerun the tint update, so the tint follows every
 * change of color or state.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

public class ColorableSwitch extends SwitchCompat
{
	public ColorableSwitch(Context context)
	{
		super(context);
	}

	public ColorableSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ColorableSwitch(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Null means no tint is managed and the thumb keeps its own colors.
	 */
	private Integer _highlightColor;
	private boolean _mutated = false;

	public void setThumbHighlightColor(Integer highlightColor)
	{
		_highlightColor = highlightColor;
		onStateChanged();
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		onStateChanged();
	}

	private void onStateChanged()
	{
		if (_highlightColor != null)
		{
			Drawable thumb = getThumbDrawable();

			if (!_mutated)
			{
				// mutate gives this switch its own drawable state, so the filter doesn't recolor
				// other views sharing the same thumb; once per instance is enough.
				thumb.mutate();
				_mutated = true;
			}

			// MULTIPLY scales the thumb's pixels by the color; unchecked clears the filter.
			if (isChecked())
				thumb.setColorFilter(_highlightColor, PorterDuff.Mode.MULTIPLY);
			else
				thumb.setColorFilter(null);
		}
	}
}
