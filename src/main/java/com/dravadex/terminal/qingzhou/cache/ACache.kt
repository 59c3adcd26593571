/*
 * Stores string values as one file per key in a named subdirectory of the app cache dir, with the
 * key used directly as the file name. Reads return null on any failure, writes recreate the
 * directory first, and clear deletes the files but keeps the directory.
 */
package com.dravadex.terminal.qingzhou.cache

import android.content.Context
import java.io.File

/**
 * 轻量磁盘缓存：每个 key 一个文本文件，位于 cacheDir/<name>/ 下。
 */
class ACache private constructor(private val dir: File) {

    companion object {
        fun get(context: Context, name: String): ACache = ACache(File(context.cacheDir, name))
    }

    /** 不存在或读取失败时返回 null */
    fun getAsString(key: String): String? {
        val f = File(dir, key)
        return if (f.isFile) runCatching { f.readText() }.getOrNull() else null
    }

    fun put(key: String, value: String) {
        // 目录可能已被外部整体清空，写入前重建
        dir.mkdirs()
        File(dir, key).writeText(value)
    }

    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
