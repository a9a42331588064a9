/*
 * Draws and drives a menu system held mostly in static state keyed by menuState. The main state 0
 * shows one entry at a time with side arrows, and state 9 shows a 4×3 character grid. Other states
 * show a centred item list, a scrolling text page or a stats page. Each frame, paint() draws the
 * background layers, the cloud panel, the title bar and then the state's body; drawTitleBar() sets
 * contentTop, which later layout reads. keyPressed() remaps keys per state and moves the cursor or
 * scroll position, or calls handleFire()/handleSoftKey(), which switch states through setState().
 * setState() calls updateLayout(), which sets labelOffset and itemCount and, for text states,
 * open(), which wraps the text into lines read by drawList(). load() must run before getInstance()
 * returns anything.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /* ── Singleton ── */
    private static MenuScreen instance;

    /**
     * Returns null until load() or recreate() has run, and again after release() or
     * closeSubMenu().
     */
    public static final MenuScreen getInstance() { return instance; }

    /**
     * narrowScreen is static but is set here, so each new instance recomputes it for the current
     * screen size.
     */
    public MenuScreen() {
        // True only for a screen wider than 200 and shorter than 200, e.g. 240×180 gives true and
        // 176×208 gives false; setState() then uses compact layout for states 3 and 6.
        narrowScreen = GameCanvas.screenWidth > 200 && GameCanvas.screenHeight < 200;
    }

    public static final void load() {
        // Keeps an existing instance and its cursor-press flags, but reloads the character images
        // on every call.
        if (instance == null) instance = new MenuScreen();
        loadCharImages();
        System.gc();
    }

    public static final void recreate() { instance = new MenuScreen(); }
    public static final void release() { instance = null; }

    /**
     * Drops the instance and every shared menu image and string table so the garbage collector can
     * reclaim them. Because bgLayer and fgLayer become null, the next paint() reloads both sprite
     * sheets for the current worldIndex.
     */
    public static final void closeSubMenu() {
        instance = null;
        charImages = null;
        GameCanvas.menuBackground = null;
        GameCanvas.checkImage = null;
        GameCanvas.smallImage = null;
        GameCanvas.titleImage = null;
        GameCanvas.panelImage = null;
        GameCanvas.helpImage = null;
        GameCanvas.frameImage = null;
        GameCanvas.bigImage = null;
        GameCanvas.iconImage = null;
        GameCanvas.bubbleImage = null;
        // Clears slots 0–5, the range drawCharacterGrid() indexes by worldIndex when it draws stat
        // bars.
        for (byte i = 0; i < 6; i++) {
            GameCanvas.ringImages[i] = null;
        }
        GameCanvas.menuNames = null;
        GameCanvas.itemNames = null;
        GameCanvas.statNames = null;
        GameCanvas.onOffNames = null;
        bgLayer = null;
        fgLayer = null;
        System.gc();
    }

    /* ── State ── */
    public static boolean narrowScreen;
    /**
     * Ranges over 0–11 in practice, because updateLayout() indexes its 12-entry counts table with
     * it; the draw and input code handles states 0–9.
     */
    public static byte menuState;
    /**
     * Set by updateLayout() from the counts table; a non-zero value sends drawItems() down the
     * list path instead of drawByState().
     */
    private static byte itemCount;
    /**
     * True only for states 1–7; drawTitleBar() draws a header only then and otherwise resets
     * contentTop to 0.
     */
    private static boolean inMenu;
    public static byte subPage;
    /**
     * Cursor captured by setState() when leaving a state, restored by parentState() through
     * returnCursor on the way back to state 0.
     */
    private static byte savedCursor;
    /**
     * Meaning depends on the state: the main-menu entry in state 0, the list row in item states,
     * and the grid cell 0–11 in state 9.
     */
    public static byte cursor;
    public static byte returnCursor;
    /**
     * Sum of the item counts of all lower states, so labelOffset + i - 7 maps row i to its
     * itemNames entry. Example: state 1 gives 7, so rows map to names 0–2; state 8 gives 7+3+2 =
     * 12, so rows map to 5–10.
     */
    private static byte labelOffset = 0;

    /**
     * Set by an up or down move and cleared by the next drawCursorRow() or drawArrows(), so the
     * press nudge shows for exactly one frame.
     */
    private boolean pressedUp;
    private boolean pressedDown;
    /**
     * When true, handleSoftKey() in state 9 clears it and stays in the grid instead of going back.
     */
    private boolean skipNextKey;
    public static boolean hidden;

    /**
     * Number of wrapped lines or rows scrolled past the top; key handling allows it to grow only
     * while it is below lineCount - visibleLines.
     */
    public static int scrollPos;
    public static int lineCount;
    /**
     * Recomputed while drawing (drawStats(), drawListFrame()) from the visible height, so scroll
     * limits follow the last frame's layout.
     */
    public static int visibleLines;
    /**
     * Page index for state 3, wrapped within 0..maxItem by the left and right keys.
     */
    private static byte subCursor;
    /**
     * Set to three quarters of viewWidth by setupItems(), e.g. 240 gives 180; text is wrapped to
     * this width and centred on it.
     */
    private static int listWidth = 0;
    private static int lineHeight = 0;
    private static String title;
    /**
     * Highest page index for state 3. maxItem + 1 and maxItem + 2 select the two special texts in
     * setupItems().
     */
    public static byte maxItem = 7;
    public static boolean compactMode = false;
    /**
     * Y just below the title bar, rewritten by drawTitleBar() each frame; drawItems(), drawStats()
     * and text panels lay out from it, so drawTitleBar() must run first.
     */
    public int contentTop = 0;
    /**
     * Static initialisers run once when the class is initialised, so these values use viewHeight
     * as it is at that moment. Example: a height of 320 gives a 32-pixel bar at barY 288.
     */
    public static int bottomBarHeight = GameCanvas.viewHeight / 10;
    public static int barY = GameCanvas.viewHeight - bottomBarHeight;
    /**
     * 72% of viewHeight, e.g. 320 gives 230 and panelBottom 233; the lower edge of the cloud panel
     * and of list layout outside compact mode.
     */
    public static final int panelHeight = (GameCanvas.viewHeight * 72) / 100;
    public static final int panelBottom = panelHeight + 3;
    public static Image[] charImages;
    /**
     * Prices for the 12 grid cells, indexed by cursor in state 9 when a locked character is
     * selected.
     */
    public static int[] prices = new int[]{0, 300, 300, 500, 500, 700, 700, 700, 500, 300, 700, 500};
    /**
     * Wrapped lines of the current text page, built by setupItems(); lineCount holds its size.
     */
    private static Vector lines;

    /* ── Layer sprites ── */
    public static SpriteSheet bgLayer;
    /**
     * Loaded lazily together with bgLayer in drawMenuBackground(), and only while bgLayer is null,
     * so a worldIndex change only takes effect after both are cleared.
     */
    public static SpriteSheet fgLayer;
    public static String versionText = "";

    // ─────────────────────────────────────────
    //  Character images
    // ─────────────────────────────────────────

    public static final void loadCharImages() {
        // Reuses an existing array, so a failed load below keeps whatever image was in that slot
        // before.
        if (charImages == null) charImages = new Image[12];
        int idx = 0;
        for (byte i = 0; i < charImages.length; i++) {
            try {
                // Builds paths /img/char/0/00 through /img/char/11/00. A failure is swallowed, but
                // drawCharacterGrid() reads every slot's size, so all twelve must be present for
                // state 9.
                charImages[i] = GameCanvas.loadImage(new StringBuffer().append("/img/char/").append(i).append("/00").toString());
            } catch (Exception ignored) {}
        }
    }

    // ─────────────────────────────────────────
    //  Main render
    // ─────────────────────────────────────────

    public final void paint() {
        // A hidden menu draws nothing at all, background included.
        if (hidden) return;
        drawMenuBackground();
        drawBody();
        // The coin count is drawn last so it sits over the item list in state 8.
        if (menuState == 8) GameCanvas.paintCoins(5);
    }

    /**
     * Layer order is sky fill, top layer, bottom layer, title, bottom bar and then the bar's
     * 3-pixel top strip. State 9 skips the bottom layer, and world 4 redraws the bottom layer
     * after the bar so it overlaps it.
     */
    private void drawMenuBackground() {
        if (bgLayer == null) {
            bgLayer = new SpriteSheet();
            bgLayer.load(new StringBuffer().append("/menu/bg_").append(GameCanvas.worldIndex).toString());
            fgLayer = new SpriteSheet();
            fgLayer.load(new StringBuffer().append("/menu/fg_").append(GameCanvas.worldIndex).toString());
        }
        // Compact mode replaces the world's background colour with plain white.
        Renderer.fillRect(0, 0, GameCanvas.viewWidth, barY, compactMode ? 0xffffff : GameCanvas.bgColors[GameCanvas.worldIndex]);
        drawTop();
        if (menuState != 9) drawBottom();
        if (!compactMode) Renderer.drawImage(GameCanvas.titleImage, GameCanvas.centerX, 7, 17);
        Renderer.fillRect(0, barY, GameCanvas.viewWidth, bottomBarHeight, GameCanvas.accents[GameCanvas.worldIndex]);
        Renderer.fillRect(0, barY, GameCanvas.viewWidth, 3, GameCanvas.bgColors[GameCanvas.worldIndex]);
        if (GameCanvas.worldIndex == 4) drawBottom();
    }

    /**
     * Draws the version line in a strip just above the bottom bar; the strip is two pixels shorter
     * than font 1 and is filled with the world colour first.
     */
    public static final void drawVersion() {
        int y = barY;
        versionText = GameCanvas.appVersion;
        // With confirmMoreGames set, an extra string is appended after the version text.
        if (Options.confirmMoreGames) {
            versionText = new StringBuffer().append(versionText).append(" ").append(Strings.get(156)).toString();
        }
        String line = new StringBuffer().append(Strings.get(159)).append(" ").append(versionText).toString();
        int barH = Renderer.getFontHeight((byte) 1) - 2;
        Renderer.fillRect(0, y - barH, GameCanvas.viewWidth, barH, GameCanvas.bgColors[GameCanvas.worldIndex]);
        // x is one pixel inside the right edge and y is barY; world 0 uses font style 3 and the
        // others use style 1.
        Renderer.drawTextLine(line, GameCanvas.viewWidth - 1, y, GameCanvas.worldIndex == 0 ? (byte) 3 : (byte) 1, 40);
    }

    private void drawTop() {
        // Compact mode drops the top layer entirely; drawLayer() then also filters the bottom
        // layer.
        if (compactMode) return;
        // Only frame [0][0] of each sheet is ever drawn, so the layers are static.
        drawLayer(GameCanvas.bgImages, bgLayer.cells[0][0]);
    }

    private void drawBottom() {
        drawLayer(GameCanvas.fgImages, fgLayer.cells[0][0]);
    }

    /**
     * Each part of the frame names a tile and an offset from the horizontal centre and from 80
     * pixels above barY. Example: xs -20 and ys 10 with halfViewWidth 120 and barY 288 place the
     * tile at (100, 218).
     */
    private void drawLayer(Image[] tiles, AnimFrame frame) {
        int tx = 0;
        int ty = 0;
        for (int i = 0; i < frame.count; i++) {
            // compact mode only shows the low tiles
            if (compactMode && tiles[frame.imageIndices[i]].getHeight() > 40) continue;
            // Anchor 0 is passed as is, so the offsets refer to the tile's own origin.
            Renderer.drawImage(tiles[frame.imageIndices[i]], GameCanvas.halfViewWidth + frame.xs[i], barY - 80 + frame.ys[i], 0);
        }
    }

    // ─────────────────────────────────────────
    //  Body
    // ─────────────────────────────────────────

    private void drawBody() {
        // The cloud panel is drawn before anything else so the title and body paint over it.
        drawPanel(false);
        // While the panel opening animation runs, only the panel is shown.
        if (GameCanvas.animating) return;
        drawTitleBar();
        if (menuState == 0) {
            drawCursorRow();
            drawSoftKeys(-1);
            drawVersion();
        } else {
            drawItems();
        }
    }

    /**
     * Shows the current main entry between two arrows. The top half of the arrow strip goes on the
     * left and the bottom half on the right.
     */
    private void drawCursorRow() {
        int nameW = FontManager.getInstance().getFont(0).getWidth(GameCanvas.menuNames[cursor]);
        // Names wider than 180 pixels in font 0 are lifted 10 pixels.
        int bodyY = (nameW > 180) ? -10 : 0;
        int rowY = panelBottom - GameCanvas.smallImage.getHeight() - (GameCanvas.bannerImage.getHeight() >> 1);
        // The arrows move 5 pixels further out only when confirmMoreGames is set and the name is
        // wider than screenWidth - 40; rightX mirrors leftX.
        int leftX = Options.confirmMoreGames ? (nameW > GameCanvas.screenWidth - 40 ? 15 : 20) : 20;
        int rightX = GameCanvas.viewWidth - leftX - GameCanvas.arrowImage.getWidth() + 5;
        int ah = GameCanvas.arrowImage.getHeight() >> 1;
        // Shift binds looser than minus, so this centres a half arrow in 19 pixels: ah 9 gives
        // rowY + 5.
        int arrowY = rowY + (19 - ah >> 1);
        Renderer.drawImageClipped(GameCanvas.arrowImage, leftX, arrowY + (pressedUp ? 3 : 0), GameCanvas.arrowImage.getWidth(), ah, 0, 0);
        Renderer.drawImageClipped(GameCanvas.arrowImage, rightX, arrowY + (pressedDown ? 3 : 0), GameCanvas.arrowImage.getWidth(), ah, 0, ah);
        // On the frame after a move, the label is replaced by smallImage and the press flags are
        // cleared, so the name flashes out for one frame.
        if (pressedUp || pressedDown) {
            Renderer.drawImage(GameCanvas.smallImage, GameCanvas.halfViewWidth, rowY, 17);
            pressedDown = false;
            pressedUp = false;
        } else {
            drawCursorLabel(cursor, rowY + bodyY);
        }
    }

    public final void drawTitleBar() {
        if (!inMenu) {
            contentTop = 0;
            return;
        }
        int cx = GameCanvas.centerX;
        // Example: a screenHeight of 320 puts the header at 320 / 30 + 7 = 17.
        int cy = GameCanvas.screenHeight / 30 + 7;
        int dx = 0;
        int dy = 0;
        Renderer.drawImage(GameCanvas.menuBackground, cx, cy, 17);
        // menuNames holds the main entries in order, so state n is headed by entry n - 1, the one
        // that selected it from state 0.
        drawCursorLabel(menuState - 1, cy + 10);
        contentTop = cy + GameCanvas.menuBackground.getHeight();
    }

    /**
     * Lists itemCount rows centred vertically, or delegates to drawByState() when the state has no
     * rows, then draws the soft keys for the state.
     */
    private void drawItems() {
        int selectedY = 0;
        int spacing = compactMode ? 3 : 5;
        int rowH = Renderer.getFontHeight((byte) 1);
        int bottomArrowY = 0;
        if (itemCount > 0) {
            for (byte i = 0; i < itemCount; i++) {
                // Rows are centred between contentTop and the lower limit. Example: contentTop 60,
                // panelBottom 233, rowH 14, spacing 5 and three items give (173 - 57) / 2 = 58, so
                // rows sit at 118, 137 and 156.
                int rowY = contentTop + ((compactMode ? barY - 10 : panelBottom) - contentTop - (rowH + spacing) * itemCount) / 2 + (rowH + spacing) * i;
                if (i == cursor) rowY += pressedUp ? -1 : (pressedDown ? 1 : 0);
                byte itemIdx = (byte) (labelOffset + i - 7);
                boolean highlighted = i == cursor;
                int iconW;
                // The width decides the column. Normal rows use their own name in font 1, locked
                // rows in state 8 use a fixed 100, and state 2 uses the wider of its two names in
                // font 0 so both toggles line up.
                if (menuState != 2 && (menuState != 8 || GameCanvas.unlocked[i])) {
                    iconW = FontManager.getInstance().getFont(1).getWidth(GameCanvas.itemNames[itemIdx]);
                } else if (menuState == 2) {
                    int wa = FontManager.getInstance().getFont(0).getWidth(GameCanvas.itemNames[labelOffset - 7]);
                    int wb = FontManager.getInstance().getFont(0).getWidth(GameCanvas.itemNames[labelOffset - 7 + 1]);
                    iconW = wa > wb ? wa : wb;
                } else {
                    iconW = 100;
                }
                int colW = iconW + 20;
                // State 2 shifts the column left of centre by its width plus 10 to leave room for
                // the toggle; other states centre it.
                int colX = GameCanvas.centerX - (menuState == 2 ? colW + 10 : colW >> 1);
                if (menuState != 8) {
                    Renderer.drawTextLine(GameCanvas.itemNames[itemIdx], colX + (colW >> 1), rowY,
                            highlighted ? (byte) 1 : (byte) 2, 17);
                }
                if (menuState == 8) {
                    // A locked state-8 row shows a white box with a grey border and the icon
                    // instead of its name.
                    if (!GameCanvas.unlocked[i]) {
                        int w = iconW;
                        Renderer.fillRect(GameCanvas.centerX - (iconW >> 1), rowY - 1 - 1, w, GameCanvas.iconImage.getHeight() + 2, 0xffffff);
                        Renderer.drawRect(GameCanvas.centerX - (iconW >> 1), rowY - 1 - 1, w, GameCanvas.iconImage.getHeight() + 2, 0xbbbbbb);
                        Renderer.drawImage(GameCanvas.iconImage, GameCanvas.centerX - (GameCanvas.iconImage.getWidth() >> 1), rowY - 1, 0);
                    } else {
                        Renderer.drawTextLine(GameCanvas.itemNames[itemIdx], colX + (colW >> 1), rowY,
                                highlighted ? (byte) 1 : (byte) 2, 17);
                    }
                } else if (menuState == 2) {
                    drawToggle(i, colX, rowY, colW, rowH);
                }
                // Side arrows mark the selected row; drawArrows() also clears the press flags.
                if (i == cursor) drawArrows(colX, rowY + 5, colW);
            }
            // Every list state uses soft-key mode 2 and skips the per-state soft keys below.
            drawSoftKeys(2);
            return;
        }
        drawByState();
        // Soft keys are skipped while the exit screen is running.
        if (!GameCanvas.exiting) {
            if (menuState == 6 || menuState == 7) {
                // State 7 shows mode 4 once hasSave is set and mode 0 before; state 6 always shows
                // mode 0.
                if (menuState == 7 && GameCanvas.hasSave) drawSoftKeys(4);
                else drawSoftKeys(0);
            } else if (menuState == 9) {
                drawSoftKeys(2);
            } else {
                drawSoftKeys(3);
            }
        }
    }

    /**
     * Only reached when itemCount is 0; states 1 and 2 also return here without drawing because
     * their rows come from drawItems().
     */
    private void drawByState() {
        switch (menuState) {
            case 1:
                return;
            case 2:
            default:
                break;
            case 3:
                drawTextPanel();
                return;
            case 4:
                drawStats();
                return;
            case 5:
                drawTextPanel();
                return;
            case 6:
                drawMoreGames();
                return;
            case 7:
                // While exiting, the exit screen is painted and advanced from inside the draw
                // pass, so it moves once per frame.
                if (GameCanvas.exiting) {
                    GameCanvas.paintExitScreen();
                    GameCanvas.tickExitScreen();
                    return;
                } else if (GameCanvas.hasSave) {
                    drawTextPanel();
                    return;
                } else {
                    // Without a save, state 7 shows a text dialog instead of the text panel.
                    GameCanvas.showTextDialog(Strings.get(134), 0, true);
                    return;
                }
            case 9:
                drawCharacterGrid();
                return;
        }
    }

    private void drawMoreGames() {
        int oy = 0;
        int y = contentTop + 5 + 10;
        // Wraps the text 20 pixels from each side, starting 15 pixels below the title bar.
        Renderer.drawWrappedText(Strings.get(176), 20, y, GameCanvas.screenWidth - 40, (byte) 1);
        drawVersion();
    }

    /**
     * Draws the 4×3 grid with a frame and a stats block beneath it showing the selected
     * character's name and three 5-segment bars.
     */
    private void drawCharacterGrid() {
        // Names 0–11 belong to the grid cells; entry 12 is shown in place of any locked
        // character's name.
        String[] names = new String[13];
        for (int i = 0; i < 13; i++) {
            names[i] = Strings.get(42 + i);
        }
        int slotW = GameCanvas.panelImage.getWidth() + 3;
        int slotH = GameCanvas.panelImage.getHeight() + 3;
        int frameW = GameCanvas.frameImage.getWidth();
        // The frame image holds three pieces stacked vertically, drawn at the top-left,
        // bottom-left and bottom-right of the grid.
        int frameH = GameCanvas.frameImage.getHeight() / 3;
        int gridW = slotW * 4 + 3;
        int gridH = slotH * 3 + 3;
        // Centres grid plus frame width horizontally; the grid itself starts frameW to the right.
        int startX = (GameCanvas.viewWidth - (gridW + frameW)) >> 1;
        int bodyH = barY - 182;
        // Any height of barY above 182 is split to centre the grid, e.g. barY 288 gives 5 + 53 =
        // 58.
        int startY = 5 + (bodyH > 0 ? bodyH >> 1 : 0);
        int originX = startX + frameW;
        int originY = startY;
        Renderer.drawRect(originX, originY, gridW, gridH, 0xe9c393);
        Renderer.fillRect(startX, startY, frameW, gridH, 0xe9c393);
        Renderer.fillRect(startX, startY + gridH, gridW, frameW, 0xc98b46);
        Renderer.drawImageClipped(GameCanvas.frameImage, startX, startY, frameW, frameH, 0, 0 * frameH);
        Renderer.drawImageClipped(GameCanvas.frameImage, startX, startY + gridH, frameW, frameH, 0, 1 * frameH);
        Renderer.drawImageClipped(GameCanvas.frameImage, startX + gridW, startY + gridH, frameW, frameH, 0, 2 * frameH);
        for (byte row = 0; row < 3; row++) {
            for (byte col = 0; col < 4; col++) {
                // Row-major cell index, e.g. row 1 and column 2 give 6, matching how the keys move
                // cursor by 1 and by 4.
                byte idx = (byte) (col + 4 * row);
                boolean selected = cursor == idx;
                Renderer.drawImage(selected ? GameCanvas.helpImage : GameCanvas.panelImage, originX + 3 + slotW * col, originY + 3 + slotH * row, 20);
                // Centres the character image inside the slot; the selected one then moves 1 pixel
                // right and the others 1 pixel down.
                int spriteX = originX + 3 + slotW * col + (slotW - 3 - charImages[idx].getWidth() >> 1);
                int spriteY = originY + 3 + slotH * row + (slotH - 3 - charImages[idx].getHeight() >> 1);
                spriteX += selected ? 1 : 0;
                spriteY += selected ? 0 : 1;
                // bigImage holds 12 equal strips stacked vertically, and strip idx is drawn for
                // each cell whether or not it is unlocked.
                Renderer.drawImageClipped(GameCanvas.bigImage, spriteX, spriteY - 2,
                        GameCanvas.bigImage.getWidth(), GameCanvas.bigImage.getHeight() / 12, 0,
                        idx * GameCanvas.bigImage.getHeight() / 12);
                if (GameCanvas.unlocked[idx]) {
                    Renderer.drawImage(charImages[idx], spriteX, spriteY, 0);
                }
            }
        }
        // Width of the displayed name; it only feeds textX, which places the stat labels to its
        // right.
        int nameW = FontManager.getInstance().getFont(1).getWidth(names[GameCanvas.unlocked[cursor] ? cursor : 12]);
        int rowH = Renderer.getFontHeight((byte) 0);
        String[] statLabels = new String[3];
        for (byte i = 0; i < statLabels.length; i++) {
            statLabels[i] = Strings.get(169 + i);
        }
        int fontH = Renderer.getFontHeight((byte) 1);
        int labelW = statLabels[statLabels.length - 1].length();
        int startX2 = 0;
        int infoY = 0;
        int barW = GameCanvas.ringImages[GameCanvas.worldIndex].getWidth();
        int barH = GameCanvas.ringImages[GameCanvas.worldIndex].getHeight() / 2;
        int barLeft = 0;
        int barTop = 0;
        int infoStartY = startY + gridH + frameW + 5;
        int textX = 10 + nameW + 12;
        int textY = infoStartY + 0;
        int barX = 0;
        int barStartY = textY;
        textX += 10;
        // Right-aligns the five segments with a 10-pixel margin, each segment barW wide with a
        // 2-pixel gap.
        int barRight = GameCanvas.viewWidth - (barW + 2) * 5 - 10;
        barStartY += 10;
        // The " :" suffix is added only for an unlocked character.
        Renderer.drawTextLine(new StringBuffer().append(names[GameCanvas.unlocked[cursor] ? cursor : 12]).append(GameCanvas.unlocked[cursor] ? " :" : "").toString(),
                10 + -3, infoStartY + 0, (byte) 1, 20);
        for (byte barRow = 0; barRow < statLabels.length; barRow++) {
            Renderer.drawTextLine(statLabels[barRow], textX - 4, textY + barRow * (fontH + 2), (byte) 1, 20);
            byte level = 0;
            // A locked character shows every bar empty.
            if (GameCanvas.unlocked[cursor]) {
                level = (byte) (barRow == 0 ? RunnerController.agilityBonus[cursor] :
                        barRow == 1 ? RunnerController.jumpBonus[cursor] :
                RunnerController.staminaBonus[cursor]);
            }
            // five segments, filled up to the stat level
            for (byte seg = 0; seg < 5; seg++) {
                // The ring image holds a filled half on top and an empty half below; a segment is
                // filled while seg < level, e.g. level 3 fills segments 0–2.
                Renderer.drawImageClipped(GameCanvas.ringImages[GameCanvas.worldIndex],
                        barRight + seg * (barW + 2),
                        barStartY + barRow * (fontH + 2),
                        barW, barH, 0, (seg < level ? 0 : 1) * barH);
            }
        }
    }

    private void drawTextPanel() {
        int ox = 0;
        int x = GameCanvas.halfViewWidth;
        int y = contentTop + 5;
        int listTop = y + 20;
        int unusedH = 0;
        // Example: contentTop 60 and panelBottom 233 give y 65, listTop 85 and a height of 233 -
        // 10 - 85 - 5 = 133.
        int h = (compactMode ? barY : panelBottom) - 10 - listTop;
        h = h - 5;
        // listWidth is passed in a slot drawListFrame() does not read; the wrap width comes from
        // the static field itself.
        drawListFrame(x, y, 25, listTop, listWidth, h);
    }

    // ─────────────────────────────────────────
    //  State: STATS
    // ─────────────────────────────────────────

    private void drawStats() {
        // Only subPage 0 has content; the layout scrolls by moving topY up one row per scrollPos
        // step.
        int scrollY = contentTop + 10;
        int fontDy = 0;
        if (subPage == 0) {
            int iconW = FontManager.getInstance().getFont(1).getWidth(GameCanvas.statNames[0]);
            int rowH = Renderer.getFontHeight((byte) 1);
            int xa = 0;
            int row = 0;
            // Each row is font height plus 4 pixels, e.g. rowH 14 with scrollPos 2 shifts the page
            // up 36 pixels.
            int topY = scrollY - scrollPos * (rowH + 4);
            int ya = 0;
            int slotY = topY + 3;
            int labelX = 40 + GameCanvas.bubbleImage.getWidth() + 10;
            int labelY = topY;
            int valX = labelX - 5 - 5 + 2;
            int valStartY = labelY + 3 * (rowH + 4);
            int nameW = FontManager.getInstance().getFont(1).getWidth(GameCanvas.itemNames[6]);
            int step = rowH + 4;
            int x1 = 0;
            int dx = 0;
            int viewY = contentTop + 7;
            int viewW = GameCanvas.viewWidth;
            int viewH = (compactMode ? barY : panelBottom) - viewY - 10;
            // Eight rows exist in total (three bubble rows and five counts), matching the
            // lineCount of 8 set by updateLayout() for state 4.
            visibleLines = viewH / (rowH + 4);
            // Clipping keeps scrolled rows from drawing over the title bar or panel edge;
            // restoreClip() below must follow.
            Renderer.clipTo(0, viewY, viewW, viewH);
            for (; row < 3; row++) {
                Renderer.drawImage(GameCanvas.bubbleImage, 40, slotY + row * (rowH + 4), 0);
                if (row == 0) {
                    // Row 0 is the coin total with a coin icon; rows 1 and 2 show statNames[0] and
                    // [1], and row 1 also shows progressText.
                    Renderer.drawImage(Coin.images[5][0], labelX, labelY - 2, 0);
                    Renderer.drawString(GameCanvas.digitFont, Renderer.formatNumber(RunnerController.coins),
                            labelX + Coin.images[5][0].getWidth() + 5, labelY - 2, 20, 0);
                } else {
                    Renderer.drawTextLine(GameCanvas.statNames[row - 1], labelX, labelY + row * (rowH + 4), (byte) 1, 20);
                    if (row == 1) {
                        Renderer.drawString(GameCanvas.digitFont, GameCanvas.progressText,
                                labelX + iconW + Coin.images[5][0].getWidth(),
                                labelY + row * (rowH + 4), 20, 0);
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                Renderer.drawTextLine(GameCanvas.itemNames[6 + i], valX, valStartY + i * step, (byte) 1, 20);
                // Counts come from levelStatsBase[1..5] and are capped at 9999 for display.
                String count = GameCanvas.levelStatsBase[i + 1] > 9999 ? "9999" : "" + GameCanvas.levelStatsBase[i + 1];
                Renderer.drawTextLine(count, valX + nameW + 15 + 10, valStartY + i * step, (byte) 1, 17);
            }
            Renderer.restoreClip();
            int sbX = viewW - 12;
            // The scrollbar is drawn after the clip is restored so it is never cut off.
            drawScrollbar(sbX, contentTop + 10 + 5, 1, viewH - 20, GameCanvas.palette[GameCanvas.worldIndex]);
        }
    }

    // ─────────────────────────────────────────
    //  Item checkbox panel
    // ─────────────────────────────────────────

    private void drawToggle(int item, int x, int y, int w, int h) {
        // checkImage holds six frames stacked vertically; frames 2 and 3 bracket the on/off text.
        int fw = GameCanvas.checkImage.getWidth();
        int fh = GameCanvas.checkImage.getHeight() / 6;
        // Estimates the text width as 12 pixels per character of onOffNames[1].
        int textW = GameCanvas.onOffNames[1].length() * 12;
        int x0 = 0;
        int y0 = 0;
        int aw = GameCanvas.arrowImage.getWidth();
        int nameIdx = labelOffset - 7;
        int nameW0 = FontManager.getInstance().getFont(0).getWidth(GameCanvas.itemNames[nameIdx]);
        int nameW1 = FontManager.getInstance().getFont(0).getWidth(GameCanvas.itemNames[nameIdx + 1]);
        int maxNameW = nameW0 > nameW1 ? nameW0 : nameW1;
        x += 20;
        // The box starts right of the wider of the two state-2 names plus an arrow, so both rows
        // align however long each name is.
        int boxLeft = x + maxNameW + aw + 3 + 5;
        int textX = boxLeft + 12;
        // A true toggle shows onOffNames[0], a false one onOffNames[1].
        Renderer.drawTextLine(GameCanvas.onOffNames[GameCanvas.toggles[item] ? 0 : 1], textX, y, (byte) 1, 20);
        y += 8;
        Renderer.drawImageClipped(GameCanvas.checkImage, boxLeft, y + 1, fw, fh, 0, 2 * fh);
        Renderer.drawImageClipped(GameCanvas.checkImage, boxLeft + textW + 24 - fw + 20, y + 1, fw, fh, 0, 3 * fh);
    }

    /**
     * Puts one arrow 4 pixels outside each side of the column; both use the second frame on a
     * press frame and the first otherwise.
     */
    private void drawArrows(int x, int y, int w) {
        int ax = x;
        int ay = y - 2;
        int aw = GameCanvas.arrowImage.getWidth();
        int ah = GameCanvas.arrowImage.getHeight() >> 1;
        byte frame = (pressedUp || pressedDown) ? (byte) 1 : (byte) 0;
        Renderer.drawImageClipped(GameCanvas.arrowImage, ax - aw - 4, ay, aw, ah, 0, frame * ah);
        Renderer.drawImageClipped(GameCanvas.arrowImage, ax + w + 4, ay, aw, ah, 0, frame * ah);
        pressedDown = false;
        pressedUp = false;
    }

    /**
     * Inactive uses fixed greys; active uses the world's accent and background colours, as
     * drawMenuBackground() does.
     */
    public static final void drawSoftKeyBar(boolean active) {
        Renderer.fillRect(0, barY, GameCanvas.viewWidth, bottomBarHeight, active ? GameCanvas.accents[GameCanvas.worldIndex] : 0x909090);
        Renderer.fillRect(0, barY, GameCanvas.viewWidth, 3, active ? GameCanvas.bgColors[GameCanvas.worldIndex] : 0xe7e7e7);
    }

    /**
     * Picks a label pair and which sides to show. Mode -1 gives (7, both), other negatives give
     * (0, both), 0 gives (6, both), 1 gives (4, left only) plus the retry flag, 2 gives (1, both),
     * 4 gives (8, both), and any other mode gives (4, right only).
     */
    public static final void drawSoftKeys(int mode) {
        int leftLabel = 0;
        int rightLabel = 0;
        GameCanvas.showRetry = false;
        // Always repaints the bar in its inactive grey over the world-coloured bar drawn earlier.
        drawSoftKeyBar(false);
        if (mode < 0) {
            if (mode == -1) leftLabel = 7;
            rightLabel = 2;
        } else if (mode == 0) {
            leftLabel = 6;
            rightLabel = 2;
        } else if (mode == 1) {
            GameCanvas.showRetry = true;
            leftLabel = 4;
            rightLabel = 0;
        } else if (mode == 2) {
            leftLabel = 1;
            rightLabel = 2;
        } else if (mode == 4) {
            leftLabel = 8;
            rightLabel = 2;
        } else {
            leftLabel = 4;
            rightLabel = 1;
        }
        drawSoftKeyPair(leftLabel, rightLabel);
    }

    /**
     * leftSoft chooses which pair of strings to use, and rightSoft chooses the sides: 2 draws
     * both, 0 only the left and 1 only the right.
     */
    public static final void drawSoftKeyPair(int leftSoft, int rightSoft) {
        int y = 0;
        int yc = barY + 7;
        String left = "";
        String right = "";
        if (leftSoft == 6) {
            left = Strings.get(151);
            right = Strings.get(152);
        } else if (leftSoft == 7) {
            left = Strings.get(0);
            right = Strings.get(1);
        } else if (leftSoft == 1) {
            left = Strings.get(0);
            // The right label for pair 1 depends on GameCanvas.state being 4.
            if (GameCanvas.state == 4) right = Strings.get(161);
            else right = Strings.get(154);
        } else if (leftSoft == 4) {
            left = Strings.get(155);
            right = Strings.get(154);
        } else if (leftSoft == 8) {
            if (Options.confirmMoreGames) left = Strings.get(179);
            else left = Strings.get(157);
            right = Strings.get(1);
        }
        // A leftSoft with no matching branch, such as 0, leaves both strings empty, so only the "*
        // " and " #" markers appear.
        if (rightSoft == 2 || rightSoft == 0)
            Renderer.drawTextLine(new StringBuffer().append("* ").append(left).toString(), 7, yc, (byte) 1, 20);
        if (rightSoft == 2 || rightSoft == 1)
            Renderer.drawTextLine(new StringBuffer().append(right).append(" #").toString(), GameCanvas.screenWidth - 7, yc, (byte) 1, 24);
    }

    /**
     * Draws the cloud panel whose height grows with bannerFrames; expand drops its bottom to the
     * screen edge instead of panelBottom.
     */
    public static final void drawPanel(boolean expand) {
        if (compactMode) return;
        int bodyH = GameCanvas.bannerImage.getHeight();
        // Example: a 34-pixel banner gives centerH 51 and ySep 30, so bannerFrames 2 makes h 51 +
        // 60 = 111.
        int centerH = bodyH / 2 * 3;
        int slotM = panelBottom + 10;
        int ySep = bodyH / 10 * 10;
        int cy = 0;
        int y = expand ? GameCanvas.screenHeight : panelBottom;
        int x = GameCanvas.screenWidth - 50;
        int h = centerH + GameCanvas.bannerFrames * ySep;
        // shiftDown lowers both the bottom edge and the slot marker by 5 pixels.
        if (GameCanvas.shiftDown) {
            y += 5;
            slotM += 5;
        }
        GameCanvas.drawCloudFrame(25, y, x, h, centerH, slotM, GameCanvas.animating || menuState != 0);
    }

    /**
     * Draws menuNames[item] centred horizontally in font 0 at the given y.
     */
    private void drawCursorLabel(int item, int y) {
        int ph = 0;
        int pw = 0;
        int tabW = 0;
        int px = 0;
        int fontH = Renderer.getFontHeight((byte) 0);
        int py = 0;
        int drawX = GameCanvas.viewWidth >> 1;
        int dcx = 0;
        int dcy = 0;
        int dcz = 0;
        Renderer.drawTextLine(GameCanvas.menuNames[item], drawX, y, (byte) 0, 17);
    }

    // ─────────────────────────────────────────
    //  State transitions
    // ─────────────────────────────────────────

    public static final void setState(byte newState) {
        // The previous state is kept only to decide what cursor to save below.
        byte prev = menuState;
        menuState = newState;
        // menuState must already hold the new value, because updateLayout() reads it.
        updateLayout();
        // State 9 is always compact; states 3 and 6 are compact only on a narrow screen.
        compactMode = menuState == 9 ||
                (narrowScreen && (menuState == 6 || menuState == 3));
        if (menuState != 0) {
            // The opening animation starts only when no banner frames remain and the layout is not
            // compact.
            if (GameCanvas.bannerFrames == 0 && !compactMode) GameCanvas.animating = true;
            // Coming from state 8 or 9 saves 0; otherwise the current cursor is kept, before
            // callers of setState() overwrite cursor for the new state.
            savedCursor = prev >= 8 ? (byte) 0 : cursor;
        } else {
            GameCanvas.animating = false;
            GameCanvas.bannerFrames = 0;
        }
        // Entering state 1 also attempts unlock 0 and shows the unlock message when that succeeds.
        if (newState == 1 && GameCanvas.tryUnlock(0))
            GameCanvas.showUnlock();
    }

    public static final void updateLayout() {
        // Rebuilt from zero on each call, so labelOffset never carries over from the previous
        // state.
        labelOffset = 0;
        // number of list items per menu state
        byte[] counts = new byte[]{7, 3, 2, 0, 0, 0, 0, 0, 6, 0, 3, 0};
        // Example: state 2 sums counts[0] and counts[1] into 10, so its two rows use itemNames 3
        // and 4.
        for (byte i = 0; i < menuState; i++) labelOffset += counts[i];
        itemCount = counts[menuState];
        inMenu = menuState > 0 && menuState < 8;
        switch (menuState) {
            case 3 -> {
                subCursor = 0;
                scrollPos = 0;
                // State 3 always reopens on page 0 with the scroll reset.
                open(subCursor);
            }
            case 4 -> {
                GameCanvas.computeProgress();
                subPage = 0;
                scrollPos = 0;
                // The stats page has a fixed 8 rows, while text states take lineCount from their
                // wrapped text in setupItems().
                lineCount = 8;
            }
            case 5 -> {
                scrollPos = 0;
                // State 5 shows the first special text, maxItem + 1, which is 8 with maxItem at 7.
                open(maxItem + 1);
            }
            case 6 -> open(6);
        }
    }

    /**
     * Returns state 0 for any state below 8 and state 1 otherwise. returnCursor is set to match,
     * e.g. state 8 returns to row 1 and state 9 to row 2 of state 1.
     */
    public static final byte parentState() {
        int out = 0;
        if (menuState < 8) {
            returnCursor = savedCursor;
        } else {
            returnCursor = (byte) (menuState - 7);
            out = 1;
        }
        return (byte) out;
    }

    /**
     * Maps the cursor to the state it opens. State 0 gives cursor + 1, except that entry 5 jumps
     * to 7 when more games is not in the menu. State 1 gives cursor + 7, so rows 1 and 2 open 8
     * and 9. Any other state gives 0.
     */
    private byte selectedState() {
        byte rc = 0;
        if (menuState == 0) {
            if (!Options.moreGamesInMenu && cursor == 5) {
                rc = (byte) (cursor + 2);
            } else {
                rc = (byte) (cursor + 1);
            }
        } else if (menuState == 1) {
            rc = (byte) (cursor + 7);
        }
        return rc;
    }

    // ─────────────────────────────────────────
    //  Input handling
    // ─────────────────────────────────────────

    public final void keyPressed(int keyCode) {
        // In scrolling and grid states, the keypad digits 4, 6, 2 and 8 (codes 52, 54, 50 and 56)
        // are turned into the direction codes the switch below handles.
        if ((menuState >= 2 && menuState <= 6) || menuState == 9) {
            if (keyCode == 52) keyCode = -3;
            else if (keyCode == 54) keyCode = -4;
            else if (keyCode == 50) keyCode = -1;
            else if (keyCode == 56) keyCode = -2;
        }
        // The main menu ignores up and down and turns left and right into the up and down codes,
        // so it is browsed sideways.
        if (menuState == 0) {
            if (keyCode == -1 || keyCode == -2) return;
            if (keyCode == -3) keyCode = -1;
            else if (keyCode == -4) keyCode = -2;
        }
        switch (keyCode) {
            case -8:
                handleSoftKey();
                break;
            case -4:
                if (menuState == 2) {
                    // In state 2, left and right both flip the selected toggle; only toggle 0
                    // plays a sound.
                    GameCanvas.toggles[cursor] = !GameCanvas.toggles[cursor];
                    if (cursor == 0) SoundManager.getInstance().play(17);
                    break;
                } else if (menuState == 9) {
                    SoundManager.getInstance().play(16);
                    // The grid stops at cell 11 instead of wrapping.
                    if (cursor < 11) {
                        cursor++;
                        break;
                    }
                    break;
                } else if (menuState == 3) {
                    scrollPos = 0;
                    // Pages wrap from maxItem back to 0, and each page change reloads the text and
                    // resets the scroll.
                    subCursor = subCursor == maxItem ? (byte) 0 : ++subCursor;
                    open(subCursor);
                    break;
                } else {
                    break;
                }
            case -3:
                if (menuState == 2) {
                    GameCanvas.toggles[cursor] = !GameCanvas.toggles[cursor];
                    if (cursor == 0) SoundManager.getInstance().play(17);
                    break;
                } else if (menuState == 9) {
                    SoundManager.getInstance().play(16);
                    if (cursor > 0) {
                        cursor--;
                        break;
                    }
                    break;
                } else if (menuState == 3) {
                    scrollPos = 0;
                    subCursor = subCursor == 0 ? maxItem : --subCursor;
                    open(subCursor);
                    break;
                } else {
                    break;
                }
            case -2:
                if (menuState == 9) {
                    SoundManager.getInstance().play(16);
                    // Down moves a whole row of four, and only from the top two rows, so cells
                    // 8–11 stay put.
                    if (cursor < 8) {
                        cursor += 4;
                        break;
                    }
                    break;
                } else if (menuState == 3 || menuState == 5) {
                    // Scrolling down is allowed only while lines remain below the view, e.g. 20
                    // lines with 8 visible allow scrollPos up to 12.
                    if (scrollPos < lineCount - visibleLines) {
                        scrollPos++;
                        break;
                    }
                    break;
                } else if (menuState == 4) {
                    if (subPage == 0 && scrollPos < lineCount - visibleLines) {
                        scrollPos++;
                        break;
                    }
                    break;
                } else if (menuState == 6) {
                    if (scrollPos < lineCount - visibleLines) {
                        scrollPos++;
                        break;
                    }
                    break;
                } else if (menuState == 7) {
                    if (GameCanvas.hasSave && scrollPos < lineCount - visibleLines) {
                        scrollPos++;
                        break;
                    }
                    break;
                } else if (menuState == 7) break;
                else {
                    // The cursor wraps to 0 at the row count. In state 0 without more games in the
                    // menu, it wraps one entry early, e.g. 5 + 1 = 6 gives 0, so only entries 0–5
                    // are reachable.
                    cursor = (++cursor == (Options.moreGamesInMenu || menuState != 0 ? itemCount : itemCount - 1)) ? (byte) 0 : cursor;
                    pressedDown = true;
                    if (menuState != 6) SoundManager.getInstance().play(16);
                    break;
                }
            case -1:
                if (menuState == 9) {
                    SoundManager.getInstance().play(16);
                    if (cursor > 3) {
                        cursor -= 4;
                        break;
                    }
                    break;
                } else if (menuState == 3 || menuState == 5) {
                    if (scrollPos > 0) {
                        scrollPos--;
                        break;
                    }
                    break;
                } else if (menuState == 4) {
                    if (subPage == 0 && scrollPos > 0) {
                        scrollPos--;
                        break;
                    }
                    break;
                } else if (menuState == 6) {
                    if (scrollPos > 0) {
                        scrollPos--;
                        break;
                    }
                    break;
                } else if (menuState == 7) {
                    if (GameCanvas.hasSave && scrollPos > 0) {
                        scrollPos--;
                        break;
                    }
                    break;
                } else if (menuState == 7) break;
                else {
                    // Up wraps below 0 to the last reachable entry, using the same one-short rule
                    // as moving down.
                    cursor = (byte) (--cursor < 0
                            ? (Options.moreGamesInMenu || menuState != 0 ? itemCount - 1 : (itemCount - 2))
                            : cursor);
                    pressedUp = true;
                    if (menuState != 6) SoundManager.getInstance().play(16);
                    break;
                }
            case 8:
                handleFire();
                break;
        }
    }

    public final void handleFire() {
        switch (menuState) {
            case 0: {
                byte soundId = 17;
                SoundManager.getInstance().play(soundId);
                setState(selectedState());
                // Every state opened from state 0 starts on row 0, except state 7, which starts on
                // 1.
                cursor = (byte)(menuState == 7 ? 1 : 0);
                break;
            }
            case 1: {
                byte soundId2 = 17;
                SoundManager.getInstance().play(soundId2);
                if (cursor == 0) {
                    // Row 0 of state 1 leaves the menu through the level exit instead of opening a
                    // state.
                    GameCanvas.showLoading();
                    GameCanvas.exitLevel();
                } else {
                    setState(selectedState());
                    if (menuState == 9) {
                        // The grid opens on the character currently in use.
                        cursor = (byte) RunnerController.characterId;
                    } else {
                        cursor = 0;
                    }
                }
                break;
            }
            case 2:
                GameCanvas.toggles[cursor] = !GameCanvas.toggles[cursor];
                if (cursor != 0) break;
                SoundManager.getInstance().play(17);
                break;
            case 6:
                GameCanvas.openUrl();
                break;
            case 7:
                // With confirmMoreGames, the first fire without a save sets hasSave and opens the
                // maxItem + 2 text, and a later fire opens the URL unless the exit screen is
                // running.
                if (Options.confirmMoreGames) {
                    if (!GameCanvas.hasSave) {
                        GameCanvas.hasSave = true;
                        scrollPos = 0;
                        open(maxItem + 2);
                        break;
                    } else if (!GameCanvas.exiting) {
                        GameCanvas.openUrl();
                        break;
                    } else break;
                } else if (!GameCanvas.exiting) {
                    GameCanvas.showExitScreen();
                    break;
                } else {
                    if (Options.hasMoreGames) GameCanvas.openUrl();
                    break;
                }
            case 8: {
                byte soundId3 = 17;
                SoundManager.getInstance().play(soundId3);
                if (!GameCanvas.unlocked[cursor]) {
                    GameCanvas.showDialog(56, 1, 7);
                    // Both dialogs set bannerFrames to 10, which also sets the cloud panel height
                    // in drawPanel().
                    GameCanvas.bannerFrames = 10;
                    break;
                } else {
                    GameCanvas.showDialog(57, 0, 10);
                    GameCanvas.bannerFrames = 10;
                    break;
                }
            }
            case 9: {
                // The character change and loadCharacter() run while holding this instance's lock.
                synchronized (this) {
                    if (GameCanvas.unlocked[cursor]) {
                        byte soundId4 = 17;
                        SoundManager.getInstance().play(soundId4);
                        // The character is reloaded only when the selection actually changes.
                        if (RunnerController.characterId != cursor) {
                            RunnerController.characterId = cursor;
                            RunnerController.loadCharacter();
                        }
                        String roleLabel = Strings.get(58);
                        GameCanvas.showDialogWithSuffix(42 + cursor, roleLabel, 1, 5);
                    } else {
                        // A locked cell shows its price from the prices table, e.g. cell 3 passes
                        // "500" along with the "XXX" token.
                        GameCanvas.showDialogFormatted(59, "XXX", Integer.toString(prices[cursor]), 0, 6);
                        GameCanvas.bannerFrames = 0;
                    }
                    break;
                }
            }
        }
    }

    public final void handleSoftKey() {
        // Sound 15 plays for every soft key, whatever the state does next.
        SoundManager.getInstance().play(15);
        switch (menuState) {
            case 0 -> {
                setState((byte) 7);
                // The soft key in state 0 opens state 7 on row 0, while fire from state 0 opens it
                // on row 1.
                cursor = 0;
            }
            case 2 -> {
                // Toggles are stored under "kb_save" before leaving, so only the soft key saves
                // changes made in state 2.
                SaveStore.saveSlot("kb_save");
                setState(parentState());
                cursor = returnCursor;
            }
            case 7 -> {
                // Does nothing while exiting when there is no more-games entry or confirmation is
                // on. Otherwise it ends the exit screen, shows it once a save exists, or returns
                // to the parent state.
                if (!(GameCanvas.exiting && (!Options.hasMoreGames || Options.confirmMoreGames))) {
                    if (Options.hasMoreGames && !Options.confirmMoreGames && GameCanvas.exiting) {
                        GameCanvas.logoFrame = 20;
                        GameCanvas.exitGame();
                        GameCanvas.finishExitScreen();
                    } else if (GameCanvas.hasSave) {
                        GameCanvas.showExitScreen();
                    } else {
                        setState(parentState());
                        cursor = returnCursor;
                    }
                }
            }
            case 9 -> {
                // The swallowed press leaves the grid open and only clears the flag.
                if (skipNextKey) {
                    skipNextKey = false;
                } else {
                    setState(parentState());
                    cursor = returnCursor;
                }
            }
            default -> {
                setState(parentState());
                cursor = returnCursor;
            }
        }
    }

    /* ── Misc helpers ── */

    public static final void open(int index) {
        // Loads and wraps text page index into lines, resetting scrollPos; drawListFrame() and
        // drawList() then draw it.
        setupItems(index);
    }

    /**
     * Resets lines before building new ones, so no old page is left if a lookup fails.
     */
    private static void setupItems(int idx) {
        Object textData = null;
        lines = null;
        listWidth = GameCanvas.viewWidth - GameCanvas.viewWidth / 4;
        String text;
        // Index maxItem + 1 and maxItem + 2 use fixed strings, with the latter having an empty
        // title. Any other index uses the string pair 24 + 2·idx and 25 + 2·idx, e.g. idx 3 gives
        // 30 and 31.
        if (idx == maxItem + 1) {
            title = Strings.get(40);
            text = Strings.get(41);
        } else if (idx == maxItem + 2) {
            title = "";
            text = Strings.get(175);
        } else {
            title = Strings.get(24 + idx * 2);
            String content = Strings.get(25 + idx * 2);
            // With more games in the menu, the "(XX)" and "(YY)" tokens get the more-games name
            // and a text; otherwise "(XX):" and "(YY)" are removed.
            if (Options.moreGamesInMenu) {
                content = Renderer.replaceAll(content, "(XX)", Options.moreGamesName());
                text = Renderer.replaceAll(content, "(YY)", Strings.get(Options.confirmMoreGames ? 178 : 177));
            } else {
                content = Renderer.replaceAll(content, "(XX):", "");
                text = Renderer.replaceAll(content, "(YY)", "");
            }
            // "XXX" gets the more-games name only when confirmMoreGames is off.
            if (!Options.confirmMoreGames) text = Renderer.replaceAll(text, "XXX", Options.moreGamesName());
        }
        lineHeight = Renderer.getFontHeight((byte) 1);
        // Text is wrapped to listWidth in font 1; lineHeight must be set before drawListFrame()
        // divides by it.
        lines = Renderer.wrapText(text, listWidth, (byte) 1);
        scrollPos = 0;
        lineCount = Renderer.countElements(lines);
        System.gc();
    }

    /**
     * fontH2 is the y of the first line and viewH is the height lines may fill. Lines from
     * scrollPos onward are drawn one lineHeight apart until they would pass the bottom.
     */
    public static final void drawList(int cx, int cy, int fontW, int fontH2, int viewH, int fontH1) {
        int row = 0;
        int slotH = 0;
        int y = fontH2 + row;
        Object entry = null;
        // The title's "(X)" token becomes the application name, and the title is drawn 11 pixels
        // above cy.
        Renderer.drawTextLine(Renderer.replaceAll(title, "(X)", GameCanvas.appName), cx, cy - 11, (byte) 1, 17);
        for (int i = 0; i < lineCount; i++) {
            // Example: top 85, viewH 133 and lineHeight 15 allow y up to 203, so eight lines are
            // drawn at 85 through 190.
            if (i >= scrollPos && y <= fontH2 + viewH - lineHeight) {
                String raw = (String) lines.elementAt(i);
                raw = Renderer.replaceAll(raw, "    ", " ");
                // The icon named after "$" is drawn at this line's y, and its tag is then replaced
                // by two spaces to leave room for it.
                String icon = Renderer.drawIconTag(raw, "$", y);
                raw = Renderer.replaceAll(raw, new StringBuffer().append("$").append(icon).toString(), "  ");
                // In body lines, "(X)" becomes the version and "(Y)" the vendor, unlike the title,
                // where "(X)" is the application name.
                raw = Renderer.replaceAll(raw, "(X)", GameCanvas.appVersion);
                raw = Renderer.replaceAll(raw, "(Y)", GameCanvas.appVendor);
                // Lines start 5 pixels left of the centred listWidth column.
                int textLeft = GameCanvas.halfViewWidth - listWidth / 2;
                textLeft -= 5;
                Renderer.drawText(raw, textLeft, y, (byte) 1);
                y += lineHeight;
            }
        }
    }

    public static final void drawListFrame(int cx, int cy, int displayW, int displayH, int unused1, int visualH) {
        int arrowW = GameCanvas.arrowImage.getWidth();
        int arrowH = GameCanvas.arrowImage.getHeight() / 2;
        // Sets visibleLines from the drawn height, which the scroll keys and drawScrollbar() both
        // read.
        visibleLines = visualH / lineHeight;
        // Page arrows 100 pixels either side of centre appear only when the page has a title and
        // the state is not 5.
        if (menuState != 5 && !title.equals("")) {
            Renderer.drawImageClipped(GameCanvas.arrowImage, cx - 100 - arrowW, cy + 2, arrowW, arrowH, 0, 0);
            Renderer.drawImageClipped(GameCanvas.arrowImage, cx + 100, cy + 2, arrowW, arrowH, 0, arrowH);
        }
        int saved = 0;
        if (title.equals("")) {
            drawList(cx, cy, displayW, cy + 10, visualH, scrollPos);
        } else {
            drawList(cx, cy, displayW, displayH, visualH, scrollPos);
        }
        int sbX = GameCanvas.viewWidth - 20;
        drawScrollbar(sbX, displayH, 1, visualH - 15, GameCanvas.palette[GameCanvas.worldIndex]);
    }

    /**
     * Draws a one-pixel track with two-line caps at each end and a 3×3 dot for the position;
     * nothing appears when every line fits.
     */
    public static final void drawScrollbar(int trackX, int trackTopY, int trackW, int trackH, int color) {
        if (lineCount - visibleLines <= 0) return;
        int ix = trackX - 1;
        int topY = trackTopY;
        int dot = 0;
        // Integer division sets the step per line, e.g. trackH 118 with 12 hidden lines gives 9,
        // so scrollPos 5 puts the dot at top + 45.
        int dotY = topY + (trackH / (lineCount - visibleLines)) * scrollPos;
        // At the last position the dot is pinned 3 pixels from the bottom, covering the remainder
        // the integer step leaves.
        if (visibleLines + scrollPos == lineCount) dotY = trackTopY + trackH - 3;
        Renderer.fillRect(trackX, trackTopY, trackW, trackH, color);
        Renderer.fillRect(trackX - 1, trackTopY - 2, trackW + 2, 1, color);
        Renderer.fillRect(trackX, trackTopY - 3, trackW, 1, color);
        Renderer.fillRect(trackX - 1, trackTopY + (trackH - 1) + 2, trackW + 2, 1, color);
        Renderer.fillRect(trackX, trackTopY + (trackH - 1) + 3, trackW, 1, color);
        // The dot is one pixel left of the track so it sits centred on it.
        Renderer.fillRect(ix, dotY, 3, 3, color);
    }
}
