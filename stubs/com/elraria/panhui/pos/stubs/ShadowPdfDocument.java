/*
 * Stand-in for Android's native PDF writer, used under Robolectric.
 *
 * Robolectric has no native PdfDocument: its native handle stays 0, so startPage() throws
 * "document is closed!". This shadow gives each page a Canvas drawing on a white ARGB_8888 Bitmap
 * of the page's size (1 pixel per point), keeps the bitmap when the page is finished, and
 * writeTo() writes a real PDF with PDFBox, one page per finished page, holding that bitmap as a
 * full-page image. Registered in src/test/resources/robolectric.properties.
 */
package com.elraria.panhui.pos.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument realDocument;

    private final List<Bitmap> pageBitmaps = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        // The new bitmap, and so the page canvas, has the default density as on Android: bitmaps of another density are scaled.
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        try {
            Constructor<PdfDocument.Page> constructor = PdfDocument.Page.class
                    .getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            constructor.setAccessible(true);
            currentPage = constructor.newInstance(canvas, pageInfo);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create PdfDocument.Page", e);
        }
        currentBitmap = bitmap;
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        pageBitmaps.add(currentBitmap);
        currentPage = null;
        currentBitmap = null;
        // As on Android: the page's canvas is released and getCanvas() returns null afterwards.
        try {
            Method finish = PdfDocument.Page.class.getDeclaredMethod("finish");
            finish.setAccessible(true);
            finish.invoke(page);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot finish PdfDocument.Page", e);
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : pageBitmaps) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);

                PDPage pdfPage = new PDPage(new PDRectangle(width, height));
                pdf.addPage(pdfPage);
                PDImageXObject pdfImage = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.drawImage(pdfImage, 0, 0, width, height);
                }
            }
            pdf.save(bytes);
        }
        // Like Android, write the document and leave the stream open.
        bytes.writeTo(out);
        out.flush();
    }

    @Implementation
    protected void close() {
        throwIfCurrentPageNotFinished();
        if (closed) {
            return;
        }
        closed = true;
        for (Bitmap bitmap : pageBitmaps) {
            bitmap.recycle();
        }
        pageBitmaps.clear();
        // The real constructor opened a CloseGuard; close it as Android's close() does.
        try {
            Field guard = PdfDocument.class.getDeclaredField("mCloseGuard");
            guard.setAccessible(true);
            ((dalvik.system.CloseGuard) guard.get(realDocument)).close();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot close PdfDocument", e);
        }
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }

    private void throwIfCurrentPageNotFinished() {
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
    }
}
