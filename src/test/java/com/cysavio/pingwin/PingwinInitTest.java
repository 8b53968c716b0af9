/*
 * Tests PingwinInit's copy of app assets into the external files folder, steered by a key stored
 * in the "PingwinPreferences" shared preferences. The first test runs init repeatedly, changing
 * the stored key between runs, to show when a copy happens. It also shows that the stored key then
 * matches key.txt and that an existing database.db is kept. The other tests cover a key shorter
 * than 32 bytes and a copy that fails and is retried.
 */
package com.cysavio.pingwin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingwinInitTest {

    @Test
    public void initCopiesAssetsOncePerKeyAndKeepsCopyOnceFiles() throws Exception {
        PingwinNativeActivity activity = PingwinStart.launch();
        String dataPath = activity.getExternalFilesDir();
        File db = new File(dataPath, "files/database.db");
        SharedPreferences settings = activity.getSharedPreferences("PingwinPreferences", Context.MODE_PRIVATE);

        // the first start copies the allowed folders only: no key.txt, no framework assets
        activity.init(dataPath);
        // Only the files folder is created; key.txt and other assets stay out.
        assertArrayEquals(new String[] {"files"}, new File(dataPath).list());
        // The copied database is as long as the asset stream reports.
        assertEquals(activity.getAssets().open("files/database.db").available(), db.length());

        // same key: nothing is copied
        assertTrue(db.delete());
        // The key already stored matches, so the deleted database is not copied back.
        activity.init(dataPath);
        assertFalse(db.exists());

        // another saved key: copied again, and the key is saved
        settings.edit().putString("key", "older assets").commit();
        activity.init(dataPath);
        assertTrue(db.exists());
        // The stored key equals the first 32 bytes of the key.txt asset.
        assertEquals(new String(activity.getAssets().open("key.txt").readNBytes(32)), settings.getString("key", ""));

        // a local database that changed survives a later copy
        Files.write(db.toPath(), "local".getBytes());
        // Forcing another copy shows that a database.db that already exists is left alone.
        settings.edit().putString("key", "older assets").commit();
        activity.init(dataPath);
        assertEquals("local", new String(Files.readAllBytes(db.toPath())));
    }

    @Test
    public void keyShorterThan32BytesIsSaved() throws Exception {
        PingwinNativeActivity activity = PingwinStart.launch();
        // A minimal APK holding only assets/key.txt with "v2" serves as the asset source through
        // the wrapper.
        File apk = new File(activity.getCacheDir(), "short-key.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/key.txt"));
            zip.write("v2".getBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());

        PingwinInit.init(new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, activity.getExternalFilesDir());

        assertEquals("v2", activity.getSharedPreferences("PingwinPreferences", Context.MODE_PRIVATE).getString("key", ""));
    }

    @Test
    public void copyThatFailsIsRedoneAtNextStart() throws Exception {
        PingwinNativeActivity activity = PingwinStart.launch();
        String dataPath = activity.getExternalFilesDir();
        // a stale file where the files/ folder goes: database.db can't be written
        File files = new File(dataPath, "files");
        // A plain file named files blocks the folder, so writing database.db fails.
        assertTrue(files.createNewFile());
        activity.init(dataPath);

        assertTrue(files.delete());
        // The failed run did not store the key, so once the blocker is removed this run copies
        // again.
        activity.init(dataPath);
        assertTrue(new File(files, "database.db").exists());
    }
}
