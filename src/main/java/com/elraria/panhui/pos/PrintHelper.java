/*
 * Renders one invoice as an A4 PDF on an Android PrintedPdfDocument and saves it under the app's
 * external Downloads folder, named by invoice id. It returns the path, or an empty string on
 * failure. createPdf stores the invoice, document, page and canvas in static fields, then calls
 * the print helpers in a fixed order. Each helper draws at the shared vertical cursor curY and
 * moves it down, so the next helper starts below it. When the next invoice line or the totals
 * block would reach the footer band, it prints a continue note and a footer, then starts a new
 * page that repeats the page header, invoice header and column titles.
 */
package com.elraria.panhui.pos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PrintHelper {

    /**
     * topMargin and bottomMargin appear only in the print attributes; rightMargin also sets the
     * gap between right-aligned header and footer text and the canvas edge.
     */
    private static final int topMargin = 10, bottomMargin = 10, leftMargin = 30, rightMargin = 20;
    /**
     * Height of the band kept free at the bottom of every page; the footer rule is drawn at totalY
     * - footerHeight, and the page-break checks keep content above it.
     */
    private static final int footerHeight = 50;

    // x-axis positions...
    private static final int xLogo = 20, xCompanyInfo = 100, xHeader = 10, xColImage = 30;
    private static final int yLogo = 25;
    /**
     * xColQty, xColPrice and xColAmount are right edges, because those columns are drawn
     * right-aligned; xColLineNbr, xColItem and xColDescription are left edges.
     */
    private static final int xColLineNbr = 15, xColItem = 115, xColDescription = 185, xColQty = 460, xColPrice = 510;
    /**
     * xColRtHeader is the right edge of the header labels, and their values start 5 units to its
     * right; xColAmount also serves as the right edge of the totals and signature text.
     */
    private static final int xColRtHeader = 480, xColAmount = 570;

    /**
     * Filled from MainActivity.mCtx on the first createPdf call and kept for later calls.
     */
    private static Context mContext;
    private static InvoiceObject cInvoice;
    private static PrintedPdfDocument document;
    private static PdfDocument.Page page;
    private static Canvas canvas;
    /**
     * curTextSize holds the last size set by a header or line helper; createPdf uses it as the
     * extra gap after each line, and printTotalAmount uses it as its text size.
     */
    private static int curTextSize = 0, curY = 0;
    /**
     * curPage is zero-based and is shown as curPage + 1 in the footer; totalY is the canvas height
     * of the first page, used for every page.
     */
    private static int curPage, totalY;


    /**
     * Lays out the whole invoice and writes the PDF, returning the file path only if the file
     * exists afterwards. On an IOException it prints the stack trace and returns an empty string.
     */
    static public String createPdf(InvoiceObject _invoice) {
        String sFilename;
        if (mContext == null) mContext = MainActivity.mCtx;

        cInvoice = _invoice;
        sFilename = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile().toString() + "/" + cInvoice.getInvoiceId() + ".pdf";

        File outputfile = new File(sFilename);
        // An earlier PDF for the same invoice id is removed before rendering starts.
        if (outputfile.exists())
            outputfile.delete();

        try {
            // The Margins arguments are in thousandths of an inch, ordered left, top, right,
            // bottom. The margin constants are used elsewhere as canvas units.
            PrintAttributes printAttributes = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(new PrintAttributes.Margins(leftMargin, topMargin, rightMargin, bottomMargin))
                    .setResolution(new PrintAttributes.Resolution(cInvoice.getInvoiceId(), "Sample Store POS invoice", 288, 288))
                    .build();

            document = new PrintedPdfDocument(mContext.getApplicationContext(), printAttributes);
            curPage = 0;
            page = document.startPage(curPage);
            canvas = page.getCanvas();

            totalY = canvas.getHeight();
            curY = 0;
            printPageHeader();
            printHorizontalLine(0, 0);
            curY += 10;
            printInvoiceHeader();
            printHorizontalLine(0, 0);
            printInvoiceLineTitle();
            // On the first page the cursor is pulled up 2 units before the rule under the column
            // titles, while printNewPage moves it down 5, so the rule sits at a slightly different
            // offset after a page break.
            curY -= 2;
            printHorizontalLine(0, 0);

            // Lines
            List<ItemObject> invLines = cInvoice.getInvLines();
            int sizes = invLines.size();
            // i counts down from the list size, so line numbers rise from 1 while the list is read
            // from its last element to its first; with 3 lines, i=3 prints number 1 from index 2,
            // and i=1 prints number 3 from index 0.
            for (int i = sizes; i > 0; i--) {
                printInvoiceLine(sizes - i + 1, invLines.get(i-1));
                // Adds a blank gap of the current text size (8 after printInvoiceLine) between
                // rows.
                curY += curTextSize;
                // Breaks the page once fewer than 75 units remain above the footer band; for
                // example, with totalY 842 the break happens when curY exceeds 842 - 50 - 75 =
                // 717.
                if ((curY + 75) > (totalY - footerHeight)) {
                    printContinue();
                    printPageFooter();
                    printNewPage();
                }
            }

            printHorizontalLine(0, 0);
            curY += 5;

            // The totals block gets its own check with a larger 140-unit reserve, so it moves to a
            // new page rather than run into the footer.
            if ((curY + 140) > (totalY - footerHeight)) {
                printContinue();
                printPageFooter();
                printNewPage();
            }
            printTotalAmount();
            printPageFooter();
            // The last page must be finished before writeTo; the earlier pages were finished by
            // printNewPage.
            document.finishPage(page);

            try (FileOutputStream out = new FileOutputStream(outputfile)) {
                document.writeTo(out); // Write the document content
            } finally {
                // The document is closed even if writing fails; the IOException then reaches the
                // outer catch.
                document.close();
            }

            if (outputfile.exists()) return sFilename;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return "";
    }

    /**
     * Closes the current page and opens the next, then resets the cursor and repeats the header
     * sequence. Callers print the continue note and footer first, because finishing the page ends
     * drawing on it.
     */
    private static void printNewPage() {
        document.finishPage(page);
        page = document.startPage(++curPage);
        canvas = page.getCanvas();
        curY = 0;
        printPageHeader();
        printHorizontalLine(0, 0);
        curY += 10;
        printInvoiceHeader();
        printHorizontalLine(0, 0);
        printInvoiceLineTitle();
        curY += 5;
        printHorizontalLine(0, 0);
    }

    /**
     * Draws two columns from the same starting curY. On the left, leftY tracks quantities,
     * remarks, the amount in words and fixed notes. On the right, curY tracks the money totals,
     * payments, signature and test mark. The cursor then jumps below the taller column before the
     * rule and the footer text.
     */
    private static void printTotalAmount() {
        // Prints at most two decimals and drops trailing zeros: 12.5 gives "12.5" and 3.0 gives
        // "3".
        DecimalFormat df = new DecimalFormat("#,###.##");
        Paint paintTotalAmount = new Paint();
        paintTotalAmount.setColor(Color.BLACK);
        paintTotalAmount.setTextSize(curTextSize);

        int leftY = curY;
        canvas.drawText(String.format("Total quantity: %s", df.format(cInvoice.getInvoiceQty())), xColItem - 100, leftY, paintTotalAmount);
        leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());

        // total qty by categories
        String lnQty = "";
        if (cInvoice.qtyByCat != null) {
            double cnt;
            for (Map.Entry<String, Double> entry : cInvoice.qtyByCat.entrySet()) {
                cnt = entry.getValue();
                if (cnt != 0) {
                    // Categories with zero quantity are skipped, and each kept one adds "key-qty /
                    // ", for example "A-3 / B-2 / ".
                    lnQty += String.format("%s-%s / ", entry.getKey(), df.format(cnt));
                }
            }
        }
        int pos = lnQty.lastIndexOf("/");
        // Cuts at the last slash, so "A-3 / B-2 / " becomes "A-3 / B-2 " with its trailing space;
        // an empty string has no slash (pos -1) and is left as it is.
        if (pos > 3) {
            lnQty = lnQty.substring(0, pos);
        }
        canvas.drawText(lnQty, xColItem - 100, leftY, paintTotalAmount);
        leftY += ((paintTotalAmount.descent() - paintTotalAmount.ascent()) * 1.5);

        // Other information
        if (cInvoice.footerRemark != null && cInvoice.footerRemark.length() > 0) {
            for (String ln : cInvoice.footerRemark.split("\n")) {
                canvas.drawText(ln, xColItem - 100, leftY, paintTotalAmount);
                leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
            }
            // leave an empty line
            leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
        }

        paintTotalAmount.setTextSize(7);
        // The whole-unit part comes from casting the grand total to long, which truncates toward
        // zero.
        String totalInWords = String.format("Says Total Amount %s %s", cInvoice.invCurrency, NumberToWords.convert((long)cInvoice.invoiceGrandTotal));
        double cents = cInvoice.invoiceGrandTotal % 1.0; // get decimal part
        // A fraction of 0.01 or less is left out; for 125.40 the remainder is about 0.4, and %1.0f
        // rounds 40.0000… to " and 40/100".
        if (cents > 0.01) {
            totalInWords += String.format(" and %1.0f/100", cents * 100);
        }
        totalInWords += ".";
        canvas.drawText(totalInWords, xColItem - 100, leftY, paintTotalAmount);
        leftY += ((paintTotalAmount.descent() - paintTotalAmount.ascent()) * 2);

        paintTotalAmount.setTextSize(curTextSize);
        canvas.drawText("ORIGIN: HONG KONG", xColItem - 100, leftY, paintTotalAmount); leftY += ((paintTotalAmount.descent() - paintTotalAmount.ascent()) * 1.5);
        canvas.drawText("MARKS & NOS. AS ADD.", xColItem - 100, leftY, paintTotalAmount); leftY += ((paintTotalAmount.descent() - paintTotalAmount.ascent()) * 1.5);
        canvas.drawText("WE CERTIFY THAT THERE IS NO SOLID WOOD PACKAGING MATERIAL.", xColItem - 100, leftY, paintTotalAmount); leftY += ((paintTotalAmount.descent() - paintTotalAmount.ascent()) * 1.5);
        String remark = MainActivity.INVOICE_REMARK;
        if (remark.length() > 0) {

            for (String ln : remark.split("\n")) {
                canvas.drawText(ln, xColItem - 100, leftY, paintTotalAmount);
                leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
            }
        }

        // From here the right column draws each label right-aligned ending at xColPrice and each
        // value right-aligned ending at xColAmount.
        paintTotalAmount.setTextAlign(Paint.Align.RIGHT);
        if (cInvoice.getTotalDiscountedAmount() != 0) {
            canvas.drawText("Total discount: ", xColPrice, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(String.format("%,1.2f", cInvoice.getTotalDiscountedAmount()), xColAmount, curY, paintTotalAmount);
            // The compound assignment adds a double to the int cursor and truncates the result
            // back to int.
            curY += 1.5 * (paintTotalAmount.descent() - paintTotalAmount.ascent());
            paintTotalAmount.setTypeface(Typeface.DEFAULT); // remove Bold font
        }

        canvas.drawText(String.format("Total in %s: ", cInvoice.invCurrency), xColPrice, curY, paintTotalAmount);
        paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(String.format("%,1.2f", cInvoice.invoiceTotal), xColAmount, curY, paintTotalAmount);
        paintTotalAmount.setTypeface(Typeface.DEFAULT); // remove Bold font
        curY += (1.5 * (paintTotalAmount.descent() - paintTotalAmount.ascent()));

        // Without sales tax, neither a tax row nor a separate grand total is printed; only the
        // total line above appears.
        if (cInvoice.salesTaxAmount != 0) {
            canvas.drawText(String.format("%s(%s%%): ", cInvoice.salesTaxName, cInvoice.salesTax), xColPrice, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(String.format("%,1.2f", cInvoice.salesTaxAmount), xColAmount, curY, paintTotalAmount);
            curY += (1.5 * (paintTotalAmount.descent() - paintTotalAmount.ascent()));

            canvas.drawText(String.format("Grand total in %s: ", cInvoice.invCurrency), xColPrice, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(String.format("%,1.2f", cInvoice.invoiceGrandTotal), xColAmount, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT); // remove Bold font
            curY += (1.5 * (paintTotalAmount.descent() - paintTotalAmount.ascent()));

        }

        printHorizontalLine(xColPrice - 110, 0);
        curY += 3;

        if (cInvoice.invoicePayment != null && cInvoice.invoicePayment.size() > 0) {
            for (Map.Entry<String, Double> entry : cInvoice.invoicePayment.entrySet()) {
                canvas.drawText(String.format("Payment in %s: ", entry.getKey()), xColPrice, curY, paintTotalAmount);

                paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
                // Payments are printed with their sign flipped, so they show as deductions from
                // the total.
                canvas.drawText(String.format("%,1.2f", entry.getValue() * -1), xColAmount, curY, paintTotalAmount);
                curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
                paintTotalAmount.setTypeface(Typeface.DEFAULT); // remove Bold font
            }
            printHorizontalLine(xColPrice - 110, 0);
            curY += 3;
        }
        canvas.drawText(String.format("Net amount in %s: ", cInvoice.getInvCurrency()), xColPrice, curY, paintTotalAmount);
        paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(String.format("%,1.2f", cInvoice.getNetAmount() ), xColAmount, curY, paintTotalAmount);
        // The signature image and signature line appear only when the netAmount field is non-zero;
        // the net amount label and value above always print.
        if (cInvoice.netAmount != 0) {
            if (cInvoice.signatureData != null && cInvoice.signatureData.length() > 0) {
                curY += 20;
                Bitmap sign = cInvoice.convertSignatureBmp();
                sign.setDensity(240 * 8);
                canvas.drawBitmap(sign, xColRtHeader, curY, null);
            }
            // The 55-unit step leaves room above the signature line, where the signature bitmap,
            // if there is one, has already been drawn.
            curY += 55;
            canvas.drawText("x___________________________", xColAmount, curY, paintTotalAmount);
            curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
            canvas.drawText("customer signature", xColAmount, curY, paintTotalAmount);
        }
        curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());

        // regionMatches compares the first four characters of invPrefix with "test", ignoring
        // case, and returns false if invPrefix is shorter than four characters.
        if (cInvoice.invPrefix.regionMatches(true, 0, "test", 0, 4)) { // this is a test invoice
            canvas.drawText("**** THIS IS A TEST INVOICE ****", xColAmount, curY, paintTotalAmount);
            curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
        }
        paintTotalAmount.setTypeface(Typeface.DEFAULT); // remove Bold font

        // Continues below whichever column ended lower, so the rule and footer text clear both.
        curY = leftY > curY ? leftY : curY;

        printHorizontalLine(0, 0);
        Paint pText = new Paint();
        pText.setColor(Color.BLACK);
        pText.setTextSize(9);
        pText.setTypeface(Typeface.DEFAULT_BOLD);
        pText.setTextAlign(Paint.Align.CENTER);
        curY += 10;

        // The footer comes from shared preferences and defaults to empty; the event footer is
        // added after three spaces, and the result is centered on the canvas width.
        String footer = MainActivity.sPref.getString("pref_invoice_footer", "");
        if (cInvoice.eventFooter != null && cInvoice.eventFooter.length() > 0) {
            footer += "   " + cInvoice.eventFooter;
        }
        canvas.drawText(footer, canvas.getWidth() / 2, curY, pText);
        curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());

    }

    /**
     * Prints the note at the current cursor, just below the last row, starting 110 units left of
     * the amount column's right edge.
     */
    private static void printContinue() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(7);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("Continue on next page...", xColAmount - 110, curY, paint);

    }

    /**
     * Draws the footer rule at the top of the reserved band, then one line of 7-point text below
     * it: the E. & O. E. note, the one-based page number, and the print time with the device id
     * right-aligned. It leaves curY at that text line, and printNewPage resets it.
     */
    private static void printPageFooter() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(7);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        int yFooter = totalY - footerHeight;
        canvas.drawLine(0, yFooter, canvas.getWidth(), yFooter, paint);

        curY = (int) (paint.descent() - paint.ascent()) + yFooter;
        canvas.drawText("E. &. O. E.", canvas.getWidth() / 2 - 50, curY, paint);

        canvas.drawText(String.format("Page %s", curPage + 1), xLogo + 10, curY, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.DEFAULT); // Bold false
        paint.setTextSize(6);
        canvas.drawText(String.format("Printed on %s %s", new Date(), MainActivity.DEVICE_ID), canvas.getWidth() - rightMargin, curY, paint);

    }

    /**
     * A start of zero or less becomes the left edge, and an end of zero or less becomes the full
     * canvas width. After drawing, the cursor moves down one line height of a default Paint.
     */
    private static void printHorizontalLine(int sX, int eX) {
        sX = sX <= 0 ? 0 : sX;
        eX = eX <= 0 ? canvas.getWidth() : eX;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawLine(sX, curY, eX, curY, paint);
        curY += (paint.descent() - paint.ascent());

    }

    private static void printInvoiceLineTitle() {

        Paint paintLineTitle = new Paint();
        paintLineTitle.setColor(Color.BLACK);
        // Leaves curTextSize at 8 for the gap createPdf adds after each row.
        curTextSize = 8;
        paintLineTitle.setTextSize(curTextSize);

        canvas.drawText("#", xColLineNbr, curY, paintLineTitle);
        paintLineTitle.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Ref. Image", xColImage, curY, paintLineTitle);
        canvas.drawText("Batch/Item", xColItem, curY, paintLineTitle);
        canvas.drawText("Description", xColDescription, curY, paintLineTitle);
        paintLineTitle.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Quantity", xColQty, curY, paintLineTitle);
        canvas.drawText("Unit Price", xColPrice, curY, paintLineTitle);
        canvas.drawText("Amount", xColAmount, curY, paintLineTitle);

        // Advances 5 units less than a full line, so the rule that follows sits close under the
        // titles.
        curY += (paintLineTitle.descent() - paintLineTitle.ascent() - 5);
    }

    /**
     * Tracks three vertical positions that start together. curY covers batch, quantity, price and
     * amount, then item id and code price. descY covers the description lines beside them. tmpY
     * covers the item image, which starts at the row top. At the end the cursor moves to the
     * lowest of the three, so the next row clears all of them.
     */
    private static void printInvoiceLine(int _lineNbr, ItemObject _invLine) {
        Paint paintLine = new Paint();
        int tmpY = curY;
        paintLine.setColor(Color.BLACK);
        curTextSize = 8;
        paintLine.setTextSize(curTextSize);

        curY += 2;

        int descY = curY;

        paintLine.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.valueOf(_lineNbr), xColLineNbr, curY, paintLine); // LineNbr
        canvas.drawText(_invLine.getBatchId(), xColItem, curY, paintLine);
        paintLine.setTextAlign(Paint.Align.RIGHT);
        // A zero quantity, price or amount leaves its cell blank rather than printing 0.
        if (_invLine.getQty() != 0)
            canvas.drawText(String.format("%s", _invLine.getQty()), xColQty, curY, paintLine);
        if (_invLine.getPrice() != 0)
            canvas.drawText(String.format("%,1.2f", _invLine.getPrice()), xColPrice, curY, paintLine);
        if (_invLine.getLineAmount() != 0)
            canvas.drawText(String.format("%,1.2f", _invLine.getLineAmount()), xColAmount, curY, paintLine);

        curY += (paintLine.descent() - paintLine.ascent());

        String desc = _invLine.getDescription();
        if (desc.length() > 0) {
            paintLine.setTextAlign(Paint.Align.LEFT);

            // Descriptions are split only on newlines; a long line is not wrapped and can run into
            // the quantity column.
            for (String ln : desc.split("\n")) {
                canvas.drawText(ln, xColDescription, descY, paintLine);
                descY += (paintLine.descent() - paintLine.ascent());
            }
        }
        paintLine.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(_invLine.getItemId(), xColItem, curY, paintLine);
        curY += (paintLine.descent() - paintLine.ascent());

        if (cInvoice.showCodePrice && _invLine.getCodePrice().length() > 0) {
            canvas.drawText(_invLine.getCodePrice(), xColItem, curY, paintLine);
            curY += (paintLine.descent() - paintLine.ascent());
        }

        String imgPath = MainActivity.LOCAL_IMAGE_PATH + DownloadHelper.getItemPathName(_invLine.getItemId());
        File imgFile = new File(imgPath);
        if (imgFile.exists() && imgFile.isFile()) {
            Bitmap bm = BitmapFactory.decodeFile(imgPath);
            if (bm != null) {
                // The density 240 * 8 = 1920 is set before the bitmap is scaled.
                bm.setDensity(240 * 8);
                double r = (double)bm.getWidth() / bm.getHeight();
                // Scales to 288 units wide and keeps the aspect ratio: a 400x200 image gives r = 2
                // and becomes 288x144.
                Bitmap sbm = Bitmap.createScaledBitmap(bm, 144 * 2, (int)(144 * 2 / r), true);
                canvas.drawBitmap(sbm, xLogo + 10, tmpY - 8, paintLine);

                // Only a quarter of the scaled height counts toward the row's depth, so 144 units
                // of image reserve 36; the image is drawn 8 units above the row top.
                tmpY += sbm.getHeight() / 4;
            }
        }

        curY = curY > tmpY ? curY : tmpY;
        curY = curY > descY ? curY : descY;
    }

    /**
     * Draws the document fields as right-aligned labels at xColRtHeader with values after them,
     * tracked by tmpY. The optional customer name lines run down the left edge on curY. The cursor
     * ends at the lower of the two.
     */
    private static void printInvoiceHeader() {
        int tmpY = curY;
        SimpleDateFormat sdfInvDate = new SimpleDateFormat("MMM dd, yyyy HH:mm");

        Paint paintHeader = new Paint();
        paintHeader.setColor(Color.BLACK);
        curTextSize = 10;
        paintHeader.setTextSize(curTextSize);

        paintHeader.setTextAlign(Paint.Align.RIGHT);
        // An "open" status turns the labels into quotation labels; any status other than "posted"
        // is added after the id in parentheses, for example "INV1(open)".
        canvas.drawText(cInvoice.status.equalsIgnoreCase("open") ? "Quotation ID:" : "Invoice ID:", xColRtHeader, tmpY, paintHeader);
        paintHeader.setTextAlign(Paint.Align.LEFT);
        String id = cInvoice.getInvoiceId();
        if (!cInvoice.status.equalsIgnoreCase("posted")) {
            id += String.format("(%s)", cInvoice.status);
        }
        canvas.drawText(id, xColRtHeader + 5, tmpY, paintHeader);
        tmpY += (paintHeader.descent() - paintHeader.ascent());

        paintHeader.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(cInvoice.status.equalsIgnoreCase("open") ? "Quotation date:" : "Invoice date:", xColRtHeader, tmpY, paintHeader);
        paintHeader.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format("%s", sdfInvDate.format(cInvoice.getInvDate())), xColRtHeader + 5, tmpY, paintHeader);
        tmpY += (paintHeader.descent() - paintHeader.ascent());

        if (cInvoice.printSalesName) {
            paintHeader.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Sales/Op:", xColRtHeader, tmpY, paintHeader);
            paintHeader.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("%s", cInvoice.getSalesPerson()), xColRtHeader + 5, tmpY, paintHeader);
            tmpY += (paintHeader.descent() - paintHeader.ascent());
        }

        if (cInvoice.event != null && cInvoice.event.length() > 0) {
            paintHeader.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Event:", xColRtHeader, tmpY, paintHeader);
            paintHeader.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("%s", cInvoice.event), xColRtHeader + 5, tmpY, paintHeader);
            tmpY += (paintHeader.descent() - paintHeader.ascent());
        }

        if (cInvoice.printCustName) {
            canvas.drawText("Customer:", xHeader, curY, paintHeader);
            // Each newline in the customer name gives its own line, which moves the left-side
            // cursor down.
            for (String ln : cInvoice.getInvCustomerName().split("\n")) {
                canvas.drawText(ln, xHeader + 70, curY, paintHeader);
                curY += (paintHeader.descent() - paintHeader.ascent());
            }
        }

        curY = curY > tmpY ? curY : tmpY;
    }

    /**
     * Draws the logo scaled to 144x144, the company name and the title on a baseline fixed at
     * y=50, then the address and a contact line below. The cursor advances by 50 plus the title's
     * line height, and by the following lines. curTextSize is left at 8.
     */
    private static void printPageHeader() {
        CompInfoObject compInfo = MainActivity.compInfo;
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo);
        bm.setDensity(240 * 4);
        Bitmap logo = Bitmap.createScaledBitmap(bm, 144, 144, false);

        canvas.drawBitmap(logo, xLogo, yLogo, null);

        Paint paintCompanyInfo = new Paint();
        paintCompanyInfo.setColor(Color.BLACK);
        paintCompanyInfo.setTextSize(24);
        canvas.drawText(compInfo.companyName, xCompanyInfo, 50, paintCompanyInfo);

        paintCompanyInfo.setTypeface(Typeface.DEFAULT_BOLD);
        curY += 50;

        paintCompanyInfo.setTextAlign(Paint.Align.RIGHT);

        if (cInvoice.status.equalsIgnoreCase("open")) {
            paintCompanyInfo.setTextSize(18);
            // For an "open" status, a smaller "Proforma" is printed above the title at y=30, and
            // the size is set back to 24 for "INVOICE".
            canvas.drawText("Proforma", canvas.getWidth() - rightMargin, 30, paintCompanyInfo);
            paintCompanyInfo.setTextSize(24);
        }
        canvas.drawText("INVOICE", canvas.getWidth() - rightMargin, 50, paintCompanyInfo);

        curY += (paintCompanyInfo.descent() - paintCompanyInfo.ascent());

        paintCompanyInfo.setTypeface(Typeface.DEFAULT);
        curTextSize = 8;
        paintCompanyInfo.setTextSize(curTextSize);
        paintCompanyInfo.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(compInfo.address, xCompanyInfo, curY, paintCompanyInfo);
        // The extra half-line after the address separates it from the contact line.
        curY += 1.5 * (paintCompanyInfo.descent() - paintCompanyInfo.ascent());

        String line2 = String.format("%s | %s | %s", compInfo.website, compInfo.phone, compInfo.email);
        // The tax id is added as a fourth field only when it is non-null; website, phone and email
        // are always formatted, even when a value is null.
        if (compInfo.salesTaxId != null) {
            line2 += " | " + compInfo.salesTaxId;
        }
        canvas.drawText(line2, xCompanyInfo, curY, paintCompanyInfo);
        curY += (paintCompanyInfo.descent() - paintCompanyInfo.ascent());

    }

}
