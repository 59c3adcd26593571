/*
 * Reports five recognition outcomes, with similarity passed as an Int; every method except
 * onMatchDisplayOnly also receives the TrackedFace.
 */
package com.dravadex.terminal.faceengine

interface RecognitionCallback {
    fun onPersonRecognized(personId: String, similarity: Int, trackedFace: TrackedFace)
    /**
     * Unknown faces come with an Int face id instead of a person id.
     */
    fun onUnknownPersonDetected(faceId: Int, trackedFace: TrackedFace)
    fun onMatchDisplayOnly(personId: String, similarity: Int)
    fun onBlacklistDetected(personId: String, similarity: Int, trackedFace: TrackedFace)
    fun onLivenessFailed(personId: String, trackedFace: TrackedFace)
}
