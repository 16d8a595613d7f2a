/*
 * Single-call wrappers around platform and Java APIs that exist only on newer Android levels,
 * grouped in one object. @JvmStatic lets Java code call them as plain static methods. Each wrapper
 * passes its arguments straight through and adds no version check of its own.
 */
package org.fenberex.dialmyapp.util

import android.app.Notification
import android.content.Context
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.StringJoiner
import org.fenberex.dialmyapp.app.BaseApplication

object ApiCompat {
    @JvmStatic
    fun getFromCache(
        cache: ClassValue<*>,
        clazz: Class<*>?,
    ): Any? {
        // ClassValue computes the value for a class once and returns the cached value on later
        // calls.
        return cache.get(clazz)
    }

    @JvmStatic
    fun getSystemService(
        application: BaseApplication,
        clazz: Class<*>,
    ): Any? {
        // Looking up a system service by class instead of by name needs API level 23.
        return application.getSystemService(clazz)
    }

    @JvmStatic
    fun newFileSystemException(
        file: String?,
        other: String?,
        reason: String?,
    ): FileSystemException {
        // java.nio.file exceptions exist on Android only from API level 26.
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(
        file: String?,
        other: String?,
        reason: String?,
    ): NoSuchFileException {
        // NoSuchFileException is a FileSystemException subclass that takes the same three
        // arguments.
        return NoSuchFileException(file, other, reason)
    }

    /**
     * The result is never null despite the nullable return type; PhoneUtils calls this only after
     * its API 26 check.
     */
    @JvmStatic
    fun newNotificationBuilder(
        context: Context?,
        channelId: String?,
    ): Notification.Builder? {
        // This constructor takes a notification channel id and exists only from Android API level
        // 26, so callers must check the version first.
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun newStringJoiner(
        delimiter: CharSequence,
        prefix: CharSequence,
        suffix: CharSequence,
    ): StringJoiner {
        // StringJoiner needs API level 24.
        return StringJoiner(delimiter, prefix, suffix)
    }
}
