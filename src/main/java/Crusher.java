/*
 * Runs a hazard that hurts the player on contact. loadImages builds its single image by swapping
 * the base colour for the current world's entry in a six-colour table. Each update forces state 0.
 * Unless the player is invulnerable, contact deals takeHit(120), queues a velocity and plays sound
 * 18. draw loops the animation and stores the cell that the collision test reads.
 */
import javax.microedition.lcdui.Image;

public final class Crusher extends GameObject {
  private AnimFrame cell;

  // Static asset management
  public static SpriteSheet sprites;
  public static Image[] images;
  public static int frameWidth, frameHeight;
  private static boolean assetsLoaded = false;

  public Crusher(int x, int y) {
    posX = x;
    posY = y;
    // The object counts as three image widths wide.
    frameWidth = images[0].getWidth() * 3;
    frameHeight = images[0].getHeight();
  }

  public static final void loadImages() {
    // Entry 0 is the colour being replaced, and worldIndex picks its replacement, so worldIndex
    // must stay within 0 to 5. World 0 maps the colour to itself.
    int[] colorTable = { 0xc1cfdb, 0x105000, 0x5d1b0a, 0x57d6, 0xfff73c, 0xffc4ff };

    if (!assetsLoaded) {
        sprites = new SpriteSheet();
        images = new Image[1];
        try {
            loader = new ResourceLoader("/img/obj/10/10");
            loader.keepData = true;
            // Swap the base colour for the current world's colour
            for (int i = 0; i < 1; i++) {
                images[i] = loader.recolor(i, colorTable[0], colorTable[GameCanvas.worldIndex]);
            }
            sprites.load("/img/obj/10/sprite");
            loader = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
    assetsLoaded = true;
  }

  public static final void unloadImages() { assetsLoaded = false; sprites = null; images = null; }

  // Overlap check using RunnerController position and current frame dimensions
  private boolean collidesWithPlayer() {
    // The frame offset is added only when the player faces right, and only half the frame width is
    // tested. The cell box grows horizontally with speed but not vertically.
    int adjustedSpriteX = RunnerController.spriteX + RunnerController.scrollX + (RunnerController.facingRight ? RunnerController.currentFrame.offsetX : 0);
    int adjustedSpriteY = RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY;
    int hitHalfWidth = RunnerController.currentFrame.width >> 1;
    if (GameCanvas.checkRange(adjustedSpriteX, hitHalfWidth,
                                posX + cell.offsetX - (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX), cell.width + Math.abs(RunnerController.velocityX))
        && GameCanvas.checkRange(adjustedSpriteY, RunnerController.currentFrame.height,
                                posY + cell.offsetY, cell.height)) {
      return true;
    }
    return false;
  }

  public final void update() {
    setState(0);
    if (!RunnerController.invulnerable && collidesWithPlayer()) {
      RunnerController.takeHit(0x78);
      // Queues 10 in the direction the player faces and 5 plus hangTicks vertically; hangTicks 3,
      // for example, gives 8.
      RunnerController.queueVelocity(10 * (RunnerController.facingRight ? 1 : -1), 0x5 + RunnerController.hangTicks);
      SoundManager.getInstance().play(18);
    }
  }

  public final void draw() {
    syncToCamera();
    cell = sprites.cells[state][frame % sprites.frameCounts[state]];
    Renderer.drawSpriteFrame(images, screenX, screenY, cell, frame);
    // When the last frame is reached, the animation wraps back to frame 0.
    if (frame < sprites.frameCounts[state] - 1) { frame++; }
    else { frame = 0; }
  }
}
