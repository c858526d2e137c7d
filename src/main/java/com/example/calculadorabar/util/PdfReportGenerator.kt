/*
 * Draws a bar shift's closing report as an A4 PDF with Android's PdfDocument, saves it in the app
 * cache and hands it to other apps. generateShiftPdf paints on each page's Canvas, moving a shared
 * y cursor down through a header band with an optional logo, a box of totals and drawer check, a
 * two-column tally per product, one row per sale, and notes with signature lines near the foot. It
 * starts a new page when the cursor passes a threshold, and returns the written File or null on
 * any failure. openPdf and sharePdf take that File, build a content URI through FileProvider with
 * the authority package name plus ".fileprovider", and launch a viewer or a chooser; openPdf falls
 * back to sharePdf when viewing fails.
 */
package com.example.calculadorabar.util

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.calculadorabar.R
import com.example.calculadorabar.data.SaleRecord
import com.example.calculadorabar.data.ShiftReportSummary
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Has no fields, so each call builds its own document, paints and file, and calls do not affect
 * one another.
 */
object PdfReportGenerator {

    /**
     * Returns the saved PDF file, or null if any step throws. When countedCash is null the
     * drawer-check rows are left out and drawerDifference is ignored; when drawerDifference is
     * null it is worked out as countedCash minus summary.totalInDrawer.
     */
    fun generateShiftPdf(
        context: Context,
        summary: ShiftReportSummary,
        sales: List<SaleRecord>,
        countedCash: Double? = null,
        drawerDifference: Double? = null,
        notes: String = "",
        churchName: String = "Igreja Exemplo",
        churchWebsite: String = "https://www.igreja.example"
    ): File? {
        // Declared outside the try so the finally block can close the document whether or not
        // writing succeeded.
        var pdfDocument: PdfDocument? = null
        return try {
            pdfDocument = PdfDocument()

            // A4 standard points: 595 x 842
            val pageWidth = 595
            val pageHeight = 842
            var pageNumber = 1
            // The page number and the page, info and canvas variables are reassigned whenever the
            // sales table or the signature block spills onto a new page.
            var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas

            // Paints
            val paintFill = Paint(Paint.ANTI_ALIAS_FLAG)
            val paintTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(24, 43, 73) // Deep Navy
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val paintSubtitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(71, 85, 105) // Slate 500
                textSize = 9f
            }
            val paintBold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(15, 23, 42)
                textSize = 10f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(30, 41, 59)
                textSize = 9f
            }
            val paintLine = Paint().apply {
                color = Color.rgb(203, 213, 225) // Slate 300
                strokeWidth = 1f
            }

            // The vertical cursor in points, measured from the top edge; text calls use it as the
            // baseline, and each section moves it down by its own height plus a gap.
            var y = 35f
            val margin = 30f

            // Header Panel (Solid deep blue block)
            val headerHeight = 60f
            paintFill.color = Color.rgb(30, 58, 138) // Rich Indigo/Blue
            val headerRect = RectF(margin, y, pageWidth - margin, y + headerHeight)
            paintFill.style = Paint.Style.FILL
            canvas.drawRoundRect(headerRect, 8f, 8f, paintFill)

            // Draw church logo if possible
            var textStartX = margin + 12f
            val logoSize = 46f
            // A missing or undecodable resource leaves the bitmap null, so the report is still
            // drawn, just without a logo.
            val logoBitmap = try {
                BitmapFactory.decodeResource(context.resources, R.drawable.cca_logo)
            } catch (e: Throwable) {
                null
            }

