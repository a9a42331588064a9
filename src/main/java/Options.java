/** Settings read from the MIDlet's properties (JAD / manifest). */
public final class Options {
    /**
     * Each flag is true only when its property is exactly "true"; a missing property gives false.
     */
    public static boolean moreGamesInMenu;
    public static boolean hasMoreGames;
    public static boolean confirmMoreGames;
    /**
     * Stays empty when the property is absent, and load leaves a previously read value in place.
     */
    private static String url = "";
    private static String name = "";

    /**
     * Must run after SushiMania.midlet is set and before the getters are read.
     */
    public static final void load() {
        moreGamesInMenu = "true".equals(SushiMania.midlet.getAppProperty("More-Games-Menu"));
        hasMoreGames = "true".equals(SushiMania.midlet.getAppProperty("More-Games-Exit"));
        confirmMoreGames = "true".equals(SushiMania.midlet.getAppProperty("More-Games-Confirm"));
        if (SushiMania.midlet.getAppProperty("More-Games-URL") != null) url = SushiMania.midlet.getAppProperty("More-Games-URL");
        if (SushiMania.midlet.getAppProperty("More-Games-Name") != null) name = SushiMania.midlet.getAppProperty("More-Games-Name");
    }

    public static final String moreGamesUrl() { return url; }

    public static final String moreGamesName() { return name; }
}
