// Stand-in for the face SDK's detected-face record (com.arcsoft.face.FaceInfo; the SDK is served
// by no registry): the face box in image pixels and its orientation.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    /** Orientation of an upright face; the stand-in finds faces without judging their turn. */
    public static final int ORIENT_UP = 0;

    private final Rect rect;
    private final int orient;

    public FaceInfo(Rect rect, int orient) {
        this.rect = new Rect(rect);
        this.orient = orient;
    }

    public Rect getRect() {
        return rect;
    }

    public int getOrient() {
        return orient;
    }

    @Override
    public String toString() {
        return "FaceInfo{rect=" + rect + ", orient=" + orient + "}";
    }
}
