// Stand-in for androidx.camera:camera-core (not served by the registry): what a camera binds.
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {
    }
}
