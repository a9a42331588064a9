import javax.microedition.lcdui.Image;

/**
 * Enemy that patrols back and forth and reacts when the player runs into it.
 * Sprite ids 29-33 select the sprite sheet; id 32 also flies off after its attack animation.
 */
public final class Monster extends GameObject {
    public static SpriteSheet[] spriteSets; // Sprite sheets for each character type (indexed 0-4)
    public static Image[][] imageSets;      // Frame images for each char type

    public int imageWidth;   // Width of this monster's sprite
    public int imageHeight;  // Height of this monster's sprite
    public int halfWidth;    // Half the sprite width

    private int spriteId;      // This monster's char ID (29-33)
    private int spriteIndex;   // Index into spriteSets array (sprId - 29)
    private static boolean[] loadedFlags = new boolean[5]; // Tracks which sheets are loaded
    private static int frameCount = 0; // Number of animation frames for current char

    private int groundLayer = 1;               // Which height column the enemy walks on
    private int speed = 2;                     // Walking speed in pixels per tick
    private int offsetX;                       // Accumulated horizontal movement offset
    private int direction = 0;                // Facing direction: 1=right, -1=left
    private AnimFrame currentFrame;           // Currently active animation frame
    private int worldX;  // Draw X position (screenX without scroll)
    private int worldY;  // Draw Y position

    /**
     * Creates a monster at the given position with a specific char type.
     * Determines initial direction based on where it is relative to the player.
     * @param x world X position
     * @param y world Y position
     * @param sprTyp char ID (29-33)
     */
    public Monster(int x, int y, int sprTyp) {
        posX = x;
        posY = y;
        spriteId = sprTyp;
        // Ids 29 to 33 map to slots 0 to 4; loadImages(sprTyp) must have run, since this slot's
        // images are read next.
        spriteIndex = sprTyp - 29;
        imageWidth = imageSets[spriteIndex][0].getWidth();
        imageHeight = imageSets[spriteIndex][0].getHeight();
        halfWidth = imageWidth >> 1;
        // Use height column 0 when column 1 is missing here or too low for the sprite
        if(GameCanvas.heightMap[1][posX] == -32767 ||
        GameCanvas.viewHeight - GameCanvas.heightMap[1][posX] < posY - imageHeight)
            groundLayer = 0;
        startWalk();
    }

    public final void startWalk() {
        setState(0);
        // -65535 marks the draw position as unset until drawAnimated() computes it; update()
        // clamps the column it derives from worldX, so the first tick stays in range.
        worldX = -65535;
        worldY = -65535;
        // Starts walking toward the player; equal positions walk right.
        direction = posX > RunnerController.currentPosX ? -1 : 1;
    }

    public final void resetPosition() {
        posX = -65535;
        posY = -65535;
    }

    public final static void loadImages(int sprId) {
        // frameCount is static and set per id: 29 and 33 use 10, 30 and 31 use 8, 32 uses 15. It
        // sizes the image array below, so it must be set before the load.
        if(sprId == 29 || sprId == 33)
            frameCount = 10;
        if(sprId == 30)
            frameCount = 8;
        if(sprId == 31)
            frameCount = 8;
        if(sprId == 32)
            frameCount = 15;
        int spriteIndex = sprId - 29;
        if(!loadedFlags[spriteIndex]) {
            // unloadImages() nulls both arrays and clears the flags, so the next load recreates
            // them.
            if(spriteSets == null || imageSets == null) {
                spriteSets = new SpriteSheet[5];
                imageSets = new Image[5][];
            }
            imageSets[spriteIndex] = new Image[frameCount];
            spriteSets[spriteIndex] = new SpriteSheet();
            loadSprite(spriteSets[spriteIndex], imageSets[spriteIndex], sprId, frameCount);
        }
        loadedFlags[spriteIndex] = true;
    }

    public final static void unloadImages() {
        loadedFlags = new boolean[5];
        spriteSets = null;
        imageSets = null;
    }

