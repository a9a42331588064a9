/*
 * Runs a map object that the player can catch onto. checkPlatform attaches the player when they
 * touch it fast enough: grabY becomes this object's posX and ceilingY becomes the cell top. It
 * detaches the player once contact ends. Any touch while the map tile at posX is set also plays a
 * facing-dependent animation and hides that tile. Sound 34 plays on the first touch of a run of
 * touches. draw stores the cell that the collision test reads.
 */
import javax.microedition.lcdui.Image;

// Bumper - object the player catches on when moving fast enough
public final class Cloud extends GameObject {
    /**
     * Becomes 1 after sound 34 plays and returns to 0 on an update with no attaching or touching
     * contact.
     */
    public int hitCount = 0;

    private AnimFrame cell;

    // Static asset management
    public static SpriteSheet sprites;
    public static Image[] images;
    public static int frameWidth, frameHeight;
    private static boolean assetsLoaded = false;

    public Cloud(int x, int y) {
        posX = x;
        posY = y;
        frameWidth = images[0].getWidth();
        frameHeight = images[0].getHeight();
    }

    public static final void loadImages() {
        if (!assetsLoaded) {
            sprites = new SpriteSheet();
            images = new Image[9];
            try {
                loader = new ResourceLoader("/img/obj/14/14");
                loader.keepData = true;
                for (int i = 0; i < 9; i++) {
                    // Each world uses its own block of nine pack images; world 2, for example,
                    // uses images 18 to 26.
                    images[i] = loader.getImage(i + GameCanvas.worldIndex * 9);
                }
                sprites.load("/img/obj/14/sprite");
                loader = null;
                System.gc();
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
        assetsLoaded = true;
    }

    public static final void unloadImages() {
        assetsLoaded = false;
        sprites = null;
        images = null;
    }

    private boolean collidesWithPlayer() {
        // Horizontally the player's box is half its frame width, and the frame offset is added
        // only when facing right. Vertically the cell box starts 5 pixels above the cell when
        // velocityY is not negative, and grows by |velocityY| either way.
        if (GameCanvas.checkOverlap(
                RunnerController.spriteX + RunnerController.scrollX + (RunnerController.facingRight ? RunnerController.currentFrame.offsetX : 0), RunnerController.currentFrame.width >> 1, posX
                + cell.offsetX - (RunnerController.facingRight ? RunnerController.velocityX : 0), cell.width
                + Math.abs(RunnerController.velocityX))
                && GameCanvas.checkOverlap(
                RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY, RunnerController.currentFrame.height, posY + cell.offsetY
                + (RunnerController.velocityY < 0 ? RunnerController.velocityY : -5), cell.height
                + Math.abs(RunnerController.velocityY))) {
            return true;
        }
        return false;
    }

    public final void checkPlatform() {
        // grabY holds the posX of the object the player is attached to, so a match means this
        // object.
        if (RunnerController.grabY == posX) {

            if (!collidesWithPlayer()) {
                RunnerController.grabY = -1;
                // 0xffff (65535) serves as the cleared ceiling value.
                RunnerController.ceilingY = 0xffff;
                return;
            }
        } else if (GameCanvas.tileMap[posX] > 0 && collidesWithPlayer()) {

              // The threshold scales with speedPercent. At 80 percent it is 15*80/100 = 12, so
              // |velocityX| of 12 or more attaches the player. Slower contact only animates the
              // object and hides the tile.
              if (Math.abs(RunnerController.velocityX) >= 0xf * RunnerController.speedPercent / 100) {
                RunnerController.grabY = posX;
                RunnerController.ceilingY = posY + cell.offsetY;
              }
              // State 1 is used when the player faces right and state 2 when the player faces
              // left.
              setState(RunnerController.facingRight ? 1 : 2);
              GameCanvas.hideTile(posX);
              if (hitCount == 0) {
                SoundManager.getInstance().play(34);
                hitCount++;
                return;
              }
        } else {
            // Without contact, hitCount resets so the sound can play on the next touch.
            hitCount = 0;
        }
    }

    public final void draw() {
        syncToCamera();
        cell = sprites.cells[state][frame % sprites.frameCounts[state]];
        // The sprite is drawn 6 pixels above the object's screen y.
        Renderer.drawSpriteFrame(images, screenX, screenY - 6, cell, frame);
        if (frame < sprites.frameCounts[state] - 1) {
            frame++;
        }
    }
}
