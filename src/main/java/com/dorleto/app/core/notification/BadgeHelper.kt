/*
 * Keeps an app icon badge count in private SharedPreferences and pushes it to the launcher. Every
 * change goes through setBadgeCount, which clamps the count at zero, saves it, and then applies it
 * through ShortcutBadger and a launcher broadcast. The increment, decrement and clear methods only
 * work out a new count from the saved one. Exceptions are logged and swallowed, so callers never
 * see a failure.
 */
package com.dorleto.app.core.notification

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import kotlin.ranges.coerceAtLeast
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * BadgeHelper - 角标管理工具类
 * 使用 ShortcutBadger 库统一处理不同厂商的角标设置，
 * 并另外发送 vivo 启动器的角标广播。
 */
object BadgeHelper {

    private const val TAG = "BadgeHelper"
    private const val PREFS_NAME = "strangle_badge_prefs"
    private const val KEY_BADGE_COUNT = "app_badge_count"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 获取当前保存的角标计数
     */
    fun getBadgeCount(context: Context): Int =
        getPrefs(context).getInt(KEY_BADGE_COUNT, 0)

    /**
     * 设置角标计数（同步更新 SharedPreferences 和系统角标）
     */
    fun setBadgeCount(context: Context, count: Int) {
        // Negative input becomes 0. For example, setBadgeCount(ctx, -3) stores 0 and removes the
        // badge.
        val safeCount = count.coerceAtLeast(0)
        try {
            // 先更新 SharedPreferences
            getPrefs(context).edit().putInt(KEY_BADGE_COUNT, safeCount).apply()

            // 使用 ShortcutBadger 统一处理
            if (safeCount > 0) {
                ShortcutBadger.applyCount(context, safeCount)
            } else {
                ShortcutBadger.removeCount(context)
            }

            // vivo 特殊处理
            applyVivoBadge(context, safeCount)

            Log.d(TAG, "setBadgeCount: Updated launcher badge to $safeCount")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set launcher badge to $safeCount: ${e.message}")
        }
    }

    /**
     * 增加角标计数
     */
    fun incrementBadgeCount(context: Context, by: Int = 1) {
        // A negative `by` is still floored by setBadgeCount. For example, a saved count of 2 with
        // by = -5 gives -3, which is stored as 0.
        val current = getBadgeCount(context)
        setBadgeCount(context, current + by)
    }

    /**
     * 减少角标计数
     */
    fun decrementBadgeCount(context: Context, by: Int = 1) {
        val current = getBadgeCount(context)
        val newCount = (current - by).coerceAtLeast(0)
        setBadgeCount(context, newCount)
    }

    /**
     * 清除角标
     */
    fun clearBadge(context: Context) {
        setBadgeCount(context, 0)
    }

    /**
     * vivo 专用角标设置
     * 通过广播设置角标
     */
    private fun applyVivoBadge(context: Context, count: Int) {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Falls back to a fixed activity class name when the package has no launch intent or
            // that intent has no component.
            val className = launchIntent?.component?.className ?: "com.dorleto.app.MainActivity"

            val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", context.packageName)
                putExtra("className", className)
                putExtra("notificationNum", count)
                addFlags(0x01000000) // FLAG_RECEIVER_INCLUDE_BACKGROUND
            }
            context.sendBroadcast(intent)

            // Also send to known vivo launcher packages explicitly
            val vivoPackages = listOf(
                "com.bbk.launcher2",
                "com.vivo.upslide",
                "com.vivo.launcher",
                "com.vivo.home"
            )
            // After the implicit broadcast, the same intent is sent to each listed launcher
            // package. Each send has its own try, so one failure does not stop the rest.
            vivoPackages.forEach { pkg ->
                try {
                    val explicitIntent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                        setPackage(pkg)
                        putExtra("packageName", context.packageName)
                        putExtra("className", className)
                        putExtra("notificationNum", count)
                        addFlags(0x01000000)
                    }
                    context.sendBroadcast(explicitIntent)
                } catch (_: Exception) {
                    // Try next package
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "applyVivoBadge error: ${e.message}")
        }
    }
}
