/*
 * Runs a grab point that rises from its spawn position and carries a player who catches it. update
 * moves it up 3 px per tick, or 5 px per held tick, and while held it warps the player, their
 * trail and their landing speed to it. The player is released on a jump or at age 60 with a push.
 * State 1 plays a one-shot animation, after which age, stretch and position reset to state 0.
 * drawAnimated blinks it after age 50 and loops only state 0.
 */
import javax.microedition.lcdui.Image;

public final class Grapple extends GameObject
{
	public static boolean grappling;
	private int grabSpeedX;
	private int ageTicks;
	private int stretch;
	private int segmentLength = 3;
	
	private AnimFrame cFrame;
	
	public static SpriteSheet animData;
	public static Image[] frames;
	
	private static boolean loaded;
	
	public static int frameWidth,frameHeight,halfWidth,halfHeight;
	
	public Grapple(int x, int y)
	{
		
		// position
		posX = x;
		posY = y;
		frameWidth = frames[0].  getWidth();
		frameHeight = frames[0].getHeight();
		halfWidth = frameWidth >> 1;
		halfHeight = frameHeight >> 1;
	}
	
	
	public static final void loadImages()
	{		
		// load frames
		if (!loaded)
		{
			animData = new SpriteSheet();
			frames = new Image[4];
		
			loadSprite(animData, frames, 27, 4);
		}
		loaded = true;
	}
	
	
	public static final void unloadImages()
	{
		loaded = false;
		animData = null;
		frames = null;
	}
	
	
	public final void update()
	{		

		// Stays idle at its spawn point until it comes within 448 px right of the scroll.
		if (ageTicks == 0 && posX -  RunnerController.scrollX > 448)
				{
					screenX = posX;
					screenY = posY;
					return;
				}
				
		segmentLength = (stretch > 0) ? 5 : 3;
		
		screenX = posX - RunnerController.scrollX;
		// ageTicks is pre-incremented. A held tick adds 5 to the rise and a free tick adds 3: (age
		// - stretch) * 3 + stretch * 5.
		screenY = posY - RunnerController.scrollY - ((++ageTicks - stretch) * 3 + stretch * segmentLength);
		
		boolean ax = GameCanvas.checkRange(RunnerController.spriteX - RunnerController.halfWidth, RunnerController.frameWidth, screenX - (halfWidth / 2), halfWidth);
		// The vertical test uses the upper half of the player frame and a box stretched by the
		// player's vertical speed.
		boolean ay = GameCanvas.checkRange(RunnerController.spriteY - RunnerController.frameHeight, RunnerController.frameHeight >> 1, screenY - halfHeight - (halfHeight / 2) + ((RunnerController.velocityY < 0 ) ? RunnerController.velocityY: 0), halfHeight + Math.abs(RunnerController.velocityY));
		
		if (ax)
		{
			
			
			if (stretch == 0)
			{
				if (ay)
				{
					// Above the speed limit, 25 scaled by speedPercent (25 at 100 percent), the
					// player passes through: state 1 starts with no grab.
					if (Math.abs(RunnerController.velocityX) > ((25 * RunnerController.speedPercent / 100)))
					{
						setState(1);
					}
					else
					{
						RunnerController.setActionType(0);
						RunnerController.jumpCount = 0;
						RunnerController.setJumpLocked(false);
						SoundManager.getInstance().play(28);
					}
					
					grabSpeedX = RunnerController.velocityX;
				}
				else
				{

					// Horizontal but not vertical overlap on a fresh grab: stores world
					// coordinates and skips the timeout and reset checks.
					screenX += RunnerController.scrollX;
					screenY += RunnerController.scrollY;
					return;

				}
			}
			
			
			if (state == 1)
			{}
			else
			{
				RunnerController.startHang(13);
				RunnerController.setJumpLocked(false);
				
				// A jump or age 60 releases the player with a push in the direction captured at
				// the grab.
				if (RunnerController.actionType == 5 || RunnerController.jumpCount > 0 || ageTicks >= 60) 
				{
					RunnerController.queueVelocity(10 * ((grabSpeedX  < 0) ? -1 : 1), 15 + RunnerController.hangTicks);
					setState(1);
					stretch = 0;
					segmentLength = 3;
					grappling = false;
					
					

					screenX += RunnerController.scrollX;
					screenY += RunnerController.scrollY;
					return;

				}
				else
				{
					int tx = screenX + RunnerController.scrollX;
					// Warps the player 5 px plus one segment above the grab point.
					int ty = screenY + RunnerController.scrollY - 5 - segmentLength;
										
					RunnerController.queueWarp(tx, ty);
					
					// Overwrites trail entries 1 to comboCount with the grab point, 8 px lower, so
					// the trail collapses onto it.
					for (int i = 0; i < RunnerController.comboCount; i++)
					{
						RunnerController.trailX[RunnerController.comboCount - i] = tx;
						RunnerController.trailY[RunnerController.comboCount -i] = ty + 8;
					}
					
					RunnerController.setAnimState(0);
					RunnerController. grabbedLane = RunnerController.prevLane;
					RunnerController.queueLandingVx(grabSpeedX);
					
					grappling = true;
					// The grab sound plays only on the first held tick, while stretch is still 0.
					if (stretch == 0)
						SoundManager.getInstance().play(28);
					
					stretch++;
				}								
			}
		}
		else if (ageTicks == 60)
		{
			setState(1);
		}
		else if (state == 1)
		{
			// On the last frame of state 1, resets to the spawn position and restarts at state 0.
			if (frame == (animData.frameCounts[state] - 1))
			{
				screenX = posX - RunnerController.scrollX;
				screenY = posY - RunnerController.scrollY;
				ageTicks = 0;
				stretch = 0;
				setState(0);
			}
		}
		
				
		screenX += RunnerController.scrollX;
		screenY += RunnerController.scrollY;
	}
	
	public final void drawAnimated()
	{

		int sx = screenX - RunnerController.scrollX;
		int sy = screenY  - RunnerController.scrollY;
		
	

		
		cFrame = animData.cells[state][frame % animData.frameCounts[state]];
		
		
		if (ageTicks > 50)
		{
			// After age 50, every tick where ageTicks % 4 is 3 is skipped, making it blink.
			if (ageTicks % 4 > 2) return;
		}
		
		Renderer.drawSpriteFrame(frames, sx,sy, cFrame, frame);
		
		
		// State 1 stops on its last frame, which update detects to reset.
		if (frame < (animData.frameCounts[state] - 1))
			frame++;
		else
		if (state == 0)
			frame = 0;

		

	
	
	}

	
}
