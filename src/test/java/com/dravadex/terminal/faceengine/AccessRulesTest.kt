/*
 * Runs ConnectorManager.evaluateAccess over a table of rule sets for one person of type normal in
 * department 901 with tag 902, expecting "decision:reason" for each case. Each case empties the
 * rule table and inserts its own rules first, so no case sees another's rules. All database work
 * runs on one background thread, and the results are compared after it joins. Weekday and time
 * conditions are built from the current clock.
 */
package com.dravadex.terminal.faceengine

import com.dravadex.terminal.connector.AccessEvent
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.AccessRuleEntity
import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.data.entity.PersonTagCrossRef
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import kotlin.concurrent.thread

/** R8: the local access rules, asked as the standby screen asks them (no connector active). */
@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {

    /**
     * By default a rule is enabled and unlocks at priority 50, with empty conditions and no day or
     * time limits.
     */
    private class Rule(val conditions: String = "{}", val action: String = "unlock", val priority: Int = 50,
                       val weekdays: String? = null, val start: String? = null, val end: String? = null,
                       val enabled: Boolean = true, val name: String = "r")

    @Test
    fun rulesDecideByTypeDepartmentTagDayTimeAndPriority() {
        val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
        val now = Calendar.getInstance()
        /**
         * Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Monday (2) gives 7 % 7 + 1 =
         * 1, and Sunday (1) gives 6 + 1 = 7.
         */
        val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        /**
         * Hours wrap past midnight: at 23:40, hhmm(1) is "00:40".
         */
        fun hhmm(hours: Int) = "%02d:%02d".format((now.get(Calendar.HOUR_OF_DAY) + 24 + hours) % 24, now.get(Calendar.MINUTE))
        /**
         * The expected outcomes: all listed condition kinds must match, "mon" matches no day,
         * malformed and disabled rules are ignored, and the lower priority number is reported
         * among unlocks. A matching deny is reported even over an unlock with a lower number.
         */
        val cases = listOf(
            listOf<Rule>() to "deny:default deny",
            listOf(Rule("""{"user_types":["visitor","blacklist"]}""")) to "deny:default deny",
            listOf(Rule("""{"user_types":["normal"]}""", name = "type")) to "allow:type",
            listOf(Rule("""{"department_ids":[8]}""")) to "deny:default deny",
            listOf(Rule("""{"department_ids":[8,901],"tag_ids":[902]}""", name = "dept+tag")) to "allow:dept+tag",
            listOf(Rule("""{"department_ids":[901],"tag_ids":[9]}""")) to "deny:default deny",
            listOf(Rule(weekdays = "[${today % 7 + 1}]")) to "deny:default deny",
            listOf(Rule(weekdays = "[$today]", name = "today")) to "allow:today",
            listOf(Rule(weekdays = """["mon"]""")) to "deny:default deny",
            listOf(Rule(start = hhmm(1), end = hhmm(2))) to "deny:default deny",
            listOf(Rule(start = hhmm(0), end = hhmm(1), name = "now")) to "allow:now",
            listOf(Rule("{bad", name = "bad"), Rule(enabled = false)) to "deny:default deny",
            listOf(Rule(name = "late", priority = 10), Rule(name = "early", priority = 5)) to "allow:early",
            listOf(Rule(name = "open", priority = 1), Rule(action = "deny", name = "closed", priority = 99)) to "deny:closed",
        )
        val got = ArrayList<String>()
        /**
         * join makes the list filled on that thread visible here before the assertion.
         */
        thread {
            val person = PersonEntity().apply { personId = "p_rules"; name = "R"; userType = "normal" }
            // The generated id is needed for the department and tag links.
            person.id = db.personDao().insert(person)
            db.personDepartmentDao().insert(PersonDepartmentCrossRef().apply { personId = person.id; departmentId = 901 })
            db.personTagDao().insert(PersonTagCrossRef().apply { personId = person.id; tagId = 902 })
            for ((rules, _) in cases) {
                db.accessRuleDao().deleteAll()
                for (r in rules) db.accessRuleDao().insert(AccessRuleEntity().apply {
                    ruleName = r.name; ruleType = "custom"; conditions = r.conditions; action = r.action
                    priority = r.priority; enabled = r.enabled; weekdays = r.weekdays; timeStart = r.start; timeEnd = r.end
                })
                // As StandbyFragment.onPersonRecognized builds the context.
                val ctx = RuleEvaluator.PersonContext(person.userType, person,
                    db.personDepartmentDao().getDepartmentIdsForPerson(person.id), db.personTagDao().getTagIdsForPerson(person.id))
                val d = ConnectorManager.evaluateAccess(AccessEvent("recognized", 0L, "", "1", person.personId, person.name), db, ctx)
                got.add("${d.decision}:${d.reason}")
            }
        }.join()
        assertEquals(cases.map { it.second }, got)
    }
}
