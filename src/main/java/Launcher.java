/*
 * Runs a launch pad. On first overlap it captures the player, warps them onto the pad until their
 * position matches exactly, then launches them upward with vertical velocity -30. state2 sequences
 * this: -1 idle, 0 capturing, 1 setting player animation 2, then counting until it passes the
 * state-1 frame count, when it returns to idle. pushPower keeps the horizontal speed from capture
 * time, or 15 times Portal.direction while a portal is linked. draw shows the static base image,
 * and drawAnimated shows the looping sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Launcher extends GameObject
{
	private int state2 = -1;
	public static int pushPower;
	private AnimFrame cFrame;
	
	public static SpriteSheet animData;
	public static Image[] frames;
	
	public static int frameWidth,frameHeight,halfWidth;
	
	private static boolean loaded;
	
	
	public Launcher(int x, int y)
	{
		posX = x;
		posY = y;
		frameWidth = frames[0].  getWidth();
		frameHeight = frames[0].getHeight();
		halfWidth = frameWidth >> 1;
		
	}
	
	public static final void loadImages()
	{		
		// load animation
		if (!loaded)
		{
			animData = new SpriteSheet();
			frames = new Image[11];
		
			loadSprite(animData, frames, 4, 11);
		}
		
		loaded = true;
	}


	public static final void unloadImages()
	{
		loaded = false;
		animData = null;
		frames = null;
	}
	
	private boolean overlapsPlayer() {
		// The box is widened by 5 px each side and stretched behind the player's travel: velocityX
		// 8 starts it 13 px left of the frame and makes it frameWidth + 18 wide.
		boolean ax = GameCanvas.checkRange(RunnerController.spriteX - RunnerController.halfWidth, RunnerController.frameWidth, screenX - halfWidth - 5 - ((RunnerController.velocityX < 0) ? 0 : RunnerController.velocityX), frameWidth + 10 + Math.abs(RunnerController.velocityX));
		// The box ends at screenY (bottom anchor) and is stretched upward by a rising player's
		// speed.
		boolean ay = GameCanvas.checkRange(RunnerController.spriteY - RunnerController.frameHeight, RunnerController.frameHeight, screenY  - frameHeight + ((RunnerController.velocityY < 0 ) ? RunnerController.velocityY: 0), frameHeight + Math.abs(RunnerController.velocityY));
		
		if (ax && ay)
			return true;
		
		return false;
	}
	
	public final void update()
	{
		if (state2 == -1)
		if (overlapsPlayer()) {	
			if (Portal.linkedId != -1)
				pushPower = 15 * Portal.direction;
			else
				pushPower = RunnerController.velocityX;
			RunnerController.setAnimState(0);
			SoundManager.getInstance().play(30);
			state2 = 0;
		}
		
		if (state2 == 0 && state == 0)
		{
			// Exact screen equality is required; until then the player is warped onto the pad each
			// tick.
			if (RunnerController.spriteY == screenY && RunnerController.spriteX == screenX)
			{
				RunnerController.queueVelocity(0, -30);
				setState(1);
			} 
			
			else
				RunnerController.queueWarp(posX, posY);
		}			
		
		if (state == 1)
		{
			// On the launch tick state2 is still 0, so tickWait runs once per launch before state2
			// advances.
			if (state2 == 0)
				tickWait(1);							
			else if (state2 == 1)
				RunnerController.setAnimState(2);
			else if (state2 > animData.frameCounts[state] - 1)
			{
				setState(0);
				state2 = -1;
				return;
			}

			
			state2++;
		}
		
	}
	
	public final void draw()
	{
		syncToCamera();
		Renderer.drawImage(frames[10], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
		
	}		
	
	public final void drawAnimated()
	{
		syncToCamera();
		

		cFrame = animData.cells[state][frame % animData.frameCounts[state]];
	
		
		Renderer.drawSpriteFrame(frames, screenX, screenY, cFrame, frame);
		
		frame = (frame < (animData.frameCounts[state] - 1)) ? frame + 1 : 0;
		
	
	}
	

	private int waitTicks; 
	/**
	 * Counts waitTicks up to ticks, queueing a vertical velocity of hangTicks on each counting
	 * call; a call that finds it equal resets it to 0 instead.
	 */
	private void tickWait(int ticks) {	
		if (waitTicks == ticks) {
			resetWait();
		} else {
			waitTicks++;
			RunnerController.queueVelocity (0, 0 + RunnerController.hangTicks);
		}
	}
	private void resetWait() {
		waitTicks = 0;
	}
}
