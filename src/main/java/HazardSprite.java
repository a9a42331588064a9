import java.util.Random;

import javax.microedition.lcdui.Image;

// It is a hazard (like a trampoline or jump pad)
public final class HazardSprite extends GameObject {

    /**
     * -1 means idle. 0 and up counts the ticks of the bounce.
     */
    private int state3 = -1; // internal animation state
    private AnimFrame frame2; // collision frame
    public static SpriteSheet animTable; // sprite sheet
    public static Image[] images; // image array
    public static int frameWidth;// dimensions
    public static int frameHeight; // dimensions
    private static boolean loaded = false;// prevents loading it twice
    private int pick;
    private Random random = new Random(); // Random used for random animation interactions

    // Load jumping pad's position
    public HazardSprite(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        frameWidth = images[1].getWidth();
        // Height spans both images. update uses it to place the player on top of the pad.
        frameHeight = images[0].getHeight() + images[1].getHeight();
    }

    // Loads shared animation, frames
    public static final void loadImages() {
        if (!loaded) {
            animTable = new SpriteSheet();
            images = new Image[10];
            GameObject.loadSprite(animTable, images, 23, 10);
        }
        loaded = true;
    }

    // Unloads animation table, image
    public static final void unloadImages() {
        loaded = false;
        animTable = null;
        images = null;
    }

    // Check if the player hits jumping pad
    public final boolean hitsPlayer() {
        // Check if player X, Y range overlaps the jumping pad
        return GameCanvas.checkRange(RunnerController.spriteX + RunnerController.scrollX + RunnerController.currentFrame.offsetX,
                        RunnerController.currentFrame.width, posX + frame2.offsetX, frame2.width)
                && GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY
                                + (RunnerController.currentFrame.height >> 1),
                        RunnerController.currentFrame.height >> 1, posY + frame2.offsetY
                                + (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0),
                        frame2.height + (RunnerController.velocityY < 0 ? Math.abs(RunnerController.velocityY) : 0));
    }

    // Updates jump pad's animation and interaction with player
    public final void update() {

        // If the jump pad is bouncing and reaches its final frame
        if (this.state == 1 && this.frame == animTable.frameCounts[1] - 1 - 2) {
            RunnerController.isActive = true;// Re-enable player's animation controls
            launchByType(this.pick); // Launch player based on random pick
            this.setState(0);
            RunnerController.setActionType(0); // Clear any animation overrides on player
            RunnerController.queueLandingVx(10 * (this.pick < 2 ? -1 : 1)); // -10 for the leftward picks (0 and 1), +10 otherwise
            this.state3 = -1;
            SoundManager.getInstance().play(33);
        } else if (this.state3 == -1 && RunnerController.velocityY != 0 && this.hitsPlayer()) {
            if (RunnerController.animState != -1) {
                this.pick = Math.abs(random.nextInt()) % 5; // Randomly select direction (0–4)
                this.state3 = 0;// Start bounce animation
                RunnerController.isActive = false; // Disable input, player is being "launched"
                RunnerController.queueWarp(this.posX, this.posY - frameHeight); // Snap player's to pad surface position
                SoundManager.getInstance().play(28);
            }

        } else if (this.state3 >= 0) {// While bouncing animation continues
            // State 1 and action type -1 are set again on every tick of the bounce.
            RunnerController.setActionType(-1);
            this.setState(1);
            this.state3++;
        }

    }

    /**
     * Mirrored table. Types 0 and 4 go sideways by 40 and up by 30, types 1 and 3 sideways by 20
     * and up by 40, and type 2 goes straight up by 50. hangTicks is added after startHang(13). Any
     * other type still starts the hang but queues no velocity.
     */
    private void launchByType(int type) {
        RunnerController.startHang(13);
        if (type == 0) {
            RunnerController.queueVelocity(-40, 30 + RunnerController.hangTicks);
        } else if (type == 1) {
            RunnerController.queueVelocity(-20, 40 + RunnerController.hangTicks);
        } else if (type == 2) {
            RunnerController.queueVelocity(0, 50 + RunnerController.hangTicks);
        } else if (type == 3) {
            RunnerController.queueVelocity(20, 40 + RunnerController.hangTicks);
        } else if (type == 4) {
            RunnerController.queueVelocity(40, 30 + RunnerController.hangTicks);
        }
    }

    // Draws jumping pad with animation
    public final void drawAnimated() {
        this.syncToCamera();
        this.frame2 = animTable.cells[this.state][this.frame % animTable.frameCounts[this.state]];
        Renderer.drawSpriteFrame(images, this.screenX, this.screenY, this.frame2, this.frame);
        if (this.state == 0) {
            this.frame = this.frame < animTable.frameCounts[this.state] - 1 ? this.frame + 1 : 0; // Advance to next frame, loop back to 0 if at end
        } else if (this.frame < animTable.frameCounts[this.state] - 1) {
            this.frame++;
        }

    }

}
