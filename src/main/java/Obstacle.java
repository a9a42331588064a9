/*
 * Runs a hazard of one of three kinds, each with its own shared sprite sheet and image set loaded
 * separately. On contact, unless the player is invulnerable, update deals takeHit(120), queues a
 * velocity against the player's facing direction plus a vertical push, and plays sound 18. draw
 * loops the animation and stores the cell that the collision test reads.
 */
import javax.microedition.lcdui.Image;

// Obstacle - knocks the player back when run into (types 0-2)
public final class Obstacle extends GameObject {
    /**
     * Ranges from 0 to 2 and indexes the static per-kind arrays.
     */
    private int kind;

    private AnimFrame cell;

    // Static asset management, one set per kind
    public static SpriteSheet[] sprites = new SpriteSheet[3];
    public static Image[][] images = new Image[3][];
    private static boolean[] assetsLoaded = new boolean[3];

    public Obstacle(int x, int y, int kind) {
        posX = x;
        posY = y;
        this.kind = kind;
    }

    /**
     * Only the given kind is loaded; the other kinds keep their state.
     */
    public static final void loadImages(int kind) {
        if (!assetsLoaded[kind]) {
            sprites[kind] = new SpriteSheet();
            images[kind] = new Image[1];
            loadSprite(sprites[kind], images[kind], kind, 1);
        }
        assetsLoaded[kind] = true;
    }

    /**
     * Unloads all three kinds at once.
     */
    public static final void unloadImages() {
        for (int i = 0; i < 3; i++) {
            assetsLoaded[i] = false;
            sprites[i] = null;
            images[i] = null;
        }
    }

    private boolean collidesWithPlayer() {
        if (GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width,
                posX + cell.offsetX - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), cell.width + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height,
                posY + cell.offsetY, cell.height)) {
            return true;
        }
        return false;
    }

    public final void update() {
        if (!RunnerController.invulnerable && collidesWithPlayer()) {
            RunnerController.takeHit(0x78);
            // For example, facing right with hangTicks 3 queues (-5, 8).
            RunnerController.queueVelocity(-5 * (RunnerController.facingRight ? 1 : -1), 5 + RunnerController.hangTicks);
            SoundManager.getInstance().play(18);
        }
    }

    public final void draw() {
        syncToCamera();
        cell = sprites[kind].cells[state][frame % sprites[kind].frameCounts[state]];
        Renderer.drawSpriteFrame(images[kind], screenX, screenY, cell, frame);
        if (frame < sprites[kind].frameCounts[state] - 1) { frame++; }
        else { frame = 0; }
    }
}
