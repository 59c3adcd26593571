/*
 * Gives the camera a LifecycleOwner that is separate from any Activity. It starts CREATED and
 * moves between CREATED and RESUMED on request. Once DESTROYED, it ignores every further call, so
 * the owner cannot be revived.
 */
package com.dravadex.terminal.camera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * 相机专用生命周期，独立于 Activity；进入 DESTROYED 后不再改变状态。
 */
class CameraLifecycleOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    init {
        registry.currentState = Lifecycle.State.CREATED
    }

    override fun getLifecycle(): Lifecycle = registry

    fun markResumed() {
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        registry.currentState = Lifecycle.State.RESUMED
    }

    fun markCreated() {
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        registry.currentState = Lifecycle.State.CREATED
    }

    fun markDestroyed() {
        // Repeated calls are no-ops.
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        registry.currentState = Lifecycle.State.DESTROYED
    }
}
