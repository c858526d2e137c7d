/*
 * Checks that generateShiftPdf writes a readable report by reopening the file with PDFBox and
 * inspecting its page count, page size, extracted text and one font size. A last test checks the
 * viewing intent that openPdf starts.
 */
package com.example.calculadorabar.util

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.calculadorabar.data.SaleItem
import com.example.calculadorabar.data.SaleRecord
import com.example.calculadorabar.data.ShiftReportSummary
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PdfReportGeneratorTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Every sale totals 7.5 (2 × 2.5 plus 1 × 2.5), with 10.0 paid and 2.5 change; timestamps step
     * one minute per index, so the sales stay distinct and ordered.
     */
    private fun sale(i: Int) = SaleRecord(
        id = "v$i", timestamp = 1_740_000_000_000L + i * 60_000L, customerName = "Cliente $i",
        items = listOf(SaleItem("p1", "Bifana", 2, 2.5, 5.0), SaleItem("p2", "Café", 1, 2.5, 2.5)),
        total = 7.5, paid = 10.0, change = 2.5
    )

    /**
     * Totals scale with count: summary(1) gives 7.5 in sales and 50.0 + 7.5 = 57.5 in the drawer,
     * and summary(40) gives 300.0 and 350.0.
     */
    private fun summary(count: Int) = ShiftReportSummary(
        shiftId = "t1", shiftDate = "2025-03-02", initialFloat = 50.0, totalSales = 7.5 * count,
        salesCount = count, totalDinheiro = 7.5 * count, totalInDrawer = 50.0 + 7.5 * count, cashStaff = "Ana"
    )

    /**
     * Page numbers are 1-based, as PDFTextStripper's startPage and endPage expect.
     */
    private fun pageText(file: File, page: Int) = Loader.loadPDF(file).use { doc ->
        PDFTextStripper().apply { startPage = page; endPage = page }.getText(doc)
    }

    /** Font size in points where [word] is first written. */
    private fun sizeOf(file: File, word: String): Float? = Loader.loadPDF(file).use { doc ->
        var size: Float? = null
        // Keeps the size of the character where the first match starts; later matches are skipped
        // once size is set, and null comes back if the word never appears.
        object : PDFTextStripper() {
            override fun writeString(text: String, positions: MutableList<TextPosition>) {
                val i = text.indexOf(word)
                if (size == null && i >= 0) size = positions[i].fontSizeInPt
            }
        }.getText(doc)
        size
    }

    @Test
    fun writesOneA4PageWithSummaryAndSale() {
        // The expected +2.50 surplus equals countedCash 60.0 less the summary's 57.50 in the
        // drawer.
        val file = PdfReportGenerator.generateShiftPdf(context, summary(1), listOf(sale(1)), countedCash = 60.0, notes = "Tudo certo")
        assertNotNull(file)
        assertEquals(File(context.cacheDir, "relatorios"), file!!.parentFile)
        Loader.loadPDF(file).use { doc ->
            assertEquals(1, doc.numberOfPages)
            // 595 by 842 points is the A4 page size.
            assertEquals(595f, doc.getPage(0).mediaBox.width)
            assertEquals(842f, doc.getPage(0).mediaBox.height)
        }
        val text = pageText(file, 1)
        listOf(
            "RESUMO FINANCEIRO DO TURNO", "7.50 € (1 vendas)", "57.50 €", "Sobra em Caixa: +2.50 €",
            "Cliente 1", "2x Bifana, 1x Café", "Observações: Tudo certo", "Caixa: Ana"
        ).forEach { assertTrue("missing '$it' in:\n$text", text.contains(it)) }
        assertEquals(10f, sizeOf(file, "Sobra"))
    }

    @Test
    fun continuesSalesOnASecondPage() {
        // Forty sales are more than the first page holds, so the rest must move to a continuation
        // page.
        val sales = (1..40).map { sale(it) }
        val file = PdfReportGenerator.generateShiftPdf(context, summary(40), sales)!!
        assertEquals(2, Loader.loadPDF(file).use { it.numberOfPages })
        val text = pageText(file, 2)
        assertTrue(text, text.contains("REGISTO DETALHADO DE VENDAS (Cont.)"))
        assertTrue(text, text.contains("Cliente 40"))
        assertTrue(!pageText(file, 1).contains("Cliente 40"))
    }

    @Test
    fun openPdfHandsOnAFileProviderUri() {
        val file = File(context.cacheDir, "relatorios/r.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }
        PdfReportGenerator.openPdf(context, file)
        // Robolectric records the activities started on the application instead of launching them,
        // so the intent can be read back.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.example.calculadorabar.fileprovider/relatorios/r.pdf", intent.data.toString())
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
