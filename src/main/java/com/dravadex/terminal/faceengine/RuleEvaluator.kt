package com.dravadex.terminal.faceengine

import android.util.Log
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.AccessRuleEntity
import com.dravadex.terminal.data.entity.PersonEntity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Calendar

/**
 * Rule Evaluator — walks access_rules, checking conditions (JSON), time range (HH:MM),
 * and weekdays (JSON array) to determine whether a person should be granted access.
 *
 * Conflict resolution: deny beats unlock. If both a deny rule and an unlock rule
 * match, deny wins. Among same-action rules, the one with the smallest priority
 * value wins (the first one seen on ties).
 *
 * If no rule matches, default is deny.
 */
class RuleEvaluator(private val db: AppDatabase) {

    data class PersonContext(
        val userType: String,
        val person: PersonEntity,
        val departmentIds: List<Long> = emptyList(),
        val tagIds: List<Long> = emptyList()
    )

    data class RuleResult(
        val action: String,
        val ruleName: String? = null
    )

    companion object {
        private const val TAG = "RuleEvaluator"
    }

    fun evaluate(ctx: PersonContext): RuleResult {
        // All rules are reloaded from the database on every evaluation.
        val rules = db.accessRuleDao().getAll()

        // Read once so every rule is tested against the same instant, even if the loop crosses a
        // minute boundary.
        val now = Calendar.getInstance()
        var bestDeny: AccessRuleEntity? = null
        var bestUnlock: AccessRuleEntity? = null

        for (rule in rules) {
            if (!rule.enabled) continue
            if (!matchesConditions(rule.conditions, ctx)) continue
            if (!matchesTimeRange(rule, now)) continue

            // alarm_and_deny folds into deny and bypass into unlock; the result only ever reports
            // "deny" or "unlock".
            when (rule.action) {
                "deny", "alarm_and_deny" -> {
                    // Keep the deny rule with the smallest priority value
                    if (bestDeny == null || rule.priority < bestDeny.priority) {
                        bestDeny = rule
                    }
                }
                "bypass", "unlock" -> {
                    // Keep the unlock rule with the smallest priority value
                    if (bestUnlock == null || rule.priority < bestUnlock.priority) {
                        bestUnlock = rule
                    }
                }
                else -> {} // Unknown action — skip
            }
        }

        // Deny beats unlock
        if (bestDeny != null) {
            Log.i(TAG, "Rule '${bestDeny.ruleName}' (prio=${bestDeny.priority}) matched userType=${ctx.userType} -> deny (deny beats unlock)")
            return RuleResult("deny", bestDeny.ruleName)
        }
        if (bestUnlock != null) {
            Log.i(TAG, "Rule '${bestUnlock.ruleName}' (prio=${bestUnlock.priority}) matched userType=${ctx.userType} -> unlock")
            return RuleResult("unlock", bestUnlock.ruleName)
        }

        Log.i(TAG, "No rule matched for userType=${ctx.userType}, default deny")
        return RuleResult("deny")
    }

    /** Check if a rule's JSON conditions match the person context. Supports:
     *  - user_types: ["staff","vip"]         -> matches if person's user_type is listed
     *  - department_ids: [1,2]               -> matches if person belongs to any listed dept
     *  - tag_ids: [1,3]                      -> matches if person has any listed tag
     *  - empty/null conditions ("{}") or missing key = match all */
    private fun matchesConditions(conditionsJson: String?, ctx: PersonContext): Boolean {
        // Only the literal "{}" skips parsing; other key-less objects still match all after
        // parsing.
        if (conditionsJson.isNullOrEmpty() || conditionsJson == "{}") return true

        return try {
            val json = Gson().fromJson(conditionsJson, JsonObject::class.java)

            // user_types condition
            json.getAsJsonArray("user_types")?.let { arr ->
                if (arr.size() > 0) {
                    var match = false
                    for (el in arr) {
                        if (el.asString == ctx.userType) { match = true; break }
                    }
                    if (!match) return false
                }
            }

            // department_ids condition — person must belong to at least one
            json.getAsJsonArray("department_ids")?.let { arr ->
                if (arr.size() > 0) {
                    // Keys are ANDed together; ids within one key are ORed.
                    val ruleDeptIds = arr.map { it.asLong }.toSet()
                    if (ctx.departmentIds.none { it in ruleDeptIds }) return false
                }
            }

            // tag_ids condition — person must have at least one
            json.getAsJsonArray("tag_ids")?.let { arr ->
                if (arr.size() > 0) {
                    val ruleTagIds = arr.map { it.asLong }.toSet()
                    if (ctx.tagIds.none { it in ruleTagIds }) return false
                }
            }

            true
        } catch (e: Exception) {
            // A parse failure drops the rule entirely, whether it denies or unlocks.
            Log.w(TAG, "Failed to parse conditions JSON: $conditionsJson", e)
            // On parse error, the rule does not match
            false
        }
    }

    /** Check time range (HH:MM strings) and weekdays against device time.
     *  Weekdays are stored as a JSON array with 1=Mon..7=Sun. */
    private fun matchesTimeRange(rule: AccessRuleEntity, now: Calendar): Boolean {
        val start = rule.timeStart
        val end = rule.timeEnd
        val weekdaysStr = rule.weekdays

        // Check weekdays (JSON array like [7] or [1,2,3,4,5])
        if (!weekdaysStr.isNullOrEmpty() && weekdaysStr != "[]") {
            try {
                val weekdaysArr = Gson().fromJson(weekdaysStr, JsonArray::class.java)
                if (weekdaysArr != null && weekdaysArr.size() > 0) {
                    // Calendar counts SUNDAY=1..SATURDAY=7; Sunday (1+5)%7+1=7, Monday
                    // (2+5)%7+1=1, Saturday (7+5)%7+1=6.
                    val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 // 1=Mon .. 7=Sun
                    var dayMatch = false
                    for (el in weekdaysArr) {
                        if (el.asInt == today) { dayMatch = true; break }
                    }
                    if (!dayMatch) return false
                }
            } catch (e: Exception) {
                // As with conditions, a weekday parse failure makes the rule not match.
                Log.w(TAG, "Failed to parse weekdays: $weekdaysStr", e)
                return false
            }
        }

        // A missing bound means no time restriction.
        if (start.isNullOrEmpty() || end.isNullOrEmpty()) return true

        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val startMinutes = parseTimeMinutes(start)
        val endMinutes = parseTimeMinutes(end)
        // An unparseable bound also means no time restriction.
        if (startMinutes < 0 || endMinutes < 0) return true

        // End is exclusive: 09:00-17:00 matches 540..1019; equal start and end never match.
        return if (startMinutes <= endMinutes) {
            nowMinutes in startMinutes until endMinutes
        } else {
            // Overnight window, e.g. 22:00-06:00 matches ≥1320 or <360; after midnight the weekday
            // checked is the new day.
            nowMinutes >= startMinutes || nowMinutes < endMinutes
        }
    }

    private fun parseTimeMinutes(time: String): Int {
        return try {
            val parts = time.split(":")
            // Fields are not range-checked ("25:00" gives 1500) and anything after the second
            // field is ignored; a missing colon gives -1.
            parts[0].toInt() * 60 + parts[1].toInt()
        } catch (e: Exception) {
            -1
        }
    }
}
