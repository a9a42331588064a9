/*
 * Bounces the player: while idle, update tests overlap, queues a reversed horizontal velocity,
 * plays a sound and enters state 1; draw animates that state and returns to state 0 after its last
 * frame. Sprites are static and shared by all bumpers. cell is set only in draw, so a draw must
 * precede the first collision test.
 */
import javax.microedition.lcdui.Image;

// Bumper - bounces the player back the way it came (type 8)
public final class Bumper extends GameObject {
    private AnimFrame cell;

    // Static asset management
    public static SpriteSheet sprites;
    public static Image[] images;
    private static boolean assetsLoaded = false;

    public Bumper(int x, int y) {
        posX = x;
        posY = y;
    }

    public static final void loadImages() {
        if (!assetsLoaded) {
            sprites = new SpriteSheet();
            images = new Image[2];
            loadSprite(sprites, images, 8, 2);
        }
        assetsLoaded = true;
    }

    public static final void unloadImages() {
        assetsLoaded = false;
        sprites = null;
        images = null;
    }

    private boolean collidesWithPlayer() {
        // The horizontal range is widened by |velocityX| toward where the player came from: posX
        // 100, offset 0, width 10 and velocityX 6 give start 94, length 16.
        if (GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width,
                posX + cell.offsetX - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), cell.width + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height,
                posY + cell.offsetY + (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0), cell.height + Math.abs(RunnerController.velocityY))) {
            return true;
        }
        return false;
    }

    public final void update() {
        if (state == 0 && collidesWithPlayer()) {
            // Reverses velocityX and adds 5 against facing, so velocityX 8 while facing right
            // queues -13.
            RunnerController.queueVelocity(-RunnerController.velocityX - 5 * (RunnerController.facingRight ? 1 : -1), 20 + RunnerController.hangTicks);
            setState(1);
            SoundManager.getInstance().play(14);
        }
    }

    public final void draw() {
        syncToCamera();
        cell = sprites.cells[state][frame % sprites.frameCounts[state]];
        Renderer.drawSpriteFrame(images, screenX, screenY, cell, frame);
        // In state 0 the frame stops at the last one and stays there.
        if (frame < sprites.frameCounts[state] - 1) {
            frame++;
        } else if (state != 0) {
            setState(0);
        }
    }
}
