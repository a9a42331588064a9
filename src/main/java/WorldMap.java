import javax.microedition.lcdui.Image;

/**
 * The world map (GameCanvas state 9): the 35 entries, six to a world. An entry opens when the one before
 * it is completed; choosing an open entry plays its maps, and a boss entry goes on to its boss map.
 */
public final class WorldMap {
	/** 0 while a level or the menu shows, 1 while the map shows. */
	public static int stage;
	public static Image frameImage;
	/** Per entry: 0 level, 1 level with a character to earn at 100 %, 2 bonus level, 3 boss. */
	private static final int[] kinds = { 0, 2, 1, 0, 2, 3, 0, 2, 1, 0, 2, 3, 0, 2, 1, 0, 2, 3, 0, 2, 1, 0, 2, 3,
			0, 2, 1, 0, 2, 3, 0, 2, 1, 0, 3 };
	private static int blink;

	public static final void initData() {
		for (int i = 0; i < kinds.length; i++)
			GameCanvas.worldMap[i] = new WorldEntry(kinds[i]);
	}

	public static final void load() {
		GameCanvas.loadWorldMap();
		GameCanvas.computeProgress();
		frameImage = GameCanvas.menuFrame;
		stage = 1;
	}

	public static final void unload() {
		frameImage = null;
		stage = 0;
	}

	/** Takes the result of the level just left: above 0 when its goal was reached; state 10 when its boss was beaten. */
	public static final void returnFrom(int code) {
		// Either one completes the entry. The code is cleared so it is taken only once, and the
		// save keeps the completion in the record store.
		if (code > 0 || GameCanvas.state == 10)
			GameCanvas.worldMap[GameCanvas.currentLevel].completed = true;
		GameCanvas.worldReturnCode = 0;
		SaveStore.saveSlot("kb_worldmap");
	}

	public static final boolean isOpen(int entry) {
		// Entry 0 is always open. The range is not checked, so callers keep the entry within
		// 0..34.
		return entry == 0 || GameCanvas.worldMap[entry - 1].completed;
	}

	public static final boolean allCompleted() {
		for (int i = 0; i < kinds.length; i++)
			if (!GameCanvas.worldMap[i].completed)
				return false;
		return true;
	}

	/** The maps an entry plays: its own, and for a boss entry its world's boss map after it. */
	public static final int[] maps(int entry) {
		// Entry 5 gives {5, 52} and entry 34 gives {34, 57}: one boss map per world, 52..57.
		return kinds[entry] == 3 ? new int[] { entry, 52 + entry / 6 } : new int[] { entry };
	}

	public static final void keyPressed(int key) {
		int target = GameCanvas.currentLevel;
		switch (key) {
		case -3:
			// Left and right move one entry. Up and down move five, one row of the five-column
			// grid painted below.
			--target;
			break;
		case -4:
			++target;
			break;
		case -1:
			target -= 5;
			break;
		case -2:
			target += 5;
			break;
		case 8:
			SoundManager.getInstance().play(17);
			GameCanvas.showLoading();
			// This plays the entry under the cursor, not a target of the keys above.
			GameCanvas.startLevels(maps(GameCanvas.currentLevel));
			return;
		case -8:
			GameCanvas.setState(4);
			return;
		default:
			return;
		}
		// A move off the grid or onto a closed entry is ignored, and no sound plays.
		if (target >= 0 && target < kinds.length && isOpen(target)) {
			GameCanvas.currentLevel = target;
			SoundManager.getInstance().play(16);
		}
	}

	/** Counts the cursor's blink; an unlock earned in the level just left shows as the map opens. */
	public static final void update() {
		++blink;
		GameCanvas.showUnlock();
	}

	public static final void paint() {
		int world = GameCanvas.currentLevel / 6;
		// There are 5 columns and 7 rows, with a 30 px band on top for the progress text. For
		// example, viewHeight 320 gives rows (320 - 70) / 7 = 35 px.
		int cellWidth = (GameCanvas.viewWidth - 10) / 5;
		int cellHeight = (GameCanvas.viewHeight - 70) / 7;
		Renderer.fillRect(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, GameCanvas.bgColors[world]);
		Renderer.drawTextLine(GameCanvas.progressText, GameCanvas.halfViewWidth, 6, (byte) 3, 17);
		for (int i = 0; i < kinds.length; i++) {
			int x = 5 + i % 5 * cellWidth;
			int y = 30 + i / 5 * cellHeight;
			// A closed entry is grey 0x808080, a completed one takes its world's accent, and any
			// other entry takes the world's tile colour.
			int color = !isOpen(i) ? 8421504 : GameCanvas.worldMap[i].completed ? GameCanvas.accents[i / 6] : GameCanvas.tileColors[i / 6];
			Renderer.fillRect(x + 2, y + 2, cellWidth - 4, cellHeight - 4, color);
			// The cursor frame shows 4 ticks out of every 6, so it blinks.
			if (i == GameCanvas.currentLevel && blink % 6 < 4)
				Renderer.drawFrame(x, y, cellWidth, cellHeight, 2, 16777215);
			String label = kinds[i] == 3 ? "!" : kinds[i] == 2 ? "*" : String.valueOf(i + 1);
			Renderer.drawTextLine(label, x + (cellWidth >> 1), y + 4, (byte) 1, 17);
			// The best is shown only for plain levels (kinds 0 and 1), and only once it is above
			// 0.
			if (kinds[i] <= 1 && GameCanvas.worldMap[i].best > 0)
				Renderer.drawTextLine(GameCanvas.worldMap[i].best + "%", x + (cellWidth >> 1), y + cellHeight - 18, (byte) 3, 17);
		}
		GameCanvas.setStatusLine(Strings.get(0), "", Strings.get(1));
		GameCanvas.instance.paintStatusBar();
	}
}
