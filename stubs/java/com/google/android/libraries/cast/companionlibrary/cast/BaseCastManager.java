// Stand-in for the Cast Companion Library's BaseCastManager. There is no cast device here: no route
// is ever available and nothing is ever connected.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseCastManager {
    protected static final String TAG = "CastManager";

    protected final Context _context;
    protected final CastConfiguration _configuration;
    private int _uiCounter;

    protected BaseCastManager(Context context, CastConfiguration configuration) {
        _context = context.getApplicationContext();
        _configuration = configuration;
    }

    /** Play services are taken as present. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }

    /** Returns the menu item with the given id; its action provider comes from the menu resource. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }

    public boolean isAnyRouteAvailable() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    /** Route discovery would run while a UI is visible; the count is kept for that. */
    public void incrementUiCounter() {
        _uiCounter++;
    }

    public void decrementUiCounter() {
        if (_uiCounter > 0) {
            _uiCounter--;
        }
    }

    /** No session was ever saved, so there is nothing to reconnect. */
    public void reconnectSessionIfPossible() {
        Log.d(TAG, "reconnectSessionIfPossible: no cast device for " + _configuration.getApplicationId());
    }
}
