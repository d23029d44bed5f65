package com.quavaren.urban96;

public final class BuildConfig {
}
