/*
 * Runs a hook the player hangs from. When the player touches it, checkPlatform sets grabY to this
 * object's posX and ceilingY to posY plus the player's frameHeight, and plays sound 28. Both
 * values are cleared once contact ends. draw loops the animation and stores the cell that the
 * collision test reads, so draw must run before checkPlatform.
 */
import javax.microedition.lcdui.Image;

// HookPoint - the player hooks on and hangs from it (type 17)
public final class HookPoint extends GameObject {
    private AnimFrame cell;

    // Static asset management
    public static SpriteSheet sprites;
    public static Image[] images;
    private static boolean assetsLoaded = false;

    public HookPoint(int x, int y) {
        posX = x;
        posY = y;
    }

    public static final void loadImages() {
        if (!assetsLoaded) {
            sprites = new SpriteSheet();
            images = new Image[1];
            loadSprite(sprites, images, 17, 1);
        }
        assetsLoaded = true;
    }

    public static final void unloadImages() {
        assetsLoaded = false;
        sprites = null;
        images = null;
    }

    private boolean collidesWithPlayer() {
        // The box grows with speed. Horizontally the shift by velocityX applies only when the
        // player faces right. Vertically the box starts 5 pixels above the cell unless velocityY
        // is negative.
        if (GameCanvas.checkOverlap(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width,
                posX + cell.offsetX - (RunnerController.facingRight ? RunnerController.velocityX : 0), cell.width + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkOverlap(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height,
                posY + cell.offsetY + (RunnerController.velocityY < 0 ? RunnerController.velocityY : -5), cell.height + Math.abs(RunnerController.velocityY))) {
            return true;
        }
        return false;
    }

    // Hang the player below the hook while it touches it
    public final void checkPlatform() {
        if (RunnerController.grabY == posX) {
            if (!collidesWithPlayer()) {
                RunnerController.grabY = -1;
                // 0xffff is the cleared ceiling value, the same one Cloud uses.
                RunnerController.ceilingY = 0xffff;
            }
        } else if (collidesWithPlayer()) {
            RunnerController.grabY = posX;
            // For example, posY 100 and a player frameHeight of 40 set ceilingY to 140.
            RunnerController.ceilingY = posY + RunnerController.frameHeight;
            SoundManager.getInstance().play(28);
        }
    }

    public final void draw() {
        syncToCamera();
        cell = sprites.cells[state][frame % sprites.frameCounts[state]];
        Renderer.drawSpriteFrame(images, screenX, screenY, cell, frame);
        if (frame < sprites.frameCounts[state] - 1) { frame++; }
        else { frame = 0; }
    }
}
