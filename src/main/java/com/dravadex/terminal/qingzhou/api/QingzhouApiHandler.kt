/*
 * Serves the Qingzhou connector's admin web API. handle() matches the HTTP method and sub-path to
 * one private handler, and each handler reads the connector's cache manager, settings or sync
 * engine, then wraps the result in the JSON envelope built by jsonOk or jsonError. Most read
 * endpoints answer 503 while the connector has no cache manager. The sync triggers use the
 * connector's current engine and fall back to the one passed in at construction. Config, register,
 * reset and test endpoints parse a Gson JSON body and write through to the connector. Dashboard
 * and locations build a fresh QingzhouHttpClient from the connector's saved server URL, device MAC
 * and device ID.
 */
package com.dravadex.terminal.qingzhou.api

import android.util.Log
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.qingzhou.QingzhouConnector
import com.dravadex.terminal.qingzhou.dto.LeaveInfoCache
import com.dravadex.terminal.qingzhou.sync.QingzhouHttpClient
import com.dravadex.terminal.qingzhou.sync.QingzhouSyncEngine
import com.dravadex.terminal.webadmin.WebAdminServer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 青舟平台连接器 REST API 处理器
 */
class QingzhouApiHandler(
    private val connector: QingzhouConnector,
    private val syncEngine: QingzhouSyncEngine?   // 备用:connector 当前没有同步引擎时使用
) : WebAdminServer.ConnectorApiHandler {

    /**
     * The tag covers the dispatch log line only; the two warnings further down log under the
     * literal tag "QingzhouApi".
     */
    companion object { private const val TAG = "QingzhouApiHandler" }

    /**
     * One Gson instance does all the work for every request: it parses request bodies, turns sync
     * log entries into JSON trees and serializes every response envelope.
     */
    private val gson = Gson()

    /**
     * Routes by the path after the connector prefix plus the HTTP method, and the first matching
     * branch wins. A path that matches no branch, or the right path with the wrong method, gets a
     * JSON 404; for example GET leaves/sync returns 404 because only POST is routed there.
     */
    override fun handle(method: String, apiPath: String, session: IHTTPSession): Response {
        Log.d(TAG, "handle: $method $apiPath")
        return when {
            apiPath == "dashboard" && method == "GET" -> handleDashboard()
            apiPath == "dashboard/sync" && method == "POST" -> handleTriggerSync(session)
            apiPath == "persons" && method == "GET" -> handlePersons(session)
            // This must stay above the persons/ prefix branch. Otherwise "filters" would reach
            // handlePersonDetail, fail toLongOrNull and return 400.
            apiPath == "persons/filters" && method == "GET" -> handlePersonFilters()
            apiPath.startsWith("persons/") && method == "GET" -> handlePersonDetail(apiPath)
            apiPath == "rules" && method == "GET" -> handleRules()
            apiPath == "leaves" && method == "GET" -> handleLeaves(session)
            apiPath == "leaves/sync" && method == "POST" -> handleSyncLeaves(session)
            apiPath == "blacklist" && method == "GET" -> handleBlacklist()
            // Any GET under blacklist/ lands here, so both blacklist/7 and blacklist/7/members
            // list the members of group 7.
            apiPath.startsWith("blacklist/") && method == "GET" -> handleBlacklistMembers(apiPath)
            apiPath == "config" && method == "GET" -> handleConfig()
            apiPath == "config" && method == "PUT" -> handleUpdateConfig(session)
            apiPath == "config/register-device" && method == "POST" -> handleRegisterDevice(session)
            apiPath == "config/reset" && method == "POST" -> handleReset(session)
            apiPath == "test-connection" && method == "POST" -> handleTestConnection(session)
            apiPath == "locations" && method == "GET" -> handleLocations(session)
            else -> jsonError(404, "接口不存在: $apiPath")
        }
    }

    /**
     * Builds the overview counters from a single cache manager reference. Every count is computed
     * fresh on each request, and nothing is stored except the school name.
     */
    private fun handleDashboard(): Response {
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")

        val data = JsonObject()
        data.addProperty("person_count", cache.userCount())
        data.addProperty("face_count", cache.faceCount())

        // 缺照人数
        val allPersons = cache.getAllUsers()
        val personCount = allPersons.size
        // No face row with a matching user is needed for the subtraction to hold, because only
        // users present in the user list are counted. Example: 120 users, with faces for 100 of
        // them plus 5 face rows whose user is gone, gives 120 - 100 = 20.
        val faceUserIds = cache.getFaces().map { it.userId }.toSet()
        val personsWithFaces = allPersons.count { it.id in faceUserIds }
        data.addProperty("no_face_count", personCount - personsWithFaces)

        data.addProperty("rule_count", cache.ruleCount())
        // Rules are split on enableFlag alone, so the enabled and disabled counts always add up to
        // the size of getAllRules.
        data.addProperty("rule_enabled_count", cache.getAllRules().count { it.enableFlag })
        data.addProperty("rule_disabled_count", cache.getAllRules().count { !it.enableFlag })

        val now = System.currentTimeMillis()
        // A leave is counted as active against the current wall-clock time at the moment of the
        // request.
        val activeLeaveCount = cache.getActiveLeaves(now).size
        data.addProperty("leave_active_count", activeLeaveCount)

        data.addProperty("blacklist_group_count", cache.blacklistGroupCount())
        // All blacklist group IDs are passed in one call, so the number returned is whatever the
        // cache reports for the whole set of groups together.
        data.addProperty("blacklist_affected_count", cache.getUsersAffectedByBlacklist(cache.getBlacklistGroupIds().toList()).size)

        // 学校名称
        val schoolId = connector.schoolId
        var schoolName = connector.schoolName
        // The platform is queried only while the stored name is empty and a school ID exists, so
        // after one successful lookup later dashboards skip the network call.
        if (schoolName.isEmpty() && schoolId.isNotEmpty()) {
            try {
                val mac = ConnectorManager.getDeviceMac()
                val client = QingzhouHttpClient(connector.serverUrl, mac, connector.deviceId)
                // A school ID that is not an integer throws NumberFormatException here. The catch
                // below logs it and the response carries an empty school_name.
                val resp = client.getSchoolInfo(schoolId.toInt())
                // The platform can return the literal text "null" as data, so that case is treated
                // the same as no data and is not parsed.
                if (resp.isSuccess && resp.data != null && resp.data != "null") {
                    val schoolObj = JsonParser.parseString(resp.data).asJsonObject
                    schoolName = schoolObj.get("deptName")?.asString ?: ""
                    // The name is written back to the connector only when it is non-empty, so a
                    // blank deptName leaves the cache empty and the lookup runs again next time.
                    if (schoolName.isNotEmpty()) connector.schoolName = schoolName
                }
            } catch (e: Exception) {
                Log.w("QingzhouApi", "Failed to fetch school name: ${e.message}")
            }
        }
        data.addProperty("school_name", schoolName)
        data.addProperty("school_id", schoolId)

        // 最近同步记录
        val logs = JsonArray()
        // At most the five most recent sync log entries are included. Each one is serialized with
        // Gson's default reflection, so the JSON keys follow the field names of the log type.
        for (log in cache.getRecentSyncLogs(5)) {
            logs.add(gson.toJsonTree(log))
        }
        data.add("sync_logs", logs)

        data.addProperty("last_sync_time", connector.lastSyncTime)
        // When neither the live engine nor the fallback engine exists, this reports false rather
        // than failing.
        data.addProperty("is_syncing", liveSyncEngine()?.isSyncing() ?: false)
        data.addProperty("pending_report_count", connector.getEventReporter()?.pendingCount() ?: 0)

        return jsonOk(data)
    }

    /**
     * This returns as soon as the sync is started and does not wait for it to finish. A request
     * that arrives while a sync is running still gets 200, with a message instead of a second
     * sync.
     */
    private fun handleTriggerSync(session: IHTTPSession): Response {
        // The body is drained before any early return, so the 503 path also consumes it.
        drainBody(session)   // 先排空请求 body
        val engine = liveSyncEngine()
            ?: return jsonError(503, "同步引擎未就绪，请先在平台设置中保存配置")
        if (engine.isSyncing()) {
            return jsonOk(JsonObject().apply { addProperty("message", "同步已在进行中") })
        }
        // No progress callback is passed, so the caller learns the outcome only through
        // is_syncing, sync_logs and last_sync_time on later dashboard calls.
        engine.syncManual(null)
        return jsonOk(JsonObject().apply { addProperty("message", "同步已触发") })
    }

    // 优先取 connector 当前的同步引擎,为空时回退到构造时传入的引擎
    private fun liveSyncEngine(): QingzhouSyncEngine? = connector.getSyncEngine() ?: syncEngine

    /**
     * Filters are applied in a fixed order (name search, department, role, face status), then the
     * result is paged. The face lookup is grouped once per request, so building each row is a map
     * lookup.
     */
    private fun handlePersons(session: IHTTPSession): Response {
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")
        val facesByUser = cache.getFaces().groupBy { it.userId }
        val faceUserIdSet = facesByUser.keys   // 有照片的用户ID
        val params = session.parms
        // The search text is lowercased once and compared against each lowercased name as a
        // substring, so "li" matches "Li Wei".
        val search = params["search"]?.lowercase()
        val deptFilter = params["dept"]
        val roleFilter = params["role"]
        val faceStatusFilter = params["face_status"]
        // A missing or non-numeric page becomes 1, and zero or negative values are raised to 1.
        // page_size falls back to 10 and is clamped to 1..500, so 1000 becomes 500.
        val page = (params["page"] ?: "1").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = (params["page_size"] ?: "10").toIntOrNull()?.coerceIn(1, 500) ?: 10

        var persons = cache.getAllUsers()

        // 搜索
        if (!search.isNullOrEmpty()) {
            persons = persons.filter { it.name.lowercase().contains(search) }
        }
        // 按部门筛选
        if (!deptFilter.isNullOrEmpty()) {
            // The department and role filters need an exact, case-sensitive name match against any
            // one of the person's entries.
            persons = persons.filter { p -> p.depts.any { it.name == deptFilter } }
        }
        // 按角色筛选
        if (!roleFilter.isNullOrEmpty()) {
            persons = persons.filter { p -> p.roles.any { it.name == roleFilter } }
        }
        // 按照片状态筛选
        if (!faceStatusFilter.isNullOrEmpty() && faceStatusFilter != "all") {
            if (faceStatusFilter == "registered") {
                persons = persons.filter { it.id in faceUserIdSet }
            } else if (faceStatusFilter == "unregistered") {
                persons = persons.filter { it.id !in faceUserIdSet }
            }
        }

        // total is counted after filtering but before paging, so the client can work out the page
        // count. Example: 45 matches with page_size 10 gives total 45, and page 5 holds 5 rows.
        val total = persons.size
        val fromIndex = (page - 1) * pageSize
        // Example: page 3 with page_size 10 skips 20 rows and takes the next 10. A page past the
        // end yields an empty items array while total stays the same.
        val paged = persons.drop(fromIndex).take(pageSize)

        val items = JsonArray()
        for (p in paged) {
            // 只为当前页的人员取照片数量和首张照片
            val hasFace = p.id in faceUserIdSet
            val personFaces = facesByUser[p.id] ?: emptyList()
            val obj = JsonObject().apply {
                addProperty("user_id", p.id)
                addProperty("name", p.name)
                addProperty("roles", p.roles.joinToString(", ") { it.name })
                addProperty("depts", p.getDeptName())
                addProperty("groups", p.groups.joinToString(", ") { it.name })
                addProperty("has_face", hasFace)
                addProperty("face_count", personFaces.size)
                // The thumbnail is the first face in cache order, or an empty string when the
                // person has no face.
                addProperty("face_img", personFaces.firstOrNull()?.userFaceImg ?: "")
                addProperty("accommodation", if (p.accommodation) "是" else "否")
                addProperty("student_or_teacher_code", p.studentOrTeacherCode)
                addProperty("school_card_num", p.schoolCardNum)
                // Status codes other than 1 and 2 are shown as an empty string.
                addProperty("stu_status", when (p.stuStatus) { 1 -> "在读"; 2 -> "离校"; else -> "" })
                addProperty("telephone", p.telephone)
                addProperty("avatar_url", p.avatarUrl)
            }
            items.add(obj)
        }

        val data = JsonObject().apply {
            add("items", items)
            addProperty("total", total)
        }
        return jsonOk(data)
    }

    /**
     * Collects every distinct non-empty department and role name across all users. Sorted sets
     * remove duplicates and order the names by String's natural order, so the dropdowns are stable
     * between requests.
     */
    private fun handlePersonFilters(): Response {
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")
        val deptSet = sortedSetOf<String>()
        val roleSet = sortedSetOf<String>()
        for (u in cache.getAllUsers()) {
            for (d in u.depts) if (d.name.isNotEmpty()) deptSet.add(d.name)
            for (r in u.roles) if (r.name.isNotEmpty()) roleSet.add(r.name)
        }
        val depts = JsonArray().apply { deptSet.forEach { add(it) } }
        val roles = JsonArray().apply { roleSet.forEach { add(it) } }
        val data = JsonObject().apply {
            add("depts", depts)
            add("roles", roles)
        }
        return jsonOk(data)
    }

    /**
     * Only a whole-number ID after persons/ is accepted. For example persons/abc or persons/12/x
     * gives 400, and an ID missing from the cache gives 404.
     */
    private fun handlePersonDetail(apiPath: String): Response {
        val userId = apiPath.removePrefix("persons/").toLongOrNull() ?: return jsonError(400, "无效的用户ID")
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")
        val user = cache.getUser(userId) ?: return jsonError(404, "人员不存在")
        // This scans every cached face to collect the ones for this user, including all of their
        // photos rather than only the first.
        val faces = cache.getFaces().filter { it.userId == userId }

        val data = JsonObject().apply {
            addProperty("user_id", user.id)
            addProperty("name", user.name)
            addProperty("roles", user.roles.joinToString(", ") { it.name })
            addProperty("depts", user.getDeptName())
            addProperty("groups", user.groups.joinToString(", ") { it.name })
            addProperty("accommodation", if (user.accommodation) "是" else "否")
            addProperty("student_or_teacher_code", user.studentOrTeacherCode)
            addProperty("school_card_num", user.schoolCardNum)
            // Unlike the list view, every status other than 1, including 2 and unknown values, is
            // shown here as the text for "other".
            addProperty("stu_status", if (user.stuStatus == 1) "在读" else "其他")
            addProperty("telephone", user.telephone)
            addProperty("avatar_url", user.avatarUrl)

            val faceArr = JsonArray()
            for (f in faces) {
                faceArr.add(JsonObject().apply {
                    addProperty("face_id", f.id)
                    addProperty("user_face_img", f.userFaceImg)
                })
            }
            add("faces", faceArr)
            addProperty("face_count", faces.size)
        }
        return jsonOk(data)
    }

    private fun handleRules(): Response {
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")
        // sortedBy is stable, so deny rules (key 0) come before allow rules (key 1) and each group
        // keeps the cache's order.
        val rules = cache.getAllRules().sortedBy { if (it.allowedPass) 1 else 0 }  // 禁止在前，允许在后

        val items = JsonArray()
        for (r in rules) {
            val obj = JsonObject().apply {
                addProperty("school_peroid_id", r.schoolPeroidId)
                addProperty("title", r.title)
                addProperty("type", if (r.allowedPass) "allow" else "deny")
                addProperty("enabled", r.enableFlag)
                // 提取时间部分 HH:mm
                addProperty("time_begin", formatTimeHhMm(r.timeBegin))
                addProperty("time_end", formatTimeHhMm(r.timeEnd))
                // 星期
                val daysStr = r.dayOfWeeks?.joinToString("、") { dayOfWeekName(it) }
                addProperty("day_of_weeks", daysStr ?: "每天")
                // 用户范围（角色/组/用户类型/设备），逗号分隔id列表 + 中文名
                addProperty("role_ids", r.roleIds?.joinToString(",") ?: "")
                addProperty("user_group_ids", r.userGroupIds?.joinToString(",") ?: "")
                addProperty("user_types", r.userTypes?.joinToString(",") { userTypeName(it) } ?: "")
                addProperty("device_ids", r.deviceIds?.joinToString(",") ?: "")
            }
            items.add(obj)
        }

        val data = JsonObject().apply {
            add("items", items)
            addProperty("total", items.size())
            // 暴露当前设备ID，便于与 deviceIds 核对
            addProperty("current_device_id", connector.deviceId)
        }
        return jsonOk(data)
    }

    /** 把 ISO 时间 (yyyy-MM-dd'T'HH:mm:ss.SSS+08:00 形式) 格式化为 HH:mm  */
    private fun formatTimeHhMm(isoTime: String?): String {
        // Null, empty or whitespace-only input shows the placeholder "--". Input that does not
        // parse comes back unchanged from the catch below.
        if (isoTime.isNullOrBlank()) return "--"
        return try {
            // 解析后按北京时区(GMT+8)输出本地时间
            val sdfIn = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            val date = sdfIn.parse(isoTime) ?: return isoTime
            val sdfOut = SimpleDateFormat("HH:mm", Locale.US)
            // The output is always rendered in GMT+8, whatever the device time zone. Example: a
            // time of 00:30 with offset +00:00 prints 08:30.
            sdfOut.timeZone = TimeZone.getTimeZone("GMT+8")   // 北京时区
            sdfOut.format(date)
        } catch (e: Exception) {
            Log.w("QingzhouApi", "Failed to format time: $isoTime", e)
            isoTime  // fallback: 返回原始字符串
        }
    }

    /** 用户类型code→中文（未知code原样返回） */
    private fun userTypeName(type: String): String = when (type) {
        "ALLOW_SCHOOL_LEAVE_USER_PASS" -> "请假学生"
        "ALLOW_NOACCOMMODATION_STUDENT_PASS" -> "走读生"
        "ALLOW_ACCOMMODATION_STUDENT_PASS" -> "住宿生"
        "ALLOW_SCHOOL_ALL_USER_PASS" -> "全校"
        else -> type
    }

    /**
     * Without all=true only leaves active at the current time are listed. The parameter must be
     * exactly "true", so "1" or "TRUE" still shows active leaves only.
     */
    private fun handleLeaves(session: IHTTPSession): Response {
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")
        val showAll = session.parms["all"] == "true"
        val leaves = if (showAll) cache.getAllLeaves() else cache.getActiveLeaves(System.currentTimeMillis())

        val items = JsonArray()
        for (le in leaves) {
            // A leave whose user is not in the cache is still listed, with a placeholder name that
            // includes the user ID and empty departments.
            val user = cache.getUser(le.leaveerId)
            val obj = JsonObject().apply {
                addProperty("leave_id", le.id)
                addProperty("user_id", le.leaveerId)
                addProperty("name", user?.name ?: "未知(${le.leaveerId})")
                addProperty("depts", user?.getDeptName() ?: "")
                addProperty("start_time", le.startTime)
                addProperty("end_time", le.endTime)
                addProperty("leave_state", le.leaveState)
                addProperty("leave_state_name", when (le.leaveState) {
                    LeaveInfoCache.APPROVED -> "已同意"
                    LeaveInfoCache.REJECTED -> "已拒绝"
                    LeaveInfoCache.REVOKED -> "已撤销"
                    LeaveInfoCache.PENDING -> "待审批"
                    LeaveInfoCache.FINISHED -> "已完成"
                    else -> "未知(${le.leaveState})"
                })
            }
            items.add(obj)
        }

        val data = JsonObject().apply {
            add("items", items)
            addProperty("total", items.size())
        }
        return jsonOk(data)
    }

    /**
     * Starts a leave-only sync with a callback that ignores every event and replies at once. It
     * does not check isSyncing first, so whether an overlapping run is allowed is left to the
     * engine.
     */
    private fun handleSyncLeaves(session: IHTTPSession): Response {
        drainBody(session)   // 先排空请求 body
        val engine = liveSyncEngine()
            ?: return jsonError(503, "同步引擎未就绪，请先在平台设置中保存配置")
        engine.syncLeavesOnly(object : QingzhouSyncEngine.SyncCallback {
            override fun onSyncStart() {}
            override fun onSyncProgress(stage: String, message: String) {}
            override fun onSyncComplete(success: Boolean, summary: String) {}
        })
        return jsonOk(JsonObject().apply { addProperty("message", "请假记录同步已触发") })
    }

    /**
     * Every group ID reported by the cache gets one row. The affected count is asked for one group
     * at a time, and the name is a synthetic label built from the ID.
     */
    private fun handleBlacklist(): Response {
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")
        val groupIds = cache.getBlacklistGroupIds()

        val items = JsonArray()
        for (gid in groupIds) {
            val members = cache.getUsersAffectedByBlacklist(listOf(gid))
            val obj = JsonObject().apply {
                addProperty("group_id", gid)
                addProperty("group_name", "group_$gid")
                addProperty("affected_count", members.size)
            }
            items.add(obj)
        }

        val data = JsonObject().apply {
            add("items", items)
            addProperty("total", items.size())
        }
        return jsonOk(data)
    }

    private fun handleBlacklistMembers(apiPath: String): Response {
        // The prefix and an optional /members suffix are both stripped, so blacklist/7 and
        // blacklist/7/members resolve to 7, while blacklist/x/members gives 400.
        val groupId = apiPath.removePrefix("blacklist/").removeSuffix("/members").toLongOrNull()
            ?: return jsonError(400, "无效的组ID")
        val cache = connector.getCacheManager() ?: return jsonError(503, "缓存未就绪")
        // Face user IDs are collected once, so each member row only needs a set lookup to fill
        // has_face.
        val faceUserIds = cache.getFaces().map { it.userId }.toSet()
        val members = cache.getUsersByGroupId(groupId)

        val items = JsonArray()
        for (m in members) {
            val obj = JsonObject().apply {
                addProperty("user_id", m.id)
                addProperty("name", m.name)
                addProperty("roles", m.roles.joinToString(", ") { it.name })
                addProperty("depts", m.getDeptName())
                addProperty("has_face", m.id in faceUserIds)
            }
            items.add(obj)
        }

        val data = JsonObject().apply {
            add("items", items)
            addProperty("total", items.size())
        }
        return jsonOk(data)
    }

    /**
     * Unlike the other reads, this answers even without a cache manager, reporting zero for every
     * count so the settings page can load before the first configuration.
     */
    private fun handleConfig(): Response {
        val cache = connector.getCacheManager()

        val data = JsonObject().apply {
            addProperty("is_active", ConnectorManager.isActive())
            addProperty("active_type_id", ConnectorManager.getActiveTypeId())
            addProperty("is_ready", connector.isReady())
            addProperty("is_syncing", liveSyncEngine()?.isSyncing() ?: false)
            addProperty("server_url", connector.serverUrl)
            addProperty("school_id", connector.schoolId)
            addProperty("school_name", connector.schoolName)
            // The device ID is shown through displayDeviceId, while saving and registering work
            // with the raw deviceId field.
            addProperty("device_id", connector.displayDeviceId())
            addProperty("location_id", connector.locationId)
            addProperty("sync_interval_minutes", connector.syncIntervalMinutes)
            addProperty("last_sync_time", connector.lastSyncTime)
            // is_enabled and is_active both read ConnectorManager.isActive().
            addProperty("is_enabled", ConnectorManager.isActive())
            addProperty("device_mac", ConnectorManager.getDeviceMac())
            addProperty("person_count", cache?.userCount() ?: 0)
            addProperty("face_count", cache?.faceCount() ?: 0)
            addProperty("rule_count", cache?.ruleCount() ?: 0)
            addProperty("leave_count", cache?.leaveCount() ?: 0)
            addProperty("blacklist_group_count", cache?.blacklistGroupCount() ?: 0)
        }
        return jsonOk(data)
    }

    private fun handleUpdateConfig(session: IHTTPSession): Response {
        val body = WebAdminServer.getRequestBody(session)
        // An empty body, malformed JSON or a body that parses to null all take the 400 path.
        val json = try { gson.fromJson(body, JsonObject::class.java) } catch (_: Exception) { null }
            ?: return jsonError(400, "无效的请求体")

        val serverUrl = json.get("server_url")?.takeUnless { it.isJsonNull }?.asString
        val schoolId = json.get("school_id")?.takeUnless { it.isJsonNull }?.asString
        // Each field that is absent or JSON null stays unchanged.
        val locationId = json.get("location_id")?.takeUnless { it.isJsonNull }?.asString  // 可能是 null，表示不修改
        val syncIntervalRaw = json.get("sync_interval_minutes")?.takeUnless { it.isJsonNull }
        // asInt also accepts a numeric string such as "15". A value of zero or less is dropped by
        // the check below.
        val syncInterval = syncIntervalRaw?.asInt

        // 更新配置字段
        if (serverUrl != null) connector.serverUrl = serverUrl
        if (schoolId != null) connector.schoolId = schoolId
        if (locationId != null) connector.locationId = locationId
        if (syncInterval != null && syncInterval > 0) connector.syncIntervalMinutes = syncInterval

        // 已存的 device_id 清洗后为空（非法）时，将其清空
        val finalSchoolId = schoolId ?: connector.schoolId
        val sanitizedId = connector.sanitizeDeviceId(connector.deviceId)
        // A stored ID that sanitizes to empty is wiped. That way saveDeviceToPlatform below starts
        // from an empty ID instead of the invalid one.
        if (connector.deviceId.isNotEmpty() && sanitizedId.isEmpty()) {
            connector.deviceId = ""
        }

        // 重新配置
        if (finalSchoolId.isNotEmpty() && sanitizedId.isNotEmpty()) {
            // A restart needs both a school ID and a usable device ID. Otherwise the settings are
            // saved but nothing restarts.
            connector.configureAndStart(finalSchoolId, sanitizedId)
        }

        // 保存设备到平台后 deviceId 可能变化，变化时按新 ID 再次配置
        connector.saveDeviceToPlatform()
        val newSanitizedId = connector.sanitizeDeviceId(connector.deviceId)
        if (finalSchoolId.isNotEmpty() && newSanitizedId.isNotEmpty() && newSanitizedId != sanitizedId) {
            connector.configureAndStart(finalSchoolId, newSanitizedId)
        }

        // Success is reported as soon as the steps above return, so this reply says nothing about
        // whether the platform save or the restart worked.
        return jsonOk(JsonObject().apply { addProperty("message", "配置已保存") })
    }

    private fun handleRegisterDevice(session: IHTTPSession): Response {
        val body = WebAdminServer.getRequestBody(session)
        val json = try { gson.fromJson(body, JsonObject::class.java) } catch (_: Exception) { null }
            ?: return jsonError(400, "无效的请求体")
        // Both fields are required here, unlike the config update where every field is optional.
        val serverUrl = json.get("server_url")?.asString ?: return jsonError(400, "请提供 server_url")
        val schoolId = json.get("school_id")?.asString ?: return jsonError(400, "请提供 school_id")
        val result = connector.registerDevice(serverUrl, schoolId)
        return if (result.success) {
            val data = JsonObject().apply {
                addProperty("device_id", result.deviceId)
                addProperty("device_name", result.deviceName)
                addProperty("school_name", result.schoolName)
            }
            jsonOk(data)
        } else {
            // The connector's own error text becomes the message, with HTTP 400.
            jsonError(400, result.errorMessage)
        }
    }

    private fun handleReset(session: IHTTPSession): Response {
        val body = WebAdminServer.getRequestBody(session)
        val json = try { gson.fromJson(body, JsonObject::class.java) } catch (_: Exception) { null }
            ?: return jsonError(400, "无效的请求体")

        // 需显式 confirm=true 或 confirm=RESET 才执行重置
        // 不传 confirm 或传其他值时拒绝
        val confirm = when {
            // A missing confirm, or one that is an object, array or null, counts as not confirmed.
            !json.has("confirm") || !json.get("confirm").isJsonPrimitive -> false
            // Boolean true confirms, and the strings "RESET" or "true" in any case confirm. A
            // number such as 1 falls to the else branch and is refused.
            json.get("confirm").asJsonPrimitive.isBoolean -> json.get("confirm").asBoolean
            json.get("confirm").asJsonPrimitive.isString ->
                json.get("confirm").asString.equals("RESET", ignoreCase = true)
                    || json.get("confirm").asString.equals("true", ignoreCase = true)
            else -> false
        }
        if (!confirm) {
            return jsonError(400, "请确认重置：confirm=true 或 confirm=RESET")
        }

        // The reset runs only after confirmation, and a false result from the connector becomes
        // HTTP 500.
        val ok = connector.reset()
        return if (ok) {
            jsonOk(JsonObject().apply {
                addProperty("message", "连接器已重置，请重新配置后保存以开始同步")
            })
        } else {
            jsonError(500, "重置失败，请查看设备日志")
        }
    }

    private fun handleTestConnection(session: IHTTPSession): Response {
        val body = WebAdminServer.getRequestBody(session)
        val json = try { gson.fromJson(body, JsonObject::class.java) } catch (_: Exception) { null }
            ?: return jsonError(400, "无效的请求体")
        val serverUrl = json.get("server_url")?.asString ?: return jsonError(400, "请提供 server_url")
        val result = connector.testConnection(serverUrl)
        // The reply is always HTTP 200. success is true only when the connector's text equals the
        // success message exactly, and the text is passed back as message either way.
        return jsonOk(JsonObject().apply {
            addProperty("success", result == "连接成功")
            addProperty("message", result)
        })
    }

    /**
     * The platform is queried with the school ID from the query string but with the connector's
     * saved server URL and device identity, not ones from the request.
     */
    private fun handleLocations(session: IHTTPSession): Response {
        val schoolIdStr = session.parms["school_id"] ?: return jsonError(400, "请提供 school_id 参数")
        val schoolId = schoolIdStr.toIntOrNull() ?: return jsonError(400, "无效的 school_id")

        val deviceId = connector.deviceId
        val deviceMac = ConnectorManager.getDeviceMac()
        val locArray = JsonArray()
        try {
            val client = QingzhouHttpClient(connector.serverUrl, deviceMac, deviceId)
            val resp = client.getLocations(schoolId)
            // A failed platform reply becomes code 502 with the platform's message. jsonError
            // sends that code with HTTP status 400.
            if (!resp.isSuccess || resp.data == null) {
                return jsonError(502, "获取位置列表失败: ${resp.msg}")
            }
            val dataEl = JsonParser.parseString(resp.data)
            // Data that is valid JSON but not an array yields an empty locations list rather than
            // an error.
            if (dataEl.isJsonArray) {
                val arr = dataEl.asJsonArray
                for (i in 0 until arr.size()) {
                    // An element that is not an object throws here, and the catch below turns the
                    // whole request into a 500.
                    val obj = arr[i].asJsonObject
                    val locObj = JsonObject()
                    if (obj.has("id")) locObj.addProperty("id", obj.get("id").asString)
                    // A later addProperty replaces an earlier one, so when both keys exist
                    // locationCodeId wins over id.
                    if (obj.has("locationCodeId")) locObj.addProperty("id", obj.get("locationCodeId").asString)
                    // Name sources are tried in order: description, then name, then locationName.
                    if (obj.has("description")) locObj.addProperty("name", obj.get("description").asString)
                    else if (obj.has("name")) locObj.addProperty("name", obj.get("name").asString)
                    else if (obj.has("locationName")) locObj.addProperty("name", obj.get("locationName").asString)
                    // Missing fields fall back to the element's position. Example: the third
                    // element with neither key gets id "2" and the name "位置3".
                    if (!locObj.has("id")) locObj.addProperty("id", i.toString())
                    if (!locObj.has("name")) locObj.addProperty("name", "位置${i+1}")
                    locArray.add(locObj)
                }
            }
        } catch (e: Exception) {
            // This catch also covers JSON parse errors and asString failures on non-primitive
            // values, not only network errors.
            return jsonError(500, "网络错误: ${e.message}")
        }

        return jsonOk(JsonObject().apply { add("locations", locArray) })
    }

    /**
     * 按 content-length 跳过请求 body,避免未读取的 body 残留在连接上。
     */
    private fun drainBody(session: IHTTPSession) {
        try {
            // A missing or non-numeric content-length counts as 0, so nothing is read. Any
            // exception is swallowed, so the handler that calls this still answers.
            val len = session.headers["content-length"]?.toIntOrNull() ?: 0
            if (len > 0) session.inputStream?.skip(len.toLong())
        } catch (_: Exception) { /* 忽略排空失败 */ }
    }

    /**
     * Days 1 to 7 map to Monday through Sunday. Any other number is shown as its digits.
     */
    private fun dayOfWeekName(day: Int): String = when(day) {
        1 -> "周一"
        2 -> "周二"
        3 -> "周三"
        4 -> "周四"
        5 -> "周五"
        6 -> "周六"
        7 -> "周日"
        else -> day.toString()
    }

    // ========== 工具方法 ==========
    private fun jsonOk(data: JsonObject): Response {
        // Every success reply uses the same envelope: code 0, message "ok", and the handler's
        // object under data.
        val response = JsonObject().apply {
            addProperty("code", 0)
            addProperty("message", "ok")
            add("data", data)
        }
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(response))
    }

    /**
     * The error envelope has no data field, and its code is the one the handler passed in.
     */
    private fun jsonError(code: Int, message: String?): Response {
        val response = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
        }
        // Only 404, 500 and 503 get their own HTTP status. Any other code, such as 400 or 502, is
        // sent as HTTP 400, while the body keeps the original number.
        val status = when (code) {
            404 -> Response.Status.NOT_FOUND
            500 -> Response.Status.INTERNAL_ERROR
            503 -> Response.Status.SERVICE_UNAVAILABLE
            else -> Response.Status.BAD_REQUEST
        }
        return WebAdminServer.jsonResponse(status, gson.toJson(response))
    }
}
