/*
 * A Runnable whose run does nothing and whose constructor is empty.
 */
package app.game;

class FrameTask implements Runnable {
    FrameTask() {
    }

    @Override
    public void run() {
    }
}
