/*
 * Handles player contact with a platform object: a fast enough, non-rising approach holds the
 * player on it by setting RunnerController.grabY to posX and ceilingY to the cell top, while
 * slower contact plays a sound and queues a reduced speed and jump percent. Streak counters and
 * saved speeds are static, so consecutive objects share one streak. The constructor reads
 * images[0], so loadImages must run first, and cell is set only by drawAnimated, which must run
 * before checkPlatform.
 */
import javax.microedition.lcdui.Image;

public final class Trampoline extends GameObject {
  private int hitCount;           // Processing throttle: set on contact, cleared on separation
  public static int hitStreak;       // Increments on each hit; cleared when the streak ends
  public static int savedSpeedX;     // Snapshot of RunnerController.velocityX on first hit of a streak
  public static int savedSpeedY;     // Snapshot of RunnerController.velocityY on first hit of a streak

  private int kind;

  private AnimFrame cell;

  public static SpriteSheet sprites;
  public static Image[] images;
  public static Image[] altImages;
  public static int laneOffset;
  public static int frameWidth, halfFrameWidth;
  private static boolean assetsLoaded = false;

  public Trampoline(int x, int y, int type) {
    this.posX = x;
    this.posY = y;
    this.kind = type;
    // laneOffset is twice the image width and halfFrameWidth equals that width, while frameWidth
    // takes the image height; width 12 gives 24 and 12.
    laneOffset = images[0].getWidth() << 1;
    frameWidth = images[0].getHeight();
    halfFrameWidth = laneOffset >> 1;
  }

  public static final void loadImages(int worldIdx) {
    // Colours swapped to build the alternate variant's images
    int[] fromColors = { 0x99cd, 0xcfebf7 };
    int[] toColors   = { 0x940395, 0xe797e7 };

    if (!assetsLoaded) {
        sprites = new SpriteSheet();
        images = new Image[4];
        altImages = new Image[4];
        try {
            loader = new ResourceLoader("/img/obj/15/15");
            loader.keepData = true;
            for (int i = 0; i < 4; i++) {
                images[i] = loader.getImage(i);
                // Each alternate image is a recoloured copy of the same index, using the colour
                // arrays above.
                altImages[i] = loader.recolorAll(i, fromColors, toColors);
            }
            sprites.load("/img/obj/15/sprite");
            loader = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
    assetsLoaded = true;
  }

  public static final void unloadImages() { assetsLoaded = false; sprites = null; images = null; }

  private boolean collidesWithPlayer() {
    // Vertically the cell range reaches up by |velocityY| when the player is rising, else starts 5
    // above the cell top; horizontally the player's width is halved.
    if (GameCanvas.checkOverlap(
          RunnerController.spriteX + RunnerController.scrollX + (RunnerController.facingRight ? RunnerController.currentFrame.offsetX : 0),
          RunnerController.currentFrame.width >> 1,
          posX + cell.offsetX - (RunnerController.facingRight ? RunnerController.velocityX : 0),
          cell.width + Math.abs(RunnerController.velocityX))
        && GameCanvas.checkOverlap(
          RunnerController.spriteY + RunnerController.scrollY + RunnerController.currentFrame.offsetY,
          RunnerController.currentFrame.height,
          posY + cell.offsetY + (RunnerController.velocityY < 0 ? RunnerController.velocityY : -5),
          cell.height + Math.abs(RunnerController.velocityY))) {
      return true;
    }
    return false;
  }

  public final void checkPlatform() {
    // Drop the hold once the player is airborne or too slow
    if (hitStreak > 0 && RunnerController.grabY == posX && (RunnerController.jumpCount > 0 || Math.abs(RunnerController.velocityX) < 15)) {
      hitStreak = 0;
      RunnerController.grabY = -1;
      RunnerController.ceilingY = 0xffff;
      return;
    }
    if (RunnerController.grabY == posX) {
      if (!collidesWithPlayer()) {
        RunnerController.grabY = -1;
        RunnerController.ceilingY = 0xffff;
      }
    } else if (RunnerController.grabY != posX && collidesWithPlayer()) {
      // Speeds are captured only on a streak's first hit, so later hits judge the original
      // approach.
      if (hitStreak == 0) {
        savedSpeedX = RunnerController.velocityX;
        savedSpeedY = RunnerController.velocityY;
      }
      // The threshold of 15 scales with speedPercent: at 60 percent, |savedSpeedX| must reach 9.
      if (Math.abs(savedSpeedX) >= 15 * RunnerController.speedPercent / 100 && savedSpeedY >= 0) {
        RunnerController.grabY = posX;
        RunnerController.ceilingY = posY + cell.offsetY;
      } else {
        if (hitStreak == 0 || RunnerController.velocityY < 0 && RunnerController.characterId == 7) {
          SoundManager.getInstance().play(29);
        }
        if (RunnerController.characterId != 7) {
          if (kind == 15) {
            // Drops 10 percent per ten units of speed beyond the first ten: savedSpeedX 34 gives
            // 90 - 2*10 = 70, and below 20 it stays 90.
            RunnerController.nextSpeedPercent = 90 - (Math.abs(savedSpeedX) / 10 - (Math.abs(savedSpeedX) / 10 > 0 ? 1 : 0)) * 10;
            RunnerController.pendingJumpPercent = 5;
          } else {
            RunnerController.nextSpeedPercent = 80 - (Math.abs(savedSpeedX) / 10 - (Math.abs(savedSpeedX) / 10 > 0 ? 1 : 0)) * 10;
            RunnerController.pendingJumpPercent = 3;
          }
        }
      }
      hitCount++;
      hitStreak++;
    } else if (!collidesWithPlayer()) {
        // The streak survives separation only while the next tile in the facing direction,
        // laneOffset away, holds kind + 0x64.
        if (hitCount > 0 && GameCanvas.tileMap[posX + (RunnerController.facingRight ? laneOffset : -laneOffset)] != kind + 0x64) {
          hitStreak = 0;
          RunnerController.pendingJumpPercent = 0;
        }
        hitCount = 0;
    }
  }

  public final void drawAnimated() {
    // Kind 15 uses the loaded images; any other kind uses the recoloured set.
    Image[] frameImages = kind == 15 ? images : altImages;
    syncToCamera();
    cell = sprites.cells[state][frame % sprites.frameCounts[state]];
    Renderer.drawSpriteFrame(frameImages, screenX, screenY, cell, frame);
    if (frame < sprites.frameCounts[state] - 1) { frame++; }
    else { frame = 0; }
  }
}
