import javax.microedition.lcdui.Image;

/**
 * Simple particle sprite used for fire effects.
 * Each instance represents one flame piece with its own position,
 * velocity, and animation frame. It's responsible for updating and
 * rendering one fire particle.
 */
public final class FireSprite {

    private static Image[] frames; // array of frames used by all fire sprites
    private int frameIndex; // Current frame index
    private int x; // sprite position
    private int y; // sprite position
    private int velX; // horizontal velocity
    private int velY; // vertical velocity
    private int drag; // Vertical drag (how fast it slows down rising)
    private boolean flipped; // Selects which half of the fire frames is used
    private int delay = 0; // Delay before this sprite starts moving
    public FireSprite() {
        // flipped is still false here, so a default particle uses frames 12 to 23. Its delay is 0,
        // so it starts moving on the second update.
        reset(); // randomize its initial state
    }

    // Constructor for a positioned fire particle
    public FireSprite(int x, int y, int delay, boolean flipped) {
        this.x = x;
        this.y = y;
        this.delay = delay;
        this.flipped = flipped;
        // flipped selects frames 0 to 11, otherwise frames 12 to 23.
        this.frameIndex = Resources.randomBelow(12) + (this.flipped ? 0 : 12); // Randomly choose one of the available fire frames
        this.velX = -12 + Resources.randomBelow(24); // random velocity
        this.velY = 12 + Resources.randomBelow(24); // random velocity
        this.drag = 7 + Resources.randomBelow(5); // random drag
    }

    // Resets this fire particle with random properties
    public final void reset() {
        this.x = GameCanvas.halfViewWidth;
        this.y = GameCanvas.halfViewHeight;
        this.frameIndex = Resources.randomBelow(12) + (flipped ? 0 : 12); // Randomly choose one of the available fire frames
        this.velX = -12 + Resources.randomBelow(24); // random velocity
        this.velY = 12 + Resources.randomBelow(24); // random velocity
        this.drag = 7 + Resources.randomBelow(5); // random drag
    }

    // Updates the movement and drag of this fire particle
    public final void update() {
        // A particle stays still and hidden for delay + 1 updates, since the count must pass below
        // zero.
        if (this.delay < 0) { // Delay ended, begins moving
            // The decay stops at plus or minus 1, so a particle keeps drifting by 1 per tick.
            if (this.velX > 1) {
                this.velX--; // Apply horizontal velocity decay
            } else if (this.velX < -1) {
                this.velX++; // Apply horizontal velocity decay
            }
            // Subtraction stops once velY is at or below -drag, so the particle rises, then falls
            // at a constant speed. With velY 20 and drag 7, velY goes 13, 6, -1, -8 and stays at
            // -8.
            if (this.velY > -this.drag) {
                this.velY -= this.drag; // Gradually slow down upward motion
            }
            this.x += this.velX; // update to the new position
            this.y -= this.velY; // update to the new position
        } else {
            this.delay--;
        }
    }

    // draws the current fire frame at its current position
    public final void draw() {
        if (this.delay < 0) {
            Renderer.drawImage(frames[this.frameIndex], this.x, this.y, 0);
        }
    }

    // loads the static fire animation frames
    public static final void loadImages() {
        // There is no loaded guard, so each call reallocates and reloads all 24 frames.
        frames = new Image[24];
        // Cleared first, so a constructor that throws does not leave an earlier loader in place.
        // Any exception ends the loop and leaves the rest of the entries null.
        GameCanvas.loader = null;
        try {
            GameCanvas.loader = new ResourceLoader("/img/fire/fireMpng"); //resource loader for setup
            GameCanvas.loader.keepData = true;
            for (int i = 0; i < 24; i++) {
                frames[i] = GameCanvas.loader.getImage(i);
            }
        } catch (Exception e) {
        }
    }

    // Free frame reference
    public static final void unloadImages() {
        frames = null; //clear frames
    }
}
