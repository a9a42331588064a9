import javax.microedition.lcdui.Image;

/**
 * Main gameplay actor for the platformer.
 *
 * <p>Handles horizontal and vertical movement dispatch, animation selection,
 * jump/death/warp physics, camera scroll clamping, and overlay effects.</p>
 */
public final class RunnerController {

	public static int coins;

	/** Count of type-5 pickups collected this session. */
	public static int levelCoins;

	/** Collectible hit-tracking flags for the current level (indices 0‑4). */
	public static boolean[] hitFlags = new boolean[5];

	/** Active power-up / behaviour state (–1 = none). */
	public static int powerUpType;

	/** Set by command 3; the next hit consumes it instead of hurting. */
	public static boolean shielded;

	/** Number of trailing body segments that reflect recent movement history. */
	public static int comboCount;

	/** Last score computed by {@link #computeScore()}. */
	public static int progress;

	/** Whether the decorative trail ribbon is currently visible. */
	public static boolean trailVisible;

	/** Countdown that drives the trail ribbon's arc animation. */
	public static int trailTimer;

	/** Remaining ticks before the active {@link #powerUpType} expires. */
	public static int powerUpTimer;

	/** Avatar X position relative to the horizontal camera offset. */
	public static int scrollBase;

	/** Current vertical position of the avatar on the active track (world Y). */
	public static int laneY;

	/** Last computed screen-space X coordinate (after camera offset). */
	public static int spriteX;

	/** Last computed screen-space Y coordinate (after camera offset). */
	public static int spriteY;

	/** Terrain slope sampled beneath the avatar (positive = downhill to the right). */
	public static int slope = 0;

	/** Width of the current frame sprite in pixels. */
	public static int frameWidth;

	/** Height of the current frame sprite in pixels. */
	public static int frameHeight;

	/** Precomputed {@link #frameWidth} / 2. */
	public static int halfWidth;

	/** Precomputed {@link #frameHeight} / 2. */
	public static int halfHeight;

	/** Set while the avatar blinks after a hit; cleared after 30 ticks. */
	private static boolean blinking;

	/** Set by {@link #setHidden} and {@link #setBlinking}: hits are ignored. */
	public static boolean invulnerable;

	/** Speed above which the walk animation advances. */
	public static int walkThreshold;

	/** Ticks spent in the blink state. */
	public static int blinkTicks = 0;

	/** Selected character id; indexes the per-character tables and image paths. */
	public static int characterId;

	/** When true the avatar and its effects are not drawn. */
	public static boolean hidden;

	/** Current body animation frame holding pixel dimensions and draw offsets. */
	public static AnimFrame currentFrame;

	/** Body animation sprite sheet loaded from {@code /img/char/<id>/s}. */
	private static SpriteSheet bodyAnim;

	/** Preloaded body frame images extracted from the character's PNG. */
	public static Image[] bodyImages;

	/** Progress through the current body animation sequence. */
	private static int animIndex;

	/** Active body animation row. */
	public static int animState;

	/**
	 * Current frame of the hit burst.
	 */
	private static AnimFrame effectFrame;

	/**
	 * Hit burst animation from /img/effect/c/s.
	 */
	private static SpriteSheet effectAnim;

	/**
	 * Hit burst frame images.
	 */
	private static Image[] effectImages;

	/**
	 * Hit burst frame index, 0-3.
	 */
	private static int effectIndex;

	/**
	 * Current frame of the active state effect.
	 */
	private static AnimFrame currentEffectFrame;

	/** Per-state sprite sheets for runner effects. */
	private static SpriteSheet[] effectAnims;

	/** Per-state image arrays for runner effects. */
	private static Image[][] effectImageGrids;

	/**
	 * Hint image holding two 6x13 cells side by side.
	 */
	private static Image shadowImage;

	/** Current frame index within the active effect animation. */
	private static int effectFrameIndex;

	/** Index into {@code effectAnims} for the currently playing effect (-1 = none). */
	private static int effectState;

	/** Animation frame counts for each runner effect sprite sheet. */
	private static final int[] effectFrameCounts = new int[] { 8, 7, 2 };

	/** Whether the indicator above the avatar should be rendered. */
	public static boolean showHint;

	/** Active locomotion action: -1 = none, 0 = stand/run, 1 = hop-right, 2 = hop-left, 5 = jump. */
	public static int actionType;

	/** Previous frame's {@link #actionType} (used to detect state transitions). */
	public static int prevActionType;

	/** Amount removed from {@link #velocityX} per decay step. */
	private static int decelStep;

	/** Ticks between {@link #velocityX} decay steps. */
	private static int decelInterval;

	/** Speed percentage used to derive {@link #targetSpeed}. */
	public static int speedPercent;

	/** Speed above which the run animation is used. */
	private static int targetSpeed;

	/** Base speed scaled by {@link #speedPercent}. */
	public static int topSpeed = 20;

	/** Countdown reset to 17; below 1 the ending animation starts. */
	public static int energy = 17;

	/** When >0, {@code velocityX} is scaled to this percentage on the next hop. */
	public static int nextSpeedPercent = 0;

	/** When >0, the next jump's {@code velocityY} is scaled to this percentage. */
	public static int pendingJumpPercent = 0;

	/** Per-character bonus added to the jump height parameter. */
	public static final int[] jumpBonus = { 3, 5, 3, 4, 4, 4, 2, 5, 1, 5, 3, 4 };

	/** Per-character bonus added to the agility parameter and the default gravity. */
	public static final int[] agilityBonus = { 3, 1, 2, 5, 3, 4, 5, 4, 3, 2, 3, 4 };

	/** Per-character bonus added to the stamina parameter (the energy drain delay). */
	public static final int[] staminaBonus = { 3, 3, 4, 1, 4, 4, 5, 2, 5, 2, 5, 3 };

	/** Initial upward velocity awarded when a jump is executed. */
	public static int jumpLength;

	/** Gravity subtracted from {@link #velocityY} each airborne tick. */
	public static int hangTicks;

	/** Energy drain interval; also divides a hit's damage into lost energy. */
	public static int drainDelay;

	/** Horizontal velocity added by a left or right hop. */
	public static int lateralKick;

	/** When false, hits are ignored. */
	public static boolean canBeHit = true;

	/** Ticks since the current hop started. */
	public static int turnCounter;

	/** Distinct terrain steepness tiers (1 = gentle, 7 = steepest). */
	public static int swipeLevel;

	/** Sign of the current drift force: -1 = uphill, +1 = downhill. */
	private static int swipeSign = 1;

	/** Avatar X position in world coordinates. */
	public static int currentPosX;

	/** Horizontal velocity in pixels per tick. */
	public static int velocityX;

	/** Vertical velocity in pixels per tick (positive = rising). */
	public static int velocityY;

	/** Computed drift force magnitude for the current frame. */
	private static int swipeStrength;

	/** Ticks since the last action change; also paces half-speed animations. */
	private static int tickCounter;

	/** Jumps made since the last landing. */
	public static int jumpCount;

	/** Ticks left of the banner flash after a bounce. */
	public static int recoilTimer;

	/** When false, the camera no longer follows the avatar. */
	public static boolean isActive;

