/*
 * Connects the POS app to a Firebase Realtime Database. After signing in, it reads and writes
 * per-device settings under setting/devices/<DeviceId>, invoice numbering, invoices and their
 * archived versions, region and company data, and photo update timestamps. All state is static and
 * shared: signInFirebase sets FIREBASE_DB, mContext and DeviceId, and the other methods
 * dereference these, so signInFirebase must run first. Results are not returned to the caller;
 * they are pushed into static fields and methods of MainActivity, PopupQrScan, VariablesHelper and
 * ReportHelper. Listeners added with addValueEventListener fire again on each later change, while
 * addListenerForSingleValueEvent ones fire once.
 */
package com.elraria.panhui.pos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * All members are static, so the whole process shares one connection, one device id and one
 * context.
 */
public class FirebaseHelper {

    /**
     * Created once in signInFirebase. Persistence is switched on right after getInstance, before
     * any reference is taken, because Firebase accepts that setting only before the instance is
     * first used.
     */
    private static FirebaseDatabase FIREBASE_DB;
    private static FirebaseAuth mAuth;
    /**
     * One day in milliseconds, 86,400,000, used to turn day counts into a time offset. For
     * example, 7 days gives 604,800,000 ms.
     */
    public static final long ONEDAY = 60 * 60 * 24 * 1000;
    /**
     * All devices sign in with this single account; each device is told apart only by the DeviceId
     * path segment.
     */
    private static final String FIREBASE_USERNAME = "pos.user@company.example";
    private static final String FIREBASE_PASSWORD = "YOUR_FIREBASE_PASSWORD";
    /**
     * The context from the most recent signInFirebase call. It is used for dialogs, toasts,
     * starting the mail intent and the update task.
     */
    private static Context mContext;
    /**
     * Copied from MainActivity.DEVICE_ID at sign-in. It keys every per-device node under
     * setting/devices.
     */
    private static String DeviceId;
    /**
     * Replaced by a new list each time queryRegion gets its result, so code holding the old
     * reference keeps the old contents.
     */
    public static List<String> listRegion = new ArrayList<>();
    /**
     * Stays null until the first snapshot of the event node arrives. Its keys are kept in sorted
     * order.
     */
    public static TreeMap<String, String> treeMapEvent;

