/*
 * Declares a contract that receives each Android Activity lifecycle callback and the low-memory
 * signal, reports whether it is loaded, and exposes calls that query, record, remove or clear
 * integer keys.
 */
package game.engine;

import android.app.Activity;

public interface AdUnit {
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onLowMemory();

    boolean isLoaded();

    boolean hasKey(int key);

    boolean isKeyPressed(int key);

    void onKeyDown(int key);

    void removeKey(int key);

    void clearAll();
}