	/** Current phase of the death animation (0 = alive, 1-9 = dying/fade, >9 = done). */
	public static int deathPhase;

	/** Lane the avatar stands on, or -1 while airborne. */
	public static int grabbedLane;

	/** Landing height, or 65535 while falling over a gap. */
	public static int standY;

	/** Landing height, used to detect falling below it. */
	public static int landingY;

	/** Ground height under the avatar's center. */
	public static int targetPosY;

	/** Index of the currently active track lane (0 = ground, 1 = mid, 10 = ceiling). */
	public static int lane;

	/** Previous frame's track lane, used to detect lane transitions. */
	public static int prevLane;

	/** When true, the lane is re-resolved on the next update. */
	public static boolean restartFlag;

	/** Frames spent falling without ground contact; 5 consecutive frames → death. */
	public static int fallCounter;

	/** Whether the avatar last moved right. */
	public static boolean facingRight;

	/** Per-lane vertical positions of every track segment (ground + mid). */
	public static int[] laneYs = new int[2];

	/** Ground height at the avatar's leading edge. */
	private static int currentTrackY;

	/** Position history ring-buffer — micro trail ghost X coordinates. */
	public static int[] trailX = new int[5];

	/** Micro trail ghost Y coordinates. */
	public static int[] trailY = new int[5];

	/** Queued velocity injection awaiting {@link #tick()}. */
	private static int pendingVx;

	/** Queued vertical velocity injection. */
	private static int pendingVy;

	/** Flag indicating a queued force impulse is waiting to be applied. */
	private static boolean hasPendingVel;

	/** Whether a queued {@link #queueKick} velocity is waiting to be applied. */
	public static boolean hasPendingKick;

	/** Queued horizontal velocity added by {@link #queueKick}. */
	private static int kickVx;

	/** Queued vertical velocity added by {@link #queueKick}. */
	private static int kickVy;

	/**
	 * Queued warp target world X.
	 */
	private static int warpX;

	/**
	 * Queued warp target world Y.
	 */
	private static int warpY;

	/** Flag indicating a queued {@link #teleport} is waiting to be flushed in {@link #tick()}. */
	private static boolean hasWarp;

	/**
	 * Horizontal velocity used while replaying.
	 */
	private static int replayVx;

	/**
	 * Vertical velocity used while replaying; 0 snaps the avatar to the ground.
	 */
	private static int replayVy;

	/** When true, {@link #tick()} bypasses normal input processing for replay mode. */
	public static boolean replaying;

	/** Horizontal velocity applied on the next landing. */
	private static int landingVx = 0;

	/** Flag indicating a {@link #landingVx} velocity is waiting to be applied. */
	private static boolean hasLandingVx;

	/** When true, {@link #hangTicks} holds a value set by {@link #startHang}. */
	public static boolean hangActive;

	/** Flag set by {@link #setJumpLocked}. */
	public static boolean jumpLocked;

	/**
	 * Landing check state inside stepPhysics; 0 on entry, 1 means drop or die, and 2 means land.
	 */
	private static int phase;

	/** Thresholds for horizontal scrolling: avatar occupies the middle 50 % of the viewport. */
	public static final int quarterWidth = GameCanvas.viewWidth / 4;

	/** A tenth of the view height. */
	public static final int tenthHeight = GameCanvas.viewHeight / 10;

	/** Left scroll boundary x-coordinate. */
	public static int leftScrollLimit = GameCanvas.centerX - quarterWidth;

	/** Right scroll boundary x-coordinate. */
	public static int rightScrollLimit = GameCanvas.centerX + quarterWidth;

	/** Top scroll boundary y-coordinate. */
	public static final int topScrollLimit = tenthHeight * 4;

	/** Bottom scroll boundary y-coordinate. */
	public static final int bottomScrollLimit = GameCanvas.viewHeight - tenthHeight * 2;

	/** Half of the bottom scroll limit. */
	public static final int halfScreenHeight = bottomScrollLimit >> 1;

	/** Horizontal camera scroll offset. */
	public static int scrollX;

	/** Vertical camera scroll offset. */
	public static int scrollY;

	/**
	 * X offset added to the body clip rectangle.
	 */
	public static int trailOffsetX;

	/**
	 * Width trimmed from the body clip; 0 draws unclipped.
	 */
	public static int trailStretch;

	/** World X position of the most recent hit burst, or -65535 when none. */
	public static int fxX;

	/** World Y position of the most recent hit burst. */
	public static int fxY;

	/**
	 * Running start index of each effect's images in the packed resource.
	 */
	public static int effectBase = 0;

	/**
	 * Screen Y of the lane 10 surface; 65535 when there is none.
	 */
	public static int ceilingY;

	public static boolean flagX;

	/**
	 * Ceiling grab height, -1 when there is none.
	 */
	public static int grabY;

	/**
	 * grabY as of the last lane resolution.
	 */
	public static int lastGrab;

	/**
	 * Loads the selected character's body animation and frame images.
	 */
	public static final void loadCharacter() {
		bodyAnim = new SpriteSheet();
		bodyAnim.load("/img/char/" + characterId + "/s");
		bodyImages = new Image[16];
		try {
			ResourceLoader r;
			(r = new ResourceLoader("/img/char/" + characterId + "/" + characterId)).keepData = true;
			System.gc();
			// frame 0 is a separate image, the rest come from the packed resource
			bodyImages[0] = GameCanvas.loadImage("/img/char/" + characterId + "/00");
			for (int i = 1; i < 16; i++)
				bodyImages[i] = r.getImage(i - 1);
			System.gc();
		} catch (Exception e) {
			System.out.println(e);
		}
		frameWidth = bodyImages[0].getWidth();
		halfWidth = frameWidth >> 1;
		frameHeight = bodyImages[0].getHeight();
		halfHeight = frameHeight >> 1;
	}

	public static final void loadAssets() {
		loadCharacter();
		effectAnims = new SpriteSheet[3];
		effectImageGrids = new Image[3][];
		effectBase = 0;
		GameCanvas.loader = null;
		try {
			GameCanvas.loader = new ResourceLoader("/img/effect/effectMpng");
			GameCanvas.loader.keepData = true;
			for (int effIdx = 0; effIdx < 3; effIdx++) {
				effectAnims[effIdx] = new SpriteSheet();
				effectAnims[effIdx].load("/img/effect/" + effIdx + "/s");
				effectImageGrids[effIdx] = new Image[effectFrameCounts[effIdx]];
				if (effIdx > 0)
					effectBase += effectFrameCounts[effIdx - 1];
				for (int j = 0; j < effectFrameCounts[effIdx]; j++)
					effectImageGrids[effIdx][j] = GameCanvas.loader.getImage(effectBase + j);
			}
			effectAnim = new SpriteSheet();
			effectAnim.load("/img/effect/c/s");
			effectImages = new Image[6];
			for (int i = 0; i < 6; i++)
				effectImages[i] = GameCanvas.loader.getImage(17 + i);
			shadowImage = GameCanvas.loader.getImage(23);
		} catch (Exception e) {
		}
	}

	/** Releases the loaded character and effect images. */
	public static final void unloadAssets() {
		bodyAnim = null;
		bodyImages = null;
		shadowImage = null;
		effectImages = null;
		effectAnim = null;
		effectImageGrids = null;
		effectAnims = null;
	}

