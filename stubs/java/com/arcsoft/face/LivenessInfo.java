// Stand-in for the face SDK's liveness result (com.arcsoft.face.LivenessInfo; the SDK is served
// by no registry): one judgement per face from FaceEngine.getIrLiveness.
package com.arcsoft.face;

public class LivenessInfo {
    public static final int UNKNOWN = -1;
    public static final int NOT_ALIVE = 0;
    public static final int ALIVE = 1;

    private final int liveness;

    LivenessInfo(int liveness) {
        this.liveness = liveness;
    }

    public int getLiveness() {
        return liveness;
    }
}
