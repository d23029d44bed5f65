package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * An API that signs members in, through the client it builds.
 */
public interface RegistrationApi {
    RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature);
}
