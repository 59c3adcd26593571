package com.dravadex.terminal.faceengine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log

import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.webadmin.ConfigHelper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File

/**
 * Test Overlay Injector — 测试人脸叠加注入器
 *
 * 用于测试场景：在摄像头采集的 NV21 帧上叠加指定人脸图像。
 *
 * 性能优化：
 * 1. Bitmap→NV21 转换缓存到内存（Map<overlayId, CachedFaceNv21>）
 * 2. 配置仅变更时重新加载
 * 3. 支持 duration_ms 自动过期清理
 * 4. 单个 overlay 失败不影响其他 overlay
 * 5. 支持 image_path 直接指定图片文件（优先于 person_id）
 *
 * 数据流：
 * 1. 通过 ConfigHelper 读取测试配置（overlay_id, person_id 或 image_path, x, y, duration_ms）
 * 2. 读取 person 照片或 image_path 图片文件，转为旋转后的 NV21 并缓存
 * 3. 每帧将缓存的人脸图像数据叠加到采集帧上
 */
object TestOverlayInjector {

    private const val TAG = "TestOverlayInjector"

    /**
     * Frames are assumed to be exactly 640x480 NV21, so the buffer must hold at least Y_SIZE * 3 /
     * 2 = 460800 bytes.
     */
    private const val FRAME_WIDTH = 640
    private const val FRAME_HEIGHT = 480
    private const val Y_SIZE = FRAME_WIDTH * FRAME_HEIGHT  // 307200
    // UV 平面起始于 Y 平面之后

    /** 缓存的已处理叠加配置（坐标与尺寸） */
    internal data class CachedOverlay(
        val overlayId: String,
        val personId: String,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val expireTimeMs: Long  // 0 表示永不过期
    )

    /** 按 overlay_id 缓存转换后的人脸 NV21 数据 */
    private data class CachedFaceNv21(
        val width: Int,
        val height: Int,
        val yPlane: ByteArray,
        val uvPlane: ByteArray  // NV21: VU交替
    )

    private val gson = Gson()

    /** 已加载并转换好的 overlay 列表 */
    private val activeOverlays = mutableListOf<CachedOverlay>()
    /** overlay_id → 缓存的人脸 NV21 数据 */
    private val faceNv21Cache = mutableMapOf<String, CachedFaceNv21>()

    /** 上一次的配置 JSON（用于检测变更） */
    private var lastConfigJson: String = ""
    /** 上一个 enabled 状态 */
    private var lastEnabled: Boolean = false

    /**
     * 如果测试叠加已启用，对 NV21 帧叠加人脸图像。
     * 性能优化：仅在配置变化时重新加载 + Bitmap→NV21 只做一次 + 每帧只做 memcpy。
     *
     * @param nv21 原始 NV21 帧
     * @param db AppDatabase 实例用于查询人员照片
     * @param configHelper ConfigHelper 实例
     * @return 叠加的 overlay 数量，0 表示未叠加
     */
    fun injectIfEnabled(nv21: Nv21Frame, db: AppDatabase, configHelper: ConfigHelper): Int {
        val enabled = configHelper.getBool("test.overlay.enabled", false)
        if (!enabled) {
            // 禁用时清理缓存
            if (lastEnabled) {
                // Resetting lastConfigJson makes re-enabling reload even an unchanged config.
                clearCache()
            }
            lastEnabled = false
            return 0
        }
        lastEnabled = true

        val configsJson = configHelper.getString("test.overlay.configs", "[]")

        // 仅在配置变化时重新加载
        if (configsJson != lastConfigJson) {
            reloadConfigs(configsJson, db)
            lastConfigJson = configsJson
        }

        // 检查过期 overlay
        val now = System.currentTimeMillis()
        // An expireTimeMs of 0 never expires.
        val expired = activeOverlays.filter { it.expireTimeMs > 0 && now >= it.expireTimeMs }
        if (expired.isNotEmpty()) {
            activeOverlays.removeAll(expired.toSet())
            expired.forEach { faceNv21Cache.remove(it.overlayId) }
            // 回写到 ConfigHelper，持久化移除
            persistConfigs(configHelper, expired.map { it.overlayId })
            Log.i(TAG, "Expired overlays removed: ${expired.map { it.overlayId }}")
        }

        // 使用缓存的 overlay 列表，每帧只做 memcpy
        if (activeOverlays.isEmpty()) return 0

        var composited = 0
        for (overlay in activeOverlays) {
            // Returns the number of faces actually drawn.
            val face = faceNv21Cache[overlay.overlayId] ?: continue
            compositeToNv21(nv21.data, face, overlay.x, overlay.y)
            composited++
        }

        return composited
    }

