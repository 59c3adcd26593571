// Stand-in for the face SDK's feature holder (com.arcsoft.face.FaceFeature; the SDK is served by
// no registry): the serialised feature bytes that FaceEngine writes and compares.
package com.arcsoft.face;

public class FaceFeature {
    private byte[] featureData;

    public FaceFeature() {
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
