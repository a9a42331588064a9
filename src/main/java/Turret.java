/*
 * Moves the player between linked turrets. An entry turret (spawnId 0 or 1) captures the player on
 * contact, pulls them across during its state-2 animation and hides them at frame 2. A turret then
 * acts when the shared phase equals its spawnId (warp), spawnId + 5 (wait) or spawnId + 10
 * (eject), and each step adds 5 to phase. draw sets cFrame for the contact test, and drawAnimated
 * plays and changes states. resetShared puts phase back to idle (-1).
 */
import javax.microedition.lcdui.Image;

public final class Turret extends GameObject
{
	
	private AnimFrame cFrame;
	
	public static SpriteSheet animData;
	public static Image[] frames;
	
	public static int hitWidth = 94;
	public static int hitHeight = 94;
	
	private static boolean loaded;
	
	public static int phase;
	public static int lastX, lastY;
	
	public Turret(int x, int y, int v)
	{
		posX = x;
		posY = y;
		spawnId = v;
		
		// Entry turrets start in state 0, and all others start in state 1.
		if (v < 2)
		{
			setState(0);
		} else {
			setState(1);
		}
	}
	
	public static final void resetShared() {
		lastY = -65535;
		phase = -1;
	}
	
	

	public final void update()
	{

		if (spawnId < 2) {
		
			// Only an idle sequence (phase below 0) lets a state-0 entry turret capture.
			if (phase < 0 && state == 0) {
				if (GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX ,RunnerController.currentFrame.width, posX + cFrame.offsetX, cFrame.width)
						&& GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY , RunnerController.currentFrame.height, posY + cFrame.offsetY  ,cFrame.height))
				{
				
					
					
					RunnerController.velocityX = 0;
					RunnerController.velocityY = 0;
					// Snaps the player 12 px behind the turret on the side they face.
					RunnerController.teleport(posX + ((RunnerController.facingRight) ? -12 :  12), posY);
					GameCanvas.battleOver = true;
					phase = spawnId;
					setState(2);
					
					return;
				}
			}
			
			if (spawnId == phase)
			{
				// Slides the player across the turret: facing right, the offset is -6 at frame 0,
				// 0 at frame 1 and +6 at frame 2.
				RunnerController.teleport(posX + ((RunnerController.facingRight ) ? -(6 - (frame * 6)) :  (6 - (frame * 6))), posY);
				if (state == 2 && frame == 2) {
					RunnerController.setHidden(true);
					phase += 5;
					
						SoundManager.getInstance().play(24);
					return;
				}
			}
			
		}
		else
		{
			if (spawnId == phase ) {
				// Waits for the player to reach the turret's x before warping them 20 px above it.
				if (RunnerController.currentPosX >= posX) {
					
					// Pulls the scroll back by a quarter width, stopping at 0.
					if (RunnerController.scrollX > RunnerController.quarterWidth )
						RunnerController.scrollX -= RunnerController.quarterWidth;
					else
						RunnerController.scrollX = 0;

					phase += 5;
					
					lastX = posX;
					lastY = posY - 20;

					RunnerController.teleport(lastX, lastY);
						
					RunnerController.clampVerticalScroll();
				}
			} else if (spawnId + 5 == phase) {
				return;
			} else if (spawnId + 10 == phase) {
				// Eject step: plays state 4, sets a fixed launch velocity, resets phase to idle
				// and shows the player again.
				setState(4);
				RunnerController.velocityX = 0;
				RunnerController.velocityY = 0;
				RunnerController.queueVelocity(3, 30);
				RunnerController.setActionType(0);
				phase = -1;
				RunnerController.setHidden(false);
			}
		}
	}
	
	public final void draw()
	{
		syncToCamera();
		
		cFrame = animData.cells[state][frame];
		Renderer.drawSpriteFrame(frames, screenX, screenY, cFrame, frame);
	}
	
	
	public final void drawAnimated()
	{
		if (state == 2) {
			// During capture, the state + 1 sheet is drawn over the base frame.
			cFrame = animData.cells[state + 1][frame];
			Renderer.drawSpriteFrame(frames, screenX, screenY, cFrame, frame);
		}
		if (spawnId < 2) {			
			// Entry turrets loop state 0 and return from state 2 to state 1; others return from
			// state 4 to state 1 and hold on the last frame otherwise.
			if (frame < (animData.frameCounts[state] - 1))
				frame++;
			else if (state == 0)
				frame = 0;
			else if (state == 2)
				setState(1);
		}
		else
		{
			if (frame < (animData.frameCounts[state] - 1))
				frame++;
			else if (state == 4)
				setState(1);
		}
		
	}
	
	public static final void loadImages() {            
		
		// load animation 
		if (!loaded)
		{
			animData = new SpriteSheet(); 
			frames = new Image[9]; 
			
			loadSprite(animData, frames, 28, 9);

			
			loaded = true;
		}
	}
	

}
