/*
 * Pulls the paragraph text and table cell text out of a Word .docx file. parse takes
 * word/document.xml from the zip and hands its bytes to parseDocument. parseDocument walks the XML
 * once with a pull parser, matching element local names. Run text goes into the current paragraph
 * buffer and, while a cell is open, into the cell buffer too. Cells, rows and tables are built up
 * as their end tags close.
 */
package com.renvino.souti.imports

import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * OOXML (.docx) parser: reads word/document.xml for paragraphs and tables.
 *  - paragraphs (options in portrait mode)
 *  - tables (options in landscape mode: one option per cell)
 */
object DocxParser {

    /**
     * paragraphs holds only trimmed, non-empty paragraphs found outside tables, in document order.
     */
    data class Content(
        val paragraphs: List<String>,
        /** Each table is a list of rows; each row is a list of cell texts. */
        val tables: List<List<List<String>>>
    )

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(input: InputStream): Content {
        val entries = ZipXml.readZip(input)
        /**
         * If the zip has no word/document.xml, the result is an empty Content rather than an
         * error.
         */
        val xml = entries["word/document.xml"] ?: return Content(emptyList(), emptyList())
        return parseDocument(xml)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun parseDocument(bytes: ByteArray): Content {
        val paragraphs = ArrayList<String>()
        val tables = ArrayList<List<List<String>>>()

        val parser = ZipXml.newParser(bytes)
        var curParaText = StringBuilder()
        // Set from a paragraph's start tag to its end tag, so text outside any paragraph reaches
        // only the current cell.
        var paragraphHasOwnText = false
        // Only character data inside a text element is kept, so whitespace between other tags is
        // ignored.
        var inTextNode = false
        // table building
        var curTable: ArrayList<List<String>>? = null
        var curRow: ArrayList<String>? = null
        var curCell: StringBuilder? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (ZipXml.localName(parser.name)) {
                        "p" -> {
                            curParaText = StringBuilder()
                            paragraphHasOwnText = true
                        }
                        "t" -> inTextNode = true
                        "tab" -> {
                            // Tabs and breaks go into both buffers, so a cell keeps the same
                            // spacing its paragraph would.
                            curParaText.append(' ')
                            curCell?.append(' ')
                        }
                        "br", "cr" -> {
                            curParaText.append('\n')
                            curCell?.append('\n')
                        }
                        "tbl" -> curTable = ArrayList()
                        "tr" -> curRow = ArrayList()
                        "tc" -> curCell = StringBuilder()
                    }
                }
                XmlPullParser.TEXT -> {
                    if (inTextNode) {
                        val t = parser.text ?: ""
                        if (paragraphHasOwnText) curParaText.append(t)
                        curCell?.append(t)
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (ZipXml.localName(parser.name)) {
                        "t" -> inTextNode = false
                        "p" -> {
                            if (paragraphHasOwnText) {
                                val t = curParaText.toString().trim()
                                // Paragraphs inside a table are not listed here, because their
                                // text already went into the cell buffer.
                                if (curTable == null && t.isNotEmpty()) paragraphs.add(t)
                                paragraphHasOwnText = false
                            }
                            // A paragraph's end inside a cell breaks the line, as <w:br/> does.
                            curCell?.append('\n')
                        }
                        "tc" -> {
                            // Trimming drops the newline left by the last paragraph: cell
                            // paragraphs "A" and "B" build "A\nB\n", which is stored as "A\nB".
                            curCell?.let { c -> curRow?.add(c.toString().trim()) }
                            curCell = null
                        }
                        "tr" -> {
                            curRow?.let { r -> curTable?.add(r) }
                            curRow = null
                        }
                        "tbl" -> {
                            val t = curTable
                            // A table with no completed rows is not reported.
                            if (t != null && t.isNotEmpty()) tables.add(t)
                            curTable = null
                        }
                    }
                }
            }
            event = parser.next()
        }

        return Content(paragraphs, tables)
    }
}