            if (logoBitmap != null) {
                try {
                    val width = logoBitmap.width.toFloat()
                    val height = logoBitmap.height.toFloat()
                    // Fits the bitmap inside a 46-point square while keeping its aspect ratio. For
                    // example, a 200x100 bitmap gets scale min(0.23, 0.46) = 0.23, so it is drawn
                    // at 46x23 and its top sits (60 - 23) / 2 = 18.5 points below the header top.
                    val scale = Math.min(logoSize / width, logoSize / height)
                    val newWidth = width * scale
                    val newHeight = height * scale
                    
                    // Light background behind the logo
                    val framePaint = Paint().apply {
                        color = Color.WHITE
                        style = Paint.Style.FILL
                    }
                    // The white frame runs from margin+8 to margin+60 across and is 46 points
                    // tall, centred in the 60-point header; its horizontal centre at margin+34
                    // matches the centre of the logo rectangle below.
                    val frameRect = RectF(margin + 8f, y + (headerHeight - logoSize) / 2, margin + 8f + logoSize + 6f, y + (headerHeight + logoSize) / 2)
                    canvas.drawRoundRect(frameRect, 6f, 6f, framePaint)

                    val destRect = RectF(
                        margin + 11f + (logoSize - newWidth) / 2,
                        y + (headerHeight - newHeight) / 2,
                        margin + 11f + (logoSize + newWidth) / 2,
                        y + (headerHeight + newHeight) / 2
                    )
                    canvas.drawBitmap(logoBitmap, null, destRect, null)
                    // Moves the header text to margin+70, 10 points past the frame's right edge.
                    // If drawing throws before this line, the text stays at margin+12.
                    textStartX = margin + 10f + logoSize + 14f
                } catch (e: Throwable) {
                }
            }

