// Stand-in for CameraX's Camera handle (no CameraX artifact is served): what bindToLifecycle returns.
package androidx.camera.core

/** Handle to a camera bound to a lifecycle; the app only keeps or ignores it. */
interface Camera