    /**
     * 删除指定叠加层。
     */
    fun removeOverlay(overlayId: String, configHelper: ConfigHelper) {
        activeOverlays.removeAll { it.overlayId == overlayId }
        faceNv21Cache.remove(overlayId)
        persistConfigs(configHelper, listOf(overlayId))
        Log.i(TAG, "Overlay removed: $overlayId")
    }

    /**
     * 清除全部叠加层。
     */
    fun removeAllOverlays(configHelper: ConfigHelper) {
        activeOverlays.clear()
        faceNv21Cache.clear()
        persistConfigs(configHelper)
        Log.i(TAG, "All overlays removed")
    }

    /**
     * 获取当前已加载的叠加层信息（不含 NV21 数据）。
     */
    fun getCachedOverlayInfos(): List<OverlayInfo> {
        return activeOverlays.map {
            OverlayInfo(
                overlayId = it.overlayId,
                personId = it.personId,
                x = it.x,
                y = it.y,
                width = it.width,
                height = it.height
            )
        }
    }

    /**
     * 从 JSON 配置重新加载 overlay 列表（仅在配置变更时调用）。
     */
    private fun reloadConfigs(configsJson: String, db: AppDatabase) {
        activeOverlays.clear()
        // Both caches are cleared first, so a blank or "[]" config removes every overlay.
        faceNv21Cache.clear()

        if (configsJson.isBlank() || configsJson == "[]") return

        try {
            val array = gson.fromJson(configsJson, JsonArray::class.java) ?: return
            // A malformed entry is skipped on its own, so the entries after it still load.
            for (elem in array) try {
                val obj = elem.asJsonObject ?: continue
                // Entries without overlay_id are skipped. A repeated overlay_id keeps both list
                // entries, but both draw the face loaded last.
                val overlayId = obj.get("overlay_id")?.asString ?: continue
                val personId = obj.get("person_id")?.asString ?: ""
                val imagePath = obj.get("image_path")?.asString
                val targetX = obj.get("x")?.asInt ?: 0
                val targetY = obj.get("y")?.asInt ?: 0
                val targetW = obj.get("width")?.asInt ?: 100
                val targetH = obj.get("height")?.asInt ?: 100
                val durationMs = obj.get("duration_ms")?.asLong ?: 0L  // 0=永久

                // 计算过期时间
                val expireTime = if (durationMs > 0) System.currentTimeMillis() + durationMs else 0L

                // 按优先级加载：image_path > person_id
                val faceNv21: CachedFaceNv21? = when {
                    !imagePath.isNullOrBlank() -> loadFaceNv21FromPath(imagePath, targetW, targetH)
                    personId.isNotBlank() -> loadFaceNv21(db, personId, targetW, targetH)
                    else -> null
                }

                if (faceNv21 == null) {
                    Log.w(TAG, "Cannot load overlay $overlayId (person_id=$personId image_path=$imagePath)")
                    continue
                }

                // 居中偏移
                val offsetX = (targetW - faceNv21.width) / 2
                val offsetY = (targetH - faceNv21.height) / 2
                val finalX = targetX + offsetX
                val finalY = targetY + offsetY

                // 存入缓存
                faceNv21Cache[overlayId] = faceNv21
                activeOverlays.add(
                    CachedOverlay(overlayId, personId.ifBlank { "raw" }, finalX, finalY,
                        faceNv21.width, faceNv21.height, expireTime)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Skipping malformed overlay config: $elem", e)
            }
            Log.i(TAG, "Reloaded ${activeOverlays.size} overlays")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse overlay configs", e)
        }
    }

    /**
     * 清理所有缓存。
     */
    private fun clearCache() {
        activeOverlays.clear()
        faceNv21Cache.clear()
        lastConfigJson = ""
    }

    /**
     * 将当前缓存的 overlay 列表回写到 ConfigHelper。
     * 同时保留 image_path 字段（如果有），防止 image_path 丢失。
     * Stored entries that are not loaded in memory (feature off, config not loaded yet, or image
     * failed to load) are kept as stored, unless their id is in removedIds. removedIds null means
     * every overlay is removed.
     */
    private fun persistConfigs(configHelper: ConfigHelper, removedIds: Collection<String>? = null) {
        if (activeOverlays.isEmpty() && removedIds == null) {
            configHelper.set("test.overlay.configs", "[]",
                "test_overlay", "Test overlay configs")
            lastConfigJson = "[]"
            return
        }

        // 从原始配置中提取 image_path 映射，防止丢失
        val imagePathMap = mutableMapOf<String, String>()
        val jsonArray = JsonArray()
        try {
            // The stored config is read before this write replaces it. CachedOverlay keeps no
            // image_path, so the paths are recovered from here.
            // 变更前保存的原始配置
            val currentJson = configHelper.getString("test.overlay.configs", "[]")
            if (!currentJson.isBlank() && currentJson != "[]") {
                val currentArr = gson.fromJson(currentJson, JsonArray::class.java)
                if (currentArr != null) {
                    for (elem in currentArr) {
                        val obj = elem.asJsonObject ?: continue
                        val id = obj.get("overlay_id")?.asString ?: continue
                        val path = obj.get("image_path")?.asString
                        if (!path.isNullOrBlank()) {
                            imagePathMap[id] = path
                        }
                        if (id !in removedIds.orEmpty() &&
                            activeOverlays.none { it.overlayId == id }) {
                            jsonArray.add(obj)
                        }
                    }
                }
            }
        } catch (_: Exception) { }

        for (overlay in activeOverlays) {
            val obj = JsonObject()
            obj.addProperty("overlay_id", overlay.overlayId)
            // "raw" marks an overlay loaded from image_path alone, so it is not written back as a
            // person_id.
            if (overlay.personId.isNotBlank() && overlay.personId != "raw") {
                obj.addProperty("person_id", overlay.personId)
            }
            // 恢复 image_path
            imagePathMap[overlay.overlayId]?.let { path ->
                obj.addProperty("image_path", path)
            }
            obj.addProperty("x", overlay.x)
            obj.addProperty("y", overlay.y)
            obj.addProperty("width", overlay.width)
            obj.addProperty("height", overlay.height)
            // 持久化时计算剩余时间
            if (overlay.expireTimeMs > 0) {
                val remaining = overlay.expireTimeMs - System.currentTimeMillis()
                obj.addProperty("duration_ms", maxOf(0L, remaining))
            }
            jsonArray.add(obj)
        }
        val json = gson.toJson(jsonArray)
        configHelper.set("test.overlay.configs", json, "test_overlay", "Test overlay configs")
        // Matching lastConfigJson to what was just stored stops the next frame from seeing a
        // change and reloading. A reload would rebuild every face and restart every expiry timer,
        // as long as the stored string reads back unchanged. While the feature is off nothing is
        // loaded, so lastConfigJson is left for the first enabled frame to load the stored config.
        if (lastEnabled) lastConfigJson = json
    }

    /**
     * 从人员照片加载人脸图像，转为 NV21 并缩放到目标尺寸。
     */
    private fun loadFaceNv21(
        db: AppDatabase, personId: String, targetW: Int, targetH: Int
    ): CachedFaceNv21? {
        val person = db.personDao().getByPersonId(personId) ?: return null
        val photoPath = person.photoPath
        if (photoPath.isNullOrBlank()) return null

        return loadFaceNv21FromPath(photoPath, targetW, targetH)
    }

    /**
     * 从文件路径加载人脸图像，转为 NV21 并缩放到目标尺寸。
     */
    private fun loadFaceNv21FromPath(photoPath: String, targetW: Int, targetH: Int): CachedFaceNv21? {
        val photoFile = File(photoPath)
        if (!photoFile.exists()) {
            Log.w(TAG, "Photo file missing: $photoPath")
            return null
        }

        val bitmap = try {
            BitmapFactory.decodeFile(photoPath)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode photo: $photoPath", e)
            return null
        } ?: return null

        // 顺时针旋转90°
        val matrix = Matrix()
        // Rotating by 90 swaps width and height before scaling.
        matrix.postRotate(90f)
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may return the same object when nothing changes, so the source is recycled
        // only when a new bitmap was made.
        if (rotatedBitmap !== bitmap) bitmap.recycle()

        // 等比缩放
        val scale = minOf(targetW.toFloat() / rotatedBitmap.width, targetH.toFloat() / rotatedBitmap.height)
        val scaledW = (rotatedBitmap.width * scale).toInt().coerceAtLeast(1)
        val scaledH = (rotatedBitmap.height * scale).toInt().coerceAtLeast(1)
        val scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, scaledW, scaledH, true)
        if (scaledBitmap !== rotatedBitmap) rotatedBitmap.recycle()

        // Bitmap → 紧凑 NV21
        val pixels = IntArray(scaledW * scaledH)
        scaledBitmap.getPixels(pixels, 0, scaledW, 0, 0, scaledW, scaledH)
        scaledBitmap.recycle()

        val y = ByteArray(scaledW * scaledH)
        val uv = ByteArray(scaledW * scaledH / 2)
        for (row in 0 until scaledH) {
            for (col in 0 until scaledW) {
                val idx = row * scaledW + col
                val r = (pixels[idx] shr 16) and 0xFF
                val g = (pixels[idx] shr 8) and 0xFF
                val b = pixels[idx] and 0xFF
                // These are the BT.601 integer studio-range formulas. The clamp keeps results
                // inside 0..255 before the byte cast.
                y[idx] = clampToByte((66 * r + 129 * g + 25 * b) / 256 + 16)
                if (row % 2 == 0 && col % 2 == 0) {
                    // The chroma rows use a stride of scaledW bytes holding V,U pairs. There is
                    // one pair per 2x2 block, taken from its top-left pixel with no averaging. For
                    // example, width 100, row 4, col 6 gives 2*100 + 3*2 = 206.
                    val uvIdx = (row / 2) * (scaledW) + (col / 2) * 2
                    if (uvIdx + 1 < uv.size) {
                        // NV21 stores V before U in each pair.
                        uv[uvIdx] = clampToByte((112 * r - 94 * g - 18 * b) / 256 + 128)
                        uv[uvIdx + 1] = clampToByte((-38 * r - 74 * g + 112 * b) / 256 + 128)
                    }
                }
            }
        }

        return CachedFaceNv21(scaledW, scaledH, y, uv)
    }

