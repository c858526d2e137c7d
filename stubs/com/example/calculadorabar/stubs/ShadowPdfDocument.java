/*
 * Robolectric shadow standing in for android.graphics.pdf.PdfDocument, which this host (Robolectric,
 * legacy graphics) lacks: pages get recording Canvases and writeTo turns what was drawn on them
 * (rects, round rects, lines, text) into a real PDF with Apache PDFBox. Test-only; a device uses the
 * real Android PdfDocument. CopyingPaint makes the legacy Paint(Paint) copy the typeface, text size
 * and alignment as a device does (Robolectric's leaves them unset, so copied paints draw size-0 text).
 */
package com.example.calculadorabar.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNativePaint;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.Page> finished = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Unlike Android's PdfDocument, this does not throw when the previous page is still
        // unfinished; only a closed document is refused.
        if (closed) throw new IllegalStateException("document is closed!");
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // This accepts any page here, even one that is already finished, not the current one, or
        // in a closed document; Android throws IllegalStateException in those cases.
        finished.add(page);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        List<PdfDocument.PageInfo> infos = new ArrayList<>();
        for (PdfDocument.Page page : finished) infos.add(page.getInfo());
        return Collections.unmodifiableList(infos);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Unlike Android, this works after close. It also replays the drawings by kind (round
        // rects, then rects, lines and text) rather than in drawing order, and it ignores the
        // paint's text alignment and alpha.
        try (PDDocument doc = new PDDocument()) {
            PDType1Font plain = new PDType1Font(FontName.HELVETICA);
            PDType1Font bold = new PDType1Font(FontName.HELVETICA_BOLD);
            for (PdfDocument.Page page : finished) {
                float h = page.getInfo().getPageHeight();
                PDPage pdPage = new PDPage(new PDRectangle(page.getInfo().getPageWidth(), h));
                doc.addPage(pdPage);
                ShadowLegacyCanvas c = Shadow.extract(page.getCanvas());
                try (PDPageContentStream s = new PDPageContentStream(doc, pdPage)) {
                    for (int i = 0; i < c.getRoundRectPaintHistoryCount(); i++) {
                        ShadowCanvas.RoundRectPaintHistoryEvent e = c.getDrawnRoundRect(i);
                        rect(s, e.left, e.top, e.right, e.bottom, e.paint, h);
                    }
                    for (int i = 0; i < c.getRectPaintHistoryCount(); i++) {
                        ShadowCanvas.RectPaintHistoryEvent e = c.getDrawnRect(i);
                        rect(s, e.left, e.top, e.right, e.bottom, e.paint, h);
                    }
                    for (int i = 0; i < c.getLinePaintHistoryCount(); i++) {
                        ShadowCanvas.LinePaintHistoryEvent e = c.getDrawnLine(i);
                        color(s, e.paint);
                        s.setLineWidth(Math.max(e.paint.getStrokeWidth(), 0.5f));
                        s.moveTo(e.startX, h - e.startY);
                        s.lineTo(e.stopX, h - e.stopY);
                        s.stroke();
                    }
                    for (int i = 0; i < c.getTextHistoryCount(); i++) {
                        ShadowCanvas.TextHistoryEvent e = c.getDrawnTextEvent(i);
                        Typeface tf = e.paint.getTypeface();
                        PDType1Font font = tf != null && (tf.getStyle() & Typeface.BOLD) != 0 ? bold : plain;
                        color(s, e.paint);
                        s.beginText();
                        s.setFont(font, e.paint.getTextSize());
                        s.newLineAtOffset(e.x, h - e.y);
                        s.showText(winAnsi(font, e.text));
                        s.endText();
                    }
                }
            }
            doc.save(out);
        }
    }

    private static void rect(PDPageContentStream s, float l, float t, float r, float b, Paint p, float h) throws IOException {
        color(s, p);
        s.addRect(l, h - b, r - l, b - t);
        if (p.getStyle() == Paint.Style.STROKE) {
            s.setLineWidth(Math.max(p.getStrokeWidth(), 0.5f));
            s.stroke();
        } else {
            s.fill();
        }
    }

    private static void color(PDPageContentStream s, Paint p) throws IOException {
        int c = p.getColor();
        float r = ((c >> 16) & 0xff) / 255f, g = ((c >> 8) & 0xff) / 255f, b = (c & 0xff) / 255f;
        s.setNonStrokingColor(r, g, b);
        s.setStrokingColor(r, g, b);
    }

    private static String winAnsi(PDType1Font font, String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String ch = new String(Character.toChars(cp));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IllegalArgumentException | IOException ex) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    @Implements(value = Paint.class, shadowPicker = CopyingPaint.Picker.class)
    public static class CopyingPaint extends ShadowPaint {
        @Implementation
        @Override
        protected void __constructor__(Paint other) {
            super.__constructor__(other);
            setTypeface(other.getTypeface());
            setTextSize(other.getTextSize());
            setTextAlign(other.getTextAlign());
        }

        public static final class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(CopyingPaint.class, ShadowNativePaint.class);
            }
        }
    }
}
