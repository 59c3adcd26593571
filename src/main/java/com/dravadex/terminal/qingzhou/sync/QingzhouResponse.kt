/*
 * Wraps a server reply's code, message and optional data; only code 200 counts as success.
 */
package com.dravadex.terminal.qingzhou.sync

data class QingzhouResponse<T>(
    val code: Int,
    val msg: String,
    val data: T?
) {
    val isSuccess: Boolean get() = code == 200
}
