/*
 * Draws the wall and on each update pushes back a runner whose box meets it; update reads the cell
 * draw last picked, so draw must run first.
 */
import javax.microedition.lcdui.Image;

// Wall - stops the player, whatever its height (type 24)
public final class Wall extends GameObject {
    private AnimFrame cell;

    // Static asset management
    public static SpriteSheet sprites;
    public static Image[] images;
    private static boolean assetsLoaded = false;

    public Wall(int x, int y) {
        posX = x;
        posY = y;
    }

    public static final void loadImages() {
        if (!assetsLoaded) {
            sprites = new SpriteSheet();
            images = new Image[1];
            loadSprite(sprites, images, 24, 1);
        }
        assetsLoaded = true;
    }

    public static final void unloadImages() {
        assetsLoaded = false;
        sprites = null;
        images = null;
    }

    public final void update() {
        // Widens the wall's span by the runner's speed on its approach side: velocityX 6, offset
        // 0, width 16, posX 100 gives 94 to 116.
        if (GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width,
                posX + cell.offsetX - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), cell.width + Math.abs(RunnerController.velocityX))) {
            // Sends the runner away at speed 5 on its own side, keeping its vertical speed.
            RunnerController.queueVelocity(RunnerController.spriteX + RunnerController.scrollX < posX ? -5 : 5, RunnerController.velocityY);
        }
    }

    public final void draw() {
        syncToCamera();
        cell = sprites.cells[state][frame % sprites.frameCounts[state]];
        Renderer.drawSpriteFrame(images, screenX, screenY, cell, frame);
    }
}
