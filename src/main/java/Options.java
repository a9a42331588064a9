/** Settings read from the MIDlet's properties (JAD / manifest). */
public final class Options {
    public static boolean hasLayout;
    public static boolean hardMode;
    public static boolean extended;
    private static String url = "";
    private static String name = "";

    public static final void load() {
        hasLayout = "true".equals(SushiMania.midlet.getAppProperty("More-Games-Menu"));
        hardMode = "true".equals(SushiMania.midlet.getAppProperty("More-Games-Exit"));
        extended = "true".equals(SushiMania.midlet.getAppProperty("More-Games-Confirm"));
        if (SushiMania.midlet.getAppProperty("More-Games-URL") != null) url = SushiMania.midlet.getAppProperty("More-Games-URL");
        if (SushiMania.midlet.getAppProperty("More-Games-Name") != null) name = SushiMania.midlet.getAppProperty("More-Games-Name");
    }

    public static final String moreGamesUrl() { return url; }

    public static final String getCurrentValue() { return name; }
}
