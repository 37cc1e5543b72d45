/*
 * Builds one Compose screen that runs eleven device checks and shows each as a red or green row.
 * RootDetectionScreen calls every check function synchronously while composing, wraps each Boolean
 * in a CheckItem and hands the items one by one to DetectionItem. The check functions share no
 * state. They read system properties, Build fields, Settings, installed packages, files and a
 * shell command's output. Several of them turn exceptions into false, so a failing probe reads as
 * "not detected".
 */
package com.example.myapplication

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Enabling edge-to-edge lets content draw behind the system bars, so the Scaffold's
     * innerPadding must be passed down to keep the list clear of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                RootDetectionScreen(Modifier.padding(innerPadding))
            }
        }
    }
}

@Composable
fun RootDetectionScreen(modifier: Modifier = Modifier) {
    // Needed by the four checks that query packages, settings or the activity service.
    val context = LocalContext.current

    // The list is not remembered, so every recomposition reruns all eleven checks on the main
    // thread, including a process exec and package queries. The order here is the display order.
    val checks = listOf(
        CheckItem("文件异常残留", checkLeftoverConfigFiles()),
        CheckItem("dev异常检测", 内核检测()),
        CheckItem("Bootloader锁状态", checkBootloaderUnlocked()),
        CheckItem("SU授权检测", checkSuExists()),
        CheckItem("模拟器环境", checkEmulator()),
        CheckItem("USB调试模式", checkAdbEnabled(context)),
        CheckItem("Xposed框架", checkXposed()),
        CheckItem("多开环境", checkMultiApp(context)),
        CheckItem("虚拟空间", checkVirtualSpace(context)),
        CheckItem("系统篡改标志", checkSystemModified()),
        CheckItem("违规应用检测", checkListedAppsInstalled(context))
    )

    // 主布局
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // For example, with 3 checks detected the title reads "安全检测结果 (3/11)".
        val detectedCount = checks.count { it.detected }
        Text(
            "安全检测结果 ($detectedCount/${checks.size})",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(16.dp))

        // 直接使用 for 循环生成所有检测项
        for (check in checks) {
            // Each row is followed by an 8dp gap, the last row included.
            DetectionItem(check)
            Spacer(Modifier.height(8.dp))
        }
    }
}
/**
 * Returns true if any listed package appears among the installed packages; any exception while
 * querying yields false.
 */
fun checkListedAppsInstalled(context: Context): Boolean {
    try {
        val pm = context.packageManager

        // 定义需要检测是否安装的应用包名
        val externalAppPackageNames = listOf(
            // 下面是 root 隐藏权限提升工具
            "me.bmax.apatch",
            "com.tsng.hidemyapplist",
            "org.lsposed.manager",
            "com.byyoung.setting",

            // 下面是 通讯软件
            "org.telegram.messenger.web",

            // 下面是 各种系统工具
            "com.omarea.vtools",
            "eu.thedarken.sdm",

            // 下面是 使用Magisk的模块root
            "com.topjohnwu.magisk",

            //下面是 使用KernelSU的模块root
            "me.weishu.kernelsu"
        )

        // 获取系统中所有已安装的包信息
        val installedPackages: List<PackageInfo> = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)

        // 创建一个可变列表来存储找到的外部应用包名
        val externalFoundPackages = mutableListOf<String>()

        // 遍历已安装的包信息
        for (packageInfo in installedPackages) {
            // 检查是否需要检测此包名
            for (externalPkg in externalAppPackageNames) {
                // The break only ends the inner scan, so each installed package is matched at most
                // once before the outer loop moves on.
                if (packageInfo.packageName == externalPkg) {
                    externalFoundPackages.add(externalPkg)
                    break // 找到后跳出内层循环
                }
            }
        }

        // 判断是否有找到的外部应用包名
        return externalFoundPackages.isNotEmpty()
    }catch (e: Exception) {
        // Failure is reported as "no risk", the same as finding nothing.
        e.printStackTrace()
        return false
    }
}

/**
 * Renders one check as a row of its name and a status word, both red when detected and green
 * otherwise.
 */
@Composable
fun DetectionItem(check: CheckItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The weight makes the name take all leftover width, which pushes the status text to the
        // row's end.
        Text(
            text = check.name,
            modifier = Modifier.weight(1f), // 占据剩余空间
            color = if (check.detected) Color.Red else Color.Green,
        )
        Text(
            text = if (check.name.contains("Bootloader")) {
                if (check.detected) "未锁定" else "已锁定"
            } else {
                if (check.detected) "检测到风险" else "正常"
            },
            color = if (check.detected) Color.Red else Color.Green,
        )
    }
}


// 返回 true 表示 Bootloader 已解锁
fun checkBootloaderUnlocked(): Boolean {
    return try {
        // 主检测逻辑
        val flashLocked = getSystemProperty("ro.boot.flash.locked", "1")
        // An empty default can never equal "orange", so a missing property does not count as
        // unlocked. A missing flash.locked defaults to "1" for the same reason.
        val verifiedState = getSystemProperty("ro.boot.verifiedbootstate", "")
        // For example, flash.locked "0" gives true, and verifiedbootstate "ORANGE" also gives true
        // through the case-insensitive compare.
        flashLocked == "0" || verifiedState.equals("orange", ignoreCase = true)
    } catch (e: Exception) {
        // 备选检测逻辑
        val unlockedByCmdline = checkUnlockByCmdline()
        // Both fallback probes run, and either one alone is enough to report unlocked.
        val unlockedByStorage = checkUnlockByManfid()
        unlockedByCmdline || unlockedByStorage
    }
}

