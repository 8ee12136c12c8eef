package game.engine;

/**
 * A touchable element of a scene, drawn from one slot of the sprite table.
 **/
public abstract class Clickable
{
	public boolean visible = true;
	protected boolean enabled = true;
	protected int id = -1;

	public abstract boolean onTouch(GameLoop.InputEvent e);

	// draws the sprite; a disabled one at half brightness
	public void draw()
	{
		if(!visible)
			return;
		if(enabled)
		{
			GameState.sprites.render(id);
			return;
		}
		// The tint is halved only for this call and restored afterwards, so the stored colour
		// stays the same for later frames.
		SpriteManager s = GameState.sprites;
		float r = s.red[id];
		float g = s.green[id];
		float b = s.blue[id];
		s.red[id] = r * 0.5f;
		s.green[id] = g * 0.5f;
		s.blue[id] = b * 0.5f;
		s.render(id);
		s.red[id] = r;
		s.green[id] = g;
		s.blue[id] = b;
	}

	public void release()
	{
		// id becomes -1 once the slot is given back.
		GameState.sprites.releaseSprite(id);
		id = -1;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public int getId()
	{
		return id;
	}
}
