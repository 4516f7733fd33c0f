package org.selrario.WikiMiner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings in a temporary folder, and one small wiki built and loaded once for the tests. The
 * browser command copies what it is asked to open into the folder "opened".
 */
final class TestWiki {
    static final File DIR;
    static {
        try {
            DIR = Files.createTempDirectory("wikiminer").toFile();
            File cfg = new File(DIR, "test.cfg");
            Files.copy(Paths.get(Translation.jarAbs("WikiMiner.cfg")), cfg.toPath());
            System.setProperty("wikiminer.config", cfg.getPath());
            Properties props = Config.getConfig().props;
            for (String name : new String[] {"root", "index", "strings", "map"})
                props.setProperty(name, new File(DIR, name).getPath());
            new File(DIR, "opened").mkdir();
            props.setProperty("browser", "cp -t "+new File(DIR, "opened"));
        } catch (IOException e) { throw new ExceptionInInitializerError(e); }
    }

    private static void page(String path, String title, String body) throws IOException {
        File file = new File(DIR, "root/"+path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<html><head><title>"+title+"</title></head><body>"+body+"</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
    }

    private static String category(String name) { return "<a href=\"x.html\" title=\"Category:"+name+"\">"+name+"</a>"; }

    /**
     * Pages in path order: 0 Cat, 1 Dog, 2 Kitty (to Cat), 3-62 Bird 1, Bird 10 ... Bird 9, then
     * the category pages Birds, Felines (in Mammals) and Mammals, and the main page.
     */
    static synchronized void load() throws IOException {
        if (Main.index != null) return;
        page("a/Cat.html", "Cat", "<p>The cat purrs, a cat.</p> cat "+category("Felines"));
        page("a/Dog.html", "Dog", "<p>A dog sees a cat.</p>"+category("Mammals"));
        page("a/Kitty.html", "Kitty", "<meta http-equiv=\"refresh\" content=\"0;url=Cat.html\">");
        for (int i = 1; i <= 60; i++) page("b/Bird"+i+".html", "Bird "+i, "<p>A common bird.</p>"+category("Birds"));
        page("c/Birds.html", "Category:Birds", "");
        page("c/Felines.html", "Category:Felines", category("Mammals"));
        page("c/Mammals.html", "Category:Mammals", "");
        page("index.html", "Main Page", "<p>Welcome.</p>");
        Main.main(new String[] {"build"});
        Main.checkIndexLoaded();
    }

    /**
     * Results as "title count" pairs, written by writeTxt.
     */
    static String found(SearchResult res, int from, int count) throws IOException {
        StringWriter out = new StringWriter();
        BufferedWriter txt = new BufferedWriter(out);
        res.writeTxt(txt, from, count);
        txt.close();
        return out.toString().replaceAll("\t(\\d+)\t[^\n]*\n", " $1, ").replaceAll(", $", "");
    }
}
