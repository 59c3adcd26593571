/*
 * Builds an frpc TOML configuration from platform JSON, writes it under filesDir and starts
 * FrpService as a foreground service. It then polls FrpService.isRunning to report whether the
 * process came up. parseStartParams produces the StartParams that start needs. start and stop each
 * block the calling thread for up to about 5 s while polling.
 */
package com.dravadex.terminal.qingzhou.frp

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File

/**
 * 按平台下发的 frp 配置启动 / 停止 FrpService（frpc 进程）。
 *
 * frpc 可执行文件取 nativeLibraryDir/libfrpc.so（随 APK 打包），其次 filesDir/frp/frpc；
 * 配置写入 filesDir/frp/frpc.toml。
 */
object FrpManager {
    private const val TAG = "FrpManager"

    /** 轮询服务状态：最多 50 × 100 ms */
    private const val WAIT_STEPS = 50
    private const val WAIT_STEP_MS = 100L

    /** frpc 配置全文 */
    data class StartParams(val config: String)

    val isRunning: Boolean
        get() = FrpService.isRunning

    /**
     * data 为 JSON 对象：serverAddr(server_addr)、serverPort(server_port，默认 7000)、token，
     * proxies 数组（每项原样写为一个 [[proxies]]），或单个代理 remotePort + localPort(默认 8080)；
     * 也可以直接是一份 frpc 配置文本。没有服务器地址时返回 null。
     */
    fun parseStartParams(data: String): StartParams? {
        val text = data.trim()
        val obj = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: return if (text.contains("serverAddr") || text.contains("server_addr")) StartParams(text) else null
        val addr = str(obj, "serverAddr", "server_addr")?.takeIf { it.isNotBlank() } ?: return null
        val port = str(obj, "serverPort", "server_port")?.toIntOrNull() ?: 7000
        // Wrapping the address in JsonPrimitive writes it as a quoted, escaped string literal.
        val sb = StringBuilder("serverAddr = ${JsonPrimitive(addr)}\n")
        sb.append("serverPort = $port\n")
        str(obj, "token")?.let { sb.append("auth.token = ${JsonPrimitive(it)}\n") }
        // A proxies array takes precedence over remotePort, and non-object entries in it are
        // dropped. With neither present, the config has no proxy sections.
        val proxies = obj.get("proxies")?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }
            ?: listOfNotNull(str(obj, "remotePort", "remote_port")?.toIntOrNull()?.let { rp ->
                JsonObject().apply {
                    addProperty("name", "tcp_$rp")
                    addProperty("type", "tcp")
                    addProperty("localIP", "127.0.0.1")
                    addProperty("localPort", str(obj, "localPort", "local_port")?.toIntOrNull() ?: 8080)
                    addProperty("remotePort", rp)
                }
            })
        for (p in proxies) {
            sb.append("\n[[proxies]]\n")
            for ((k, v) in p.asJsonObject.entrySet()) sb.append("$k = ${toml(v)}\n")
        }
        return StartParams(sb.toString())
    }

    fun start(context: Context, params: StartParams): Boolean {
        val exe = listOfNotNull(
            context.applicationInfo.nativeLibraryDir?.let { File(it, "libfrpc.so") },
            File(context.filesDir, "frp/frpc")
        ).firstOrNull { it.isFile && it.canExecute() }
        if (exe == null) {
            Log.e(TAG, "frpc executable not found")
            return false
        }
        val conf = File(File(context.filesDir, "frp").apply { mkdirs() }, "frpc.toml")
        // Overwrites any previous config before the service is started with its path.
        conf.writeText(params.config)
        val intent = Intent(context, FrpService::class.java)
            .putExtra(FrpService.EXTRA_EXECUTABLE, exe.absolutePath)
            .putExtra(FrpService.EXTRA_CONFIG_PATH, conf.absolutePath)
        ContextCompat.startForegroundService(context, intent)
        val ok = waitUntil(true)
        Log.i(TAG, "frp start exe=${exe.absolutePath} running=$ok")
        return ok
    }

    /** 停止服务并等待 frpc 进程退出，返回时 isRunning 已反映结果 */
    fun stop(context: Context) {
        context.stopService(Intent(context, FrpService::class.java))
        waitUntil(false)
        Log.i(TAG, "frp stop running=$isRunning")
    }

    private fun waitUntil(running: Boolean): Boolean {
        repeat(WAIT_STEPS) {
            // Returns as soon as the state matches; after 50 checks it returns whatever isRunning
            // is at that point.
            if (isRunning == running) return running
            Thread.sleep(WAIT_STEP_MS)
        }
        return isRunning
    }

    private fun str(obj: JsonObject, vararg keys: String): String? = keys.firstNotNullOfOrNull { k ->
        obj.get(k)?.takeIf { it.isJsonPrimitive }?.asString
    }

    /** JSON 值写成 TOML：基本值与数组同形，对象写成内联表 */
    private fun toml(v: JsonElement): String =
        if (v.isJsonObject) v.asJsonObject.entrySet().joinToString(", ", "{ ", " }") { "${it.key} = ${toml(it.value)}" }
        else v.toString()
}
