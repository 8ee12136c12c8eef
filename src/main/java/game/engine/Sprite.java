package game.engine;

/**
 * A button: a touch on the sprite starts a short press, the click is pending when it ends.
 **/
public class Sprite extends Clickable
{
	private static final float PRESS_TIME = 0.15f;

	private float timer = 0;
	private boolean pending = false;

	public Sprite(int spriteKey)
	{
		id = spriteKey;
	}

	@Override
	public boolean onTouch(GameLoop.InputEvent e)
	{
		if(!visible || !enabled || timer > 0 || !GameState.sprites.containsPoint(id, e.value, e.extra))
			return false;
		timer = PRESS_TIME;
		return true;
	}

	public void updateTimer(float dt)
	{
		GameState.sprites.setKeyTime(id, dt);
		if(timer > 0)
		{
			timer -= dt;
			if(timer <= 0)
				pending = true;
		}
	}

	// true once per press
	public boolean consumePending()
	{
		boolean p = pending;
		pending = false;
		return p;
	}
}
