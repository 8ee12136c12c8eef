/*
 * Renders every frame as a solid clear of the color and depth buffers, in a color that starts as
 * (1, 0.8, 0) and is replaced through setClearColor.
 */
package game.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ClearRenderer implements GLSurfaceView.Renderer {

    private float clearRed = 1.0f;
    private float clearGreen = 0.8f;
    private float clearBlue = 0.0f;

    /**
     * GameSurfaceView calls this through queueEvent, so the fields are written on the render
     * thread that reads them in onDrawFrame.
     */
    public void setClearColor(float red, float green, float blue) {
        this.clearRed = red;
        this.clearGreen = green;
        this.clearBlue = blue;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(clearRed, clearGreen, clearBlue, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport is reset to the full surface on every size change.
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }
}
