/*
 * Drives the school-platform connector through the web admin's HTTP API and through MQTT, the way
 * an administrator and the platform would. The class starts once a local cloud program from
 * stubs/cloud and a local MQTT broker process. Before each test it logs into a fresh web admin
 * server and seeds the cloud with a school, this device, users, a face, rules, leaves and a
 * blacklist. It then activates the connector and saves its config, which registers the device and
 * runs a full sync. Tests check the app database, the cache files, the cloud's own records and the
 * host device, and tearDown deactivates the connector again.
 */
package com.dravadex.terminal.qingzhou

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.dravadex.terminal.FaceTerminalApp
import com.dravadex.terminal.MainActivity
import com.dravadex.terminal.R
import com.dravadex.terminal.connector.AccessEvent
import com.dravadex.terminal.connector.ConnectorManager
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.data.entity.FaceLibraryEntity
import com.dravadex.terminal.data.entity.PersonEntity
import com.dravadex.terminal.host.Host
import com.dravadex.terminal.qingzhou.frp.FrpManager
import com.dravadex.terminal.qingzhou.frp.FrpService
import com.dravadex.terminal.webadmin.WebAdminServer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.time.Duration
import java.time.OffsetDateTime
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The Qingzhou connector against the cloud stand-in (stubs/cloud) and a real mosquitto broker,
 * driven through the web admin the way an administrator and the platform drive it.
 */
@RunWith(RobolectricTestRunner::class)
class QingzhouConnectorTest {

    companion object {
        /**
         * Shared by both server processes for the whole class: it holds the cloud's data folder
         * and the broker's config and log. The cloud's files subfolder later serves the upgrade
         * package.
         */
        private val tmp: File = Files.createTempDirectory("qz-test").toFile()
        private lateinit var cloudProc: Process
        private lateinit var broker: Process
        private var cloudPort = 0
        private var mqttPort = 0
        /**
         * The device name used in every MQTT topic; setUp also writes it to the connector's
         * settings.
         */
        private const val DN = "QZTEST01"
        /**
         * Uploaded as user 101's face photo; ISO-8859-1 turns each character into exactly one
         * byte.
         */
        private const val PHOTO = "\u00ff\u00d8face-101"

        @BeforeClass @JvmStatic
        fun startServers() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the single-file Java source with the current JDK. Port 0 lets the cloud pick a
            // free port, and stderr is merged so the line search below sees all output.
            cloudProc = ProcessBuilder(java, "stubs/cloud/QingzhouCloud.java", "0", File(tmp, "cloud").path)
                .redirectErrorStream(true).start()
            // Blocks until the cloud prints its start line, so "listening 41234" gives port 41234.
            // If the process ends first, first() throws and the class fails.
            cloudPort = cloudProc.inputStream.bufferedReader().lineSequence().first { it.startsWith("listening") }.split(" ")[1].toInt()
            // A free port is found by binding port 0 and closing the socket; the broker is then
            // told to listen there.
            mqttPort = ServerSocket(0).use { it.localPort }
            // The broker listens on loopback only, at that port, and accepts clients without
            // credentials.
            val conf = File(tmp, "mosquitto.conf").apply { writeText("listener $mqttPort 127.0.0.1\nallow_anonymous true\n") }
            broker = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
                .redirectOutput(File(tmp, "mosquitto.log")).start()
            // Waits until a TCP connect to the broker succeeds.
            waitFor { runCatching { Socket("127.0.0.1", mqttPort).close() }.isSuccess }
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            cloudProc.destroy()
            broker.destroy()
        }

        /**
         * Checks the condition before each 100 ms sleep, so a condition already true returns at
         * once. After ms milliseconds, check() throws IllegalStateException.
         */
        fun waitFor(ms: Long = 15_000, cond: () -> Boolean) {
            val end = System.nanoTime() + ms * 1_000_000
            while (!cond()) {
                check(System.nanoTime() < end) { "timed out" }
                Thread.sleep(100)
            }
        }

