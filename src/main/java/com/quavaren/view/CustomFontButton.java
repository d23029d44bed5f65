/*
 * A Button that replaces whatever typeface is set with fonts from the app's assets, chosen by
 * style. Each setTypeface(Typeface, int) call first lets the base class apply the request, then
 * reads back the resulting style and swaps in the matching asset font. Subclasses give the normal
 * font path and may give bold, italic and bold-italic paths; a missing one falls back to the
 * normal font. Loaded fonts are cached per subclass in the static map, so each style's asset is
 * read once per class.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

public abstract class CustomFontButton extends Button
{
	protected CustomFontButton(Context context)
	{
		super(context);
	}

	protected CustomFontButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Indexed by Typeface style: NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3. One array for each
	 * subclass, so every instance of a subclass reuses the first typeface it loaded for each style.
	 */
	private static final Map<Class<?>, Typeface[]> _typefacesByClass = new HashMap<>();
	/**
	 * This instance's reference to its class's shared array, refreshed on each initialize call.
	 */
	private Typeface[] _typefaces;

	@Override
	public void setTypeface(Typeface tf, int style)
	{
		// The base call runs first so getTypeface reflects the requested style when it is read
		// back.
		super.setTypeface(tf, style);
		initializeCustomFontButton();
	}

	private void initializeCustomFontButton()
	{
		// In a layout editor the base typeface is kept and no asset is loaded.
		if (!isInEditMode())
		{
			Typeface rawTypeface = getTypeface();
			// A null typeface counts as NORMAL.
			int style = rawTypeface == null ? Typeface.NORMAL : rawTypeface.getStyle();
			// Looked up here, not in a field initializer: the first call comes from the base constructor.
			_typefaces = _typefacesByClass.get(getClass());
			if (_typefaces == null)
				_typefacesByClass.put(getClass(), _typefaces = new Typeface[] { null, null, null, null });

			switch (style)
			{
				default:
					// Covers NORMAL and any unlisted style: the normal font is applied and the
					// requested style passed on.
					super.setTypeface(getNormalTypeface(), style);
					break;

				case Typeface.BOLD:
					if (_typefaces[Typeface.BOLD] == null)
					{
						String fontPathName = getBoldFontPathName();
						// With no bold path the normal font is cached in the bold slot, so later
						// bold requests skip this lookup.
						_typefaces[Typeface.BOLD] = fontPathName != null
								? Typeface.createFromAsset(getContext().getAssets(), fontPathName)
								: getNormalTypeface();
					}
					// The super call bypasses this override, so applying the font does not
					// recurse.
					super.setTypeface(_typefaces[Typeface.BOLD], Typeface.BOLD);
					break;

				case Typeface.ITALIC:
					if (_typefaces[Typeface.ITALIC] == null)
					{
						String fontPathName = getItalicFontPathName();
						_typefaces[Typeface.ITALIC] = fontPathName != null
								? Typeface.createFromAsset(getContext().getAssets(), fontPathName)
								: getNormalTypeface();
					}
					super.setTypeface(_typefaces[Typeface.ITALIC], Typeface.ITALIC);
					break;

				case Typeface.BOLD_ITALIC:
					if (_typefaces[Typeface.BOLD_ITALIC] == null)
					{
						String fontPathName = getBoldItalicFontPathName();
						_typefaces[Typeface.BOLD_ITALIC] = fontPathName != null
								? Typeface.createFromAsset(getContext().getAssets(), fontPathName)
								: getNormalTypeface();
					}
					super.setTypeface(_typefaces[Typeface.BOLD_ITALIC], Typeface.BOLD_ITALIC);
					break;
			}
		}
	}

	private Typeface getNormalTypeface()
	{
		if (_typefaces[Typeface.NORMAL] == null)
			_typefaces[Typeface.NORMAL] = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
		return _typefaces[Typeface.NORMAL];
	}

	/**
	 * Must name an existing asset; it is loaded on the first request that needs the normal font.
	 */
	protected abstract String getFontPathName();

	protected String getBoldFontPathName()
	{
		return null;
	}

	protected String getItalicFontPathName()
	{
		return null;
	}

	protected String getBoldItalicFontPathName()
	{
		return null;
	}
}
