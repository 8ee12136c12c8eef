/*
 * Bridges Android UI work and the game engine: it turns key and touch input into game-loop calls
 * and builds the game's dialogs on the UI thread. Code elsewhere posts messages to messageHandler.
 * arg1 selects an action, and code 1000 carries a DialogRequest whose type picks one of seven
 * dialog layouts. Each dialog button reports back to the game loop through postText or another
 * GameState call. Every dialog and the back-key flow share GameState.buyDialogShown: it is set
 * when a dialog opens and cleared by its buttons, and while it is set, touches are dropped and a
 * back key only clears it. Rendering starts in order: createSceneRenderer or startGameLoop must
 * fill GameState.renderer before surfaceCreated calls attachRenderers.
 */
package game.engine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.game.GameState;
import app.game.LocaleStrings;
import app.game.MenuLevel;
import app.game.StringTable;
import smpxg.egggzlite.R;

public class GameSurfaceView2 extends GLSurfaceView implements SurfaceHolder.Callback {

    public static int baseWidth = 320;
    /**
     * Created once in the constructor and not reassigned here, yet most methods still null-check
     * it before use.
     */
    private GameLoop gameLoop = null;
    private SurfaceHolder holder = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, so
     * handleMessage runs there; that is why threads other than the UI thread can request dialogs
     * and progress popups by posting messages.
     */
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Sets userExit before saveGame so the saved state records the exit, and pauses before
            // saving so the snapshot is taken from a stopped game; the flag is cleared before
            // exitGame tears things down.
            if (message.arg1 == 2000) {
                GameState.saveData.getSaveData().userExit = true;
                GameState.pauseGame();
                GameState.saveData.saveGame();
                GameState.buyDialogShown = false;
                GameState.exitGame();
            }

            if (message.arg1 == 5000) {
                GameState.onIdle();
            }

            // Dismisses and forgets the progress popup; a second 3000 with none showing does
            // nothing.
            if (message.arg1 == 3000) {
                if (GameState.progressDialog != null) {
                    GameState.progressDialog.dismiss();
                    GameState.progressDialog = null;
                }
            }

            // Opens a non-cancelable progress popup only when none is showing and an activity
            // exists, so repeated 4000 messages never stack popups; string 184 comes from
            // GameState.strings.
            if ((message.arg1 == 4000) && (GameState.progressDialog == null)) {
                if (GameState.mainActivity != null) {
                    GameState.progressDialog = ProgressDialog.show(GameState.mainActivity, "", GameState.strings.getString(184), false, false);
                }
            }

            AlertDialog.Builder alertDialogBuilder;
            // The instanceof test also rejects a null obj, so a 1000 message without a
            // DialogRequest is ignored.
            if (message.arg1 == 1000) {
                if (message.obj != null && message.obj instanceof DialogRequest) {

                    // Stays null for a case that builds no dialog (type 6 with titleCode 10, or an
                    // unknown type), so nothing is shown below.
                    alertDialogBuilder = null;

                    DialogRequest dialogRequest = (DialogRequest)message.obj;

                    switch (dialogRequest.type) {

                        // Yes/no question: yes posts titleCode and no posts extraCode to the game
                        // loop, each with null text.
                        case 0:
                            alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);
                            alertDialogBuilder.setIcon(R.drawable.icon_small);
                            alertDialogBuilder.setTitle("EGGGZ");

                            alertDialogBuilder.setMessage(dialogRequest.message);

                            // Copied into final locals so the anonymous listeners can capture them
                            // after dialogRequest goes out of scope.
                            final int yesCode = dialogRequest.titleCode;
                            final int noCode = dialogRequest.extraCode;

                            // Without a cancel path the user must press a button, and each
                            // button's listener clears buyDialogShown.
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton(LocaleStrings.getString("yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (GameState.gameEngine.getGameLoop() != null) {
                                        GameState.gameEngine.getGameLoop().postText(yesCode, null);
                                    }
                                    GameState.buyDialogShown = false;
                                }
                            });

