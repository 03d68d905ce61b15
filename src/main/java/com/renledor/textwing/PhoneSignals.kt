/*
 * Collects heuristic device hints from build constants, system properties and file probes, and
 * read packs them into a JSON object with a shortened fingerprint. Each check stands alone, and
 * emulator may start child processes, so read blocks on I/O.
 */
package com.renledor.textwing

import android.os.Build

import java.io.File

import org.json.JSONObject

// PhoneSignals gives rough hints that the app runs on an emulator or a rooted phone.
object PhoneSignals {
  /**
   * Runs getprop as a child process and returns its trimmed output; any failure reads as an unset
   * property.
   */
  private fun prop(name: String): String = try {
    val p = Runtime.getRuntime().exec(arrayOf("getprop", name))
    p.inputStream.bufferedReader().use { it.readText() }.trim().also { p.destroy() }
  } catch (_: Exception) { "" }

  fun emulator(): Boolean {
    val fp = Build.FINGERPRINT.lowercase()
    val hw = "${Build.HARDWARE} ${Build.PRODUCT} ${Build.MODEL} ${Build.BRAND} ${Build.DEVICE}"
      .lowercase()
    // Short-circuit || returns on the first match, so the two getprop processes start only when
    // every build-string check misses.
    return fp.startsWith("generic") || "/sdk_" in fp || ":sdk" in fp || "emulator" in fp ||
      "vbox" in fp || "goldfish" in hw || "ranchu" in hw || "sdk_gphone" in hw ||
      "google_sdk" in hw || "genymotion" in hw || "vbox86" in hw || "nox" in hw ||
      Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) || prop("ro.kernel.qemu") == "1" ||
      prop("ro.boot.qemu") == "1"
  }

  fun rooted(): Boolean {
    // Builds signed with test keys count as rooted without probing the file system.
    if ((Build.TAGS ?: "").contains("test-keys")) return true
    val paths = (System.getenv("PATH") ?: "").split(":") + listOf(
      "/system/xbin", "/system/bin", "/sbin", "/su/bin", "/data/local/xbin", "/data/local/bin")
    // Empty PATH segments are skipped, so only named directories are probed for an su binary.
    for (p in paths) if (p.isNotEmpty() && File(p, "su").exists()) return true
    return File("/system/app/Superuser.apk").exists() || File("/data/adb/magisk").exists()
  }

  // read collects the signals; a failure falls back to all-false.
  fun read(): JSONObject = try {
    JSONObject()
      .put("emu", emulator())
      .put("root", rooted())
      .put("fp", Build.FINGERPRINT.substringBefore(':').take(80))
  } catch (_: Exception) {
    JSONObject().put("emu", false).put("root", false)
  }
}
