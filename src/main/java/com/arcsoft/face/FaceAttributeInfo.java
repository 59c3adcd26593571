/*
 * Holds one face attribute, the glasses value, which defaults to -1; the copy constructor copies
 * it and clone delegates to that constructor.
 */
package com.arcsoft.face;

public class FaceAttributeInfo {
    int wearGlasses = -1;

    public FaceAttributeInfo() {
    }

    public FaceAttributeInfo(FaceAttributeInfo obj) {
        // A null source gives the same -1 default as the no-argument constructor.
        if (obj == null) {
            this.wearGlasses = -1;
        } else {
            this.wearGlasses = obj.getWearGlasses();
        }
    }

    public int getWearGlasses() {
        return this.wearGlasses;
    }

    @Override
    public FaceAttributeInfo clone() {
        return new FaceAttributeInfo(this);
    }

    @Override
    public String toString() {
        return "FaceAttributeInfo{wearGlasses=" + this.wearGlasses + '}';
    }
}
