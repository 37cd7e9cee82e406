/*
 * Builds a multi-page A4 PDF sales report from a list of invoices, writes it to the app's
 * Downloads folder and passes it to MainActivity for emailing. createPdfDoc opens the document and
 * the first page, then draws a header, a month-to-date category summary and the invoice listing.
 * The listing is grouped by region, then sales person, then customer, then invoice, with item
 * lines laid out three per row beside their photos. All drawing helpers share the static canvas,
 * page and vertical cursor curY, and each one moves the cursor down after drawing. Only printLine
 * checks for the bottom of the page; when it is reached, it draws the footer and starts a new page
 * with its own header.
 */
package com.elraria.panhui.pos;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

public class ReportHelper {
    /**
     * Space kept at the bottom of each page: the footer rule sits this far above the page height,
     * and the header title baseline starts at this y.
     */
    private static final int footerHeight = 50;
    /**
     * Photos are drawn at twice this size (144 square), and an item's text starts this far to the
     * right of its photo's left edge.
     */
    private static final int imgW = 144/2;
    private static final int imgH = 144/2;

    /**
     * x indents for each nesting level of the listing: region, sales person, customer, invoice.
     */
    private static final int regionX = 20;
    private static final int salesX = 40;
    private static final int custX = 60;
    private static final int invX = 80;

    private static final int xLogo = 20;
    private static final int yLogo = 25;
    private static final int xCompanyInfo = 100;

    /**
     * Drawing state shared by every helper; createPdfDoc sets it up and printNewPage replaces page
     * and canvas at each page break.
     */
    private static PrintedPdfDocument document;
    private static Canvas canvas;
    private static PdfDocument.Page page;

    /**
     * Zero-based page index; the footer shows curPage+1.
     */
    private static int curPage;
    private static String reportDateRange;
    private static ArrayList<InvoiceObject> listInvoices;
    /**
     * Distinct grouping keys, rebuilt by dailyReport from listInvoices.
     */
    private static HashSet<String> setRegion,setSales,setCustName;

    private static int defaultTextSize = 10;
    private static final int leftMargin = 30;
    private static final int rightMargin = 20;
    private static final int topMargin = 10;
    private static final int bottomMargin = 10;

