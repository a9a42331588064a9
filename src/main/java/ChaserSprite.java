/*
 * Drives an object that grabs the runner when the runner enters its range from the front, then
 * pushes the runner along at a fixed speed for as long as contact lasts. Each update runs the
 * range test, which records the runner's position and the push direction. Update then sets the
 * animation state and queues the push on RunnerController. Images and sizes are shared statics, so
 * loadImages must run before any instance is built.
 */
import javax.microedition.lcdui.Image;

public final class ChaserSprite extends GameObject {

    /**
     * Counts consecutive ticks of contact; zero means not chasing, which gates both the sound and
     * the capture of the push direction.
     */
    private int state5;

    /**
     * Runner's horizontal velocity captured when contact begins; only its sign is used, and zero
     * counts as rightward.
     */
    private int facing;
    private int playerDX;
    private int playerDY;
    private AnimFrame cell;
    public static SpriteSheet animTable;
    public static Image[] images;
    public static int frameWidth;
    public static int frameHeight;
    public static int halfWidth;
    private static boolean loaded = false;

    public ChaserSprite(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        // Reads the shared image array, so loadImages must have run first; every new instance
        // rewrites the same static sizes.
        frameWidth = images[0].getWidth();
        frameHeight = images[0].getHeight();
        halfWidth = frameWidth >> 1;
    }

    public static final void loadImages() {
        if (!loaded) {
            animTable = new SpriteSheet();
            images = new Image[14];
            GameObject.loadSprite(animTable, images, 7, 14);
        }
        loaded = true;
    }

    public static final void unloadImages() {
        loaded = false;
        animTable = null;
        images = null;
    }

    public final void update() {
        if (this.checkChase()) {
            // State 1 while the runner's left edge is at or left of this object's right edge
            // (screenX + frameWidth), otherwise 0.
            this.setState(this.playerDX <= this.screenX + frameWidth ? 1 : 0);
            RunnerController.setActionType(1);
            // Fixed push of 30 per tick, e.g. facing -5 gives -30 and facing 0 gives +30.
            RunnerController.queueVelocity(30 * (this.facing < 0 ? -1 : 1), 0);
            if (this.state5 == 0) {
                SoundManager.getInstance().play(30);
            }
            ++this.state5;
        } else {
            // Losing contact resets the tick count, so the next contact replays the sound and
            // captures the direction again.
            this.state5 = 0;
            RunnerController.isActive = true;
            this.setState(0);
        }

    }

    private boolean checkChase() {
        this.playerDX = RunnerController.spriteX - RunnerController.halfWidth;
        this.playerDY = RunnerController.spriteY - RunnerController.frameHeight;
        // The box is shifted against the runner's motion and is widened by |velocityX| below, so a
        // fast runner cannot pass it in one tick; e.g. velocityX 8 shifts it left by halfWidth + 8
        // and widens it by 8.
        int x = this.screenX - halfWidth * (RunnerController.velocityX < 0 ? -1 : 1) - RunnerController.velocityX;
        // The top 40 pixels are trimmed off, and upward velocity stretches the box upward by the
        // same amount.
        int y = this.screenY - frameHeight + 40 + (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0);

        int w = frameWidth + Math.abs(RunnerController.velocityX);
        int h = frameHeight - 40 + Math.abs(RunnerController.velocityY);
        boolean found;
        // Check if the 2D bounding boxes overlap
        // (aka if the player is within this object's chase range)
        if (found = GameCanvas.checkRange(x - (RunnerController.facingRight ? 0 : w), w, this.playerDX, RunnerController.frameWidth)
                && GameCanvas.checkRange(y, h, this.playerDY, RunnerController.frameHeight)) {
            if (this.state5 == 0) { // If we're not already chasing the player
                // Check if the player is in the *correct direction*
                // If the player is moving left
                if (RunnerController.velocityX < 0 ? this.playerDX < this.screenX - halfWidth
                // If the player is moving right
                        : RunnerController.velocityX >= 0 && this.playerDX > this.screenX + halfWidth) {
                    // Player is already past us -> do NOT start chasing
                    return false;
                }
                this.facing = RunnerController.velocityX;
            }

        }

        // Holds the result of both range tests; the direction check runs only while state5 is 0,
        // so an ongoing chase continues on overlap alone.
        return found;
    }

    public final void draw() {
        this.syncToCamera();
        // Anchor 33 is HCENTER | BOTTOM in MIDP Graphics, so the fixed image 13 is placed by its
        // bottom centre.
        Renderer.drawImage(ChaserSprite.images[13], this.screenX, this.screenY, 33);
    }

    public final void drawAnimated() {
        this.syncToCamera();
        // The modulo keeps the index in range if the state changed to one with fewer frames.
        this.cell = animTable.cells[this.state][this.frame % animTable.frameCounts[this.state]];
        Renderer.drawSpriteFrame(images, this.screenX, this.screenY, this.cell, this.frame);
        this.frame = this.frame < animTable.frameCounts[this.state] - 1 ? this.frame + 1 : 0;
    }
}