	/**
	 * Configures all hop-related movement parameters at once.
	 *
	 * @param forwardAccel    drag divisor level (maps to {@link #drainDelay})
	 * @param jumpStrengthVal agility level (affects jump, hop kick, deceleration and speed)
	 * @param lateralDrift    jump height bonus (maps to {@link #jumpLength})
	 * @param baseJumpSpeed   extra hop kick (maps to {@link #lateralKick})
	 */
	public static final void configureMovement(int forwardAccel, int jumpStrengthVal, int lateralDrift,
			int baseJumpSpeed) {
		forwardAccel += staminaBonus[characterId];
		jumpStrengthVal += agilityBonus[characterId];
		lateralDrift += jumpBonus[characterId];
		if (GameCanvas.worldIndex == 3 && characterId == 2)
			lateralDrift++;
		// For character 0 with no boosts, drainDelay is 30 + 3 * 10 = 60, or 15 in challenge and
		// boss levels.
		drainDelay = 30 + forwardAccel * 10;
		if (GameCanvas.challengeMode || GameCanvas.isBossLevel)
			drainDelay /= 4;
		hangTicks = defaultHangTicks();
		// For character 0 with no boosts, agility is 3, so jumpLength is 19 + 3 + 6 = 28 and
		// lateralKick is 11.
		jumpLength = 19 + lateralDrift + (jumpStrengthVal << 1);
		lateralKick = 5 + (jumpStrengthVal << 1) + baseJumpSpeed;
		// The agility sum is 1-5 for every call in this class. Other values leave decelInterval
		// and decelStep unchanged, and decayVelocityX needs decelInterval to be nonzero.
		switch (jumpStrengthVal) {
			case 1:
				decelInterval = 2;
				decelStep = 1;
				break;
			case 2:
				decelInterval = 2;
				decelStep = 1;
				break;
			case 3:
				decelInterval = 2;
				decelStep = 1;
				break;
			case 4:
				decelInterval = 1;
				decelStep = 1;
				break;
			case 5:
				decelInterval = 1;
				decelStep = 1;
				break;
		}
		if (GameCanvas.worldIndex == 3) {
			if (characterId == 2) {
				walkThreshold = 2;
			} else {
				walkThreshold = 6;
				decelInterval++;
			}
		} else {
			walkThreshold = 0;
		}
		// Agility 3 gives 100 %, so targetSpeed is 20; agility 5 gives 76 %, so targetSpeed is 15.
		speedPercent = 100 - (jumpStrengthVal - 3) * 12;
		targetSpeed = topSpeed * speedPercent / 100;
	}

	/** Default gravity for the selected character. */
	private static int defaultHangTicks() {
		// Agility bonus 3 gives a gravity of 13 per tick.
		return 7 + agilityBonus[characterId] * 2;
	}

	public static final void startHang(int hangTime) {
		// hangTicks is the gravity step; it stays overridden until endHang or the next
		// resetMotion.
		hangTicks = hangTime;
		hangActive = true;
		setJumpLocked(true);
	}

	public static final void endHang() {
		if (hangActive) {
			hangTicks = defaultHangTicks();
			hangActive = false;
			setJumpLocked(false);
		}
	}

	public static final void setJumpLocked(boolean value) {
		jumpLocked = value;
	}

	private static void triggerDeath() {
		if (deathPhase == 0) {
			deathPhase = 1;
			GameCanvas.worldReturnCode = 0;
			GameCanvas.showBanner = true;
			recoilTimer = 0;
		}
	}

	public static final void resetMotion() {
		currentPosX = 0;
		scrollBase = 1;
		laneY = 0;
		scrollX = 0;
		scrollY = 0;
		velocityX = 0;
		velocityY = 0;
		swipeStrength = 0;
		swipeLevel = 0;
		hasPendingKick = false;
		hasLandingVx = false;
		hasPendingVel = false;
		hasWarp = false;
		replaying = false;
		hangActive = false;
		jumpLocked = false;
		showHint = false;
		hangTicks = defaultHangTicks();
		jumpCount = 0;
		grabbedLane = -1;
		grabY = -1;
		// 65535 with grabY -1 means there is no ceiling.
		ceilingY = 65535;
		restartFlag = false;
		lane = 0;
		isActive = true;
		deathPhase = 0;
		fallCounter = 0;
		fxX = -65535;
		fxY = -65535;
		blinking = false;
		invulnerable = false;
		// State 8 keeps the current action and visibility.
		if (GameCanvas.state != 8) {
			trailVisible = false;
			setActionType(0);
			if (Turret.phase > -1)
				setHidden(true);
			else
				setHidden(false);
		}
		animState = 0;
		animIndex = 0;
		// The looping shield effect survives a motion reset.
		if (effectState != 2)
			setEffectState(-1);
	}

	private static void handleCommand(int val) {
		if (val < 3) {
			powerUpType = val;
			powerUpTimer = 200;
			switch (powerUpType) {
				case 0:
					// Every command recomputes from the per-character bonuses, so boosts replace
					// one another instead of stacking.
					configureMovement(8, 0, 0, 0);
					return;
				case 1:
					configureMovement(0, 0, 0, 8);
					return;
				case 2:
					configureMovement(0, 0, 5, 0);
					return;
				default:
					return;
			}
		} else if (val == 3) {
			shielded = true;
			setEffectState(2);
		}
	}

	/**
	 * Sets the hidden flag and the invulnerable flag, and the banner flag unless it is locked.
	 *
	 * @param value the new state
	 */
	public static final void setHidden(boolean value) {
		hidden = value;
		if (!GameCanvas.battleOver)
			GameCanvas.showBanner = value;
		invulnerable = value;
	}

	public static final void resetCounters() {
		GameCanvas.hudCounter = 0;
		canBeHit = true;
		energy = 17;
	}

	public static final void clearSession() {
		for (int iter = 0; iter < 5; iter++)
			hitFlags[iter] = false;
		// Character 8 starts each session with flag 3 already set.
		if (characterId == 8)
			hitFlags[3] = true;
		Turret.resetShared();
		resetSession();
		if (GameCanvas.state == 9) {
			progress = -1;
			GameCanvas.spawnMarker = -1;
		}
	}

	public static final void resetSession() {
		resetCounters();
		powerUpType = -1;
		powerUpTimer = 0;
		setEffectState(-1);
		shielded = false;
		comboCount = 0;
		levelCoins = 0;
		setHidden(false);
		configureMovement(0, 0, 0, 0);
		if (deathPhase == 0)
			Turret.resetShared();
	}

