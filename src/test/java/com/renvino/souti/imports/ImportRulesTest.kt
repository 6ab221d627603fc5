package com.renvino.souti.imports

import android.net.Uri
import com.renvino.souti.imports.ImportManager.ColumnMap
import com.renvino.souti.util.AnswerFormatter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {
    private fun res(name: String) = javaClass.getResourceAsStream("/import/$name")!!.readBytes()

    @Test fun guessColumnsWithAndWithoutHeader() {
        val head = XlsxParser.parse(res("header.xlsx").inputStream())
        assertEquals(ColumnMap(1, 6, listOf(2, 3, 4, 5), 7) to true, ImportManager.guessColumns(head))
        // 题型 / A..D letter titles / 参考答案
        val letters = listOf(listOf("题型", "题目", "A", "B", "C", "D", "参考答案"), listOf("单选", "一加一等于几", "1", "2", "3", "4", "B"))
        assertEquals(ColumnMap(1, 6, listOf(2, 3, 4, 5), -1, 0) to true, ImportManager.guessColumns(letters))
        // no header: letters column → answer, prefixed cell left of it → options, long text → analysis
        val plain = XlsxParser.parse(res("noheader.xlsx").inputStream())
        assertEquals(ColumnMap(0, 2, listOf(1), 3) to false, ImportManager.guessColumns(plain))
        // too few rows to tell: fallback by column count
        assertEquals(ColumnMap(0, 1) to false, ImportManager.guessColumns(listOf(listOf("一加一等于几", "2"))))
    }

    @Test fun optionColumnsSplitOrCombined() {
        val split = ImportManager.buildFromRows(
            listOf(listOf("下列哪个是偶数", "1", "b、2", "", "4", "B")), ColumnMap(0, 5, listOf(1, 2, 3, 4)), false)
        assertEquals("A. 1\nB. 2\nD. 4", split.single().options)
        val combined = ImportManager.buildFromRows(
            listOf(listOf("下列哪个是偶数", "A.1|B）2\r\nC：3\n\nD 、4", "B")), ColumnMap(0, 2, listOf(1)), false)
        assertEquals("A. 1\nB. 2\nC. 3\nD. 4", combined.single().options)
        val unlettered = ImportManager.buildFromRows(
            listOf(listOf("下列哪个是偶数", "甲|乙", "B")), ColumnMap(0, 2, listOf(1)), false)
        assertEquals("A. 甲\nB. 乙", unlettered.single().options)
    }

    @Test fun normalizeAnswer() {
        val answers = listOf("A。", "c,a", "A、C、C", "b；", "ABD", "对。", "100.", "")
        val rows = answers.map { listOf("第一道题目", it) }
        assertEquals(listOf("A", "AC", "AC", "B", "ABD", "对", "100", ""),
            ImportManager.buildFromRows(rows, ColumnMap(0, 1), false).map { it.answer })
    }

    @Test fun decodeText() {
        val s = "题目：一加一"
        assertEquals(s, ImportManager.decodeText(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + s.toByteArray()))
        assertEquals(s, ImportManager.decodeText(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + s.toByteArray(Charsets.UTF_16LE)))
        assertEquals(s, ImportManager.decodeText(s.toByteArray()))
        assertEquals(s, ImportManager.decodeText(s.toByteArray(charset("GBK"))))
        // neither UTF-8 nor GB18030: the UTF-8 reading stays
        assertEquals("A\uFFFD", ImportManager.decodeText(byteArrayOf(0x41, 0xFF.toByte())))
    }

    @Test fun parseCsv() {
        val csv = "a,\"b,c\r\nd\",\"say \"\"hi\"\"\"\r\n\r\n , \nx,y"
        assertEquals(listOf(listOf("a", "b,c\nd", "say \"hi\""), listOf("x", "y")), ImportManager.parseCsv(csv))
    }

    @Test fun textSplitter() {
        val numbered = TextSplitter.split(String(res("utf8.txt")))
        assertEquals(listOf("一个三角形的内角和是多少度？", "人体最大的器官是什么？"), numbered.map { it.question })
        assertEquals(listOf("180度", "皮肤"), numbered.map { it.answer })
        assertEquals("皮肤是人体面积最大的器官。", numbered[1].analysis)

        val plain = TextSplitter.split(ImportManager.decodeText(res("gbk.txt")))
        assertEquals(listOf("秦始皇统一六国是在哪一年", "中国古代四大发明不包括下列哪一项"), plain.map { it.question })
        assertEquals("秦王嬴政于公元前221年完成统一。", plain[0].analysis)

        val judge = TextSplitter.split("一、判断题\n1. 地球绕太阳公转。（ √ ）\n2. 月亮自己会发光。(×)\n答案：错")
        assertEquals(listOf("地球绕太阳公转。" to "√", "月亮自己会发光。(×)" to "错"), judge.map { it.question to it.answer })
        // an answer heading with the answer on the next line
        val below = TextSplitter.split("1. 一个三角形有几条边？\n答案：\n三条\n2. 一周有几天呢？\n答案：七天")
        assertEquals(listOf("一个三角形有几条边？" to "三条", "一周有几天呢？" to "七天"), below.map { it.question to it.answer })
        // plain paragraphs: 参考答案 and an analysis without an answer stay out of the stem
        val paras = TextSplitter.split("下列哪个是哺乳动物\n参考答案：鲸\n\n水的化学式是什么\n解析：由氢和氧组成")
        assertEquals(listOf("下列哪个是哺乳动物" to "鲸", "水的化学式是什么" to ""), paras.map { it.question to it.answer })
        assertEquals("由氢和氧组成", paras[1].analysis)
    }

    @Test fun xlsxParser() {
        val head = XlsxParser.parse(res("header.xlsx").inputStream())
        assertEquals(listOf("题号", "题目", "选项A", "选项B", "选项C", "选项D", "答案", "解析"), head[0])
        assertEquals(listOf("1", "水在标准大气压下的沸点是多少摄氏度", "90", "100"), head[1].take(4))
        // inline strings; row 3 has no B cell and its last cell has no r
        val rows = XlsxParser.parse(res("noheader.xlsx").inputStream())
        assertEquals("A.80\nB.90\nC.100\nD.120", rows[0][1])
        assertEquals(listOf("", "对", "目前只在地球上发现了生命的存在。"), rows[2].drop(1))
    }

    @Test fun docxParser() {
        val table = DocxParser.parse(res("table.docx").inputStream())
        assertEquals(listOf("化学题库", "完"), table.paragraphs)
        // options typed as one paragraph each in the cell, one line each like <w:br/>
        assertEquals(listOf("食盐的主要成分是什么", "A. KCl\nB. NaCl\nC. CaCO3\nD. H2O", "B"), table.tables.single()[2])
        val para = DocxParser.parse(res("para.docx").inputStream())
        assertEquals(11, para.paragraphs.size)
        assertEquals("A. 上海 B. 北京 C. 广州 D. 深圳", para.paragraphs[2])
        assertEquals(0, para.tables.size)
        // a Word table goes on as rows and imports one option a line, the answer marked
        val ctx = RuntimeEnvironment.getApplication()
        val f = File(ctx.cacheDir, "t.docx").apply { writeBytes(res("table.docx")) }
        val sheet = ImportManager.load(ctx, Uri.fromFile(f), "t.docx")
        assertEquals("Word" to 3, sheet.kind to sheet.rows.size)
        assertEquals(ColumnMap(0, 2, listOf(1)) to true, ImportManager.guessColumns(sheet.rows))
        val qs = ImportManager.buildFromRows(sheet.rows, ColumnMap(0, 2, listOf(1)), true)
        assertEquals(listOf("A. H2O\nB. CO2\nC. O2\nD. NaCl", "A. KCl\nB. NaCl\nC. CaCO3\nD. H2O"), qs.map { it.options })
        assertEquals("A. KCl\nB. NaCl   ✔\nC. CaCO3\nD. H2O", AnswerFormatter.detail(qs[1]))
    }
}
