/*
 * Runs a looping spring hazard that knocks the player back only during animation frames 9 to 12.
 * The player is skipped when invulnerable or when characterId is 6. draw advances frames 9 to 12
 * every tick and the rest every second tick, wrapping to 0 after the last. draw also sets the
 * cFrame that the collision test reads.
 */
import javax.microedition.lcdui.Image;

public final class Spring extends GameObject
{
 
	
	public static SpriteSheet animData = new SpriteSheet();
	public static Image[] frames = new Image[8];
	public static boolean loaded;
	
	public int frameCounter;
	

	private AnimFrame cFrame;
	
	
	public static int hitWidth;
	public static int hitHeight;
	
	public Spring(int x, int y) {
		posX = x;
		posY = y;
		hitWidth = 31;
		hitHeight = 26;
		setState(0);
	}
	

	public static final void loadImages()
	{
		
		// load frames
		if (!loaded)
			loadSprite(animData, frames, 22, 8);
		
		loaded = true;
		
	}

	
	
	/**
	 * Both boxes are in world space; the spring box is stretched behind the player's horizontal
	 * and vertical travel so fast movement still registers.
	 */
	private boolean collidesWithPlayer()
	{
		if (GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX,RunnerController.currentFrame.width, 
			posX + cFrame.offsetX - ((RunnerController.velocityX < 0) ? 0 : RunnerController.velocityX), cFrame.width + Math.abs(RunnerController.velocityX))
			&&
			GameCanvas.checkRange(RunnerController.spriteY +RunnerController.scrollY + RunnerController.currentFrame.offsetY,RunnerController.currentFrame.height,
			posY + cFrame.offsetY + ((RunnerController.velocityY < 0) ? RunnerController.velocityY : 0), cFrame.height + Math.abs(RunnerController.velocityY))) {
			return true;
		} 
			return false;
	}
	
	public final void update()
	{
		
		// check collision
		if (!RunnerController.invulnerable)
		if (RunnerController.characterId != 6)
		if ( frame >= 9 && frame <= 12)
		if ( collidesWithPlayer()) {

			// Pushes against the travel direction: -10 when velocityX is 0 or more, +10 when
			// moving left, with vertical 20.
			RunnerController.queueVelocity(-10 * ((RunnerController.velocityX < 0) ? -1 : 1), 20);
			SoundManager.getInstance().play(14);
		}
		
	}
	
	
	public final void draw()
	{
		syncToCamera();

		// The frame index is not wrapped here, so it must stay below the state's frame count,
		// which the reset below keeps.
		cFrame = animData.cells[state][frame];
		Renderer.drawSpriteFrame(frames, screenX, screenY, cFrame, frame);
		
		

		if (frame == animData.frameCounts[state] - 1)
		{
			frame = 0;
			frameCounter = 0;
			
		}
		else
		{
		
			// frames 9-12 advance every tick, the rest every other tick
			if (frame >= 9 && frame <= 12) {
				frame++;
			} else {
				// frameCounter counts ticks: outside frames 9 to 12 the frame advances on counter
				// values 2, 4, 6 and so on.
				if ((++frameCounter % 2) == 0)
					frame++;
				
			}
		

		}
		
	}
	
}
