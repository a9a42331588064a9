/*
 * Runs the game on a single canvas whose own thread ticks a state machine at a fixed pace. At the
 * start of each unpaused tick it applies one queued key press and any requested state change, then
 * updates the current screen and asks for a repaint. Levels are read from little-endian binary map
 * resources into parallel tile arrays and two terrain height layers. Entities and collectibles are
 * created lazily as their tiles come within a margin of the camera, and are dropped once they
 * leave it. setState only records the next state (loading a map at once when a level is entered),
 * and the loop commits it on its next tick. Almost every field is static and read or written by
 * other game classes, and painting goes through Renderer, gated by a dirty rectangle.
 */
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is expected: the constructor stores itself in instance, and static methods such as
 * startLevel and paintUnderlay call back through it. The Runnable side is the game loop that start
 * launches.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Wrapped lines of the current dialog text, produced by Renderer.wrapText in
    * showDialogFormatted or showTextDialog and drawn by paintDialogText.
    */
   private static Vector textLines;
   private static FontManager fonts;
   /**
    * Confirmation dialog drawn in state -10; it is opened once a language has been loaded.
    */
   private MessageBox dialog = new MessageBox();
   private String[] langNames;
   /**
    * Set once a language has been loaded. paint shows the paused message only after this, and
    * initLanguage checks it so the default language is loaded a single time.
    */
   private boolean langChosen = false;
   /**
    * Left, centre and right texts of the status bar, built by setStatusLine; drawStatusBar skips
    * any that is null.
    */
   public static String statusText = null;
   public static String hintText = null;
   public static String scoreText = null;
   /**
    * When set, exitLevel skips its WorldMap.returnFrom call once and clears the flag again.
    */
   public static boolean skipSave = false;
   public static boolean scriptActive = false;
   public static boolean battleOver = false;
   public static boolean showBanner;
   public static boolean debugOverlay;
   public static int spawnMarker;
   public static Image frameImage;
   public static boolean hasSave;
   public static boolean showRetry;
   public static boolean shiftDown;
   public static int dailyCount;
   public static int lastDay;
   public static long startTime;
   private static boolean newSession;
   private static long lastTickTime;
   public static boolean challengeMode;
   public static int challenge;
   public static boolean hasBestImage;
   /**
    * Per-challenge score of the running attempt, indexed by challenge. levelStatsBase holds the
    * value shown as the best, and the HUD shows whichever of the two is larger.
    */
   public static int[] levelStats = new int[6];
   public static int[] levelStatsBase = new int[6];
   /**
    * Ticks spent in a challenge. At 0 the loop shows the challenge intro dialog, so restartLevel
    * sets it to 1 to skip the dialog on a retry.
    */
   public static int challengeTicks;
   /**
    * While challenge is above 1, the loop respawns a hidden pickup on the tick this reads exactly
    * 0, and decrements it every such tick.
    */
   public static int statSpawnCooldown;
   public static int challengeDistance;
   /**
    * Countdown in ticks that states 2, 3 and 7 use to delay a restart or a challenge start; the
    * action runs on the tick it reads 1.
    */
   public static int pendingTimer;
   public static boolean flashFlag;
   public static boolean isBossLevel;
   /**
    * Number of 30-pixel black strips in the level-change wipe: it grows during Turret.phase 5 and
    * 6 and unwinds during 15 and 16.
    */
   private int zoomStep = 0;
   private static int blinkFrame = 0;
   /**
    * Ticks since energy last changed. paintHud drains one unit when it reaches
    * RunnerController.drainDelay, and changeEnergy resets it.
    */
   public static int hudCounter = 0;
   public static Image[] fgImages;
   public static Image[] bgImages;
   public static Image[] ugImages;
   public static Image digitFont;
   public static Image trayImage;
   public static Image[] foodImages;
   public static Image trayKbImage;
   public static Image logoImage;
   public static Image introImage;
   public static Image titleImage;
   public static Image menuBackground;
   public static Image arrowImage;
   public static Image bannerImage;
   public static Image cloudImage;
   public static Image iconImage;
   public static Image menuFrame;
   public static Image panelImage;
   public static Image helpImage;
   public static Image bubbleImage;
   public static Image bigImage;
   public static Image checkImage;
   public static Image smallImage;
   public static String[] menuNames;
   public static String[] itemNames;
   public static String[] pauseNames;
   public static String[] onOffNames;
   public static String[] statNames;
   public static Image bestImage;
   public static Image[] ringImages = new Image[6];
   public static Image[] endingImages;
   /**
    * Pack reader shared by several loaders; each nulls it after use so the pack data can be
    * collected.
    */
   public static ResourceLoader loader;
   public static int tileCount;
   /**
    * Two terrain layers indexed by world x. Layer 0 is drawn with a filled body and layer 1 as a
    * thin line; -32767 marks a column with no surface.
    */
   public static short[][] heightMap;
   public static int dialogItemBase;
   public static int dialogStyle;
   public static String dialogText;
   public static int entityCount;
   public static GameObject[] entities;
   private static int[] entityCounts;
   private static GameObject[][] entityLists;
   private static Coin[] coins;
   private static int coinCount;
   /**
    * Content code per world x: -1 is empty, 0 to 99 a foreground image, 100 to 199 an entity type
    * plus 100, 200 to 299 a collectible kind plus 200, and 300 up an underground image plus 300.
    * Values below -255 are hidden entries offset by -4095.
    */
   public static short[] tileMap;
   /**
    * Screen-space y of the item at the same index of tileMap, stored as viewHeight minus the
    * height read from the map.
    */
   public static short[] tileY;
   /**
    * Extra byte read for entity entries (base 100), passed to some constructors and used as the
    * portal id.
    */
   public static byte[] tileAux;
   public static int scrollXTiles;
   public static int scrollYTiles;
   public static int endingIndex;
   public static int endingPage = 0;
   public static String endingText;
   /**
    * Raw map bytes and read position used by readByte, readShort and readInt; loadMap releases the
    * bytes once it has parsed them.
    */
   private static byte[] mapBytes;
   private static int mapCursor;
   private static Thread gameThread;
   public static int stateTicks;
   /**
    * Current screen. -20 and -10 are the language screens, 0 the logo, 1 the title, 2 a level, 3
    * the menu, 4 pause, 5 results, 7 a dialog, 9 the world map, 12 the ending and 200 the
    * suspended state. 6, 8, 10 and 11 are one-tick actions.
    */
   public static int state;
   /**
    * previousState is the state replaced by the last committed change. returnState is where pause
    * and dialog screens go back to. lastState is the last state other than 4 or 7, used to draw
    * the scene under those overlays and to resume after suspension.
    */
   public static int previousState;
   public static int returnState;
   public static int lastState;
   /**
    * tickCount cycles from 0 to 11 and halfFrame is its parity, used for blinking.
    */
   public static int tickCount;
   public static int halfFrame;
   /**
    * Code passed to WorldMap.returnFrom when a level ends other than by a plain state-2 exit with
    * no death phase.
    */
   public static int worldReturnCode = 0;
   /**
    * World theme of the current map, from 0 to 5; it indexes every per-world colour and image
    * table.
    */
   public static int worldIndex = 1;
   public static int prevWorld;
   /**
    * Map ids to play in sequence. levelIndex is the position within it and is advanced by the
    * level-change wipe in render.
    */
   public static int[] selectedLevel;
   public static int levelIndex;
   public static boolean needsLoad;
   /**
    * Number of foreground images per world, used to size fgImages.
    */
   public static final int[] fgImageCounts = new int[]{4, 7, 7, 7, 10, 7};
   /**
    * Per-world colours indexed by worldIndex: background fill, terrain top, terrain body, and the
    * palettes used to recolour menu images from their world-0 colour to the current world's.
    */
   public static final int[] bgColors = new int[]{1120810, 15136430, 16049364, 5622771, 9699417, 6226036};
   public static final int[] tileColors = new int[]{8886699, 6850819, 8541750, 13562876, 16759835, 12863651};
   public static final int[] accents = new int[]{4741227, 8368643, 11432272, 16777215, 9699417, 263424};
   public static final int[] palette = new int[]{2575710, 1864960, 10236956, 546965, 9699397, 6100333};
   public static final int[] palette2 = new int[]{7637923, 4108638, 13792303, 4429755, 13784951, 8546492};
   public static final int[] palette3 = new int[]{14214377, 14479539, 16310225, 13234170, 16374502, 15195123};
   /**
    * Two-colour sets for recolouring the title image; entry 0 is the source set.
    */
   public static final int[][] titlePalettes = new int[][]{{4741227, 8886699}, {7314432, 4019712}, {12475689, 7542272}, {163276, 14218751},
         {14894490, 16767796}, {11752631, 16301301}};
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   /**
    * Dirty rectangle, which paint requires before it renders. clearDirty empties it by putting
    * left and top at the screen size and right and bottom at 0.
    */
   private static int dirtyLeft;
   private static int dirtyTop;
   private static int dirtyRight;
   private static int dirtyBottom;
   private static boolean dirtyFlag;
   /**
    * While set, the pause (4) and dialog (7) screens first render the lastState scene beneath
    * themselves, for five frames.
    */
   public static boolean flashPending;
   public static int flashCount;
   /**
    * View geometry. updateLayout makes the view equal to the screen, so viewLeft and viewTop are
    * 0.
    */
   public static int viewWidth;
   public static int viewHeight;
   public static int halfViewWidth;
   public static int halfViewHeight;
   public static int viewLeft;
   public static int viewTop;
   public static int viewRight;
   public static int viewBottom;
   public static GameCanvas instance;
   public static Display display;
   public static Graphics graphics;
   private static Image blankImage;
   /**
    * Requested next state, or -1 when none; the loop commits it at the start of a tick.
    */
   public static int nextState = -1;
   /**
    * Key waiting for the loop, or -9999 when none. A second press before the next tick replaces
    * the first.
    */
   public static int pendingKey = -9999;
   /**
    * While true, keyPressed drops input. It is set during loading and while boxes grow, and
    * cleared when they finish.
    */
   public static boolean busy = false;
   /**
    * When set, returning from pause to a level restarts the world music inside setState.
    */
   public static boolean resumeMusic;
   /**
    * stateTicks value at which the result panel finished growing; state 5 plays its sound on that
    * tick.
    */
   private static int resultTick = 0;
   /**
    * While set, the back key does not leave the result screen or return from dialogs; a select
    * clears it.
    */
   public static boolean skipBack = false;
   public static boolean reservedSwitch;
   /**
    * Unlocked characters by index; computeProgress counts indexes 1 to 11 as bonus points.
    */
   public static boolean[] unlocked = new boolean[12];
   private static Image charImage;
   /**
    * Character chosen by tryUnlock and awarded by showUnlock, or -1 when none is pending.
    */
   private static int selectedChar;
   /**
    * Speed setting held in a one-element array. The frame period is 120 + (4 - speed) * 15 ms, so
    * 3 gives 135 ms and 4 gives 120 ms.
    */
   public static int[] speedSetting = new int[]{3};
   /**
    * toggles[0] is flipped by pause item 1 and shown there with the on/off labels; toggles[1]
    * gates the spawning of text bubbles.
    */
   public static boolean[] toggles = new boolean[]{true, true, true};
   public static boolean[] saveFlags = new boolean[6];
   public static int currentLevel;
   /**
    * Per-level records, loaded lazily by loadWorldMap and dropped by saveWorldMap, so every reader
    * must load them first.
    */
   public static WorldEntry[] worldMap;
   public static String progressText;
   /**
    * Volatile because keyPressed and the platform's notify calls change it while the loop reads it
    * outside its lock.
    */
   public volatile boolean paused = false;
   public boolean finished = false;
   public static String appVersion = "";
   public static String appName = "";
   public static String appVendor = "";
   /**
    * Frames shown so far on the exit screen; the MIDlet is destroyed once this passes 20.
    */
   public static int logoFrame = 0;
   public static boolean exiting = false;
   public static boolean useLineFill = false;
   /**
    * Cloud positions inside a 200-pixel background cell, one table each for bgImages 0, 1 and 2.
    */
   private static int[] cloudX = new int[]{1, 130};
   private static int[] cloudY = new int[]{4, 116};
   private static int[] cloudX2 = new int[]{165, 48};
   private static int[] cloudY2 = new int[]{30, 169};
   private static int[] cloudX3 = new int[]{82, 48, 148};
   private static int[] cloudY3 = new int[]{31, 135, 191};
   public static int savedSelection = 0;
   public static int menuCursor = 0;
   public static boolean upPressed;
   public static boolean downPressed;
   /**
    * Sound slots, where true marks the ids listed in soundIds.
    */
   public static boolean[] soundEnabled = new boolean[37];
   public static int[] soundIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 35, 36};
   /**
    * Set by collectAndFinish in a challenge. The loop finishes the level 500 ms after the coin
    * sound when coins were banked, or at once when none were.
    */
   private boolean pendingStart;
   public static boolean inSubMenu = false;
   /**
    * While set, paint draws the loading animation instead of the game.
    */
   public static boolean redrawNeeded;
   public static String shopText;
   public static Image[] charImages;
   /**
    * Loading animation frame, also reset on each committed state change.
    */
   public static int animFrame;
   /**
    * True while a cloud box is still growing; drawCloudBox clears it once the height reaches its
    * maximum. bannerFrames counts the growth steps.
    */
   public static boolean animating = false;
   public static int bannerFrames = 0;
   public static Random random = new Random();
   private static int dialogLeft;
   private static int dialogTop;
   private static int dialogWidth;
   private static int dialogHeight;
   private static int dialogLineCount;
   private static int dialogPadding;
   private static boolean hasDialogBg;
   private static int dialogTextY;
   /**
    * Soft-key label for the language picker, indexed by the language index that Strings.indexOf
    * returns.
    */
   public String[] selectNames = { "Select", "S\u00e9lection.", "W\u00e4hlen", "Selez.", "Elegir" };
   /**
    * Set by select on the ending screen; paintEnding turns the page or leaves, then clears it.
    */
   private boolean pendingBack;
   /**
    * Coin count seen by the previous coinString call, used to detect a change.
    */
   public static int lastCoins = 0;
   private static String coinText;
   private static int coinDelta;
   public static int coinTextWidth = 0;
   /**
    * HUD colours per world: the frame, the blinking low-energy frame, empty cells, and the
    * gradient pair for full cells.
    */
   private final int[] hudFrameColors = new int[]{4938357, 11321626, 13272417, 13170687, 16725167, 11228604};
   private final int[] hudWarnColors = new int[]{16774656, 16711932, 16711680, 5898495, 65340, 65523};
   private final int[] hudEmptyColors = new int[]{2766928, 14609281, 15125163, 9036287, 12459134, 8196754};
   private final int[] hudFillColors = new int[]{16777215, 3557633, 5706752, 468861, 16777215, 16644094};
   private final int[] hudShadeColors = new int[]{8488331, 9355014, 14245667, 2200575, 16742068, 13854702};
   /**
    * HUD geometry, recomputed on every paintHud from the view and tray widths.
    */
   private static int hudWidth;
   private static int hudHeight;
   private static int hudLeft;
   private static int hudTop;
   private static int hudInnerWidth;
   private static int hudCellWidth;
   private static int hudCellHeight;
   /**
    * When set, a pending return to the level is redirected to the pause screen.
    */
   public boolean pauseOnResume = false;
   /**
    * Paint countdown started by showNotify; sound resumes once it reaches 1.
    */
   public static int flashFrames = 0;

   /**
    * Order matters here. The screen size must be read before updateLayout derives the view from
    * it. The 1x1 image gives graphics a non-null value, so run can start before the first paint
    * replaces it. busy stays set until loadTitle clears it, so early keys are dropped. Fonts are
    * defined before initLanguage draws its first dialog.
    */
   public GameCanvas() {
      super();
      busy = true;
      setFullScreenMode(true);
      instance = this;
      display = Display.getDisplay(SushiMania.midlet);
      initScreen();
      updateLayout();

      blankImage = Image.createImage(1, 1);
      graphics = blankImage.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, 1, 1);

      appVersion = SushiMania.midlet.getAppProperty("MIDlet-Version");
      appName = SushiMania.midlet.getAppProperty("MIDlet-Name");
      appVendor = SushiMania.midlet.getAppProperty("MIDlet-Vendor");

      loadSettings();
      loadWorldImages();

      Renderer.resetList();

      fonts = FontManager.getInstance();
      fonts.define(0, "arial20b", 0);
      fonts.define(1, "arial13", 0);
      fonts.define(2, "arial13", 10197915);
      fonts.define(3, "arial13", 16777215);

      initLanguage();
   }

   /**
    * The "* " prefix and " #" suffix show which key answers each side, matching the star and pound
    * keys in isSelectKey and isBackKey. An empty left or right gives an empty field; null
    * arguments fail on equals.
    */
   public static final void setStatusLine(String left, String center, String right) {
      if (left.equals("")) {
         statusText = "";
      } else {
         statusText = new StringBuffer().append("* ").append(left).toString();
      }

      hintText = center;
      if (right.equals("")) {
         scoreText = "";
         return;
      }

      scoreText = new StringBuffer().append(right).append(" #").toString();
   }

   /**
    * loadTitle runs first so the splash has its logo. With a stored language, the default is
    * loaded once and its confirmation dialog opened; otherwise the names are kept for the picker.
    * Both paths enter state 0, which the loop leaves after 1200 ms for -10 or -20.
    */
   public final void initLanguage() {
      loadTitle();
      Strings strings;
      if ((strings = Strings.getInstance()).hasLanguage()) {
         if (!this.langChosen) {
            LanguageLoader.load("/lang", null, strings.defaultLanguage());
            setState(0);
            this.dialog.open(this, Strings.get(153), "", (byte)1, (byte)0);
            this.langChosen = true;
         }
      } else {
         this.langNames = strings.languageNames();
         setState(0);
      }
   }

   /**
    * Up and down wrap through the language list: with 5 languages, up from 0 gives (0 + 4) % 5 =
    * 4. Select loads the chosen language, opens the confirmation dialog and requests state -10.
    */
   public final void handleMenuKey(int key) {
      if (key == -1) {
         menuCursor = (menuCursor + (Strings.getInstance().languageCount() - 1)) % Strings.getInstance().languageCount();
         return;
      }

      if (key == -2) {
         menuCursor = (menuCursor + 1) % Strings.getInstance().languageCount();
         return;
      }

      if (key == 8) {
         LanguageLoader.load("/lang", null, Strings.getInstance().indexOf(this.langNames[menuCursor]));
         this.langChosen = true;
         this.dialog.open(this, Strings.get(153), "", (byte)1, (byte)0);
         setState(-10);
      }
   }

   /**
    * Stops sound and asks the platform to open the more-games address. A refusal is ignored, and
    * the game exits in either case.
    */
   public static final void openUrl() {
      SoundManager.getInstance().stop();
      String url = Options.moreGamesUrl();

      try {
         SushiMania.midlet.platformRequest(url);
      } catch (Exception e) {
      }

      exitGame();
   }

   /**
    * Starts the closing logo sequence, which render draws while in state 7. A failed logo load
    * keeps the previous image.
    */
   public static final void showExitScreen() {
      try {
         logoImage = loadImage("/menu/startUp/logo");
      } catch (Exception e) {
      }

      logoFrame = 0;
      exiting = true;
      SoundManager.getInstance().stop();
   }

   /**
    * Called once per exit-screen frame. The check runs before the increment, so the exit comes on
    * the 22nd frame, when logoFrame reads 21.
    */
   public static final void tickExitScreen() {
      if (exiting) {
         finishExitScreen();
      }

      ++logoFrame;
   }

   public static final void finishExitScreen() {
      if (logoFrame > 20) {
         exitGame();
      }
   }

   /**
    * The first time through, toggles[0] is cleared and sound stopped. Soft keys appear only when
    * more games are offered and no confirmation is required.
    */
   public static final void paintExitScreen() {
      if (toggles[0]) {
         toggles[0] = false;
         SoundManager.getInstance().stop();
      }

      Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
      Renderer.drawImage(logoImage, centerX, centerY, 3);
      Renderer.drawTextLine(Strings.get(174), centerX, screenHeight - 24 - 50, (byte)3, 17);
      Renderer.drawTextLine(Strings.get(173), centerX, 20, (byte)3, 17);
      if (Options.hasMoreGames) {
         if (Options.confirmMoreGames) {
            return;
         }

         MenuScreen.drawSoftKeyBar(false);
         MenuScreen.drawSoftKeyPair(8, 2);
      }
   }

   public final void paintStatusBar() {
      this.drawStatusBar(false, (byte)3);
   }

   /**
    * Top of the status bar, 35 pixels above the bottom of the view.
    */
   public final int getStatusY() {
      return viewHeight - 35;
   }

   /**
    * The centre hint uses font 3 when the side font is 3, and font 1 otherwise. Left text is
    * indented 3 pixels and right text ends 3 pixels from the edge.
    */
   public final void drawStatusBar(boolean unused, byte font) {
      int hintFont = font == 3 ? 3 : 1;
      int top = this.getStatusY();
      Renderer.drawTwoToneLine(0, top, viewWidth, 9474192, 15198183);
      if (statusText != null) {
         Renderer.drawText(statusText, 3, top + 3, font);
      }

      if (hintText != null) {
         Renderer.drawTextLine(hintText, halfViewWidth, top + 3, (byte)hintFont, 17);
      }

      if (scoreText != null) {
         Renderer.drawTextLine(scoreText, viewWidth - 3, top + 3, font, 24);
      }
   }

   /**
    * startLevel reads selectedLevel[levelIndex], so levels must hold at least one map id.
    */
   public static final void startLevels(int[] levels) {
      selectedLevel = levels;
      levelIndex = 0;
      startLevel();
   }

   /**
    * Draws the three cloud images over a 2 by 2 grid of 200-pixel cells, each shifted by
    * scrollXTiles and scrollYTiles. paintWorld keeps those at a quarter of the camera position,
    * wrapped past 200, so the clouds move slower than the level.
    */
   public static final void paintBackground() {
      Renderer.fillRect(0, 0, viewWidth, viewHeight, bgColors[worldIndex]);

      for(int col = 0; col < 2; ++col) {
         for(int row = 0; row < 2; ++row) {
            for(int i = 0; i < 2; ++i) {
               Renderer.drawImage(bgImages[0], 200 * col + (cloudX[i] - scrollXTiles), 200 * row + (cloudY[i] - scrollYTiles), 0);
               Renderer.drawImage(bgImages[1], 200 * col + (cloudX2[i] - scrollXTiles), 200 * row + (cloudY2[i] - scrollYTiles), 0);
            }

            for(int i = 0; i < 3; ++i) {
               Renderer.drawImage(bgImages[2], 200 * col + (cloudX3[i] - scrollXTiles), 200 * row + (cloudY3[i] - scrollYTiles), 0);
            }
         }
      }
   }

   /**
    * Drops all level arrays. The runner's session data is cleared only when levelIndex is 0;
    * startLevel calls this before each map, so that data carries across the maps of one sequence.
    */
   private static void unloadLevel() {
      unloadEntityTypes();
      entityLists = null;
      entities = null;
      entityCounts = null;
      coins = null;
      heightMap = null;
      tileAux = null;
      tileMap = null;
      tileY = null;
      if (levelIndex == 0) {
         RunnerController.clearSession();
      }

      resumeMusic = false;
      resultTick = 0;
   }

   /**
    * Nulls every live coin and entity and zeroes all counts, so new ones refill from index 0. It
    * needs the arrays allocated by loadMap.
    */
   private static void clearEntities() {
      for(int i = 0; i < coinCount; ++i) {
         coins[i] = null;
      }

      coinCount = 0;

      for(int i = 0; i < entityCount; ++i) {
         entities[i] = null;
      }

      entityCount = 0;

      for(int type = 0; type < 35; ++type) {
         for(int i = 0; i < entityCounts[type]; ++i) {
            entityLists[type][i] = null;
         }

         entityCounts[type] = 0;
      }
   }

   /**
    * Map layout: tile count and world index as ints, four entity sections with bases 0, 100, 200
    * and 300, then the two terrain layers. The arrays must exist before the sections are read,
    * loadEntityTypes needs the finished tileMap, and placePlayer needs heightMap, so this order of
    * steps must be kept.
    */
   private static void loadMap(int mapId) {
      RunnerController.resetMotion();
      entityCount = 0;
      coinCount = 0;
      mapCursor = 0;
      entities = new GameObject[100];
      entityCounts = new int[35];
      entityLists = new GameObject[35][];

      mapBytes = Resources.readResource(new StringBuffer().append("/map/").append(mapId).append(".map").toString());
      tileCount = readInt();
      prevWorld = worldIndex;
      worldIndex = readInt();

      // Map ids 52 to 57 are boss maps, which play music track 6 instead of the world track.
      isBossLevel = mapId >= 52 && mapId <= 57;
      RunnerController.configureMovement(0, 0, 0, 0);

      heightMap = new short[2][tileCount];
      tileMap = new short[tileCount];
      tileY = new short[tileCount];
      tileAux = new byte[tileCount];

      // Starts with no surface and no content, so columns the map never mentions stay empty.
      for(int i = 0; i < tileCount; ++i) {
         heightMap[0][i] = -32767;
         heightMap[1][i] = -32767;
         tileMap[i] = -1;
      }

      // World images are reloaded only when this map's world differs from the previous one.
      if (prevWorld != worldIndex) {
         trayImage = loadImage(new StringBuffer().append("/img/ui/tray").append(worldIndex).toString());
         loadLevelImages(worldIndex);
      }

      readEntities(0);
      readEntities(100);
      readEntities(200);
      readEntities(300);
      readTiles(0);
      readTiles(1);
      mapBytes = null;
      loadEntityTypes();
      coins = new Coin[30];
      scrollYTiles = 0;
      scrollXTiles = 0;
      placePlayer(false);
      TextBubble.talking = false;
   }

   /**
    * Zeroes the challenge scores and counters before a challenge attempt or a retry.
    */
   public static final void resetStats() {
      for(int i = 0; i < levelStats.length; ++i) {
         levelStats[i] = 0;
      }

      challengeTicks = 0;
      statSpawnCooldown = 0;
      pendingTimer = 0;
      challengeDistance = 0;
   }

   /**
    * A Turret.lastY of -65535 means no checkpoint, so the runner goes on the ground at scrollBase,
    * 20 pixels above the surface. Otherwise, when in a challenge or when forced, the runner is
    * teleported to the checkpoint and scroll is nudged back inside the right limit. The lane is 1
    * when laneY is at or above the upper layer: with viewHeight 320 and an upper height of 100, a
    * laneY of 200 is at most 220, giving lane 1.
    */
   private static void placePlayer(boolean force) {
      RunnerController.resetMotion();
      if (Turret.lastY == -65535) {
         RunnerController.laneY = viewHeight - heightMap[0][RunnerController.scrollBase] - 20;
         RunnerController.lane = 0;
         return;
      }

      if (challengeMode || !challengeMode && force) {
         RunnerController.teleport(Turret.lastX, Turret.lastY);

         while(RunnerController.scrollBase > RunnerController.rightScrollLimit) {
            RunnerController.nudgeScroll();
         }

         if (RunnerController.laneY <= viewHeight - heightMap[1][Turret.lastX]) {
            RunnerController.lane = 1;
            return;
         }

         RunnerController.lane = 0;
      }
   }

   /**
    * clearUnlock runs first so no character is pending when the save slot loads. startTime feeds
    * the one-hour reward, and newSession lets checkDailyPlay count this launch once. All 37 sound
    * slots are then allocated and loaded from numbered resources.
    */
   private void loadSettings() {
      clearUnlock();
      SaveStore.loadSlot("kb_save");
      startTime = System.currentTimeMillis();
      newSession = true;
      saveFlags[0] = true;
      SoundManager.getInstance().allocate(37);

      for(int i = 0; i < 37; ++i) {
         soundEnabled[i] = false;
      }

      for(int i = 0; i < soundIds.length; ++i) {
         soundEnabled[soundIds[i]] = true;
      }

      // Listed sounds are MIDI tracks, the rest are WAV effects
      for(int i = 0; i < 37; ++i) {
         SoundManager.getInstance().load(i, new StringBuffer().append("/sound/").append(i).append(soundEnabled[i] ? ".mid" : ".wav").toString());
      }
   }

   /**
    * Builds the records and reads their saved values only when no copy is held.
    */
   public static final void loadWorldMap() {
      if (worldMap == null) {
         worldMap = new WorldEntry[35];
         WorldMap.initData();
         SaveStore.loadSlot("kb_worldmap");
      }
   }

   private void loadWorldImages() {
      loadLevelImages(worldIndex);
   }

   /**
    * The best-score image is needed only in challenge mode.
    */
   private static void loadLevelAssets() {
      if (challengeMode) {
         bestImage = loadImage("/img/ui/best");
      }

      RunnerController.loadAssets();
      FireSprite.loadImages();
   }

   /**
    * unloadLevel runs while challengeMode still holds its value; challenge mode is reset
    * afterwards.
    */
   private static void unloadLevelAssets() {
      unloadLevel();
      RunnerController.unloadAssets();
      challengeMode = false;
      bestImage = null;
   }

   /**
    * Restores hidden tiles. For challenges above 1 it hides the pickups again so they can return
    * one at a time, and challengeTicks of 1 skips the intro dialog. The runner is then reset and
    * placed at the checkpoint, and the world or boss music restarts.
    */
   private static void restartLevel() {
      clearEntities();
      restorePickups();
      if (challengeMode && challenge > 1) {
         resetStats();
         challengeTicks = 1;
         hidePickups();
      }

      RunnerController.resetSession();
      RunnerController.resetMotion();
      placePlayer(true);
      busy = false;
      if (isBossLevel) {
         SoundManager.getInstance().play(6);
         return;
      }

      SoundManager.getInstance().play(0 + worldIndex);
   }

   /**
    * Leaving the world map saves and frees it; a challenge start frees the menu instead. The
    * repaint requests between steps let the loading animation advance. setState(2) with needsLoad
    * set loads the map immediately, before the daily-play check runs.
    */
   public static final void startLevel() {
      instance.repaint();
      if (state == 9) {
         WorldMap.unload();
         saveWorldMap();
      } else if (challengeMode) {
         MenuScreen.release();
      }

      instance.repaint();
      unloadLevel();
      instance.repaint();
      loadLevelAssets();
      instance.repaint();
      needsLoad = true;
      setState(2);
      instance.repaint();
      checkDailyPlay();
   }

   /**
    * First frees what the current screen holds: title images, level assets (also for a dialog over
    * a stage-0 level), the world map (also for a dialog at a later stage), or the ending. Then it
    * loads the records and menu resources and enters state 3 in the given menu mode.
    */
   public static final void openMenu(byte mode) {
      instance.repaint();
      if (state == 1) {
         unloadTitle();
      } else if (state == 2 || state == 5 || state == 7 && WorldMap.stage == 0) {
         unloadLevelAssets();
      } else if (state == 9 || state == 7 && WorldMap.stage > 0) {
         WorldMap.unload();
      } else if (state == 12) {
         clearEnding();
      }

      instance.repaint();
      loadWorldMap();
      instance.repaint();
      menuCursor = 0;
      loadMenu();
      instance.repaint();
      MenuScreen.load();
      MenuScreen.setState(mode);
      setState(3);
      instance.repaint();
   }

   /**
    * From states other than a level, its results, pause, state 10 or a dialog opened from pause,
    * it only releases the menu and may award character 4 for four daily plays. From those states
    * it frees level assets, stores a better progress value, reports the result to WorldMap and
    * checks rewards. Both paths end on the world map.
    */
   public static final void exitLevel() {
      instance.repaint();
      challengeMode = false;
      if (state != 5 && state != 2 && state != 4 && state != 10 && (state != 7 || previousState != 4)) {
         MenuScreen.release();
         if (dailyCount == 4) {
            tryUnlock(4);
         }
      } else {
         unloadLevelAssets();
         FireSprite.unloadImages();
         loadWorldMap();
         instance.repaint();
         if (RunnerController.progress > -1) {
            if (worldMap[currentLevel].best < RunnerController.progress) {
               worldMap[currentLevel].best = RunnerController.progress;
               SaveStore.saveSlot("kb_worldmap");
            }

            instance.repaint();
         }

         if (!skipSave) {
            // A level left from state 2 with no death phase reports code 0; every other exit
            // reports worldReturnCode.
            if (state == 2 && RunnerController.deathPhase == 0) {
               WorldMap.returnFrom(0);
            } else {
               WorldMap.returnFrom(worldReturnCode);
            }
         } else {
            skipSave = false;
         }

         if (RunnerController.progress > -1) {
            checkAchievements();
         } else if (state == 10) {
            checkAchievements();
         }

         instance.repaint();
      }

      instance.repaint();
      WorldMap.load();
      setState(9);
      instance.repaint();
   }

   /**
    * Completing a level sets its best to 100 and saves. endingType picks ending 0, 1 or 2 from
    * overall progress and also releases the records. The text is string 128 plus that index, and
    * the image is entry endingIndex of the ending pack.
    */
   public static final void showEnding() {
      unloadLevelAssets();
      FireSprite.unloadImages();
      loadWorldMap();
      instance.repaint();
      if (worldMap[currentLevel].best < 100) {
         worldMap[currentLevel].best = 100;
         worldMap[currentLevel].completed = true;
         SaveStore.saveSlot("kb_worldmap");
         instance.repaint();
      }

      WorldMap.unload();
      instance.repaint();
      endingIndex = endingType();
      endingImages = new Image[1];
      endingText = Strings.get(128 + endingIndex);
      loader = null;

      try {
         loader = new ResourceLoader("/menu/ending");
         loader.keepData = true;

         for(int i = 0; i < endingImages.length; ++i) {
            endingImages[i] = loader.getImage(endingIndex + i);
         }

         loader = null;
         System.gc();
      } catch (Exception e) {
      }

      setState(12);
   }

   /**
    * Frees the ending image and text and resets the page for the next showing.
    */
   private static void clearEnding() {
      endingImages = null;
      endingText = null;
      endingPage = 0;
      System.gc();
   }

   /**
    * Each group holds a type byte and a count, then per entry a position and a height as shorts,
    * plus an extra byte for base 100. The stored code is type plus base.
    */
   private static void readEntities(int base) {
      short groupCount = readShort();

      for(int group = 0; group < groupCount; ++group) {
         int type = readByte();
         short count = readShort();
         // For challenges above 1, pickups are stored hidden: type 3 becomes 3 - 4095 + 200 =
         // -3892, and restorePickups or respawnPickup add 4095 to give 203.
         if (challengeMode && challenge > 1 && base == 200) {
            type -= 4095;
         }

         // Underground images outside world 4: types 8 and 9 map to images 0 and 1, the two loaded
         // there. Any other type becomes -1 - base, so its stored code is -1, an empty tile.
         if (base == 300 && worldIndex != 4) {
            switch(type) {
            case 8:
               type = 0;
               break;
            case 9:
               type = 1;
               break;
            default:
               type = -1 - base;
               break;
            }
         }

         for(int i = 0; i < count; ++i) {
            int pos = readShort();
            short height = readShort();
            if (challengeMode && base == 100 && type == 13) {
               // Checkpoint marker in challenge maps
               Turret.lastX = pos;
               Turret.lastY = viewHeight - height;
               readByte();
            } else {
               // A taken slot is resolved by trying +1, -1, +2, -2, +3 and -3. For trampoline
               // types 15 and 16 the occupant moves to the free slot and the new entry keeps pos;
               // if none is free, freePos stays 0 and the occupant is copied to index 0. Other
               // entries move instead, and keep pos when nothing nearby is free.
               if (tileMap[pos] != -1) {
                  if (base == 100 && (type == 15 || type == 16)) {
                     int freePos = 0;

                     for(int offset = 1; offset <= 3; ++offset) {
                        if (tileMap[pos + offset] == -1) {
                           freePos = pos + offset;
                           break;
                        }

                        if (tileMap[pos - offset] == -1) {
                           freePos = pos - offset;
                           break;
                        }
                     }

                     tileMap[freePos] = tileMap[pos];
                     tileY[freePos] = tileY[pos];
                     tileAux[freePos] = tileAux[pos];
                  } else {
                     for(int offset = 1; offset <= 3; ++offset) {
                        if (tileMap[pos + offset] == -1) {
                           pos += offset;
                           break;
                        }

                        if (tileMap[pos - offset] == -1) {
                           pos -= offset;
                           break;
                        }
                     }
                  }
               }

               // Height becomes screen y by subtraction from viewHeight, as with every stored y.
               tileMap[pos] = (short)(type + base);
               tileY[pos] = (short)(viewHeight - height);
               if (base == 100) {
                  tileAux[pos] = readByte();
                  // Portals record their position and height by group (18 or 19) and id, so the
                  // state-8 step can put the runner at the linked portal.
                  if (type == 18 || type == 19) {
                     int portalGroup = type - 18;
                     Portal.tileIndex[portalGroup][tileAux[pos]] = pos;
                     Portal.heights[portalGroup][tileAux[pos]] = viewHeight - tileY[pos];
                  }
               }
            }
         }
      }
   }

   /**
    * Each group selects a Tile shape. Each entry gives a variant, a start column and a base
    * height, and fills Tile.length columns from start with the shape's height plus the base. Later
    * entries overwrite earlier ones where they overlap, and Tile.release runs after each group.
    */
   private static void readTiles(int layer) {
      short groupCount = readShort();

      for(int group = 0; group < groupCount; ++group) {
         byte shape = readByte();
         short count = readShort();
         Tile.select(shape);

         for(int i = 0; i < count; ++i) {
            byte variant = readByte();
            short start = readShort();
            short height = readShort();

            for(int j = 0; j < Tile.length; ++j) {
               heightMap[layer][j + start] = (short)(Tile.heightAt(j, variant) + height);
            }
         }

         Tile.release();
      }
   }

   /**
    * Scans the finished tileMap and, for each entity type present, loads its images and allocates
    * its list once. List sizes cap how many of a type can be live together. Type 13 has no case,
    * so it gets no images, list or instances.
    */
   private static void loadEntityTypes() {
      for(int i = 0; i < tileCount; ++i) {
         if (tileMap[i] > 99 && tileMap[i] < 200) {
            switch(tileMap[i] - 100) {
            case 0:
            case 1:
            case 2:
               int kind;
               Obstacle.loadImages(kind = tileMap[i] - 100);
               if (entityLists[kind] == null) {
                  entityLists[kind] = new Obstacle[5];
               }
               break;
            case 3:
               TurretSprite.loadImages();
               if (entityLists[3] == null) {
                  entityLists[3] = new TurretSprite[5];
               }
               break;
            case 4:
               Launcher.loadImages();
               if (entityLists[4] == null) {
                  entityLists[4] = new Launcher[5];
               }
               break;
            case 5:
               Lever.loadImages();
               if (entityLists[5] == null) {
                  entityLists[5] = new Lever[5];
               }
               break;
            case 6:
               Explosion.loadImages();
               if (entityLists[6] == null) {
                  entityLists[6] = new Explosion[2];
               }
               break;
            case 7:
               ChaserSprite.loadImages();
               if (entityLists[7] == null) {
                  entityLists[7] = new ChaserSprite[5];
               }
               break;
            case 8:
               Bumper.loadImages();
               if (entityLists[8] == null) {
                  entityLists[8] = new Bumper[30];
               }
               break;
            case 9:
               TextBubble.load();
               if (entityLists[9] == null) {
                  entityLists[9] = new TextBubble[5];
               }
               break;
            case 10:
               Crusher.loadImages();
               if (entityLists[10] == null) {
                  entityLists[10] = new Crusher[10];
               }
               break;
            case 11:
               Balloon.loadImages();
               if (entityLists[11] == null) {
                  entityLists[11] = new Balloon[30];
               }
               break;
            case 12:
               Fan.loadImages();
               if (entityLists[12] == null) {
                  entityLists[12] = new Fan[30];
               }
               break;
            case 14:
               Cloud.loadImages();
               if (entityLists[14] == null) {
                  entityLists[14] = new Cloud[30];
               }
               break;
            case 15:
               Trampoline.loadImages(15);
               if (entityLists[15] == null) {
                  entityLists[15] = new Trampoline[30];
               }
               break;
            case 16:
               Trampoline.loadImages(16);
               if (entityLists[16] == null) {
                  entityLists[16] = new Trampoline[30];
               }
               break;
            case 17:
               HookPoint.loadImages();
               if (entityLists[17] == null) {
                  entityLists[17] = new HookPoint[30];
               }
               break;
            case 18:
               Portal.loadImages();
               if (entityLists[18] == null) {
                  entityLists[18] = new Portal[30];
               }
               break;
            case 19:
               Portal.loadImages();
               if (entityLists[19] == null) {
                  entityLists[19] = new Portal[30];
               }
               break;
            case 20:
               Sign.loadImages();
               if (entityLists[20] == null) {
                  entityLists[20] = new Sign[30];
               }
               break;
            case 21:
               CoinSprite.loadImages();
               if (entityLists[21] == null) {
                  entityLists[21] = new CoinSprite[30];
               }
               break;
            case 22:
               Spring.loadImages();
               if (entityLists[22] == null) {
                  entityLists[22] = new Spring[30];
               }
               break;
            case 23:
               HazardSprite.loadImages();
               if (entityLists[23] == null) {
                  entityLists[23] = new HazardSprite[30];
               }
               break;
            case 24:
               Wall.loadImages();
               if (entityLists[24] == null) {
                  entityLists[24] = new Wall[30];
               }
               break;
            case 25:
               Flyer.loadImages(25);
               if (entityLists[25] == null) {
                  entityLists[25] = new Flyer[30];
               }
               break;
            case 26:
               Flyer.loadImages(26);
               if (entityLists[26] == null) {
                  entityLists[26] = new Flyer[30];
               }
               break;
            case 27:
               Grapple.loadImages();
               if (entityLists[27] == null) {
                  entityLists[27] = new Grapple[30];
               }
               break;
            case 28:
               Turret.loadImages();
               if (entityLists[28] == null) {
                  entityLists[28] = new Turret[4];
               }
               break;
            case 29:
               Monster.loadImages(29);
               if (entityLists[29] == null) {
                  entityLists[29] = new Monster[100];
               }
               break;
            case 30:
               Monster.loadImages(30);
               if (entityLists[30] == null) {
                  entityLists[30] = new Monster[100];
               }
               break;
            case 31:
               Monster.loadImages(31);
               if (entityLists[31] == null) {
                  entityLists[31] = new Monster[100];
               }
               break;
            case 32:
               Monster.loadImages(32);
               if (entityLists[32] == null) {
                  entityLists[32] = new Monster[100];
               }
               break;
            case 33:
               Monster.loadImages(33);
               if (entityLists[33] == null) {
                  entityLists[33] = new Monster[100];
               }
               break;
            case 34:
               Boss.loadImages();
               if (entityLists[34] == null) {
                  entityLists[34] = new Boss[1];
               }
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Releases the images of every entity class, whether or not the level used it.
    */
   private static void unloadEntityTypes() {
      Obstacle.unloadImages();
      TurretSprite.unloadImages();
      Launcher.unloadImages();
      Lever.unloadImages();
      Explosion.unloadImages();
      ChaserSprite.unloadImages();
      ChaserSprite.unloadImages();
      Bumper.unloadImages();
      TextBubble.unload();
      Crusher.unloadImages();
      Balloon.unloadImages();
      Fan.unloadImages();
      Cloud.unloadImages();
      Trampoline.unloadImages();
      HookPoint.unloadImages();
      Portal.unloadImages();
      Sign.unloadImages();
      CoinSprite.unloadImages();
      HazardSprite.unloadImages();
      Wall.unloadImages();
      Flyer.unloadImages();
      Grapple.unloadImages();
      Monster.unloadImages();
      Boss.unloadImages();
   }

   /**
    * Code 109, a text bubble, is removed for good. Any other code is hidden by subtracting 4095
    * (205 becomes -3890), which restorePickups and respawnPickup can undo.
    */
   public static final void hideTile(int pos) {
      if (tileMap[pos] == 109) {
         tileMap[pos] = -1;
         return;
      }

      tileMap[pos] -= 4095;
   }

   /**
    * Next byte, signed; it advances the shared cursor.
    */
   private static final byte readByte() {
      return mapBytes[mapCursor++];
   }

   /**
    * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234, which is 4660. The cast makes
    * values above 32767 negative.
    */
   private static final short readShort() {
      return (short)((mapBytes[mapCursor++] & 255) << 0 | (mapBytes[mapCursor++] & 255) << 8);
   }

   /**
    * Little-endian 32-bit read, lowest byte first.
    */
   private static final int readInt() {
      return (mapBytes[mapCursor++] & 255) << 0 | (mapBytes[mapCursor++] & 255) << 8 | (mapBytes[mapCursor++] & 255) << 16 | (mapBytes[mapCursor++] & 255) << 24;
   }

   /**
    * The view equals the screen, so viewLeft and viewTop are 0. A shift binds looser than
    * subtraction, so screenWidth - viewWidth >> 1 halves the difference.
    */
   public static final void updateLayout() {
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      viewWidth = screenWidth;
      viewHeight = screenHeight;
      halfViewWidth = viewWidth >> 1;
      halfViewHeight = viewHeight >> 1;
      viewLeft = screenWidth - viewWidth >> 1;
      viewTop = screenHeight - viewHeight >> 1;
      viewRight = viewLeft + viewWidth;
      viewBottom = viewTop + viewHeight;
   }

   /**
    * The static guard means at most one loop thread is started.
    */
   public final void start() {
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.setPriority(Thread.NORM_PRIORITY);
         gameThread.start();
      }
   }

   /**
    * Select keys are 5, star, 8 and -6; back keys are -7, pound and -8. mapKey turns matches into
    * 8 and -8.
    */
   public final boolean isSelectKey(int key) {
      return key == KEY_NUM5 || key == -6 || key == KEY_STAR || key == 8;
   }

   public final boolean isBackKey(int key) {
      return key == -7 || key == 35 || key == -8;
   }

   /**
    * Turns Canvas game actions into internal codes: FIRE gives 8, RIGHT -4, LEFT -3, UP -1 and
    * DOWN -2; other keys keep their code. Select and back keys then collapse to 8 and -8, so
    * handleKey sees one code per meaning.
    */
   public final int mapKey(int action, int key) {
      int mapped = key;
      if (action == 8) {
         mapped = 8;
      } else if (action == 5) {
         mapped = -4;
      } else if (action == 2) {
         mapped = -3;
      } else if (action == 1) {
         mapped = -1;
      } else if (action == 6) {
         mapped = -2;
      }

      if (this.isSelectKey(mapped)) {
         mapped = 8;
      }

      if (this.isBackKey(mapped)) {
         mapped = -8;
      }

      return mapped;
   }

   /**
    * Runs on the platform's event thread, so it only queues the key for the loop. While paused,
    * any key other than -10 and -11 resumes through showNotify and is otherwise discarded. Keys
    * are dropped while busy. The table below maps further codes, and turns digits 2, 4, 6, 8 and 5
    * into up, left, right, down and select.
    */
   public final void keyPressed(int keyCode) {
      if (this.paused) {
         if (keyCode != -10 && keyCode != -11) {
            this.paused = false;
            this.showNotify();
         }

         return;
      }

      int action = this.getGameAction(keyCode);
      int key = this.mapKey(action, keyCode);
      if (busy) {
         return;
      }

      if (key == 65546) {
         key = -8;
      } else if (key == 65540) {
         key = 8;
      } else if (key == 65545) {
         key = 42;
      } else if (key == 65541) {
         key = 35;
      } else if (key == 52) {
         key = -3;
      } else if (key == 54) {
         key = -4;
      } else if (key == 50) {
         key = -1;
      } else if (key == 56) {
         key = -2;
      } else if (key == 53) {
         key = 8;
      }

      pendingKey = key;
   }

   /**
    * Releases are ignored; only presses are queued.
    */
   public final void keyReleased(int keyCode) {
   }

   /**
    * Saves before leaving. A challenge returns to menu mode 8, and other levels return to the
    * world map.
    */
   private void finishLevel() {
      SaveStore.saveSlot("kb_save");
      if (challengeMode) {
         openMenu((byte)8);
         return;
      }

      exitLevel();
   }

   /**
    * Quitting through pause item 3 in a regular level (not a challenge, stage 0) returns to the
    * world map. Every other quit goes to the main menu.
    */
   private void confirmQuit() {
      if (!challengeMode && WorldMap.stage == 0 && savedSelection == 3) {
         this.finishLevel();
         return;
      }

      openMenu((byte)0);
   }

   /**
    * In a challenge, level coins are banked and the finish waits in the loop through pendingStart
    * so the coin sound can play. Otherwise the level finishes at once behind the loading screen.
    */
   private void collectAndFinish() {
      if (challengeMode) {
         addCoins(RunnerController.levelCoins);
         if (RunnerController.levelCoins > 0) {
            SoundManager.getInstance().play(13);
         }

         this.pendingStart = true;
         SoundManager.getInstance().lastPlayTime = System.currentTimeMillis();
         return;
      }

      showLoading();
      this.finishLevel();
   }

   /**
    * Runs on the loop thread with the key taken from pendingKey, and dispatches on the current
    * state.
    */
   public final void handleKey(int key) {
      switch(state) {
      case -20:
         this.handleMenuKey(key);
         return;
      case -10:
         // Language confirmation: back sets toggles[0] false and select sets it true; both go to
         // the title.
         if (key == -8) {
            toggles[0] = false;
            setState(1);
            return;
         }

         if (key != 53 && key != 8) {
            break;
         }

         stateTicks = 0;
         toggles[0] = true;
         setState(1);
         return;
      case 0:
         return;
      case 1:
         // Any key leaves the title for the main menu, then loads the coin images and the current
         // world's tray images.
         showLoading();
         openMenu((byte)0);
         Coin.loadImages();
         loadTrayImages(worldIndex);
         return;
      case 2:
         // A talking bubble takes every key except back.
         if (key != -8 && TextBubble.talking) {
            TextBubble.keyPressed(key);
            return;
         }

         // While the runner is dying, input is ignored except at death phase 10 with no unlock
         // pending, which is the continue prompt.
         if (RunnerController.deathPhase > 0) {
            if (RunnerController.deathPhase == 10 && selectedChar == -1) {
               switch(key) {
               case -8:
                  this.collectAndFinish();
                  break;
               case -4:
               case -3:
                  return;
               case 8:
                  busy = true;
                  RunnerController.recoilTimer = -1;
                  // Continuing costs 20 coins, counting unbanked level coins in a challenge; the
                  // first level of a regular sequence restarts free. With 15 coins and 10 level
                  // coins in a challenge, 25 is above 19, so addCoins(10 - 20) leaves 5 and the
                  // restart waits four ticks.
                  if (RunnerController.coins + (challengeMode ? RunnerController.levelCoins : 0) <= 19 && (challengeMode || levelIndex != 0)) {
                     this.collectAndFinish();
                     return;
                  }

                  if (challengeMode) {
                     addCoins(RunnerController.levelCoins - 20);
                     pendingTimer = 4;
                  } else {
                     if (levelIndex != 0) {
                        addCoins(-20);
                     }

                     restartLevel();
                  }

                  SoundManager.getInstance().play(13);
                  return;
               default:
                  break;
               }
            }

            return;
         }

         // Outside the death sequence, both -6 and back pause the level.
         if (key == -6) {
            setState(4);
            return;
         }

         switch(key) {
         case -8:
            setState(4);
            break;
         case -4:
            // With grabbedLane at -1, the arrows queue half of lateralKick sideways unless
            // Launcher.pushPower is nonzero. Otherwise they start action 1 or 2 while turnCounter
            // is below 2 and the speed in that direction is under topSpeed.
            if (RunnerController.grabbedLane == -1) {
               if (Launcher.pushPower == 0) {
                  RunnerController.queueKick(RunnerController.lateralKick >> 1, 0);
               }
               break;
            }

            if (RunnerController.turnCounter < 2 && RunnerController.velocityX < RunnerController.topSpeed) {
               RunnerController.setActionType(1);
               SoundManager.getInstance().play(32);
            }
            break;
         case -3:
            if (RunnerController.grabbedLane == -1) {
               if (Launcher.pushPower == 0) {
                  RunnerController.queueKick(-RunnerController.lateralKick >> 1, 0);
               }
               break;
            }

            if (RunnerController.turnCounter < 2 && RunnerController.velocityX > -RunnerController.topSpeed) {
               RunnerController.setActionType(2);
               SoundManager.getInstance().play(32);
            }
            break;
         case 8:
            // A jump is allowed while grabbedLane is set, or as the second jump while vertical
            // speed is above minus half of jumpLength; jumpCount raises the sound id from 25.
            if (!RunnerController.jumpLocked && (RunnerController.grabbedLane != -1 || RunnerController.jumpCount == 1 && RunnerController.velocityY > -(RunnerController.jumpLength >> 1))) {
               RunnerController.setActionType(5);
               SoundManager.getInstance().play(25 + RunnerController.jumpCount);
               ++RunnerController.jumpCount;
            }
            break;
         default:
            break;
         }

         return;
      case 3:
         MenuScreen.getInstance().keyPressed(key);
         return;
      case 4:
         // In the options sub-menu the arrows go to MenuScreen, and only back is handled here.
         if (inSubMenu) {
            if (key == -3 || key == -4 || key == -1 || key == -2) {
               MenuScreen.getInstance().keyPressed(key);
            }

            if (key != -8) {
               return;
            }
         }

         switch(key) {
         case -8:
            if (inSubMenu) {
               MenuScreen.closeSubMenu();
               inSubMenu = false;
               menuCursor = 2;
               break;
            }

            setState(returnState);
            menuCursor = 0;
            SaveStore.saveSlot("kb_save");
            break;
         case -4:
         case -3:
            if (menuCursor == 1) {
               toggles[0] = !toggles[0];
               boolean savedResume = resumeMusic;
               resumeMusic = false;
               SoundManager.getInstance().play(17);
               resumeMusic = savedResume;
            }
            break;
         case -2:
            // Down wraps past the last item: there are 5 items in a regular level and 4 otherwise.
            // With 4 items, 3 becomes 4, which equals the count, so it wraps to 0.
            menuCursor = ++menuCursor == 5 - (!challengeMode && WorldMap.stage == 0 ? 0 : 1) ? 0 : menuCursor;
            downPressed = true;
            SoundManager.getInstance().play(16);
            break;
         case -1:
            // Up from 0 wraps to the last index, which is 4 or 3.
            menuCursor = --menuCursor < 0 ? 5 - (!challengeMode && WorldMap.stage == 0 ? 1 : 2) : menuCursor;
            upPressed = true;
            SoundManager.getInstance().play(16);
            break;
         case 8:
            switch(menuCursor) {
            case 0:
               setState(returnState);
               menuCursor = 0;
               SaveStore.saveSlot("kb_save");
               break;
            case 1:
               toggles[0] = !toggles[0];
               break;
            case 2:
               MenuScreen.menuState = 3;
               MenuScreen.recreate();
               MenuScreen.updateLayout();
               inSubMenu = true;
               break;
            case 3:
            case 4:
               // Items 3 and 4 ask for confirmation through dialog style 0. The cursor is kept in
               // savedSelection so confirmQuit and updateReturnState know which item it was.
               // Leaving a level subtracts its level coins from the total.
               showDialogFormatted(131, "", new StringBuffer().append(" ").append(!challengeMode && WorldMap.stage == 0 && menuCursor != 4 ? Strings.get(132) : Strings.get(133)).toString(), 0, 0);
               savedSelection = menuCursor;
               menuCursor = 0;
               if (returnState == 2) {
                  addCoins(-RunnerController.levelCoins);
               }
               break;
            default:
               break;
            }

            SoundManager.getInstance().play(17);
            break;
         default:
            break;
         }

         return;
      case 5:
         if (key == -6) {
            key = -8;
         }

         if (Explosion.coinsToAward == 0) {
            if (key == 8) {
               skipBack = false;
               showLoading();
               exitLevel();
               return;
            }

            if (key == -8 && !skipBack) {
               setState(4);
               return;
            }
         }
         break;
      case 7:
         switch(key) {
         case -8:
            // Back on a style 9 dialog goes straight to the exit screen; otherwise it returns and
            // clears any pending unlock.
            if (dialogStyle == 9) {
               try {
                  logoImage = loadImage("/menu/startUp/logo");
               } catch (Exception e) {
               }

               logoFrame = 0;
               exiting = true;
               break;
            }

            if (!skipBack) {
               setState(returnState);
               clearUnlock();
               SoundManager.getInstance().play(15);
            }
            break;
         case 8:
            // Select waits until the box has finished growing.
            if (animating) {
               return;
            }

            skipBack = false;
            switch(dialogStyle) {
            case 0:
               showLoading();
               this.confirmQuit();
               break;
            case 1:
               if (exiting && Options.hasMoreGames) {
                  openUrl();
                  return;
               }

               if (Options.confirmMoreGames) {
                  showDialog(175, 4, 9);
                  break;
               }

               showExitScreen();
               break;
            case 5:
               MenuScreen.setState(MenuScreen.parentState());
               MenuScreen.cursor = MenuScreen.returnCursor;
               setState(returnState);
               break;
            case 6:
               // Buying a character returns straight after showUnlock, so the clearUnlock below
               // does not erase the character and portrait that the unlock dialog draws.
               if (RunnerController.coins >= MenuScreen.prices[MenuScreen.cursor]) {
                  addCoins(-MenuScreen.prices[MenuScreen.cursor]);
                  tryUnlock(MenuScreen.cursor);
                  showUnlock();
                  return;
               }

               showDialog(135, 1, 8);
               SoundManager.getInstance().play(17);
               break;
            case 9:
               // Style 9 opens the more-games address unless the exit screen is already running.
               if (!exiting) {
                  openUrl();
               }
               break;
            case 10:
               // Retrying a challenge costs 20 coins. With fewer, dialog 135 opens with a return
               // to menu mode 8; otherwise pendingTimer 4 starts the retry from the loop.
               if (RunnerController.coins < 20) {
                  returnState = 3;
                  MenuScreen.menuState = 8;
                  showDialog(135, 1, 2);
                  bannerFrames = 10;
                  break;
               }

               addCoins(-20);
               SoundManager.getInstance().play(13);
               pendingTimer = 4;
               busy = true;
               break;
            default:
               setState(returnState);
               break;
            }

            clearUnlock();
            SoundManager.getInstance().play(17);
            break;
         default:
            break;
         }

         return;
      case 9:
         WorldMap.keyPressed(key);
         return;
      case 12:
         // Only select advances the ending; paintEnding consumes the flag.
         this.pendingBack = key == 8;
         break;
      default:
         break;
      }
   }

   /**
    * Finds the first hidden pickup at index i, then starts a circular scan at i +
    * Resources.randomBelow(tileCount - 2i). It reveals the first hidden pickup found from there,
    * wrapping at tileCount, and changes nothing when none is hidden.
    */
   public static final void respawnPickup() {
      int start = 0;

      for(int i = 0; i < tileCount; ++i) {
         if (tileMap[i] < -255 && tileMap[i] + 4095 >= 200 && tileMap[i] + 4095 < 300) {
            start = i + Resources.randomBelow(tileCount - (i << 1));
            break;
         }
      }

      for(int i = 0; i < tileCount; ++i) {
         int pos;
         if ((pos = start + i) >= tileCount) {
            pos -= tileCount;
         }

         if (tileMap[pos] < -255 && tileMap[pos] + 4095 >= 200 && tileMap[pos] + 4095 < 300) {
            tileMap[pos] += 4095;
            return;
         }
      }
   }

   /**
    * Hides every visible pickup, codes 200 to 299, through hideTile.
    */
   public static final void hidePickups() {
      for(int i = 0; i < tileCount; ++i) {
         if (tileMap[i] >= 200 && tileMap[i] < 300) {
            hideTile(i);
         }
      }
   }

   /**
    * Reveals every hidden code, entities and pickups alike, by adding 4095 back.
    */
   public static final void restorePickups() {
      for(int i = 0; i < tileCount; ++i) {
         if (tileMap[i] < -255) {
            tileMap[i] += 4095;
         }
      }
   }

   /**
    * Loads foreground, background and underground images for a world from packed resources; a
    * failed load leaves the rest of that group null. World 4 has four underground images and the
    * others two, matching the remap in readEntities.
    */
   private static void loadLevelImages(int world) {
      fgImages = null;
      bgImages = null;
      fgImages = new Image[fgImageCounts[world]];
      bgImages = new Image[3];
      loader = null;

      try {
         loader = new ResourceLoader(new StringBuffer().append("/img/fg/").append(world).append("/").append(world).toString());
         loader.keepData = true;

         for(int i = 0; i < fgImageCounts[worldIndex]; ++i) {
            fgImages[i] = loader.getImage(i);
         }
      } catch (Exception e) {
      }

      loader = null;

      try {
         loader = new ResourceLoader(new StringBuffer().append("/img/bg/").append(world).append("/").append(world).toString());
         loader.keepData = true;

         for(int i = 0; i < 3; ++i) {
            bgImages[i] = loader.getImage(i);
         }
      } catch (Exception e) {
      }

      int ugCount = 2;
      if (world == 4) {
         ugCount = 4;
      }

      ugImages = new Image[ugCount];
      loader = null;

      try {
         loader = new ResourceLoader(new StringBuffer().append("/img/ug/").append(world).append("/").append(world).toString());
         loader.keepData = true;

         for(int i = 0; i < ugCount; ++i) {
            ugImages[i] = loader.getImage(i);
         }
      } catch (Exception e) {
      }

      loadMenuFrame();
   }

   /**
    * The frame image is recoloured from the world-0 palette colour to the current world's.
    * Failures are printed and leave menuFrame null.
    */
   private static void loadMenuFrame() {
      loader = null;
      menuFrame = null;

      try {
         loader = new ResourceLoader("/menu/menu_versicolor_LGT");
         loader.keepData = true;
         System.gc();
         menuFrame = loader.recolor(0, palette[0], palette[worldIndex]);
         loader.recolor(0, palette[0], 14408667);
         loader = null;
         System.gc();
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   /**
    * Loads the tray, the five food images that paintTray shows, and the slot image used for combos
    * in the result panel.
    */
   private static void loadTrayImages(int world) {
      trayImage = loadImage(new StringBuffer().append("/img/ui/tray").append(world).toString());
      foodImages = new Image[5];
      loader = null;
      foodImages = new Image[5];

      for(int i = 0; i < 5; ++i) {
         foodImages[i] = loadImage(new StringBuffer().append("/img/ui/food").append(i).toString());
      }

      trayKbImage = loadImage("/img/ui/trayKB");
   }

   /**
    * Loads the startup images and recolours the title with palette set 3. busy is cleared only
    * when every step succeeds.
    */
   public static final void loadTitle() {
      try {
         logoImage = loadImage("/menu/startUp/logo");
         introImage = loadImage("/menu/startUp/intro");
         loader = new ResourceLoader("/menu/title");
         loader.keepData = true;
         titleImage = loader.recolorAll(0, titlePalettes[0], titlePalettes[3]);
         loader = null;
         busy = false;
         System.gc();
      } catch (Exception e) {
      }
   }

   public static final void unloadTitle() {
      introImage = null;
      logoImage = null;
      blinkFrame = 0;
      System.gc();
   }

   /**
    * Recolours menu images for the current world, caches the menu, item, pause, on/off and stat
    * strings, and redefines font 0 in the world colour. arrowImage and cloudImage are loaded only
    * once, and menuFrame is loaded afterwards if it is still missing.
    */
   public static final void loadMenu() {
      int[] baseColors = new int[]{palette[0], palette2[0]};
      int[] worldColors = new int[]{palette[worldIndex], palette2[worldIndex]};
      loader = null;

      try {
         loader = new ResourceLoader("/menu/menu_LGT");
         loader.keepData = true;
         menuBackground = null;
         menuBackground = loader.recolor(0, palette3[0], palette3[worldIndex]);
         if (arrowImage == null) {
            arrowImage = loader.getImage(1);
         }

         System.gc();
         fonts.define(0, "arial20b", palette[worldIndex]);
         menuNames = new String[7];
         itemNames = new String[13];
         onOffNames = new String[2];
         statNames = new String[2];
         pauseNames = new String[5];

         for(int i = 0; i < 7; ++i) {
            menuNames[i] = Strings.get(2 + i);
         }

         for(int i = 0; i < 13; ++i) {
            itemNames[i] = Strings.get(9 + i);
         }

         for(int i = 0; i < 5; ++i) {
            pauseNames[i] = Strings.get(161 + i);
         }

         Options.load();

         for(int i = 0; i < 2; ++i) {
            onOffNames[i] = Strings.get(20 + i);
         }

         for(int i = 0; i < 2; ++i) {
            statNames[i] = Strings.get(22 + i);
         }

         System.gc();
         checkImage = loader.recolor(2, palette[0], palette[worldIndex]);
         smallImage = loader.getImage(3);
         panelImage = loader.getImage(4);
         helpImage = loader.getImage(5);
         frameImage = loader.recolor(12, palette2[0], palette2[worldIndex]);
         bigImage = loader.getImage(13);
         bannerImage = loader.recolorAll(14, baseColors, worldColors);
         if (cloudImage == null) {
            cloudImage = loader.getImage(15);
         }

         System.gc();
         iconImage = loader.getImage(16);
         bubbleImage = loader.getImage(18);

         for(int i = 0; i < 6; ++i) {
            ringImages[i] = loader.getImage(6 + i);
         }

         loader = null;
         System.gc();
         loader = new ResourceLoader("/menu/title");
         loader.keepData = true;
         titleImage = loader.recolorAll(0, titlePalettes[0], titlePalettes[worldIndex]);
         loader = null;
         System.gc();
      } catch (Exception e) {
      }

      if (menuFrame == null) {
         loadMenuFrame();
      }
   }

   /**
    * Each tick applies the queued key, commits nextState, runs the state's update and repaint, and
    * then sleeps out the rest of the frame. The pause flag is checked again inside the lock
    * because hideNotify can set it between the two checks.
    */
   public final void run() {
      try {
         // The constructor sets graphics, so this wait only matters if that has not happened.
         while(graphics == null) {
            sleepFor(80L);
         }

         while(!this.finished) {
            long frameStart = System.currentTimeMillis();
            if (!this.paused) {
               synchronized(this) {
                  if (!this.paused) {
                     if (pendingKey != -9999) {
                        int key = pendingKey;
                        pendingKey = -9999;
                        this.handleKey(key);
                     }

                     // Committing a change resets animFrame and stateTicks and drops any key
                     // queued since the request.
                     if (nextState != -1) {
                        previousState = state;
                        if (this.pauseOnResume) {
                           if (nextState == 2) {
                              setState(4);
                           } else {
                              state = nextState;
                           }

                           this.pauseOnResume = false;
                        } else {
                           state = nextState;
                        }

                        // Overlays 4 and 7 are not recorded in lastState, so it keeps the scene to
                        // draw beneath them.
                        if (state != 4 && state != 7) {
                           lastState = state;
                        }

                        animFrame = 0;
                        nextState = -1;
                        stateTicks = 0;
                        pendingKey = -9999;
                     }

                     switch(state) {
                     case -20:
                        if (stateTicks == 0) {
                           lastTickTime = System.currentTimeMillis();
                        }

                        this.refreshScreen();
                        break;
                     case -10:
                        this.refreshScreen();
                        break;
                     case 0:
                        if (stateTicks == 0) {
                           lastTickTime = System.currentTimeMillis();
                        }

                        if (System.currentTimeMillis() - lastTickTime > 1200L) {
                           if (Strings.getInstance().hasLanguage()) {
                              setState(-10);
                           } else {
                              setState(-20);
                           }
                        }

                        this.refreshScreen();
                        break;
                     case 1:
                        if (stateTicks == 0) {
                           SoundManager.getInstance().play(8);
                        }

                        this.refreshScreen();
                        break;
                     case 2:
                        // Music starts on entering a level, but not when coming back from pause or
                        // from the portal step (state 8).
                        if (stateTicks == 0) {
                           hideLoading();
                           if (previousState != 4 && previousState != 8) {
                              if (isBossLevel) {
                                 SoundManager.getInstance().play(6);
                              } else {
                                 SoundManager.getInstance().play(0 + worldIndex);
                              }
                           }
                        }

                        if (challengeMode) {
                           // Finishing a challenge waits 500 ms after the coin sound when coins
                           // were banked, and otherwise happens at once.
                           if (this.pendingStart && System.currentTimeMillis() - SoundManager.getInstance().lastPlayTime > (RunnerController.levelCoins > 0 ? 500 : 0)) {
                              this.pendingStart = false;
                              SoundManager.getInstance().lastPlayTime = 0L;
                              showLoading();
                              this.finishLevel();
                              break;
                           }

                           // Retry countdown: starting from 4, the restart runs on the fourth
                           // tick, when the value reads 1.
                           if (pendingTimer > 0) {
                              if (pendingTimer == 1) {
                                 pendingTimer = 0;
                                 restartLevel();
                                 break;
                              }

                              --pendingTimer;
                           } else if (RunnerController.deathPhase == 0) {
                              if (challengeTicks == 0) {
                                 showDialog(110 + challenge, 1, 3);
                              }

                              // Challenge scores: 0 counts level coins; 1 is the height above the
                              // checkpoint divided by 4, not below 0, while energy remains; 2 is
                              // the distance divided by 40; 3 gains a point every two ticks,
                              // because challengeTicks is reset to 1 and then incremented to 2.
                              switch(challenge) {
                              case 0:
                                 levelStats[challenge] = RunnerController.levelCoins;
                                 break;
                              case 1:
                                 if (RunnerController.energy > 0) {
                                    levelStats[challenge] = (Turret.lastY - RunnerController.laneY) / 4;
                                    if (levelStats[challenge] < 0) {
                                       levelStats[challenge] = 0;
                                    }
                                 }
                                 break;
                              case 2:
                                 challengeDistance += RunnerController.velocityX;
                                 levelStats[challenge] = challengeDistance / 40;
                                 break;
                              case 3:
                                 if (challengeTicks > 2) {
                                    challengeTicks = 1;
                                    ++levelStats[challenge];
                                 }
                                 break;
                              default:
                                 break;
                              }

                              if (challenge > 1) {
                                 if (statSpawnCooldown == 0) {
                                    respawnPickup();
                                 }

                                 --statSpawnCooldown;
                              }

                              ++challengeTicks;
                           } else if (RunnerController.deathPhase == 9) {
                              checkAchievements();
                           } else if (RunnerController.deathPhase == 10) {
                              showUnlock();
                           }
                        }

                        // The runner is frozen while a bubble talks, but entities and coins still
                        // update.
                        if (!TextBubble.talking) {
                           RunnerController.tick();
                        }

                        for(int i = 0; i < entityCount; ++i) {
                           entities[i].update();
                        }

                        for(int i = 0; i < coinCount; ++i) {
                           coins[i].update();
                        }

                        this.refreshView();
                        break;
                     case 3:
                        if (stateTicks == 0) {
                           hideLoading();
                        }

                        if (pendingTimer > 0) {
                           if (pendingTimer == 1) {
                              pendingTimer = 0;
                              showLoading();
                              resetStats();
                              challengeMode = true;
                              selectedLevel = new int[1];
                              levelIndex = 0;
                              challenge = MenuScreen.cursor;
                              selectedLevel[levelIndex] = 58 + MenuScreen.cursor;
                              startLevel();
                              break;
                           }

                           --pendingTimer;
                        }

                        this.refreshScreen();
                        break;
                     case 4:
                        this.refreshScreen();
                        break;
                     case 5:
                        // The result sound plays when the panel finishes growing, or at once on a
                        // return from pause.
                        if (stateTicks == resultTick || previousState == 4 && stateTicks == 0) {
                           SoundManager.getInstance().play(10);
                        }

                        // Results clear every live entity type except 34 and 6.
                        for(int type = 0; type < 35; ++type) {
                           if (type != 34 && type != 6 && entityCounts[type] > 0) {
                              clearEnemyType(type);
                           }
                        }

                        for(int i = 0; i < entityCount; ++i) {
                           entities[i].update();
                        }

                        this.refreshView();
                        break;
                     case 6:
                        // Loads the next map in the sequence; the wipe in render has already
                        // advanced levelIndex.
                        if (stateTicks == 0) {
                           clearEntities();
                           startLevel();
                        }
                        break;
                     case 7:
                        if (stateTicks == 0) {
                           hideLoading();
                        }

                        if (pendingTimer > 0) {
                           if (pendingTimer == 1) {
                              pendingTimer = 0;
                              showLoading();
                              resetStats();
                              challengeMode = true;
                              selectedLevel = new int[1];
                              levelIndex = 0;
                              challenge = MenuScreen.cursor;
                              selectedLevel[levelIndex] = 58 + MenuScreen.cursor;
                              startLevel();
                              break;
                           }

                           --pendingTimer;
                        }

                        this.refreshScreen();
                        break;
                     case 8:
                        // Place the runner at the target portal
                        RunnerController.lane = 1;
                        RunnerController.resetMotion();
                        // Scroll jumps so the target portal sits leftScrollLimit pixels in. A tile
                        // of 500 with limit 100, halfWidth 12 and direction 0 gives scrollX 400
                        // and scrollBase 88; direction 1 adds halfWidth + 10.
                        if (Portal.tileIndex[Portal.direction][Portal.linkedId] >= RunnerController.leftScrollLimit) {
                           RunnerController.scrollX = Portal.tileIndex[Portal.direction][Portal.linkedId] - RunnerController.leftScrollLimit;
                        }

                        RunnerController.scrollBase = Portal.tileIndex[Portal.direction][Portal.linkedId] - RunnerController.halfWidth + (Portal.direction == 1 ? RunnerController.halfWidth + 10 : 0) - RunnerController.scrollX;
                        RunnerController.laneY = viewHeight - Portal.heights[Portal.direction][Portal.linkedId];
                        RunnerController.setActionType(0);
                        RunnerController.isActive = true;
                        busy = false;
                        setState(2);
                        break;
                     case 9:
                        WorldMap.update();
                        if (stateTicks == 0) {
                           hideLoading();
                           if (selectedChar < 0) {
                              SoundManager.getInstance().play(7);
                              if (this.paused) {
                                 SoundManager.getInstance().stop();
                              }
                           }
                        }

                        this.refreshScreen();
                        break;
                     case 10:
                        // States 10 and 11 are one-tick actions that move on at once.
                        exitLevel();
                        break;
                     case 11:
                        showEnding();
                        break;
                     case 12:
                        if (stateTicks == 0) {
                           hideLoading();
                           SoundManager.getInstance().play(endingIndex == 0 ? 36 : 35);
                        }

                        this.refreshScreen();
                        break;
                     default:
                        break;
                     }

                     ++stateTicks;
                     if (++tickCount > 11) {
                        tickCount = 0;
                     }

                     halfFrame = tickCount % 2;
                  }
               }
            }

            long remaining;
            // Frame pacing: the period is 135 ms at speed 3. When the work took longer, the thread
            // only yields.
            if ((remaining = 120 + (4 - speedSetting[0]) * 15 - (System.currentTimeMillis() - frameStart)) > 0L) {
               sleepFor(remaining);
            } else {
               Thread.yield();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Removes every entity of a type from its list and from the master list. The index does not
    * advance, because each removal shifts the next entry into slot 0.
    */
   public static final void clearEnemyType(int type) {
      for(int i = 0; i < entityCounts[type]; ) {
         removeEntityRef(entityLists[type][i]);

         for(int j = i; j < entityCounts[type] - 1; ++j) {
            entityLists[type][j] = entityLists[type][j + 1];
         }

         entityLists[type][entityCounts[type] - 1] = null;
         --entityCounts[type];
      }
   }

   /**
    * Removes one entity from its type list and from the master list, shifting later entries down.
    */
   private void removeEntityAt(int type, int index) {
      removeEntityRef(entityLists[type][index]);

      for(int i = index; i < entityCounts[type] - 1; ++i) {
         entityLists[type][i] = entityLists[type][i + 1];
      }

      entityLists[type][entityCounts[type] - 1] = null;
      --entityCounts[type];
   }

   /**
    * Drops entities more than 96 pixels left or right of the view, or 60 above or below it; types
    * 24, 27 and 28 are culled horizontally only. Removing a hook point also clears the runner's
    * grab and ceiling values.
    */
   private void pruneEntities(int type) {
      for(int i = 0; i < entityCounts[type]; ++i) {
         if (type != 27 && type != 24 && type != 28) {
            if (entityLists[type][i].posX < RunnerController.scrollX - 96 || entityLists[type][i].posX > RunnerController.scrollX + viewWidth + 96 || entityLists[type][i].posY < RunnerController.scrollY - 60 || entityLists[type][i].posY >= RunnerController.scrollY + viewHeight + 60) {
               this.removeEntityAt(type, i);
               if (type == 17) {
                  RunnerController.grabY = -1;
                  RunnerController.ceilingY = 65535;
               }
            }
         } else if (entityLists[type][i].posX < RunnerController.scrollX - 96 || entityLists[type][i].posX > RunnerController.scrollX + viewWidth + 96) {
            this.removeEntityAt(type, i);
         }
      }
   }

   /**
    * Nothing spawns during results (state 5). Otherwise a slot is free when no live entity of the
    * type has posX at that world x.
    */
   private boolean isSlotFree(int type, int offset) {
      if (state == 5) {
         return false;
      }

      for(int i = 0; i < entityCounts[type]; ++i) {
         if (entityLists[type][i].posX == RunnerController.scrollX + offset) {
            return false;
         }
      }

      return true;
   }

   /**
    * Loading screen: world-coloured panels, the text, and a character frame stepping across the
    * width in thirds while animFrame cycles through the four frames.
    */
   public static final void paintLoading() {
      Renderer.fillRect(0, 0, viewWidth, MenuScreen.barY, tileColors[worldIndex]);
      Renderer.fillRect(0, MenuScreen.barY, viewWidth, MenuScreen.bottomBarHeight, accents[worldIndex]);
      Renderer.fillRect(0, MenuScreen.barY, viewWidth, 3, bgColors[worldIndex]);
      paintLoadingText(0);
      Renderer.drawImage(charImages[animFrame], viewWidth / 3 * animFrame, MenuScreen.barY, 33);
      animFrame = animFrame == charImages.length - 1 ? 0 : ++animFrame;
   }

   /**
    * The dots cycle with animFrame: one, two, then three.
    */
   public static final void paintLoadingText(int unused) {
      String[] dots = new String[]{".", ". .", ". . ."};
      shopText = Strings.get(167);
      int height = Renderer.getFontHeight((byte)0);
      Renderer.drawTextLine(new StringBuffer().append(shopText).append(dots[animFrame % 3]).toString(), centerX, centerY - height / 2, (byte)0, 17);
   }

   /**
    * busy drops keys until hideLoading, and redrawNeeded makes paint show this screen. Sound is
    * stopped only beyond the logo and title states.
    */
   public static final void showLoading() {
      busy = true;
      if (charImages == null) {
         charImages = new Image[4];

         for(int i = 0; i < charImages.length; ++i) {
            charImages[i] = loadImage(new StringBuffer().append("/img/char/0/0").append(i).toString());
         }
      }

      animFrame = 0;
      redrawNeeded = true;
      if (state > 1) {
         SoundManager.getInstance().stop();
      }

      instance.repaint();
   }

   /**
    * Releases the loading frames; showLoading loads them again when needed.
    */
   public static final void hideLoading() {
      busy = false;
      redrawNeeded = false;
      charImages = null;
   }

   /**
    * Culls what has left the view, then walks the world columns from 96 pixels left of the view to
    * 96 right of it. It draws foreground items and creates entities and coins for codes not yet
    * live, so spawning follows painting.
    */
   private void paintWorld() {
      int cameraX = RunnerController.scrollX;
      scrollXTiles = RunnerController.scrollX >>> 2;
      scrollYTiles = RunnerController.scrollY >>> 2;
      // Background offset: a scrollX of 1000 gives 250, which wraps to 50.
      if (scrollXTiles > 200) {
         scrollXTiles %= 200;
      }

      if (scrollYTiles > 200) {
         scrollYTiles %= 200;
      }

      paintBackground();

      for(int type = 0; type < 34; ++type) {
         if (entityCounts[type] > 0) {
            this.pruneEntities(type);
         }
      }

      for(int i = 0; i < coinCount; ++i) {
         // Coins are culled with margins of 31 and 30 pixels; losing a coin of kind below 5, or of
         // kind 6, hides the runner's hint.
         if (coins[i].originX < RunnerController.scrollX - 31 || coins[i].originX > RunnerController.scrollX + viewWidth + 31 || coins[i].originY < RunnerController.scrollY - 30 || coins[i].originY >= RunnerController.scrollY + viewHeight + 30) {
            if (coins[i].kind < 5 || coins[i].kind == 6) {
               RunnerController.showHint = false;
            }

            for(int j = i; j < coinCount - 1; ++j) {
               coins[j] = coins[j + 1];
            }

            coins[coinCount - 1] = null;
            --coinCount;
         }
      }

      for(int offset = -96; offset < viewWidth + 96; ++offset) {
         int pos = cameraX + offset;
         // A column is used when it holds code 128 at any height, or a non-empty code within 60
         // pixels of the view. During Turret.phase 10 or 11, only code 128 is processed.
         if (pos > -1 && pos < tileCount && (tileMap[pos] == 128 || tileMap[pos] > -1 && tileY[pos] > RunnerController.scrollY - 60 && tileY[pos] < RunnerController.scrollY + viewHeight + 60) && (Turret.phase != 10 && Turret.phase != 11 || tileMap[pos] == 128)) {
            if (tileMap[pos] < 100) {
               Renderer.drawImage(fgImages[tileMap[pos]], offset, tileY[pos] - RunnerController.scrollY, 0);
            } else if (tileMap[pos] < 200) {
               switch(tileMap[pos] - 100) {
               case 0:
                  if (this.isSlotFree(0, offset)) {
                     addEntity(entityLists[0][entityCounts[0]++] = new Obstacle(pos, tileY[pos], 0));
                  }
                  break;
               case 1:
                  if (this.isSlotFree(1, offset)) {
                     addEntity(entityLists[1][entityCounts[1]++] = new Obstacle(pos, tileY[pos], 1));
                  }
                  break;
               case 2:
                  if (this.isSlotFree(2, offset)) {
                     addEntity(entityLists[2][entityCounts[2]++] = new Obstacle(pos, tileY[pos], 2));
                  }
                  break;
               case 3:
                  if (this.isSlotFree(3, offset)) {
                     addEntity(entityLists[3][entityCounts[3]++] = new TurretSprite(pos, tileY[pos]));
                  }
                  break;
               case 4:
                  if (this.isSlotFree(4, offset)) {
                     addEntity(entityLists[4][entityCounts[4]++] = new Launcher(pos, tileY[pos]));
                  }
                  break;
               case 5:
                  if (this.isSlotFree(5, offset)) {
                     addEntity(entityLists[5][entityCounts[5]++] = new Lever(pos, tileY[pos]));
                  }
                  break;
               case 6:
                  if (this.isSlotFree(6, offset)) {
                     addEntity(entityLists[6][entityCounts[6]++] = new Explosion(pos, tileY[pos]));
                  }
                  break;
               case 7:
                  if (this.isSlotFree(7, offset)) {
                     addEntity(entityLists[7][entityCounts[7]++] = new ChaserSprite(pos, tileY[pos]));
                  }
                  break;
               case 8:
                  if (this.isSlotFree(8, offset)) {
                     addEntity(entityLists[8][entityCounts[8]++] = new Bumper(pos, tileY[pos]));
                  }
                  break;
               case 9:
                  // Bubbles spawn only while toggles[1] is set.
                  if (toggles[1] && this.isSlotFree(9, offset)) {
                     addEntity(entityLists[9][entityCounts[9]++] = new TextBubble(pos, tileY[pos], tileAux[pos]));
                  }
                  break;
               case 10:
                  if (this.isSlotFree(10, offset)) {
                     addEntity(entityLists[10][entityCounts[10]++] = new Crusher(pos, tileY[pos]));
                  }
                  break;
               case 11:
                  if (this.isSlotFree(11, offset)) {
                     addEntity(entityLists[11][entityCounts[11]++] = new Balloon(pos, tileY[pos]));
                  }
                  break;
               case 12:
                  if (this.isSlotFree(12, offset)) {
                     addEntity(entityLists[12][entityCounts[12]++] = new Fan(pos, tileY[pos]));
                  }
                  break;
               case 14:
                  if (this.isSlotFree(14, offset)) {
                     addEntity(entityLists[14][entityCounts[14]++] = new Cloud(pos, tileY[pos]));
                  }
                  break;
               case 15:
                  if (this.isSlotFree(15, offset)) {
                     addEntity(entityLists[15][entityCounts[15]++] = new Trampoline(pos, tileY[pos], 15));
                  }
                  break;
               case 16:
                  if (this.isSlotFree(16, offset)) {
                     addEntity(entityLists[16][entityCounts[16]++] = new Trampoline(pos, tileY[pos], 16));
                  }
                  break;
               case 17:
                  if (this.isSlotFree(17, offset)) {
                     addEntity(entityLists[17][entityCounts[17]++] = new HookPoint(pos, tileY[pos]));
                  }
                  break;
               case 18:
                  if (this.isSlotFree(18, offset)) {
                     addEntity(entityLists[18][entityCounts[18]++] = new Portal(pos, tileY[pos], 18, tileAux[pos]));
                  }
                  break;
               case 19:
                  if (this.isSlotFree(19, offset)) {
                     addEntity(entityLists[19][entityCounts[19]++] = new Portal(pos, tileY[pos], 19, tileAux[pos]));
                  }
                  break;
               case 20:
                  if (this.isSlotFree(20, offset)) {
                     addEntity(entityLists[20][entityCounts[20]++] = new Sign(pos, tileY[pos]));
                  }
                  break;
               case 21:
                  if (this.isSlotFree(21, offset)) {
                     addEntity(entityLists[21][entityCounts[21]++] = new CoinSprite(pos, tileY[pos]));
                  }
                  break;
               case 22:
                  if (this.isSlotFree(22, offset)) {
                     addEntity(entityLists[22][entityCounts[22]++] = new Spring(pos, tileY[pos]));
                  }
                  break;
               case 23:
                  if (this.isSlotFree(23, offset)) {
                     addEntity(entityLists[23][entityCounts[23]++] = new HazardSprite(pos, tileY[pos]));
                  }
                  break;
               case 24:
                  if (this.isSlotFree(24, offset)) {
                     addEntity(entityLists[24][entityCounts[24]++] = new Wall(pos, tileY[pos]));
                  }
                  break;
               case 25:
                  if (this.isSlotFree(25, offset)) {
                     addEntity(entityLists[25][entityCounts[25]++] = new Flyer(pos, tileY[pos], 25));
                  }
                  break;
               case 26:
                  if (this.isSlotFree(26, offset)) {
                     addEntity(entityLists[26][entityCounts[26]++] = new Flyer(pos, tileY[pos], 26));
                  }
                  break;
               case 27:
                  if (this.isSlotFree(27, offset)) {
                     addEntity(entityLists[27][entityCounts[27]++] = new Grapple(pos, tileY[pos]));
                  }
                  break;
               case 28:
                  if (this.isSlotFree(28, offset)) {
                     addEntity(entityLists[28][entityCounts[28]++] = new Turret(pos, tileY[pos], tileAux[pos]));
                  }
                  break;
               case 29:
                  if (this.isSlotFree(29, offset)) {
                     addEntity(entityLists[29][entityCounts[29]++] = new Monster(pos, tileY[pos], 29));
                  }
                  break;
               case 30:
                  if (this.isSlotFree(30, offset)) {
                     addEntity(entityLists[30][entityCounts[30]++] = new Monster(pos, tileY[pos], 30));
                  }
                  break;
               case 31:
                  if (this.isSlotFree(31, offset)) {
                     addEntity(entityLists[31][entityCounts[31]++] = new Monster(pos, tileY[pos], 31));
                  }
                  break;
               case 32:
                  if (this.isSlotFree(32, offset)) {
                     addEntity(entityLists[32][entityCounts[32]++] = new Monster(pos, tileY[pos], 32));
                  }
                  break;
               case 33:
                  if (this.isSlotFree(33, offset)) {
                     addEntity(entityLists[33][entityCounts[33]++] = new Monster(pos, tileY[pos], 33));
                  }
                  break;
               case 34:
                  if (this.isSlotFree(34, offset)) {
                     addEntity(entityLists[34][entityCounts[34]++] = new Boss(pos, tileY[pos]));
                  }
                  break;
               default:
                  break;
               }
            } else if (tileMap[pos] < 300 && offset > -31 && offset < viewWidth + 31) {
               int kind = tileMap[pos] - 200;
               int isNew = 1;

               for(int i = 0; i < coinCount; ++i) {
                  if (coins[i].originX == RunnerController.scrollX + offset) {
                     isNew = 0;
                     break;
                  }
               }

               if (isNew != 0) {
                  coins[coinCount++] = new Coin(pos, tileY[pos], kind);
               }
            }
         }
      }
   }

   /**
    * Per screen column: layer 1 is a 4-pixel line, and layer 0 is a 4-pixel top plus, outside
    * world 4, a body down to the bottom. A side wall is filled where the height jumps by more than
    * RunnerController.frameHeight. Any exception stops the drawing silently.
    */
   private void paintGround() {
      int cameraX = RunnerController.scrollX;

      try {
         for(int col = 0; col < viewWidth; ++col) {
            if (RunnerController.scrollX + col < tileCount) {
               if (heightMap[1][cameraX + col] != -32767) {
                  Renderer.drawVLine(col, viewHeight - heightMap[1][cameraX + col] - RunnerController.scrollY, 4, tileColors[worldIndex]);
               }

               if (heightMap[0][cameraX + col] != -32767) {
                  int top = viewHeight - heightMap[0][cameraX + col] - RunnerController.scrollY;
                  int depth = heightMap[0][cameraX + col] + RunnerController.scrollY;
                  Renderer.drawVLine(col, top, 4, tileColors[worldIndex]);
                  if (worldIndex != 4) {
                     Renderer.drawVLine(col, top + 4, depth, accents[worldIndex]);
                     if (cameraX + col > 1 && cameraX + col < tileCount - 5) {
                        if (heightMap[0][cameraX + col] - heightMap[0][cameraX + col - 1] > RunnerController.frameHeight) {
                           Renderer.fillRect(col - 4, top, 4, heightMap[0][cameraX + col] - heightMap[0][cameraX + col - 1], tileColors[worldIndex]);
                        } else if (heightMap[0][cameraX + col] - heightMap[0][cameraX + col + 1] > RunnerController.frameHeight) {
                           Renderer.fillRect(col, top, 4, heightMap[0][cameraX + col] - heightMap[0][cameraX + col + 1], tileColors[worldIndex]);
                        }
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Draws a cloud-edged box of overlapping image copies rising from bottom. Steps are 80% of the
    * image width across and 70% up: a 40-pixel image gives 32 and 28, so width 200 gives 6 columns
    * (remainder 8 is not over 16) and height 100 gives 4 rows (remainder 16 is over 9). While
    * animating, rows above 2 are thinned by a random split; cols must be at least 2, since the
    * split divides by cols >> 1.
    */
   public static final void drawCloudBox(Image image, int left, int bottom, int width, int height, int unused, int maxHeight, boolean outer, int color) {
      if (color == 16777215) {
         color = 16250871;
      }

      int imageWidth = image.getWidth();
      if (height > maxHeight) {
         height = maxHeight;
      }

      // Each call while animating counts a frame, and the animation ends once the clamped height
      // reaches maxHeight.
      if (animating) {
         ++bannerFrames;
         animating = height < maxHeight;
      }

      int stepX = imageWidth / 10 * 8;
      int stepY = imageWidth / 10 * 7;
      int cols = width / stepX + (width % stepX > stepX / 2 ? 1 : 0);
      int rows = height / stepY + (height % stepY > stepY / 3 ? 1 : 0);
      int split = Math.abs(random.nextInt()) % (cols >> 1);

      for(int col = 0; col < cols; ++col) {
         for(int row = 0; row < rows; ++row) {
            if (!animating || row < 2 || row % 2 == 1 && col > split / 2 || row % 2 == 0 && col <= split) {
               int jitterX = row % 2 == 0 ? col % 2 == 0 ? 2 : -2 : col % 2 == 0 ? 3 : -1;
               int jitterY = row % 2 == 0 ? col % 2 == 0 ? -2 : 1 : col % 2 == 0 ? 3 : -5;
               int x = left + stepX * col + jitterX;
               int y = bottom - stepY * row + jitterY;
               int trailX = left + stepX * col + jitterX + 1;
               int trailY = bottom - stepY * (row - 1);
               if (y < bottom - maxHeight + stepY) {
                  y = bottom - maxHeight + stepY;
               }

               Renderer.drawImage(image, x, y, 36);
               if (animating && row >= 2) {
                  Renderer.drawImage(image, trailX, trailY, 36);
               }
            }
         }
      }

      // Side puffs go on both edges of each row, with an extra outer column when outer is set.
      for(int row = 0; row < rows - 1; ++row) {
         int inset = row % 2 == 0 && rows > 2 ? 5 : 0;
         int shift = row % 2 == 0 && rows > 2 ? 0 : 3;
         Renderer.drawImage(image, left - 15 + inset, bottom - stepY * row - stepY / 2 - shift, 36);
         Renderer.drawImage(image, left + width + 15 - inset, bottom - stepY * row - stepY / 2 + shift, 40);
         if (outer) {
            Renderer.drawImage(image, left - 10 - stepX + inset, bottom - stepY * row - stepY / 2 - shift - 10, 36);
            Renderer.drawImage(image, left + width + 10 + stepX - inset, bottom - stepY * row - stepY / 2 + shift - 5, 40);
         }
      }

      // The interior fill is inset by half a step. While growing it is inset a full step, until
      // two frames have passed.
      if (!animating) {
         Renderer.fillRect(left + stepX / 2, bottom - height + stepY / 2, width - stepX, height - stepY, color);
         return;
      }

      Renderer.fillRect(left + stepX, bottom - height + (bannerFrames < 2 ? 0 : stepY), width - stepX, height - (bannerFrames < 2 ? stepY : stepY << 1), color);
   }

   /**
    * Cloud box using the default image, filled with white.
    */
   public static final void drawCloudFrame(int left, int bottom, int width, int height, int unused, int maxHeight, boolean outer) {
      drawCloudBox(cloudImage, left, bottom, width, height, unused, maxHeight, outer, 16777215);
   }

   /**
    * While paused, only the paused message is drawn, and only once a language exists; loading
    * overrides everything else. Otherwise the real Graphics is kept for other code, the countdown
    * after showNotify may resume sound, and the scene renders only when the dirty rectangle is
    * set.
    */
   public final void paint(Graphics g) {
      if (this.paused) {
         graphics = g;
         Renderer.setGraphics(g);
         if (this.langChosen) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            Renderer.drawTextLine(Strings.get(180), screenWidth / 2, screenHeight / 3, (byte)3, 3);
            Renderer.drawTextLine(Strings.get(172), screenWidth / 2, screenHeight - screenHeight / 3, (byte)3, 3);
         }

         return;
      }

      if (redrawNeeded) {
         Renderer.setGraphics(g);
         paintLoading();
         return;
      }

      graphics = g;
      if (flashFrames > 1) {
         --flashFrames;
      }

      if (flashFrames == 1) {
         SoundManager.getInstance().resume();
      }

      if (dirtyFlag) {
         clearDirty();
         this.render(g);
      }
   }

   /**
    * Draws the current state. Callers may swap state for one call to draw another scene beneath an
    * overlay.
    */
   public final void render(Graphics g) {
      Renderer.setGraphics(g);
      switch(state) {
      case -20:
         this.paintLanguageMenu();
         return;
      case -10:
         Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
         this.dialog.draw();
         this.paintStatusBar();
         return;
      case 0:
         Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);
         Renderer.drawImage(logoImage, centerX, screenHeight - logoImage.getHeight() >> 1, 17);
         return;
      case 1: {
         String prompt = Strings.get(172);
         // Title prompt: its box width is estimated at 12 pixels per character, and it blinks
         // three frames on and three off.
         int promptWidth = prompt.length() * 12;
         int fontHeight = Renderer.getFontHeight((byte)0);
         Renderer.fillRect(0, 0, screenWidth, screenHeight, 8439531);
         Renderer.drawImage(introImage, centerX, viewHeight, 33);
         if (screenWidth > screenHeight) {
            Renderer.drawImage(titleImage, 5, 5, 20);
         } else {
            Renderer.drawImage(titleImage, centerX - 5, 5, 17);
         }

         if (++blinkFrame % 6 < 3) {
            Renderer.fillRect(centerX - (promptWidth >> 1), screenHeight / 3 * 2 - 2, promptWidth, fontHeight + 4, 16777215);
            Renderer.drawTextLine(prompt, centerX, screenHeight / 3 * 2, (byte)0, 17);
            return;
         }
         break;
      }
      // Layer order: background, world items, entity bodies, runner, coins, entity animations,
      // terrain, underground images, runner front, HUD and results, then entity tops.
      case 2:
      case 5: {
         this.paintWorld();

         for(int i = 0; i < entityCount; ++i) {
            entities[i].draw();
         }

         RunnerController.paint();

         for(int i = 0; i < coinCount; ++i) {
            coins[i].draw();
         }

         for(int i = 0; i < entityCount; ++i) {
            entities[i].drawAnimated();
         }

         this.paintGround();

         for(int offset = -40; offset < viewWidth + 40; ++offset) {
            if (RunnerController.scrollX + offset > -1 && RunnerController.scrollX + offset < tileCount && tileMap[RunnerController.scrollX + offset] >= 300) {
               Renderer.drawImage(ugImages[tileMap[RunnerController.scrollX + offset] - 300], offset, tileY[RunnerController.scrollX + offset] - RunnerController.scrollY, 0);
            }
         }

         RunnerController.paintFront();
         this.paintHud();
         if (state == 5) {
            this.paintResultPanel();
         }

         for(int i = 0; i < entityCount; ++i) {
            entities[i].paintTop();
         }

         String pauseLabel = Strings.get(180);
         Renderer.drawTextLine(new StringBuffer().append(pauseLabel).append(" #").toString(), screenWidth - 15 - 1, MenuScreen.barY + 7 - 1, (byte)1, 24);
         Renderer.drawTextLine(new StringBuffer().append(pauseLabel).append(" #").toString(), screenWidth - 15, MenuScreen.barY + 7, (byte)3, 24);
         // Level change: phases 5 and 6 widen a black wipe by 30 pixels per frame while zoomStep *
         // 20 is below the width (12 frames at width 240), then advance the level and add 5.
         // Phases 10 and 11 stay black, and phases 15 and 16 unwind the wipe and then add 5 again.
         if (Turret.phase > -1) {
            if (Turret.phase == 5 || Turret.phase == 6) {
               // Wipe the screen to black, then load the next level
               if (this.zoomStep * 20 < viewWidth) {
                  Renderer.fillRect(0, 0, this.zoomStep * 30, viewHeight, 0);
                  ++this.zoomStep;
                  return;
               }

               Renderer.fillRect(0, 0, viewWidth, viewHeight, 0);
               Turret.phase += 5;
               ++levelIndex;
               setState(6);
               showLoading();
               return;
            }

            if (Turret.phase == 10 || Turret.phase == 11) {
               Renderer.fillRect(0, 0, viewWidth, viewHeight, 0);
               hideLoading();
               return;
            }

            if (Turret.phase != 15 && Turret.phase != 16) {
               break;
            }

            if (this.zoomStep > 0) {
               Renderer.fillRect(0, 0, this.zoomStep * 30, viewHeight, 0);
               --this.zoomStep;
               return;
            }

            Turret.phase += 5;
            return;
         }

         // The continue prompt covers the level only when no unlock is pending.
         if (RunnerController.deathPhase == 10 && selectedChar == -1) {
            this.paintGameOver();
            return;
         }
         break;
      }
      case 3:
         MenuScreen.getInstance().paint();
         return;
      case 4:
         // For five frames the lastState scene is drawn beneath the pause menu.
         if (flashPending) {
            state = lastState;
            this.render(g);
            state = 4;
            if (++flashCount >= 5) {
               flashPending = false;
               flashCount = 0;
            }
         }

         this.paintPauseMenu();
         return;
      case 7:
         if (flashPending) {
            state = lastState;
            this.render(g);
            state = 7;
            if (++flashCount >= 5) {
               flashPending = false;
               flashCount = 0;
            }
         }

         if (exiting) {
            paintExitScreen();
            tickExitScreen();
            return;
         }

         this.paintDialog();
         return;
      case 9:
         WorldMap.paint();
         return;
      case 12:
         this.paintEnding();
         break;
      case 200:
         this.showNotify();
         return;
      default:
         break;
      }
   }

   /**
    * Padding is a thirteenth of the width. The height adds four paddings, a full line (a third of
    * one when items is nonzero) and, for style 4, the portrait. At width 240 with three 16-pixel
    * lines and items 1, padding is 17 and height is 48 + 68 + 5 = 121. The box is centred.
    */
   private static void layoutDialog() {
      dialogPadding = 8;
      dialogWidth = screenWidth - 10;
      dialogPadding = dialogWidth / 13;
      dialogLineCount = Renderer.countElements(textLines);
      int lineHeight = Renderer.getFontHeight((byte)1);
      dialogHeight = dialogLineCount * lineHeight + dialogPadding * 4 + (dialogItemBase == 0 ? lineHeight : lineHeight / 3) + (dialogStyle == 4 ? charImage.getHeight() + dialogPadding : 0);
      dialogLeft = screenWidth - dialogWidth >> 1;
      dialogTop = screenHeight - dialogHeight >> 1;
      dialogTextY = 0;
   }

   /**
    * Appends suffix to the text, with no token replacement.
    */
   public static final void showDialogWithSuffix(int textId, String suffix, int items, int style) {
      showDialogFormatted(textId, "", suffix, items, style);
   }

   public static final void showDialog(int textId, int items, int style) {
      showDialogFormatted(textId, "", "", items, style);
   }

   /**
    * With a token, each occurrence of it is replaced by value; without one, value is appended. The
    * text wraps to 80% of the view width, then the box is laid out and state 7 requested.
    */
   public static final void showDialogFormatted(int textId, String token, String value, int items, int style) {
      int width = viewWidth - viewWidth / 5;
      String text = Strings.get(textId);
      if (!value.equals("")) {
         if (!token.equals("")) {
            text = Renderer.replaceAll(text, token, value);
         } else {
            text = new StringBuffer().append(Strings.get(textId)).append(value).toString();
         }
      }

      textLines = Renderer.wrapText(text, width, (byte)1);
      dialogItemBase = items;
      dialogStyle = style;
      layoutDialog();
      setState(7);
   }

   /**
    * Over the menu (except mode 9), the menu panel is the backdrop. Elsewhere a cloud box grows
    * first, and the text and keys appear only once it has finished, which also re-enables input.
    */
   private void paintDialog() {
      boolean boxAnimating;
      if (previousState == 3 && MenuScreen.menuState != 9) {
         MenuScreen.drawPanel(false);
         boxAnimating = animating;
         hasDialogBg = true;
         dialogTop = MenuScreen.panelHeight - dialogHeight >> 1;
      } else {
         hasDialogBg = false;
         if (WorldMap.stage > 0) {
            boxAnimating = animateBox(WorldMap.frameImage, dialogLeft, dialogTop, dialogWidth, dialogHeight, 14414331);
         } else {
            boxAnimating = animateDefaultBox(dialogLeft, dialogTop, dialogWidth, dialogHeight);
         }
      }

      if (!boxAnimating) {
         busy = false;
         if (!hasDialogBg) {
            Renderer.fillRect(0, 0, viewWidth, viewHeight, 16777215);
         }

         paintDialogText();
      }
   }

   /**
    * Draws a text box at once with style 8, with no animation and no state change.
    */
   public static final void showTextDialog(String text, int items, boolean unused) {
      int width = viewWidth - viewWidth / 5;
      dialogText = text;
      textLines = Renderer.wrapText(dialogText, width, (byte)1);
      dialogItemBase = items;
      dialogStyle = 8;
      layoutDialog();
      paintDialogText();
   }

   /**
    * Style 4 adds the unlocked character's portrait and name above the text; style 6 adds the coin
    * count at the top right.
    */
   public static final void paintDialogText() {
      int lineHeight = Renderer.getFontHeight((byte)1);
      int x = dialogLeft + dialogPadding;
      int y = dialogTop + dialogPadding + dialogTextY;
      if (dialogStyle == 4) {
         String name = Strings.get(42 + selectedChar);
         String suffix = Strings.get(160);
         Renderer.drawImage(charImage, dialogLeft + dialogPadding, dialogTop + dialogPadding - 20, 20);
         Renderer.drawText(new StringBuffer().append(name).append(" ").append(suffix).toString(), dialogLeft + dialogPadding + charImage.getWidth() + 5, -20 + dialogTop + dialogPadding + (charImage.getHeight() - 14 >> 1), (byte)1);
         y += charImage.getHeight() + dialogPadding + 2;
      } else if (dialogStyle == 6) {
         drawCoins(dialogLeft + dialogWidth, dialogTop);
         y += 8;
      }

      for(int i = 0; i < Renderer.countElements(textLines); ++i) {
         Renderer.drawListItem(textLines, i, x, y, (byte)1);
         y += lineHeight;
      }

      if (dialogStyle == 9) {
         MenuScreen.drawSoftKeys(dialogItemBase);
         return;
      }

      MenuScreen.drawSoftKeys(dialogItemBase);
   }

   /**
    * The panel grows 50 pixels per frame. Once it is full, the stateTicks value is noted so state
    * 5 plays its sound then. It shows three combo slots, the tray, and progress as a percentage.
    */
   private void paintResultPanel() {
      int[] layout = new int[]{60, 35, 20, 40, 15, 5, 15, 20, 7, 15, 25};
      int i = 0;
      int bottom = viewHeight - layout[0];
      int left = layout[1];
      int maxHeight = bottom / 10 * 7;
      int width = screenWidth - left * 2;
      int height = 45 + bannerFrames * 50;
      int line = bottom - (maxHeight >> 1) - 5;
      int trayHeight = trayImage.getHeight();
      drawCloudFrame(left, bottom, width, height, 45, maxHeight, false);
      if (!animating && height > maxHeight) {
         if (resultTick == 0) {
            resultTick = stateTicks;
         }

         for(; i < 3; ++i) {
            if (trayKbImage != null) {
               Renderer.drawImage(trayKbImage, left + layout[2] + (trayKbImage.getWidth() + 5) * i, line - layout[3], 20);
            }

            if (i < RunnerController.comboCount && Coin.images[6][0] != null) {
               Renderer.drawImage(Coin.images[6][0], left + layout[2] + (trayKbImage.getWidth() + 5) * i, line - layout[3], 20);
            }
         }

         this.paintTray(left + layout[4], line - trayHeight - layout[5]);
         Renderer.fillRect(left + layout[6], line, 80, 3, 6401550);
         Renderer.drawText(new StringBuffer().append(Strings.get(168)).append(" :").toString(), left + layout[4], line + layout[8], (byte)1);
         Renderer.drawText(new StringBuffer().append(" ").append(RunnerController.progress).append("%").toString(), left + layout[4], line + layout[8] + Renderer.getFontHeight((byte)1) + 5, (byte)1);
         String label = Strings.get(155);
         Renderer.drawTextLine(new StringBuffer().append("* ").append(label).toString(), 14, MenuScreen.barY + 7 - 1, (byte)1, 20);
         Renderer.drawTextLine(new StringBuffer().append("* ").append(label).toString(), 15, MenuScreen.barY + 7, (byte)3, 20);
      }
   }

   /**
    * Energy bar of 17 cells, capped at 150 pixels wide and snapped to whole cells. At view width
    * 240 with an 80-pixel tray: 153 caps to 150, inner width 144, cell (144 - 16) / 17 = 7, height
    * 7 / 2 * 3 + 1 = 10, bar 7 * 17 + 22 = 141.
    */
   private void paintHud() {
      hudWidth = viewWidth - trayImage.getWidth() - 7;
      if (hudWidth > 150) {
         hudWidth = 150;
      }

      hudLeft = 5;
      hudTop = 5;
      hudInnerWidth = hudWidth - 6;
      hudCellWidth = (hudInnerWidth - 16) / 17;
      hudCellHeight = hudCellWidth / 2 * 3 + hudCellWidth % 2;
      hudHeight = hudCellHeight + 6;
      hudWidth = hudCellWidth * 17 + 16 + 6;
      // Energy from 1 to 4 blinks the frame in the warning colour on even halfFrame.
      Renderer.drawFrame(2, 2, hudWidth, hudHeight, 2, RunnerController.energy > 0 && RunnerController.energy < 5 && halfFrame < 1 ? this.hudWarnColors[worldIndex] : this.hudFrameColors[worldIndex]);
      Renderer.fillGradient(hudLeft, hudTop, 17, hudCellWidth, 1, hudCellHeight, this.hudFillColors[worldIndex], this.hudShadeColors[worldIndex]);

      for(int cell = RunnerController.energy; cell < 17; ++cell) {
         Renderer.fillRect(hudLeft + cell * (hudCellWidth + 1), hudTop, hudCellWidth, hudCellHeight, this.hudEmptyColors[worldIndex]);
      }

      // Energy drains here, during painting, one unit each time the counter reaches drainDelay. It
      // does not drain while a bubble talks, while Portal.linkedId is not -1, or outside state 2.
      if (!TextBubble.talking && Portal.linkedId == -1 && state == 2) {
         if (hudCounter >= RunnerController.drainDelay) {
            changeEnergy(-1);
         } else {
            ++hudCounter;
         }
      }

      int powerUpY = hudTop + hudHeight - 1;
      if (RunnerController.powerUpTimer > 0) {
         Renderer.drawFrame(2, powerUpY, 25, 25, 2, this.hudFrameColors[worldIndex]);
         // The power-up icon blinks during the last 40 ticks of its timer.
         if (RunnerController.powerUpTimer > 40 || RunnerController.powerUpTimer % 4 < 2) {
            Renderer.drawImage(Coin.images[RunnerController.powerUpType + 7][0], 14, powerUpY + 12, 3);
         }
      }

      // In a challenge, the best score (the larger of stored and current) and the current score
      // replace the tray and coins.
      if (challengeMode) {
         int digitsHeight = digitFont.getHeight() + 4;
         int labelHeight = Renderer.getFontHeight((byte)1) + 5;
         Renderer.drawTextLine(Strings.get(143), viewWidth - 5, 3, worldIndex == 0 ? (byte)3 : (byte)1, 24);
         int y = 3 + labelHeight;
         Renderer.drawString(digitFont, Renderer.formatNumber(levelStatsBase[challenge] > levelStats[challenge] ? levelStatsBase[challenge] : levelStats[challenge]), viewWidth - 5, y, 24, 0);
         y += digitsHeight;
         Renderer.drawTextLine(Strings.get(144), viewWidth - 5, y, worldIndex == 0 ? (byte)3 : (byte)1, 24);
         Renderer.drawString(digitFont, Renderer.formatNumber(levelStats[challenge]), viewWidth - 5, y + labelHeight, 24, 0);
         return;
      }

      this.paintTray(viewWidth - trayImage.getWidth() - 3, 2);
      paintCoins(trayImage.getHeight() + 7);
   }

   /**
    * Lists the language names with the cursor row highlighted; the soft-key label is given in the
    * highlighted language.
    */
   private void paintLanguageMenu() {
      int lineHeight = Renderer.getFontHeight((byte)1);
      int y = 19;
      y += 30;
      int rowHeight = lineHeight + 2;
      Renderer.fillRect(0, 0, screenWidth, screenHeight, 0);

      for(int i = 0; i < this.langNames.length; ++i) {
         if (this.langNames[i] != null) {
            if (menuCursor == i) {
               Renderer.fillGradient(0, y - 2, viewWidth, 1, 0, rowHeight, 16775542, 16777215);
               Renderer.drawTextLine(new StringBuffer().append(">>  ").append(this.langNames[i]).append("  <<").toString(), viewWidth / 2, y, (byte)1, 17);
            } else {
               Renderer.drawTextLine(this.langNames[i], viewWidth / 2, y, (byte)3, 17);
            }

            y += lineHeight + 2;
         }
      }

      Strings strings = Strings.getInstance();
      setStatusLine(this.selectNames[strings.indexOf(this.langNames[menuCursor])], "", "");
      this.drawStatusBar(false, (byte)3);
   }

   /**
    * Ending text is split into pages by "|". Each select shows the next page until none is left,
    * then returns to the main menu. Ending 0 shows no image on its first two pages.
    */
   private void paintEnding() {
      String page = endingText.indexOf("|") >= 0 ? endingText.substring(0, endingText.indexOf("|")) : endingText;
      int width = viewWidth - 20;
      int imageIndex = 0;
      int lineHeight = Renderer.getFontHeight((byte)3);
      int textY = (halfViewHeight + endingImages[0].getHeight() >> 1) + lineHeight;
      boolean lastPage = endingText.indexOf("|") == -1;
      int[] colors = new int[]{0, 2055529, 2116205, 6823710};
      Vector lines = Renderer.wrapText(page, width, (byte)3);
      if (endingIndex == 0 && endingPage < 2) {
         imageIndex = -1;
      }

      Renderer.fillRect(0, 0, viewWidth, viewHeight, colors[endingIndex + (imageIndex > 0 ? 1 : 0)]);
      if (imageIndex >= 0) {
         Renderer.drawImage(endingImages[imageIndex], halfViewWidth, halfViewHeight - endingImages[imageIndex].getHeight() >> 1, 17);
      }

      for(int i = 0; i < Renderer.countElements(lines); ++i) {
         Renderer.drawListItemWidth(lines, i, halfViewWidth, textY + i * lineHeight, (byte)3, 17);
      }

      MenuScreen.drawSoftKeys(1);
      if (this.pendingBack) {
         if (lastPage) {
            openMenu((byte)0);
         } else {
            ++endingPage;
            endingText = endingText.substring(endingText.indexOf("|") + 1);
         }

         this.pendingBack = false;
      }
   }

   /**
    * Caps the total at 9,999,999. Callers check the balance before subtracting.
    */
   public static final void addCoins(int amount) {
      RunnerController.coins += amount;
      if (RunnerController.coins > 9999999) {
         RunnerController.coins = 9999999;
      }
   }

   /**
    * When the count has changed since the last call, the last character (change under 10) or the
    * last two are shown as dashes for this frame. Text 1234 after 1230 gives 123-, and after 1184
    * gives 12--.
    */
   public static final String coinString() {
      coinText = Renderer.formatNumber(RunnerController.coins);
      coinDelta = Math.abs(RunnerController.coins - lastCoins);
      // Blank out the changing digits for one frame
      if (coinDelta > 0) {
         int length = coinText.length();
         if (coinDelta < 10) {
            if (RunnerController.coins < 10) {
               coinText = "-";
            } else {
               coinText = new StringBuffer().append(coinText.substring(0, length - 1)).append("-").toString();
            }
         } else if (RunnerController.coins < 100) {
            coinText = "--";
         } else {
            coinText = new StringBuffer().append(coinText.substring(0, length - 2)).append("--").toString();
         }
      }

      lastCoins = RunnerController.coins;
      return new StringBuffer().append("x").append(coinText).toString();
   }

   public static final void paintCoins(int y) {
      drawCoins(viewWidth - 3, y);
   }

   /**
    * flashFlag plays the coin sound once. The count is right-aligned at x, its width kept in
    * coinTextWidth for the game-over title, and the coin icon drawn to its left.
    */
   public static final void drawCoins(int x, int y) {
      if (flashFlag) {
         SoundManager.getInstance().play(13);
         flashFlag = false;
      }

      int width;
      coinTextWidth = width = Renderer.drawString(digitFont, coinString(), x, y, 24, 0);
      Renderer.drawImage(Coin.images[5][0], x - width - 3, y - 2, 24);
   }

   /**
    * Acts only while the runner is active, and resets the drain counter. Energy is clamped to
    * 0..17, and the result is false when it falls below 1: 1 with -1 gives 0 and false, while 16
    * with +3 gives 17 and true.
    */
   public static final boolean changeEnergy(int delta) {
      if (RunnerController.isActive) {
         hudCounter = 0;
         RunnerController.energy += delta;
         if (RunnerController.energy > 17) {
            RunnerController.energy = 17;
         } else if (RunnerController.energy < 1) {
            RunnerController.energy = 0;
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Food images sit at x offsets 0, 14, 28, 44 and 61 within the tray, and one is drawn for each
    * set hitFlags entry.
    */
   private void paintTray(int x, int y) {
      Renderer.drawImage(trayImage, x, y, 0);
      int offset = 0;

      for(int i = 0; i < 5; ++i) {
         if (RunnerController.hitFlags[i]) {
            switch(i) {
            case 0:
               offset = 0;
               break;
            case 1:
               offset = 14;
               break;
            case 2:
               offset = 28;
               break;
            case 3:
               offset = 44;
               break;
            case 4:
               offset = 61;
               break;
            default:
               break;
            }

            if (foodImages[i] != null) {
               Renderer.drawImage(foodImages[i], x + offset, y, 0);
            }
         }
      }
   }

   /**
    * Continue prompt after death. A choice of 0 means continuing is not affordable and selects the
    * soft keys to match. A challenge shows scores and coins; a regular level shows text in a
    * growing box, and input is re-enabled once drawing is done.
    */
   private void paintGameOver() {
      int choice = 1;
      if (challengeMode) {
         int left = viewWidth - 165 >> 1;
         MenuScreen.drawPanel(true);
         if (!animating) {
            Renderer.fillRect(0, 0, viewWidth, viewHeight, 16777215);
            if (RunnerController.recoilTimer >= 0) {
               busy = false;
            }

            Renderer.drawTextBold(Strings.get(14 + challenge), viewWidth - coinTextWidth - Coin.images[5][0].getWidth() - 20, 0, 24, (byte)1);
            Renderer.drawHLine((viewWidth - 96) / 2, 54, 96, palette[worldIndex]);
            Renderer.drawHLine((viewWidth - 100) / 2, 150, 100, palette[worldIndex]);
            if (hasBestImage) {
               Renderer.drawImage(bestImage, (viewWidth - 96) / 2 - 14, 46, 0);
            }

            Renderer.drawTextBold(new StringBuffer().append(Strings.get(23)).append(" ").append(Renderer.formatNumber(levelStatsBase[challenge])).toString(), viewWidth >> 1, 65, 17, (byte)1);
            Renderer.drawTextLine(new StringBuffer().append(Strings.get(144)).append(" ").append(Renderer.formatNumber(levelStats[challenge])).toString(), viewWidth >> 1, 91, (byte)1, 17);
            int digitsWidth = Renderer.drawString(digitFont, new StringBuffer().append('+').append(Renderer.formatNumber(RunnerController.levelCoins)).toString(), left + 122, 127, 24, 0);
            Renderer.drawImage(Coin.images[5][0], left + 122 - digitsWidth - 5, 125, 24);
            String title;
            String message;
            // Same rule as handleKey: at most 19 coins, counting unbanked level coins unless a
            // finish is pending, means no continue.
            if (pendingTimer <= 0 && RunnerController.coins + (!this.pendingStart ? RunnerController.levelCoins : 0) <= 19) {
               title = Strings.get(135);
               message = Strings.get(184);
               choice = 0;
            } else {
               title = Strings.get(145);
               message = Strings.get(146);
               choice = 1;
            }

            Renderer.drawTextLine(title, halfViewWidth, 200, (byte)1, 17);
            Vector lines = Renderer.wrapText(message, viewWidth - 10, (byte)1);

            for(int i = 0; i < Renderer.countElements(lines); ++i) {
               Renderer.drawTextLine((String)lines.elementAt(i), halfViewWidth, 230 + i * 26, (byte)1, 17);
            }

            paintCoins(5);
         }
      } else {
         int width = viewWidth;
         int height = viewHeight;
         int left = viewWidth - width >> 1;
         int top = (viewHeight - height >> 1) + 10;
         if (!animateDefaultBox(left, top, width, height)) {
            busy = false;
            Renderer.drawTextBold(Strings.get(166), halfViewWidth, top + 20, 17, (byte)0);
            String hint = "";
            String title;
            // In a regular sequence only later levels cost coins, so the first shows no cost hint.
            if (RunnerController.coins <= 19 && levelIndex != 0) {
               title = Strings.get(146);
               hint = Strings.get(150);
               choice = 0;
            } else {
               title = Strings.get(145);
               if (levelIndex != 0) {
                  hint = Strings.get(147);
               }

               choice = 1;
            }

            Renderer.drawTextLine(title, halfViewWidth, top + 41 + (levelIndex != 0 ? 0 : 35), (byte)1, 17);
            if (levelIndex != 0) {
               Renderer.drawTextLine(hint, halfViewWidth, top + 41 + 35, (byte)1, 17);
            }
         }
      }

      MenuScreen.drawSoftKeys(choice != 0 ? 0 : 1);
   }

   /**
    * The pause menu has 5 items in regular levels and 4 in challenges or at later stages; with 4,
    * the last row uses label 4 and skips label 3. Item 1 shows toggles[0] as on or off. The
    * selected row shifts a pixel for one frame after a move.
    */
   private void paintPauseMenu() {
      int width = viewWidth - 0;
      int height = viewHeight - 0;
      int itemCount = !challengeMode && WorldMap.stage == 0 ? 5 : 4;
      int lineHeight = Renderer.getFontHeight((byte)1);
      int top = 0 + (height - (lineHeight + 5) * itemCount - 5 >> 1);
      boolean boxAnimating;
      if (WorldMap.stage > 0) {
         boxAnimating = animateBox(WorldMap.frameImage, 0, 0, width, height, 14414331);
      } else {
         boxAnimating = animateDefaultBox(0, 0, width, height);
      }

      menuFrame.getWidth();
      menuFrame.getHeight();
      if (!boxAnimating) {
         if (inSubMenu) {
            int centerLine = halfViewWidth;
            int panelWidth = screenWidth - 10 - 10;
            int panelHeight = 0 + height - 30 - 30;
            panelHeight -= 10;
            panelWidth -= 10;
            if (viewWidth > viewHeight) {
               panelWidth -= viewWidth / 20;
            }

            MenuScreen.drawListFrame(centerLine, 10, 5, 30, panelWidth, panelHeight);
         } else {
            String offText = Strings.get(148);
            String onText = Strings.get(149);

            for(int i = 0; i < itemCount; ++i) {
               boolean selected = i == menuCursor;
               int y = top + (lineHeight + 5) * i;
               int labelIndex = i;
               if (itemCount == 5) {
                  labelIndex = i;
               } else if (i == itemCount - 1) {
                  labelIndex = i + 1;
               }

               String label = labelIndex == 1
                     ? new StringBuffer().append(pauseNames[labelIndex]).append("  ").append(toggles[0] ? onText : offText).toString()
                     : pauseNames[labelIndex];
               int labelWidth = FontManager.getInstance().getFont(1).getWidth(label);
               int x = halfViewWidth;
               if (selected) {
                  // upPressed and downPressed are cleared after this row, so the nudge and the
                  // arrow frame last one paint.
                  y += upPressed ? -1 : downPressed ? 1 : 0;
               }

               Renderer.drawTextLine(label, x, y, selected ? (byte)1 : (byte)2, 17);
               if (selected) {
                  int frame = !upPressed && !downPressed ? 0 : 1;
                  y += 5;
                  Renderer.drawImageClipped(arrowImage, x - (labelWidth >> 1) - arrowImage.getWidth() - 10, y, arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, frame * (arrowImage.getHeight() >> 1));
                  Renderer.drawImageClipped(arrowImage, x - (labelWidth >> 1) + labelWidth + 10, y, arrowImage.getWidth(), arrowImage.getHeight() >> 1, 0, frame * (arrowImage.getHeight() >> 1));
                  downPressed = false;
                  upPressed = false;
               }
            }
         }

         busy = false;
         MenuScreen.drawSoftKeys(inSubMenu ? 3 : 2);
      }
   }

   public static final boolean animateDefaultBox(int left, int top, int width, int height) {
      return animateBox(cloudImage, left, top, width, height, 16777215);
   }

   /**
    * Grows a box 40 pixels per frame from 30 and returns true while it is still growing. With
    * height 320 and bannerFrames starting at 0, the ninth call asks for 350, clamps to 320, ends
    * the animation and returns false. Once the size exceeds the height, the screen is filled with
    * the colour first.
    */
   public static final boolean animateBox(Image image, int left, int top, int width, int height, int color) {
      int maxHeight = height;
      int bottom = top + height;
      int grown = 30 + bannerFrames * 40;
      if (!animating && grown > maxHeight && !TextBubble.talking) {
         if (color == 16777215) {
            color = 16250871;
         }

         Renderer.fillRect(0, 0, viewWidth, viewHeight, color);
      }

      drawCloudBox(image, left, bottom, width, grown, 30, maxHeight, false, color);
      if (!animating && grown > maxHeight) {
         return false;
      }

      return true;
   }

   /**
    * Marks the whole screen for repaint.
    */
   public static final void markFullDirty() {
      dirtyTop = 0;
      dirtyLeft = 0;
      dirtyRight = screenWidth;
      dirtyBottom = screenHeight;
      dirtyFlag = true;
   }

   public final void flushRepaint(int x, int y, int width, int height) {
      this.repaint(x, y, width, height);
      this.serviceRepaints();
   }

   /**
    * Clips to the dirty rectangle, and serviceRepaints blocks until paint has run, so the frame is
    * drawn before the loop sleeps.
    */
   public final void repaintDirty() {
      if (dirtyFlag) {
         int width = dirtyRight - dirtyLeft;
         int height = dirtyBottom - dirtyTop;
         graphics.setClip(dirtyLeft, dirtyTop, width, height);
         this.flushRepaint(dirtyLeft, dirtyTop, width, height);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         clearDirty();
      }
   }

   /**
    * Empty rectangle: left and top past the screen, right and bottom at 0.
    */
   public static final void clearDirty() {
      dirtyLeft = screenWidth;
      dirtyTop = screenHeight;
      dirtyBottom = 0;
      dirtyRight = 0;
      dirtyFlag = false;
   }

   public static final void markViewDirty() {
      dirtyLeft = viewLeft;
      dirtyTop = viewTop;
      dirtyRight = viewRight;
      dirtyBottom = viewBottom;
      dirtyFlag = true;
   }

   /**
    * Synchronized on the canvas, the lock the loop holds during a tick, so these also serialize
    * with hideNotify.
    */
   public final synchronized void refreshView() {
      markViewDirty();
      this.repaintDirty();
   }

   public final synchronized void refreshScreen() {
      markFullDirty();
      this.repaintDirty();
   }

   private static void sleepFor(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Appends .png and returns null when the image cannot be created.
    */
   public static final Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(new StringBuffer().append(path).append(".png").toString());
      } catch (Exception e) {
      }

      System.gc();
      return image;
   }

   /**
    * Records the next state, which the loop commits on its next tick, but some effects happen now.
    * Entering a level with needsLoad set loads its map, and leaving pause resumes music when
    * flagged. Every target but the menu starts a box animation, pause stops sound, and returnState
    * is updated.
    */
   public static final void setState(int newState) {
      nextState = newState;
      if (nextState == 2 && needsLoad) {
         loadMap(selectedLevel[levelIndex]);
         needsLoad = false;
      } else if (nextState == 2 && state == 4 && resumeMusic) {
         resumeMusic = false;
         SoundManager.getInstance().play(0 + worldIndex);
      }

      if (nextState != 3) {
         startTransition();
      } else if (state == 7 && MenuScreen.menuState != 0) {
         bannerFrames = 7;
      }

      if (nextState == 4) {
         SoundManager.getInstance().stop();
      }

      updateReturnState(nextState);
   }

   /**
    * Pause returns to the screen it interrupts. From a dialog opened over pause, it returns to the
    * level or world map and restores the cursor. A dialog over a dialog keeps the first one's
    * return, and in other cases pausing from a dialog leaves returnState unchanged.
    */
   public static final void updateReturnState(int newState) {
      if (newState == 4) {
         if (state != 7) {
            returnState = state;
            return;
         }

         if (previousState == 4) {
            returnState = WorldMap.stage == 0 ? 2 : 9;
            menuCursor = savedSelection;
            return;
         }
      } else {
         if (newState == 7) {
            if (state == 7) {
               returnState = previousState;
               return;
            }

            returnState = state;
            return;
         }

         returnState = state;
      }
   }

   /**
    * The summed best percentages of kinds 0 and 1 count one point per 25. Each completed entry of
    * kind 2 or higher and each unlocked character from 1 to 11 adds a point. With a best sum of
    * 1260 and 3 bonus points: 3 + 50 = 53, tenths 10 * 10 / 25 = 4, giving 53.4% and 5304.
    * worldMap must be loaded.
    */
   public static final int computeProgress() {
      int levelPercent = 0;
      int bonus = 0;

      for(int i = 1; i < 12; ++i) {
         if (unlocked[i]) {
            ++bonus;
         }
      }

      for(int i = 0; i < 35; ++i) {
         if (worldMap[i].kind <= 1) {
            levelPercent += worldMap[i].best;
         } else if (worldMap[i].kind >= 2 && worldMap[i].completed) {
            ++bonus;
         }
      }

      int whole = bonus + levelPercent / 25;
      int tenths;
      if ((tenths = levelPercent % 25 * 10 / 25) == 0) {
         progressText = new StringBuffer().append(whole).append("%").toString();
      } else {
         progressText = new StringBuffer().append(whole).append(".").append(tenths).append("%").toString();
      }

      return whole * 100 + tenths;
   }

   /**
    * Uses the whole percent: 100 or more gives ending 2, 70 or less ending 0, and anything between
    * ending 1. The records are saved and released afterwards.
    */
   public static final int endingType() {
      loadWorldMap();
      int percent = computeProgress() / 100;
      saveWorldMap();
      int type;
      if (percent >= 100) {
         type = 2;
      } else if (percent <= 70) {
         type = 0;
      } else {
         type = 1;
      }

      return type;
   }

   /**
    * Draws the return scene first, while bannerFrames still holds the last animation's count, then
    * restarts the grow animation.
    */
   public static final void startTransition() {
      paintUnderlay();
      bannerFrames = 0;
      animating = true;
   }

   /**
    * Renders the scene an overlay will sit on (menu, world map or level) by swapping state for one
    * render. It is skipped while loading, right after a reset, on results, and over menu modes 8
    * and 9.
    */
   public static final void paintUnderlay() {
      if (!redrawNeeded && bannerFrames != 0 && state != 5 && (state != 3 || MenuScreen.menuState != 9 && MenuScreen.menuState != 8)) {
         int savedState = state;
         if (WorldMap.stage == 0 && returnState == 3) {
            state = 3;
         } else {
            state = WorldMap.stage > 0 ? 9 : 2;
         }

         instance.render(graphics);
         state = savedState;
      }
   }

   /**
    * Reads the canvas size and starts with an empty dirty rectangle.
    */
   private void initScreen() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      clearDirty();
   }

   /**
    * Saves the records and drops them; later readers must call loadWorldMap again.
    */
   public static final void saveWorldMap() {
      SaveStore.saveSlot("kb_worldmap");
      worldMap = null;
   }

   /**
    * Appends to the master list of 100 entries and returns the new index.
    */
   private static int addEntity(GameObject entity) {
      entities[entityCount++] = entity;
      return entityCount - 1;
   }

   /**
    * Shifts later entries down and nulls the freed last slot.
    */
   private static void removeEntityIndex(int index) {
      for(int i = index; i < entityCount - 1; ++i) {
         entities[i] = entities[i + 1];
      }

      --entityCount;
      entities[entityCount] = null;
   }

   /**
    * Searches from the end and removes the first match; an entity not in the list is ignored.
    */
   private static void removeEntityRef(GameObject entity) {
      for(int i = entityCount - 1; i >= 0; --i) {
         if (entity == entities[i]) {
            removeEntityIndex(i);
            return;
         }
      }
   }

   /**
    * Counts an event only for the challenge of the same type.
    */
   public static final void bumpCounter(int type) {
      if (challengeMode && challenge == type) {
         ++levelStats[type];
      }
   }

   /**
    * There is no collision while energy is below 1.
    */
   public static final boolean checkRange(int first, int firstWidth, int second, int secondWidth) {
      if (RunnerController.energy < 1) {
         return false;
      }

      return checkOverlap(first, firstWidth, second, secondWidth);
   }

   /**
    * One-dimensional interval test in which touching counts: 10 with width 5 and 15 overlap, since
    * 15 >= 15.
    */
   public static final boolean checkOverlap(int first, int firstWidth, int second, int secondWidth) {
      int right;
      int left;
      int leftWidth;
      if (second > first) {
         right = second;
         left = first;
         leftWidth = firstWidth;
      } else {
         right = first;
         left = second;
         leftWidth = secondWidth;
      }

      if (left + leftWidth >= right) {
         return true;
      }

      return false;
   }

   /**
    * Remembers a character that is still locked and returns true, and showUnlock then awards it. A
    * newer successful call replaces a pending character.
    */
   public static final boolean tryUnlock(int character) {
      if (!unlocked[character]) {
         selectedChar = character;
         return true;
      }

      return false;
   }

   /**
    * Clears the pending character, its portrait and the text-dialog string.
    */
   private static void clearUnlock() {
      selectedChar = -1;
      dialogText = null;
      charImage = null;
   }

   /**
    * Marks the pending character unlocked, saves, loads its portrait and shows the unlock dialog,
    * text 116 plus the character.
    */
   public static final void showUnlock() {
      if (selectedChar > -1) {
         charImage = loadImage(new StringBuffer().append("/img/char/").append(selectedChar).append("/00").toString());
         unlocked[selectedChar] = true;
         SaveStore.saveSlot("kb_save");
         showDialog(116 + selectedChar, 1, 4);
      }
   }

   /**
    * Checks rewards in order and stops at the first new unlock. Challenge 2 above 250 gives
    * character 6, and challenge 3 above 300 gives 7. Progress thresholds are in hundredths of a
    * percent, so 2000 is 20%. worldMap must be loaded outside challenges.
    */
   public static final void checkAchievements() {
      if (challengeMode) {
         if (challenge == 2 && levelStats[challenge] > 250) {
            if (tryUnlock(6)) {
               return;
            }
         } else if (challenge == 3 && levelStats[challenge] > 300 && tryUnlock(7)) {
            return;
         }
      } else if (worldMap[currentLevel].completed) {
         if (worldMap[currentLevel].kind != 0) {
            if (worldMap[currentLevel].kind == 3) {
               if (tryUnlock(2)) {
                  return;
               }
            } else if (worldMap[currentLevel].kind == 1 && RunnerController.progress == 100 && tryUnlock(1)) {
               return;
            }
         }

         int progress;
         if ((progress = computeProgress()) > 2000 && tryUnlock(9)) {
            return;
         }

         if (progress > 4000 && tryUnlock(3)) {
            return;
         }

         if (progress > 6000 && tryUnlock(5)) {
            return;
         }

         if (WorldMap.allCompleted() && tryUnlock(10)) {
            return;
         }
      }

      if (!challengeMode && RunnerController.progress == 0 && worldMap[currentLevel].kind != 0 && tryUnlock(11)) {
         return;
      }

      // One hour of play in a single session
      if (System.currentTimeMillis() - startTime > 3600000L && tryUnlock(8)) {
         return;
      }
   }

   /**
    * The day key is month times 100 plus day, with months from 0, so 5 March gives 205. A launch
    * counts once, at its first level start on a day already recorded. A new day resets the count
    * to 0 without counting, and four counted launches in a day award character 4.
    */
   public static final void checkDailyPlay() {
      Calendar calendar;
      int today;
      if ((today = (calendar = Calendar.getInstance()).get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH)) == lastDay) {
         if (newSession) {
            newSession = false;
            ++dailyCount;
            if (dailyCount == 4 && tryUnlock(4)) {
               return;
            }
         }
      } else {
         dailyCount = 0;
         lastDay = today;
      }

      SaveStore.saveSlot("kb_save");
   }

   /**
    * Asks the platform to destroy the MIDlet.
    */
   public static final void exitGame() {
      System.gc();
      SushiMania.midlet.notifyDestroyed();
   }

   /**
    * When the platform hides the canvas, the game pauses, stops sound and parks in state 200,
    * keeping the state to resume.
    */
   public final synchronized void hideNotify() {
      if (this.paused) {
         return;
      }

      this.paused = true;
      if (state != 200) {
         SoundManager.getInstance().stop();
         lastState = state;
         state = 200;
         stateTicks = 0;
         animFrame = 0;
      }
   }

   /**
    * Returns while still paused; keyPressed clears the flag before calling this. A level resumes
    * into pause. Under pause or a dialog, lastState is set to the scene to draw below, and sound
    * resumes after the paint countdown.
    */
   public final void showNotify() {
      if (this.paused) {
         return;
      }

      if (state == 200) {
         state = lastState;
         if (state == 2) {
            setState(4);
         }
      }

      if (state == 4 || state == 7) {
         if (WorldMap.stage == 0 && returnState == 3) {
            lastState = 3;
         } else {
            lastState = WorldMap.stage > 0 ? 9 : 2;
         }
      }

      this.pauseOnResume = false;
      flashFrames = 5;
   }
}
