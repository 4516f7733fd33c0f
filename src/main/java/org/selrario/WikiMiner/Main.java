package org.selrario.WikiMiner;

import java.io.IOException;

/**
 * No arguments open the window; build, search and stats work from the command line.
 */
public final class Main {
    static Index index;
    /**
     * Loads the index once; a caller that comes while it loads waits for it.
     */
    static synchronized void checkIndexLoaded() throws IOException {
        if (index == null) index = Index.load();
    }
    static BufferedRandomAccessFile checkedOpenRandom(String path, String mode) throws IOException {
        return new BufferedRandomAccessFile(path, mode);
    }
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                WikiWindowAWT.main(args);
                try { checkIndexLoaded(); }
                catch (final IOException e) {
                    // Queued after the window, so the box opens over it.
                    java.awt.EventQueue.invokeLater(() -> new MsgBox(Translation.get(7), Translation.get(1)+e.getMessage(), 1));
                }
            } else if (args[0].equals("build")) Index.build();
            else if (args[0].equals("search") && args.length > 1) {
                checkIndexLoaded();
                SearchResult res = index.search(args[1]);
                if (args.length > 3) res.setOutPath(args[3]);
                res.show(Config.getConfig().getDeleteTemp(), args.length > 2 ? args[2] : "html", 1,
                         Config.getConfig().getMaxLinksOnPage(), false);
            } else if (args[0].equals("stats")) {
                checkIndexLoaded();
                index.table.statDiff();
            } else System.out.println(Translation.get(5));
        } catch (SyntaxError e) {
            System.out.println(Translation.get(275)+": "+e.getMessage());
        } catch (IOException e) {
            System.out.println(Translation.get(7)+": "+e.getMessage());
            System.exit(1);
        }
    }
}