    /**
     * Must run before any other method here, because they all use FIREBASE_DB and DeviceId, which
     * are first set in this method.
     */
    public static void signInFirebase(Context ctx) {
        mContext = ctx;

        // MainActivity.DEVICE_ID must already be set before this runs, or every device path below
        // is built from a null value.
        DeviceId = MainActivity.DEVICE_ID;

        // The null check keeps a second call from calling setPersistenceEnabled again on an
        // instance that is already in use.
        if (FIREBASE_DB == null) {
            FIREBASE_DB = FirebaseDatabase.getInstance();
            FIREBASE_DB.setPersistenceEnabled(true);
        }
        mAuth = FirebaseAuth.getInstance();
        // Sign-in is asynchronous, so this method returns before authentication completes.
        mAuth.signInWithEmailAndPassword(FIREBASE_USERNAME, FIREBASE_PASSWORD)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // onComplete fires on both success and failure, and the task result is not
                        // checked, so the device info write is attempted either way.
                        saveDeviceInfo();
                    }
                });
    }

    /**
     * Attaches three listeners: a live one on global settings, a live one on this device's
     * showroom flag, and a single read of the device node that drives the startup sequence for
     * authorized devices.
     */
    public static void getDeviceSetting() {
        FIREBASE_DB.getReference("setting").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The live listener refreshes the operator email and invoice remark on every
                // change to setting.
                MainActivity.AxOperatorEmail = dataSnapshot.child("AxOperator").getValue().toString();
                MainActivity.INVOICE_REMARK = dataSnapshot.child("invoice remark").getValue().toString();
                // The server footer is copied only while the local preference is still empty, so a
                // footer already stored locally is never overwritten by this listener.
                if (MainActivity.sPref.getString("pref_invoice_footer","").length() <=0) {
                    MainActivity.INVOICE_FOOTER = dataSnapshot.child("invoice footer").getValue().toString();
                    MainActivity.sPref.edit().putString("pref_invoice_footer", MainActivity.INVOICE_FOOTER).apply();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // This listener only ever sets SHOWROOM_USE to true. Removing the node or changing it to
        // another value does not set the flag back to false.
        FIREBASE_DB.getReference("setting").child("devices").child(DeviceId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("showroom").exists()) {
                    if (dataSnapshot.child("showroom").getValue().toString().equalsIgnoreCase("yes")) {
                        MainActivity.SHOWROOM_USE = true;
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // Unless Authorized is "yes" in any letter case, nothing below runs. That covers the
        // database check, the version check, the counter, the invoice prefix, the history, the
        // report rights and the forced region.
        FIREBASE_DB.getReference("setting").child("devices").child(DeviceId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.child("Authorized").exists() && dataSnapshot.child("Authorized").getValue().toString().equalsIgnoreCase("yes")) {
                        checkAndUpdateDb();

                        // The version check starts three seconds after checkAndUpdateDb is called.
                        // The check is posted on a Handler bound to the thread this callback runs
                        // on.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkVersion(BuildConfig.VERSION_CODE);
                            }
                        }, 3000);

                        // If there is no "used counter" node, cnt stays 0 and no node is created
                        // here. The archive prompt below then shows on each start until a counter
                        // is stored elsewhere, for example through updateUsedCounter.
                        long cnt = 0;
                        if (dataSnapshot.child("used counter").exists()) {
                            // Firebase returns whole numbers as Long, which is why this cast
                            // works. For example, a stored 0 becomes 1 and triggers the prompt,
                            // while a stored 5 becomes 6 and does not.
                            cnt = (long) dataSnapshot.child("used counter").getValue();
                            cnt++;
                            dataSnapshot.child("used counter").getRef().setValue(cnt);
                        }

                        // the counter was just moved on: a device that has not unpacked the archive yet (0 or none) is at most 1 here
                        if (cnt <= 1) {
                            String msg = "This is the first time you run this App. You must download archived photo zip first. " +
                                    "This may take at least 30 minutes depending on your internet speed. " +
                                    "Please don't cancel the job in Download Manager and close this App! " +
                                    "You may also experience system halt for about 10 minutes!";
                            // The dialog cannot be cancelled, so OK is the only way out, and it
                            // always starts the archive download.
                            new AlertDialog.Builder(mContext)
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DownloadHelper.downloadArchivePhotoZip(mContext);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                        // When POS_ID is missing, the default prefix is written back, so the next
                        // start reads it from the server instead of defaulting again.
                        if (dataSnapshot.child("POS_ID").exists()) {
                            MainActivity.POS_ID_PREFIX = dataSnapshot.child("POS_ID").getValue().toString();
                        } else {
                            MainActivity.POS_ID_PREFIX = "TEST-NEW";
                            dataSnapshot.child("POS_ID").getRef().setValue(MainActivity.POS_ID_PREFIX);
                        }
                        // The invoice history is loaded under the prefix just chosen, so it lists
                        // only this device's invoice branch.
                        loadInvoicesHistory(MainActivity.POS_ID_PREFIX);

                        MainActivity.imgBtnLoad.setVisibility(View.VISIBLE);

                        // Report rights default to "own". When the node is missing, that value is
                        // also written back to the server.
                        MainActivity.REPORT_ALLOWED = "own";
                        if (dataSnapshot.child("report allowed").exists()) {
                            MainActivity.REPORT_ALLOWED = dataSnapshot.child("report allowed").getValue().toString();
                            // An empty prefix is replaced with "TEST" before it is stored in
                            // pref_prefix_invoice_id. saveDeviceInfo later uses that preference as
                            // a key.
                            if (MainActivity.POS_ID_PREFIX == null || MainActivity.POS_ID_PREFIX.length() <= 0) {
                                MainActivity.POS_ID_PREFIX = "TEST";
                            }
                            MainActivity.sPref.edit().putString("pref_prefix_invoice_id", MainActivity.POS_ID_PREFIX).apply();
                        } else {
                            dataSnapshot.child("report allowed").getRef().setValue("own");
                        }

                        MainActivity.setupReportAllow();

                        // A missing "force region" node is created with "HK" and also used as
                        // "HK". Any value other than "no", in any letter case, overwrites
                        // pref_region and locks the region in the settings screen.
                        String forceRegion = "HK";
                        if (!dataSnapshot.child("force region").exists()) {
                            dataSnapshot.child("force region").getRef().setValue("HK");
                        } else {
                            forceRegion = dataSnapshot.child("force region").getValue().toString();
                        }
                        if (!forceRegion.equalsIgnoreCase("no")) {
                            MainActivity.sPref.edit().putString("pref_region", forceRegion).apply();
                            SettingsActivity.CompanyInfoFragment.forceRegion = true;
                        }
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Keeps MainActivity.posId in step with Next POS Invoice ID/<region>. Each server change
     * updates posId and pref_invoice_id, and renews an empty current invoice.
     */
    private static void getRegionPosId(String region) {
        DatabaseReference rfDevice = FIREBASE_DB.getReference().child("setting").child("devices").child(DeviceId).child("Next POS Invoice ID");
        rfDevice.child(region).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The value is parsed from its string form, so it works both for the seeded
                    // string "100" and for the number that setRegionPosId writes.
                    MainActivity.posId = Integer.valueOf(dataSnapshot.getValue().toString());
                    MainActivity.sPref.edit().putString("pref_invoice_id", String.valueOf(MainActivity.posId)).apply();
                    // the number comes after the prefix and company info: an invoice without lines yet is made afresh
                    if (MainActivity.curInvoice.invLines.isEmpty()) MainActivity.newInvoice();
                } else {
                    // Seeding the missing node fires this same listener again with "100", which
                    // then sets posId to 100.
                    dataSnapshot.getRef().setValue("100");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Advances the region's counter on the server to posId + 1. For example, posId 100 writes 101,
     * and the listener in getRegionPosId then sets posId to 101.
     */
    public static void setRegionPosId(String region) {
        DatabaseReference rfDevice = FIREBASE_DB.getReference().child("setting").child("devices").child(DeviceId).child("Next POS Invoice ID");
        rfDevice.child(region).setValue(MainActivity.posId + 1);
    }

    /**
     * Each write goes to a separate child, so other fields already on the device node are left as
     * they are.
     */
    public static void saveDeviceInfo() {
        DatabaseReference rfDevice = FIREBASE_DB.getReference().child("setting").child("devices").child(DeviceId);
        // The local database version is stored as the preference string, with "0" if it was never
        // set.
        rfDevice.child("Db VersionCode").setValue(MainActivity.sPref.getString("pref_database_version", "0"));
        rfDevice.child("last updated").setValue(new Date().toString());
        rfDevice.child("Brand").setValue(Build.BRAND);
        rfDevice.child("ID").setValue(Build.ID);
        rfDevice.child("Device").setValue(Build.DEVICE);
        rfDevice.child("VersionCode").setValue(BuildConfig.VERSION_NAME);
        rfDevice.child("Sales").setValue(MainActivity.sPref.getString("pref_sales_person", "ACME"));
        // getParent() of the device node is setting/devices, so this writes
        // setting/devices/<invoice prefix> = DeviceId, mapping each prefix back to the device that
        // uses it.
        rfDevice.getParent().child(MainActivity.sPref.getString("pref_prefix_invoice_id", " ")).getRef().setValue(DeviceId);
    }

    /**
     * Downloads the product database when the local file is missing or older than the server
     * version. Otherwise it only shows the server version in a toast.
     */
    private static void checkAndUpdateDb() {
        File localDb = new File(MainActivity.LOCAL_APP_PATH + "products4pos.sqlite");
        if (!localDb.isFile()) {
            DownloadHelper.downloadDatabase();
        } else {
            String sDbVersion = MainActivity.sPref.getString("pref_database_version", "0");
            // Non-digits are removed and a "0" is prefixed before parsing. For example, "v1.2"
            // becomes "012", which is 12, and a string with no digits gives 0 instead of a parse
            // error.
            int currentDbVersion = Integer.parseInt("0" + sDbVersion.replaceAll("\\D+", ""));

            // SERVER_DB_VERSION_CODE must hold a plain integer string, because it is parsed
            // directly with no cleanup.
            if (currentDbVersion < Integer.parseInt(MainActivity.SERVER_DB_VERSION_CODE)) {
                DownloadHelper.downloadDatabase();
            } else {
                Toast.makeText(MainActivity.mCtx, MainActivity.SERVER_DB_VERSION_CODE, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Overwrites the counter with the given value rather than adding to it.
     */
    public static void updateUsedCounter(long counter) {
        FIREBASE_DB.getReference("setting").child("devices").child(DeviceId).child("used counter").setValue(counter);
    }

    /**
     * A live listener, so it reacts every time Authorized changes.
     */
    public static void checkAuthorization() {
        FIREBASE_DB.getReference("setting").child("devices").child(DeviceId).child("Authorized").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the value is "yes", nothing is done. A missing value or any other value is
                // set to "NO" on the server and the blocking dialog is shown.
                if (dataSnapshot.exists() && dataSnapshot.getValue().toString().equalsIgnoreCase("yes")) {
                } else {
                    dataSnapshot.getRef().setValue("NO");
                    notAuthorized();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Every button closes the activity, so an unauthorized device cannot keep using the app from
     * this dialog.
     */
    private static void notAuthorized() {
        new AlertDialog.Builder(mContext)
                .setMessage(String.format("Your device (%s) is not authorized to run this app!", DeviceId))
                .setNeutralButton("OK, exit app", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.mActivity.finish();
                    }
                })
                .setPositiveButton("Send request", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // sendRequest already calls finishAffinity, so the finish() that follows
                        // runs on an activity that is already finishing.
                        sendRequest();
                        MainActivity.mActivity.finish();
                    }
                })
                .show();
    }

    /**
     * Opens a mail chooser addressed to support, with this device's id in the body. The body ends
     * with an employee-name label for the user to complete.
     */
    public static void sendRequest() {
        Intent requestAccess = new Intent(Intent.ACTION_SEND);
        requestAccess.setType("text/plain");
        requestAccess.putExtra(Intent.EXTRA_EMAIL, new String[]{"it.support@company.example"});
        requestAccess.putExtra(Intent.EXTRA_SUBJECT, "Urgent! Requesting for ACME POS access rights!");
        String mBody = String.format("My device ID is \n[%s] \nPlease allow my device to use POS. \nMy employee name is: ",
                DeviceId);
        requestAccess.putExtra(Intent.EXTRA_TEXT, mBody);
        mContext.startActivity(requestAccess);
        // finishAffinity closes this activity and those below it in the same task right after the
        // mail app is launched.
        MainActivity.mActivity.finishAffinity();
    }

    /**
     * Saves an invoice only when it is new or has changed. When it has changed, the previous
     * stored copy is archived under invoicesversion/<prefix>/<id>-<old version>.
     */
    public static void saveInvoice(final InvoiceObject newInvObj) {
        newInvObj.setLastUpdatedDate(new Date().toString());
        // The per-category sums are computed before the comparison, so they are part of what
        // compare sees and what gets stored.
        newInvObj.sumQtyByCategory();

        final DatabaseReference dbrefInvoice = FIREBASE_DB.getReference("invoices").child(newInvObj.invPrefix).child(newInvObj.getInvoiceId());
        // keepSynced keeps this invoice cached, so the single read below can be answered from
        // local data when the device is offline.
        dbrefInvoice.keepSynced(true);
        dbrefInvoice.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    InvoiceObject savedInv = dataSnapshot.getValue(InvoiceObject.class);
                    // A changed invoice gets the next version number before it is written. For
                    // example, a stored version 2 is archived as "<id>-2", and the new copy is
                    // saved as version 3.
                    if (!savedInv.compare(newInvObj)) {
                        newInvObj.invVer++;
                        dbrefInvoice.setValue(newInvObj);
                        MainActivity.checkIncrCounter();

                        DatabaseReference refArchive = FIREBASE_DB.getReference("invoicesversion").child(savedInv.invPrefix);
                        refArchive.child(String.format("%s-%s", savedInv.getInvoiceId(), savedInv.getInvVer())).setValue(savedInv);
                    }
                } else {
                    // A new invoice is written as it is, and the counter step and the toast happen
                    // only on this first save.
                    dbrefInvoice.setValue(newInvObj);
                    MainActivity.checkIncrCounter();
                    Toast.makeText(mContext, "invoice saved", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // This runs right away, before the read above has returned.
        MainActivity.etInvTotal.requestFocus();
    }


    /**
     * Removes only the archived versions of the invoice. The live copy under invoices is left in
     * place.
     */
    public static void deleteInvoice(String posId, String invoiceId) {
        // this invoice's versions only: keys "<id>-<ver>"
        FIREBASE_DB.getReference("invoicesversion").child(posId).orderByKey().startAt(invoiceId).endAt(invoiceId + "-\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        ds.getRef().removeValue();
                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Deletes invoices under this POS id whose date is before now minus the given number of days.
     * A status of "all" deletes every such invoice; any other status deletes only invoices with
     * that status, ignoring letter case.
     */
    public static void clearOpenInvoice(String posId, final int days, final String status) {
        final DatabaseReference dbrefInvoices = FIREBASE_DB.getReference("invoices").child(posId);
        dbrefInvoices.keepSynced(true);
        Query q = dbrefInvoices.orderByKey();
        q.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The day count is widened to long before multiplying. For example, 30 days gives
                // a cutoff 2,592,000,000 ms before now.
                long dt = (long) days * ONEDAY;
                Date d = new Date();
                d.setTime(d.getTime() - dt);

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    InvoiceObject cInv = ds.getValue(InvoiceObject.class);

                    // Entries that fail to map, or that have no date, are skipped rather than
                    // deleted.
                    if (cInv != null && cInv.getInvDate() != null && cInv.getInvDate().before(d)) {
                        if (status.equalsIgnoreCase("all")) {
                            ds.getRef().removeValue();
                        } else if (status.equalsIgnoreCase(cInv.getStatus())) {
                            ds.getRef().removeValue();
                        }

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * _invoiceId is a spinner entry built by loadInvoicesHistory in the form "<id> <status>
     * [...]", so the id is the text before the first space.
     */
    public static void loadInvoice(String _posId, String _invoiceId) {
        final DatabaseReference dbrefInvoices = FIREBASE_DB.getReference("invoices").child(_posId);
        final String s = _invoiceId.substring(0, _invoiceId.indexOf(" "));
        dbrefInvoices.orderByKey().equalTo(s).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The equalTo query returns a parent snapshot, so the invoice is read from its
                    // child keyed by that id.
                    final InvoiceObject cInvoice = dataSnapshot.child(s).getValue(InvoiceObject.class);
                    MainActivity.loadInvoice(cInvoice);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * A live listener. Each change to this POS id's invoices rebuilds the whole spinner list,
     * starting with a placeholder entry.
     */
    public static void loadInvoicesHistory(String posId) {
        FIREBASE_DB.getReference("invoices").child(posId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<String> arrayInvoice = new ArrayList<>();
                arrayInvoice.add("SELECT A INVOICE TO LOAD");
                if (dataSnapshot.exists()) {

                    // A setting of 0 lists every invoice. Any other value lists only invoices
                    // dated within that many days of now.
                    int settingDay = Integer.valueOf(MainActivity.sPref.getString("pref_load_invoice_history_day", "1"));

                    long dt = (long) settingDay * ONEDAY;
                    Date d = new Date();
                    d.setTime(d.getTime() - dt);

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        try {
                            InvoiceObject cInv = ds.getValue(InvoiceObject.class);

                            if (cInv != null) {

                                if (settingDay == 0 || cInv.invDate.after(d)) {
                                    // Customer names are flattened to one line and cut to 12
                                    // characters so the spinner entry stays short.
                                    String custName = cInv.invCustomerName.replace("\n", " ");
                                    if (custName.length() > 12)
                                        custName = custName.substring(0, 12);

                                    // "%,1.0f" rounds the total to a whole number with grouping.
                                    // For example, 1234.5 with currency USD shows as "USD1,235".
                                    arrayInvoice.add(String.format("%s %s [%s%,1.0f] [%s]",
                                            cInv.invoiceId,
                                            cInv.status,
                                            cInv.invCurrency,
                                            cInv.invoiceGrandTotal, custName));
                                }

                            }
                        } catch (RuntimeException e) {

                        }
                    }
                }
                MainActivity.invoicesList = arrayInvoice;
                MainActivity.setupLoadInvoiceSpinner();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Collects every invoice whose POS key falls from posGroup to posGroup + "z" and passes the
     * list to PopupQrScan. null is passed when the group is "none", when nothing matches, or when
     * the read is cancelled.
     */
    public static void queryAllInvoices() {
        if (MainActivity.posGroup.equalsIgnoreCase("none")) {
            PopupQrScan.dataChanged(null);
            return;
        }
        FIREBASE_DB.getReference("invoices")
                .orderByKey()
                .startAt(MainActivity.posGroup)
                .endAt(MainActivity.posGroup + "z")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try {
                                ArrayList<InvoiceObject> listInvoices = new ArrayList<>();
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    // The result has two levels, POS prefix and then invoice, so
                                    // both are walked. An invoice that fails to map is skipped
                                    // without stopping the rest.
                                    for (DataSnapshot dsSub : ds.getChildren()) {
                                        try {
                                            listInvoices.add(dsSub.getValue(InvoiceObject.class));
                                        } catch (Exception e) { }
                                    }

                                }
                                PopupQrScan.dataChanged(listInvoices);

                            } catch (Exception e) { }

                        } else {
                            PopupQrScan.dataChanged(null);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        PopupQrScan.dataChanged(null);
                    }
                });
    }

    /**
     * Looks up one scanned invoice id and reports either the invoice or a not-found result to
     * PopupQrScan.
     */
    public static void getInvoiceId(String invoiceId) {
        // a barcode that is not an invoice id ("<prefix>-...") is not found
        if (!invoiceId.contains("-")) {
            PopupQrScan.posIdNotFound();
            return;
        }
        // The POS branch is the text before the first hyphen. For example, "AB-0101" is looked up
        // at invoices/AB/AB-0101.
        String posId = invoiceId.substring(0, invoiceId.indexOf("-"));
        FIREBASE_DB.getReference("invoices")
                .child(posId)
                .child(invoiceId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            PopupQrScan.posIdFound(dataSnapshot.getValue(InvoiceObject.class));
                        } else {
                            PopupQrScan.posIdNotFound();
                        }
                    }

                    // A cancelled read reports nothing, so PopupQrScan gets neither a found nor a
                    // not-found call.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }


    /**
     * Only the keys under setting/currency are used as the currency list, and they are resent on
     * every change.
     */
    public static void queryCurrencyList() {
        FIREBASE_DB.getReference("setting").child("currency").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<String> currency = new ArrayList<>();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    currency.add(ds.getKey());
                }
                VariablesHelper.setCurrencyList(currency);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the region keys once, then loads company data for the stored region, defaulting to
     * "HK", with no preference screen to update.
     */
    public static void queryRegion() {
        FIREBASE_DB.getReference("region").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                listRegion = new ArrayList<>();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    listRegion.add(ds.getKey());
                }
                getCompanyInfo(MainActivity.sPref.getString("pref_region", "HK"), null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Rebuilds the map from scratch on each change, so events removed on the server disappear from
     * it too.
     */
    public static void queryEvents() {
        FIREBASE_DB.getReference("event").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                treeMapEvent = new TreeMap<>();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    treeMapEvent.put(ds.getKey(), ds.getValue().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads the region's company record into MainActivity.compInfo and builds the two invoice
     * headers from it. It stores these in preferences and then starts following that region's
     * invoice counter through getRegionPosId.
     */
    public static void getCompanyInfo(String region, final PreferenceScreen preferenceScreen) {
        FIREBASE_DB.getReference("region").child(region).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    MainActivity.compInfo = dataSnapshot.getValue(CompInfoObject.class);
                    SharedPreferences pref = MainActivity.sPref;
                    CompInfoObject compInfo = MainActivity.compInfo;
                    // The A4 header has three lines, with web, phone and email joined by " | " on
                    // the last line. The "tp" header puts each field on its own line.
                    String header = String.format("%s\n" +
                                    "%s\n" +
                                    "%s | %s | %s",
                            compInfo.companyName, compInfo.address, compInfo.website, compInfo.phone, compInfo.email);
                    String header_tp = String.format("%s\n" +
                                    "%s\n" +
                                    "%s\n" +
                                    "%s\n" +
                                    "%s",
                            compInfo.tp_companyName, compInfo.tp_address, compInfo.phone, compInfo.website, compInfo.email);

                    // The tax id is added to both headers only when the company record has one.
                    if (compInfo.salesTaxId != null) {
                        header += " | " + compInfo.salesTaxId;
                        header_tp += "\n" + compInfo.salesTaxId;
                    }

                    pref.edit().putString("pref_header_a4", header).apply();
                    pref.edit().putString("pref_header_tp", header_tp).apply();
                    // For example, a salesTaxName of "GST" with a salesTax that prints as "7" is
                    // stored as "GST (7%)".
                    pref.edit().putString("pref_sales_tax",
                            String.format("%s (%s%%)", compInfo.salesTaxName, compInfo.salesTax)).apply();

                    // The summaries are refreshed only when a settings screen is passed in. Calls
                    // from queryRegion pass null and update only the preferences.
                    if (preferenceScreen != null) {
                        preferenceScreen.findPreference("pref_header_a4").setSummary(header);
                        preferenceScreen.findPreference("pref_header_tp").setSummary(header_tp);
                        preferenceScreen.findPreference("pref_sales_tax")
                                .setSummary(String.format("%s (%s%%)",
                                        compInfo.salesTaxName,
                                        compInfo.salesTax));
                    }

                    // The add button appears only after company data has loaded, and it is hidden
                    // again if the read is cancelled.
                    MainActivity.imgBtnAdd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                MainActivity.imgBtnAdd.setVisibility(View.INVISIBLE);
            }
        });

        // Called right after the listener is attached, not when it fires, so the invoice counter
        // listener starts even before company data arrives.
        getRegionPosId(region);
    }

    /**
     * Compares the running version code with the server's minimum and latest versions. For
     * example, with running version 10, a minimum of 12 forces an update with no prompt, while a
     * minimum of 8 and a latest version of 11 offers the update; a latest version of 10 does
     * nothing.
     */
    public static void checkVersion(final int _versionCode) {
        DatabaseReference ref = FIREBASE_DB.getReference("setting");
        // keepSynced keeps the settings node cached, so the single read can be served locally.
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int serverVersion = Integer.valueOf(dataSnapshot.child("versioncode").getValue().toString());
                final int minVersion = Integer.valueOf(dataSnapshot.child("minversioncode").getValue().toString());
                if (minVersion > _versionCode) {
                    runUpdateProgram();
                } else if (serverVersion > _versionCode) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("New version available")
                            .setMessage("Do you want to update to newer version?")
                            .setPositiveButton("Update program", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    runUpdateProgram();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Starts UpdateProgram with the fixed APK address, using the context saved at sign-in.
     */
    private static void runUpdateProgram() {
        new UpdateProgram(mContext).execute("http://www.company.example/anapp/pos/pos-debug.apk");
    }

    /**
     * Downloads photos whose "photo" timestamp is at or after this device's last photo update, up
     * to a set number per run. It moves the device timestamp forward only when the run was not cut
     * short.
     */
    public static void checkForNewPhoto() {
        FIREBASE_DB.getReference("setting").child("devices").child(DeviceId).child("photo last updated")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        long lastUpdatedTime = 0;
                        if (dataSnapshot.exists()) {
                            String sTimeStamp = dataSnapshot.getValue().toString();
                            lastUpdatedTime = Long.valueOf(sTimeStamp);
                        } else {
                            // A missing timestamp is stored as 0, and 0 is also used for this run,
                            // so every photo entry qualifies.
                            dataSnapshot.getRef().setValue(0);
                        }

                        DatabaseReference refPhoto = FIREBASE_DB.getReference("photo");
                        refPhoto.keepSynced(true);
                        // orderByValue().startAt is inclusive, so photos stamped at exactly the
                        // stored time are checked again. The existLocal check then skips the ones
                        // that are already on the device.
                        Query q = refPhoto.orderByValue().startAt(lastUpdatedTime);
                        q.addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    int maxDownload = Integer.parseInt(MainActivity.sPref.getString("pref_max_download_cnt", "50"));
                                    int i = 1;
                                    boolean use3G = MainActivity.sPref.getBoolean("preferenceDownloadDatabase", false);

                                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                        // Only photos actually queued for download are counted, so
                                        // files already stored locally do not use up the limit.
                                        if (i > maxDownload) break;
                                        final String itemId = ds.getKey();
                                        if (!DownloadHelper.existLocal(itemId)) {
                                            String imgUrl = "http://shop.company.example/image/images/" + DownloadHelper.getItemPathName(itemId);
                                            DbHelper.downloadItemPhoto(mContext, imgUrl, itemId, use3G);

                                            i++;
                                        }

                                    }

                                    // Only advance the timestamp when every pending photo fitted in this batch
                                    if (i <= maxDownload) {
                                        // For example, with a limit of 50, 49 downloads leave i at
                                        // 50 and the timestamp moves forward. 50 downloads leave i
                                        // at 51, so it does not move, and the next run queries
                                        // again from the same time.
                                        updateDeviceTimeStamp();
                                    }
                                } else {
                                    updateDeviceTimeStamp();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * ServerValue.TIMESTAMP is filled in by the server, so this stamp and the ones savePhotoDb
     * writes are on the same clock. The device clock is not used.
     */
    public static void updateDeviceTimeStamp() {
        FIREBASE_DB.getReference("setting").child("devices").child(DeviceId).child("photo last updated").setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Stamps each photo key with the server time, so every device whose last update is at or
     * before that time picks the photo up in checkForNewPhoto. A null set writes nothing.
     */
    public static void savePhotoDb(HashSet<String> setPhotos) {
        if (setPhotos != null) {
            for (String item : setPhotos) {
                FIREBASE_DB.getReference("photo").child(item).setValue(ServerValue.TIMESTAMP);
            }
        }
    }

    /**
     * Builds a report from posted invoices in the posGroup key range. The invoice list covers
     * sDate to the end date, and the category totals cover the same end date back to the first day
     * of sDate's month.
     */
    public static void queryInvoiceReport(final String posGroup, final Date sDate, final Date eDate) {
        FIREBASE_DB.getReference("invoices")
                .orderByKey()
                .startAt(posGroup)
                .endAt(posGroup + "z")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            TreeSet<ReportCatTotalObject> catTotal = new TreeSet<>();
                            ArrayList<InvoiceObject> listInvoices = new ArrayList<>();
                            Calendar c = Calendar.getInstance();
                            c.setTime(eDate);
                            // nDate is one day after eDate and is used as an exclusive bound,
                            // while sDate is also exclusive because after() is strict. For
                            // example, with sDate on day 15 and eDate on day 20, the list covers
                            // invoices after day 15's time up to before day 21's time, and the
                            // totals start from day 1.
                            c.add(Calendar.DATE, 1);
                            Date nDate = c.getTime();
                            c.setTime(sDate);
                            // Only the day of the month is set to 1; the time of day from sDate is
                            // kept for firstOfMonth.
                            c.set(Calendar.DATE, 1);
                            Date firstOfMonth = c.getTime();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                for (DataSnapshot dsSub : ds.getChildren()) {
                                    try {
                                        InvoiceObject cInv = dsSub.getValue(InvoiceObject.class);
                                        if (cInv.invDate.after(sDate) && cInv.invDate.before(nDate)) {
                                            if (cInv.status.equalsIgnoreCase("posted")) {
                                                listInvoices.add(cInv);
                                            }
                                        }
                                        if (cInv.invDate.after(firstOfMonth) && cInv.invDate.before(nDate)) {
                                            if (cInv.status.equalsIgnoreCase("posted")) {
                                                catTotal = calcReportCatTotal(catTotal, cInv);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // With no posted invoice in range, no PDF is made and the same message
                            // is shown as when the whole range is empty.
                            if (listInvoices.size() > 0) {
                                ReportHelper.createPdfDoc(sDate, eDate, firstOfMonth, listInvoices, catTotal);
                            } else {
                                new AlertDialog.Builder(MainActivity.mCtx)
                                        .setMessage("The date(s) range you selected did not have posted invoice!")
                                        .show();
                            }
                        } else {
                            new AlertDialog.Builder(MainActivity.mCtx)
                                    .setMessage("The date(s) range you selected did not have posted invoice!")
                                    .show();
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * A linear search that matches categories ignoring letter case. It returns null when no entry
     * matches.
     */
    private static ReportCatTotalObject findReportCatObject(TreeSet<ReportCatTotalObject> listRptCat, String category) {
        for (ReportCatTotalObject cat : listRptCat) {
            if (cat.category.equalsIgnoreCase(category)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Adds each invoice line with non-zero quantity and amount into its category total, dividing
     * the amount by the invoice's exchange rate. For example, a line amount of 780 at rate 7.8
     * adds 100.
     */
    private static TreeSet<ReportCatTotalObject> calcReportCatTotal(TreeSet<ReportCatTotalObject> catTotal, InvoiceObject cInv) {
        if (cInv.invLines == null || cInv.invLines.size() <= 0)
            return catTotal;

        for (ItemObject line : cInv.invLines) {
            if (line.qty != 0 && line.lineAmount != 0) {
                ReportCatTotalObject cat = findReportCatObject(catTotal, line.category);
                if (cat == null) {
                    cat = new ReportCatTotalObject(line.category, line.qty, line.lineAmount / cInv.exchRate);
                } else {
                    cat.qty += line.qty;
                    cat.amount += line.lineAmount / cInv.exchRate;
                }

                // For a category that already exists, add finds an equal element by category and
                // leaves the set unchanged. The totals were already updated in place on that same
                // object.
                catTotal.add(cat);
            }
        }
        return catTotal;
    }

    /**
     * The set orders and deduplicates entries only by category, compared with case-sensitive
     * String.compareTo. That is why qty and amount can be changed while the entry stays in the
     * set.
     */
    public static class ReportCatTotalObject implements Comparable<ReportCatTotalObject> {
        String category;
        double qty;
        double amount;

        public ReportCatTotalObject(String category, double qty, double amount) {
            this.category = category;
            this.qty = qty;
            this.amount = amount;
        }

        @Override
        public int compareTo(@NonNull ReportCatTotalObject o) {
            return this.category.compareTo(o.category);
        }
    }
}