	public static final void triggerEvent(int type) {
		// Applies to every event type, including ones the switch ignores.
		if (GameCanvas.challengeMode && GameCanvas.challenge > 1)
			GameCanvas.statSpawnCooldown = 30;
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				hitFlags[type] = true;
				if (animState != 5 && deathPhase == 0) {
					GameCanvas.changeEnergy(Coin.energyGains[type]);
					return;
				}
				return;
			case 5:
				// Challenge 0 counts level coins without adding to the global total.
				if (!GameCanvas.challengeMode || GameCanvas.challenge != 0)
					GameCanvas.addCoins(1);
				levelCoins++;
				return;
			case 6:
				if (comboCount < 3)
					comboCount++;
				return;
			case 7:
			case 8:
			case 9:
			case 10:
				handleCommand(type - 7);
				return;
		}
	}

	private static void clampVelocityX() {
		if (velocityX > 30)
			velocityX = 30;
		else if (velocityX < -30)
			velocityX = -30;
	}

	private static void clampVelocityY() {
		// Only the falling speed is capped; rising speed is bounded by the launch values.
		if (velocityY < -60)
			velocityY = -60;
	}

	/**
	 * Sets the blink state and synchronizes the invulnerable flag.
	 *
	 * <p>Resets {@link #blinkTicks} whenever the state changes.</p>
	 *
	 * @param flag the new blink state
	 */
	public static final void setBlinking(boolean flag) {
		if (blinking != flag) {
			// Clearing the blink also clears invulnerability set by setHidden, except during the
			// death animation.
			invulnerable = (blinking = flag);
			if (animState == 5)
				invulnerable = true;
			blinkTicks = 0;
		}
	}

	/**
	 * Hurts the avatar: drains energy by the damage and starts blinking; a pending command 3 is consumed instead.
	 */
	public static final void takeHit(int damage) {
		if (canBeHit) {
			if (shielded) {
				shielded = false;
				setEffectState(-1);
				setBlinking(true);
				return;
			}
			setAnimState(4);
			if (comboCount > 0) {
				// The ribbon uses the slot freed by the decrement below.
				trailVisible = true;
				trailTimer = 40;
				comboCount--;
			}
			int real;
			// The carried remainder is added before dividing, so sub-threshold damage accumulates
			// across hits. With drainDelay 60, carry 10 and damage 130, real is 140: energy drops
			// by 2 and 20 is carried.
			if (GameCanvas.changeEnergy(-((real = damage + GameCanvas.hudCounter) / drainDelay)))
				setBlinking(true);
			// Keeps only the remainder so the next hit continues the count; drainDelay is at least
			// 10 for every configureMovement call in this class, so the division is defined.
			GameCanvas.hudCounter = real % drainDelay;
		}
	}

	/**
	 * Draws the current frame of the active effect at the avatar position.
	 */
	private static void updateEffect() {
		currentEffectFrame = effectAnims[effectState].cells[0][effectFrameIndex];
		Renderer.drawSpriteFrame(effectImageGrids[effectState], spriteX, spriteY, currentEffectFrame, effectFrameIndex);
	}

	public static final void paintFront() {
		if (hidden) {
			return;
		}

		if (effectState > -1) {
			// Effect 1 runs at half speed, effect 2 loops until cleared, and the rest stop after
			// their last frame.
			if (effectFrameIndex < effectAnims[effectState].frameCounts[0] - 1) {
				if (effectState == 1) {
					if (tickCounter % 2 == 0)
						effectFrameIndex++;
				} else
					effectFrameIndex++;
				updateEffect();
			} else if (effectState == 2) {
				effectFrameIndex = 0;
				updateEffect();
			} else {
				if (effectState == 0)
					GameCanvas.showBanner = false;
				setEffectState(-1);
			}
		}
		// The burst plays frames 0-3, then its position returns to the -65535 sentinel.
		if (fxX > 0) {
			effectFrame = effectAnim.cells[0][effectIndex];
			Renderer.drawSpriteFrame(effectImages, fxX - scrollX, fxY - scrollY, effectFrame, effectIndex);
			effectIndex++;
			if (effectIndex > 3) {
				fxY = -65535;
				fxX = -65535;
				effectIndex = 0;
			}
		}

		if (showHint) {
			int off = 0;
			// Once energy is out, the second 6-pixel cell is drawn 3 pixels lower.
			if (energy < 1)
				off = 6;
			Renderer.drawImageClipped(shadowImage, spriteX, spriteY - frameHeight - 13 + (off > 0 ? 3 : 0), 6, 13, off,
					0);
		}
		if (GameCanvas.debugOverlay) {
			Renderer.drawRect(spriteX + currentFrame.offsetX, spriteY + currentFrame.offsetY, currentFrame.width,
					currentFrame.height, 65280);
		}
	}

	public static final void paint() {
		if (hidden) {
			return;
		}

		// blink: skip drawing on some ticks until the blink state runs out
		if (!TextBubble.talking && blinking) {
			// Two of every five ticks are skipped for about 30 ticks; the count pauses while a
			// text bubble is open.
			if (blinkTicks > 30) {
				setBlinking(false);
				setAnimState(0);
			} else if (++blinkTicks % 5 < 2)
				return;
		}

		for (int i = 0; i < comboCount; i++)
			Renderer.drawImage(Coin.images[6][animIndex % 3 + 2], trailX[1 + i] - scrollX, trailY[1 + i] - scrollY, 33);
		if (trailVisible)
			Renderer.drawImage(Coin.images[6][animIndex % 3 + 2], trailX[1 + comboCount] - scrollX,
					trailY[1 + comboCount] - scrollY, 33);
		if (!TextBubble.talking) {
			switch (animState) {
				// Advance the current animation state for next tick.
				case 0:
					if (velocityX > walkThreshold) {
						// Walk frames run forward when moving right above the threshold and
						// backward when moving left.
						animIndex = animIndex < bodyAnim.frameCounts[animState] - 1 ? ++animIndex : 0;
						break;
					}
					if (velocityX < -walkThreshold) {
						animIndex = animIndex > 0 ? --animIndex : bodyAnim.frameCounts[animState] - 1;
						break;
					}
					animIndex = 0;
					break;
				case 5:
					// The death animation advances at half speed and calls triggerDeath once its
					// last frame is reached.
					if (animIndex < bodyAnim.frameCounts[animState] - 1) {
						if (tickCounter % 2 == 0)
							animIndex++;
						break;
					} else {
						triggerDeath();
						break;
					}
				default:
					animIndex = animIndex < bodyAnim.frameCounts[animState] - 1 ? ++animIndex : 0;
					break;
			}
		}

		// Draw current body sprite frame, clipped when the trail stretch is active.
		currentFrame = bodyAnim.cells[animState][animIndex];
		if (trailStretch > 0) {
			Renderer.clipTo(spriteX + currentFrame.offsetX + trailOffsetX, spriteY + currentFrame.offsetY,
					currentFrame.width - trailStretch, currentFrame.height);
			Renderer.drawSpriteFrame(bodyImages, spriteX, spriteY, currentFrame, animIndex);
			Renderer.restoreClip();
		} else
			Renderer.drawSpriteFrame(bodyImages, spriteX, spriteY, currentFrame, animIndex);
	}

	private static void decayVelocityX() {
		// Decays only on every decelInterval-th global tick. With step 1, a velocity of -1 becomes
		// 0 and -5 becomes -4.
		if (GameCanvas.tickCount % decelInterval == 0) {
			if (Math.abs(velocityX) <= decelStep)
				velocityX = 0;
			else if (velocityX > decelStep)
				velocityX -= decelStep;
			else if (velocityX < decelStep)
				velocityX += decelStep;
		}
	}

	public static final void setActionType(int val) {
		if (actionType != val) {
			switch (val) {
				case -1:
					setHidden(true);
					break;
				case 0:
					setAnimState(0);
					setHidden(false);
					break;
				case 1:
				case 2:
					setAnimState(1);
					break;
				case 5:
					setAnimState(2);
					break;
			}
			// prevActionType lets landOn tell whether the landing followed a jump.
			prevActionType = actionType;
			actionType = val;
			tickCounter = 0;
		}
	}

	/**
	 * Sets the avatar's animation state and triggers associated side effects.
	 * State 5 is final and cannot be left.
	 *
	 * @param state animation index (0=idle, 1=run, 2=jump, 3=landing, 4=dash, 5=death).
	 */
	public static final void setAnimState(int state) {
		// State 5 is never left, and setting the same state does not restart its frames.
		if (animState != state && !(animState == 5)) {
			animState = state;
			animIndex = 0;
			if (animState == 4) {
				GameCanvas.showBanner = true;
				setEffectState(0);
			} else if (animState == 5) {
				GameCanvas.showBanner = true;
				invulnerable = true;
				setEffectState(1);
			}
		}
	}

	/**
	 * Sets the current visual effect state and resets its frame index.
	 *
	 * @param state effect index, or -1 for none.
	 */
	public static final void setEffectState(int state) {
		if (effectState != state) {
			effectState = state;
			effectFrameIndex = 0;
		}
	}

	private static void updateMovement() {
		currentPosX = scrollBase + scrollX;
		if (grabbedLane == -1 || lane == 10) {
			slope = 0;
		} else if (currentPosX > halfWidth && currentPosX < GameCanvas.tileCount - halfWidth
				&& laneY == laneYs[lane]) {
			int curve = 1;
			for (int k = 0; k < frameWidth; k++) {
				if (Math.abs(GameCanvas.heightMap[lane][currentPosX - halfWidth + k + 1]
						- GameCanvas.heightMap[lane][currentPosX - halfWidth + k]) > frameHeight) {
					curve = 0;
					break;
				}
			}
			if (curve != 0) {
				// Height difference across the sprite, scaled by 1000 over its width. With
				// frameWidth 40, a left height of 30 and a right height of 20, slope is 250. The
				// value is only recomputed when no column step under the sprite exceeds
				// frameHeight; otherwise slope and swipeSign keep their previous values.
				slope = ((GameCanvas.heightMap[lane][currentPosX - halfWidth]
						- GameCanvas.heightMap[lane][currentPosX + halfWidth]) * 1000) / frameWidth;
				// Zero counts as downhill.
				swipeSign = slope > -1 ? 1 : -1;
			}
		}
		switch (actionType) {
			case 0:
			case 1:
			case 2:
				if (animState == 3)
					setAnimState(0);
				if (grabbedLane == -1) {
					// A queued kick waits until the avatar is airborne during actions 0-2.
					if (hasPendingKick) {
						velocityX += kickVx;
						velocityY += kickVy;
						hasPendingKick = false;
					}
				} else {
					if (lane != 10) {
						int slopeVal;
						// A slope of 250 falls in level 2 with strength 1. The strength takes the
						// sign of the last accepted slope.
						if ((slopeVal = Math.abs(slope)) > 87) {
							if (slopeVal < 176) {
								swipeLevel = 1;
								swipeStrength = 1;
							} else if (slopeVal < 363) {
								swipeLevel = 2;
								swipeStrength = 1;
							} else if (slopeVal < 573) {
								swipeLevel = 3;
								swipeStrength = 1;
							} else if (slopeVal < 839) {
								swipeLevel = 4;
								swipeStrength = 1;
							} else if (slopeVal < 1191) {
								swipeLevel = 5;
								swipeStrength = 2;
							} else if (slopeVal < 1732) {
								swipeLevel = 6;
								swipeStrength = 2;
							} else if (slopeVal < 2747) {
								swipeLevel = 7;
								swipeStrength = 3;
							} else {
								swipeLevel = 7;
								swipeStrength = 4;
							}
							swipeStrength *= swipeSign;
						} else {
							swipeLevel = 0;
							swipeStrength = 0;
						}
						// Levels 1 and 2 push the avatar only once energy is exhausted; level 3
						// and above always push.
						if (swipeLevel < 3) {
							if (energy == 0)
								velocityX += swipeStrength;
						} else
							velocityX += swipeStrength;
					}
					// A hop adds its kick on the first grounded tick, then runs two more ticks and
					// returns to action 0 on the fourth. With action 0 the counter stays at 0, so
					// a pending nextSpeedPercent is applied on the next grounded tick of any
					// action.
					if (turnCounter == 0) {
						if (actionType == 1) {
							velocityX += lateralKick;
							turnCounter++;
						} else if (actionType == 2) {
							velocityX -= lateralKick;
							turnCounter++;
						}
						if (nextSpeedPercent > 0) {
							velocityX = velocityX * nextSpeedPercent / 100;
							nextSpeedPercent = 0;
						}
					} else if (turnCounter > 2) {
						setActionType(0);
						turnCounter = 0;
					} else
						turnCounter++;
					if (actionType == 0 && animState < 4) {
						if (Math.abs(velocityX) > targetSpeed)
							setAnimState(1);
						else if (Math.abs(velocityX) < targetSpeed)
							setAnimState(0);
					}
					decayVelocityX();
				}
				break;
			case 5:
				grabbedLane = -1;
				swipeLevel = 0;
				// This runs on the first two ticks of a jump, resetting velocityY to the launch
				// value each time; on the second tick the action reverts to 0.
				velocityY = jumpLength + (jumpCount > 1 ? (hangTicks >> 2) : 0);
				if (pendingJumpPercent > 0) {
					velocityY = velocityY * pendingJumpPercent / 100;
					pendingJumpPercent = 0;
				}
				if (tickCounter > 0)
					setActionType(0);
				break;
		}
		clampVelocityX();
	}

	/**
	 * Switches the active lane and refreshes the depth samples.
	 */
	public static final void setLane(int tIndex) {
		prevLane = lane;
		lane = tIndex;
		standY = 0;
		updateDepth();
	}

	/**
	 * Shifts the trail history and records the current position.
	 */
	private static void recordTrail() {
		if (Turret.phase > 1) {
			for (int i = 0; i < comboCount; i++) {
				trailX[i] = currentPosX;
				trailY[i] = laneY;
			}
		} else {
			for (int i = 0; i < comboCount; i++) {
				trailX[comboCount - i] = trailX[comboCount - 1 - i];
				trailY[comboCount - i] = trailY[comboCount - 1 - i];
			}
			trailX[0] = currentPosX;
			trailY[0] = laneY;
		}
	}

	private static void updatePosition() {
		recordTrail();
		currentPosX = scrollBase + scrollX + velocityX;
		// At the map edges the velocity is reversed and quartered with an arithmetic shift, which
		// rounds toward negative infinity: 13 becomes -4 and -13 becomes 3.
		if (currentPosX < halfWidth) {
			scrollBase = halfWidth;
			scrollX = 0;
			velocityX = -velocityX >> 2;
			currentPosX = halfWidth;
		} else if (currentPosX + halfWidth > GameCanvas.tileCount - 1) {
			velocityX = -velocityX >> 2;
			scrollX = GameCanvas.tileCount - 1 - GameCanvas.viewWidth;
			scrollBase = GameCanvas.viewWidth - halfWidth;
			currentPosX = scrollBase + scrollX + velocityX;
		}
		updateFacing();
		for (int tIdx = 0; tIdx < 2; tIdx++)
			laneYs[tIdx] = GameCanvas.viewHeight - GameCanvas.heightMap[tIdx][currentPosX];
		updateDepth();
	}

	private static void updateDepth() {
		if (lane == 10) {
			currentTrackY = ceilingY;
			targetPosY = ceilingY;
		} else {
			if (facingRight)
				currentTrackY = GameCanvas.viewHeight - GameCanvas.heightMap[lane][currentPosX + halfWidth];
			else
				currentTrackY = GameCanvas.viewHeight - GameCanvas.heightMap[lane][currentPosX - halfWidth];
			targetPosY = GameCanvas.viewHeight - GameCanvas.heightMap[lane][scrollBase + scrollX];
		}
	}

	private static void chooseLane() {
		// Tries the mid lane, then the ground, then the ceiling; one gravity step of tolerance
		// lets a height just below the surface count as on it.
		if (GameCanvas.heightMap[1][currentPosX] != -32767 && ceilingY > laneYs[1] + hangTicks
				&& laneY <= laneYs[1] + hangTicks) {
			grabY = -1;
			ceilingY = 65535;
			setLane(1);
		} else if (ceilingY > laneYs[0] + hangTicks && laneY <= laneYs[0] + hangTicks) {
			grabY = -1;
			ceilingY = 65535;
			setLane(0);
		} else
			setLane(10);
	}

	/**
	 * Moves the avatar, updates the level entities and resolves the active
	 * track lane from the avatar's vertical position.
	 */
	public static final void updateLane() {
		updatePosition();
		for (int i = 0; i < GameCanvas.entityCount; i++)
			GameCanvas.entities[i].checkPlatform();
		if (restartFlag) {
			if (grabY == -1) {
				// On a restart the mid lane wins only within 5 pixels of its surface.
				if (GameCanvas.heightMap[1][currentPosX] != -32767 && laneY <= laneYs[1] + 5)
					setLane(1);
				else
					setLane(0);
			} else
				chooseLane();
			restartFlag = false;
			return;
		}
		if (lane != 10) {
			if (GameCanvas.heightMap[1][currentPosX] == -32767)
				lane = 0;
			else if (lane == 0 && velocityY == 0 && GameCanvas.heightMap[1][currentPosX] != -32767
					&& laneY < laneYs[1] + 40 && laneY < laneYs[0] - 40)
				lane = 1;
		}
		// Lanes are re-resolved while airborne and not rising faster than one gravity step, or
		// whenever the ceiling grab changed since the last check.
		if ((grabbedLane == -1 && velocityY < hangTicks) || lastGrab != grabY) {
			if (lane == 1) {
				if (GameCanvas.heightMap[1][currentPosX] == -32767) {
					if (grabY != -1 && laneY <= ceilingY + hangTicks)
						setLane(10);
					else
						setLane(0);
				} else if (grabY != -1 && ceilingY <= laneYs[1] && laneY <= ceilingY + hangTicks)
					setLane(10);
				else if (laneY > laneYs[1] + hangTicks + 5)
					setLane(0);
			} else if (lane == 0) {
				if (GameCanvas.heightMap[0][currentPosX] != -32767 && GameCanvas.heightMap[1][currentPosX] != -32767) {
					if (grabY != -1 && ceilingY > laneYs[1] && laneY <= ceilingY + hangTicks)
						setLane(10);
					else if (laneY <= laneYs[1])
						setLane(1);
				} else if (grabY != -1 && laneY <= ceilingY + hangTicks)
					setLane(10);
				else if (GameCanvas.heightMap[1][currentPosX] != -32767 && laneY < laneYs[1] + hangTicks)
					setLane(1);
			} else
				chooseLane();
			if (lastGrab != grabY)
				lastGrab = grabY;
		}
	}

	private static void bounce() {
		// For example, 12 becomes -3 and is then raised to 5 in size, pointing away from the
		// facing direction.
		velocityX = -velocityX >> 2;
		if (Math.abs(velocityX) < 5) {
			if (facingRight)
				velocityX = -5;
			else
				velocityX = 5;
		}
		if (facingRight)
			fxX = scrollX + scrollBase + halfWidth;
		else
			fxX = scrollX + scrollBase - halfWidth;
		fxY = laneY;
		// The banner shows for 4 ticks and is cleared on the fifth.
		recoilTimer = 5;
		// The reversed velocity is applied at once, which also flips the facing direction.
		updatePosition();
		SoundManager.getInstance().play(14);
	}

	private static void landOn() {
		if (deathPhase == 0) {
			if (velocityY != 0) {
				Launcher.pushPower = 0;
				endHang();
			}
			if (lane == 10)
				laneY = ceilingY;
			else
				laneY = laneYs[lane];
			standY = laneY;
			landingY = laneY;
			// Assigned directly, so none of setAnimState's banner or effect changes run.
			if (prevActionType == 5 && jumpCount > 0)
				animState = 3;
			// The queued landing velocity replaces velocityX before the vertical state is cleared.
			consumePending();
			velocityY = 0;
			jumpCount = 0;
			grabbedLane = lane;
			phase = 0;
			fallCounter = 0;
		}
	}

	private static void stepPhysics() {
		updateLane();
		// Gravity applies only while above the lane surface, at either the leading edge or the
		// center, or below the ceiling on lane 10.
		if ((lane < 10 && (laneY < laneYs[lane] || laneY < GameCanvas.viewHeight - GameCanvas.heightMap[lane][scrollX + scrollBase]))
				|| lane == 10 && laneY < ceilingY) {
			grabbedLane = -1;
			velocityY -= hangTicks;
		}
		clampVelocityY();
		// Screen Y grows downward while positive velocityY means rising.
		laneY -= velocityY;
		if (lane == 0) {
			if (GameCanvas.worldIndex == 4) {
				if (GameCanvas.heightMap[lane][currentPosX] == -32767) {
					countFall();
				} else {
					// phase is always 0 here, because it is reset at the end of every call and
					// written only in this method and landOn. Landing from a gap while already
					// below the surface sets phase 1, and dropping below the surface then calls
					// triggerDeath instead of landOn.
					if (standY == 65535) {
						if (phase == 0 && laneY > laneYs[lane])
							phase = 1;
						else {
							phase = 2;
							standY = laneYs[lane];
						}
					} else
						fallCounter = 0;
					if (laneY > laneYs[lane]) {
						if (phase == 1)
							triggerDeath();
						else
							landOn();
					}
				}
			} else {
				// A raised step ahead of the leading edge is resolved one pixel at a time up to
				// the tick's travel. Once the height difference is no more than frameHeight, the
				// avatar steps back one pixel and bounces.
				if (facingRight) {
					if (laneY > currentTrackY && (standY - currentTrackY > frameHeight
							|| targetPosY - currentTrackY > frameHeight)) {
						if (hasObstacleAhead())
							for (int i1 = 0; i1 < velocityX; i1++) {
								if (GameCanvas.heightMap[lane][currentPosX + halfWidth]
										- GameCanvas.heightMap[lane][scrollX + scrollBase + halfWidth] > frameHeight)
									scrollBase++;
								else {
									scrollBase--;
									bounce();
									break;
								}
							}
					}
				} else if (laneY > currentTrackY && (standY - currentTrackY > frameHeight
						|| targetPosY - currentTrackY > frameHeight)) {
					if (hasObstacleAhead())
						for (int i1 = 0; i1 < -velocityX; i1++) {
							if (Math.abs(GameCanvas.heightMap[lane][currentPosX - halfWidth]
									- GameCanvas.heightMap[lane][scrollX + scrollBase - halfWidth]) > frameHeight)
								scrollBase--;
							else {
								scrollBase++;
								bounce();
								break;
							}
						}
				}
				if (GameCanvas.heightMap[0][currentPosX] == -32767)
					countFall();
				else if (laneY >= laneYs[0])
					landOn();
				else
					fallCounter = 0;
			}
		} else if (lane == 1) {
			if (GameCanvas.heightMap[0][currentPosX] == -32767 && GameCanvas.heightMap[1][currentPosX] == -32767)
				lane = 0;
			else if (GameCanvas.heightMap[1][currentPosX] != -32767) {
				// The mid lane surface is more than a sprite height above the last standing height
				// and blocked ahead. If the avatar is already below it, phase 1 drops it to lane 0
				// instead of landing.
				if (standY - laneYs[lane] > frameHeight && hasObstacleAhead())
					if (phase == 0 && laneY > laneYs[1])
						phase = 1;
					else
						phase = 2;
				if (laneY > laneYs[1]) {
					if (phase == 1)
						setLane(0);
					else
						landOn();
				}
			}
		} else if (lane == 10 && laneY >= ceilingY)
			landOn();
		phase = 0;
	}

	private static void countFall() {
		// falling fast below the last landing height over a gap counts toward death
		if (velocityY >= -hangTicks || laneY <= landingY)
			fallCounter = 0;
		else {
			if (++fallCounter > 4)
				triggerDeath();
		}
		// Marks the avatar as over a gap for the landing checks.
		standY = 65535;
	}

	private static boolean hasObstacleAhead() {
		if (facingRight) {
			// Covers the sprite width plus this tick's travel, from the trailing edge forward.
			for (int k = 0; k < frameWidth + velocityX - 1; k++) {
				if (Math.abs(GameCanvas.heightMap[lane][scrollX + scrollBase - halfWidth + k + 1]
						- GameCanvas.heightMap[lane][scrollX + scrollBase - halfWidth + k]) > frameHeight)
					return true;
			}
		} else {
			for (int k = 0; k < frameWidth - velocityX - 1; k++) {
				if (Math.abs(GameCanvas.heightMap[lane][scrollX + scrollBase + halfWidth - k - 1]
						- GameCanvas.heightMap[lane][scrollX + scrollBase + halfWidth - k]) > frameHeight)
					return true;
			}
		}
		return false;
	}

	private static void consumePending() {
		if (hasLandingVx) {
			velocityX = landingVx;
			hasLandingVx = false;
		}
	}

	public static final void teleport(int ncoord, int incoord) {
		recordTrail();
		currentPosX = scrollX + scrollBase;
		velocityX = 0;
		velocityY = 0;
		// currentPosX keeps the pre-jump position until the next update.
		scrollBase = ncoord - scrollX;
		laneY = incoord;
		syncDrawPos();
	}

	public static final void syncDrawPos() {
		spriteX = scrollBase;
		spriteY = laneY - scrollY;
	}

	private static void updateFacing() {
		if (velocityX > 0)
			facingRight = true;
		else if (velocityX < 0)
			facingRight = false;
	}

	/** Stash the exact drift force and vertical launch power. **/
	public static final void queueVelocity(int vx, int vy) {
		// Replaces any earlier queued velocity; it is applied as-is in the next tick.
		pendingVx = vx;
		pendingVy = vy;
		hasPendingVel = true;
	}

	/**
	 * Queues a teleport to be executed in {@link #tick()}.
	 */
	public static final void queueWarp(int ncoord, int incoord) {
		warpX = ncoord;
		warpY = incoord;
		hasWarp = true;
	}

	/**
	 * Queues a horizontal velocity to be applied on the next landing
	 * via {@link #consumePending()}.
	 */
	public static final void queueLandingVx(int vx) {
		// Replaces velocityX outright when the avatar next lands.
		landingVx = vx;
		hasLandingVx = true;
	}

	/**
	 * Queues a horizontal + vertical velocity injection for {@link #tick()}.
	 */
	public static final void queueKick(int ncoord, int incoord) {
		kickVx = ncoord;
		kickVy = incoord;
		hasPendingKick = true;
	}

	/**
	 * Per-tick update of the avatar: ending sequence, death fade, movement,
	 * physics, camera scroll and timers.
	 */
	public static final void tick() {
		if (actionType == -1) {
			return;
		}
		if (Portal.linkedId == -1) {
			// Once the avatar is dying it stops horizontally; the check ahead runs only while it
			// is not yet dying, so the hop and sound play once.
			if (animState == 5) {
				velocityX = 0;
			} else {
				// In the air the hurt animation is shown; the death animation starts only on the
				// ground.
				if (energy < 1) {
					energy = 0;
					if (grabbedLane == -1)
						setAnimState(4);
					else {
						setAnimState(5);
						velocityY += 5;
						SoundManager.getInstance().play(20);
					}
					restartFlag = true;
				}
			}
		}
		if (deathPhase > 0) {
			GameCanvas.changeEnergy(-2);
			if (deathPhase < 10) {
				deathPhase++;
				// Stats are recorded once, 8 ticks after death starts. Challenge 1 converts 12
				// stat points per coin, so 60 points give 5 coins.
				if (deathPhase == 9) {
					if (GameCanvas.challengeMode) {
						if (GameCanvas.levelStats[GameCanvas.challenge] > GameCanvas.levelStatsBase[GameCanvas.challenge]
								|| GameCanvas.levelStatsBase[GameCanvas.challenge] == 0) {
							GameCanvas.hasBestImage = true;
							GameCanvas.levelStatsBase[GameCanvas.challenge] = GameCanvas.levelStats[GameCanvas.challenge];
						} else {
							GameCanvas.hasBestImage = false;
						}
						int val = 1;
						switch (GameCanvas.challenge) {
							case 1:
								val = 12;
								break;
							case 2:
								val = 5;
								break;
							case 3:
								val = 2;
								break;
						}
						levelCoins = GameCanvas.levelStats[GameCanvas.challenge] / val;
					}
					GameCanvas.startTransition();
				}
			} else {
				// After the countdown the avatar stops and the camera no longer follows it.
				velocityX = 0;
				velocityY = 0;
				isActive = false;
			}
		}
		if (Turret.phase > 4) {
			if (Turret.phase == 10 || Turret.phase == 11) {
				// Auto-run to the right at a quarter of the view width per tick, with the avatar
				// kept far above the view.
				velocityX = quarterWidth;
				currentPosX = scrollBase + scrollX + velocityX;
				if (currentPosX < 0) {
					scrollBase = 0;
					scrollX = 0;
					velocityX = -velocityX >> 2;
					currentPosX = 0;
					updateFacing();
				} else if (currentPosX > GameCanvas.tileCount - 1) {
					velocityX = -velocityX >> 2;
					updateFacing();
					scrollX = GameCanvas.tileCount - 1 - GameCanvas.viewWidth;
					scrollBase = GameCanvas.viewWidth;
					currentPosX = scrollBase + scrollX + velocityX;
				}
				laneY = -65535;
				advanceScroll();
				return;
			}
			if (Turret.phase == 15 || Turret.phase == 16) {
				clampVerticalScroll();
				return;
			}
		} else {
			// Only one of queued velocity, warp, replay or normal input runs per tick, in that
			// order. A queued velocity skips updateMovement, so there are no hop, jump or drift
			// forces that tick.
			if (hasPendingVel) {
				velocityX = pendingVx;
				velocityY = pendingVy;
				stepPhysics();
				hasPendingVel = false;
				updateScrollIfActive();
			} else {
				if (hasWarp) {
					recordTrail();
					grabbedLane = -1;
					slope = 0;
					velocityX = 0;
					velocityY = 0;
					scrollBase = warpX - scrollX;
					laneY = warpY;
					// The lane is re-resolved from the new height on the next physics step.
					restartFlag = true;
					currentPosX = scrollBase + scrollX + velocityX;
					hasWarp = false;
					nudgeScroll();
					clampVerticalScroll();
				} else {
					if (replaying) {
						velocityX = replayVx;
						velocityY = replayVy;
						if (replayVy == 0
								&& GameCanvas.heightMap[lane][scrollBase + scrollX + velocityX] != -32767)
							laneY = GameCanvas.viewHeight - GameCanvas.heightMap[lane][scrollBase + scrollX + velocityX];
						updateScrollIfActive();
					} else {
						updateMovement();
						stepPhysics();
						updateScrollIfActive();
						if (energy == 0 && GameCanvas.challengeMode && GameCanvas.challenge == 1
								&& isActive && velocityY < 0) {
							isActive = false;
							triggerDeath();
						}
					}
				}
			}
		}
		updateFacing();
		syncDrawPos();
		if (recoilTimer > 0) {
			if (--recoilTimer == 0)
				GameCanvas.showBanner = false;
			else
				GameCanvas.showBanner = true;
		}
		if (powerUpType > -1) {
			--powerUpTimer;
			// powerUpType is not cleared, so the timer keeps counting below zero; the reset fires
			// only once, at exactly 0.
			if (powerUpTimer == 0)
				configureMovement(0, 0, 0, 0);
		}
		if (trailVisible) {
			trailTimer -= 10;
			// recordTrail writes only indices 0..comboCount, so the detached ribbon slot at 1 +
			// comboCount keeps its own motion. Starting from 40, the ribbon rises 30, 20, 10 and 0
			// pixels, then falls faster each tick, and it is hidden once it passes the bottom of
			// the view.
			trailX[1 + comboCount] += facingRight ? 7 : -7;
			trailY[1 + comboCount] -= trailTimer;
			if (trailY[1 + comboCount] - scrollY > GameCanvas.viewHeight)
				trailVisible = false;
		}
		if (Portal.linkedId > -1)
			setActionType(-1);
		tickCounter++;
	}

	private static void clampScroll() {
		if (scrollX + GameCanvas.viewWidth > GameCanvas.tileCount - 1) {
			// Moves the overshoot from the camera into the on-screen X so the world position is
			// unchanged. With tileCount 1000, viewWidth 240 and scrollX 770, scrollBase gains 10
			// and scrollX becomes 760.
			scrollBase += scrollX - (GameCanvas.tileCount - GameCanvas.viewWidth);
			scrollX = GameCanvas.tileCount - GameCanvas.viewWidth;
		} else if (scrollX < 0)
			scrollX = 0;
	}

	public static final void advanceScroll() {
		// Near the right map edge the camera stops and only the on-screen X moves.
		if (scrollX + velocityX + GameCanvas.viewWidth < GameCanvas.tileCount) {
			if (velocityX > 0) {
				if (scrollBase < leftScrollLimit) {
					scrollBase += velocityX;
					if (scrollBase > leftScrollLimit) {
						scrollX += scrollBase - leftScrollLimit;
						scrollBase = leftScrollLimit;
					}
				} else if (scrollBase > leftScrollLimit) {
					// The avatar is past the left limit while moving right, so the camera moves
					// twice the velocity and the avatar slides back by one velocity. With
					// velocityX 10, scrollBase drops 10 and scrollX rises 20, so the world X still
					// advances by exactly 10.
					scrollBase -= velocityX;
					scrollX += velocityX << 1;
				} else
					scrollX += velocityX;
			} else if (velocityX < 0) {
				if (scrollBase > rightScrollLimit) {
					scrollBase += velocityX;
					if (scrollBase < rightScrollLimit) {
						scrollX += scrollBase - rightScrollLimit;
						scrollBase = rightScrollLimit;
					}
				} else if (scrollBase < rightScrollLimit) {
					scrollBase -= velocityX;
					scrollX += velocityX << 1;
				} else
					scrollX += velocityX;
			}
			if (scrollX < 0) {
				scrollBase += scrollX;
				scrollX = 0;
			}
		} else
			scrollBase += velocityX;
		clampScroll();
	}

	public static final void nudgeScroll() {
		if (scrollBase < leftScrollLimit) {
			// Moves the camera at most 15 pixels per call without changing the world position.
			if (scrollX - 15 > 0) {
				scrollX -= 15;
				scrollBase += 15;
			}
		} else if (scrollBase > rightScrollLimit && scrollX + GameCanvas.viewWidth < GameCanvas.tileCount - 15) {
			scrollX += 15;
			scrollBase -= 15;
		}
		clampScroll();
	}

	public static final void clampVerticalScroll() {
		if (deathPhase == 0) {
			// Keeps the avatar between 4/10 and 8/10 of the view height; with a view 320 high that
			// is Y 128 to 256. The camera is frozen while dying.
			if (laneY - scrollY > bottomScrollLimit)
				scrollY = laneY - bottomScrollLimit;
			else if (laneY - scrollY < topScrollLimit)
				scrollY = laneY - topScrollLimit;
		}
	}

	public static final void updateScrollIfActive() {
		if (isActive) {
			advanceScroll();
			clampVerticalScroll();
		}
	}

	public static final void setScroll(int ncoord, int incoord) {
		isActive = false;
		scrollX = ncoord;
		scrollY = incoord;
	}

	public static final int countHits() {
		int count = 0;
		for (int i = 0; i < hitFlags.length; i++)
			if (hitFlags[i])
				count++;
		return count;
	}

	public static final int computeScore() {
		// comboCount is capped at 3 by triggerEvent and there are 5 hit flags, so the score ranges
		// from 0 to 100. For example, 2 segments and 3 hits give 63.
		progress = comboCount * 15 + countHits() * 11;
		return progress;
	}

}
