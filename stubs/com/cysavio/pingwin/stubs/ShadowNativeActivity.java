/*
 * Stand-in for the native engine's host: a Robolectric shadow of android.app.NativeActivity.
 * The real onCreate loads the native engine (a C/C++ library that is not part of this project and
 * cannot run here); this one runs Activity.onCreate alone, so that the Java side starts.
 * robolectric.properties registers it for every Robolectric run.
 */
package com.cysavio.pingwin.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
