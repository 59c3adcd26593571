package com.dravadex.terminal.hardware

/**
 * Minimal common interface for door control.
 */
interface DoorController {
    /**
     * Open the door with auto-close after the given delay.
     * @param delaySeconds seconds before auto-close
     */
    fun openDoor(delaySeconds: Int)

    /**
     * Set door open/closed state directly.
     * @param open true to open, false to close
     */
    fun setDoorOpen(open: Boolean)

    /** Returns true if the door is currently open. */
    fun isDoorOpen(): Boolean
}
