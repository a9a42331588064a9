import javax.microedition.lcdui.Image;

public final class TurretSprite extends GameObject {

    private int shotX;
    private int state4 = -1;
    private AnimFrame frame4;
    public static SpriteSheet animTable;
    public static Image[] images;
    public static int frameWidth;
    public static int frameHeight;
    public static int halfWidth;
    private static boolean loaded = false;

    public TurretSprite(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        // Needs loadImages to have run. Every instance rewrites the shared static sizes.
        frameWidth = images[0].getWidth();
        frameHeight = images[0].getHeight();
        halfWidth = frameWidth >> 1;
    }

    public static final void loadImages() {
        if (!loaded) {
            animTable = new SpriteSheet();
            images = new Image[1];
            GameObject.loadSprite(animTable, images, 3, 1);
        }
        loaded = true;
    }

    public static final void unloadImages() {
        loaded = false;
        animTable = null;
        images = null;
    }

    /**
     * The turret box is stretched by the player's speed, as in the coin test. It reads frame4,
     * which only draw sets.
     */
    private boolean hitsPlayer() {
        if (GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX,
                RunnerController.currentFrame.width, this.posX + this.frame4.offsetX
                        - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), this.frame4.width + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY,
                        RunnerController.currentFrame.height, this.posY + this.frame4.offsetY
                                + (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0),
                        this.frame4.height + Math.abs(RunnerController.velocityY))) {
            return true;
        }
        return false;
    }

    public final void update() {
        int x = 0; // Launch X velocity
        int y = 0; // Launch Y velocity

        // If turret hasn't triggered yet and player is facing right and close enough
        if (this.state4 == -1 && RunnerController.facingRight && this.hitsPlayer()) {

            this.state4 = 0; // Start shooting animation/state

            this.shotX = RunnerController.velocityX; // Store player's X velocity at time of shot

            RunnerController.queueWarp(this.posX - RunnerController.halfWidth, this.posY); // Warp player to turret position (snap to it)
        } else if (this.state4 >= 0) { // If turret is currently shooting
            RunnerController.startHang(13); // Put player in a hang state

            // Launch velocity while the player is held by the turret
            x = this.shotX + (this.shotX < 10 ? 10 : 0); // Ensure minimum horizontal velocity
            y = x + RunnerController.hangTicks; // Add hang time to vertical launch

            // Once the player has passed the turret's centre, give the final launch
            if (RunnerController.spriteX + RunnerController.halfWidth > this.screenX + halfWidth) {
                // With shotX 8, x is 26 and y is 21 + hangTicks.
                x = 10 + (this.shotX << 1); // Boosts launch speed significantly
                y = 5 + (this.shotX << 1) + RunnerController.hangTicks;
                RunnerController.setAnimState(0); // Reset player's animation state
                this.state4 = -1; // Stop shooting (one-time shot only)
            }

            RunnerController.queueVelocity(x, y); // Apply launch velocity
            RunnerController.queueLandingVx(this.shotX); // Keep the entry speed after landing
            // True only on the first shooting tick. No sound plays if the launch happens on that
            // same tick.
            if (this.state4 == 0) { // Only play sound once at start
                SoundManager.getInstance().play(30);
            }
            if (this.state4 != -1) {
                this.state4++; // Increment shooting timer
            }
        }

    }

    public final void draw() {
        this.syncToCamera();
        this.frame4 = animTable.cells[this.state][this.frame % animTable.frameCounts[this.state]];
        Renderer.drawSpriteFrame(images, this.screenX, this.screenY, this.frame4, this.frame);
        this.frame = this.frame < animTable.frameCounts[this.state] - 1 ? this.frame + 1 : 0;
    }
}
