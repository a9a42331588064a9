/*
 * Runs a launcher that holds the player on top and then fires them opposite to their approach. On
 * contact update deactivates the player, saves their horizontal speed, warps them above the
 * stacked images 3 and 4, and picks animation 1 or 2 by direction. After that the animation frame
 * drives each step. Frame 1 holds the player, frame 2 queues the launch and plays sound 19, and
 * the last frame resets. draw advances frames only while airborne is false, which is how the hold
 * pauses the animation.
 */
import javax.microedition.lcdui.Image;

// Cannon - Launches character upward
public final class Sign extends GameObject {
    /**
     * -1 while idle, 0 on the contact tick, 1 while the launch animation plays.
     */
    private int launchState = -1;
    private int launchSpeed;

    private AnimFrame cell;

    // Static asset management
    public static SpriteSheet sprites;
    public static Image[] images;
    private boolean airborne;
    /**
     * Counts the extra ticks spent holding on frame 1.
     */
    private int timerCount;
    public static int frameWidth, frameHeight, halfFrameWidth;
    private static boolean assetsLoaded = false;

    public Sign(int x, int y) {
        posX = x;
        posY = y;
        frameWidth = images[0].getWidth();
        frameHeight = images[0].getHeight();
        halfFrameWidth = frameWidth >> 1;
    }

    public static final void loadImages() {
        if (!assetsLoaded) {
            sprites = new SpriteSheet();
            images = new Image[12];
            loadSprite(sprites, images, 20, 12);
        }
        assetsLoaded = true;
    }

    public static final void unloadImages() {
        assetsLoaded = false;
        sprites = null;
        images = null;
    }

    private boolean collidesWithPlayer() {
        // Uses screen coordinates. The player's box is centred by halfWidth, and the object's box
        // is centred by halfFrameWidth and raised above images 3 and 4. Both boxes grow with the
        // player's speed.
        if (GameCanvas.checkRange(RunnerController.spriteX - RunnerController.halfWidth, RunnerController.frameWidth, screenX - halfFrameWidth
                - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), frameWidth + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkRange(RunnerController.spriteY - RunnerController.frameHeight, RunnerController.frameHeight, screenY
                - (images[3].getHeight() + images[4].getHeight()) - frameHeight
                + (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0), frameHeight
                + Math.abs(RunnerController.velocityY))) {
            return true;
        }
        return false;
    }

    public final void update() {
        if (launchState == -1 && collidesWithPlayer()) {
            launchState = 0;
        }
        if (launchState == 0) {
            RunnerController.isActive = false;
            launchSpeed = RunnerController.velocityX;
            RunnerController.queueWarp(posX, posY - (images[3].getHeight() + images[4].getHeight()));
            // State 1 is used for positive speed, and state 2 for zero or negative speed.
            setState(launchSpeed > 0 ? 1 : 2);
            launchState++;
        }

        if (state == 0) {
            return;
        }

        if (frame == 1) {
            advanceTimer(1);
        } else if (frame == 2) {
            RunnerController.setAnimState(2);
            RunnerController.startHang(13);
            // Horizontal speed is 20 against the saved direction. For example, launchSpeed -5
            // gives +20, while 0 or more gives -20. The landing speed is the saved speed negated.
            RunnerController.queueVelocity(20 * (launchSpeed < 0 ? 1 : -1), 40 + RunnerController.hangTicks);
            RunnerController.queueLandingVx(-launchSpeed);
            SoundManager.getInstance().play(19);
            RunnerController.isActive = true;
        } else if (frame == sprites.frameCounts[state] - 1) {
            setState(0);
            launchState = -1;
        }
    }

    public final void draw() {
        syncToCamera();
        cell = sprites.cells[state][frame % sprites.frameCounts[state]];
        Renderer.drawSpriteFrame(images, screenX, screenY, cell, frame);
        if (!(airborne || frame >= sprites.frameCounts[state] - 1)) {
            frame++;
        }
    }

    /**
     * Called on frame 1. The first call sets airborne and counts to 1, which stops draw from
     * advancing. The second call clears airborne, so the next draw moves on to frame 2.
     */
    private void advanceTimer(int targetCycle) {
        if (timerCount == targetCycle) {
            resetTimer();
        } else {
            airborne = true;
            timerCount++;
            // Each held tick queues a zero horizontal velocity with a vertical value of hangTicks.
            RunnerController.queueVelocity(0, 0 + RunnerController.hangTicks);
        }
    }

    private void resetTimer() {
        airborne = false;
        timerCount = 0;
    }
}
