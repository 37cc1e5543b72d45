/*
 * Starts the real screen through launch and checks its texts: a header, then eleven rows, each a
 * name followed by a status. The header's count must match the risk statuses shown. Overriding the
 * lock property and the debugging setting must turn those two rows to risk.
 */
package com.example.myapplication

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Starts the app and checks the header against the rows shown; returns each row's status by name. */
    private fun startAndReadRows(): Map<String, String> {
        val texts = screenTexts(launch())
        // After the header, the texts pair up as name and status, so 23 texts give 11 two-item
        // rows.
        val rows = texts.drop(1).chunked(2)
        assertEquals(
            listOf("文件异常残留", "dev异常检测", "Bootloader锁状态", "SU授权检测", "模拟器环境", "USB调试模式",
                "Xposed框架", "多开环境", "虚拟空间", "系统篡改标志", "违规应用检测"),
            rows.map { it[0] }
        )
        // "未锁定" counts as a risk alongside "检测到风险". The total comes from the rows themselves, so
        // the header assertion holds however many other checks fire on the host.
        val detected = rows.count { it[1] == "检测到风险" || it[1] == "未锁定" }
        assertEquals("安全检测结果 ($detected/11)", texts[0])
        return rows.associate { it[0] to it[1] }
    }

    @Test
    fun startShowsHeaderThenElevenRowsInOrder() {
        val rows = startAndReadRows()
        assertEquals("已锁定", rows["Bootloader锁状态"])
        assertEquals("正常", rows["USB调试模式"])
    }

    @Test
    fun detectedRowsReadAsRiskAndAreCounted() {
        ShadowSystemProperties.override("ro.boot.flash.locked", "0")
        Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ADB_ENABLED, 1)
        val rows = startAndReadRows()
        assertEquals("未锁定", rows["Bootloader锁状态"])
        assertEquals("检测到风险", rows["USB调试模式"])
    }
}
