/*
 * Implements paired portals in lanes 18 and 19, with variant 0 or 1 choosing the sprite sheet and
 * image. The static linkedId and direction are shared by all portals: an entry from the accepted
 * side records the portal's spawnId and the travel direction, then plays entry state 1. At the end
 * of that animation the game moves to state 8. The portal with the same spawnId in lane
 * 18+direction then plays exit state 2, launches the runner and clears the link. An entry from the
 * wrong side only pushes the runner back. drawAnimated sets hitFrame, which the overlap tests
 * read, so it must run before update.
 */
import javax.microedition.lcdui.Image;

public final class Portal extends GameObject {
    private AnimFrame hitFrame;
    public static SpriteSheet[] sprites;
    public static Image[] images;
    public static int imageWidth;
    public static int imageHeight;
    public static int halfWidth;
    public static int halfHeight;
    private static boolean loaded = false;
    public int lane;
    public int variant;
    public static int linkedId = -1;
    public static int direction = -1;
    public static int[][] tileIndex = new int[2][15];
    public static int[][] heights = new int[2][15];

    public Portal(int x, int y, int lane, int spawnId) {
        this.posX = x;
        this.posY = y;
        this.lane = lane;
        this.spawnId = spawnId;
        // Lane 18 gives variant 0 and lane 19 gives variant 1.
        this.variant = this.lane - 18;
        // The shared size fields are recomputed from images[0] on every construction, so
        // loadImages must run first.
        imageWidth = images[0].getWidth();
        imageHeight = images[0].getHeight();
        halfWidth = imageWidth >> 1;
        halfHeight = imageHeight >> 1;
    }

    public static final void loadImages() {
        if(!loaded) {
            sprites = new SpriteSheet[2];
            images = new Image[10];
            sprites[0] = new SpriteSheet();
            sprites[1] = new SpriteSheet();
            // Both sheets share the ten images of object 18; draw uses images 8 and 9.
            loadSpriteNamed(sprites[0], images, 18, 10, "sprite_L");
            sprites[1].load("/img/obj/18/sprite_R");
        }

        // This is set even on a repeat call, so a later unloadImages is needed before reloading.
        loaded = true;
    }

    public static final void unloadImages() {
        loaded = false;
        sprites = null;
        images = null;
    }

    private boolean overlapsX() {
        int lead;
        // When facing left, the frame's x offset is added; when facing right, it is not.
        int spriteLeft = RunnerController.spriteX + (RunnerController.facingRight? 0: RunnerController.currentFrame.offsetX);
        int targetLeft = this.posX + this.hitFrame.offsetX;
        // The start shifts only for positive speed: velocityX 15 starts the box 15 left and widens
        // it by 15, while -15 only widens it by 15.
        if(RunnerController.velocityX < 0) {
            lead = 0;
        } else {
            lead = RunnerController.velocityX;
        }

        // the hit area is widened by the runner's horizontal speed
        return GameCanvas.checkRange(spriteLeft + RunnerController.scrollX, RunnerController.currentFrame.width, targetLeft - lead, this.hitFrame.width + Math.abs(RunnerController.velocityX));
    }

    private boolean overlapsY() {
        // The runner's screen y is turned into world y by adding scrollY; there is no speed
        // widening vertically.
        return GameCanvas.checkRange(RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height, this.posY + this.hitFrame.offsetY, this.hitFrame.height);
    }

