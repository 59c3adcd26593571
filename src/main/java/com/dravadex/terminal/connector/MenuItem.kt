package com.dravadex.terminal.connector

/**
 * Menu item definition
 */
data class MenuItem(
    val pageId: String,
    val title: String,
    val icon: String,
    val order: Int
)
