/*
 * Tints the cast button of a media route action provider; setColor and onCreateActionView may come
 * in either order, because each one applies the tint once both a button and a non-zero colour
 * exist.
 */
package com.quavaren.wallaby.cast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.app.MediaRouteActionProvider;
import android.view.View;
import android.widget.ImageButton;

/**
 * Cast button whose icon takes the toolbar's colour. A colour of 0 leaves the icon as it is.
 */
public class ColorableMediaRouteActionProvider extends MediaRouteActionProvider {
    private int _color;
    private ImageButton _button;

    public ColorableMediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setColor(int color) {
        _color = color;
        applyColor();
    }

    @Override
    public View onCreateActionView() {
        // The cast throws ClassCastException if the superclass's view is not an ImageButton.
        _button = (ImageButton) super.onCreateActionView();
        applyColor();
        return _button;
    }

    private void applyColor() {
        if (_button != null && _color != 0) {
            // SRC_IN keeps the icon's shape and replaces its colours with the given one.
            _button.setColorFilter(_color, PorterDuff.Mode.SRC_IN);
        }
    }
}
