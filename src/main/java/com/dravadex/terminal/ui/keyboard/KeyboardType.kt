/*
 * Selects the key layout CustomKeyboardView builds: digits with a dot, or letters.
 */
package com.dravadex.terminal.ui.keyboard

enum class KeyboardType {
    IP_ADDRESS,
    ALPHANUMERIC
}
