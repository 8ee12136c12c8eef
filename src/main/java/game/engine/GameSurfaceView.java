/*
 * Hosts a GL surface drawn by a ClearRenderer and turns each touch position into that renderer's
 * clear color.
 */
package game.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class GameSurfaceView extends GLSurfaceView {

    ClearRenderer renderer = new ClearRenderer();

    public GameSurfaceView(Context context) {
        super(context);
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Coordinates are scaled by the view size: a touch at (540, 480) in a 1080x1920 view gives
        // red 0.5 and green 0.25.
        final float x = event.getX() / getWidth();
        final float y = event.getY() / getHeight();
        // Queued so the color change runs on the render thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setClearColor(x, y, 1.0f);
            }
        });
        return true;
    }

}
