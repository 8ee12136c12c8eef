/*
 * Simulates a fixed pool of particles on top of the per-sprite arrays inherited from SpriteBatch,
 * adding lifetime, velocity and start-delay arrays. setCount must run first to size everything.
 * start then spawns the particles, all at once or one after another. updateParticles runs each
 * frame to move and age them and to respawn dead ones while looping and not stopped. The finished
 * flag turns true when an update finds no live particle (particles still in their delay do not
 * count), and with drawMode 1 each update rebuilds the GL buffers.
 */
package game.engine;

public class ParticleEmitter extends SpriteBatch
{
	public int emitterType = 0;
	public float emitterX = 0f;
	public float emitterY = 0f;
	public float spawnRadius = 0f;
	public float speed = 0f;
	public float drag = 0f;
	public float wobble = 0f;
	public float windX = 0f;
	public float windY = 0f;
	public float gravityX = 0f;
	public float gravityY = 0f;
	public float lifeScale = 1f;
	public boolean looping = true;
	public boolean staggered = false;
	// stored settings: emission is all round, the blend is chosen by setBlendMode
	public float speedSpread = 0f;
	public float angleSpread = 0f;
	public float direction = 0f;
	public boolean additive = false;
	private int blendDest = 0;
	public float[] life = null;
	public float[] maxLife = null;
	public float[] velocityX = null;
	public float[] velocityY = null;
	public float[] delay = null;
	private boolean finished = true;
	private boolean stopped = true;
	/**
	 * Only emitterType 0 is handled; any other type leaves the slot's arrays as they are. Index i
	 * is passed to fastSin and fastCos as radians, so each slot always starts in the same
	 * direction, and its velocity points the same way as its spawn offset.
	 */
	private void spawn(int i)
	{
		if(emitterType == 0)
		{
			// The lifetime lies between 0.1 and 1.0 times lifeScale, and maxLife keeps this
			// starting value.
			life[i] = lifeScale * ((float)Math.random() * 0.9f + 0.1f);
			maxLife[i] = life[i];
			float r = (float)Math.random() * spawnRadius;
			posX[i] = emitterX + r * MathUtil.fastSin(i);
			posY[i] = emitterY + r * MathUtil.fastCos(i);
			// The spin rate depends only on i: (i%5)/4 + 0.5 runs from 0.5 to 1.5, and even slots
			// turn the negative way. For i = 3 the rate is +1.25 × wobble.
			angles[i] = wobble * ((i%5)/4f + 0.5f) * ((i%2) * 2 - 1);
			// frameCount must be at least 1 here, or the modulo throws.
			frames[i] = (int)(Math.random() * 4096)%frameCount;
			widths[i] = 1;
			heights[i] = 1;
			colors[i * 4 + 3] = 1;
			colors[i * 4 + 2] = 1;
			colors[i * 4 + 1] = 1;
			colors[i * 4] = 1;
			velocityX[i] = speed * MathUtil.fastSin(i);
			velocityY[i] = speed * MathUtil.fastCos(i);
			visible[i] = true;
		}
	}

	@Override
	public void setCount(int count)
	{
		super.setCount(count);
		// Runs after super.setCount, so this.count already holds the new size. The arrays are
		// replaced, so this must be called before start.
		life = new float[this.count];
		maxLife = new float[this.count];
		velocityX = new float[this.count];
		velocityY = new float[this.count];
		delay = new float[this.count];
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void start()
	{
		// staggered particles start one after another over one lifetime
		for(int i = 0; i < this.count; i++)
		{
			if(this.staggered)
			{
				// Example: count 4 with lifeScale 2 gives delays of 0, 0.5, 1 and 1.5. The later
				// slots get life and maxLife 0, so each spawns once its delay runs out.
				delay[i] = ((float)i/this.count) * this.lifeScale;
				if(i > 0)
					life[i] = maxLife[i] = 0;
				else
					spawn(i);
			}
			else
			{
				spawn(i);
			}
		}

		finished = false;
		stopped = false;

		//set frame 0
		updateParticles(0f, true);
	}

	public void stop()
	{
		// Only blocks respawning; living particles keep moving until their life runs out.
		stopped = true;
	}

	// resume emitting: dead particles respawn, the living ones go on
	public void resume()
	{
		stopped = false;
	}

	public void setParticleSize(int w, int h)
	{
		cellWidth = w;
		cellHeight = h;
		// Puts the pivot at the centre of the cell, so particles are placed around their middle.
		setPivot(w/2f, h/2f);
	}

	public void setBlendDest(int d)
	{
		blendDest = d;
	}

	public void updateParticles(float dt, boolean draw)
	{
		// Reset every frame and cleared by any particle processed as alive below.
		finished = true;

		float lx, ly, len;
		for(int i = 0; i < this.count; i++)
		{
			if(delay[i] > 0)
			{
				// The delay counts down with dt while the particle stays hidden. Once it reaches
				// zero or below, the particle is processed on the following update.
				delay[i] -= dt;
				visible[i] = false;
			}
			else
			{
				if(life[i] <= 0)
				{
					visible[i] = false;
					// a staggered particle not spawned yet (maxLife 0) is spawned once without looping too
					if((this.looping || maxLife[i] == 0) && !stopped)
						spawn(i);
					else
						continue;
				}

				finished = false;

				visible[i] = true;

				// Takes the unit direction of the current velocity, or zero when the particle is
				// still, so drag acts along the motion and a negative drag slows it.
				len = (float)Math.sqrt(this.velocityX[i] * this.velocityX[i] + this.velocityY[i] * this.velocityY[i]);
				lx = len > 0 ? this.velocityX[i]/len : 0;
				ly = len > 0 ? this.velocityY[i]/len : 0;

				this.velocityX[i] += (this.drag * lx + this.windX) * dt;
				this.velocityY[i] += (this.drag * ly + this.windY) * dt;

				// Gravity is added to the displacement, not to the velocity, so it gives a
				// constant drift rather than an acceleration.
				this.posX[i] += (this.velocityX[i] + this.gravityX) * dt;
				this.posY[i] += (this.velocityY[i] + this.gravityY) * dt;
				this.angles[i] += wobble * ((i%5)/4f + 0.5f) * ((i%2) * 2 - 1) * dt;

				this.life[i] -= dt;
				// Clamped at 0, so the next update hides the particle or respawns it.
				if(this.life[i] < 0)
					this.life[i] = 0;
			}
		}
		// Only the vertex-buffer mode rebuilds here, and it refreshes positions, colors and frames
		// together.
		if(drawMode == 1)
			rebuild(true, true, true);
	}
}
