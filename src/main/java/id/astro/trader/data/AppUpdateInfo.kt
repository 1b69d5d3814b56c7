/*
 * Holds an app update's version number, version name, APK download URL and release notes.
 */
package id.astro.trader.data

data class AppUpdateInfo(val versionCode: Int, val versionName: String, val apkUrl: String, val notes: String)
