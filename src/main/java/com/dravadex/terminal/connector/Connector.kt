/*
 * Contract for a pluggable access connector that is configured, started and stopped with an
 * Android Context, adds NanoHTTPD routes and menu items, and decides access for each event.
 */
package com.dravadex.terminal.connector

import android.content.Context
import fi.iki.elonen.NanoHTTPD

interface Connector {
    fun getTypeId(): String
    fun getDisplayName(): String
    fun getIcon(): String
    fun getDescription(): String
    fun configure(config: ConnectorConfig)
    fun isReady(): Boolean
    fun getMenuItems(): List<MenuItem>
    fun registerHttpRoutes(server: NanoHTTPD)
    fun onStart(context: Context)
    fun onStop()

    fun evaluateAccess(event: AccessEvent): AccessDecision

    /** 默认空实现 */
    fun onDoorOpened(event: AccessEvent) {}
}
