package com.elraria.panhui.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        PosTestSupport.reset();
    }

    @Test
    public void authorizedDeviceGetsCompanyInfoHistoryAndNextNumber() {
        String device = "setting/devices/" + PosTestSupport.DEVICE;
        PosTestSupport.authorizeDevice();
        PosTestSupport.db(device + "/POS_ID").setValue("A");
        PosTestSupport.db(device + "/used counter").setValue(3);
        PosTestSupport.db(device + "/Next POS Invoice ID/HK").setValue("205");
        InvoiceObject saved = new InvoiceObject("A", "HK", 7);
        saved.invCustomerName = "Bob";
        PosTestSupport.db("invoices/A/A-HK-7").setValue(saved);

        PosTestSupport.start();

        assertEquals("Example Company Ltd.", MainActivity.compInfo.companyName);
        assertEquals(View.VISIBLE, MainActivity.imgBtnAdd.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.imgBtnLoad.getVisibility());
        assertEquals(205, MainActivity.posId);
        assertEquals(2, MainActivity.invoicesList.size());
        assertTrue(MainActivity.invoicesList.get(1).startsWith("A-HK-7 open"));
    }

    @Test
    public void unknownDeviceIsToldItIsNotAuthorized() {
        PosTestSupport.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(PosTestSupport.DEVICE) && message.contains("not authorized"));
    }
}
