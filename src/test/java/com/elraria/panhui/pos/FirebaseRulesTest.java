/*
 * Robolectric tests that drive MainActivity against the database and file server PosTestSupport
 * provides, checking what the database holds afterwards. Each test resets that support state and
 * starts a fresh server, which tearDown stops. startAuthorized authorizes the device with POS_ID
 * "A" before the activity starts. read waits for a single value by idling the main looper. The
 * three tests cover invoice versioning with the counter, prefix matching in the scan list, and the
 * answer to a withdrawn authorization.
 */
package com.elraria.panhui.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The database rules FirebaseHelper rests on, seen through the app. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseRulesTest {
    private static final String DEVICE = "setting/devices/" + PosTestSupport.DEVICE;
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

    private static MainActivity startAuthorized() {
        PosTestSupport.authorizeDevice();
        // POS_ID "A" becomes the invoice prefix and the report group.
        PosTestSupport.db(DEVICE + "/POS_ID").setValue("A");
        PosTestSupport.db(DEVICE + "/used counter").setValue(5);
        return PosTestSupport.start();
    }

    private static DataSnapshot read(String path) {
        final DataSnapshot[] got = new DataSnapshot[1];
        PosTestSupport.db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                got[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The callback runs on the main looper, so the result is there only after idling.
        PosTestSupport.idle();
        return got[0];
    }

    @Test
    public void changedInvoiceBecomesVersionOneAndVersionZeroIsArchived() {
        MainActivity activity = startAuthorized();
        String id = MainActivity.curInvoice.getInvoiceId();
        // Prefix "A", region "HK" and the default starting number 100.
        assertEquals("A-HK-100", id);
        ((EditText) activity.findViewById(R.id.editTextBatchId)).setText("misc"); // a line, so the invoice stays when the number moves on
        activity.findViewById(R.id.imageButtonAdd).performClick();

        // The first save stores version 0 and takes the next number; the second, after the
        // customer change, stores version 1 and archives version 0.
        activity.findViewById(R.id.buttonSave).performClick();
        PosTestSupport.idle();
        ((EditText) activity.findViewById(R.id.editTextCustomer)).setText("Bob");
        activity.findViewById(R.id.buttonSave).performClick();
        PosTestSupport.idle();
        // a save without a change adds no version
        activity.findViewById(R.id.buttonSave).performClick();
        PosTestSupport.idle();

        InvoiceObject current = read("invoices/A/" + id).getValue(InvoiceObject.class);
        assertEquals(1, current.invVer);
        assertEquals("Bob", current.invCustomerName);
        DataSnapshot versions = read("invoicesversion/A");
        List<String> keys = new ArrayList<>();
        for (DataSnapshot ds : versions.getChildren()) keys.add(ds.getKey());
        // Exactly one archived key, the id with "-0" appended.
        assertEquals("[" + id + "-0]", keys.toString());
        InvoiceObject old = versions.child(id + "-0").getValue(InvoiceObject.class);
        assertEquals(0, old.invVer);
        // The archived copy still has the empty name from before the change.
        assertEquals("", old.invCustomerName);
        // only the save that took the next number moved the counter on
        assertEquals("101", read(DEVICE + "/Next POS Invoice ID/HK").getValue().toString());
    }

    @Test
    public void scanListTakesTheGroupAndLongerKeysButNotTheNextGroup() {
        // Invoice number 1 is stored under each of the prefixes "A", "AB" and "B".
        for (String prefix : new String[]{"A", "AB", "B"}) {
            InvoiceObject inv = new InvoiceObject(prefix, "HK", 1);
            PosTestSupport.db("invoices/" + prefix + "/" + inv.invoiceId).setValue(inv);
        }
        MainActivity activity = startAuthorized();
        assertEquals("A", MainActivity.posGroup);

        activity.findViewById(R.id.imageButtonLoad).performClick();
        Intent popup = shadowOf(activity).getNextStartedActivity();
        // The popup is started from the intent the load button sent.
        Robolectric.buildActivity(PopupQrScan.class, popup).setup();
        PosTestSupport.idle();

        PosIdRecyclerViwerAdapter adapter = PopupQrScan.adapterInvoices;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a fresh holder to read the id text the list shows.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(PopupQrScan.recyclerView, 0);
            adapter.bindViewHolder((PosIdRecyclerViwerAdapter.ViewHolder) holder, i);
            shown.add(((TextView) holder.itemView.findViewById(R.id.rvTextViewPosId)).getText().toString());
        }
        // "AB" is listed with "A" while "B" is not.
        assertEquals("[A-HK-1, AB-HK-1]", shown.toString());
    }

    @Test
    public void withdrawnAuthorizationIsAnsweredTwiceThenTheListenerRests() {
        startAuthorized();
        // Removing the flag makes the app react; the loop runs at most 100 queued tasks.
        PosTestSupport.db(DEVICE + "/Authorized").removeValue();
        // bounded, so a listener that kept firing would fail here rather than hang
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());

        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().contains("is not authorized")) shown++;
        }
        // The message is shown exactly twice, and the flag is left at "NO".
        assertEquals(2, shown);
        assertEquals("NO", read(DEVICE + "/Authorized").getValue());
    }
}
