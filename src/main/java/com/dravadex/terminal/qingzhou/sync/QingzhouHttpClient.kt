/*
 * Wraps a cloud gateway's HTTP API for a terminal. Public methods build a path and body, then call
 * get, post, postForm or put, which all lead to request. request adds the mac query parameter
 * through buildUrl and a device-id header, sends the call with HttpURLConnection, and turns the
 * reply into a QingzhouResponse through parseResponse. Non-2xx statuses and exceptions come back
 * as non-success responses rather than being thrown, except in the two list lookups, which throw
 * and decode the data text with Gson. Image upload and download open their own connections, and
 * every call blocks until the reply is read or a timeout fires.
 */
package com.dravadex.terminal.qingzhou.sync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.dravadex.terminal.qingzhou.dto.FaceFeatureCache
import com.dravadex.terminal.qingzhou.dto.UserInfoCache
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Qingzhou HTTP API client.
 * All responses are wrapped in QingzhouResponse<T>.
 */
class QingzhouHttpClient(
    private val baseUrl: String = "http://api.gateway.example/api3",
    private val mac: String = "",
    private val deviceId: String = "",
) {
    companion object {
        private const val TAG = "QingzhouHttpClient"
        /**
         * Timeouts are in milliseconds: 10 s to connect and 30 s per read. They apply to request,
         * uploadImageTmp and downloadImage.
         */
        private const val CONNECT_TIMEOUT = 10_000
        private const val READ_TIMEOUT = 30_000
        /**
         * The TypeToken keeps the generic element type, so Gson builds UserInfoCache objects
         * instead of untyped maps.
         */
        private val USER_LIST_TYPE: Type = object : TypeToken<List<UserInfoCache>>() {}.type
        private val FACE_LIST_TYPE: Type = object : TypeToken<List<FaceFeatureCache>>() {}.type
    }

    private val gson = Gson()

    // ===== Public API Methods =====

    fun getDevice(): QingzhouResponse<String> {
        // The body is form-encoded as macAddress=<mac>. buildUrl also puts the same mac in the
        // query string.
        return postForm("/device/get_device_with_mac", mapOf("macAddress" to mac))
    }

    fun ping(): QingzhouResponse<String> {
        return get("/device/ping")
    }

    fun getSchoolInfo(schoolId: Int): QingzhouResponse<String> {
        return get("/org/$schoolId/info")
    }

    fun getUserInfos(schoolId: Int): QingzhouResponse<String> {
        // The empty string is still a non-null body, so request opens the output stream and sends
        // a zero-length POST.
        return post("/device/get/school/$schoolId/userInfos", "")
    }

    fun getFaceFeatures(schoolId: Int): QingzhouResponse<String> {
        // The path already contains "?", so buildUrl joins the mac with "&" instead of starting a
        // new query.
        return get("/face/get/school/$schoolId/UserFaceFeatures?returnFeature=false")
    }

    fun getAccessControlConfigs(schoolId: Int): QingzhouResponse<String> {
        return get("/config/list/school/$schoolId/AccessControlConfigs")
    }

    fun getLeaveInfos(schoolId: Int): QingzhouResponse<String> {
        return post("/leave/list/$schoolId/leaveBaseInfos/AfterNow", "")
    }

    fun getBlacklistGroupIds(schoolId: Int): QingzhouResponse<String> {
        return get("/config/list/school/$schoolId/AccessControlBlackGroupIds")
    }

    fun findUsersByIds(schoolId: Int, userIds: List<Long>): List<UserInfoCache> {
        // An empty id list returns at once, without a network call.
        if (userIds.isEmpty()) return emptyList()
        val url = "/device/gateWayFindUserBySchoolId/$schoolId"
        // The body is a bare JSON array, for example listOf(3L, 7L) becomes [3,7].
        val json = gson.toJson(userIds)
        val resp = post(url, json)
        if (!resp.isSuccess) {
            throw IllegalStateException("findUsersByIds failed: code=${resp.code} msg=${resp.msg}")
        }
        // parseResponse keeps a non-primitive data value as JSON text, so parseList can decode the
        // array directly.
        return parseList(resp.data, USER_LIST_TYPE)
    }

    fun getFaceFeaturesByUserIds(userIds: List<Long>): List<FaceFeatureCache> {
        if (userIds.isEmpty()) return emptyList()
        // Face API takes the raw id array as body
        val json = gson.toJson(userIds)
        val resp = post("/face/get/UserFaceFeatures?returnFeature=false", json)
        if (!resp.isSuccess) {
            throw IllegalStateException("getFaceFeaturesByUserIds failed: code=${resp.code} msg=${resp.msg}")
        }
        return parseList(resp.data, FACE_LIST_TYPE)
    }

    fun getLocations(schoolId: Int): QingzhouResponse<String> {
        return postForm("/device/get_locations", mapOf("schoolId" to schoolId.toString()))
    }

    /**
     * Upload an image file. Returns the temp URL or null on failure.
     * Uses multipart/form-data with field name "image".
     */
    fun uploadImageTmp(file: File): String? {
        if (!file.exists() || file.length() <= 0) {
            Log.w(TAG, "uploadImageTmp: file missing or empty: ${file.absolutePath}")
            return null
        }
        // The boundary string gets the current time in it, which varies it from call to call.
        val boundary = "----QzBoundary${System.currentTimeMillis()}"
        val url = buildUrl("/article/uploadimgTmp")
        Log.d(TAG, "POST multipart $url file=${file.name} size=${file.length()}")

        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                requestMethod = "POST"
                doInput = true
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            // The part is written as: an opening boundary line, headers, a blank line, the raw
            // file bytes, CRLF, and then the closing boundary with a trailing "--". use closes the
            // stream, which finishes the request body.
            DataOutputStream(conn.outputStream).use { out ->
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"${file.name}\"\r\n")
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                FileInputStream(file).use { fis ->
                    val buf = ByteArray(8192)
                    // The file is copied in 8 KB chunks, so it is never fully loaded into memory.
                    while (true) {
                        val n = fis.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                    }
                }
                out.writeBytes("\r\n")
                out.writeBytes("--$boundary--\r\n")
                out.flush()
            }
            val code = conn.responseCode
            // For a non-2xx code the body is read from the error stream, only so it can be logged.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                .bufferedReader().use { it.readText() }
            conn.disconnect()
            if (code !in 200..299) {
                Log.e(TAG, "uploadImageTmp HTTP $code: $body")
                return null
            }
            val parsed = parseResponse(body)
            // Besides a failed code or blank data, the literal text "null" is also rejected as
            // data.
            if (!parsed.isSuccess || parsed.data.isNullOrBlank() || parsed.data == "null") {
                Log.e(TAG, "uploadImageTmp failed: code=${parsed.code} msg=${parsed.msg}")
                return null
            }
            // The value is trimmed and one pair of surrounding quotes is removed, so "\"u/a.jpg\""
            // becomes u/a.jpg. Text without quotes is left as it is.
            val tmpUrl = parsed.data.trim().removeSurrounding("\"")
            Log.i(TAG, "uploadImageTmp ok: $tmpUrl")
            tmpUrl
        } catch (e: Exception) {
            Log.e(TAG, "uploadImageTmp failed", e)
            null
        }
    }

    /**
     * Report access records to the cloud via /device/report_record, sent as a JSON array
     * of record objects. Returns true when the response has code=200 (QingzhouResponse.isSuccess).
     */
    fun reportRecords(records: List<EntryRecordReq>): Boolean {
        // An empty list counts as success and sends nothing.
        if (records.isEmpty()) return true
        val arr = JsonArray()
        for (r in records) {
            val obj = JsonObject()
            obj.addProperty("userId", r.userId)
            obj.addProperty("deviceId", r.deviceId)
            // The same timestamp is sent under both ts and entryTime.
            obj.addProperty("ts", r.tsMillis)
            obj.addProperty("entryTime", r.tsMillis)
            obj.addProperty("msgId", r.msgId)
            // comment is left out of the JSON when it is null or blank.
            if (!r.comment.isNullOrBlank()) obj.addProperty("comment", r.comment)
            arr.add(obj)
        }
        val json = gson.toJson(arr)
        val resp = post("/device/report_record", json)
        if (!resp.isSuccess) {
            Log.e(TAG, "reportRecords failed: code=${resp.code} msg=${resp.msg}")
            return false
        }
        Log.i(TAG, "reportRecords ok: ${records.size} records")
        return true
    }

    fun downloadImage(imageUrl: String): Bitmap? {
        if (imageUrl.isBlank()) return null

        val fullUrl = if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            imageUrl
        } else {
            val staticBase = baseUrl.removeSuffix("/api3")
            "$staticBase$imageUrl"
        }
        // The mac is appended here the same way buildUrl does it. The URL that gets logged below
        // leaves the mac out.
        val withMac = if (fullUrl.contains("?")) "$fullUrl&mac=$mac" else "$fullUrl?mac=$mac"

        Log.d(TAG, "Downloading image: $fullUrl")

        return try {
            val url = URL(withMac)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.requestMethod = "GET"
            conn.setRequestProperty("device-id", "device@$deviceId")
            conn.doInput = true

            val code = conn.responseCode
            // Any non-2xx status gives null without reading the body.
            if (code !in 200..299) {
                Log.w(TAG, "Image download HTTP $code: $fullUrl")
                conn.disconnect()
                return null
            }

            val inputStream = conn.inputStream
            val bos = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // finally closes the stream and the connection even if reading fails partway.
            try {
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    bos.write(buffer, 0, bytesRead)
                }
            } finally {
                inputStream.close()
                conn.disconnect()
            }

            val imageData = bos.toByteArray()
            if (imageData.isEmpty()) {
                Log.w(TAG, "Downloaded empty image: $fullUrl")
                return null
            }

            // BitmapFactory returns null when the bytes can't be decoded as an image, so the
            // caller gets null in that case as well.
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        } catch (e: Exception) {
            Log.e(TAG, "Image download failed: $fullUrl", e)
            null
        }
    }

    // ===== Internal HTTP Methods =====

    private fun get(path: String): QingzhouResponse<String> {
        return request("GET", path, null, "application/json")
    }

    private fun post(path: String, body: String): QingzhouResponse<String> {
        return request("POST", path, body, "application/json")
    }

    private fun postForm(path: String, params: Map<String, String>): QingzhouResponse<String> {
        // Keys and values are URL-encoded as UTF-8 and joined with "&", so mapOf("schoolId" to
        // "12") becomes schoolId=12.
        val formBody = params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        return request("POST", path, formBody, "application/x-www-form-urlencoded")
    }

    private fun put(path: String, body: String): QingzhouResponse<String> {
        return request("PUT", path, body, "application/json")
    }

    /** Save device record with fields to cloud, wrapped as "deviceDo". */
    fun saveDevice(schoolId: Int, deviceData: JsonObject): QingzhouResponse<String> {
        // The cloud expects the device fields nested one level down, as {"deviceDo": {...}}.
        val wrapper = JsonObject().apply { add("deviceDo", deviceData) }
        return put("/device/$schoolId/save", gson.toJson(wrapper))
    }

    private fun request(method: String, path: String, body: String?,
                        contentType: String): QingzhouResponse<String> {
        val url = buildUrl(path)
        Log.d(TAG, "$method $url")

        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.requestMethod = method
            conn.setRequestProperty("Content-Type", contentType)
            conn.setRequestProperty("device-id", "device@$deviceId")
            conn.doInput = true

            // body is null only for GET. Any non-null body, even an empty one, turns on output and
            // writes UTF-8 text.
            if (body != null) {
                conn.doOutput = true
                val writer = OutputStreamWriter(conn.outputStream, "UTF-8")
                writer.write(body)
                writer.flush()
                // The writer is closed before responseCode is read, because reading the code is
                // what sends the request and waits for the reply.
                writer.close()
            }

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // The error stream can be null, for example when there is no error body. In that case
            // the response body becomes "".
            val responseBody = stream?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()

            if (code !in 200..299) {
                Log.e(TAG, "HTTP $code: $responseBody")
                // For HTTP errors the status code itself becomes the response code and data is
                // null. The server's body is only logged.
                return QingzhouResponse(code, "HTTP error", null)
            }

            parseResponse(responseBody)
        } catch (e: Exception) {
            Log.e(TAG, "Request failed: $method $url", e)
            // -1 marks a connection or I/O failure. It is the same code parseResponse uses for
            // unparsable bodies, so callers can't tell the two apart by code alone.
            QingzhouResponse(-1, e.message ?: "Network error", null)
        }
    }

    /**
     * buildUrl appends the device mac to every path. "/a" becomes base + "/a?mac=M", and "/a?x=1"
     * becomes base + "/a?x=1&mac=M".
     */
    private fun buildUrl(path: String): String {
        val sb = StringBuilder(baseUrl)
        sb.append(path)
        if (path.contains("?")) {
            sb.append("&mac=").append(mac)
        } else {
            sb.append("?mac=").append(mac)
        }
        return sb.toString()
    }

    private fun parseResponse(responseBody: String): QingzhouResponse<String> {
        return try {
            // The body must be a JSON object. Anything else, such as an array or plain text,
            // throws and falls into the catch below as a parse error with code -1.
            val json = JsonParser.parseString(responseBody).asJsonObject
            // A missing code becomes -1, so the response is never treated as a success. A missing
            // or JSON-null msg becomes "".
            val code = json.get("code")?.asInt ?: -1
            val msg = json.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: ""
            val dataElem = json.get("data")
            // data follows three rules. A primitive becomes its plain string, so "abc" loses its
            // quotes and 5 becomes "5". An object or array becomes JSON text. An absent or
            // JSON-null value becomes null.
            val data = if (dataElem == null || dataElem.isJsonNull) null
                       else if (dataElem.isJsonPrimitive) dataElem.asString
                       else dataElem.toString()
            QingzhouResponse(code, msg, data)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse response: $responseBody", e)
            QingzhouResponse(-1, "Parse error: ${e.message}", null)
        }
    }

    private fun <T> parseList(data: String?, type: Type): List<T> {
        // Null, blank or the literal "null" gives an empty list. Malformed JSON is logged, with
        // only its first 200 characters, and then rethrown to the caller.
        if (data.isNullOrBlank() || data == "null") return emptyList()
        return try {
            gson.fromJson<List<T>>(data, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse list: ${data.take(200)}", e)
            throw e
        }
    }
}
