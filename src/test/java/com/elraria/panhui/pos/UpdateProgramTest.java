/*
 * Runs UpdateProgram against the local HTTP server. When the server has the APK, the file lands in
 * the app's external downloads folder and an install intent for it is started through a content
 * URI. When the server answers 404, a toast reports the failure, no activity starts and no file is
 * left.
 */
package com.elraria.panhui.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateProgramTest {
    /**
     * The host is reached through the proxy that serve() sets, so only the path
     * "/anapp/pos/pos-debug.apk" matters to the server.
     */
    private static final String APK_URL = "http://www.company.example/anapp/pos/pos-debug.apk";
    private HttpServer server;

    @Before
    public void setUp() {
        PosTestSupport.reset();
    }

    @After
    public void tearDown() {
        // Each test starts its own server; stopServer also clears the proxy properties and accepts
        // null.
        PosTestSupport.stopServer(server);
    }

    private static boolean runUpdate(Application app) throws Exception {
        // Waits at most 20 seconds for the task's boolean result, then idle() runs the work left
        // on the main looper before the checks.
        boolean downloaded = new UpdateProgram(app).execute(APK_URL).get(20, TimeUnit.SECONDS);
        PosTestSupport.idle();
        return downloaded;
    }

    @Test
    public void downloadedApkIsSavedAndHandedToTheInstaller() throws Exception {
        byte[] body = "new program".getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> files = PosTestSupport.files();
        files.put("/anapp/pos/pos-debug.apk", body);
        server = PosTestSupport.serve(files);
        Application app = PosTestSupport.app();

        assertTrue(runUpdate(app));

        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pos-debug.apk");
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // reset() empties FileProvider's cache of roots, so this URI is built from this test's
        // folders.
        assertEquals("content://com.elraria.panhui.pos.files/downloads/pos-debug.apk", install.getData().toString());
    }

    @Test
    public void failedDownloadToastsAndInstallsNothing() throws Exception {
        // With no files, the download gets 404 and the download shadow deletes its destination.
        server = PosTestSupport.serve(PosTestSupport.files());
        Application app = PosTestSupport.app();

        assertFalse(runUpdate(app));

        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pos-debug.apk").exists());
    }
}
