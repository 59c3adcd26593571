package com.dravadex.terminal.connector

/**
 * Connector menu info (returned by getActiveMenu)
 */
data class ConnectorMenu(
    val typeId: String,
    val displayName: String,
    val icon: String,
    val items: List<MenuItem>
)