    public final void update() {
        this.syncToCamera();
        // While any portal is linked or this one is animating, no new entry is tested.
        if(linkedId != -1 || this.state != 0) {
            // The entry animation has ended, so the runner can no longer be hit and the game moves
            // to state 8.
            if(this.state == 1 && this.frame == sprites[this.variant].frameCounts[this.state] - 1) {
                this.setState(0);
                RunnerController.canBeHit = false;
                GameCanvas.busy = true;
                GameCanvas.setState(8);
            }
        } else if(this.overlapsX() && this.overlapsY()) {
            if(this.lane == 18) {
                // Lane 18 accepts only a runner facing right whose centre is left of the portal;
                // the link then records direction 1.
                if(RunnerController.facingRight && RunnerController.spriteX + RunnerController.halfWidth < this.screenX) {
                    linkedId = this.spawnId;
                    RunnerController.setActionType(-1);
                    this.state = 1;
                    direction = 1 - this.variant;
                } else {
                    // The push is -10 when the runner overlaps the portal's left half and is above
                    // its top half; otherwise it is +10. The vertical part grows with hangTicks.
                    int pushX = 10 * (RunnerController.spriteX - RunnerController.halfWidth < this.screenX + halfWidth &&  RunnerController.spriteY < this.screenY - halfHeight?-1:1);
                    RunnerController.queueVelocity(pushX, 10 + RunnerController.hangTicks);
                    SoundManager.getInstance().play(9);
                }
            } else if(!RunnerController.facingRight && RunnerController.spriteX - RunnerController.halfWidth > this.screenX) {
                linkedId = this.spawnId;
                RunnerController.setActionType(-1);
                this.state = 1;
                direction = 1 - this.variant;
            } else {
                // Mirrored push: -10 by default, or +10 under the same overlap-and-above
                // condition.
                int pushX = -10 * (RunnerController.spriteX + RunnerController.halfWidth > this.screenX - halfWidth &&  RunnerController.spriteY < this.screenY - halfHeight?-1:1);
                RunnerController.queueVelocity(pushX, 10 + RunnerController.hangTicks);
                SoundManager.getInstance().play(9);
            }
        }

        // Only the far end of the pair reacts, and only while the runner overlaps it vertically.
        if(linkedId > -1 && this.spawnId == linkedId && this.lane == 18 + direction && this.overlapsY()) {
            if(this.state == 0) {
                this.setState(2);
            } else if(this.state == 2 && this.frame == sprites[this.variant].frameCounts[this.state] - 1) {
                if(direction == 1) {
                    // The launch is 20 up and 20 toward the travel direction.
                    RunnerController.queueVelocity(20, 20);
                } else {
                    RunnerController.queueVelocity(-20, 20);
                }

                this.setState(0);
                // Clearing direction and linkedId lets any portal accept a new entry.
                RunnerController.setActionType(0);
                direction = -1;
                linkedId = -1;
            }
        }

    }

    public final void draw() {
        // During animation, frame 1 nudges the image 4 pixels toward the travel direction and
        // frame 2 moves it back 1.
        if(this.state != 0) {
            if(this.frame == 1) {
                this.screenX += 4 * (direction == 1?1:-1);

            } else if(this.frame == 2) {
                this.screenX -= 1 * (direction == 1?1:-1);

            }
        }

        // Anchor 33 is the bottom and horizontal centre of the image.
        Renderer.drawImage(images[8 + this.variant], this.screenX, this.screenY, 33);
    }

    public final void drawAnimated() {
        // The modulo keeps the index inside the row even right after a state change.
        this.hitFrame = sprites[this.variant].cells[this.state][this.frame % sprites[this.variant].frameCounts[this.state]];
        if(this.state != 0) {
            if(this.frame == 1) {

                this.screenX += 4 * (direction == 1?1:-1);

            } else if(this.frame == 2) {

                this.screenX -= 1 * (direction == 1?1:-1);

            }
        }

        Renderer.drawSpriteFrame(images, this.screenX, this.screenY, this.hitFrame, this.frame);
        if(this.frame < sprites[this.variant].frameCounts[this.state] - 1) {
            ++this.frame;
        } else {
            this.frame = 0;
        }

        // Leaves screenX and screenY holding world positions, plus any nudge, until syncToCamera
        // recomputes them.
        this.screenX += RunnerController.scrollX;
        this.screenY += RunnerController.scrollY;
    }
}
