/*
 * An image button whose image is recolored by state from a feature color scheme. setColors builds
 * a color state list once; each later drawable state change picks the matching color and applies
 * it as a color filter.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.quavaren.wallaby.feature.FeatureColors;

public class ColorableImageButton extends AppCompatImageButton
{
	public ColorableImageButton(Context context)
	{
		super(context);
	}

	public ColorableImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ColorableImageButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Null until setColors is called; until then the image keeps its own colors.
	 */
	private ColorStateList _tint;

	/**
	 * Tints the image by state: the foreground normally, the highlight when pressed or selected, a
	 * faded foreground when disabled.
	 */
	public void setColors(FeatureColors colors)
	{
		int foreground = colors.getForeground();
		int highlight = colors.getHighlight();
		_tint = FeatureColors.createColorStateList(foreground, FeatureColors.createHintColor(foreground), highlight, highlight);
		// Applies the color for the current state at once instead of waiting for the next state
		// change.
		onStateChanged();
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		onStateChanged();
	}

	private void onStateChanged()
	{
		// drawableStateChanged can run from the superclass constructor before setColors, hence the
		// null check; SRC_IN paints the chosen color over the image's shape and keeps its
		// transparency.
		if (_tint != null)
			setColorFilter(_tint.getColorForState(getDrawableState(), _tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
	}
}
