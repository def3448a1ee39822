/*
 * Receives the start point and the end of each camera focus pass.
 */
package com.app.skindiary.camera;

interface CameraFocusListener {
    void onFocusBegin(float x,float y);
    void onFocusEnd();
}
