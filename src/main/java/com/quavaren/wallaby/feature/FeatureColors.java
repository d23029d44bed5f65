/*
 * Holds the colour theme of a feature, read from a JSON settings object and passed between Android
 * components as a Parcelable. The JSON constructor fills each colour with a parsed hex value or a
 * fixed default. The button text colours become a ColorStateList only when a normal colour is
 * given. The Parcel constructor and writeToParcel must keep the same field order, using
 * writeInteger and readInteger to carry possibly null Integers. Static helpers build state-list
 * colours and drawables, translucent hint and border tints, and inset divider drawables from these
 * colours.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.StateSet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

public class FeatureColors implements Parcelable {
	private static final String TAG = FeatureColors.class.getSimpleName();

	public enum ImagePosition {
		NONE, LEFT, RIGHT
	}

	private final Integer _foreground;
	private final Integer _background;
	private final Boolean _isLight;
	private final Integer _highlight;
	private final Integer _header;
	private final Integer _headerButtons;
	private final Integer _buttonNormal;
	private final Integer _buttonPressed;
	private final Integer _buttonSelected;
	private final Integer _buttonDisabled;
	private final ColorStateList _buttonText;

	/**
	 * Built on the first call to getButtonBackgroundDrawable and cached. It is not written to the
	 * Parcel, so an unparcelled instance rebuilds it on demand.
	 */
	private StateListDrawable _buttonBackgroundDrawable;

	/**
	 * Unboxes a nullable colour: null with default Color.WHITE gives Color.WHITE, and a set colour
	 * is returned as is.
	 */
	public static int getColorOrDefault(Integer color, int defaultColor) {
		return color != null ? color : defaultColor;
	}

	public FeatureColors(final JsonObject object) {
		_foreground = parseColor("section_text", object, Color.BLACK);
		_background = parseColor("section_color", object, Color.WHITE);
		// A missing section_light counts as light; when present, its JSON value is read as a
		// boolean.
		_isLight = !object.has("section_light") || object.get("section_light").getAsBoolean();

		_highlight = parseColor("highlight_color", object, Color.BLACK);
		_header = parseColor("section_header", object, Color.WHITE);
		_headerButtons = parseColor("section_header_buttons", object, Color.BLACK);

		_buttonNormal = parseColor("button_normal", object, Color.BLACK);
		_buttonPressed = parseColor("button_pressed", object, Color.BLACK);
		_buttonSelected = parseColor("button_selected", object, Color.BLACK);
		_buttonDisabled = parseColor("button_disabled", object, Color.BLACK);
		// Unlike the other colours this has no default, and it stays null when button_text_normal
		// is absent or invalid.
		_buttonText = getColorStateList("button_text_", object);
	}

	private FeatureColors(final Parcel parcel) {
		_foreground = readInteger(parcel);
		_background = readInteger(parcel);
		// Read back from the int flag that writeToParcel writes; any non-zero value is true.
		_isLight = parcel.readInt() != 0;

		_highlight = readInteger(parcel);
		_header = readInteger(parcel);
		_headerButtons = readInteger(parcel);

		_buttonNormal = readInteger(parcel);
		_buttonPressed = readInteger(parcel);
		_buttonSelected = readInteger(parcel);
		_buttonDisabled = readInteger(parcel);
		// Must stay last, matching the write order in writeToParcel.
		_buttonText = parcel.readParcelable(ColorStateList.class.getClassLoader());
	}

	public Integer getForeground() {
		return _foreground;
	}

	public Integer getBackground() {
		return _background;
	}

	public Integer getHighlight() {
		return _highlight;
	}

	public Integer getHeader() {
		return _header;
	}

	public Integer getButtonNormal() {
		return _buttonNormal;
	}

	public Integer getButtonPressed() {
		return _buttonPressed;
	}

	public Integer getButtonSelected() {
		return _buttonSelected;
	}

	public Integer getButtonDisabled() {
		return _buttonDisabled;
	}

	public ColorStateList getButtonText() {
		return _buttonText;
	}

	/**
	 * Returns null when no normal button colour is set. StateListDrawable uses the first state
	 * that matches, so the disabled colour is added before pressed and selected, and the WILD_CARD
	 * normal colour comes last as the fallback. A button that is both pressed and disabled
	 * therefore shows the disabled colour.
	 */
	public StateListDrawable getButtonBackgroundDrawable() {
		if (_buttonBackgroundDrawable == null) {
			if (_buttonNormal == null) {
				return null;
			}
			StateListDrawable buttonBackground = new StateListDrawable();
			if (_buttonDisabled != null) {
				buttonBackground.addState(new int[] {-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
			}
			if (_buttonPressed != null) {
				buttonBackground.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
			}
			if (_buttonSelected != null) {
				buttonBackground.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));
			}
			buttonBackground.addState(StateSet.WILD_CARD, new ColorDrawable(_buttonNormal));
			_buttonBackgroundDrawable = buttonBackground;
		}

		// Each call returns a new drawable from the cached constant state, so every view gets its
		// own instance while sharing the colour data.
		return (StateListDrawable) _buttonBackgroundDrawable.getConstantState().newDrawable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags) {
		writeInteger(_foreground, parcel);
		writeInteger(_background, parcel);
		// Written as 1 or 0; the Parcel constructor reads it back in this same position.
		parcel.writeInt(_isLight ? 1 : 0);

		writeInteger(_highlight, parcel);
		writeInteger(_header, parcel);
		writeInteger(_headerButtons, parcel);

		writeInteger(_buttonNormal, parcel);
		writeInteger(_buttonPressed, parcel);
		writeInteger(_buttonSelected, parcel);
		writeInteger(_buttonDisabled, parcel);
		parcel.writeParcelable(_buttonText, flags);
	}

	/**
	 * Prefixes '#' to the stored text, so the JSON holds bare hex: FF8800 becomes 0xFFFF8800. A
	 * missing key, or a value that Color.parseColor rejects, leaves defaultValue.
	 */
	private static Integer parseColor(final String settingName, final JsonObject object, final int defaultValue) {
		Integer color = defaultValue;
		final String colorText = getString(settingName, object);
		if (colorText != null) {
			try {
				color = Color.parseColor('#' + colorText);
			}
			catch (final IllegalArgumentException ignored) {
				Log.w(TAG, "Invalid color: " + colorText);
			}
		}
		return color;
	}

	/**
	 * ColorStateList picks the first matching state set, so the empty set, which matches every
	 * state, goes last as the default.
	 */
	public static ColorStateList createColorStateList(final int defaultColor, final int disabledColor, final int pressedColor, final int selectedColor) {
		final int[][] states = new int[4][];
		final int[] colors = new int[4];

		states[0] = new int[]{-android.R.attr.state_enabled};
		colors[0] = disabledColor;

		states[1] = new int[]{android.R.attr.state_pressed};
		colors[1] = pressedColor;

		states[2] = new int[]{android.R.attr.state_selected};
		colors[2] = selectedColor;

		states[3] = new int[0];
		colors[3] = defaultColor;

		return new ColorStateList(states, colors);
	}

	/**
	 * Keeps the RGB of foreground with alpha 85 of 255, about one third opaque; for example
	 * 0xFF336699 becomes 0x55336699.
	 */
	public static int createHintColor(final int foreground) {
		return Color.argb(85, Color.red(foreground), Color.green(foreground), Color.blue(foreground));
	}

	/**
	 * Works like createHintColor but uses alpha 26, about 10% opaque: 0xFF336699 becomes
	 * 0x1A336699.
	 */
	public static int createBorderColor(final int foreground) {
		return Color.argb(26, Color.red(foreground), Color.green(foreground), Color.blue(foreground));
	}

	/**
	 * Builds a divider in the border colour, inset horizontally by
	 * list_divider_horizontal_padding. NONE insets both sides, LEFT insets only the right, and
	 * RIGHT insets only the left.
	 */
	public static Drawable createDividerDrawable(final Resources resources, final int foregroundColor, final ImagePosition imagePosition) {
		final Drawable dividerDrawable;

		final ColorDrawable inner = new ColorDrawable(createBorderColor(foregroundColor));

		final int padding = resources.getDimensionPixelSize(R.dimen.list_divider_horizontal_padding);

		switch (imagePosition) {
		case NONE:
		default:
			dividerDrawable = new InsetDrawable(inner, padding, 0, padding, 0);
			break;
		case LEFT:
			dividerDrawable = new InsetDrawable(inner, 0, 0, padding, 0);
			break;
		case RIGHT:
			dividerDrawable = new InsetDrawable(inner, padding, 0, 0, 0);
			break;
		}

		return dividerDrawable;
	}

	/**
	 * Returns null if "<prefix>normal" is missing or invalid. Optional disabled, pressed and
	 * selected colours are each added only when they parse. null marks a colour as not set.
	 */
	private static ColorStateList getColorStateList(final String prefix, final JsonObject object) {
		Integer colorNormal;
		Integer colorDisabled = null;
		Integer colorPressed = null;
		Integer colorSelected = null;
		int numColors = 0;

		String colorText = getString(prefix + "normal", object);
		if (colorText == null) {
			return null;
		}
		else {
			try {
				colorNormal = Color.parseColor('#' + colorText);
			}
			catch (final IllegalArgumentException ignored) {
				Log.e(TAG, "Invalid normal color: " + colorText);
				return null;
			}

			++numColors;
		}

		colorText = getString(prefix + "disabled", object);
		if (colorText != null) {
			try {
				colorDisabled = Color.parseColor('#' + colorText);
				++numColors;
			}
			catch (final IllegalArgumentException ignored) {
				Log.w(TAG, "Invalid color: " + colorText);
			}
		}

		colorText = getString(prefix + "pressed", object);
		if (colorText != null) {
			try {
				colorPressed = Color.parseColor('#' + colorText);
				++numColors;
			}
			catch (final IllegalArgumentException ignored) {
				Log.w(TAG, "Invalid color: " + colorText);
			}
		}

		colorText = getString(prefix + "selected", object);
		if (colorText != null) {
			try {
				colorSelected = Color.parseColor('#' + colorText);
				++numColors;
			}
			catch (final IllegalArgumentException ignored) {
				Log.w(TAG, "Invalid color: " + colorText);
			}
		}

		// numColors counts only the colours that parsed, so these arrays have no empty slots. For
		// example, valid normal and pressed colours give two entries: {pressed}, then the empty
		// default set.
		final int[][] states = new int[numColors][];
		final int[] colors = new int[numColors];
		int colorIndex = 0;

		// Order matters as in createColorStateList: disabled, pressed and selected go before the
		// catch-all normal entry.
		if (colorDisabled != null) {
			states[colorIndex] = new int[]{-android.R.attr.state_enabled};
			colors[colorIndex] = colorDisabled;
			++colorIndex;
		}

		if (colorPressed != null) {
			states[colorIndex] = new int[]{android.R.attr.state_pressed};
			colors[colorIndex] = colorPressed;
			++colorIndex;
		}

		if (colorSelected != null) {
			states[colorIndex] = new int[]{android.R.attr.state_selected};
			colors[colorIndex] = colorSelected;
			++colorIndex;
		}

		if (colorNormal != null) {
			states[colorIndex] = new int[0];
			colors[colorIndex] = colorNormal;
			++colorIndex;
		}

		return new ColorStateList(states, colors);
	}

	/**
	 * Returns null when the key is absent, which every caller treats as not set.
	 */
	private static String getString(final String key, final JsonObject object) {
		String value = null;

		final JsonElement element = object.get(key);
		if (element != null) {
			value = element.getAsString();
		}

		return value;
	}

	/**
	 * Writes a presence flag before the value, so null takes one int and a colour takes two;
	 * 0xFF000000 is written as 1, then -16777216.
	 */
	private static void writeInteger(final Integer value, final Parcel parcel) {
		if (value == null) {
			parcel.writeInt(0);
		}
		else {
			parcel.writeInt(1);
			parcel.writeInt(value);
		}
	}

	private static Integer readInteger(final Parcel parcel) {
		// Java evaluates the condition first, so the flag is read before the value, matching
		// writeInteger.
		return parcel.readInt() != 0 ? parcel.readInt() : null;
	}

	/**
	 * Rebuilds an instance through the private Parcel constructor.
	 */
	public static final Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
		@Override
		public FeatureColors[] newArray(final int size) {
			return new FeatureColors[size];
		}

		@Override
		public FeatureColors createFromParcel(final Parcel parcel) {
			return new FeatureColors(parcel);
		}
	};
}
