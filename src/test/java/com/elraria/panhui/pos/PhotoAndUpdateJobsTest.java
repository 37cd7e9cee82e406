/*
 * Runs the app's background jobs against the local HTTP server and the test database: new and
 * missing photos, the first-run photo archive, the product database download, the program update
 * offer, and the invoice and photo housekeeping calls. Each test writes settings and served files,
 * then starts MainActivity or calls the job directly. It then waits for the outcome by idling the
 * main looper and polling WorkManager or the started intents. Download requests are read from
 * Robolectric's DownloadManager shadow, and files are checked on disk under the app's image and
 * download folders.
 */
package com.elraria.panhui.pos;

import static com.elraria.panhui.pos.PosTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The photo, product database and update jobs, from the app's start or their public calls. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndUpdateJobsTest {
    private static final String DEV = "setting/devices/" + PosTestSupport.DEVICE;
    /**
     * The server serves from this same map, so entries put during a test are served from then on;
     * the product database test relies on this between its two starts.
     */
    private final Map<String, byte[]> files = files();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = serve(files);
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    @Test
    public void newPhotosAreDownloadedInBatchesMovedAndThumbed() throws Exception {
        // Photos stamped after 100 count as new, so 200, 300 and 400 do and 50 does not; the photo
        // stamped 400 is already on disk, which leaves two.
        db(DEV + "/photo last updated").setValue(100);
        db("photo/OLD-0000001").setValue(50);
        db("photo/ABC-1234567").setValue(200);
        db("photo/ABC-2345678").setValue(300);
        db("photo/ABC-3456789").setValue(400);
        write(localAppPath() + "images/ABC/345/ABC-3456789.jpg", jpeg(10));
        files.put("/image/images/ABC/123/ABC-1234567.jpg", jpeg(100));
        maxDownloads("1");
        start();
        // without a product database the missing-photo chain still ends
        assertTrue(awaitWork().stream().allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED));
        // two are pending and one fits: the device keeps its timestamp
        assertEquals(1, downloads().getRequestCount());
        assertEquals("http://shop.company.example/image/images/ABC/123/ABC-1234567.jpg", uri(0));
        assertEquals(100L, read(DEV + "/photo last updated").getValue());
        // The downloaded file is moved out of the download folder into the image folder under its
        // item path.
        assertTrue(new File(MainActivity.LOCAL_IMAGE_PATH + "ABC/123/ABC-1234567.jpg").isFile());
        assertFalse(new File(downloadPath() + "ABC-1234567.jpg").exists());
        Bitmap thumb = BitmapFactory.decodeFile(MainActivity.LOCAL_IMAGE_THUMB_PATH + "ABC/123/ABC-1234567.jpg");
        // The thumbnail is half of the 284 × 100 photo, 142 × 50.
        assertEquals(142, thumb.getWidth());
        assertEquals(50, thumb.getHeight());
        assertTrue(MainActivity.setExistsPhoto.contains("ABC-1234567"));

        // the next check takes the one still missing; all fit, so the timestamp moves on
        maxDownloads("5");
        FirebaseHelper.checkForNewPhoto();
        idle();
        // The second check asks for the other pending photo, ABC-2345678, which brings the request
        // count to 2.
        assertEquals(2, downloads().getRequestCount());
        assertTrue(uri(1).endsWith("/ABC/234/ABC-2345678.jpg"));
        assertNotEquals(100L, read(DEV + "/photo last updated").getValue());
    }

    @Test
    public void missingPhotosArriveOverTwoStarts() throws Exception {
        SQLiteDatabase db = productDb();
        // Three item ids go into the product table, and photos for two of them are put on the
        // server below.
        db.execSQL("insert into sqlitePOS_nj (ITEMID) values ('ABC-1234567'), ('ABC-2222222'), ('XYZ-3333333')");
        db.close();
        files.put("/image/images/ABC/123/ABC-1234567.jpg", jpeg(100));
        files.put("/image/images/XYZ/333/XYZ-3333333.jpg", jpeg(142));
        // AsyncTasks started off the main thread never run: the photo worker does its own check
        ShadowPausedAsyncTask.overrideExecutor(task -> { if (Looper.myLooper() == Looper.getMainLooper()) task.run(); });
        for (int run = 0; run < 2; run++) {
            if (run > 0) WorkManager.getInstance(app()).pruneWork().getResult().get(); // the first start's chain has ended
            start();
            List<WorkInfo> work = awaitWork();
            // Each start's unique chain ends with two succeeded work items.
            assertEquals(2, work.stream().filter(info -> info.getState() == WorkInfo.State.SUCCEEDED).count());
            // what the first start downloads waits in the download folder until the next start moves it
            assertEquals(run == 0, new File(downloadPath() + "XYZ-3333333.jpg").isFile());
        }
        // the second start moved what the first downloaded before listing what is missing
        assertEquals(2, downloads().getRequestCount());
        // Missing photos come from a different host than new photos do.
        assertTrue(uri(0).startsWith("http://shop.photo-server.example/image/images/"));
        for (String id : List.of("ABC-1234567", "XYZ-3333333")) {
            assertTrue(new File(MainActivity.LOCAL_IMAGE_PATH + DownloadHelper.getItemPathName(id)).isFile());
            assertTrue(new File(MainActivity.LOCAL_IMAGE_THUMB_PATH + DownloadHelper.getItemPathName(id)).isFile());
        }
    }

    @Test
    public void firstRunDownloadsAndUnpacksPhotoArchive() throws Exception {
        authorizeDevice();
        db(DEV + "/used counter").setValue(0);
        // The archive holds a folder, one photo, and an entry named ../out.jpg that points outside
        // the target folder.
        File served = zip(localAppPath() + "served.zip", "ABC/", "ABC/123/", "ABC/123/ABC-1234567.jpg", "../out.jpg");
        files.put("/anapp/pos/photos.zip", Files.readAllBytes(served.toPath()));
        start();
        // The latch keeps the AsyncTask serial executor busy, so anything queued behind it, the
        // unpack included, waits until it is counted down.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The archive request is the last one recorded.
        long id = downloads().getRequestCount() - 1;
        assertEquals("http://www.pos-server.example/anapp/pos/photos.zip", uri(id));

        // the main thread does not unpack: it waits for the background queue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        boolean unpackedOnMain = new File(MainActivity.LOCAL_APP_PATH + "images/ABC").exists();
        // Released before the assertion, so a failure does not leave the executor blocked.
        busy.countDown();
        assertFalse(unpackedOnMain);
        // A no-op task queued after the unpack can finish only once the serial queue has passed
        // the unpack, so waiting on it waits for the unpack.
        FutureTask<Void> passed = new FutureTask<>(() -> { }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(passed);
        passed.get(10, TimeUnit.SECONDS);
        assertTrue(new File(MainActivity.LOCAL_APP_PATH + "images/ABC/123/ABC-1234567.jpg").isFile());
        // The escaping entry is not written, the archive is deleted after unpacking, and the used
        // counter goes from 0 to 1.
        assertFalse(new File(MainActivity.LOCAL_APP_PATH + "out.jpg").exists());
        assertFalse(new File(downloadPath() + "photos.zip").exists());
        assertEquals(1L, read(DEV + "/used counter").getValue());
    }

    @Test
    public void productDatabaseIsDownloadedAndOpened() throws Exception {
        SQLiteDatabase db = productDb();
        db.execSQL("insert into sqlitePOS_nj values ('ABC-1234567', 'B7', '10', '', '', '', '', '', 'Rings', 'Ring', '', 'C10', '')");
        db.close();
        // The database made by productDb is read into memory and deleted, so the app has no local
        // copy and must fetch the served bytes.
        File made = new File(localAppPath() + "products4pos.sqlite");
        byte[] served = Files.readAllBytes(made.toPath());
        assertTrue(made.delete());
        // Only the first line, 7, becomes the stored version.
        files.put("/anapp/pos/dbversioncode", "7\nnotes".getBytes());
        authorizeDevice();
        db(DEV + "/used counter").setValue(5);
        start();
        // the server has no database yet: the failed download is neither installed nor recorded
        awaitWork();
        assertEquals("", MainActivity.sPref.getString("pref_database_version", ""));
        assertNotEquals("Database updated to 7", ShadowToast.getTextOfLatestToast());
        files.put("/anapp/pos/products4pos.sqlite", served);
        MainActivity activity = start();
        awaitWork();
        assertEquals("7", MainActivity.sPref.getString("pref_database_version", ""));
        assertEquals("Database updated to 7", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.editTextBatchId)).setText("B7");
        activity.findViewById(R.id.imageButtonAdd).performClick();
        assertEquals("ABC-1234567", MainActivity.curInvoice.invLines.get(0).itemId);

        server.stop(0);
        server = null;
        // With the server stopped, the version code reads as 0.
        assertEquals("0", DownloadHelper.getServerDbVerCode());
    }

    @Test
    public void newerVersionIsOfferedAndMinimumVersionUpdatesAtOnce() throws Exception {
        files.put("/anapp/pos/pos-debug.apk", "PK".getBytes());
        authorizeDevice();
        db(DEV + "/used counter").setValue(5);
        // A server version code of 100 brings up the update offer a few seconds after the start.
        db("setting/versioncode").setValue(100);
        MainActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to update to newer version?", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting downloads the served package in the background and then starts a VIEW intent
        // with the package-archive type.
        assertEquals("application/vnd.android.package-archive", awaitInstall(activity).getType());

        db("setting/minversioncode").setValue(100);
        // With the minimum version above the given 99, the update starts at once with no new
        // dialog, so the latest dialog is still the first offer.
        FirebaseHelper.checkVersion(99);
        assertNotNull(awaitInstall(activity));
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void housekeepingCalls() throws Exception {
        start();
        // Invoices 1 and 2 are ten days old and invoice 3 is current.
        long now = System.currentTimeMillis(), old = now - 10 * FirebaseHelper.ONEDAY;
        invoice(1, old, "open");
        invoice(2, old, "posted");
        invoice(3, now, "open");
        db("invoices/A/A-HK-0/status").setValue("open"); // no date: kept, the clearing goes on
        // With open, only the old open invoice A-HK-1 goes, while the posted A-HK-2, the current
        // A-HK-3 and the undated A-HK-0 stay; all then takes the old posted one too.
        FirebaseHelper.clearOpenInvoice("A", 3, "open");
        assertEquals(Set.of("A-HK-0", "A-HK-2", "A-HK-3"), keys("invoices/A"));
        FirebaseHelper.clearOpenInvoice("A", 3, "all");
        assertEquals(Set.of("A-HK-0", "A-HK-3"), keys("invoices/A"));
        invoice(4, old, "open"); // an invoice saved after the clearing stays
        assertEquals(Set.of("A-HK-0", "A-HK-3", "A-HK-4"), keys("invoices/A"));

        for (String key : List.of("A-HK-1-0", "A-HK-1-1", "A-HK-12-0", "A-HK-2-0")) db("invoicesversion/A/" + key).setValue("x");
        // Removes the A-HK-1 version keys but not A-HK-12-0, whose id only begins with the same
        // characters.
        FirebaseHelper.deleteInvoice("A", "A-HK-1");
        assertEquals(Set.of("A-HK-12-0", "A-HK-2-0"), keys("invoicesversion/A"));

        FirebaseHelper.savePhotoDb(new HashSet<>(Set.of("ABC-1234567")));
        // Each photo id given is stamped with the current time.
        assertTrue((Long) read("photo/ABC-1234567").getValue() >= now);

        files.put("/files/rates.txt", "42".getBytes());
        String tmp = downloadPath() + "rates.tmp", dest = downloadPath() + "rates.txt";
        // The file is fetched into the temporary path and then moved to the destination: the task
        // returns true, the content arrives and the temporary file is gone.
        assertTrue(new DownloadHelper.downloadFileAsync().execute("http://www.pos-server.example/files/rates.txt", tmp, dest)
                .get(10, TimeUnit.SECONDS));
        assertEquals("42", Files.readString(Path.of(dest)));
        assertFalse(new File(tmp).exists());
    }

    private static void invoice(int id, long date, String status) {
        InvoiceObject inv = new InvoiceObject("A", "HK", id);
        inv.invDate = new Date(date);
        inv.status = status;
        db("invoices/A/" + inv.invoiceId).setValue(inv);
    }

    private static Set<String> keys(String path) {
        Set<String> keys = new TreeSet<>();
        for (DataSnapshot child : read(path).getChildren()) keys.add(child.getKey());
        return keys;
    }

    /** Idles (earlier writes' listeners run), then reads. */
    private static DataSnapshot read(String path) {
        // A one-slot array lets the listener hand back its snapshot; the second idle lets the
        // listener run before the result is returned.
        DataSnapshot[] got = new DataSnapshot[1];
        idle();
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { got[0] = snapshot; }
            public void onCancelled(DatabaseError error) { }
        });
        idle();
        return got[0];
    }

    private static void maxDownloads(String count) {
        // commit writes at once, so the next start or check reads the new limit.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_max_download_cnt", count).commit();
    }

    private static String downloadPath() {
        return app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String uri(long id) {
        return shadowOf(downloads().getRequest(id)).getUri().toString();
    }

    /**
     * Every test photo is 284 wide, and the height sets the case; 100 halves to a 142 × 50
     * thumbnail.
     */
    private static byte[] jpeg(int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(284, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void write(String path, byte[] bytes) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(Path.of(path), bytes);
    }

    /** WorkManager starts work from the main thread, runs it on its own: idle and poll. */
    private static List<WorkInfo> awaitWork() throws Exception {
        // Polls up to 1000 times, 10 ms apart, for about ten seconds; an empty list means the
        // unique work is not enqueued yet, so polling goes on.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            idle();
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("downloadmissingphoto").get();
            if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())) return infos;
        }
        throw new AssertionError("work not finished");
    }

    /** UpdateProgram downloads in the background, then starts the install (a VIEW). */
    private static Intent awaitInstall(MainActivity activity) throws Exception {
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            idle();
            // Started intents other than VIEW are taken off the queue and passed over.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("no install started");
    }
}
