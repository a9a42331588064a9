import javax.microedition.lcdui.Image;

/**
 * Explosion trap triggered when the player runs into it.
 * The blast strength depends on the player's running speed (faster = more hits).
 * Afterwards it awards coins and switches the game state.
 */
public final class Explosion extends GameObject {
    public int phase; // Trap state: 0=idle, then advances each time an animation finishes
    private int velocity; // Player's horizontal speed at the moment of impact
    private AnimFrame currentFrame; // Currently active animation frame
    public static SpriteSheet spriteSet; // Sprite sheet with explosion animations
    public static Image[] images;        // Explosion frames

    public static int imageWidth;   // Width of the explosion sprite
    public static int imageHeight;  // Height of the explosion sprite
    public static int halfWidth;    // Half the sprite width

    private static boolean loaded = false;  // Whether sprites are loaded
    private FireSprite[] particles; // Array of explosion particle effects
    private int particleCount = 50; // Number of sprites per explosion group
    private int blastLevel;          // Strength level (1=weak, 2=medium, 3=strong)
    public static int coinsToAward;    // Remaining coin awards
    private boolean burstActive;  // Whether the explosion particles are active

    /**
     * Creates an explosion trap at the given position.
     * @param x world X position
     * @param y world Y position
     */
    public Explosion(int x, int y) {
        posX = x;
        posY = y;
        // Sizes are static and rewritten by every instance; loadImages() must have run first
        // because images[0] is read here.
        imageWidth = images[0].getWidth();
        imageHeight = images[0].getHeight();
        halfWidth = imageWidth >> 1;
    }

    public final static void loadImages() {
        if(!loaded) {
            spriteSet = new SpriteSheet();
            images = new Image[28];
            loadSprite(spriteSet, images, 6, 28);
        }
        loaded = true;
    }

    public final static void unloadImages() {
        loaded = false;
        spriteSet = null;
        images = null;
    }

    /**
     * Updates the explosion trap state each frame.
     * Detects player collision and transitions through phases.
     */
    public final void update() {
        if(phase == 0 &&  // Idle: waiting for the player to hit the explosion
        GameCanvas.checkRange(
        RunnerController.spriteX - RunnerController.halfWidth, RunnerController.frameWidth, screenX - halfWidth,
                       imageWidth) &&
        GameCanvas.checkRange(
        RunnerController.spriteY - RunnerController.frameHeight, RunnerController.frameHeight, screenY -
                       imageHeight, imageHeight))
        {
            // Player is overlapping -- trigger the explosion
            RunnerController.canBeHit = false;  // No more hits
            velocity = RunnerController.velocityX;
            // Character 11 always gets the strongest blast. Otherwise, at speedPercent 100,
            // velocity below 13 gives level 1, above 22 gives level 3, and 13 to 22 gives level 2;
            // a negative velocity always gives level 1.
            if(RunnerController.characterId == 11)
                blastLevel = 3;
            else
            blastLevel = velocity < (13 * RunnerController.speedPercent) / 100 ? 1 : velocity > (22 * RunnerController.speedPercent) /
                100 ? 3 : 2;
            // Odd coin count 2 * level - 1: level 1 pays 1, level 2 pays 3, level 3 pays 5.
            coinsToAward = blastLevel + (blastLevel - 1);
            RunnerController.computeScore();
            // The horizontal value is -10 for velocity of 0 or more and +10 for negative velocity,
            // so it always points opposite to travel.
            RunnerController.queueVelocity(-10 * (velocity >= 0 ? 1 : -1), 10);
            RunnerController.queueLandingVx(0);
            RunnerController.setAnimState(0);
            // Pan the camera to focus on the explosion
            RunnerController.setScroll(
            (posX + halfWidth * 3) - GameCanvas.viewWidth,
                         RunnerController.scrollY - (GameCanvas.viewHeight - screenY) + 15);
            GameCanvas.scriptActive = true;
            setState(blastLevel);
            SoundManager.getInstance().play(12);
            // particleCount << 2 gives 200 slots for four groups of 50; all four loops must fill
            // them because update and paintTop touch every slot.
            particles = new FireSprite[particleCount << 2];
            // Spawn four groups of fire sprites
            for(int i = 0; i < particleCount; i++)
                particles[i] = new FireSprite(50, 60, 3, true);
            for(int i = 0; i < particleCount; i++)
                particles[particleCount + i] = new FireSprite(GameCanvas.viewWidth - 30, 80, 12, false);
            for(int i = 0; i < particleCount; i++)
                particles[particleCount * 2 + i] = new FireSprite(GameCanvas.halfViewWidth + 20, GameCanvas.halfViewHeight - 100, 15, true);
            for(int i = 0; i < particleCount; i++)
                particles[particleCount * 3 + i] = new FireSprite(GameCanvas.halfViewWidth - 50, GameCanvas.halfViewHeight - 20, 16, false);
            burstActive = true;
            // Leaving phase 0 stops the trigger branch from firing again.
            phase++;
        } else
        if(state != 0 && frame == spriteSet.frameCounts[state] - 1)
        {
            // Animation has finished -- advance to the next phase
            phase = phase != 4 ? phase + 1 : 2;
            // paintTop holds non-idle animations on their last frame, so this branch runs every
            // tick from then on: phase goes 1, 2, 3, 4 and then cycles 2, 3, 4, paying one coin
            // each time it lands on 2.
            if(phase == 2 && coinsToAward > 0) {
                // Award a coin for each hit
                GameCanvas.addCoins(1);
                coinsToAward--;
                SoundManager.getInstance().play(11);
            }
            // Leaves only after every coin is paid and while the game state is 2; fewer than three
            // hits adds 2 to the tileAux value at posX.
            if(GameCanvas.state == 2 && coinsToAward == 0) {
                // Pick the next state depending on the hit count
                if(RunnerController.countHits() < 3 && GameCanvas.state != 10)
                    GameCanvas.worldReturnCode = 2 + GameCanvas.tileAux[posX];
                else
                GameCanvas.worldReturnCode = GameCanvas.tileAux[posX];
                GameCanvas.setState(5);
                GameCanvas.scriptActive = false;
            }
        }
        // particles is null until the trigger, so burstActive guards both loops.
        if(burstActive)
            for(int i = 0; i < particleCount << 2; i++)
                particles[i].update();

    }

    public final void draw() {
        // This only fills the view with colour 0 while the game state is 5; the sprite itself is
        // drawn in paintTop.
        if(GameCanvas.state == 5) {
            Renderer.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0);
            return;
        }
    }

    public final void paintTop() {
        syncToCamera();
        // The modulo keeps the cell index inside the current state's frame count after a state
        // change.
        currentFrame = spriteSet.cells[state][frame % spriteSet.frameCounts[state]];
        // In game state 5 only the idle sprite is hidden.
        if(GameCanvas.state != 5 || state != 0)
            Renderer.drawSpriteFrame(images, screenX, screenY, currentFrame, frame);
        if(state == 0) {
            // Idle animation loops
            if(frame < spriteSet.frameCounts[state] - 1) {
                frame++;
            } else {
                frame = 0;
            }
        } else
        if(frame < spriteSet.frameCounts[state] - 1) {
            // Non-idle animations stop on their last frame, which update() uses as the
            // end-of-animation signal.
            frame++;
        }
        if(burstActive)
            for(int i = 0; i < particleCount << 2; i++)
                particles[i].draw();

    }

}
