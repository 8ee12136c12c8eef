/*
 * Shows a full-screen trial image sprite. Once a touch arrives after the fade, it plays a click
 * sound, opens the store page for the id from StringTable, and forces the app to exit. show()
 * resets alpha to 1 and makes the banner visible, fadeOut() lowers alpha, and draw() renders only
 * while visible.
 */
package app.game;

import android.content.Intent;
import android.net.Uri;

import smpxg.egggzlite.R;
import game.engine.GameLoop;

public class TrialBanner {
	
	private int image = -1;
	private boolean pushed = false;
	private float alpha = 1f;

	public TrialBanner() {
		image = loadTrialImage("img/common/trial.jpg", 0, 0, 480, 320, 1, 1);
		
	}
	
	/**
	 * Returns the allocated sprite id, or the negative value from allocate when no sprite is free.
	 */
	private int loadTrialImage(String filename, int x, int y, int width, int height, int osx, int osy) {
		int texture_id =  game.engine.GameState.textures.load(filename, false);
		int sprite_id = game.engine.GameState.sprites.allocate();
		if(sprite_id < 0) return sprite_id;
			
		game.engine.GameState.sprites.setImage(sprite_id, texture_id, x, y, width, height, osx, osy);
		
		game.engine.GameState.sprites.blendMode[sprite_id] = 3;
		game.engine.GameState.sprites.renderMode[sprite_id] = 0;

		game.engine.GameState.sprites.updateMatrix(sprite_id);
				
		return sprite_id;
	}
		
	public void hide() {
		pushed = false;
	}
	
	public boolean isVisible() {
		return pushed;
	}
	
	public void show(int n) {
		alpha = 1f;
		pushed = true;
	}
	
	/**
	 * alpha only drops while positive, so it can end slightly below 0, which onTouch still treats
	 * as faded.
	 */
	public void fadeOut(float delta) {
		if(alpha > 0f) alpha -= delta;
	}

	
	public void draw() {
		if(!pushed) return;

		if(image == -1) return;
		else game.engine.GameState.sprites.render(image);
	}
	
	public void onClick(int x, int y) {
		GameState.audio.playSound(R.raw.menu_btn);
		openMarketPage(StringTable.decodeString(1));
		GameState.forceExit();
	}
	
	/**
	 * Any exception from starting the activity, such as no app handling the URI, is swallowed so
	 * that onClick still reaches forceExit.
	 */
	public void openMarketPage(String marketId) {
		try {
			String url = "market://details?id="+marketId;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			GameState.mainActivity.startActivity(intent);				
		} catch(Exception ex) {
		}
	}	
	
	/**
	 * Touches are ignored until alpha has reached 0 or below and the banner is shown. Only event
	 * type 3 triggers the click.
	 */
	public void onTouch(GameLoop.InputEvent e) {
		
		if(alpha > 0f) return;

		if(!pushed) return;

		if(e.type == 3) {
			onClick(e.value, e.extra);
			pushed = false;
		}
	}
	
}
