// Stand-in for the face SDK's activation-file record (com.arcsoft.face.ActiveFileInfo; the SDK is
// served by no registry), filled by FaceEngine.getActiveFileInfo.
package com.arcsoft.face;

public class ActiveFileInfo {
    public ActiveFileInfo() {
    }
}
