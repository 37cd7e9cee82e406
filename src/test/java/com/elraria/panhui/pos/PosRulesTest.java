/*
 * Checks the rules under the invoice screen and the jobs without starting the activity: invoice
 * totals, line deletion, category counts, comparison, signature encoding, price rounding, product
 * lookup, file copy, move and unpack, photo paths and the find-screen filter. Each test builds its
 * objects directly or writes rows with productDb, then calls one helper and checks the result.
 */
package com.elraria.panhui.pos;

import static com.elraria.panhui.pos.PosTestSupport.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** The rules the jobs and the invoice screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class PosRulesTest {

    @Before
    public void setUp() {
        reset();
        // ItemObject's constructor prices from curInvoice's exchange and discount rates, so a
        // current invoice must exist before any line is built.
        MainActivity.LOCAL_APP_PATH = localAppPath();
        MainActivity.curInvoice = new InvoiceObject("A", "HK", 1);
    }

    /**
     * setPrice rounds to two decimals, so the MISC price of 3.333 is stored as 3.33.
     */
    private static ItemObject line(String batchId, String category, double qty, double price) {
        ItemObject line = new ItemObject();
        line.batchId = batchId;
        line.category = category;
        line.qty = qty;
        line.setPrice(price);
        return line;
    }

    private static InvoiceObject invoice() {
        InvoiceObject inv = new InvoiceObject("A", "HK", 1);
        inv.setSalesTax(5);
        inv.addInvoiceLine(line("B1", "Rings", 2, 10));
        inv.addInvoiceLine(line("discount", "", -1, 5));
        inv.addInvoiceLine(line("MISC", "", 1, 3.333));
        return inv;
    }

    @Test
    public void invoiceTotalsCountTaxAndPayments() {
        InvoiceObject inv = invoice();
        inv.setInvoicePayment(new TreeMap<>(Map.of("Cash", 10.0, "Card", 5.0)));
        // Called twice to show the totals are recomputed rather than added to: 20 − 5 + 3.33 =
        // 18.33, where only the B1 line's 2 counts as quantity; tax is 5 % of that, and net
        // subtracts the 15 paid.
        inv.calcInvoiceTotal();
        inv.calcInvoiceTotal();
        assertEquals(2, inv.invoiceQty, 0);
        assertEquals(18.33, inv.invoiceTotal, 1e-9);
        assertEquals(18.33 * 0.05, inv.salesTaxAmount, 1e-9);
        assertEquals(18.33 * 1.05, inv.invoiceGrandTotal, 1e-9);
        assertEquals(15, inv.totalPayment, 0);
        assertEquals(18.33 * 1.05 - 15, inv.netAmount, 1e-9);
    }

    @Test
    public void deleteSelectedRemovesThoseLinesAndRecomputes() {
        InvoiceObject inv = invoice();
        // addInvoiceLine puts each new line first, so indexes 0 and 1 are the MISC and discount
        // lines; B1 alone remains, and the grand total is 20 × 1.05 = 21.
        inv.invLines.get(0).setSelected(true);
        inv.invLines.get(1).setSelected(true);
        inv.deleteSelected();
        assertEquals(1, inv.invLines.size());
        assertEquals("B1", inv.invLines.get(0).batchId);
        assertEquals(21.0, inv.invoiceGrandTotal, 1e-9);
    }

    @Test
    public void sumQtyByCategoryBuckets() {
        InvoiceObject inv = new InvoiceObject("A", "HK", 1);
        inv.invLines.addAll(List.of(line("1", "Rings", 2, 1), line("2", "Bangles", 1, 1), line("3", "Bracelets", 3, 1),
                line("4", "", 5, 1), line("5", "Watches", 4, 1), line("6", "Pendants", 1, 1)));
        inv.sumQtyByCategory();
        // Keys print in order: Bangles and Bracelets share B (1 + 3 = 4), Watches lands in O, the
        // line with no category is counted nowhere, and E and N appear at zero.
        assertEquals("{B=4.0, E=0.0, N=0.0, O=4.0, P=1.0, R=2.0}", inv.qtyByCat.toString());
    }

    @Test
    public void compareNullAndCaseRules() {
        InvoiceObject a = new InvoiceObject("A", "HK", 1), b = new InvoiceObject("A", "HK", 1);
        b.invDate = a.invDate;
        // Sales person and status compare ignoring case, while currency, customer name and
        // payments must match exactly; a null sales person against a set one is unequal.
        a.salesPerson = "Ann";
        b.salesPerson = "ANN";
        b.status = "OPEN";
        assertTrue(a.compare(b));
        b.invCurrency = "HKD";
        assertFalse(a.compare(b));
        a.invCurrency = "HKD";
        a.invCustomerName = "Bob";
        b.invCustomerName = "bob";
        assertFalse(a.compare(b));
        b.invCustomerName = "Bob";
        a.invoicePayment = Map.of("Cash", 1.0);
        assertFalse(a.compare(b));
        b.invoicePayment = Map.of("Cash", 1.0);
        assertTrue(a.compare(b));
        a.salesPerson = null;
        assertFalse(a.compare(b));
    }

    @Test
    public void signatureIsEncodedScaledAndDecoded() {
        InvoiceObject inv = new InvoiceObject("A", "HK", 1);
        Bitmap drawn = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.BLUE);
        // The 640 × 200 drawing is stored as one line of text with its signing time, and decoding
        // gives a bitmap half the size, 320 × 100, with the colour kept.
        inv.putSignatureDataFromBmp(drawn);
        assertFalse(inv.signatureData.contains("\n"));
        assertFalse(inv.signedTime.isEmpty());
        Bitmap back = inv.convertSignatureBmp();
        assertEquals(320, back.getWidth());
        assertEquals(100, back.getHeight());
        assertEquals(Color.BLUE, back.getPixel(10, 10));
        inv.signatureData = null;
        assertNull(inv.convertSignatureBmp());
    }

    @Test
    public void itemPriceRoundingAndCompare() {
        MainActivity.curInvoice.exchRate = 1.5;
        MainActivity.curInvoice.discountRate = 0.9;
        ItemObject a = new ItemObject("B1", "ABC-1", "CP", "Gold", "d", "Rings", 2, 100, "n", "f");
        ItemObject b = new ItemObject("B1", "ABC-1", "CP", "Gold", "d", "Rings", 2, 100, "n", "f");
        // 100 × 1.5 × 0.9 = 135.
        assertEquals(135.0, a.price, 0);
        assertTrue(a.compare(b));
        // Line amounts round to two decimals, so 12.3456 becomes 12.35, and compare sees the
        // difference.
        b.setLineAmount(12.3456);
        assertEquals(12.35, b.lineAmount, 0);
        assertFalse(a.compare(b));
        b.lineAmount = 0;
        // Code price is compared with case.
        b.codePrice = "cp";
        assertFalse(a.compare(b));
        a.setPrice(1.006);
        assertEquals(1.01, a.price, 0);
    }

    @Test
    public void batchInfoDescriptionAndPlaceholders() {
        SQLiteDatabase db = productDb();
        String insert = "insert into sqlitePOS_nj values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        db.execSQL(insert, new Object[]{"ABC-1234567", "B100", "12.5", "Gold", "18K", "", "2g", "", "Rings", "Ring", "", "CP1", "Size 7"});
        db.execSQL(insert, new Object[]{"ABC-7654321", "B200", "3", "", "Silver", null, null, "", "Rings", null, "", "CP2", null});
        db.close();
        ItemObject item = DbHelper.getBatchInfo("B100").get(0);
        assertEquals("ABC-1234567 CP1 Gold Rings 12.5 1.0", String.join(" ", item.itemId, item.codePrice, item.metalTone,
                item.category, String.valueOf(item.cPrice), String.valueOf(item.qty)));
        // The description joins the non-empty name and detail fields with line breaks and leaves
        // out the empty ones.
        assertEquals("Ring\n18K\n2g\nSize 7", item.description);
        assertEquals(item.description, item.fullDesc);
        // A search for 7654321 finds item ABC-7654321, though its batch is B200; with its other
        // text fields empty or null, only Silver is left in the description.
        ItemObject nameless = DbHelper.getBatchInfo("7654321").get(0);
        assertEquals("Silver", nameless.description);
        assertEquals("", nameless.itemName); // the report and the invoice compare read it
        // misc gives a line of quantity 0 and DISCOUNT, whatever its case, one of quantity 1.
        assertEquals(0, DbHelper.getBatchInfo("misc").get(0).qty, 0);
        assertEquals(1, DbHelper.getBatchInfo("DISCOUNT").get(0).qty, 0);
    }

    @Test
    public void copyMoveAndUnpackStayInTheirFolders() throws Exception {
        String dir = app().getCacheDir() + "/";
        Files.write(new File(dir + "a.txt").toPath(), "hi".getBytes());
        // copyFile makes the missing target folders and, with false, leaves the source in place,
        // while moveFile removes it.
        assertTrue(DbHelper.copyFile(dir, "a.txt", dir + "x/y/", false));
        assertTrue(new File(dir + "a.txt").exists());
        DbHelper.moveFile(dir + "x/y/", "a.txt", dir + "z/");
        assertFalse(new File(dir + "x/y/a.txt").exists());
        assertEquals("hi", new String(Files.readAllBytes(new File(dir + "z/a.txt").toPath())));

        // Entries beginning with ../ would land outside the target folder t/, and unpackZip writes
        // neither that file nor that folder; it returns false when the archive does not exist.
        zip(dir + "p.zip", "in/", "in/p.jpg", "../out.jpg", "../t2/", "../t2/s.jpg");
        assertTrue(DbHelper.unpackZip(dir + "t/", dir + "p.zip"));
        assertTrue(new File(dir + "t/in/p.jpg").isFile());
        assertFalse(new File(dir + "out.jpg").exists());
        assertFalse(new File(dir + "t2").exists());
        assertFalse(DbHelper.unpackZip(dir + "t/", dir + "none.zip"));
    }

    @Test
    public void itemPhotoPathsAndListing() throws Exception {
        // The path is the prefix before the dash and the first three digits after it; a shorter
        // number is used whole, and a two-letter prefix gives no path.
        assertEquals("ABC/123/", DownloadHelper.getItemPath("ABC-1234567"));
        assertEquals("ABC/123/ABC-1234567.jpg", DownloadHelper.getItemPathName("ABC-1234567"));
        assertEquals("ABC/12/ABC-12.jpg", DownloadHelper.getItemPathName("ABC-12"));
        assertEquals("", DownloadHelper.getItemPathName("AB-12"));
        String images = localAppPath() + "images/";
        for (String path : new String[]{"ABC/123/ABC-1234567.jpg", "thumb/ABC/123/ABC-1234567.jpg", "thumb/XYZ/999/XYZ-9999999.jpg", "MISC-1.jpg"}) {
            new File(images + path).getParentFile().mkdirs();
            new File(images + path).createNewFile();
        }
        // Listing leaves out the thumb subfolder, so XYZ-9999999, present only under thumb, is
        // missing, and names come back without .jpg.
        assertEquals(Set.of("ABC-1234567", "MISC-1"), DownloadHelper.listFiles(images, new HashSet<>()));
    }

    @Test
    public void posIdFilterMatchesAcrossFieldsIgnoringCase() {
        InvoiceObject bob = new InvoiceObject("A", "HK", 7), carol = new InvoiceObject("A", "HK", 12);
        bob.custAccount = "A1";
        bob.invCustomerName = "Bob";
        carol.custAccount = "C9";
        carol.invCustomerName = "Carol";
        PosIdRecyclerViwerAdapter adapter = new PosIdRecyclerViwerAdapter(app(), new ArrayList<>(List.of(bob, carol)));
        // 1B is in no single field of either invoice, only where the account A1 meets the first
        // customer's name, so the fields are matched as one joined text; CAROL shows case is
        // ignored, and an empty filter restores both.
        adapter.setFilter("1B");
        assertEquals(1, adapter.getItemCount());
        adapter.setFilter("CAROL");
        assertEquals(1, adapter.getItemCount());
        adapter.setFilter("");
        assertEquals(2, adapter.getItemCount());
    }
}
