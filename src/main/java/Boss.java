/*
 * Runs a boss fight: the boss sways sideways, repeatedly drops a bomb toward the player and takes
 * damage when the player touches its head. update steps a state machine: 0 is the fight, 1 the
 * non-final boss flying off screen, 2 and 3 the final boss's animation and fall to the ground, and
 * 4 the fire-particle finale that ends by loading the world map. draw applies the sway and
 * vertical offsets, detects landing, animates and draws the bomb, and it stores cFrame and the
 * bomb position that the hit tests in update read. loadImages must run before the constructor,
 * which reads frames[5].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Boss extends GameObject
{

	/**
	 * -1 means contact may be handled; any head, body or bomb contact raises it, and it returns to
	 * -1 only once none of the three overlaps remain, so one touch gives one response.
	 */
	private int attackStage = -1;
	private int stateTimer;
	
	/**
	 * 0 means not flashing; a head hit sets it to 1, and draw raises it each frame until 10, then
	 * resets it to 0. While it is nonzero, head and bomb tests return false.
	 */
	private int flashTimer;
	
	/**
	 * Bomb position as of its launch scroll; both being zero forces updateBomb to relaunch.
	 */
	private int flyX;
	private int flyY;
	
	private AnimFrame cFrame;
	private int swayX;
	private int speed = 2;
	private int direction = 0;
	
	/**
	 * An offset, not a speed: draw adds it to screenY each frame, so lowering it moves the boss up
	 * and raising it moves it down.
	 */
	private int velocityY;
	
    private int flySpeedX = 0;
	
	
	public static SpriteSheet animData; 
	public static Image[] frames;
	
	private int startHits = 0;
	public static int remainingHits = 0;
	private boolean isFinalBoss;
	
	/**
	 * Static, so every constructor call overwrites them for all instances.
	 */
	public static int width,height,halfWidth,halfHeight,frameWidth,frameHeight;
	private static boolean resourcesLoaded;
	
	/**
	 * Holds four groups of particleCount sprites, allocated once by spawnParticles.
	 */
	private FireSprite[] particles;
	
	private int particleCount = 50;
	private boolean particlesSpawned;
	
	private long deathTime;
	
	/**
	 * Scroll at bomb launch; drawBomb subtracts later scroll changes so the bomb keeps its world
	 * position while the camera moves.
	 */
	public int launchScrollX;
	public int launchScrollY;
	
	public boolean landed;
	
	public Boss(int x, int y) {
		posX = x;
		posY = y;
		
		// collision size
		width = 56;
		height = 48;		
		halfWidth = width >> 1;
		halfHeight = height >> 1;
		
		// Size of the bomb image, used as the bomb hit box in bombHitsPlayer.
		frameWidth = frames[5].getWidth();
		frameHeight = frames[5].getHeight();
		
		initBattle();
		
	}
	
	public final void initBattle() {
		direction = 1;
		// A selected level entry equal to 57 marks the final boss, which needs 5 hits instead of
		// 3.
		isFinalBoss = (GameCanvas.selectedLevel[GameCanvas.levelIndex] == 57);
		startHits = (isFinalBoss) ? 5 : 3;
		remainingHits = startHits;
		
		stateTimer = 0;
		setState(0);
	}
	
	
	public static final void loadImages()
	{
		
		// load animation
		if (!resourcesLoaded)
		{
			animData = new SpriteSheet();
			frames = new Image[18];
			
			loadSprite(animData, frames, 34, 18);
		}
		resourcesLoaded = true;
	}
	
	
	
	public static final void unloadImages()
	{
		resourcesLoaded = false;
		animData = null;
		frames = null;
	}
	
	
	/**
	 * Both boxes are moved into world space by adding scroll. The boss box is centred on screenX,
	 * but vertically it covers only halfHeight starting halfHeight above screenY.
	 */
	private boolean overlapsPlayer()
	{
		if (
			GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX ,RunnerController.currentFrame.width, screenX + RunnerController.scrollX - halfWidth, width) && 
			GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height, screenY + RunnerController.scrollY - halfHeight, halfHeight )
			)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	

	/**
	 * Uses cFrame, which only draw assigns, so draw must have run at least once first.
	 */
	private boolean checkHeadHit()
	{
		if (flashTimer == 0 && GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width, screenX + RunnerController.scrollX + cFrame.offsetX, cFrame.width)
				&& GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY ,RunnerController.currentFrame.height , screenY + RunnerController.scrollY + cFrame.offsetY ,cFrame.height))
		{
			return true;
		}
		
		return false;
	}	
	
	/**
	 * The box is horizontally centred and top-anchored at screenX2/screenY2, matching the
	 * TOP|HCENTER anchor drawBomb uses.
	 */
	private boolean bombHitsPlayer()
	{
		if (flashTimer == 0 && GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width, screenX2 + RunnerController.scrollX - (frameWidth >> 1), frameWidth)
			&& GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height, screenY2 + RunnerController.scrollY, frameHeight))
		{
			return true;
		}
		return false;
	}
	
	private int screenX2;
	private int screenY2;

	
	public final void update()
	{
		switch (state)
		{
			case 0:
				updateBomb();
				
				// The bounce is tested before stepping: swayX 122 flips direction, so the next
				// value is 120.
				if (swayX < 0 || swayX > 120)
					direction = direction * -1;
				
				swayX += (speed * direction);
			
				
				// Defeat waits for the hit flash to finish; the final boss goes to state 2 and
				// others to state 1.
				if (remainingHits <= 0 && flashTimer == 0)
				{
					RunnerController.canBeHit = false;
					stateTimer = 0;
					
					if (isFinalBoss)
					{
						setState(2);
					}
					else
					{
						setState(1);
					}
				}
				
				// Priority is head, then body, then bomb; only the first match in a tick is
				// handled.
				if (attackStage == -1)
				{
					if (checkHeadHit())
					{
						remainingHits--;	
						
						flashTimer = 1;
						SoundManager.getInstance().play(21);
	
						if (remainingHits == 0)
							GameCanvas.battleOver = true;
						
						attackStage++;
						
						// Player control stays off until the else branch below turns it back on on
						// a later tick.
						RunnerController.isActive = false;
						RunnerController.queueVelocity(30 * (((RunnerController.facingRight)? 1 : -1)), 20 + RunnerController.hangTicks);
					}
					else if (overlapsPlayer()) 
					{
						RunnerController.queueVelocity(-5 * ((RunnerController.facingRight) ? 1 : -1), -10);
						SoundManager.getInstance().play(14);
						attackStage++;
						
					}
					else if (bombHitsPlayer())
					{
						RunnerController.takeHit(40);
						RunnerController.queueVelocity(-5 * ((RunnerController.facingRight) ? 1 : -1), 5 + RunnerController.hangTicks);
						SoundManager.getInstance().play(18);
						attackStage++;
						
					}
					
				}
				else
				{
					// Re-enables the player and clears attackStage once the player is clear of all
					// three boxes.
					RunnerController.isActive = true;
					
					if (attackStage >= 0)
					{
						if (!overlapsPlayer() && !checkHeadHit() && !bombHitsPlayer())
						{
							attackStage = -1;
						}
					}
				}
			
				break;	
				
			case 1 :	
				flyY = 0;
				flyX = 0;
				
				// Pans the camera for five ticks; the vertical term adds 100 at stateTimer 0 and
				// 20 at stateTimer 4.
				if (stateTimer < 5)
				{
					int sx = screenX + RunnerController.scrollX + halfWidth - GameCanvas.halfViewWidth;
					int sy = RunnerController.scrollY - (GameCanvas.viewHeight - screenY) + (20 * (5 - stateTimer));
					RunnerController.setScroll(sx, sy);
					stateTimer++;
				}
				else
				{
					// Leaving the view left, right or through the top starts the particle finale.
					if (screenX - halfWidth > GameCanvas.viewWidth 
						|| screenX + halfWidth< 0 
						|| screenY <  0)
					{
						spawnParticles();
						setState(4);
						
						RunnerController.isActive = true;
					}
				}
					
				swayX += 5 * direction;
				velocityY -= 7;
				
				break;
				
			case 2:
				
				if(stateTimer == 0)
				{
					RunnerController.setScroll(screenX + RunnerController.scrollX + halfWidth - GameCanvas.halfViewWidth, RunnerController.scrollY + (screenY - height - GameCanvas.viewHeight / 10));
					stateTimer++;
				}
				
				
				// Waits for the last frame of the state-2 animation before falling.
				if (frame == animData.frameCounts[state] - 1)
				{
					setState(3);
				}	
				
				
				break;
				
			case 3:
				
				// spawnParticles ignores repeat calls, so calling it every tick after landing is
				// harmless.
				if (landed)
				{
					RunnerController.isActive = true;
					spawnParticles();
					updateParticles();
					
				}
				else if (screenY < GameCanvas.viewHeight - GameCanvas.heightMap[0][screenX + RunnerController.scrollX] - RunnerController.scrollY)
				{
					velocityY += 10;					
				}	
				
				break;
				
			case 4: updateParticles(); break;
		}
		
		
		
	}
	
	/**
	 * Covers all particleCount << 2 sprites (200 with 50). The first call plays the sound and
	 * records the time; 5508 ms later finishBattle runs.
	 */
	private void updateParticles() {
		for (int i = 0; i < (particleCount << 2); i++)
			particles[i].update();
		
		if (deathTime == 0)
		{
			SoundManager.getInstance().play(10);
			deathTime = System.currentTimeMillis();
			GameCanvas.battleOver = false;
		}
		else
		{
			if ((System.currentTimeMillis() - deathTime) >= 5508)
				finishBattle();
		}
	}
	
	private void spawnParticles() {
		if (particlesSpawned)
			return;
		
		// Four groups of particleCount, each from a different origin: group g fills indices
		// g*particleCount to (g+1)*particleCount - 1.
		particles = new FireSprite[particleCount << 2];
	
		for (int i = 0; i < particleCount;i++)
			particles[i] = new FireSprite(50,60,3,true);
		
		for (int i = 0; i < particleCount;i++)
			particles[particleCount + i] = new FireSprite(GameCanvas.viewWidth - 30,80,12,false);
		
		
		for (int i = 0; i < particleCount;i++)
			particles[(particleCount << 1) + i] = new FireSprite(GameCanvas.halfViewWidth + 20 ,GameCanvas.halfViewHeight - 100 ,15,true);
		
		for (int i = 0; i < particleCount;i++)
			particles[(particleCount * 3) + i] = new FireSprite(GameCanvas.halfViewWidth - 50 ,GameCanvas.halfViewHeight - 20 ,16,false);
		
		particlesSpawned = true;
	}
	
	private void finishBattle() {
		
		GameCanvas.worldReturnCode = 0;	
		GameCanvas.loadWorldMap();
		
		// The final boss leads to game state 11, other bosses to 10.
		if (isFinalBoss) 
			GameCanvas.setState(11);
		else
			GameCanvas.setState(10);
		}
	
	private void updateBomb()
	{
		int flyOffY = 20;
		int flyOffX = 0;
		
		int newX = screenX + flyOffX;
		int newY = screenY - flyOffY;

		// Relaunches on the first call, when flyX and flyY are both zero, and once the bomb falls
		// past viewHeight + halfScreenHeight.
		if ((flyX == 0 && flyY == 0) || flyY >= (GameCanvas.viewHeight + RunnerController.halfScreenHeight))
		{

			// Integer division aims at the player: a 100 px gap gives 10, which moves the bomb 20
			// px per tick; gaps under 10 px give 0.
			flySpeedX = (RunnerController. spriteX - newX) / 10;
			flyX = newX;
			flyY = newY;
			
			launchScrollX = RunnerController.scrollX;
			launchScrollY = RunnerController.scrollY;
		}
		else
		{
			flyX += (2 * flySpeedX);
			flyY += 8;
		}

	}
	
	
	public final void draw()
	{
		
		// In state 4 the boss is gone, and only paintTop draws the particles.
		if (state == 4)
		{
			return;
		}
		
		syncToCamera();
		
		screenX += swayX;
		screenY += velocityY;
		
		if (state == 3)
		{
			// Clamps the boss onto the ground line and sets landed, which update checks in state
			// 3.
			if (screenY >= GameCanvas.viewHeight - GameCanvas.heightMap[0][screenX + RunnerController.scrollX] - RunnerController.scrollY)
			{
				screenY = GameCanvas.viewHeight - GameCanvas.heightMap[0][screenX + RunnerController.scrollX] - RunnerController.scrollY;
				landed = true;
			}
		}
		
		// The modulo keeps the index inside the state's frame list after a state change.
		cFrame = animData.cells[state][frame % animData.frameCounts[state]];
		
		// Blinks while flashing: flashTimer 1, 4, 5, 8 and 9 draw, while 2, 3, 6, 7 and 10 are
		// skipped.
		if ((flashTimer % 4) < 2)
			Renderer.drawSpriteFrame(frames, screenX, screenY, cFrame, frame);
		
		// Once landed the animation stops on its current frame.
		if (!landed)
			frame = (frame < (animData.frameCounts[state] - 1)) ? frame + 1 : 0;
	
		
		
		flashTimer = (flashTimer > 0) ? ((flashTimer == 10) ? 0 : flashTimer + 1) : flashTimer;
		
		drawBomb();
		
	}	
	
	public final void paintTop() {		

		// Draws after spawning regardless of state, so the particles stay visible in state 4.
		if (particlesSpawned)
		for (int i = 0; i < (particleCount << 2); i++)
			particles[i].draw();
	}
	
	/**
	 * Only drawn in state 0 and while not flashing; the computed screen position is kept for
	 * bombHitsPlayer.
	 */
	private void drawBomb() {
		if (state == 0)
		if (flashTimer == 0) {
		screenX2 = flyX - (RunnerController.scrollX - launchScrollX);
		screenY2 = flyY - (RunnerController.scrollY - launchScrollY);
		Renderer.drawImage(frames[5], screenX2, screenY2, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	
}
