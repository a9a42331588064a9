import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Speech bubble object that displays scrolling text.
 * Triggered when the player is near, shows a scrollable text box.
 * Pauses the game while active and scrolls through text page by page.
 */
public final class TextBubble extends GameObject {
    public static SpriteSheet spriteSet; // Bubble sprite sheet
    public static Image[] images;        // Bubble images (2 frames)

    public static int imageWidth;   // Width of the bubble sprite
    public static int imageHeight;  // Height of the bubble sprite
    public static int halfWidth;    // Half the sprite width

    private static boolean loaded = false;     // Whether sprites are loaded
    private static boolean dismissed = false;  // Player pressed action to dismiss
    public static boolean talking = false;     // A text bubble is currently active

    private int state6 = -1;         // -1=idle, 0=just triggered, >0=text is shown
    private int savedVelocityX = 0;     // Player's horizontal velocity when the bubble was triggered
    private int triggerLane = 1;         // Lane that allows the bubble to trigger
    // Both are computed in initText()
    public int textX = 0; // X offset for the text bubble box
    public int textWidth = 0;   // Width of the bubble box
    private AnimFrame currentFrame; // Currently active animation frame

    private String text;           // The full localized text string for this bubble
    private static int scrollOffset = 0; // Index of the first visible line
    private static int totalHeight = 0;  // Total number of wrapped text lines
    private static int scrollStep = 0;   // Number of visible lines per scroll page
    private static int lineHeight = 0;   // Pixel height of one text line
    private static Vector textLines;     // Wrapped text lines for the entire bubble

    private int textIndex; // Offset of this bubble's message in Strings

    /**
     * Creates a speech bubble with scrollable text.
     * @param x world X position
     * @param y world Y position
     * @param dim text index (used to look up the message from Strings)
     */
    public TextBubble(int x, int y, int dim) {
        posX = x;
        posY = y;
        textIndex = dim;
        // Sizes are static and rewritten per instance; load() must have run first.
        imageWidth = images[0].getWidth();
        imageHeight = images[0].getHeight();
        halfWidth = imageWidth >> 1;
        // Use lane 0 when height column 1 is missing here or too low for the sprite
        if (GameCanvas.heightMap[1][posX] == -32767 ||
            GameCanvas.viewHeight - GameCanvas.heightMap[1][posX] < posY - imageHeight) {
            triggerLane = 0;
        }
    }

    public final static void load() {
        if(!loaded) {
            spriteSet = new SpriteSheet();
            images = new Image[2];
            loadSprite(spriteSet, images, 9, 2);
        }
        loaded =  true;
    }

    public final static void unload() {
        loaded =  false;
        spriteSet = null;
        images = null;
    }

    public final boolean touchesRunner() {
        return
        GameCanvas.checkRange(
        RunnerController.spriteX - RunnerController.halfWidth, RunnerController.frameWidth,
                screenX - halfWidth -
                        (RunnerController.velocityX < 0 ? 0 : RunnerController.velocityX),
        imageWidth +
                        Math.abs(RunnerController.velocityX));
    }

    /** Triggers the bubble when the player is near, and handles scroll-dismiss state machine. */
    public final void update() {
        // Trigger: if the player enters the valid lane and the bubble is on screen
        if(state6 == -1 && triggerLane == RunnerController.lane && touchesRunner()) {
            // state6 is -1 when idle and 0 on the trigger tick, then counts up each tick while
            // shown; paintTop draws the box only when it is above 0.
            state6 = 0;
            initText(textIndex);
        }

        // deathPhase > 0 closes the bubble at once, whatever pages remain; a key press only counts
        // once state6 is above 0.
        if(state6 >= 0) {
            // Dismiss/scroll-advance conditions
            if(state6 > 0 && dismissed || RunnerController.deathPhase > 0) {
                // Still have more text to scroll through?
                if(scrollOffset < totalHeight - scrollStep && !(RunnerController.deathPhase > 0)) {
                    // Next page: with 12 lines and a 5-line page, offsets go 0, 5, 10; at 10 the
                    // test 10 < 7 fails, so the next press closes the bubble.
                    scrollOffset = scrollOffset + scrollStep;
                    // state6 stays 1 here because the return below skips the increment.
                    state6 = 1;
                    dismissed = false;
                    RunnerController.queueVelocity(
                    0,
                    0 + (
                    RunnerController.grabbedLane == -1 ? RunnerController.hangTicks : 0));
                } else {
                    // All text scrolled -- dismiss the bubble entirely
                    RunnerController.isActive = true;
                    // Restores the horizontal velocity saved on the trigger tick.
                    RunnerController.queueVelocity(savedVelocityX, 0);
                    talking = false;
                    dismissed = false;
                    state6 = -1;
                    // These are static and shared by all bubbles, so they are reset for the next
                    // one.
                    totalHeight = 0;
                    scrollOffset = 0;
                    GameCanvas.hideTile(posX);
                    // The tile is hidden first, while posX still holds this bubble's column.
                    posX = -65535;  // Remove from world
                }
                return;
            }
            // Runs only on the first tick; the velocity saved here is what the closing branch
            // restores.
            if(state6 == 0) {
                // First trigger: pause game and play sound
                RunnerController.isActive = false;
                GameCanvas.bannerFrames = 0;
                GameCanvas.animating = true;
                RunnerController.jumpCount = 0;
                savedVelocityX = RunnerController.velocityX;
                SoundManager.getInstance().play(9);
            }
            // Keep the game paused while the bubble is displayed
            RunnerController.isActive = false;
            RunnerController.queueVelocity(
            0,
            0 + (
            RunnerController.grabbedLane == -1 ? RunnerController.hangTicks : 0));
            RunnerController.setAnimState(0);
            RunnerController.grabbedLane = 10;
            talking = true;
            state6++;
        }
    }

