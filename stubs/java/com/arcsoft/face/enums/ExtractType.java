// Stand-in for the face SDK's extraction kinds (com.arcsoft.face.enums.ExtractType; the SDK is
// served by no registry): enrolment from a still picture, or recognition from a video frame.
package com.arcsoft.face.enums;

public enum ExtractType {
    REGISTER,
    RECOGNIZE
}
