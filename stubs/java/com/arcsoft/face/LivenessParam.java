// Stand-in for the face SDK's liveness thresholds (com.arcsoft.face.LivenessParam; the SDK is
// served by no registry). The stand-in judges IR liveness only, against irThreshold (0..1).
package com.arcsoft.face;

public class LivenessParam {
    final float rgbThreshold;
    final float irThreshold;

    public LivenessParam(float rgbThreshold, float irThreshold) {
        this.rgbThreshold = rgbThreshold;
        this.irThreshold = irThreshold;
    }
}