    /** Checks if the monster overlaps with the player. */
    public final boolean isCollidingWithPlayer() {
        // Vertically only the upper half of the player's frame counts, and the monster's box is
        // stretched upward by the rising speed.
        if(GameCanvas.checkRange(
        RunnerController.spriteX - RunnerController.halfWidth, RunnerController.frameWidth,
                        worldX - RunnerController.scrollX - halfWidth,
                        imageWidth) &&
        GameCanvas.checkRange(
        RunnerController.spriteY - (RunnerController.frameHeight >> 1), RunnerController.frameHeight >> 1,
                        worldY - imageHeight +
                        (RunnerController.velocityY < 0 ? RunnerController.velocityY : 0),
                        imageHeight +
                        Math.abs(RunnerController.velocityY)))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks for wall tiles (115 or 116) next to the given column in the current direction.
     * Only applies when the monster walks on height column 0.
     */
    private boolean isBlocked(int i) {
        int k = 0;
        if(direction == 1) {
            // Rightward scans columns i to i + wallScanRange - 1, leftward scans i - wallScanRange
            // to i - 1; nothing blocks on groundLayer 1.
            for(int j = 0; j < LevelConfig.wallScanRange; j++)
                if(groundLayer == 0 && i + j < GameCanvas.tileCount &&
                (GameCanvas.tileMap[i + j] == 115 ||
                GameCanvas.tileMap[i + j] == 116)) return (true);

        } else if(direction == -1)
            for(int l = LevelConfig.wallScanRange; l > 0; l--)
                if(groundLayer == 0 && i > l &&
                (GameCanvas.tileMap[i - l] == 115 ||
                GameCanvas.tileMap[i - l] == 116)) return (true);

        return false;
    }

    public final void update() {
        if(TextBubble.talking) return;
        if(state == -1) {
            // State -1 is inactive: the monster is parked at -65535 only once both screenX and
            // posX are more than 96 px outside the view.
            if((screenX - RunnerController.scrollX < -96 ||
             screenX - RunnerController.scrollX > GameCanvas.viewWidth + 96) &&
            (posX - RunnerController.scrollX < -96 ||
            posX - RunnerController.scrollX > GameCanvas.viewWidth + 96))
            resetPosition();
            return;
        }
        // Walking animation: patrol back and forth
        if(state == 0) {
            int i = worldX;
            i += halfWidth * direction;
            // Clamps so both i and the look-ahead j = i ± speed stay inside heightMap: with speed
            // 2 and tileCount 100, i stays in 2..97 and j in 0..99.
            if(i < speed) {
                i = speed;
            } else
            if(i > GameCanvas.tileCount - 1 - speed) {
                i = GameCanvas.tileCount - 1 - speed;
            }
            int j = i + speed * direction;
            // Turn around if the terrain height changes too much or walls are detected
            if(Math.abs(GameCanvas.heightMap[groundLayer][i] - GameCanvas.heightMap[groundLayer][j]) > 5 ||
               isBlocked(i))
                direction = -1 * direction;
            // offsetX accumulates the patrol walk; screenX is rebuilt from posX plus offsetX every
            // tick.
            offsetX += speed * direction;
        }
        // Convert world position to screen position (accounting for scroll)
        screenX = (posX - RunnerController.scrollX) + offsetX;

        // Only a walking monster reacts; the state change to 1 or 2 keeps the same contact from
        // being handled again.
        if(state == 0 && !RunnerController.invulnerable && isCollidingWithPlayer()) {
            if(spriteId == 32) {
                // Attack in the player's facing direction and move that way
                setState(RunnerController.facingRight ? 1 : 2);
                direction = RunnerController.facingRight ? 1 : -1;
            } else {
                // Other enemies: just show attack animation
                setState(1);
            }
            // Rising while not holding a lane counts as a stomp: the player keeps velocityX and
            // bounces.
            if(RunnerController.grabbedLane == -1 && RunnerController.velocityY < 0)
            {
                // Player hit the enemy while moving up
                RunnerController.queueVelocity(RunnerController.velocityX, 5 + RunnerController.hangTicks);
                SoundManager.getInstance().play(21);
                GameCanvas.bumpCounter(5);
            } else
            if(Math.abs(RunnerController.velocityX) < (15 * RunnerController.speedPercent) / 100)
            {
                // Player is too slow -- knocked back by the enemy
                RunnerController.takeHit(180);
                // Reached when |velocityX| is below 15 at speedPercent 100: takeHit(180) and a
                // push of 5 against the facing direction.
                RunnerController.queueVelocity(-(5 * (RunnerController.facingRight ? 1 : -1)), 5 + RunnerController.hangTicks);
                SoundManager.getInstance().play(18);
            } else
            {
                // Player is fast enough -- bounce off the enemy
                RunnerController.queueVelocity(RunnerController.velocityX - 5 * (RunnerController.facingRight ? 1 : -1), RunnerController.velocityY);
                SoundManager.getInstance().play(21);
                GameCanvas.bumpCounter(5);
            }
        } else if(spriteId == 32 && state > 2) {
            // Fly-off speed grows with player speed in steps of 10: |velocityX| of 25 gives 10 + 2
            // * 4 = 18 px per tick.
            offsetX += (10 + (Math.abs(RunnerController.velocityX) / 10) * 4) * direction;
        }
        // Adds back the scroll removed above, so screenX ends as posX + offsetX.
        screenX += RunnerController.scrollX;
    }

    /**
     * Renders the monster with the correct frame and advances its animation.
     */
    public final void drawAnimated() {
        if(state == -1) {
            return;
        }
        if(spriteId == 32 && state > 2) {
            // Flying away: keep rising
            worldX = screenX - RunnerController.scrollX;
            worldY -= 8;
        } else {
            worldX = screenX - RunnerController.scrollX;
            // Out-of-map columns keep the previous worldY instead of indexing heightMap.
            if(worldX + RunnerController.scrollX >= 0 &&
               worldX + RunnerController.scrollX < GameCanvas.tileCount) {
                // Calculate sprite Y from ground height map
                worldY = GameCanvas.viewHeight -
                         GameCanvas.heightMap[groundLayer][worldX + RunnerController.scrollX] -
                         RunnerController.scrollY;
            }
        }
        currentFrame = spriteSets[spriteIndex].cells[state][frame % spriteSets[spriteIndex].frameCounts[state]];
        Renderer.drawSpriteFrame(imageSets[spriteIndex], worldX, worldY, currentFrame, frame);
        // While a text bubble is shown, don't advance animation frames
        if(TextBubble.talking) return;
        if(state == 0) {
            // Idle walking: loop forever
            if(frame < spriteSets[spriteIndex].frameCounts[state] - 1) {
                frame++;
            } else {
                frame = 0;
            }
        } else
        // Non-idle states: play once
        if(state != -1) {
            if(frame < spriteSets[spriteIndex].frameCounts[state] - 1) {
                frame++;
                // Deactivate the flying enemy once it leaves the top of the screen
                if(spriteId == 32 && state > 2 && worldY < 0) {
                    setState(-1);
                }
            }
            else if(frame == spriteSets[spriteIndex].frameCounts[state] - 1) {
                if(spriteId == 32) {
                    // Only id 32 chains: state 1 goes to 3 and state 2 to 4. States 3 and 4
                    // restart at frame 0, so the fly-off repeats until worldY < 0.
                    setState(state + (state <= 2 ? 2 : 0));
                    frame = 0;
                }
                else {
                    setState(-1);  // Remove after the animation
                }
            }
        }
        // worldX ends equal to screenX, which update() uses as the patrol column.
        worldX += RunnerController.scrollX;
    }
}
