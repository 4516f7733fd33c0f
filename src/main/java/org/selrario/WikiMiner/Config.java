/*
 * Holds one lazily created set of settings, read once from the settings file, and hands its values
 * out as trimmed strings, ints, booleans or paths. Most path getters resolve through
 * Translation.jarAbs; front resolves against root instead. setXY changes the position in memory
 * and then rewrites the whole set to the same file.
 */
package org.selrario.WikiMiner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings from the file named by the system property wikiminer.config, else WikiMiner.cfg in the
 * program folder. Relative paths resolve against the program folder.
 */
final class Config {
    /**
     * Created by the first getConfig call and shared by every later caller.
     */
    private static Config config;
    private final String path;
    /**
     * Package-visible and changed by setXY, so a later store writes any key set here too.
     */
    final Properties props = new Properties();
    /**
     * Used to end each line the result writers produce.
     */
    public final String lineSep = System.getProperty("line.separator");
    private Config(String path) throws IOException {
        this.path = path;
        // Read once, so later edits to the file are not seen while the program runs.
        try (InputStream in = new FileInputStream(path)) { props.load(in); }
    }
    /**
     * A settings file that can't be read ends the program.
     */
    static synchronized Config getConfig() {
        if (config == null) {
            try {
                // The system property, when set, is used as given; only the fallback name is
                // resolved against the program folder.
                config = new Config(System.getProperty("wikiminer.config", Translation.jarAbs("WikiMiner.cfg")));
            } catch (IOException e) { System.err.println(e); System.exit(1); }
        }
        return config;
    }
    final String jarAbs(String filename) { return Translation.jarAbs(filename); }
    /**
     * A missing key reads as an empty string, and surrounding spaces are dropped.
     */
    private String get(String key) { return props.getProperty(key, "").trim(); }
    private int getInt(String key) { return Integer.parseInt(get(key)); }
    private boolean getBool(String key) { return Boolean.parseBoolean(get(key)); }
    final String getRoot() { return jarAbs(get("root")); }
    /**
     * Unlike the other paths, front is resolved against root, not the program folder.
     */
    final String getFront() { return new File(getRoot(), get("front")).getPath(); }
    final String getHelp() { return jarAbs(get("help")); }
    final String getMap() { return jarAbs(get("map")); }
    final String getIndex() { return jarAbs(get("index")); }
    final String getStrings() { return jarAbs(get("strings")); }
    final String getCharOrder() { return jarAbs(get("charOrder")); }
    /**
     * Canonical form may touch the file system, hence the IOException.
     */
    final String getIcon() throws IOException { return new File(jarAbs(get("icon"))).getCanonicalPath(); }
    /**
     * Logo, css, browser, www and categoryPrefix come back as written, not as paths.
     */
    final String getLogo() { return get("logo"); }
    final String getCSS() { return get("css"); }
    final String getBrowser() { return get("browser"); }
    final String getWWW() { return get("www"); }
    final String getCategoryPrefix() { return get("categoryPrefix"); }
    /**
     * A missing or non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    final int getTableSize() { return getInt("tableSize"); }
    final int getMaxLinksOnPage() { return getInt("maxLinksOnPage"); }
    final int getDefaultSort() { return getInt("defaultSort"); }
    final int getX() { return getInt("x"); }
    final int getY() { return getInt("y"); }
    final boolean getAlwaysOnTop() { return getBool("alwaysOnTop"); }
    /**
     * Boolean.parseBoolean gives true only for "true" in any case; anything else, or a missing
     * key, gives false.
     */
    final boolean getDeleteTemp() { return getBool("deleteTemp"); }
    final boolean getVerbose() { return getBool("verbose"); }
    final boolean getWWWLinks() { return getBool("wwwLinks"); }
    final boolean getCheckDVD() { return getBool("checkDVD"); }
    final boolean getCutSuffix() { return getBool("cutSuffix"); }
    /**
     * Writes the settings file back, so the window opens here next time.
     */
    final synchronized void setXY(int x, int y) {
        // Both values change in memory first, so getX and getY see them even if the write fails.
        props.setProperty("x", Integer.toString(x));
        props.setProperty("y", Integer.toString(y));
        // Properties.store writes every key, so the file is replaced, and comments in it are not
        // kept.
        try (OutputStream out = new FileOutputStream(path)) {
            props.store(out, null);
        } catch (IOException e) { e.printStackTrace(); }
    }
}