// 系统属性获取（反射实现）
private fun getSystemProperty(key: String, defaultValue: String): String {
    return try {
        // Reflection is used to reach SystemProperties.get(key, default). A missing class or
        // method, a failed invoke or a failed cast all return defaultValue.
        val spClazz = Class.forName("android.os.SystemProperties")
        spClazz.getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, defaultValue) as String
    } catch (e: Exception) {
        defaultValue
    }
}

// 通过内核命令行检测
private fun checkUnlockByCmdline(): Boolean {
    return try {
        // A plain substring test, so "unlocked" anywhere in the command line matches.
        File("/proc/cmdline").readText().contains("unlocked")
    } catch (e: Exception) {
        false
    }
}

// 通过存储设备信息检测
private fun checkUnlockByManfid(): Boolean {
    return try {
        // trim drops the trailing newline that sysfs text usually carries before the exact
        // compare.
        val manfid = File("/sys/block/mmcblk0/device/manfid").readText().trim()
        manfid == "0x0000"
    } catch (e: Exception) {
        false
    }
}

// Root检测方法
fun checkSuExists(): Boolean {
    return try {
        // 通过 which 查找 su 可执行文件
        val process = Runtime.getRuntime().exec(arrayOf("which", "su", "suu"))
        // The output is read fully before waitFor, so the child cannot block on a full pipe.
        val result = process.inputStream.bufferedReader().use { it.readText().trim() }
        process.waitFor()
        // The whole trimmed output is treated as one path, which must be non-empty and exist.
        result.isNotEmpty() && File(result).exists()
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

// 模拟器检测
fun checkEmulator(): Boolean {
    // A single matching Build field is enough to report an emulator.
    return (Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.contains("google_sdk")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK")
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.PRODUCT.contains("sdk_google")
            || Build.HARDWARE.contains("goldfish")
            || Build.HARDWARE.contains("ranchu")
            || Build.BRAND.contains("generic"))
}

// ADB调试检测
fun checkAdbEnabled(context: Context): Boolean {
    // The default of 0 means a missing setting reads as ADB disabled.
    return Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.ADB_ENABLED,
        0
    ) != 0
}

// Xposed检测（简单版）
fun checkXposed(): Boolean {
    return try {
        // forName uses this code's class loader, so it succeeds only when that class is loadable
        // from inside the app's process.
        Class.forName("de.robv.android.xposed.XposedHelpers")
        true
    } catch (e: Exception) {
        false
    }
}

// 多开检测
fun checkMultiApp(context: Context): Boolean {
    val packageName = context.packageName
    val appDir = context.filesDir.path
    val processName = getPackageNameByPid(context, android.os.Process.myPid())

    return when {
        // A null process name, when no running process has this pid, also differs from the package
        // name and so reports true.
        packageName != processName -> true
        // Case-sensitive substring tests on the files directory path.
        appDir.contains("master") -> true
        appDir.contains("mirror") -> true
        appDir.contains("parallel") -> true
        appDir.contains("virtual") -> true
        else -> false
    }
}

// 通过PID获取包名
private fun getPackageNameByPid(context: Context, pid: Int): String? {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A null process list skips the loop, and the method returns null.
    am.runningAppProcesses?.forEach {
        if (it.pid == pid) return it.processName
    }
    return null
}

// 虚拟空间检测
fun checkVirtualSpace(context: Context): Boolean {
    val virtualApps = listOf(
        "com.lbe.parallel",
        "com.excelliance.dualaid",
        "com.virtualapp",
        "com.parallel.space.lite"
    )
    // any stops at the first installed package.
    return virtualApps.any { isPackageInstalled(context, it) }
}

// 系统篡改检测
fun checkSystemModified(): Boolean {
    return try {
        // The || chain short-circuits at the first path that exists.
        File("/system/app/Superuser.apk").exists() ||
                File("/system/xbin/su").exists() ||
                File("/sbin/su").exists() ||
                File("/system/bin/su").exists()
    } catch (e: Exception) {
        false
    }
}

// 通用包检测
fun isPackageInstalled(context: Context, pkgName: String): Boolean {
    return try {
        // Only NameNotFoundException is caught, so any other exception propagates through
        // checkVirtualSpace into composition.
        context.packageManager.getPackageInfo(pkgName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
fun checkLeftoverConfigFiles(): Boolean {
    val configPaths = arrayOf(
        "/data/落叶配置",
        "/storage/emulated/0/落叶配置",
        "/data/晴天配置.PUBG_SIVE",
        "/data/BingHPJY",
        "/data/BingPUBG"
    )
    // True as soon as any one of the fixed paths exists.
    return configPaths.any { File(it).exists() }
}
fun 内核检测(): Boolean {
    val kernelPaths = arrayOf(
        "/dev/wanbai",
        "/dev/BING",
        "/dev/GA",
        "/dev/Txkernel",
        "/dev/luoye"
    )
    // Same existence test as checkLeftoverConfigFiles, applied to the /dev paths.
    return kernelPaths.any { File(it).exists() }
}
