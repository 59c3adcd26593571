// Stand-in for the face SDK's comparison result (com.arcsoft.face.FaceSimilar; the SDK is served
// by no registry): the similarity 0..1 that FaceEngine.compareFaceFeature writes.
package com.arcsoft.face;

public class FaceSimilar {
    private float score;

    public FaceSimilar() {
    }

    public float getScore() {
        return score;
    }

    void setScore(float score) {
        this.score = score;
    }
}
