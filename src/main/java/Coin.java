/*
 * Represents a collectible item at a fixed world position, where kind selects its images, sprite
 * sheet, sound and reaction when picked up. The static loadImages fills shared per-kind image and
 * sprite tables once, and every instance indexes them by kind. Each tick, update converts the
 * origin to screen space and tests its box, widened at speed, against the runner's current frame.
 * On a hit it fires an event and switches kind or stage, so draw plays a one-shot pickup animation
 * and then retires the item. update reads the frame that draw last selected, so draw must run at
 * least once before update.
 */
import javax.microedition.lcdui.Image;

public final class Coin {
    public int originX;
    public int originY;
    public int kind;
    private int relX;
    private int relY;
    /**
     * While true, draw wraps frameIndex back to 0 after the last frame; update clears it on pickup
     * so the animation ends.
     */
    private boolean looping = true;
    private AnimFrame frame;
    /**
     * Row in the sprite sheet's cells; it becomes 1 after pickup only for kinds that keep their
     * value below 11.
     */
    private int stage;
    private int frameIndex;
    public static Image[][] images;
    public static SpriteSheet[] sprites;
    /**
     * Image count per kind, twelve kinds; kinds 0–4 have a single image each.
     */
    private static int[] frameCounts = new int[]{1, 1, 1, 1, 1, 8, 5, 7, 9, 10, 12, 4};
    /**
     * Set once on pickup so the event and sound never fire twice for the same item.
     */
    private boolean collected;
    public static final int[] energyGains = new int[]{3, 2, 4, 6, 8};

    public Coin(int x, int y, int kind) {
        this.originX = x;
        this.originY = y;
        this.kind = kind;
        this.stage = 0;
    }

    public static final void loadImages() {
        // Makes repeat calls do nothing; the tables stay shared by every Coin.
        if(images == null) {
            images = new Image[12][];

            int index;
            for(index = 0; index < 12; ++index) {
                images[index] = new Image[frameCounts[index]];
            }

            sprites = new SpriteSheet[12];

            for(index = 0; index < 12; ++index) {
                sprites[index] = new SpriteSheet();
            }

            for(index = 0; index < 12; ++index) {
                for(int image = 0; image < frameCounts[index]; ++image) {
                    // For example, kind 5 image 3 is read from "/img/item/5/3".
                    images[index][image] = GameCanvas.loadImage(new StringBuffer().append("/img/item/").append(index).append("/").append(image).toString());
                }
            }

            for(index = 0; index < 12; ++index) {
                // Each kind's frame layout is read from "/img/item/<kind>/s".
                sprites[index].load(new StringBuffer().append("/img/item/").append(index).append("/s").toString());
            }

            GameCanvas.digitFont = GameCanvas.loadImage("/img/item/coinNum");
        }
    }

    public final void update() {
        // Kinds 11 and 12 are post-pickup states and skip collision entirely.
        if(this.kind < 11) {
            if(this.kind < 5 || this.kind == 6) {
                RunnerController.showHint = true;
            }

            this.relX = this.originX - RunnerController.scrollX;
            this.relY = this.originY - RunnerController.scrollY;
            // Sweep is applied only at speeds of at least 30 horizontally or 40 vertically; slower
            // movement tests the exact box.
            int sweepX = Math.abs(RunnerController.velocityX) >= 30?RunnerController.velocityX:0;
            int sweepY = Math.abs(RunnerController.velocityY) >= 40?RunnerController.velocityY:0;
            // While hanging, each axis gets a sweep of at least 10.
            if(RunnerController.hangActive) {
                sweepX = sweepX == 0?10:sweepX;
                sweepY = sweepY == 0?10:sweepY;
            }

            // With sweepX 35 the box starts 35 pixels left of relX+offsetX and is 35 wider; with
            // sweepX -35 the start is unchanged and only the width grows. Vertically, a negative
            // sweep moves the top up instead.
            if(!this.collected && GameCanvas.checkRange(RunnerController.spriteX + RunnerController.currentFrame.offsetX, RunnerController.currentFrame.width, this.relX + this.frame.offsetX - (sweepX < 0?0:sweepX), this.frame.width + Math.abs(sweepX)) && GameCanvas.checkRange(RunnerController.spriteY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height, this.relY + this.frame.offsetY + (sweepY < 0?sweepY:0), this.frame.height + Math.abs(sweepY))) {
                this.collected = true;
                RunnerController.triggerEvent(this.kind);
                this.frameIndex = 0;
                this.looping = false;
                // Kinds 0–4 become 11 and kind 6 becomes 12; kinds 5 and 7–10 keep their kind.
                if(this.kind < 5) {
                    this.kind = 11;
                    RunnerController.showHint = false;
                    SoundManager.getInstance().play(23);
                } else if(this.kind == 5) {
                    SoundManager.getInstance().play(11);
                } else if(this.kind == 6) {
                    SoundManager.getInstance().play(27);
                    // draw skips kinds of 12 and above, so kind 6 vanishes at once.
                    this.kind = 12;
                    RunnerController.showHint = false;
                } else {
                    SoundManager.getInstance().play(31);
                }

                // Only kinds 5 and 7–10 reach this point below 11, and they switch to the stage-1
                // animation row.
                if(this.kind < 11) {
                    this.stage = 1;
                }

                // The tile is hidden using the item's world x.
                GameCanvas.hideTile(this.originX);
            }

        }
    }

    public final void draw() {
        if(this.kind < 12) {
            this.relX = this.originX - RunnerController.scrollX;
            this.relY = this.originY - RunnerController.scrollY;
            // The frame is cached here because update's collision box reads it.
            this.frame = sprites[this.kind].cells[this.stage][this.frameIndex];
            Renderer.drawSpriteFrame(images[this.kind], this.originX - RunnerController.scrollX, this.originY - RunnerController.scrollY, this.frame, this.frameIndex);
            // On the last frame, a looping item restarts; a collected item becomes kind 12 and is
            // moved far off so it is never drawn again.
            if(this.frameIndex < sprites[this.kind].frameCounts[this.stage] - 1) {
                ++this.frameIndex;
            } else if(this.looping) {
                this.frameIndex = 0;
            } else {
                this.kind = 12;
                this.originX = -65535;
            }

        }
    }
}
