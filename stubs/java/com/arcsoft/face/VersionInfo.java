// Stand-in for the face SDK's version record (com.arcsoft.face.VersionInfo; the SDK is served by
// no registry), filled by FaceEngine.getVersion.
package com.arcsoft.face;

public class VersionInfo {
    private String version;

    public VersionInfo() {
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }
}