    public final void paintTop() {
        syncToCamera();
        currentFrame = spriteSet.cells[state][frame % spriteSet.frameCounts[state]];
        Renderer.drawSpriteFrame(images, screenX, screenY - 10, currentFrame, frame);
        if(state6 > 0) {
            // Draw the text box with scrolling text
            GameCanvas.bannerFrames = 10;

            int in = screenY - 10;

            this.textX = 25;
            // Integer division comes first: screenY 110 gives in 100, boxHeight 90 and boxY 10.
            int boxHeight = in / 10 * 9;
            int boxY = in - boxHeight;

            // Text is drawn only on ticks where animateDefaultBox returns false.
            if(!GameCanvas.animateDefaultBox(textX, boxY, textWidth, boxHeight)) {
                drawScrollingText(text, textX, boxY + 5, textWidth, boxHeight - lineHeight, totalHeight, 0);
            }
        }
        Renderer.clipTo(0,0,GameCanvas.viewWidth,screenY);
        Renderer.restoreClip();
        if(frame < spriteSet.frameCounts[state] - 1) {
            frame++;
        } else {
            frame = 0;
        }
    }

    private static void drawScrollingText(String s, int x, int y, int w, int h, int numLines, int fontIdx) {
        int top = y;
        int l = 0;
        int k = top;  // Current Y drawing position
        // Recomputed on every paint from the box size: y 15, lineHeight 15 and h 75 give (75 - 0)
        // / 15 = 5 lines per page. update() uses it to advance scrollOffset.
        scrollStep = (h - (top - lineHeight)) / lineHeight;
        // Draw only the visible slice of lines given the current scroll offset
        for(int i = 0; i < numLines; i++) {
            // Lines before scrollOffset are skipped; drawing stops once the y position passes h.
            if(i >= scrollOffset && k <= h) {
                Renderer.drawListItem(textLines, i, GameCanvas.halfViewWidth - w/2, k, (byte)1);
                k += lineHeight;
            }
        }
        // Draw the footer line twice, one pixel apart, as a shadow
        String text = Strings.get(155);
        Renderer.drawTextLine("* " + text, 14,
        MenuScreen.barY + 7 - 1, (byte)1, 20);
        Renderer.drawTextLine("* " + text, 15,
        MenuScreen.barY + 7, (byte)3, 20);
    }

    /** Loads the full text string for this bubble from Strings and computes layout. */
    private void initText(int i) {
        // Bubble messages start at Strings index 75.
        text = Strings.get(75 + i);
        textX = 25;
        // Margins are 25 on each side, and wrapping is 20 narrower: screenWidth 240 gives
        // textWidth 190 and a wrap width of 170.
        textWidth = GameCanvas.screenWidth - textX * 2;
        textLines = Renderer.wrapText(text, textWidth - 20, (byte)1);
        lineHeight = Renderer.getFontHeight((byte)1);
        totalHeight = Renderer.countElements(textLines);
    }

    /** Registers an action to dismiss the current page or advance scrolling */
    public final static void keyPressed(int i) {
        switch(i) {
            case 8:
                // Presses are ignored while GameCanvas.animating is set; update() consumes the
                // flag.
                if(!GameCanvas.animating) {
                    dismissed = true;
                }
                break;
            default:
                break;
        }
    }
}
