/*
 * Checks each device-risk check under Robolectric. Each test first asserts that the check reports
 * nothing on the clean simulated device. It then plants one marker (a real file, a system
 * property, a Build fingerprint, a global setting, a process entry or an installed package) and
 * asserts that the check now reports it. File markers are removed again by withFile, so later
 * tests start from a clean device. The Xposed test instead reloads the checks' class in a private
 * class loader that alone can find a generated XposedHelpers class.
 */
package com.example.myapplication

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChecksTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Creates the file at [path] for [block], then removes it and every folder made for it. */
    private fun withFile(path: String, block: () -> Unit) {
        val file = File(path)
        // Collects, from the file's parent upward, only the folders that do not exist yet, and
        // does so before mkdirs creates them. For /system/app/Superuser.apk with neither folder
        // present this gives [/system/app, /system], innermost first. A folder that already exists
        // stops takeWhile, so existing folders are never removed.
        val madeFolders = generateSequence(file.parentFile) { it.parentFile }.takeWhile { !it.exists() }.toList()
        file.parentFile.mkdirs()
        file.createNewFile()
        try {
            block()
        } finally {
            // The file goes first and the folders inner to outer, because File.delete does not
            // remove a folder that still has entries.
            file.delete()
            madeFolders.forEach { it.delete() }
        }
    }

    /**
     * Registers a bare PackageInfo carrying only a package name with the shadow package manager.
     */
    private fun install(packageName: String) =
        shadowOf(context.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    @Test
    fun configFileLeftOverIsDetected() {
        // The clean baseline matters: without it, the true result inside withFile would not show
        // that the file caused it.
        assertFalse(checkLeftoverConfigFiles())
        withFile("/data/BingPUBG") { assertTrue(checkLeftoverConfigFiles()) }
    }

    @Test
    fun devNodeIsDetected() {
        assertFalse(内核检测())
        withFile("/dev/luoye") { assertTrue(内核检测()) }
    }

    @Test
    fun systemSuFileIsDetected() {
        assertFalse(checkSystemModified())
        withFile("/system/app/Superuser.apk") { assertTrue(checkSystemModified()) }
    }

    @Test
    fun bootloaderUnlockedByEitherProperty() {
        assertFalse(checkBootloaderUnlocked())
        ShadowSystemProperties.override("ro.boot.flash.locked", "0")
        assertTrue(checkBootloaderUnlocked())
        // Putting the lock flag back to "1" removes the first cause, so the next two asserts test
        // verifiedbootstate on its own. "green" must read as locked and "ORANGE" as unlocked.
        ShadowSystemProperties.override("ro.boot.flash.locked", "1")
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green")
        assertFalse(checkBootloaderUnlocked())
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "ORANGE")
        assertTrue(checkBootloaderUnlocked())
    }

    @Test
    fun suDetectedWhenWhichPrintsOneExistingPath() {
        // which prints the first match on PATH of each name: su is reported when exactly one path prints.
        val printed = listOf("su", "suu").count { name ->
            System.getenv("PATH").split(':').any { File(it, name).let { file -> file.isFile && file.canExecute() } }
        }
        // If only su is executable on PATH, printed is 1 and the check must report true. If both
        // names or neither are found, it must report false.
        assertEquals(printed == 1, checkSuExists())
    }

    @Test
    fun emulatorSeenInBuild() {
        assertFalse(checkEmulator())
        // Robolectric's default fingerprint must not flag the check, while one of this generic SDK
        // form must.
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:11/RSR1/1:userdebug/test-keys")
        assertTrue(checkEmulator())
    }

    @Test
    fun adbEnabledReadFromGlobalSettings() {
        assertFalse(checkAdbEnabled(context))
        // The baseline false at the start means the unset setting counts as disabled; writing 1 to
        // Settings.Global.ADB_ENABLED flips it.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        assertTrue(checkAdbEnabled(context))
    }

    @Test
    fun xposedDetectedOnlyWhereItsClassLoads() {
        assertFalse(checkXposed())
        // The same check, loaded again by a class loader that alone also defines an empty XposedHelpers.
        val xposed = ClassWriter(0).apply {
            visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "de/robv/android/xposed/XposedHelpers", null, "java/lang/Object", null)
        }.toByteArray()
        // This loader resolves two names itself and delegates all others to the parent.
        // XposedHelpers comes from the generated bytes, and MainActivityKt from its own .class
        // bytes read through the parent. Any class lookup made by that copy of checkXposed
        // therefore goes through this loader.
        val loader = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = when (name) {
                "de.robv.android.xposed.XposedHelpers" -> define(name, xposed)
                "com.example.myapplication.MainActivityKt" ->
                    define(name, parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes())
                else -> super.loadClass(name, resolve)
            }

            // findLoadedClass returns an already defined class, so a second request for the same
            // name does not call defineClass twice.
            fun define(name: String, bytes: ByteArray) = findLoadedClass(name) ?: defineClass(name, bytes, 0, bytes.size)
        }
        // Reflection is needed because this MainActivityKt differs from the statically linked one;
        // invoke(null) works because a top-level function compiles to a static method.
        assertEquals(true, loader.loadClass("com.example.myapplication.MainActivityKt").getMethod("checkXposed").invoke(null))
    }

    @Test
    fun multiAppSeenInThisProcessName() {
        assertFalse(checkMultiApp(context))
        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        // Own pid under another process name.
        activityManager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo("com.other.app", Process.myPid(), null)))
        assertTrue(checkMultiApp(context))
        // Own package name under another pid; each case alone must flag multi-app.
        activityManager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(context.packageName, Process.myPid() + 1, null)))
        assertTrue(checkMultiApp(context))
    }

    @Test
    fun virtualSpaceAppIsDetected() {
        // Installing an unlisted package first shows that an extra package alone does not trigger
        // the check.
        install("com.example.unlisted")
        assertFalse(checkVirtualSpace(context))
        install("com.parallel.space.lite")
        assertTrue(checkVirtualSpace(context))
    }

    @Test
    fun listedAppIsDetected() {
        install("com.example.unlisted")
        assertFalse(checkListedAppsInstalled(context))
        install("com.topjohnwu.magisk")
        assertTrue(checkListedAppsInstalled(context))
    }
}
