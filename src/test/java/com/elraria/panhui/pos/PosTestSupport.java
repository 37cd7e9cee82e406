package com.elraria.panhui.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared set-up for the Robolectric tests. Robolectric keeps a sandbox's static fields from test
 * to test, so each test starts from a fresh stand-in database, product database and WorkManager.
 */
final class PosTestSupport {
    static final String DEVICE = "test-device-1";

    private PosTestSupport() {
    }

    static void reset() {
        setStatic(FirebaseDatabase.class, "instance", null);
        setStatic(FirebaseHelper.class, "FIREBASE_DB", null);
        setStatic(DbHelper.class, "myDB", null);
        setStatic(FileProvider.class, "sCache", new HashMap<String, Object>()); // roots of an earlier test's folders
        setStatic(AppInitializer.class, "sInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        PopupQrScan.adapterInvoices = null;
        PopupQrScan.recyclerView = null;
        SettingsActivity.CompanyInfoFragment.forceRegion = false;
        MainActivity.compInfo = null;
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** The test's own call: the app never writes "Authorized". */
    static void authorizeDevice() {
        db("setting/devices/" + DEVICE + "/Authorized").setValue("yes");
    }

    /** The app's start: the manifest's providers, as at process start, then MainActivity. */
    static MainActivity start() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String localAppPath() {
        return app().getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /** An empty product database with the tables and columns that DbHelper's SQL names. */
    static SQLiteDatabase productDb() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(localAppPath() + "products4pos.sqlite", null);
        db.execSQL("create table sqlitePOS_nj (ITEMID text, BATCHID text, CPRICE text, INFO1 text, INFO2 text, INFO3 text,"
                + " INFO4 text, INFO5 text, Category text, Name text, FullDescText text, CodePrice text, INFO7 text)");
        db.execSQL("create table SalesCust (AccountNum text, Name text, Tel text, Email text, Address text)");
        db.execSQL("create table CRM (BusRelAccount text, Name text, Namealias text, NickName text, Phone text, CellularPhone text)");
        return db;
    }

    /**
     * A local HTTP server that the servers the code names are pointed at through the JVM's proxy
     * setting; it answers the paths in the map and 404 for the rest. Stop it with stopServer.
     */
    static HttpServer serve(final Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static Map<String, byte[]> files() {
        return new HashMap<String, byte[]>();
    }

    static void stopServer(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) server.stop(0);
    }

    /** A zip holding the named entries in order: a name ending in "/" is a folder, a file holds its name. */
    static File zip(String path, String... names) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return file;
    }
}
