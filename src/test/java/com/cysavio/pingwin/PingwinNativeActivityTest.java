/*
 * Checks the activity that PingwinStart.launch creates from the manifest's launcher entry. The
 * tests cover its title, its storage folder, its clipboard round trip and its DNS lookup from
 * system properties.
 */
package com.cysavio.pingwin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PingwinNativeActivityTest {

    @Test
    public void launcherActivityStartsWithAppName() throws Exception {
        PingwinNativeActivity activity = PingwinStart.launch();

        assertEquals("Pingwin", activity.getString(com.cysavio.crmais.R.string.app_name));
        assertEquals("Pingwin", activity.getTitle().toString());
    }

    @Test
    public void storagePathIsThisAppsExternalFilesFolder() throws Exception {
        PingwinNativeActivity activity = PingwinStart.launch();

        String path = activity.getExternalFilesDir();

        // The no-argument getExternalFilesDir is the activity's own and matches the platform
        // folder for a null type.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), path);
        assertTrue(path, path.contains(activity.getPackageName()));
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void clipboardRoundTripsText() throws Exception {
        PingwinNativeActivity activity = PingwinStart.launch();
        assertEquals("", activity.getClipboardText());

        activity.setClipboardText("from the engine");

        assertEquals("from the engine", activity.getClipboardText());
    }

    @Test
    public void dnsIsFirstNonEmptyServerOrEmpty() throws Exception {
        PingwinNativeActivity activity = PingwinStart.launch();
        // No net.dns properties are set yet, so the result is empty.
        assertEquals("", activity.getDNS());

        ShadowSystemProperties.override("net.dns2", "192.0.2.2");
        ShadowSystemProperties.override("net.dns3", "192.0.2.3");
        // net.dns1 is still unset, so the first non-empty server, net.dns2, wins.
        assertEquals("192.0.2.2", activity.getDNS());

        ShadowSystemProperties.override("net.dns1", "192.0.2.1");
        // Once net.dns1 is set, it takes precedence over net.dns2.
        assertEquals("192.0.2.1", activity.getDNS());
    }
}
