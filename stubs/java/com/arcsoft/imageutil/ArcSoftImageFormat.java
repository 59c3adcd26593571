// Stand-in for the face SDK's image-format names (com.arcsoft.imageutil.ArcSoftImageFormat; the
// SDK is served by no registry).
package com.arcsoft.imageutil;

public enum ArcSoftImageFormat {
    /** Full Y plane, then V,U pairs for each 2x2 block. */
    NV21,
    /** Three bytes a pixel: blue, green, red. */
    BGR24
}
