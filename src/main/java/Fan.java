/*
 * Runs a map object that catches the player and throws them back the way they came. It reacts only
 * while the player's lane equals triggerLane. The first colliding tick saves both player
 * velocities, warps the player one frame width back from the object unless the level is 46 or 47,
 * and plays sound 33. The next tick queues the reversed velocity with the horizontal part raised
 * by a tenth, and starts a facing-dependent animation. draw stores the cell that the collision
 * test reads and returns to state 0 when a non-idle animation ends.
 */
import javax.microedition.lcdui.Image;

// Catapult - throws the player back the way it came
public final class Fan extends GameObject {
    /**
     * 0 while idle; 1 after the catch, while the throw waits for the next update.
     */
    private int hitState;
    private int savedSpeedX;
    private int savedSpeedY;
    // Lane in which the player triggers this catapult
    private int triggerLane = 1;

    private AnimFrame cell;

    // Static asset management
    public static SpriteSheet sprites;
    public static Image[] images;
    public static int frameWidth, frameHeight;
    private static boolean assetsLoaded = false;

    private boolean isAltLevel;

    public Fan(int x, int y) {
        posX = x;
        posY = y;
        frameWidth = images[0].getWidth();
        frameHeight = images[0].getHeight();

        // Pick the lane this catapult reacts in
        if (GameCanvas.heightMap[1][posX] == -32767 || GameCanvas.viewHeight - GameCanvas.heightMap[1][posX] < posY - frameHeight) {
            triggerLane = 0;
        }

        // Cache level type check for the warp behavior
        isAltLevel = GameCanvas.selectedLevel[GameCanvas.levelIndex] == 46
                || GameCanvas.selectedLevel[GameCanvas.levelIndex] == 47;
    }

    // Load sprites for this object
    public static final void loadImages() {
        if (!assetsLoaded) {
            sprites = new SpriteSheet();
            images = new Image[9];

            try {
                loader = new ResourceLoader("/img/obj/12/12");
                loader.keepData = true;
                for (int i = 0; i < 9; i++) {
                    if (i == 8) {
                        // Image 8 is taken at 8 plus worldIndex, so each world gets its own copy;
                        // images 0 to 7 are shared.
                        images[i] = loader.getImage(i + GameCanvas.worldIndex);
                    } else {
                        images[i] = loader.getImage(i);
                    }
                }
                sprites.load("/img/obj/12/sprite");
                loader = null;
                System.gc();
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
        assetsLoaded = true;
    }

    // Unload sprites
    public static final void unloadImages() {
        assetsLoaded = false;
        sprites = null;
        images = null;
    }

    // Collision check using RunnerController state
    private boolean collidesWithPlayer() {
        int adjustedSpriteX = 0;
        adjustedSpriteX += RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX;
        int adjustedSpriteY = 0;
        adjustedSpriteY += RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY;
        int halfFrame = RunnerController.frameWidth >> 1;
        // The horizontal box is widened by half the player's frameWidth as well as by |velocityX|.
        // The vertical box is the plain cell.
        if (GameCanvas.checkRange(adjustedSpriteX, RunnerController.currentFrame.width, posX + cell.offsetX
                - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), halfFrame + cell.width
                + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkRange(adjustedSpriteY, RunnerController.currentFrame.height, posY + cell.offsetY, cell.height)) {
            return true;
        }
        return false;
    }

    public final void update() {
      if (triggerLane == RunnerController.lane && (hitState > 0 || collidesWithPlayer())) {
          if (hitState == 0) {
              savedSpeedX = RunnerController.velocityX;
              savedSpeedY = RunnerController.velocityY;

              if (!isAltLevel) {
                // The warp lands one frameWidth back along the player's travel. For example,
                // frameWidth 30 and savedSpeedX 8 give posX-30, while -8 gives posX+30. Zero
                // counts as positive.
                RunnerController.queueWarp(posX - frameWidth * (savedSpeedX >= 0 ? 1 : -1), posY - 10);
              }
              hitState++;
              SoundManager.getInstance().play(33);
              return;
          }
          if (hitState == 1) {
            // Integer arithmetic: savedSpeedX 20 gives -22, and 7 gives -770/100 = -7. The
            // vertical velocity is just negated.
            RunnerController.queueVelocity(-savedSpeedX * 110 / 100, -savedSpeedY);
            setState(RunnerController.facingRight ? 1 : 2);
            hitState = 0;
          }
      } else {
          // Leaving the lane or losing contact cancels a pending throw.
          hitState = 0;
          if (frame == sprites.frameCounts[state] - 1) {
              setState(0);
          }
      }
    }

    // Render the object
    public final void draw() {
      syncToCamera();
      cell = sprites.cells[state][frame % sprites.frameCounts[state]];
      Renderer.drawSpriteFrame(images, screenX, screenY, cell, frame);
      if (frame < sprites.frameCounts[state] - 1) {
        frame++;
      } else if (state != 0) {
        setState(0);
      }
    }
}
