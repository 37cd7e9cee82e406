/*
 * Checks the settings screen that MainActivity's settings button opens: its region list, how
 * picking a region changes the header summaries, and that the region preference is disabled once
 * CompanyInfoFragment.forceRegion is set. Each test starts from reset state with a local server
 * that answers 404 to every path.
 */
package com.elraria.panhui.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        PosTestSupport.reset();
        server = PosTestSupport.serve(PosTestSupport.files());
    }

    @After
    public void tearDown() {
        PosTestSupport.stopServer(server);
    }

    private static PreferenceFragment open(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment sits in the activity's content container; the cast fails if
        // anything else is there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void regionListComesFromTheDatabaseAndIsLockedWhenForced() {
        PosTestSupport.db("region/SG/companyName").setValue("Example Singapore Pte.");
        MainActivity activity = PosTestSupport.start();
        activity.findViewById(R.id.buttonSettings).performClick();
        // Robolectric only records the intent the button started, so open() builds
        // SettingsActivity from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();

        PreferenceFragment screen = open(intent);
        ListPreference region = (ListPreference) screen.findPreference("pref_region");
        assertArrayEquals(new CharSequence[]{"HK", "SG"}, region.getEntries());
        assertArrayEquals(new CharSequence[]{"HK", "SG"}, region.getEntryValues());
        assertTrue(region.isEnabled());
        // a region picked here brings its company into the headers shown
        region.getOnPreferenceChangeListener().onPreferenceChange(region, "SG");
        // Runs the work posted to the main looper, so the summary is read after it.
        PosTestSupport.idle();
        String header = screen.findPreference("pref_header_a4").getSummary().toString();
        assertTrue(header, header.startsWith("Example Singapore Pte.\n"));

        SettingsActivity.CompanyInfoFragment.forceRegion = true;
        // A fresh screen built from the same intent picks up the flag.
        assertFalse(open(intent).findPreference("pref_region").isEnabled());
    }
}
