/*
 * Connector settings; by default enabled is false and every string is empty.
 */
package com.dravadex.terminal.connector

data class ConnectorConfig(
    val enabled: Boolean = false,
    val serverUrl: String = "",
    val schoolId: String = "",
    val locationId: String = ""
)
