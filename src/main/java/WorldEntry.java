/** One entry of the world map: its kind, the best progress reached in it (percent) and whether it is completed. */
public final class WorldEntry {
	/**
	 * One of WorldMap's kind codes: 0 is a level, 3 a boss.
	 */
	public int kind;
	public int best;
	public boolean completed;
	public boolean[] flags = new boolean[4];

	public WorldEntry(int kind) {
		this.kind = kind;
	}
}
