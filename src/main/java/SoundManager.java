/*
 * Plays numbered sounds through one MMAPI Player per slot: allocate creates the slot arrays, load
 * fills a slot with a realized, prefetched clip, and play requests pass through playInternal. That
 * method checks the global sound toggle, drops the request while any slot is started, and starts
 * only a prefetched slot. The manager is a lazily created singleton and listens to every player it
 * loads.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Sound/music playback manager built on MMAPI players, one per slot. */
public final class SoundManager implements PlayerListener {
  public boolean isMusic;                   // True when the last requested id is 8 or less, or 10
  public long lastPlayTime;
  public int currentTrack;
  public static SoundManager instance;
  public boolean soundEnabled;
  public int playerCount;
  public Player[] players;
  public boolean[] playing;

  static {
    long[] lengths = {
      7132L, 11132L, 11008L, 8024L, 9008L, 12408L, 3008L, 5508L
    };
  }

  public static final SoundManager getInstance() {
    if (instance == null) {
      instance = new SoundManager();
    }
    return instance;
  }

  public SoundManager() {
    // Direct construction also replaces the shared instance.
    instance = this;
    playerCount = 0;
  }

  public final void allocate(int count) {
    players = new Player[count];
    playing = new boolean[count];
    for (int i = 0; i < count; i++) {
      players[i] = null;
    }
    playerCount = count;
  }

  // Create a Player for the given slot, auto-detecting WAV vs MID from the file extension.
  // Closes any player previously held in that slot before creating the new one.
  public final void load(int slot, String filename) {
    try {
      Object old = null;
      if (players[slot] != null) {
        players[slot].close();
        players[slot] = null;
      }
      String mimeType;
      // Compares the last three characters, so "hit.wav" gives audio/x-wav and "theme.mid" gives
      // audio/midi.
      if ("wav".endsWith(filename.substring(filename.length() - 3, filename.length()))) {
        mimeType = "audio/x-wav";
      } else {
        mimeType = "audio/midi";
      }
      players[slot] = Manager.createPlayer(this.getClass().getResourceAsStream(filename), mimeType);
      players[slot].realize();
      // Prefetching leaves the player PREFETCHED, the only state playInternal will start.
      players[slot].prefetch();
      VolumeControl volume;
      if ((volume = (VolumeControl) players[slot].getControl("VolumeControl")) != null) {
        volume.setLevel(0x96);
      }
      players[slot].setLoopCount(1);
      players[slot].addPlayerListener(this);
    } catch (Exception ex) {
    }
  }

  public final void play(int id) {
    playLooped(id, 1);
  }

  public final void playLooped(int id, int loopCount) {
    playInternal(id, loopCount);
  }

  private void playInternal(int id, int loopCount) {
    // The toggle is reread on each request; when it is off, every playing slot is stopped instead.
    soundEnabled = GameCanvas.toggles[0];
    if (!soundEnabled) {
      stop();
      return;
    }

    // An id of -1 returns after the toggle check, so it can still stop sound.
    if (id == -1) {
      return;
    }

    isMusic = id <= 8 || id == 10;
    int result = 0;
    // A request arriving while any player is started is dropped, not queued.
    for (int i = 0; i < players.length; i++) {
      if (players[i] != null && (players[i].getState() == Player.STARTED)) {
        return;
      }
    }

    try {
      Player player;
      if ((player = players[id]) != null && (player.getState() == Player.PREFETCHED)) {
        player.setLoopCount(loopCount);
        player.start();
        playing[id] = true;
        currentTrack = id;
      }
    } catch (Exception ex) {
    }
  }

  public final void resume() {
    // Fires once: clearing flashFrames keeps later calls from restarting currentTrack.
    if (GameCanvas.flashFrames == 1 && isMusic && GameCanvas.state != 4) {
      play(currentTrack);
      GameCanvas.flashFrames = 0;
    }
  }

  public final void stop() {
    for (int i = 0; i < playerCount; i++) {
      stopSlot(i);
    }
  }

  public final void stopSlot(int id) {
    try {
      // The flag is cleared before stopping, so it stays cleared even if stop throws.
      if (playing[id]) {
        playing[id] = false;
        if (players[id] != null) {
          players[id].stop();
        }
      }
    } catch (Exception ex2) {
    }
  }

  public final void playerUpdate(Player player, String st, Object obj) {

  }
}
