/*
 * Runs a moving grab point for the player. When the player's lower half meets it, update warps the
 * player onto it and then, each tick, onto the animation's grab point until a jump throws the
 * player off sideways. draw picks the small or large sheet by variant and advances the frame. It
 * also computes the next frame's grab point, which update warps to, so draw's cFrame must exist
 * before update runs. loadImages must precede the constructor, which reads frames[0].
 */
import javax.microedition.lcdui.Image;

public final class Flyer extends GameObject
{
	private int holdTicks;
	private int variant;
	
	private AnimFrame cFrame;
	private AnimFrame nFrame;
	
	public static SpriteSheet smallAnim, largeAnim;
	public static Image[] frames = new Image[7];
	public int offsetX, offsetY, anchorX;	// grab point of the next frame; anchorX is taken at frame 0
	
	private static boolean loaded;
	public static int frameWidth,frameHeight,halfWidth,halfHeight;
	
	public boolean attached = false;
	
	/**
	 * The size fields are static, so each construction overwrites them for every instance.
	 */
	public Flyer(int x, int y, int v) {
		posX = x;
		posY = y;
		variant = v;
		
		frameWidth = frames[0].  getWidth();
		frameHeight = frames[0].getHeight();
		
		halfWidth = frameWidth >> 1;
		halfHeight = frameHeight >> 1;
	}
	
	
	/**
	 * Both sheets index the same frames array; the large sheet only parses layout data.
	 */
	public static final void loadImages(int v)
	{		
		// load both the small and the large animation
		if (!loaded)
		{
			smallAnim = new SpriteSheet();
			largeAnim = new SpriteSheet();
			frames = new Image[7];
			
			loadSpriteNamed(smallAnim, frames, 25, 7, "sprite_S");
			largeAnim.load("/img/obj/25/sprite_L");
		}
		loaded = true;
	}
	
	
	public static final void unloadImages()
	{
		loaded = false;
		smallAnim = null;
		largeAnim = null;
		frames = null;
	}
	
	
	private boolean overlapsPlayer()
	{
		return GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width, posX + cFrame.offsetX, cFrame.width);

	}
	
	/**
	 * Tests the player's lower half against the flyer box. When the player is rising, the box is
	 * stretched upward by the speed, so velocityY -12 starts it 12 px higher and makes it 12 px
	 * taller.
	 */
	private boolean overlapsPlayerBelow()
	{
		return GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY + (RunnerController.currentFrame.height >> 1), 
				(RunnerController.currentFrame.height >> 1),  
		screenY + RunnerController.scrollY + cFrame.offsetY + ((RunnerController.velocityY < 0 ) ? RunnerController.velocityY : 0 ), 
				cFrame.height + Math.abs((RunnerController.velocityY < 0 ) ? RunnerController.velocityY : 0));

	}
	
	public final void update()
	{
		syncToCamera();
		
		if (overlapsPlayer())
		{
			// check player position
			if (holdTicks == 0)
			{
				if (!overlapsPlayerBelow())
				{
					attached = false;
					return;
				}
				
				
				attached = true;
				
				RunnerController.queueWarp(posX, posY - halfHeight);
				
				RunnerController.setActionType(0);
				RunnerController.jumpCount = 0;
				RunnerController.setJumpLocked(false);
				SoundManager.getInstance().play(28);
				GameCanvas.bumpCounter(4);
				
			}
			
			if (attached)
			if (holdTicks > 0 && (RunnerController.actionType == 5 || RunnerController.jumpCount > 0))
			{
				RunnerController.startHang(13);
				RunnerController.setJumpLocked(false);
				// Throws toward the side the grab point has moved since frame 0: left if offsetX
				// is below anchorX, otherwise right.
				RunnerController.queueVelocity(15 *((offsetX -anchorX < 0) ? -1 : 1), 20 + RunnerController.hangTicks);
				
				attached = false;
				holdTicks = 0;
				return;
			}
			else
			{
				RunnerController.queueWarp(posX + offsetX, posY + offsetY);
				RunnerController.setAnimState(0);
				RunnerController. grabbedLane = RunnerController.prevLane;
				
				holdTicks++;
			}
			
		}
		else
		{
			// Leaving horizontal overlap resets holdTicks, so the next contact is handled as a
			// fresh grab.
			holdTicks = 0;
		}
		
	}
	
	public final void draw()
	{
		
		SpriteSheet sheet = (variant == 25)? smallAnim : largeAnim;
		cFrame = sheet.cells[state][frame % sheet.frameCounts[state]];
		Renderer.drawSpriteFrame(frames, screenX, screenY, cFrame, frame);
		
		frame = (frame < (sheet.frameCounts[state] - 1)) ? frame + 1 : 0;
		
		nFrame = sheet.cells[state][frame % sheet.frameCounts[state] ];
		// Grab point 0 of the next frame, shifted by half the frame size, is where update will
		// warp the player.
		offsetX = nFrame.pointX[0] + halfWidth;
		offsetY = nFrame.pointY[0] + halfHeight;
		if (frame == 0)
			anchorX = offsetX;
		
		// Leaves screenX/screenY in world terms after drawing.
		screenX += RunnerController.scrollX;
		screenY += RunnerController.scrollY;
		
	}
	
}