        /** Epoch ms of a wall time in the platform's zone (+08:00); 2025-03-05 is a Wednesday. */
        fun at(time: String) = OffsetDateTime.parse("2025-03-05T$time+08:00").toInstant().toEpochMilli()
    }

    private lateinit var app: FaceTerminalApp
    private lateinit var server: WebAdminServer
    private lateinit var connector: QingzhouConnector
    private var token: String? = null
    private var deviceId = 0L
    /**
     * The connector's server URL; the test's own cloud() calls use root paths such as /_admin
     * instead.
     */
    private val cloudUrl get() = "http://127.0.0.1:$cloudPort/api3"

    /** Room refuses the main thread, so the app's database work runs the way its screens run it. */
    private fun <T> bg(block: () -> T): T = Executors.newSingleThreadExecutor().submit<T> { block() }.get()

    // ---- HTTP helpers ----

    private fun http(method: String, url: String, body: ByteArray? = null): Pair<Int, ByteArray> {
        // The bearer token is sent only to the web admin's port, never to the cloud, and a body
        // always goes as JSON. Responses of 400 and above are read from the error stream, and a
        // missing stream gives an empty body.
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.takeIf { url.contains(":${server.listeningPort}/") }?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.use { it.readBytes() } ?: ByteArray(0))
    }

    /**
     * Any body that is not a JSON object throws here.
     */
    private fun json(method: String, url: String, body: String? = null): JsonObject =
        JsonParser.parseString(String(http(method, url, body?.toByteArray()).second)).asJsonObject

    /**
     * Returns the response's data member, or null when it has none.
     */
    private fun cloud(method: String, path: String, body: String? = null): JsonElement? =
        json(method, "http://127.0.0.1:$cloudPort$path", body).get("data")

    /**
     * Paths are relative to the connector's admin API on this test's web admin server.
     */
    private fun api(method: String, path: String, body: String? = null) =
        json(method, "http://127.0.0.1:${server.listeningPort}/admin/connector/qingzhou/api/$path", body)

    // ---- MQTT: the platform's side of the broker ----

    private var mq: MqttClient? = null
    /**
     * Filled from Paho's callback threads and read with timeouts, so a test waits for a message
     * without polling.
     */
    private val replies = LinkedBlockingQueue<JsonObject>()
    private val statuses = LinkedBlockingQueue<JsonObject>()

    /**
     * One platform client per test instance, made on first use. It is created only once the
     * connector's own MQTT connection is up, so commands published next reach a device already on
     * the broker.
     */
    private fun platform(): MqttClient = mq ?: run {
        waitFor { connector.isMqttConnected() }
        // A client id built from nanoTime keeps this client from sharing an id with any other
        // connection on the broker.
        MqttClient("tcp://127.0.0.1:$mqttPort", "qz-test-${System.nanoTime()}", MemoryPersistence()).also {
            mq = it
            it.connect()
            it.subscribe("k12/iot/v1/$DN/thing/resp", 1) { _, m -> replies.add(JsonParser.parseString(String(m.payload)).asJsonObject) }
            it.subscribe("k12/iot/v1/$DN/status", 1) { _, m -> statuses.add(JsonParser.parseString(String(m.payload)).asJsonObject) }
        }
    }

    /**
     * The id, the command name plus nanoTime, is what reply() matches on. data is inserted as raw
     * JSON, the literal null by default, and the message goes out at QoS 1, not retained.
     */
    private fun thing(command: String, data: String = "null"): String {
        val id = "$command-${System.nanoTime()}"
        platform().publish("k12/iot/v1/$DN/thing", """{"id":"$id","data":{"command":"$command","data":$data}}""".toByteArray(), 1, false)
        return id
    }

    private fun reply(id: String): String {
        while (true) {
            // Replies with other ids are dropped; each poll waits up to 15 s, and a silent 15 s
            // fails the test.
            val r = replies.poll(15, TimeUnit.SECONDS) ?: error("no reply to $id")
            if (r["id"].asString == id) return r["data"].asString
        }
    }

    /** A business message on user/<kind> naming the changed user ids. */
    private fun msg(kind: String, ids: String = "[]") = platform().publish("k12/iot/v1/msg/$DN/user/$kind",
        """{"id":"$kind-${System.nanoTime()}","type":"msg","data":"$ids"}""".toByteArray(), 1, false)

    // ---- set-up: seed the platform, activate, save the config (registers the device, full sync) ----

    @Before
    fun setUp() {
        // The application under Robolectric is the manifest's FaceTerminalApp, started anew for
        // this test.
        app = RuntimeEnvironment.getApplication() as FaceTerminalApp
        // The terminal is online: its network offers internet access.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Only the internet capability is set on the active network, with no transport type.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Waits for the app's own web admin to exist. A second server is then built on a free
        // port, with the connector's routes registered, on a background thread.
        waitFor { app.webAdminServer != null }
        server = Executors.newSingleThreadExecutor().submit<WebAdminServer> {
            WebAdminServer(app, 0).also { ConnectorManager.registerHttpRoutes(it); it.start() }
        }.get()
        // The token from this login goes into every later web admin call through http().
        token = json("POST", "http://127.0.0.1:${server.listeningPort}/api/auth/login", "{\"password\":\"admin123\"}")
            .getAsJsonObject("data").get("token").asString
        // Leaves no connector active, so the activation below starts from scratch.
        bg { ConnectorManager.deactivate() }

        // The platform already knows this terminal by MAC; its rules name the device id.
        val mac = ConnectorManager.getDeviceMac()
        // The cloud gets school 7 with locations 3 and 4. The device is then saved under this
        // terminal's MAC, and the id the cloud gave it is read back from the device list.
        cloud("POST", "/_admin/school", """{"id":7,"deptName":"第一中学","locations":[{"id":3,"description":"南门"},{"id":4,"description":"北门"}]}""")
        cloud("PUT", "/api3/device/7/save?mac=$mac", """{"deviceDo":{"mac":"$mac"}}""")
        deviceId = cloud("GET", "/_admin/devices")!!.asJsonArray.first { it.asJsonObject["mac"].asString == mac }
            .asJsonObject["id"].asLong
        // Five users: 101 and 105 board, 102 has role 6, and 103 and 104 do not board. 105 is in
        // group 66, which the blacklist below names.
        cloud("POST", "/_admin/users", """[
            {"id":101,"name":"张三","roles":[{"id":5,"name":"学生"}],"groups":[{"id":9,"name":"一班"}],"depts":[{"id":2,"name":"初一"}],"accommodation":true},
            {"id":102,"name":"李老师","roles":[{"id":6,"name":"教师"}],"depts":[{"id":3,"name":"教务处"}]},
            {"id":103,"name":"王五","roles":[{"id":5,"name":"学生"}],"accommodation":false},
            {"id":104,"name":"赵六","roles":[{"id":5,"name":"学生"}],"accommodation":false},
            {"id":105,"name":"钱七","roles":[{"id":5,"name":"学生"}],"groups":[{"id":66,"name":"停课组"}],"accommodation":true}]""")
        // Only user 101 gets a face, so the face count checked later is 1.
        http("POST", "http://127.0.0.1:$cloudPort/_admin/faces?userId=101", PHOTO.toByteArray(Charsets.ISO_8859_1))
        // Builds a quoted timestamp at the given hour and minute in +08:00, so t("06:00") yields a
        // rule time that the admin API later shows as 06:00.
        val t = { h: String -> "\"2024-09-01T$h:00.000+08:00\"" }
        // Rule 1 lets boarders pass on this device from 06:00 to 22:00 every day of the week. Rule
        // 2 lets users on leave pass, rule 3 denies role 6, rule 4 names another device id, and
        // rule 5 is disabled.
        cloud("POST", "/_admin/rules", """[
            {"schoolPeroidId":1,"title":"住宿生","allowedPass":true,"userTypes":["ALLOW_ACCOMMODATION_STUDENT_PASS"],
             "dayOfWeeks":[1,2,3,4,5,6,7],"timeBegin":${t("06:00")},"timeEnd":${t("22:00")},"deviceIds":[$deviceId]},
            {"schoolPeroidId":2,"title":"请假放行","allowedPass":true,"userTypes":["ALLOW_SCHOOL_LEAVE_USER_PASS"]},
            {"schoolPeroidId":3,"title":"教师禁止","allowedPass":false,"roleIds":[6]},
            {"schoolPeroidId":4,"title":"他机全员","allowedPass":true,"userTypes":["ALLOW_SCHOOL_ALL_USER_PASS"],"deviceIds":[99999]},
            {"schoolPeroidId":5,"title":"停用全员","allowedPass":true,"userTypes":["ALLOW_SCHOOL_ALL_USER_PASS"],"enableFlag":false}]""")
        // Leaves for 102, 103 and 104 all cover the test's fixed day and differ only in state.
        cloud("POST", "/_admin/leaves", """[
            {"id":1,"leaveerId":102,"startTime":"2025-03-01T00:00:00","endTime":"2099-01-01T00:00:00","leaveState":11},
            {"id":2,"leaveerId":103,"startTime":"2025-03-01T00:00:00","endTime":"2099-01-01T00:00:00","leaveState":11},
            {"id":3,"leaveerId":104,"startTime":"2025-03-01T00:00:00","endTime":"2099-01-01T00:00:00","leaveState":12}]""")
        cloud("POST", "/_admin/blacklist", "[66]")

        // The settings the connector reads: the broker URL, the device name, and an empty device
        // id, so saving the config registers the device again.
        val cfg = ConnectorManager.getConfigHelper()!!
        bg {
            cfg.set(QingzhouConnector.KEY_MQTT_BROKER, "tcp://127.0.0.1:$mqttPort")
            cfg.set(QingzhouConnector.KEY_MQTT_DEVICE_NAME, DN)
            cfg.set(QingzhouConnector.KEY_DEVICE_ID, "")  // not yet registered
        }
        // The general connector API turns on this connector with the cloud URL, school 7 and
        // location 3.
        val act = json("POST", "http://127.0.0.1:${server.listeningPort}/api/connector/activate",
            """{"typeId":"qingzhou","enabled":true,"serverUrl":"$cloudUrl","schoolId":"7","locationId":"3","adminPassword":"admin123"}""")
        assertEquals(act.toString(), 0, act["code"].asInt)
        connector = ConnectorManager.getActive() as QingzhouConnector
        assertEquals("3", bg { connector.locationId })

        // Saving the config registers the device and starts a full sync. Waiting for a first sync
        // log, with no sync still running, leaves every test with the platform's data in place.
        assertEquals(0, api("PUT", "config", """{"server_url":"$cloudUrl","school_id":"7"}""")["code"].asInt)
        waitFor { api("GET", "dashboard")["data"].asJsonObject.let { it["sync_logs"].asJsonArray.size() > 0 && !it["is_syncing"].asBoolean } }
    }

    @After
    fun tearDown() {
        // mq stays null when a test never used MQTT.
        mq?.disconnect()
        bg { ConnectorManager.deactivate() }
        server.stop()
    }

    /**
     * Asks the active connector to decide on a recognized person at the given time on the fixed
     * Wednesday, run on a background thread.
     */
    private fun decide(personId: String, time: String = "10:00:00") = bg {
        ConnectorManager.evaluateAccess(AccessEvent("recognized", at(time), "", null, personId), AppDatabase.getInstance(app)).decision
    }

    @Test
    fun registrationFullSyncAndAccessDecisions() {
        // Registration stored the cloud's device id, and the cloud's device record carries
        // location 3 and the base package name.
        assertEquals(deviceId.toString(), bg { connector.deviceId })
        val dev = cloud("GET", "/_admin/devices")!!.asJsonArray.map { it.asJsonObject }.first { it["id"].asLong == deviceId }
        assertEquals(3, dev["locationCodeId"].asInt)
        assertEquals(QingzhouConnector.PLATFORM_BASE_PACKAGE, dev["basePackageName"].asString)
        // register-device answers with the same id and with the school's name.
        val reg = api("POST", "config/register-device", """{"server_url":"$cloudUrl","school_id":"7"}""")["data"].asJsonObject
        assertEquals(deviceId.toString(), reg["device_id"].asString)
        assertEquals("第一中学", reg["school_name"].asString)

        val db = AppDatabase.getInstance(app)
        assertEquals("张三", bg { db.personDao().getByPersonId("101").name })
        // Departments are stored with a qz_ prefix on the platform's id.
        assertEquals("初一", bg { db.departmentDao().getByDeptId("qz_2").name })
        // The full sync also writes the platform's face list into the connector's cache folder.
        assertTrue(File(connector.getContext()!!.cacheDir, "qingzhou_cache/face").readText().contains("\"userId\":101"))
        val dash = api("GET", "dashboard")["data"].asJsonObject
        // Five users, one face, one disabled rule (rule 5) and one blacklisted user (105).
        assertEquals(5, dash["person_count"].asInt)
        assertEquals(1, dash["face_count"].asInt)
        assertEquals(1, dash["rule_disabled_count"].asInt)
        assertEquals(1, dash["blacklist_affected_count"].asInt)

        assertEquals("allow", decide("101"))            // boarding-student rule on this device, in its hours
        assertEquals("deny", decide("101", "23:00:00"))  // outside the rule's hours
        assertEquals("allow", decide("103"))            // approved leave
        assertEquals("deny", decide("104"))             // rejected leave; other device's and disabled rules don't count
        assertEquals("deny", decide("102"))             // deny rule beats the leave rule
        assertEquals("deny", decide("105"))             // blacklist group
        assertEquals("deny", decide("999"))             // not on the platform's list
    }

    @Test
    fun doorOpenRecordReachesPlatformWithPhoto() {
        // A four-byte capture photo; the platform's record must lead to exactly these bytes.
        val capture = File(app.filesDir, "capture_photos/door.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3, 4)) }
        ConnectorManager.notifyDoorOpened(AccessEvent("recognized", at("10:00:00"), capture.path, null, "101"))
        var rec: JsonObject? = null
        // Waits until the cloud holds a record whose entry time is the event's.
        waitFor { rec = cloud("GET", "/_admin/records")!!.asJsonArray.map { it.asJsonObject }.lastOrNull { it["entryTime"].asLong == at("10:00:00") }; rec != null }
        assertEquals(deviceId, rec!!["deviceId"].asLong)
        // The record's comment is a JSON string whose liveFace URL serves the uploaded photo.
        val url = JsonParser.parseString(rec!!["comment"].asString).asJsonObject["liveFace"].asString
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), http("GET", url).second)

        // The reporter's loop also starts the periodic sync once the interval has passed.
        bg {
            // An interval of 1 minute and a last sync time of 1 ms after the epoch make the next
            // sync due at once; a second sync log shows that it ran.
            connector.syncIntervalMinutes = 1
            connector.lastSyncTime = 1
        }
        waitFor { api("GET", "dashboard")["data"].asJsonObject["sync_logs"].asJsonArray.size() == 2 }
    }

    @Test
    fun mqttUserUpdatePingAndFrp() {
        // ping is answered over MQTT with the connection text.
        assertEquals("设备连接成功", reply(thing("ping")))

        cloud("POST", "/_admin/users", """{"id":101,"name":"张三丰","roles":[{"id":5,"name":"学生"}],"accommodation":true}""")
        // After the cloud renames 101, a user message naming [101] makes the device fetch that
        // user again.
        msg("user", "[101]")
        waitFor { bg { AppDatabase.getInstance(app).personDao().getByPersonId("101").name } == "张三丰" }
        assertEquals("张三丰", api("GET", "persons/101")["data"].asJsonObject["name"].asString)

        // frp: the stand-in frpc sits where FrpManager looks; the test plays Android's part in starting the service.
        val frpc = File(connector.getContext()!!.filesDir, "frp/frpc")
        // Puts the stubs/bin/frpc executable under files/frp, where FrpManager looks for it.
        File("stubs/bin/frpc").copyTo(frpc, overwrite = true).setExecutable(true)
        // A start command carrying only a server port is answered with the failure text.
        assertEquals("启动frp服务失败: data缺少配置", reply(thing("start_frp", """{"serverPort":7000}""")))
        val start = thing("start_frp", """{"serverAddr":"127.0.0.1","serverPort":7000,"token":"t","remotePort":6001}""")
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        // The connector asks Android to start FrpService. The test takes the recorded intent and
        // runs create and onStartCommand itself.
        waitFor { shadowApp.peekNextStartedService() != null }
        val service = Robolectric.buildService(FrpService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1)
        assertEquals("启动frp服务成功", reply(start))
        val log = File(service.get().filesDir, "frpc.log")
        // The tunnel's log shows the remote port and the login to the server named in the command.
        waitFor { log.exists() && log.readText().contains("remotePort=6001") }
        assertTrue(log.readText().contains("login to 127.0.0.1:7000"))
        // The tunnel exits; the next start command launches it again.
        (FrpService::class.java.getDeclaredField("process").apply { isAccessible = true }.get(null) as Process).destroy()
        // The tunnel process, held in FrpService's static process field, was killed above, and
        // FrpManager must report it stopped before the next start.
        waitFor { !FrpManager.isRunning }
        val restart = thing("start_frp", """{"serverAddr":"127.0.0.1","serverPort":7000,"token":"t","remotePort":6002}""")
        waitFor { shadowApp.peekNextStartedService() != null }
        // The same service instance receives the new intent, with start id 2.
        service.withIntent(shadowApp.nextStartedService).startCommand(0, 2)
        assertEquals("启动frp服务成功", reply(restart))

        val stop = thing("stop_frp")
        // stop_frp makes the connector request a stop. The test then destroys the service, and the
        // reply is read afterwards from the queue.
        waitFor { shadowApp.nextStoppedService != null }
        service.destroy()
        assertEquals("停止frp服务成功", reply(stop))
        assertFalse(FrpManager.isRunning)
    }

    @Test
    fun testConnectionLocationsAndReset() {
        // test-connection succeeds against the cloud and fails against port 1 on loopback.
        val ok = api("POST", "test-connection", """{"server_url":"$cloudUrl"}""")["data"].asJsonObject
        assertTrue(ok["success"].asBoolean)
        val down = api("POST", "test-connection", """{"server_url":"http://127.0.0.1:1/api3"}""")["data"].asJsonObject
        assertFalse(down["success"].asBoolean)
        // Locations come from the cloud's school 7; the first is id 3.
        val loc = api("GET", "locations?school_id=7")["data"].asJsonObject["locations"].asJsonArray[0].asJsonObject
        assertEquals("3", loc["id"].asString)
        assertEquals("南门", loc["name"].asString)

        // A reset without the confirmation word is refused with code 400. With it, persons, the
        // school id and access decisions are all cleared.
        assertEquals(400, api("POST", "config/reset", "{}")["code"].asInt)
        assertEquals(0, api("POST", "config/reset", """{"confirm":"RESET"}""")["code"].asInt)
        assertEquals(0, api("GET", "dashboard")["data"].asJsonObject["person_count"].asInt)
        assertEquals("", api("GET", "config")["data"].asJsonObject["school_id"].asString)
        assertEquals("deny", decide("101"))
    }

    private fun syncLogs() = api("GET", "dashboard")["data"].asJsonObject["sync_logs"].asJsonArray

    @Test
    fun restoreAtStartAndDeactivateClearsLocalData() {
        // A new process: the manager holds no connector; the database, cache files and saved keys stay.
        assertEquals(QingzhouConnector.TYPE_ID, bg { ConnectorManager.getConfigHelper()!!.getString("connector.active", "") })
        // onStop, plus clearing ConnectorManager's private activeConnector field by reflection,
        // leaves the manager without a connector. The database, cache files and saved keys remain,
        // as after a restart.
        bg { connector.onStop() }
        ConnectorManager::class.java.getDeclaredField("activeConnector").apply { isAccessible = true }.set(null, null)
        // A new connector instance is registered, and restoreState activates it from the saved
        // active type.
        ConnectorManager.register(QingzhouConnector())
        bg { ConnectorManager.restoreState() }
        val restored = ConnectorManager.getActive() as QingzhouConnector
        assertTrue(restored !== connector && restored.isReady())  // ready from the cache files
        assertEquals("allow", decide("101"))
        assertEquals(deviceId.toString(), bg { restored.deviceId })
        // The restored connector reconnects MQTT and runs a sync, bringing the sync logs to two.
        waitFor { restored.isMqttConnected() && restored.getCacheManager()!!.getRecentSyncLogs().size == 2 && !restored.getSyncEngine()!!.isSyncing() }

        val ctx = restored.getContext()!!
        // A photo file for 101 under files/photos, which deactivation must delete.
        val photo = File(ctx.filesDir, "photos/101.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        bg { ConnectorManager.deactivate() }
        assertFalse(ConnectorManager.isActive())
        // Deactivating removes the person, empties the cache folder and deletes the photo.
        assertEquals(null, bg { AppDatabase.getInstance(app).personDao().getByPersonId("101") })
        assertEquals(0, File(ctx.cacheDir, "qingzhou_cache").list()!!.size)
        assertFalse(photo.exists())
    }

    @Test
    fun leaveOnlySyncAndRemoteFullSync() {
        // Posts a leave with the given id, user and state over the same period as setUp's leaves;
        // posting an existing id changes that leave.
        val leave = { id: Int, user: Int, state: Int ->
            cloud("POST", "/_admin/leaves", """{"id":$id,"leaveerId":$user,"startTime":"2025-03-01T00:00:00","endTime":"2099-01-01T00:00:00","leaveState":$state}""")
        }
        // Web admin: leaves only (104's leave now approved); no sync log for it.
        leave(3, 104, 11)
        // leaves/sync refreshes only leaves: 104 becomes allowed while the sync log count stays at
        // setUp's one.
        assertEquals(0, api("POST", "leaves/sync", "{}")["code"].asInt)
        waitFor { decide("104") == "allow" }
        assertEquals(1, syncLogs().size())
        // MQTT user/leave: 103's leave revoked.
        leave(2, 103, 13)
        // A leave message with no ids makes the device fetch leaves again, and 103 is then denied.
        msg("leave")
        waitFor { decide("103") == "deny" }
        // MQTT thing sync_all: a full sync brings the platform's new name of 104.
        // A local admin with a face, not on the platform's list, keeps the face.
        val db = AppDatabase.getInstance(app)
        // Local admin 9001 with a face, unknown to the platform, is written straight into the
        // database.
        bg {
            db.personDao().insert(PersonEntity().apply { personId = "9001"; name = "管理员"; userType = "admin" })
            db.faceLibraryDao().insert(FaceLibraryEntity("9001", byteArrayOf(1), "t", 0, 0))
        }
        cloud("POST", "/_admin/users", """{"id":104,"name":"赵小六","roles":[{"id":5,"name":"学生"}]}""")
        // sync_all is acknowledged at once, and the full sync runs afterwards. It adds a second
        // log, listed first, renames 104 and keeps 9001's face.
        assertEquals("全量同步已启动", reply(thing("sync_all")))
        waitFor { syncLogs().size() == 2 }
        assertEquals("远程同步", syncLogs()[0].asJsonObject["sync_type"].asString)
        assertEquals("赵小六", bg { AppDatabase.getInstance(app).personDao().getByPersonId("104").name })
        assertTrue(bg { db.faceLibraryDao().getByPersonId("9001") } != null)

        // The connector's cache cleared while it stays active: the next sync fills it again.
        bg { connector.clearCache() }
        // After clearCache, the next sync_all fills the cache again, and 101 is allowed once more.
        assertEquals("全量同步已启动", reply(thing("sync_all")))
        waitFor { decide("101") == "allow" }
    }

    @Test
    fun mqttFaceAndRuleUpdatesUpgradeAndStatus() {
        // user/face: 101's photo replaced, then deleted on the platform.
        val face = { body: String -> http("POST", "http://127.0.0.1:$cloudPort/_admin/faces?userId=101", body.toByteArray()) }
        // Reads the face image values that the admin API lists for 101.
        val faces = { api("GET", "persons/101")["data"].asJsonObject["faces"].asJsonArray.map { it.asJsonObject["user_face_img"].asString } }
        val before = faces()
        face("new-photo")
        msg("face", "[101]")
        // The new photo replaces the old one, leaving one face that differs from before. The empty
        // upload that follows leaves no face at all.
        waitFor { faces().let { it.size == 1 && it != before } }
        face("")
        msg("face", "[101]")
        waitFor { faces().isEmpty() }

        // user/acr: rules and blacklist again — the all-users rule enabled, no blacklist group.
        cloud("POST", "/_admin/rules", """{"schoolPeroidId":5,"title":"停用全员","allowedPass":true,"userTypes":["ALLOW_SCHOOL_ALL_USER_PASS"],"enableFlag":true}""")
        // With rule 5 enabled for all users and the blacklist emptied, an acr message makes the
        // device fetch rules again, so 105 and 104 pass.
        cloud("POST", "/_admin/blacklist", "[]")
        msg("acr")
        waitFor { decide("105") == "allow" }
        assertEquals("allow", decide("104"))

        // device_upgrade: the APK is downloaded and handed to the device's installer.
        ZipOutputStream(File(tmp, "cloud/files/fg-2.apk").outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1) }
        // device_upgrade downloads the ZIP-format package placed in the cloud's files folder. The
        // host device then records an install path under the app's files directory.
        assertEquals("下发成功", reply(thing("device_upgrade", """{"url":"http://127.0.0.1:$cloudPort/files/fg-2.apk"}""")))
        waitFor { Host.gt().installedPackages().any { it.endsWith("/fg-2.apk") } }
        assertTrue(Host.gt().installedPackages().last { it.endsWith("/fg-2.apk") }.startsWith(app.filesDir.path))

        // Status: offline when MQTT stops, online with version and address when it connects.
        statuses.clear()
        // Stopping MQTT publishes offline on the status topic. Starting it again publishes online,
        // with the app's version name prefixed by v and the Ethernet IP.
        bg { connector.stopMqtt() }
        assertEquals("offline", statuses.poll(15, TimeUnit.SECONDS)!!["status"].asString)
        bg { connector.startMqttIfEnabled() }
        val online = statuses.poll(15, TimeUnit.SECONDS)!!
        assertEquals("online", online["status"].asString)
        assertEquals("v" + app.packageManager.getPackageInfo(app.packageName, 0).versionName, online["version"].asString)
        assertEquals(app.getEthernetIp(), online["network"].asJsonObject["ip"].asString)
    }

    @Test
    fun adminApiShowsSyncedData() {
        // items() lists an admin API page's items, and names() takes each item's name.
        fun items(path: String) = api("GET", path)["data"].asJsonObject["items"].asJsonArray.map { it.asJsonObject }
        fun names(path: String) = items(path).map { it["name"].asString }
        val enc = { v: String -> URLEncoder.encode(v, "UTF-8") }
        // Filters combine: students with a registered face give only 101.
        assertEquals(listOf("张三"), names("persons?role=${enc("学生")}&face_status=registered"))
        assertEquals(listOf("李老师"), names("persons?dept=${enc("教务处")}"))
        val filters = api("GET", "persons/filters")["data"].asJsonObject
        assertEquals("""{"depts":["初一","教务处"],"roles":["学生","教师"]}""", filters.toString())

        val rules = items("rules")
        assertEquals("教师禁止", rules[0]["title"].asString)  // deny rules first
        assertEquals("06:00", rules.first { it["title"].asString == "住宿生" }["time_begin"].asString)
        // The current approved leaves are 102's and 103's; all=true also lists 104's rejected one.
        assertEquals(setOf(102L, 103L), items("leaves").map { it["user_id"].asLong }.toSet())  // approved, current
        assertEquals(3, items("leaves?all=true").size)
        // The blacklist holds group 66 with one member, 105.
        assertEquals(1, items("blacklist").single()["affected_count"].asInt)
        assertEquals(listOf("钱七"), names("blacklist/66/members"))

        // A config update with null fields leaves those settings as they were, so the interval
        // stays 30 and the location 3.
        assertEquals(0, api("PUT", "config", """{"sync_interval_minutes":30}""")["code"].asInt)
        assertEquals(0, api("PUT", "config", """{"location_id":null,"sync_interval_minutes":null}""")["code"].asInt)
        val cfg = api("GET", "config")["data"].asJsonObject
        assertEquals(30, cfg["sync_interval_minutes"].asInt)
        assertEquals("3", cfg["location_id"].asString)
        assertEquals(deviceId.toString(), cfg["device_id"].asString)
        assertEquals(5, cfg["person_count"].asInt)
        waitFor { !api("GET", "dashboard")["data"].asJsonObject["is_syncing"].asBoolean }
    }

    @Test
    fun settingsScreenSavesConfigAndFetchesLocations() {
        // Pausing the choreographer ties frames to the looper clock, which idle() advances 20 ms
        // at a time.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateTo("qingzhou_settings")
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // click() presses the view, idles until an alert dialog shows, then dismisses it and
        // returns its message.
        fun click(id: Int): String {
            activity.findViewById<View>(id).performClick()
            waitFor { idle(); ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            return ShadowAlertDialog.getLatestAlertDialog().let { it.dismiss(); shadowOf(it).message.toString() }
        }
        waitFor { idle(); activity.findViewById<Spinner>(R.id.sp_location)?.count == 2 }  // the saved location, then the list
        assertEquals("第一中学", text(R.id.tv_school_name))
        assertEquals(deviceId.toString(), text(R.id.tv_device_id))
        assertEquals("已就绪", text(R.id.tv_status))
        assertEquals(cloudUrl, text(R.id.et_server_url))
        // Testing the connection and fetching locations each answer with a dialog; the second
        // reports the two locations of school 7.
        assertEquals("连接成功", click(R.id.btn_test_connection))
        assertEquals("获取到 2 个位置", click(R.id.btn_fetch_locations))

        // Choosing the second location, id 4, and a 45-minute interval, then saving, updates both
        // the connector and the cloud's device record.
        activity.findViewById<Spinner>(R.id.sp_location).setSelection(1)
        activity.findViewById<EditText>(R.id.et_sync_interval).setText("45")
        assertEquals("配置已保存", click(R.id.btn_save_config))
        assertEquals("4" to 45, bg { connector.locationId to connector.syncIntervalMinutes })
        assertEquals(4, cloud("GET", "/_admin/devices")!!.asJsonArray.map { it.asJsonObject }.first { it["id"].asLong == deviceId }["locationCodeId"].asInt)
        waitFor { !connector.getSyncEngine()!!.isSyncing() }
    }
}
