/*
 * Decorates every page of a PDF report built with iText. When the document opens, it loads the
 * embedded font and creates a small template. The template is filled with the total page count
 * only when the document closes, so each footer can show a total not yet known. Pages after the
 * first get a footer with page number, total, printed-by line and report code, plus the report
 * name above the body. A positive watermarkFlag adds a tilted grey watermark behind the content
 * and a red-bordered notice below it.
 */
package app.core;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;

import java.io.IOException;
import java.io.InputStream;

import app.eldanex.Eldanex2;
import bradator.android.BradatorApplication;
import bradator.android.R;

public class ReportPageEvents extends PdfPageEventHelper {
    public PdfTemplate template;
    public BaseFont baseFont;
    public BradatorApplication app;
    public Eldanex2 reportData;
    public String printedBy;
    /**
     * Besides switching the watermark on when positive, its value also lowers the footer baseline
     * by that many points.
     */
    public int watermarkFlag;

    public ReportPageEvents(BradatorApplication application, Eldanex2 data, String user, int watermark) {
        app = application;
        reportData = data;
        printedBy = user;
        watermarkFlag = watermark;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        try {
            // The template is drawn onto each footer at page end but written only in
            // onCloseDocument; the widened box gives room around the origin where the number is
            // drawn.
            template = writer.getDirectContent().createTemplate(100, 100);
            template.setBoundingBox(new Rectangle(-20, -20, 100, 100));

            InputStream is = app.getResources().openRawResource(R.raw.freesans);
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();

            // Identity-H with embedding lets the font cover the report's characters; if loading
            // fails, baseFont stays null.
            baseFont = BaseFont.createFont("freeserif.ttf", "Identity-H", true, false, bytes, null);
        } catch (DocumentException de) {
            de.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        if (watermarkFlag > 0) {
            // Drawing under the content keeps the watermark behind the page text; at 60 degrees it
            // runs diagonally through the page centre.
            PdfContentByte cb = writer.getDirectContentUnder();
            cb.saveState();

            cb.setColorFill(Color.lightGray);
            cb.beginText();
            cb.setFontAndSize(baseFont, 68f);
            cb.showTextAligned(Element.ALIGN_CENTER, "Safety Inspector",
                    document.getPageSize().getWidth() / 2,
                    document.getPageSize().getHeight() / 2,
                    60);
            cb.endText();
            cb.restoreState();
        }
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        template.beginText();
        template.setFontAndSize(baseFont, 9);
        template.setTextMatrix(0, 0);
        // At close the writer's page number is already one past the last page, so subtracting one
        // gives the count: a 5-page report leaves it at 6 and the template shows 5.
        template.showText(Integer.toString(writer.getPageNumber() - 1));
        template.endText();
        template.sanityCheck();
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        cb.saveState();
        String text = String.format(app.getResources().getString(R.string.rpt_pageNum) + " ", writer.getPageNumber());
        // Example: with document.bottom() at 36 and watermarkFlag 0 the footer sits at y 16; with
        // flag 10 it drops to 6.
        float textBase = document.bottom() - 20 - watermarkFlag;
        float textSize = baseFont.getWidthPoint(text, 9);

        if (writer.getPageNumber()> 1) {
        cb.beginText();
        cb.setFontAndSize(baseFont, 9);

        float adjust = baseFont.getWidthPoint("0", 9);
        // The page text ends one digit-width short of the right edge, and the template holding the
        // total is placed in that space.
        cb.setTextMatrix(document.right() - textSize - adjust, textBase);
        cb.showText(text);
        cb.endText();
        cb.addTemplate(template, document.right() - adjust, textBase);

        text = String.format(app.getResources().getString(R.string.rpt_printedon), printedBy);
        cb.beginText();
        cb.setTextMatrix(document.left(), textBase);
        cb.showText(text);
        cb.endText();

            text = reportData.getCode();
            cb.beginText();
            cb.showTextAligned(Element.ALIGN_CENTER, text, document.getPageSize().getWidth()/2, textBase, 0);
            cb.endText();

        text = reportData.getName();
        textSize = baseFont.getWidthPoint(text, 10);
        textBase = document.top() + 10;
        cb.beginText();
        cb.setFontAndSize(baseFont, 9);
        cb.setTextMatrix(document.right() - textSize, textBase);
        cb.showText(text);
        cb.endText();
        }

        cb.restoreState();
        cb.sanityCheck();

        if (watermarkFlag > 0){
            String draftText = app.getResources().getString(R.string.rpt_generated);
            Rectangle pageSize = document.getPageSize();

            PdfPTable draft = new PdfPTable(1);
            PdfPCell drafCell = new PdfPCell(new Phrase(draftText));
            drafCell.setPadding(5f);
            drafCell.setBorderColor(Color.RED);
            drafCell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
            draft.addCell(drafCell);
            draft.setTotalWidth(pageSize.getWidth() - document.leftMargin() - document.rightMargin());
            // Rows 0 to -1 write the whole table, its top placed 14 points below the bottom margin
            // line at the left margin.
            draft.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin() - 14, writer.getDirectContent());
        }
    }
}
