package android.app

/**
 * Stub replacement for `android.app.DownloadManager`. The class is
 * type-only and has no members.
 */
class DownloadManager