    /**
     * totalY is the page height taken from the first page; curY is the baseline of the next
     * drawing and is reset to 0 on each new page.
     */
    private static int totalY, curY=0;
    /**
     * Recipient handed to the email step, so it has to be set before createPdfDoc is called.
     */
    public static String emailTo;
    /**
     * fromDate and toDate name the file and fill the header range as yyyy.MM.dd-yyyy.MM.dd, while
     * firstOfMonth and toDate set the range shown on the summary table.
     */
    public static void createPdfDoc(Date fromDate, Date toDate, Date firstOfMonth,
                                    ArrayList<InvoiceObject> lInvoices,
                                    TreeSet<FirebaseHelper.ReportCatTotalObject> catTotal) {

        // A null or empty list returns before any file is created or any email is sent.
        if (lInvoices==null || lInvoices.size()<=0) return;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        reportDateRange = String.format("%s-%s",sdf.format(fromDate),sdf.format(toDate));

        listInvoices = lInvoices;
        String sFilename = MainActivity.mCtx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile().toString()+"/POS_sales_report_" + reportDateRange + ".pdf";

        File outputfile = new File(sFilename);
        //delete the file in case it exists
        if (outputfile.exists()) outputfile.delete();

        try {
            // A4 page with the class margins; the resolution is 72*4 = 288 dpi in both directions.
            PrintAttributes printAttributes = new PrintAttributes.Builder().
                    setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                    setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                    setMinMargins(new PrintAttributes.Margins(leftMargin, topMargin, rightMargin, bottomMargin)).

                    setResolution(new PrintAttributes.Resolution(reportDateRange, "Acme Trading Daily Report",
                            72 * 4, 72 * 4)).
                    build();
                document = new PrintedPdfDocument(MainActivity.mCtx.getApplicationContext(), printAttributes);

                curPage = 0;
                // Pages are numbered from 0, and printNewPage increments the number for each
                // further page.
                page = document.startPage(curPage);

                canvas = page.getCanvas();
                // The height is read once, which works because every page uses the same A4 size.
                totalY = canvas.getHeight();
                curY = 0;

                // At curY 0 this rules across the very top of the page and moves the cursor down
                // one text line.
                printHorizontalLine(0, 0);

                printPageHeader();

                printSummary(catTotal, firstOfMonth, toDate);
                //Print invoice
                dailyReport();
                // The closing rule and footer go on whatever page the listing ended on; that page
                // must be finished before writeTo.
                printHorizontalLine(0, 0);
                printPageFooter();

                document.finishPage(page);

                try (FileOutputStream out = new FileOutputStream(outputfile)) {
                    document.writeTo(out);
                } finally {
                    // Closing in finally releases the document even when opening or writing the
                    // file throws.
                    document.close();
                }
            String eMailSubject = "POS Invoice report";
            String eMailBody = "pdf report attached";
                // The email step runs only after a successful write, because an IOException jumps
                // straight to the catch.
                MainActivity.emailPdfTo(sFilename,emailTo, eMailSubject, eMailBody);
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    //return true if the region/sales/cust has invoice line
    // otherwise return false
    private static boolean getRegion(String region, boolean print) {
        boolean hasRegion = false;
        // With print true, the Region heading is drawn whatever follows, which is why dailyReport
        // calls this with print false first; that probe stops at the first sales person with
        // lines.
        if (print) {
            printLineText(String.format("Region: %s",region),regionX,true);
        }
        for (String entrySales : setSales) {
            if (getSales(region,entrySales,print)) {
                hasRegion = true;
                if(!print) break;
            }
        }
        return hasRegion;
    }

    /**
     * For each customer this checks for matching invoices without printing first, so the sales
     * heading is drawn once, ahead of the first customer that has some. With print false it
     * returns at the first match.
     */
    private static boolean getSales(String region, String sales,boolean print) {
        boolean hasSales = false, salesPrinted = false;
        for (String entryCust : setCustName) {
            //has sales and customer
            hasSales = getCustInvoice(region,sales,entryCust,false);
            if (print && hasSales) {
                if (!salesPrinted) printLineText(String.format("Sales Representative: %s",sales),salesX,true);
                salesPrinted = true;
                // This second call, with print true, draws the customer heading and that
                // customer's invoices.
                getCustInvoice(region,sales,entryCust,print);
            } else {
                if (getCustInvoice(region,sales,entryCust,print)) {
                    return true;
                }
            }
        }

        return hasSales;
    }

    /**
     * getInvoice's probe (print false) decides whether the customer has an invoice with lines;
     * region, sales person and customer are matched case-insensitively there. When printing, every
     * invoice is handed on and getInvoice does the filtering.
     */
    private static boolean getCustInvoice(String region, String sales, String cust, boolean print) {
        boolean hasCustomer = false;
        // All invoices are tested, so hasCustomer is true if any one of them matches.
        for (InvoiceObject invoice : listInvoices) {
            if (getInvoice(region,sales,cust,invoice,false)) {
                hasCustomer = true;
            }
        }

        if (print && hasCustomer) {
            printLineText(String.format("Customer: %s",cust),custX,true);

            // The print pass goes through the whole list in order and lets getInvoice skip
            // invoices that do not match.
            for (InvoiceObject invoice : listInvoices) {
                getInvoice(region,sales,cust,invoice,print);
            }
        }
        return hasCustomer;
    }

    /**
     * Returns true when the invoice matches all three keys and has at least one line; with print
     * false, it only tests. When printing, it draws the invoice heading, then the lines three per
     * row, and leaves one photo height plus two text lines after each row.
     */
    private static boolean getInvoice(String region, String sales, String cust, InvoiceObject invoice, boolean print) {
        boolean rVal = false;
        if ( invoice.region.equalsIgnoreCase(region) && invoice.salesPerson.equalsIgnoreCase(sales) && invoice.invCustomerName.equalsIgnoreCase(cust) &&
                invoice.invLines!=null && invoice.invLines.size()>0) {
            rVal = true;
            if (!print) return rVal;
        } else {
            return rVal;
        }

        printLineText(String.format("Invoice ID: %s  Total: %s %,1.2f",invoice.invoiceId,invoice.invCurrency,invoice.invoiceGrandTotal),
                invX,true);

        int size = invoice.invLines.size();

        // i counts down, so lnNbr runs from 1 to size while lines are taken from the end of the
        // list: for 4 lines, lnNbr 1 shows invLines[3] and lnNbr 4 shows invLines[0].
        for(int i = size; i>0;i--) {
            int lnNbr = size-i+1;
            // A new row starts before lnNbr 4, 7, 10 and so on; this is the only point inside an
            // invoice where a page break can happen.
            if (lnNbr %3 == 1 && lnNbr/3>0) {
                curY += imgH;
                printLine(2);
            }
            printInvoiceLine(lnNbr, invoice.invLines.get(i-1));
        }
        // Moves below the last row, whether it is full or partial.
        curY += imgH;
        printLine(2);
        return rVal;
    }

    //region
    //  sales person // no total summary
    //  customer name // no total summary
    //      invoice header: INV ID, cur. total (single line)
    //      list of line items with photo
    public static void dailyReport() {
        // HashSet iteration order is unspecified, so regions, sales people and customers are not
        // listed in sorted order.
        setRegion = new HashSet<>();
        setSales = new HashSet<>();
        setCustName = new HashSet<>();

        //collect the regions, sales persons and customers from the list
        for(InvoiceObject invoice : listInvoices) {
            setRegion.add(invoice.region);
            setSales.add(invoice.salesPerson);
            setCustName.add(invoice.invCustomerName);
        }

        //list by different region
        for (String entryRegion : setRegion) {
            //first fetch sales senario, check if sales has invoice line to show
            if (getRegion(entryRegion,false))
                getRegion(entryRegion,true);
        }

    }

    /**
     * Draws at baseline curY with a default Paint, then moves down by that paint's text height
     * (descent minus ascent); it does not check for the page end.
     */
    private static void printLineText(String textLine, int x) {
        Paint paint = new Paint();
        canvas.drawText(textLine, x, curY, paint);
        //after finish drawing, move y index to the next line for additional draw, height is measured by the text size
        curY += (int) (paint.descent() - paint.ascent());
    }

    private static void printLineText(String textLine, int x, boolean LF) {
        printLineText(textLine,x);
        // The line feed adds defaultTextSize of spacing and runs the page-end check.
        if (LF) printLine();
    }

    private static void printHorizontalLine(int sX, int eX) {
        // A value of 0 or less means the page edge, so (0,0) rules the full width.
        int startX = (sX<=0) ? 0 : sX;
        int endX = (eX<=0) ? canvas.getWidth() : eX;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawLine(startX,curY,endX, curY, paint);

        // Moving down one text height keeps the next text from sitting on the rule.
        curY += (int) (paint.descent() - paint.ascent());
    }

    private static void printLine(int cnt) {
        curY += defaultTextSize*cnt;
        // Breaks the page once curY + 10 + 50 + 50 passes totalY, that is, after curY goes beyond
        // totalY - 110. Content drawn directly on the canvas depends on the next call here for its
        // page break.
        if ((curY+bottomMargin+footerHeight+50) > totalY) {
            // The footer is drawn first so that it lands on the page being closed.
            printPageFooter();
            printNewPage();
        }
    }

    private static void printLine() {
        printLine(1);
    }

    private static final int descW=100;
    /**
     * Draws one item in column (lnNbr-1)%3 of the current row, using a local cursor so curY stays
     * at the row's baseline.
     */
    private static  void printInvoiceLine(int lnNbr, ItemObject line) {
        //3 items per row
        Paint paint = new Paint();
        int locY = curY;
        // Each column is descW+imgW = 172 wide, so columns 0, 1 and 2 start at x 80, 252 and 424.
        int locX = invX+((lnNbr-1)%3)*(descW+imgW);

        //print image
        String imgPath = MainActivity.LOCAL_IMAGE_PATH+DownloadHelper.getItemPathName(line.itemId);
        File f = new File(imgPath);
        // A missing or empty image file leaves only the text for this item.
        // A file that does not decode as an image is left out the same way.
        Bitmap bm = (f.isFile() && f.length() > 0) ? BitmapFactory.decodeFile(imgPath) : null;
        if (bm != null) {
            bm.setDensity(960);
            // The photo is stretched to 144 square whatever its aspect, and its top sits one text
            // size above the row baseline.
            Bitmap itemImage = Bitmap.createScaledBitmap(bm, imgW*2, imgH*2, false);
            if (itemImage!=null)
                canvas.drawBitmap(itemImage, locX, locY - defaultTextSize, null);
        }
            //print the line number, then the item information on the right side of the photo
            canvas.drawText("" + lnNbr, locX, locY, paint);

        // The text block starts 72 to the right of the column's x; each following field is one
        // text height lower.
        locX += (imgW);  //prepare for description right of the photo
        canvas.drawText(line.itemId, locX, locY, paint);
        locY += (int) (paint.descent() - paint.ascent());
        canvas.drawText(line.batchId, locX, locY, paint);
        locY += (int) (paint.descent() - paint.ascent());
        canvas.drawText(line.codePrice, locX, locY, paint);
        locY += (int) (paint.descent() - paint.ascent());
        canvas.drawText(String.format("Qty %s",line.qty), locX, locY, paint);
        locY += (int) (paint.descent() - paint.ascent());
        canvas.drawText(String.format("$%s",line.price), locX, locY, paint);

        locY += (int) (paint.descent()-paint.ascent());
        paint.setTextSize(8);

        int extraW = 75;
        //truncate the item name, drawn at the left edge of the photo
        String itemname = line.itemName;
        // The limit is (100+75)/5 = 35 characters; a 40-character name keeps its first 35.
        if (itemname.length() > (descW+extraW)/5)
            itemname = itemname.substring(0, (descW+extraW)/5);

        // locX-imgW brings the name back to the column's x, below the text block, in size 8.
        canvas.drawText(itemname, locX-imgW, locY, paint);
    }

    private static void printNewPage() {
        // The current page is finished before the next one starts; curY is reset, and the header
        // is drawn again on the new page.
        document.finishPage(page);
        page = document.startPage(++curPage);
        canvas = page.getCanvas();
        curY = 0;

        printPageHeader();
        printLine();
    }

    private static void printPageHeader() {
        //print logo as image
        Bitmap bm = BitmapFactory.decodeResource(MainActivity.mCtx.getResources(), R.drawable.logo);
        bm.setDensity(960);
        Bitmap logo = Bitmap.createScaledBitmap(bm,imgW*2,imgH*2,false);
        canvas.drawBitmap(logo,xLogo,yLogo,null);

        //print company info
        curY = footerHeight;
        Paint paintCompanyInfo = new Paint();
        paintCompanyInfo.setColor(Color.BLACK);
        paintCompanyInfo.setTextSize(24);
        paintCompanyInfo.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("Acme Trading Company",xCompanyInfo, curY, paintCompanyInfo);
        curY += (int)(paintCompanyInfo.descent() - paintCompanyInfo.ascent());

        paintCompanyInfo.setTextSize(defaultTextSize);
        canvas.drawText("POS Invoice Report",xCompanyInfo,curY,paintCompanyInfo);
        curY += (int)(paintCompanyInfo.descent() - paintCompanyInfo.ascent());
        canvas.drawText("Date range: " + reportDateRange ,xCompanyInfo, curY, paintCompanyInfo);
        curY += (int)(paintCompanyInfo.descent() - paintCompanyInfo.ascent());
        printHorizontalLine(0,0);

        printLine();

        paintCompanyInfo.setTextSize(defaultTextSize);
        paintCompanyInfo.setTypeface(Typeface.DEFAULT);
    }

    private static void printPageFooter() {
        Paint paint = new Paint();

        paint.setColor(Color.BLACK);
        paint.setTextSize(7);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The footer rule is 50 above the page bottom, and the footer text sits one size-7 line
        // below it.
        int yFooter = totalY-footerHeight;

        canvas.drawLine(0, yFooter, canvas.getWidth(), yFooter, paint);

       curY = yFooter+ (int) (paint.descent() - paint.ascent());
       canvas.drawText(String.format("Page %s",curPage+1),leftMargin,curY,paint);

        // The print time and device id are right-aligned at width minus 20, on the same baseline
        // as the page number.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(6);
        canvas.drawText(String.format("Printed on %s %s",new Date(),MainActivity.DEVICE_ID),
                canvas.getWidth()-rightMargin,curY,paint);
    }

    /**
     * Draws a table of quantity and amount per category, followed by a total row that sums every
     * category.
     */
    private static void printSummary(TreeSet<FirebaseHelper.ReportCatTotalObject> catTotal,
                                     Date firstOfMonth, Date toDate) {
        Paint paint = new Paint();
        double ttlQty=0, ttlAmount=0;
        paint.setTextAlign(Paint.Align.CENTER);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        // This local variable shadows the static field, so the page headers still show the from-to
        // range.
        String reportDateRange = String.format("%s-%s",sdf.format(firstOfMonth),sdf.format(toDate));
        printLineText("Month total: " + reportDateRange ,xCompanyInfo,true);

        int catWidth=100;
        int qtyWidth=50;
        int amountWidth = 100;
        // Columns: category left-aligned at x 100, quantity right-aligned at 250, amount
        // right-aligned at 350.
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Qty",xCompanyInfo+qtyWidth+catWidth, curY, paint);
        canvas.drawText("Amount",xCompanyInfo+qtyWidth+catWidth+amountWidth, curY, paint);

        // The rule drops 5 below the heading baseline; the matching -5 after the rows pulls the
        // closing rule back up.
        curY += 5;
        printHorizontalLine(xCompanyInfo,xCompanyInfo+catWidth+qtyWidth+amountWidth);
        // Rows follow the TreeSet's sort order, one text height apart.
        for(FirebaseHelper.ReportCatTotalObject cat : catTotal) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(cat.category, xCompanyInfo, curY, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("%s",cat.qty), xCompanyInfo+catWidth+qtyWidth, curY, paint);
            canvas.drawText(String.format("%,1.2f",cat.amount),xCompanyInfo+qtyWidth+catWidth+amountWidth,curY, paint);
            curY += (int)(paint.descent() - paint.ascent());

            ttlQty += cat.qty;
            ttlAmount += cat.amount;
        }
        curY -= 5;
        printHorizontalLine(xCompanyInfo,xCompanyInfo+catWidth+qtyWidth+amountWidth);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("TOTAL (USD)", xCompanyInfo, curY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // ttlQty is a double, so "%s" prints a decimal, for example 12.0.
        canvas.drawText(String.format("%s",ttlQty), xCompanyInfo+catWidth+qtyWidth, curY, paint);
        canvas.drawText(String.format("%,1.2f",ttlAmount),xCompanyInfo+qtyWidth+catWidth+amountWidth,curY, paint);
        curY += (int)(paint.descent() - paint.ascent());
        paint.setTextAlign(Paint.Align.LEFT);
        printLine();

        printHorizontalLine(0,0);
        printLine();
    }
}
