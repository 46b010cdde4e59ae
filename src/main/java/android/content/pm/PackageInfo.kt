package android.content.pm

/** `android.content.pm.PackageInfo` stub — only `versionName` is provided. */
class PackageInfo(@JvmField val versionName: String?)
