/*
 * Turns an xlsx workbook stream into a list of rows of cell strings. parse unzips the parts with
 * ZipXml and reads the shared string table first, because cells of type s refer to it by index. It
 * then parses each worksheet, in name order, into rows. Sheets with at least 3 rows and 2 columns
 * are joined together, and a repeated header row is dropped. If no sheet qualifies, the sheet with
 * the most rows is returned alone.
 */
package com.renvino.souti.imports

import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * 极简 xlsx 行读取（无任何第三方依赖）。
 *
 *  - 只读：行/列布局（列位置按 `<c r="A1">` 的 r attribute 推算，缺失时顺延到下一列）
 *  - 支持 sharedStrings 与 inlineStr
 *  - 不支持要求用 styles 还原的数字格式（一律按字符串承接原值）
 */
object XlsxParser {

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(input: InputStream): List<List<String>> {
        val parts = ZipXml.readZip(input)
        val sharedStrings = parts["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) } ?: emptyList()
        // Shorter names first, so sheet2 comes before sheet10.
        val sheetNames = parts.keys.filter { it.startsWith("xl/worksheets/") && it.endsWith(".xml") }
            .sortedWith(compareBy({ it.length }, { it }))
        // The !! cannot fail because each name was taken from parts.keys.
        val sheets = sheetNames.map { name -> parseSheet(parts[name]!!, sharedStrings) }

        val nonEmpty = sheets.filter { it.isNotEmpty() }
        if (nonEmpty.isEmpty()) return emptyList()

        // 至少 3 行、2 列的工作表才视为数据表
        val dataSheets = nonEmpty.filter { sheet ->
            sheet.size >= 3 && sheet.maxOf { it.size } >= 2
        }

        if (dataSheets.isEmpty()) {
            // The !! cannot fail because nonEmpty was checked above; on a tie maxByOrNull keeps
            // the first, lowest-sorted sheet.
            return nonEmpty.maxByOrNull { it.size }!!
        }

        // 表头相同的工作表合并时跳过重复的表头行
        val seenHeaders = HashSet<String>()
        val result = ArrayList<List<String>>()
        for (sheet in dataSheets) {
            val header = sheet.first().joinToString("\u0001") { it.trim().lowercase(Locale.ROOT) }
            // The first data sheet always goes in whole; a later sheet whose header key was
            // already seen loses only its first row.
            if (result.isNotEmpty() && seenHeaders.contains(header)) {
                result.addAll(sheet.drop(1))
            } else {
                seenHeaders.add(header)
                result.addAll(sheet)
            }
        }
        return result
    }

    /**
     * Produces one string per si element by joining every t text inside it, so rich text split
     * into runs comes out as one string; list positions are the indices that type s cells use.
     */
    private fun parseSharedStrings(bytes: ByteArray): List<String> {
        val list = ArrayList<String>()
        val parser = ZipXml.newParser(bytes)
        var current = StringBuilder()
        var inSi = false
        var inT = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (ZipXml.localName(parser.name)) {
                        "si" -> { inSi = true; current = StringBuilder() }
                        "t" -> if (inSi) inT = true
                    }
                }
                XmlPullParser.TEXT -> if (inSi && inT) current.append(parser.text ?: "")
                XmlPullParser.END_TAG -> {
                    when (ZipXml.localName(parser.name)) {
                        "t" -> inT = false
                        "si" -> { if (inSi) list.add(current.toString()); inSi = false }
                    }
                }
            }
            event = parser.next()
        }
        return list
    }

    /**
     * Keeps only rows with at least one non-blank cell; each row is padded with empty strings up
     * to its last written column.
     */
    private fun parseSheet(bytes: ByteArray, shared: List<String>): List<List<String>> {
        val out = ArrayList<List<String>>()
        val parser = ZipXml.newParser(bytes)
        var inValue = false
        var inInlineString = false
        var inInlineText = false
        var cellType = ""
        var rowCells: MutableList<String>? = null
        var cellText = StringBuilder()
        var columnIndex = 0

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (ZipXml.localName(parser.name)) {
                        "row" -> { rowCells = ArrayList(); columnIndex = 0 }
                        "c" -> {
                            cellType = parser.getAttributeValue(null, "t") ?: ""
                            cellText = StringBuilder()
                            // Without an r attribute, columnIndex keeps the value left by the
                            // previous cell's increment, so the cell lands in the next column.
                            parser.getAttributeValue(null, "r")?.let { columnIndex = colIndex(it) }
                        }
                        "v" -> inValue = true
                        "is" -> inInlineString = true
                        "t" -> if (inInlineString) inInlineText = true
                    }
                }
                XmlPullParser.TEXT -> {
                    if (inValue) {
                        cellText.append(parser.text ?: "")
                    } else if (inInlineString && inInlineText) {
                        cellText.append(parser.text ?: "")
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (ZipXml.localName(parser.name)) {
                        "v" -> inValue = false
                        "is" -> inInlineString = false
                        "t" -> inInlineText = false
                        "c" -> {
                            val str = cellText.toString()
                            // A shared-string index that is out of range or not numeric gives an
                            // empty string. A boolean maps 1 to TRUE and anything else to FALSE.
                            // Strings pass through untrimmed, and numbers and untyped cells go to
                            // trimNumber.
                            val finalText = when (cellType) {
                                "s" -> shared.getOrNull(str.trim().toIntOrNull() ?: -1) ?: ""
                                "b" -> if (str.trim() == "1") "TRUE" else "FALSE"
                                "inlineStr", "str" -> str
                                else -> trimNumber(str)
                            }
                            // Cells outside a row element are dropped, and so are columns past
                            // index 127. For example, r="C1" on an empty row pads the row to three
                            // blanks, then sets index 2.
                            rowCells?.let { r ->
                                if (columnIndex in 0..127) {
                                    while (r.size <= columnIndex) r.add("")
                                    r[columnIndex] = finalText
                                }
                            }
                            columnIndex++
                        }
                        "row" -> {
                            rowCells?.let { if (it.any { s -> s.isNotBlank() }) out.add(it) }
                            rowCells = null
                        }
                    }
                }
            }
            event = parser.next()
        }
        return out
    }

    /**
     * An integral value loses its fraction, so 3.0 becomes 3, while 3.5 and non-numeric text come
     * back trimmed but otherwise as written.
     */
    private fun trimNumber(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        val d = s.toDoubleOrNull() ?: return s
        val asLong = d.toLong()
        return if (d == asLong.toDouble()) asLong.toString() else s
    }

    /**
     * Reads the leading letters as base 26 with A=1 and subtracts one; AB12 gives 1*26+2 = 28,
     * which is index 27. A reference with no letters gives 0.
     */
    private fun colIndex(ref: String): Int {
        var n = 0
        for (ch in ref) {
            n = when {
                ch in 'A'..'Z' -> n * 26 + (ch - 'A' + 1)
                ch in 'a'..'z' -> n * 26 + (ch - 'a' + 1)
                else -> break
            }
        }
        return (n - 1).coerceAtLeast(0)
    }
}
