/*
 * Starts MainActivity against device settings written to the test database and checks what the
 * start leaves in its static fields and views. An authorised device gets company info, the invoice
 * history and its next invoice number, and an unknown device gets a refusal message. The report
 * setting shows or hides the report button.
 */
package com.elraria.panhui.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        PosTestSupport.reset();
        server = PosTestSupport.serve(PosTestSupport.files()); // the start asks for the server's db version
    }

    @After
    public void tearDown() {
        PosTestSupport.stopServer(server);
    }

    @Test
    public void authorizedDeviceGetsCompanyInfoHistoryAndNextNumber() {
        String device = "setting/devices/" + PosTestSupport.DEVICE;
        PosTestSupport.authorizeDevice();
        // With POS_ID KLN and a next number of 205 for HK, the current invoice becomes KLN-HK-205:
        // the POS id, region and number joined by dashes.
        PosTestSupport.db(device + "/POS_ID").setValue("KLN");
        PosTestSupport.db(device + "/used counter").setValue(3);
        PosTestSupport.db(device + "/Next POS Invoice ID/HK").setValue("205");
        // The region's sales tax of 5 is copied onto the current invoice.
        PosTestSupport.db("region/HK/salesTax").setValue(5);
        InvoiceObject saved = new InvoiceObject("KLN", "HK", 7);
        saved.invCustomerName = "Bob";
        PosTestSupport.db("invoices/KLN/KLN-HK-7").setValue(saved);

        PosTestSupport.start();

        assertEquals("Example Company Ltd.", MainActivity.compInfo.companyName);
        assertEquals(View.VISIBLE, MainActivity.imgBtnAdd.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.imgBtnLoad.getVisibility());
        assertEquals(205, MainActivity.posId);
        // One saved invoice gives two history entries; the saved one is entry 1 and begins with
        // its id and status.
        assertEquals(2, MainActivity.invoicesList.size());
        assertTrue(MainActivity.invoicesList.get(1).startsWith("KLN-HK-7 open"));
        assertEquals("KLN-HK-205", MainActivity.curInvoice.invoiceId); // the invoice on screen since the start
        assertEquals(5, MainActivity.curInvoice.salesTax, 0);
    }

    @Test
    public void unknownDeviceIsToldItIsNotAuthorized() {
        // authorizeDevice is not called here, so the start shows a dialog naming the device id.
        PosTestSupport.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(PosTestSupport.DEVICE) && message.contains("not authorized"));
    }

    @Test
    public void reportAllowedOwnNoneOrAGroup() {
        PosTestSupport.authorizeDevice();
        PosTestSupport.db("setting/devices/" + PosTestSupport.DEVICE + "/POS_ID").setValue("A");
        PosTestSupport.start();
        View report = MainActivity.mActivity.findViewById(R.id.buttonReport);
        assertEquals("A", MainActivity.posGroup); // "own", written for a device that has no setting
        assertEquals(View.VISIBLE, report.getVisibility());
        // The value none hides the report button entirely (GONE); a group name shows it again and
        // becomes posGroup.
        MainActivity.REPORT_ALLOWED = "none";
        MainActivity.setupReportAllow();
        assertEquals("none", MainActivity.posGroup);
        assertEquals(View.GONE, report.getVisibility());
        MainActivity.REPORT_ALLOWED = "GRP";
        MainActivity.setupReportAllow();
        assertEquals("GRP", MainActivity.posGroup);
        assertEquals(View.VISIBLE, report.getVisibility());
    }
}
