/*
 * Drives MainActivity's invoice screen as a user would, on device settings, product rows,
 * customers and one business relation written before each start. Small helpers type into fields
 * and click buttons, idling the main looper after clicks, and the tests then read the invoice list
 * adapter, the shared MainActivity.curInvoice and the totals text. Dialogs, toasts and started
 * intents are caught through Robolectric shadows. The find screen is built from the intent the
 * load button starts, and the local HTTP server runs for every test and is stopped after it.
 */
package com.elraria.panhui.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The invoice screen's jobs, through MainActivity on a product database made here. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceScreenTest {
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        PosTestSupport.reset();
        server = PosTestSupport.serve(PosTestSupport.files());
        String device = "setting/devices/" + PosTestSupport.DEVICE;
        PosTestSupport.authorizeDevice();
        // POS_ID becomes the prefix of every invoice id made on this device, as the A-HK-3 loaded
        // in the find-screen test shows.
        PosTestSupport.db(device + "/POS_ID").setValue("A");
        PosTestSupport.db(device + "/used counter").setValue(5);
        SQLiteDatabase db = PosTestSupport.productDb();
        // Both items share batch B100, so adding that one batch id puts two lines on the invoice,
        // at cost prices 100 and 50.
        item(db, "R0000011", 100);
        item(db, "R0000012", 50);
        db.execSQL("insert into SalesCust values ('C001', 'Alice', '111', 'alice@shop.example', 'Street 1')");
        db.execSQL("insert into SalesCust values ('C002', 'Bob', '222', 'bob@shop.example', 'Street 2')");
        db.execSQL("insert into CRM values ('BR01', 'Relation One', 'R1', 'One', '333', '444')");
        db.close();
        activity = PosTestSupport.start();
    }

    @After
    public void tearDown() {
        PosTestSupport.stopServer(server);
    }

    /**
     * Fills every column of one sqlitePOS_nj row: the batch is always B100, the price goes in as
     * text (100 becomes "100.0"), and the code price is C followed by the whole-number price, so
     * C100 or C50.
     */
    private static void item(SQLiteDatabase db, String itemId, double cPrice) {
        ContentValues v = new ContentValues();
        v.put("ITEMID", itemId);
        v.put("BATCHID", "B100");
        v.put("CPRICE", String.valueOf(cPrice));
        for (String col : new String[]{"INFO1", "INFO2", "INFO3", "INFO4", "INFO5", "INFO7"}) v.put(col, "");
        v.put("Category", "Rings");
        v.put("Name", "Ring " + itemId);
        v.put("FullDescText", "");
        v.put("CodePrice", "C" + (int) cPrice);
        db.insert("sqlitePOS_nj", null, v);
    }

    /**
     * Idles after the click so whatever the click posted to the main looper has run before the
     * test asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        PosTestSupport.idle();
    }

    /**
     * Only sets the text; nothing reads it until a later click.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void add(String batchId) {
        type(R.id.editTextBatchId, batchId);
        click(R.id.imageButtonAdd);
    }

    private ListView lines() {
        return (ListView) activity.findViewById(R.id.listViewInvoiceLines);
    }

    /**
     * Takes the next started activity off the shadow's queue, checks it is a chooser wrapping a
     * SEND intent and returns that inner intent, so each call consumes one started activity.
     */
    private Intent sentChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void batchIdAddsItsLinesAtRatedPrices() {
        // Each line's price works out as cost × 1.5 × 0.9 = cost × 1.35: 100 gives 135 and 50
        // gives 67.5, which makes 202.5 together.
        type(R.id.editTextExchRate, "1.5");
        type(R.id.editTextDiscountRate, "0.9");
        add("B100");
        assertEquals(2, lines().getAdapter().getCount());
        double sum = 0;
        for (int i = 0; i < 2; i++) {
            ItemObject line = (ItemObject) lines().getAdapter().getItem(i);
            assertEquals(line.cPrice * 1.35, line.price, 0.001);
            sum += line.price;
        }
        assertEquals(202.5, sum, 0.001);
        // A successful add empties the batch id field, and the totals text puts two spaces between
        // the quantity and the total.
        assertEquals("", text(R.id.editTextBatchId));
        assertEquals("202.50", text(R.id.editTextInvTotal));
        assertTrue(text(R.id.textViewTotals), text(R.id.textViewTotals).startsWith("Qty 2  Total 202.50"));
    }

    @Test
    public void miscDiscountAndEmptyOrUnknownIds() {
        // An empty id and an unknown id each raise a toast and add no line.
        add("");
        assertEquals("Enter a batch or item id", ShadowToast.getTextOfLatestToast());
        add("X999");
        assertEquals("Nothing found for X999", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lines().getAdapter().getCount());
        // Both special ids add a line; the misc line sits at position 1, so the Discount line,
        // added after it, is at position 0 with a quantity of 1.
        add("misc");
        add("Discount");
        assertEquals(2, lines().getAdapter().getCount());
        assertEquals("misc", ((ItemObject) lines().getAdapter().getItem(1)).batchId);
        assertEquals(1.0, ((ItemObject) lines().getAdapter().getItem(0)).qty, 0);
        assertTrue(text(R.id.textViewTotals).startsWith("Qty 0  Total 0.00")); // neither counts as an item
    }

    @Test
    public void selectedLinesAreDeleted() {
        add("B100");
        ItemObject kept = (ItemObject) lines().getAdapter().getItem(1);
        // The row view is built straight from the adapter, not laid out in the list, yet clicking
        // its check box selects the invoice line at position 0 and shows the delete button.
        View row = lines().getAdapter().getView(0, null, lines());
        row.findViewById(R.id.checkBoxInvItemSelected).performClick();
        assertEquals(View.VISIBLE, MainActivity.imgBtnDelete.getVisibility());
        click(R.id.imageButtonDelete);
        assertEquals(1, lines().getAdapter().getCount());
        // The surviving line is the same object, and the invoice total is recomputed to its price
        // alone.
        assertEquals(kept, lines().getAdapter().getItem(0));
        assertEquals(View.INVISIBLE, MainActivity.imgBtnDelete.getVisibility());
        assertEquals(MainActivity.curInvoice.invoiceTotal, kept.price, 0);
    }

    @Test
    public void lineQuantityIsTypedInTheRow() {
        add("B100");
        EditText qty = (EditText) lines().getAdapter().getView(0, null, lines()).findViewById(R.id.editTextQty);
        qty.setText("3");
        // The row commits a typed quantity when focus leaves the field, so the test calls the
        // focus listener itself; 3 on this line plus 1 on the other gives Qty 4.
        qty.getOnFocusChangeListener().onFocusChange(qty, false);
        assertTrue(text(R.id.textViewTotals).startsWith("Qty 4"));
        qty.setText("."); // not a number: counts as 0
        qty.getOnFocusChangeListener().onFocusChange(qty, false);
        assertEquals(0, ((ItemObject) lines().getAdapter().getItem(0)).qty, 0);
    }

    /**
     * The search dialog's view holds the search field as child 0 and the result list as child 1;
     * the typed text must narrow the list to exactly one row, which is then clicked.
     */
    private void pickFromSearch(int button, String search) {
        click(button);
        ViewGroup box = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) box.getChildAt(0)).setText(search);
        ListView found = (ListView) box.getChildAt(1);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
    }

    @Test
    public void customerAndBusinessRelationArePicked() {
        // The text bo narrows the two customers to C002 alone, and picking it fills the account,
        // name, email and the customer field.
        pickFromSearch(R.id.buttonCustomer, "bo");
        InvoiceObject inv = MainActivity.curInvoice;
        assertEquals("C002", inv.custAccount);
        assertEquals("Bob", inv.invCustomerName);
        assertEquals("bob@shop.example", inv.invCustomerEmail);
        assertEquals("Bob", text(R.id.editTextCustomer));
        // The text one is matched only if case is ignored, since the relation's fields hold One
        // and Relation One but no lowercase one.
        pickFromSearch(R.id.buttonBusRel, "one");
        assertEquals("BR01", inv.busRelAccount);
        assertEquals("BR01", text(R.id.buttonBusRel));
    }

    @Test
    public void savedInvoiceLoadsBackFromHistory() {
        add("B100");
        InvoiceObject saved = MainActivity.curInvoice;
        // Save, then New: the history spinner then holds two entries, with the saved invoice at
        // position 1.
        click(R.id.buttonSave);
        click(R.id.buttonNew);
        Spinner history = (Spinner) activity.findViewById(R.id.spinnerLoadInvoice);
        assertEquals(2, history.getAdapter().getCount());
        history.setSelection(1);
        PosTestSupport.idle();
        // The loaded invoice is a new object that compare finds equal to the one saved.
        assertTrue(MainActivity.curInvoice != saved && saved.compare(MainActivity.curInvoice));
        assertEquals(101, MainActivity.posId); // the saved invoice took the next number
    }

    @Test
    public void postedInvoiceIsInTheMailedReport() throws Exception {
        File photo = new File(MainActivity.LOCAL_IMAGE_PATH + DownloadHelper.getItemPathName("R0000011"));
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "not a jpeg".getBytes()); // left out of the report
        PosTestSupport.db("invoices/A/A-HK-1/status").setValue("posted"); // no date: skipped, the scan goes on
        add("B100");
        // Posting locks the invoice, disabling add and save until New is clicked.
        click(R.id.buttonPost);
        assertFalse(activity.findViewById(R.id.imageButtonAdd).isEnabled() || activity.findViewById(R.id.buttonSave).isEnabled());
        // The report asks for two dates in turn, through two date pickers; both are set to the
        // invoice's day so the posted invoice falls in the range.
        click(R.id.buttonReport);
        Calendar day = Calendar.getInstance();
        day.setTime(MainActivity.curInvoice.invDate);
        for (int i = 0; i < 2; i++) {
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            PosTestSupport.idle();
        }
        // The report PDF is named from both dates in yyyy.MM.dd form, written to the download
        // path, then offered through a chooser addressed to the configured recipient.
        String date = new SimpleDateFormat("yyyy.MM.dd").format(day.getTime());
        File pdf = new File(MainActivity.DOWNLOAD_PATH + "POS_sales_report_" + date + "-" + date + ".pdf");
        // ISO-8859-1 maps each byte to one character, so the first four bytes can be checked
        // against the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent send = sentChooser();
        assertArrayEquals(new String[]{"ax.operator@company.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(R.id.buttonNew);
        assertTrue(activity.findViewById(R.id.imageButtonAdd).isEnabled() && activity.findViewById(R.id.buttonSave).isEnabled());
    }

    @Test
    public void printWritesThePdfAndSendsIt() throws Exception {
        add("B100");
        click(R.id.buttonPrint);
        // The printed PDF takes the invoice id as its file name, and the shared stream URI ends
        // with that name.
        File pdf = new File(MainActivity.DOWNLOAD_PATH + MainActivity.curInvoice.invoiceId + ".pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent send = sentChooser();
        assertEquals("Invoice " + MainActivity.curInvoice.invoiceId, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(pdf.getName()));
    }

    @Test
    public void findScreenListsFiltersAndLoadsInvoices() {
        for (String name : new String[]{"Alice", "Bob"}) {
            // The invoice numbers come from the name lengths, 5 and 3, giving A-HK-5 and A-HK-3,
            // written straight to the database.
            InvoiceObject inv = new InvoiceObject("A", "HK", name.length());
            inv.invCustomerName = name;
            PosTestSupport.db("invoices/A/" + inv.invoiceId).setValue(inv);
        }
        click(R.id.imageButtonLoad);
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The find screen is built from the intent the load button started, since Robolectric only
        // records that intent.
        PopupQrScan find = Robolectric.buildActivity(PopupQrScan.class, open).setup().get();
        PosTestSupport.idle();
        RecyclerView list = (RecyclerView) find.findViewById(R.id.recyclerViewPosId);
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) find.findViewById(R.id.editTextScanSearch)).setText("bob");
        assertEquals(1, list.getAdapter().getItemCount());
        // Measuring and laying out the list makes the RecyclerView create its row views, so
        // getChildAt(0) has a row to click.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        FirebaseHelper.getInvoiceId("1234567"); // a scanned barcode that is no invoice id
        assertEquals("POS Invoice ID not found!", ShadowToast.getTextOfLatestToast());
        // Clicking the only row left loads A-HK-3, the invoice with number 3, and closes the find
        // screen.
        list.getChildAt(0).performClick();
        assertEquals("A-HK-3", MainActivity.curInvoice.invoiceId);
        assertTrue(find.isFinishing());
    }

    @Test
    public void findScreenWithoutReportsListsNothingAndTakesTyping() {
        // With reports set to none the list stays empty, and typing a filter does not fill it.
        MainActivity.REPORT_ALLOWED = "none";
        MainActivity.setupReportAllow();
        click(R.id.imageButtonLoad);
        PopupQrScan find = Robolectric.buildActivity(PopupQrScan.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) find.findViewById(R.id.editTextScanSearch)).setText("bob");
        assertEquals(0, ((RecyclerView) find.findViewById(R.id.recyclerViewPosId)).getAdapter().getItemCount());
    }
}
