/*
 * Animates a hazard that knocks the runner back, but only during animation frames 9 to 11. Draw
 * picks the current cell and advances the frame, and update uses that cell for a velocity-widened
 * overlap test. Draw must therefore run once before update, or the cell is still null.
 */
import javax.microedition.lcdui.Image;

public final class CoinSprite extends GameObject {

    private AnimFrame cell;
    public static SpriteSheet animTable;
    public static Image[] images;
    public static int frameWidth = 31;
    public static int frameHeight = 26;
    private static boolean loaded = false;

    /**
     * Throttles the animation so that, outside frames 9 to 12, the frame advances only on every
     * second draw.
     */
    public int counter = 0;

    public CoinSprite(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        this.setState(0);
    }

    public static final void loadImages() {
        if (!loaded) {
            animTable = new SpriteSheet();
            images = new Image[8];
            GameObject.loadSprite(animTable, images, 21, 8);
            loaded = true;
        }
    }

    public static final void unloadImages() {
        loaded = false;
        animTable = null;
        images = null;
    }

    private boolean hitsPlayer() {
        // Both the runner box and the cell box come from posX/posY world coordinates; the cell box
        // is widened by the runner's speed and shifted against its direction, so fast movement
        // cannot skip over it.
        if (GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX,
                RunnerController.currentFrame.width, this.posX + this.cell.offsetX
                        - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), this.cell.width + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY,
                        RunnerController.currentFrame.height, this.posY + this.cell.offsetY
                                + (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0),
                        this.cell.height + Math.abs(RunnerController.velocityY))) {
            return true;
        }
        return false;
    }

    public final void update() {
        // Invulnerable runners and character 6 are never hit.
        if (!RunnerController.invulnerable && RunnerController.characterId != 6 && this.frame >= 9 && this.frame <= 11 && this.hitsPlayer()) {
            // Knockback opposes the runner's motion; e.g. velocityX 7 queues (-10, 20), and
            // velocityX -7 queues (10, 20).
            RunnerController.queueVelocity(-10 * (RunnerController.velocityX < 0 ? -1 : 1), 20);
            SoundManager.getInstance().play(14);
        }
    }

    public final void draw() {
        this.syncToCamera();
        // There is no modulo here, so frame must stay below the frame count of the current state.
        this.cell = animTable.cells[this.state][this.frame];
        Renderer.drawSpriteFrame(images, this.screenX, this.screenY, this.cell, this.frame);
        if (this.frame == animTable.frameCounts[this.state] - 1) {
            this.frame = 0;
            this.counter = 0;
        } else if ((this.frame >= 9 && this.frame <= 12) || ++this.counter % 2 == 0) {
            this.frame++;
        }
    }
}