    /**
     * 将缓存的人脸 NV21 数据叠加到 YUV420 帧（仅 array copy，无像素转换开销）。
     */
    private fun compositeToNv21(
        frameData: ByteArray, face: CachedFaceNv21, dstX: Int, dstY: Int
    ) {
        val srcW = face.width
        val srcH = face.height
        val dstW = FRAME_WIDTH
        val dstH = FRAME_HEIGHT

        // === Y 平面 ===
        // 剪裁区域（负坐标时跳过源图像左/上方超出部分）
        val srcOffsetX = maxOf(0, -dstX)
        val srcOffsetY = maxOf(0, -dstY)
        val actualDstX = maxOf(0, dstX)
        val actualDstY = maxOf(0, dstY)

        // Overlays past the frame edges are clipped. For example, dstX -10 with width 100 skips 10
        // source columns and copies 90, and dstX 600 copies only 40.
        val copyW = minOf(srcW - srcOffsetX, dstW - actualDstX)
        val copyH = minOf(srcH - srcOffsetY, dstH - actualDstY)
        if (copyW <= 0 || copyH <= 0) return

        for (row in 0 until copyH) {
            val srcRow = srcOffsetY + row
            val dstRow = actualDstY + row
            val srcOff = srcRow * srcW + srcOffsetX
            val dstOff = dstRow * dstW + actualDstX
            System.arraycopy(face.yPlane, srcOff, frameData, dstOff, copyW)
        }

        // === UV 平面 ===
        // UV 尺寸为 Y 的一半，VU 交替存储
        val uvCopyW = (copyW / 2) * 2  // 确保偶数对齐（VU 成对）
        val uvCopyH = copyH / 2
        val uvSrcOffsetX = srcOffsetX / 2
        val uvSrcOffsetY = srcOffsetY / 2
        // The destination column is rounded down to even so each copy starts on a V byte, not in
        // the middle of a pair.
        val uvActualDstX = (actualDstX / 2) * 2
        val uvActualDstY = actualDstY / 2

        if (uvCopyW <= 0 || uvCopyH <= 0) return

        for (row in 0 until uvCopyH) {
            val srcRow = uvSrcOffsetY + row
            val dstRow = uvActualDstY + row
            val srcOff = srcRow * (srcW) + (uvSrcOffsetX * 2)
            // The chroma plane begins right after the Y_SIZE luma bytes and has the same 640-byte
            // row stride.
            val dstOff = Y_SIZE + dstRow * (dstW) + uvActualDstX
            System.arraycopy(face.uvPlane, srcOff, frameData, dstOff, uvCopyW)
        }
    }

    private fun clampToByte(value: Int): Byte {
        return value.coerceIn(0, 255).toByte()
    }
}