            val paintHeaderTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val paintHeaderSub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(224, 231, 255)
                textSize = 8.5f
            }

            canvas.drawText("${churchName.trim().uppercase(Locale.getDefault())} — BAR & CAIXA", textStartX, y + 23f, paintHeaderTitle)
            // A blank shift date is replaced by today's date, so the header always shows one.
            val displayDate = summary.shiftDate.ifBlank { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()) }
            val cashStaffLabel = summary.cashStaff.takeIf { it.isNotBlank() }?.let { "Caixa: $it" }
            val ordersStaffLabel = summary.ordersStaff.takeIf { it.isNotBlank() }?.let { "Pedidos: $it" }
            // Empty when both staff names are blank, and then the "Equipa" part of the subtitle is
            // left out.
            val staffInfo = listOfNotNull(cashStaffLabel, ordersStaffLabel).joinToString(" | ")
            val cleanWebsite = churchWebsite.trim().replace("https://", "").replace("http://", "")
            val headerSubText = "Data: $displayDate  |  Emitido: ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())}  |  $cleanWebsite" + 
                                (if (staffInfo.isNotBlank()) "  |  Equipa: $staffInfo" else "")
            canvas.drawText(headerSubText, textStartX, y + 42f, paintHeaderSub)

            y += headerHeight + 14f

            // Section: Financial Details
            paintFill.color = Color.rgb(241, 245, 249) // Very light slate bg
            // The box has a fixed height of 115 points. Its rows sit at y+40, y+58 and y+76, plus
            // y+94 when a counted cash value is given, so all four fit inside.
            val summaryRectHeight = 115f
            val summaryRect = RectF(margin, y, pageWidth - margin, y + summaryRectHeight)
            canvas.drawRoundRect(summaryRect, 6f, 6f, paintFill)
            
            val paintStroke = Paint().apply {
                color = Color.rgb(203, 213, 225)
                style = Paint.Style.STROKE
                strokeWidth = 1.2f
            }
            canvas.drawRoundRect(summaryRect, 6f, 6f, paintStroke)

            // Draw Summary lines
            canvas.drawText("RESUMO FINANCEIRO DO TURNO", margin + 12f, y + 18f, paintBold)
            canvas.drawLine(margin + 12f, y + 24f, pageWidth - margin - 12f, y + 24f, paintLine)

            var sy = y + 40f
            val leftX = margin + 15f
            val rightX = margin + 270f

            canvas.drawText("• Total Faturado Geral:", leftX, sy, paintText)
            // Locale.US keeps a decimal point in every amount whatever the device locale; the same
            // holds for every amount below.
            canvas.drawText("%.2f € (%d vendas)".format(Locale.US, summary.totalSales, summary.salesCount), leftX + 130f, sy, paintBold)

            canvas.drawText("• Fundo Inicial Caixa:", rightX, sy, paintText)
            canvas.drawText("%.2f €".format(Locale.US, summary.initialFloat), rightX + 130f, sy, paintBold)

            sy += 18f
            canvas.drawText("• Vendas em Dinheiro:", leftX, sy, paintText)
            canvas.drawText("%.2f €".format(Locale.US, summary.totalDinheiro), leftX + 130f, sy, Paint(paintBold).apply { color = Color.rgb(22, 101, 52) }) // Green

            canvas.drawText("• Dinheiro Esperado Gaveta:", rightX, sy, paintText)
            canvas.drawText("%.2f €".format(Locale.US, summary.totalInDrawer), rightX + 130f, sy, paintBold)

            sy += 18f
            canvas.drawText("• Vendas por MBWay:", leftX, sy, paintText)
            canvas.drawText("%.2f €".format(Locale.US, summary.totalMbway), leftX + 130f, sy, Paint(paintBold).apply { color = Color.rgb(190, 18, 60) }) // Crimson/Rose

            if (countedCash != null) {
                canvas.drawText("• Dinheiro Contado na Caixa:", rightX, sy, paintText)
                canvas.drawText("%.2f €".format(Locale.US, countedCash), rightX + 130f, sy, paintBold)

                sy += 18f
                // For example, counted 150.00 against 152.50 expected gives -2.50, which is drawn
                // in red as "Falta em Caixa: -2.50 €". A difference under 0.01 either way counts
                // as exact, which absorbs floating-point rounding.
                val diff = drawerDifference ?: (countedCash - summary.totalInDrawer)
                val diffColor = when {
                    Math.abs(diff) < 0.01 -> Color.rgb(22, 101, 52) // Green
                    diff > 0 -> Color.rgb(2, 132, 199) // Light Blue (Sobra)
                    else -> Color.rgb(220, 38, 38) // Red (Falta)
                }
                val statusLabel = when {
                    Math.abs(diff) < 0.01 -> "Caixa Certa (0.00 €)"
                    diff > 0 -> "Sobra em Caixa: +%.2f €".format(Locale.US, diff)
                    else -> "Falta em Caixa: %.2f €".format(Locale.US, diff)
                }
                canvas.drawText("• Conferência / Diferença:", rightX, sy, paintText)
                canvas.drawText(statusLabel, rightX + 130f, sy, Paint(paintBold).apply { color = diffColor })
            }

            // Moves the cursor past the summary box and a 15-point gap, whether or not the
            // drawer-check rows were drawn.
            y += summaryRectHeight + 15f

            // Group sold items by product name: (quantity, total)
            val groupItems = mutableMapOf<String, Pair<Int, Double>>()
            // Items are merged only by productName, adding up their quantities and line totals, so
            // two lines with the same name but different prices end up in one entry.
            sales.forEach { sale ->
                sale.items.forEach { item ->
                    val entry = groupItems[item.productName] ?: Pair(0, 0.0)
                    groupItems[item.productName] = Pair(entry.first + item.quantity, entry.second + item.totalPrice)
                }
            }

            if (groupItems.isNotEmpty()) {
                canvas.drawText("RESUMO DE ARTIGOS VENDIDOS", margin, y, paintBold)
                y += 8f
                canvas.drawLine(margin, y, pageWidth - margin, y, paintLine)
                y += 14f

                // Most-sold items come first by quantity; ties keep the map's insertion order.
                val sortedItems = groupItems.entries.sortedByDescending { it.value.first }
                var ix = 0
                // Print in two columns
                val colCount = 2
                
                sortedItems.forEach { entry ->
                    val name = entry.key
                    val (q, total) = entry.value
                    // Even indexes go in the left column and odd ones in the right, and the cursor
                    // moves down only after a right-column entry. With three items, the first two
                    // share a row and the third starts the next row on the left.
                    val currentX = if (ix % colCount == 0) margin + 5f else margin + 270f
                    val infoLine = "${q}x $name — " + "%.2f €".format(Locale.US, total)
                    canvas.drawText(infoLine, currentX, y, paintText)
                    
                    if (ix % colCount == colCount - 1) {
                        y += 13f
                    }
                    ix++
                }
                // Closes a half-filled last row. With three items, ix ends at 3, so the cursor
                // still moves down 13 points.
                if (ix % colCount != 0) {
                    y += 13f
                }
                y += 10f
            }

            // Section title
            canvas.drawText("REGISTO DETALHADO DE VENDAS", margin, y, paintBold)
            y += 8f
            canvas.drawLine(margin, y, pageWidth - margin, y, paintLine)
            y += 14f

            // Table headers
            paintFill.color = Color.rgb(226, 232, 240)
            // The grey band runs from 10 points above to 4 points below the header baseline, so
            // the column titles sit inside it.
            canvas.drawRect(margin, y-10f, pageWidth - margin, y+4f, paintFill)

            val paintTH = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(30, 41, 59)
                textSize = 8.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            canvas.drawText("Hora", margin + 5f, y, paintTH)
            canvas.drawText("Cliente", margin + 45f, y, paintTH)
            canvas.drawText("Itens / Pedido", margin + 145f, y, paintTH)
            canvas.drawText("Pagamento", margin + 405f, y, paintTH)
            canvas.drawText("Total", margin + 490f, y, paintTH)
            y += 12f

            val sdfHour = SimpleDateFormat("HH:mm", Locale.getDefault())

            // One table row per sale, starting a new page when needed
            sales.forEach { sale ->
                if (y > pageHeight - 110f) {
                    // The break happens once the cursor passes 732 points (842 - 110). Each row
                    // takes 16 points. A continuation page gets only a title and rule, not the
                    // column headers again.
                    pdfDocument.finishPage(page)
                    pageNumber++
                    pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                    page = pdfDocument.startPage(pageInfo)
                    canvas = page.canvas
                    y = margin + 10f
                    canvas.drawText("REGISTO DETALHADO DE VENDAS (Cont.)", margin, y, paintBold)
                    y += 8f
                    canvas.drawLine(margin, y, pageWidth - margin, y, paintLine)
                    y += 14f
                }

                val hourStr = sdfHour.format(Date(sale.timestamp))
                val itemsSummary = sale.items.joinToString(", ") { "${it.quantity}x ${it.productName}" }
                // The limit counts characters, not drawn width, so a string of 56 or more
                // characters becomes 52 characters plus "...", 55 in all. Long text can still run
                // into the Pagamento column.
                val displayItems = if (itemsSummary.length > 55) itemsSummary.substring(0, 52) + "..." else itemsSummary
                
                canvas.drawText(hourStr, margin + 5f, y, paintText)
                canvas.drawText(if (sale.customerName.isBlank()) "Balcão" else sale.customerName, margin + 45f, y, paintText)
                canvas.drawText(displayItems, margin + 145f, y, paintText)
                // Only the exact value "MBWAY" is shown as MBWay; every other payment method,
                // including blank, is shown as Dinheiro.
                canvas.drawText(if (sale.paymentMethod == "MBWAY") "MBWay" else "Dinheiro", margin + 405f, y, paintText)
                canvas.drawText("%.2f €".format(Locale.US, sale.total), margin + 490f, y, paintBold)

                // 6 points down to the row's rule, then 10 more to the next baseline, making 16
                // points per sale.
                y += 6f
                canvas.drawLine(margin, y, pageWidth - margin, y, paintLine)
                y += 10f
            }

            // Final observations and signatures
            y = if (y > pageHeight - 90f) {
                // The notes and signatures move to a fresh page when the cursor is past 752 points
                // (842 - 90), and start at 40 points there; otherwise they follow the table after
                // a 15-point gap.
                pdfDocument.finishPage(page)
                pageNumber++
                pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                page = pdfDocument.startPage(pageInfo)
                canvas = page.canvas
                margin + 10f
            } else y + 15f

            if (notes.isNotBlank()) {
                // Notes are drawn as one unwrapped line, so long notes run off the right edge of
                // the page.
                canvas.drawText("Observações: $notes", margin + 5f, y, paintText)
                y += 20f
            }

            // Signatures line
            y = maxOf(y, pageHeight - 80f)
            // The signature rules sit at 762 points (842 - 80) at the highest, and lower down when
            // the notes or the table already reach past that point. The three rules are split by
            // 20-point gaps across the page width.
            canvas.drawLine(margin + 5f, y, margin + 165f, y, paintLine)
            canvas.drawLine(margin + 185f, y, margin + 345f, y, paintLine)
            canvas.drawLine(margin + 365f, y, pageWidth - margin - 10f, y, paintLine)

            y += 12f
            // Falls back to a generic role label when a staff name is blank, so each signature
            // line has a caption.
            val cashStaffName = if (summary.cashStaff.isNotBlank()) "Caixa: ${summary.cashStaff}" else "Operador Caixa"
            val ordersStaffName = if (summary.ordersStaff.isNotBlank()) "Pedidos: ${summary.ordersStaff}" else "Operador Pedidos"
            canvas.drawText(cashStaffName, margin + 15f, y, paintSubtitle)
            canvas.drawText(ordersStaffName, margin + 200f, y, paintSubtitle)
            canvas.drawText("Tesouraria / Gestão", margin + 390f, y, paintSubtitle)

            // Finish document and write to file
            pdfDocument.finishPage(page)

            // Reports go in a subfolder of the app's cache. The result of mkdirs is not checked;
            // if the folder can't be made, opening the output stream throws and the catch below
            // returns null.
            val reportsDir = File(context.cacheDir, "relatorios")
            reportsDir.mkdirs()

            val cleanDate = summary.shiftDate.replace("-", "").replace("/", "")
            // The millisecond timestamp keeps repeated reports for the same shift from overwriting
            // each other. cleanDate only removes '-' and '/', so a blank shift date gives a double
            // underscore in the name.
            val newFile = File(reportsDir, "Relatorio_Bar_${cleanDate}_${System.currentTimeMillis()}.pdf")
            FileOutputStream(newFile).use { output ->
                pdfDocument.writeTo(output)
                output.flush()
            }

            newFile
        } catch (e: Throwable) {
            // Catches Throwable, not just Exception, so errors such as running out of memory while
            // drawing also end in a null result instead of a crash.
            e.printStackTrace()
            null
        } finally {
            // close() throws while a page is left unfinished; that failure is already answered
            // with null.
            runCatching { pdfDocument?.close() }
        }
    }

    /**
     * FileProvider.getUriForFile throws when the file is not under a path the provider exposes.
     * That error, and a failure to start the chooser, are shown to the user as a long Toast
     * instead of being thrown to the caller.
     */
    fun sharePdf(context: Context, file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Relatório de Caixa do Bar — Igreja")
                putExtra(Intent.EXTRA_TEXT, "Segue em anexo o Relatório Oficial de Fecho de Caixa do Bar da Igreja.")
                // The read grant travels with the shared URI so the receiving app can open the
                // cached file without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "Partilhar Relatório com Tesouraria")
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, such
            // as the application context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Toast.makeText(context, "Erro ao partilhar: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Opens the PDF in an app that views PDFs. If URI creation fails or no app can handle the view
     * intent, it falls back to the share chooser. A URI failure repeats in sharePdf and ends in
     * its error Toast.
     */
    fun openPdf(context: Context, file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(viewIntent)
        } catch (e: Exception) {
            // Fallback to sharing
            sharePdf(context, file)
        }
    }
}
