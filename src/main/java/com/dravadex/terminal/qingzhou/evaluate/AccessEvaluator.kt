/*
 * Turns an access event into an allow or deny AccessDecision by checking, in order: a numeric
 * person id, presence in the cached user list, the blacklist, and then every enabled rule that
 * applies to the user at the event time. A rule applies only if its device, weekday, time window
 * and scope conditions all pass. QingzhouCacheManager supplies users, rules, blacklist groups and
 * leave records, and deviceId must parse as a number for device-restricted rules to match.
 */
package com.dravadex.terminal.qingzhou.evaluate

import android.util.Log
import com.dravadex.terminal.connector.AccessDecision
import com.dravadex.terminal.connector.AccessEvent
import com.dravadex.terminal.qingzhou.cache.QingzhouCacheManager
import com.dravadex.terminal.qingzhou.dto.GuardRuleCache
import com.dravadex.terminal.qingzhou.dto.UserInfoCache
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * 按云端缓存（人员、黑名单组、请假、分时段规则）判定是否放行。
 *
 * 黑名单组与禁止规则优先；只有命中一条允许规则且没有禁止规则命中时才放行，无规则命中默认拒绝。
 * 规则时间为 +08:00 的 ISO 时间，只取其中的时刻，与当天的星期一起按北京时间比较。
 */
class AccessEvaluator(
    private val cache: QingzhouCacheManager,
    private val deviceId: String
) {
    companion object {
        private const val TAG = "AccessEvaluator"
        private val ZONE: TimeZone = TimeZone.getTimeZone("GMT+8")
    }

    fun evaluate(event: AccessEvent): AccessDecision {
        val userId = event.personId?.toLongOrNull()
            ?: return AccessDecision("deny", "无效人员ID")
        val user = cache.getUser(userId) ?: return AccessDecision("deny", "人员不在平台名单")
        if (cache.isBlacklisted(user)) return AccessDecision("deny", "黑名单")

        // The event timestamp is read in the fixed GMT+8 zone, so weekday and time of day do not
        // depend on the device's time zone setting.
        val now = Calendar.getInstance(ZONE).apply { timeInMillis = event.timestamp }
        val applicable = cache.getAllRules().filter { it.enableFlag && applies(it, user, now) }
        // Any single applicable deny rule wins regardless of where it sits in the list, and its
        // title becomes the reason.
        val deny = applicable.firstOrNull { !it.allowedPass }
        if (deny != null) {
            Log.i(TAG, "user=$userId denied by rule '${deny.title}'")
            return AccessDecision("deny", deny.title.ifEmpty { "禁止通行" })
        }
        val allow = applicable.firstOrNull { it.allowedPass }
            ?: return AccessDecision("deny", "无匹配的通行规则")
        Log.i(TAG, "user=$userId allowed by rule '${allow.title}'")
        return AccessDecision("allow", allow.title.ifEmpty { "允许通行" })
    }

    private fun applies(rule: GuardRuleCache, user: UserInfoCache, now: Calendar): Boolean {
        val devices = rule.deviceIds
        val did = deviceId.toLongOrNull()
        // A rule that lists devices never matches when deviceId is not numeric.
        if (devices != null && devices.isNotEmpty() && (did == null || did !in devices)) return false

        val days = rule.dayOfWeeks
        // Calendar: SUNDAY=1..SATURDAY=7 → 1=周一..7=周日
        val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        if (days != null && days.isNotEmpty() && today !in days) return false

        if (!inTimeWindow(rule, now)) return false

        // 各范围条件之间为「且」，同一条件内任一命中即可；为空表示不限
        val roles = rule.roleIds
        if (roles != null && roles.isNotEmpty() && user.roles.none { it.id in roles }) return false
        val groups = rule.userGroupIds
        if (groups != null && groups.isNotEmpty() && user.groups.none { it.id in groups }) return false
        val types = rule.userTypes
        // Leave status is checked against the event timestamp, not the current clock.
        if (types != null && types.isNotEmpty() && types.none { matchesUserType(it, user, now.timeInMillis) }) return false
        return true
    }

    private fun matchesUserType(type: String, user: UserInfoCache, nowMillis: Long): Boolean = when (type) {
        "ALLOW_SCHOOL_ALL_USER_PASS" -> true
        "ALLOW_ACCOMMODATION_STUDENT_PASS" -> user.hasRole(UserInfoCache.Role.ROLE_STUDENT) && user.accommodation
        "ALLOW_NOACCOMMODATION_STUDENT_PASS" -> user.hasRole(UserInfoCache.Role.ROLE_STUDENT) && !user.accommodation
        "ALLOW_SCHOOL_LEAVE_USER_PASS" -> cache.isOnLeave(user.id, nowMillis)
        else -> false
    }

    /** 时段含两端；开始晚于结束视为跨夜；缺少或无法解析的边界不限制时间 */
    private fun inTimeWindow(rule: GuardRuleCache, now: Calendar): Boolean {
        val begin = secondOfDay(rule.timeBegin) ?: return true
        val end = secondOfDay(rule.timeEnd) ?: return true
        val cur = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
        // Example: with begin 22:00 and end 06:00, begin is greater than end, so 23:30 and 05:00
        // match and 12:00 does not.
        return if (begin <= end) cur in begin..end else cur >= begin || cur <= end
    }

    private fun secondOfDay(iso: String?): Int? {
        if (iso.isNullOrBlank()) return null
        return try {
            // The offset in the string is honoured when parsing, so a time written with another
            // offset is converted to GMT+8 before its time of day is taken; only the date part is
            // dropped.
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(iso) ?: return null
            val c = Calendar.getInstance(ZONE).apply { time = date }
            c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)
        } catch (e: Exception) {
            Log.w(TAG, "Unparseable rule time: $iso")
            null
        }
    }
}