                            alertDialogBuilder.setNegativeButton(LocaleStrings.getString("no"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (GameState.gameEngine.getGameLoop() != null) {
                                        GameState.gameEngine.getGameLoop().postText(noCode, null);
                                    }
                                    GameState.buyDialogShown = false;
                                }
                            });
                            break;

                        // Plain notice with one OK button that posts titleCode back to the game
                        // loop.
                        case 1:
                            alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);

                            alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
                            alertDialogBuilder.setTitle("EGGGZ");

                            alertDialogBuilder.setMessage(dialogRequest.message);
                            alertDialogBuilder.setCancelable(false);

                            final int titleCode = dialogRequest.titleCode;

                            alertDialogBuilder.setNeutralButton(LocaleStrings.getString("ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (GameState.gameEngine.getGameLoop() != null) {
                                        GameState.gameEngine.getGameLoop().postText(titleCode, null);
                                    }
                                    GameState.buyDialogShown = false;
                                }
                            });
                            break;

                        // Name-entry dialog built from the text-entry layout; OK returns the typed
                        // text with titleCode, and optional Cancel returns extraCode.
                        case 2:
                            alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);
                            LayoutInflater layoutInflater;

                            View alertDialogLayout = null;

                            try {
                                layoutInflater = LayoutInflater.from(GameState.mainActivity);
                                alertDialogLayout = layoutInflater.inflate(R.layout.alert_dialog_text_entry, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            TextView title = (TextView)alertDialogLayout.findViewById(R.id.profilename_view);

                            final EditText editText = (EditText)alertDialogLayout.findViewById(R.id.profilename_edit);

                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable editable) {
                                    // Keeps letters, digits and '_'; for example "my name!"
                                    // becomes "myname". Editing the Editable inside
                                    // afterTextChanged fires the watcher again, so filtering
                                    // repeats until a pass changes nothing.
                                    for (int i = 0; i < editable.toString().length(); i++) {
                                        char c = editable.charAt(i);
                                        if ((!Character.isLetter(c)) && (!Character.isDigit(c)) && c != '_') {
                                            editable.replace(i, i + 1, "");
                                        }
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {
                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
                                }
                            });

                            title.setText(dialogRequest.message);
                            // The watcher is attached before the default text is set, so
                            // defaultText passes through the same filter.
                            editText.setText(dialogRequest.defaultText);

                            alertDialogBuilder.setView(alertDialogLayout);
                            alertDialogBuilder.setIcon(R.drawable.icon_small);
                            alertDialogBuilder.setTitle("EGGGZ");
                            alertDialogBuilder.setCancelable(false);

                            final int okCode = dialogRequest.titleCode;
                            final int cancelCode = dialogRequest.extraCode;

                            alertDialogBuilder.setPositiveButton(LocaleStrings.getString("ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (GameState.gameEngine.getGameLoop() != null) {
                                        // Reads the field when OK is pressed, so the posted string
                                        // is the filtered text the user sees.
                                        GameState.gameEngine.getGameLoop().postText(okCode, editText.getText().toString());
                                    }

                                    GameState.buyDialogShown = false;
                                }
                            });

                            // Cancel is added only for buttonCount of 2 or more; otherwise OK is
                            // the only way to close.
                            if (dialogRequest.buttonCount > 1) {
                                alertDialogBuilder.setNegativeButton(LocaleStrings.getString("cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (GameState.gameEngine.getGameLoop() != null) {
                                            GameState.gameEngine.getGameLoop().postText(cancelCode, null);
                                        }
                                        GameState.buyDialogShown = false;
                                    }
                                });
                            }
                            break;

                        // Serial-entry dialog with one OK button that hands the text to
                        // gameThread.submitSerial instead of posting a code to the game loop.
                        case 3:
                            alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);
                            View alertDialogLayout2 = null;
                            try {
                                LayoutInflater layoutInflater2 = LayoutInflater.from(GameState.mainActivity);
                                alertDialogLayout2 = layoutInflater2.inflate(R.layout.alert_dialog_text_entry, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            TextView title2 = (TextView)alertDialogLayout2.findViewById(R.id.profilename_view);

                            final EditText editText2 = (EditText)alertDialogLayout2.findViewById(R.id.profilename_edit);

                            editText2.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable editable) {
                                    // Caps the text at 16 characters before the character pass
                                    // runs.
                                    if (editable.toString().length() > 16) {
                                        editable.delete(16, editable.toString().length());
                                    }
                                    // Lowercase letters are upper-cased, and anything not A to Z
                                    // or 1 to 9 is removed, '0' included; for example "ab-12x0"
                                    // becomes "AB12X".
                                    for (int i = 0; i < editable.toString().length(); i++) {
                                        char c = editable.charAt(i);
                                        if ((c >= 'a') && (c <= 'z')) {
                                            editable.replace(i, i + 1, "" + Character.toUpperCase(c));
                                        } else if (((c < 'A') || (c > 'Z')) && ((c < '1') || (c > '9'))) {
                                            editable.replace(i, i + 1, "");
                                        }
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int j, int k) {

                                }
                            });

                            title2.setText(dialogRequest.message);
                            editText2.setText(dialogRequest.defaultText);

                            alertDialogBuilder.setView(alertDialogLayout2);
                            alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
                            alertDialogBuilder.setTitle("EGGGZ");
                            alertDialogBuilder.setCancelable(false);

                            alertDialogBuilder.setPositiveButton(LocaleStrings.getString("ok"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cleared before submitSerial runs, so a dialog that
                                    // submitSerial opens in turn is not masked by a stale flag.
                                    GameState.buyDialogShown = false;
                                    GameState.gameThread.submitSerial(editText2.getText().toString());
                                }
                            });
                            break;

                        // Alert with two modes chosen by titleCode: 0 ends the game as soon as the
                        // dialog is built, and any other value offers exit or retry.
                        case 4:
                            alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);

                            alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
                            alertDialogBuilder.setTitle("EGGGZ");

                            alertDialogBuilder.setMessage(dialogRequest.message);
                            alertDialogBuilder.setCancelable(false);

                            // The save and shutdown here run while the dialog is being built,
                            // before the user sees it; OK only finishes the activity.
                            if (dialogRequest.titleCode == 0) {
                                if (GameState.resourceManager != null) {
                                    // userExit is set only when a resource manager exists, but
                                    // saveGame runs either way.
                                    GameState.saveData.getSaveData().userExit = true;
                                }
                                GameState.saveData.saveGame();

                                if (GameState.gameEngine != null) {
                                    GameState.gameEngine.stopRendering();
                                }

                                GameState.stopThread();

                                alertDialogBuilder.setNeutralButton(LocaleStrings.getString("ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (GameState.mainActivity != null) {
                                            GameState.mainActivity.finish();
                                        }

                                        GameState.buyDialogShown = false;
                                    }
                                });
                            } else {
                                // Exit does the same save, render stop and thread stop as the
                                // titleCode 0 branch, but only when pressed.
                                alertDialogBuilder.setPositiveButton(LocaleStrings.getString("exit"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (GameState.resourceManager != null) {
                                            GameState.saveData.getSaveData().userExit = true;
                                        }

                                        GameState.saveData.saveGame();

                                        if (GameState.gameEngine != null) {
                                            GameState.gameEngine.stopRendering();
                                        }

                                        GameState.stopThread();

                                        if (GameState.mainActivity != null) {
                                            GameState.mainActivity.finish();
                                        }

                                        GameState.buyDialogShown = false;
                                    }
                                });

                                alertDialogBuilder.setNegativeButton(LocaleStrings.getString("retry"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Retry stops no threads; it writes these two fields on
                                        // gameThread and leaves the game running.
                                        GameState.gameThread.scale = 31.0F;
                                        GameState.gameThread.ready = true;
                                        GameState.buyDialogShown = false;
                                    }
                                });
                            }
                            break;

                        case 5:
                            alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);

                            alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
                            alertDialogBuilder.setTitle("EGGGZ");
                            alertDialogBuilder.setCancelable(false);
                            // Fixed English text and button labels, not taken from LocaleStrings
                            // like the other cases.
                            alertDialogBuilder.setMessage("It seems the game doesn't drawing properly?\nChoose Safe Mode to switch to alternative method, or Normal to try again.\nThen RESTART the game.");

                            alertDialogBuilder.setPositiveButton("Normal Mode", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    GameState.forceExit();
                                }
                            });

                            alertDialogBuilder.setNeutralButton("Safe Mode", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Stores 3 as the start value before forceExit, so getStartRep
                                    // can return it later; Normal Mode exits without writing one.
                                    GameSurfaceView2.setStartRep((byte)3);
                                    ByteCodec.delay(200);
                                    GameState.forceExit();
                                }
                            });

                            // Cancel has no action of its own; the dialog closes and the game goes
                            // on.
                            alertDialogBuilder.setNegativeButton(LocaleStrings.getString("cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });

                            break;

                        case 6:
                            // titleCode 10 builds no dialog: it resumes the game loop, clears the
                            // flag and returns before the common show step.
                            if (dialogRequest.titleCode == 10) {

                                if ((GameState.gameEngine != null) && (GameState.gameEngine.getGameLoop() != null)) {
                                    GameState.gameEngine.getGameLoop().resume();
                                }

                                GameState.buyDialogShown = false;
                                message.obj = null;
                                return;
                            }

                            alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);

                            alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
                            alertDialogBuilder.setTitle("Egggz");
                            alertDialogBuilder.setCancelable(false);

                            // For this type, message holds a package name used to build the store
                            // intent, not text to display.
                            final String packageName = dialogRequest.message;

                            // Codes 0 and 2 save and stop the game at once, like type 4 with
                            // titleCode 0, and offer one button.
                            if (dialogRequest.titleCode == 0 || dialogRequest.titleCode == 2) {
                                if (dialogRequest.titleCode == 0) {
                                    alertDialogBuilder.setMessage(StringTable.decodeString(9));
                                } else {
                                    alertDialogBuilder.setMessage(StringTable.decodeString(15));
                                }

                                if (GameState.resourceManager != null) {
                                    GameState.saveData.getSaveData().userExit = true;
                                }

                                GameState.saveData.saveGame();

                                if (GameState.gameEngine != null) {
                                    GameState.gameEngine.stopRendering();
                                }
                                GameState.stopThread();

                                alertDialogBuilder.setNeutralButton(StringTable.decodeString(10), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        GameState.buyDialogShown = false;
                                        // A failed store launch is swallowed so the activity still
                                        // finishes below.
                                        try {
                                            String marketApp = "market://details?id=" + packageName;
                                            Intent rateApp = new Intent(Intent.ACTION_VIEW);
                                            rateApp.setData(Uri.parse(marketApp));
                                            GameState.mainActivity.startActivity(rateApp);
                                        } catch (Exception ignored) {

                                        }
                                        if (GameState.mainActivity != null) {
                                            GameState.mainActivity.finish();
                                        }
                                    }
                                });
                            }

                            // Codes 0 and 2 leave here with their single-button dialog; codes
                            // other than 0 to 3 build a dialog with no message and no buttons;
                            // only 1 and 3 go on to the two-button form.
                            if (dialogRequest.titleCode != 1 && dialogRequest.titleCode != 3) {
                                break;
                            }

                            if (dialogRequest.titleCode == 1) {
                                alertDialogBuilder.setMessage(StringTable.decodeString(12));
                            } else {
                                alertDialogBuilder.setMessage(StringTable.decodeString(16));
                            }

                            // Positive button saves, stops rendering and the game thread, then
                            // finishes the activity.
                            alertDialogBuilder.setPositiveButton(StringTable.decodeString(13), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (GameState.resourceManager != null) {
                                        GameState.saveData.getSaveData().userExit = true;
                                    }

                                    GameState.saveData.saveGame();

                                    if (GameState.gameEngine != null) {
                                        GameState.gameEngine.stopRendering();
                                    }

                                    GameState.stopThread();

                                    if (GameState.mainActivity != null) {
                                        GameState.mainActivity.finish();
                                    }

                                    GameState.buyDialogShown = false;
                                }
                            });

                            // Negative button keeps playing: it resumes the loop, sets elapsedTime
                            // to 0 and calls onResize(-4.5F) on the renderer when one exists.
                            alertDialogBuilder.setNegativeButton(StringTable.decodeString(14), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if ((GameState.gameEngine != null) && (GameState.gameEngine.getGameLoop() != null)) {
                                        GameState.gameEngine.getGameLoop().resume();
                                    }

                                    GameState.elapsedTime = 0;

                                    if (GameState.renderer != null) {
                                        GameState.renderer.onResize(-4.5F);
                                    }
                                    GameState.buyDialogShown = false;
                                }
                            });
                            break;
                    }


                    // The flag is raised just before show so touch and back-key handling treat the
                    // dialog as open.
                    if (alertDialogBuilder != null) {
                        GameState.buyDialogShown = true;
                        alertDialogBuilder.show();
                    }

                    // Drops the request from the message once it is handled.
                    message.obj = null;
                    return;
                }
            }
            return;
        }
    };
    /**
     * Set once the renderers have been attached, so surfaceCreated attaches them only once.
     */
    public boolean surfaceReady = false;
    /**
     * True until the first key press; only that press can turn on soundMuted through DPAD_CENTER.
     */
    private boolean firstKeyPending = true;
    /**
     * Set by a back key down in this view; onKeyUp builds a back dialog only when this is set, so
     * a back key up with no matching down is consumed without a dialog.
     */
    private boolean backKeyPressed = false;
    private boolean multiTouchEnabled = true;

    /**
     * Builds the view and its GameLoop, but the loop stays not started until startGameLoop runs.
     */
    public GameSurfaceView2(Context context) {
        super(context);

        // Focus in touch mode lets this view receive key events as well as touches.
        setFocusable(true);
        setFocusableInTouchMode(true);

        holder = getHolder();

        gameLoop = new GameLoop(holder, GameState.mainActivity);

        gameLoop.started = false;

        // Math tables are set up once per view, before any frame can be drawn.
        MathUtil.initTables();

    }

    /**
     * For a single pointer, masked actions 0 (down), 1 (up) and 2 (move) forward the whole event
     * to gameLoop.onTouch and return its result; other actions return false.
     */
    private boolean handleTouch(MotionEvent event) {

        int pointerCount = event.getPointerCount();

        int pointerIndex = event.getActionIndex();

        int pointerId = event.getPointerId(pointerIndex);

        int X = (int) event.getX(pointerIndex);
        int Y = (int) event.getY(pointerIndex);

        // touchState maps the raw action into the labels above, but only its non-zero test is
        // used.
        if (pointerCount == 1) {
            int action = event.getActionMasked();
            // 1 = down, 2 = up, 3 = move, 0 = ignored
            int touchState = 2;

            if (action == 0) {
                touchState = 1;
            } else if (action == 1) {
                touchState = 2;
            } else if (action == 2) {
                touchState = 3;
            } else {
                touchState = 0;
            }

            if (touchState != 0) {
                return gameLoop.onTouch(event);
            }
        } else if (pointerCount == 2 && multiTouchEnabled) {

            int action = event.getActionMasked();

            event.getPointerId(0);
            event.getX(0);
            event.getY(0);

            event.getPointerId(1);
            event.getX(1);
            event.getY(1);

            if (action == 6) {
                int pointerState = GameState.touchMode;
            }
        }

        return false;
    }

    /**
     * Reads one persisted byte from the file named "_startrep" plus the key suffix. A non-zero
     * result from readBytes is taken as failure and gives 0; otherwise the stored byte is
     * returned, for example 3 after Safe Mode was chosen.
     */
    public static int getStartRep() {
        int startRep = 0;
        byte[] startRepBytes = new byte[1];
        startRepBytes[0] = 0;
        startRep = ByteCodec.readBytes("_startrep" + ByteCodec.keySuffix(), startRepBytes);

        if (startRep != 0)
            return 0;

        return startRepBytes[0];
    }

    public GameLoop getGameLoop() {
        return gameLoop;
    }

    /**
     * Creates the renderer first, so GameState.renderer is set before the loop is marked started
     * and before attachRenderers reads it.
     */
    public void startGameLoop() {
        createSceneRenderer();
        if (gameLoop != null) {
            gameLoop.started = true;
        }
    }

    /**
     * Replaces any previous renderer in GameState.
     */
    public void createSceneRenderer() {
        game.engine.GameState.renderer = new SceneRenderer();
    }

    /**
     * Does nothing when no render thread exists; otherwise calls requestExitAndWait on it, which
     * the caller waits on.
     */
    public void stopRendering() {
        if (getRenderThread() == null) {
            return;
        }
        getRenderThread().requestExitAndWait();
    }

    /**
     * Only marks the loop active again; it does not restart a render thread that stopRendering
     * ended.
     */
    public void resumeRendering() {
        if (gameLoop != null) {
            gameLoop.active = true;
        }
    }

    /**
     * Needs GameState.renderer to be set already; the game loop is registered as the tick after
     * the renderer.
     */
    public void attachRenderers() {

        setRenderer(game.engine.GameState.renderer);

        setTick(gameLoop);
    }

    /**
     * Back and Menu are consumed here and handled on key up, Call and volume keys return false to
     * the system, and all other keys reach the game loop unless it is missing or paused.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        try {
            // Each key event holds up the UI thread for 50 ms before it is handled.
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        if (firstKeyPending) {
            firstKeyPending = false;

            // Only the very first key press of the view's life can mute sound; a DPAD_CENTER
            // release unmutes it in onKeyUp.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                GameState.soundMuted = true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyPressed = true;
        }

        // Returning true on down keeps the system from acting on Back or Menu, so onKeyUp alone
        // decides what they do.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_CALL) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (gameLoop == null) {
            return false;
        }

        if (gameLoop != null && gameLoop.isPaused()) {
            return false;
        }

        return gameLoop.onKeyDown(keyCode, event);
    }

    /**
     * Menu opens the options menu, Back runs the resume, dismiss or exit-dialog logic, Call and
     * volume keys go to the system, and other keys go to gameLoop.onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            GameState.soundMuted = false;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            GameState.mainActivity.openOptionsMenu();

            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_CALL) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }

        if (gameLoop == null) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // When paused with no dialog and no level flag, Back resumes the game and the audio
            // and shows no dialog.
            if (GameState.buyDialogShown == false && !GameState.levelFlag && !(gameLoop == null) && gameLoop.isPaused() == true) {
                GameState.resumeGame();
                if (GameState.audio != null) {
                    GameState.audio.resume();
                }

                return true;
            }

            // Back while a dialog is marked open, during a level change, while paused or while the
            // activity is missing or finishing only clears the dialog flag and is consumed.
            if (GameState.buyDialogShown == true || GameState.levelFlag || gameLoop == null || gameLoop.isPaused() || GameState.mainActivity == null || GameState.mainActivity.isFinishing()) {
                GameState.buyDialogShown = false;
                return true;
            }

            // The flag is cleared so each back press shows at most one dialog.
            if (backKeyPressed) {
                backKeyPressed = false;

                AlertDialog.Builder alertDialogBuilder;

                // On the "menu" level Back asks whether to quit, and Yes runs the same
                // save-and-exit steps as message code 2000.
                if (GameState.renderer.getCurrentLevelName().equals("menu")) {

                    alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);

                    alertDialogBuilder.setIcon(R.drawable.icon_small);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setTitle("EGGGZ");
                    alertDialogBuilder.setMessage(LocaleStrings.getString("quit.application"));

                    alertDialogBuilder.setPositiveButton(LocaleStrings.getString("yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GameState.saveData.getSaveData().userExit = true;
                            GameState.pauseGame();
                            GameState.saveData.saveGame();
                            GameState.buyDialogShown = false;
                            GameState.exitGame();
                        }
                    });

                    alertDialogBuilder.setNegativeButton(LocaleStrings.getString("no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GameState.buyDialogShown = false;
                        }
                    });

                    GameState.buyDialogShown = true;
                    alertDialogBuilder.show();
                } else if (!(GameState.renderer.getLevel("menu") == null || GameState.renderer.getCurrentLevelName().equals("loading") || GameState.renderer.getCurrentLevelName().length() == 0)) {

                    alertDialogBuilder = new AlertDialog.Builder(GameState.mainActivity);

                    alertDialogBuilder.setIcon(R.drawable.saveandexit);
                    alertDialogBuilder.setTitle("EGGGZ");

                    alertDialogBuilder.setPositiveButton(LocaleStrings.getString("return.to.menu"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GameState.buyDialogShown = false;

                            GameState.saveData.getSaveData().userExit = true;
                            // Saves with userExit true, stops looping sounds, hides a visible
                            // loader, then resets the menu to its first page and shows it.
                            GameState.saveData.saveGame();
                            GameState.audio.stopLoops();

                            if (GameState.loaderTask != null && GameState.loaderTask.isVisible()) {
                                GameState.loaderTask.hide();
                            }

                            if (GameState.renderer != null) {
                                MenuLevel level = (MenuLevel) GameState.renderer.getLevel("menu");
                                if (level != null) {
                                    level.resetPage();
                                    GameState.resourceManager.showScreen("menu");
                                }
                            }
                        }
                    });

                    // Unlike the other exits, this saves with userExit false before pausing and
                    // exiting.
                    alertDialogBuilder.setNeutralButton(LocaleStrings.getString("save.and.exit"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GameState.buyDialogShown = false;

                            if (GameState.saveData != null) {
                                GameState.saveData.getSaveData().userExit = false;

                                GameState.pauseGame();
                                GameState.saveData.saveGame();
                                GameState.exitGame();
                            }
                        }
                    });

                    alertDialogBuilder.setNegativeButton(LocaleStrings.getString("cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GameState.buyDialogShown = false;
                        }
                    });

                    GameState.buyDialogShown = true;
                    alertDialogBuilder.show();
                }
            }

            return true;
        }

        return gameLoop.onKeyUp(keyCode, event);
    }

    /**
     * Sleeps GameState.targetFps milliseconds on the UI thread per event, then drops touches while
     * the loop is paused, a level flag is set or a dialog is marked open.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {
            Thread.sleep(GameState.targetFps);
        } catch (InterruptedException ex) {
            GameState.logError(ex);
        }

        if (gameLoop == null || GameState.levelFlag || GameState.buyDialogShown || (gameLoop == null || gameLoop.isPaused())) {
            return false;
        }

        boolean success = false;

        success = handleTouch(event);

        return success;
    }

    /**
     * Keeps gameLoop.active equal to window focus, so the loop goes idle while a dialog or another
     * window holds focus.
     */
    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        super.onWindowFocusChanged(windowFocused);
        if (gameLoop != null) {
            if (windowFocused == false) {
                gameLoop.active = false;
            } else {
                gameLoop.active = true;
            }
        }
    }

    /**
     * Marks the loop active and attaches renderers only on the first creation. If attaching
     * throws, surfaceReady stays false and super.surfaceCreated is skipped, so a later
     * surfaceCreated tries again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (gameLoop != null && !surfaceReady) {
            gameLoop.active = true;
            try {
                attachRenderers();
                surfaceReady = true;
                super.surfaceCreated(surfaceHolder);
            } catch (Exception e) {
                GameState.logError(e);
            }
        }
    }

    /**
     * Only marks the loop inactive; surfaceReady stays true, so a later surfaceCreated skips the
     * attach step.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (gameLoop != null) {
            gameLoop.active = false;
        }
    }

    /**
     * Writes the byte that getStartRep reads back, under the same "_startrep" name plus key
     * suffix, as a one-byte file.
     */
    public static void setStartRep(byte startRep) {
        byte[] startRepBytes = new byte[1];
        startRepBytes[0] = 0;
        startRepBytes[0] = startRep;
        GameState.saveData.writeFile("_startrep" + ByteCodec.keySuffix(), startRepBytes, 1);
    }

    /**
     * Dialog request posted with arg1 1000; type picks the handler case from 0 to 6, and message
     * is display text, or a package name for type 6.
     */
    public static class DialogRequest {
        public String message = "";
        /**
         * Initial text for the edit field in types 2 and 3; it is filtered like typed text.
         */
        public String defaultText = "";
        /**
         * Code posted on Yes or OK in types 0 to 2; types 4 and 6 use it instead to choose the
         * dialog form.
         */
        public int titleCode = 0;
        /**
         * Code posted on No in type 0 and on Cancel in type 2.
         */
        public int extraCode = 0;
        /**
         * Read only by type 2, where 2 or more adds a Cancel button.
         */
        public int buttonCount = 0;
        public int type = 0;
    }
}
