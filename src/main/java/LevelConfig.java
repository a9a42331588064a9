/** Level settings read by the objects. */
public final class LevelConfig {
    /** Map columns a walking Monster looks ahead for a wall (map types 15, 16). */
    public static final int wallScanRange = 10;
}
