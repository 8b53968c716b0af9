package com.cysavio.pingwin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Starts the app in Robolectric, as the README's start command does: Android creates the launcher
 * activity that the manifest names, then this plays the native engine's part and calls the
 * activity's methods. Not a test (surefire's default names leave it out): run with -Dtest=PingwinStart.
 */
@RunWith(RobolectricTestRunner.class)
public class PingwinStart {

    /** Creates the launcher activity that the manifest names, as Android does. */
    static PingwinNativeActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (PingwinNativeActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        PingwinNativeActivity activity = launch();
        Log.i("start", "started " + activity.getClass().getName() + ", label "
                + activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));

        String dataPath = activity.getExternalFilesDir();
        Log.i("start", "getExternalFilesDir() = " + dataPath);

        activity.init(dataPath);
        File db = new File(dataPath, "files/database.db");
        Log.i("start", "after init: " + dataPath + " holds " + Arrays.toString(new File(dataPath).list())
                + "; files/database.db " + (db.isFile() ? db.length() + " bytes" : "missing"));

        Log.i("start", "getDNS() = \"" + activity.getDNS() + "\"");

        activity.setClipboardText("hello from the engine");
        Log.i("start", "getClipboardText() = \"" + activity.getClipboardText() + "\"");
    }
}
