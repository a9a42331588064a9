/*
 * Runs a map object that pins the player just above it on contact and then launches them upward.
 * update works through bounceState in two ticks. On the first colliding tick it saves the player's
 * horizontal speed, queues a warp to ten pixels above the object, plays sound 33 and starts a
 * hang. On the next tick it queues the launch velocity and plays animation state 1. Outside level
 * 59 it also slows a player who is approaching the object. draw stores the cell that
 * collidesWithPlayer reads, so draw has to run before the first collision test.
 */
import javax.microedition.lcdui.Image;

// Trampoline - spring platform that launches character upward
public final class Balloon extends GameObject {
    /**
     * -1 while idle, 0 on the tick contact is found, 1 while the launch is pending for the next
     * update.
     */
    private int bounceState = -1;
    /**
     * Only the sign of this value is used later, to choose the direction of the launch.
     */
    private int savedSpeed;
    /**
     * The player's vertical velocity from the previous update, read by the early-return guard.
     */
    private int prevVelocityY;

    private AnimFrame cell;

    // Static asset management
    public static SpriteSheet sprites;
    public static Image[] images;
    /**
     * These are static, so every constructor overwrites them from images[0] and all instances
     * share one value.
     */
    public static int frameWidth, frameHeight, halfFrameWidth;
    private static boolean assetsLoaded = false;
    /**
     * Static, so the most recently constructed instance decides this flag for every instance.
     */
    private static boolean isSpecialLevel = false;

    public Balloon(int x, int y) {
        posX = x;
        posY = y;
        // loadImages must have run before construction, because images is read here.
        frameWidth = images[0].getWidth();
        frameHeight = images[0].getHeight();
        halfFrameWidth = frameWidth >> 1;

        // Cache special level check for trampoline warp
        isSpecialLevel = GameCanvas.selectedLevel[GameCanvas.levelIndex] == 59;
    }

    /**
     * Images 0 to 7 are shared by all worlds, while image 8 is taken at 8 plus worldIndex.
     * assetsLoaded becomes true even if loading throws, so a failed load is not retried until
     * unloadImages is called.
     */
    public static final void loadImages() {
        if (!assetsLoaded) {
            sprites = new SpriteSheet();
            images = new Image[9];
            try {
                loader = new ResourceLoader("/img/obj/11/11");
                // Keeps the pack bytes between getImage calls, so the file is read once for all
                // nine images.
                loader.keepData = true;
                for (int i = 0; i < 9; i++) {
                    if (i == 8) {
                        images[i] = loader.getImage(i + GameCanvas.worldIndex);
                    } else {
                        images[i] = loader.getImage(i);
                    }
                }
                sprites.load("/img/obj/11/sprite");
                // Releasing the loader lets the kept pack bytes be collected by the gc call that
                // follows.
                loader = null;
                System.gc();
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
        assetsLoaded = true;
    }

    public static final void unloadImages() {
        assetsLoaded = false;
        sprites = null;
        images = null;
    }

    public final boolean collidesWithPlayer() {
        // Tests both axes. The player's box is sprite position plus scroll plus frame offset. The
        // cell box is widened by the player's speed so a fast player cannot pass through it in one
        // tick. For example, velocityX 6 and cell.offsetX -10 give a box starting at posX-16 with
        // width cell.width+6. The vertical box is extended upward only when velocityY is negative.
        if (RunnerController.velocityY <= 0
                && GameCanvas.checkRange(
                RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width, posX
                + cell.offsetX - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), cell.width
                + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkRange(
                RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height, posY
                + cell.offsetY
                + (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0), cell.height
                + (RunnerController.velocityY < 0 ? Math.abs(RunnerController.velocityY) : 0))) {
            return true;
        }
        return false;
    }

    public final void update() {
        // Damping applies when the player is on the approaching side, facing the object, and not
        // more than frameHeight+10 above its screen y. Integer division means speeds below 10 are
        // unchanged, and 25 becomes 23.
        if (!isSpecialLevel) {
            if (RunnerController.facingRight
                    && RunnerController.spriteX < screenX - halfFrameWidth && RunnerController.spriteY >= screenY - frameHeight - 10
                    && RunnerController.velocityX > 0) {
                RunnerController.velocityX -= RunnerController.velocityX / 10;
            } else if (!RunnerController.facingRight && RunnerController.spriteX > screenX + halfFrameWidth
                    && RunnerController.spriteY >= screenY - frameHeight - 10
                    && RunnerController.velocityX < 0) {
                RunnerController.velocityX += Math.abs(RunnerController.velocityX / 10);
            }
        }

        // Collision is skipped when the object is idle, the player had no vertical velocity this
        // tick or last tick, and actionType is not 5.
        if (!((bounceState != -1) || (prevVelocityY != 0) || (RunnerController.velocityY != 0) || (RunnerController.actionType == 5))) {
            return;
        }

        if (bounceState == -1 && collidesWithPlayer()) {
            savedSpeed = RunnerController.velocityX;
            bounceState = 0;
        }
        if (bounceState >= 0) {
            if (bounceState == 0) {
              // On level 59 the warp keeps the player's current x; elsewhere it snaps the player
              // to the object's x.
              if (isSpecialLevel) {
                RunnerController.queueWarp(RunnerController.spriteX + RunnerController.scrollX, posY - 10);
              } else {
                RunnerController.queueWarp(posX, posY - 10);
              }
              bounceState++;
                SoundManager.getInstance().play(33);
              RunnerController.jumpCount = 1;
              RunnerController.startHang(13);
            } else if (bounceState == 1) {
              // Horizontal speed is 10 toward the sign of savedSpeed, with 0 counting as positive.
              // For example, savedSpeed -3 with hangTicks 2 queues (-10, 57).
              RunnerController.queueVelocity(10 * (savedSpeed <= -1 ? -1 : 1), 0x37 + RunnerController.hangTicks);
              setState(1);
              bounceState = -1;
            }
        } else {
            // When there is no bounce, the idle animation is restored once the current animation
            // reaches its last frame.
            bounceState = -1;
            if (frame == sprites.frameCounts[state] - 1) {
                setState(0);
            }
        }
        prevVelocityY = RunnerController.velocityY;
    }

    public final void draw() {
        syncToCamera();
        // The modulo keeps the index inside the state's frame count.
        cell = sprites.cells[state][frame % sprites.frameCounts[state]];
        Renderer.drawSpriteFrame(images, screenX, screenY, cell, frame);
        // After the last frame of the launch animation has been drawn, the object returns to state
        // 0.
        if (state == 1 && frame == sprites.frameCounts[state] - 1) {
            setState(0);
        }
        if (frame < sprites.frameCounts[state] - 1) {
            frame++;
        }
    }
}
