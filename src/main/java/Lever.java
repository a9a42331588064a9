import javax.microedition.lcdui.Image;

/**
 * Object the player can stand on. When pushed with enough power while the player
 * is on it, it plays its activation animation and is released from the level.
 */
public final class Lever extends GameObject {
    public static SpriteSheet spriteSet; // Sprite sheet with lever animation frames
    public static Image[] images;         // Lever images (7 frames)

    public static int imageWidth;   // Total width of the lever (3 image widths)
    public static int imageHeight;  // Height of the lever

    private static boolean loaded = false; // Whether sprites are loaded
    private int armState = -1;  // -1 = waiting for the player, 0 = armed
    private AnimFrame currentFrame; // Currently active animation frame
    private int stage;        // Counter used by advanceStage()

    /**
     * Creates a lever.
     * @param x world X position
     * @param y world Y position
     */
    public Lever(int x, int y) {
        posX = x;
        posY = y;
        // Static, so every lever overwrites it; the lever counts as three image widths wide.
        imageWidth = images[0].getWidth() * 3;
        imageHeight = images[0].getHeight();
    }

    public final static void loadImages() {
        // 42 entries, 7 per world: image i is recoloured from entry i to entry i + 7 * worldIndex,
        // so worldIndex must be 0 to 5; world 0 maps each colour to itself.
        int npal[] = {
        10399147, 3162174, 13303799, 3421236, 13303799, 3162174, 9678251, 689237, 3724132, 16771584, 881193,
        16771584, 3724132, 689237, 16582418, 14711816, 16771584, 4063522, 16771584, 14711816, 8193810, 1325233,
        8102655, 16777215, 133974, 16777215, 8102655, 1325233, 16739534, 11206813, 16777215, 5440884, 16777215,
        11206813, 16739534, 14063103, 1323697, 10092527, 203637, 10092527, 1323697, 14063103};
        if(!loaded) {
            spriteSet = new SpriteSheet();
            images = new Image[7];
            try {
                loader = new ResourceLoader("/img/obj/5/5");
                loader.keepData = true;
                for(int i = 0; i < 7; i++)
                    images[i] = loader.recolor(i, npal[i],
                    npal[i + 7 * GameCanvas.worldIndex]);

                spriteSet.load("/img/obj/5/sprite");
                // Dropped before System.gc() so the loader is unreachable when collection is
                // requested.
                loader = null;
                System.gc();
            }
            catch(Exception e) {
                // Errors are only printed; loaded still becomes true below, so a failed load is
                // not retried until unloadImages().
                System.out.println(e);
            }
        }
        loaded = true;
    }

    public final static void unloadImages() {
        loaded = false;
        spriteSet = null;
        images = null;
    }

    /** Checks if the player is close enough to interact with the lever. */
    private boolean isPlayerNear() {
        // currentFrame is only set in draw(), so this needs draw() to have run once. The lever
        // range is widened by |velocityX| on the side the player comes from, and vertically
        // reaches up by the rising speed, or by 5 px when not rising.
        if(GameCanvas.checkOverlap(
        RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX,
        RunnerController.currentFrame.width,
                       posX + currentFrame.offsetX -
                        (RunnerController.facingRight ? RunnerController.velocityX : 0),
        currentFrame.width +
                       Math.abs(RunnerController.velocityX)) &&
        GameCanvas.checkOverlap(
        RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY,
        RunnerController.currentFrame.height,
                       posY + currentFrame.offsetY +
                        (RunnerController.velocityY < 0 ? RunnerController.velocityY : -5),
        currentFrame.height +
                       Math.abs(RunnerController.velocityY))) {
            return true;
        }
        return false;
    }

    /**
     * Detects each frame whether the player is standing on the lever.
     * If so, sets up the ceiling Y for physics handling.
     */
    public final void checkPlatform() {
        // grabY holds the posX of the lever being stood on, -1 when none; leaving the range frees
        // it and resets ceilingY to 65535.
        if(RunnerController.grabY == posX) {
            // Player is standing on this lever -- release it when they leave
            if(!isPlayerNear()) {
                RunnerController.grabY = -1;
                RunnerController.ceilingY = 65535;
            }
            return;
        }
        // Same threshold as update(): at speedPercent 100, push power under 20 lets the player
        // stand here, while 20 or more activates the lever instead.
        if(GameCanvas.tileMap[posX] > 0 && isPlayerNear() &&
        Math.abs(Launcher.pushPower) < (20 * RunnerController.speedPercent) / 100) // Not too much push power
        {
            setState(0);
            RunnerController.grabY = posX;
            // The ceiling is the top of the current animation cell.
            RunnerController.ceilingY = posY + currentFrame.offsetY;
            Launcher.pushPower = 0;
            if(RunnerController.velocityY < 0)
                SoundManager.getInstance().play(14);
        }
    }

    public final void update() {
        // armState only moves from -1 to 0 and never back.
        if(armState == -1 && GameCanvas.tileMap[posX] > 0 && isPlayerNear())
            // Player has stepped on it -- arm the lever
            armState = 0;
        // Activation also needs the lever idle (state 0) and the runner's spriteY not exactly at
        // the lever top on screen.
        if(armState == 0 && state == 0 &&
           Math.abs(Launcher.pushPower) >= (20 * RunnerController.speedPercent) / 100 &&
           RunnerController.spriteY != screenY - imageHeight)
        {
            // Push power is high enough -- activate the lever
            RunnerController.queueWarp(RunnerController.spriteX + RunnerController.scrollX, posY - imageHeight);
            setState(1);     // Switch to activation animation
            GameCanvas.hideTile(posX);
        }
        if(state == 1) {
            if(frame == 0) {
                advanceStage(0);
                return;
            }
            if(frame == 1) {
                SoundManager.getInstance().play(22);
            } else
            if(frame == spriteSet.frameCounts[state] - 1)
            {
                // draw() holds the last frame, so push power is cleared every tick once the
                // activation has ended.
                Launcher.pushPower = 0;
            }
        }
    }

    public final void draw() {
        syncToCamera();
        currentFrame = spriteSet.cells[state][frame % spriteSet.frameCounts[state]];
        Renderer.drawSpriteFrame(images, screenX, screenY, currentFrame, frame);
        // Holds on the last frame instead of looping.
        if(frame < spriteSet.frameCounts[state] - 1) {
            frame++;
            return;
        }
    }

    /**
     * If the stage matches the current counter, reset the counter.
     * Otherwise count up and set the player's vertical velocity.
     */
    private void advanceStage(int i) {
        if(stage == i) {
            resetStage();
            return;
        } else {
            stage++;
            RunnerController.queueVelocity(0, 0 + RunnerController.hangTicks);
            return;
        }
    }

    private void resetStage() {
        stage = 0;
    }
}
