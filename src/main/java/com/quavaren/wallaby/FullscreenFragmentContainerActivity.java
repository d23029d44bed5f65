/*
 * Variant of the fragment host with no toolbar, analytics or cast support: on a fresh start it
 * builds the fragment named in the intent by reflection and fills the window with it, and it lends
 * hosted fragments a Volley request queue and image loader created on demand.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.volley.VolleyProvider;

/**
 * A base activity wrapper for a fragment, using no action bar.
 */
public class FullscreenFragmentContainerActivity extends FragmentActivity implements VolleyProvider {
    private RequestQueue _requestQueue;
    private CacheImageLoader _imageLoader;

    public static Intent createIntent(Context context, String fragmentClassName, Bundle args) {
        Intent intent = new Intent(context, FullscreenFragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClassName);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeVolley();

        // On restore the fragment manager recreates the fragment itself, so one is built only on a
        // fresh start.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (!intent.hasExtra("com.quavaren.wallaby.fragmentClass")) {
                throw new RuntimeException("Missing fragment class name.");
            }

            try {
                // asSubclass throws ClassCastException when the named class is not a Fragment;
                // that exception is not caught below.
                Class<? extends Fragment> fragmentClass = Class.forName(intent.getStringExtra("com.quavaren.wallaby.fragmentClass")).asSubclass(Fragment.class);
                Fragment fragment = fragmentClass.newInstance();
                if (intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs") != null) {
                    Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    // Flag lets the fragment know it runs inside a container; fragments launched
                    // without arguments get no flag.
                    args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(args);
                }

                // android.R.id.content lets the fragment fill the window without a layout of its
                // own.
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment)
                        .commit();
            } catch (InstantiationException exception) {
                throw new RuntimeException("Failed to instantiate fragment", exception);
            } catch (IllegalAccessException exception) {
                throw new RuntimeException("Default constructor not public", exception);
            } catch (ClassNotFoundException exception) {
                throw new RuntimeException("Could not find fragment class: "
                        + intent.getStringExtra("com.quavaren.wallaby.fragmentClass"), exception);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _requestQueue.stop();
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Fragments restored inside super.onCreate may ask before onCreate calls initializeVolley,
        // hence the on-demand setup.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public CacheImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    private void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }

        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }
}
