/*
 * Helpers that load a zip archive's .xml and .rels entries into memory by entry name and build
 * pull parsers over them with namespace processing off. XlsxParser calls readZip once, then
 * newParser for each part, and compares element names through localName because names keep their
 * prefixes.
 */
package com.renvino.souti.imports

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * 一个最小可用的 ZIP 读取器（只保留 xml 相关条目，用于 OOXML 解析）。
 * 直接用 java 的 ZipInputStream 即可，无须第三方依赖。
 */
object ZipXml {

    /** 读取整个 zip，返回 (filename -> raw bytes)。只保留 xml/rels 文件以节省内存。 */
    @Throws(IOException::class)
    fun readZip(input: InputStream): Map<String, ByteArray> {
        val out = HashMap<String, ByteArray>()
        // Closing the ZipInputStream through use also closes the caller's input stream.
        ZipInputStream(input.buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val name = entry.name
                    if (name.endsWith(".xml") || name.endsWith(".rels")) {
                        // readBytes stops at the end of the current entry; a later entry with the
                        // same name replaces the earlier one.
                        out[name] = zis.readBytes()
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return out
    }

    @Throws(XmlPullParserException::class)
    fun newParser(bytes: ByteArray): XmlPullParser {
        val p = Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(bytes.inputStream(), "UTF-8")
        return p
    }

    /** 取去除命名空间前缀后的 localName（如 `w:p` -> `p`）。设置 FEATURE_PROCESS_NAMESPACES=false 后，getName() 即含前缀。 */
    fun localName(name: String): String {
        // Only the first colon splits, so a:b:c gives b:c.
        val idx = name.indexOf(':')
        return if (idx >= 0) name.substring(idx + 1) else name
    }
}
