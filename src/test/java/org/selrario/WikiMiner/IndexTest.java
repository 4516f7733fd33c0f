/*
 * Builds the test wiki and checks that the index, strings and map files exist, the temporary map
 * is gone, and keyword lists and the summary come back as expected.
 */
package org.selrario.WikiMiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class IndexTest {
    /**
     * Formats a keyword's list as "page:count" pairs separated by spaces, in the order get returns
     * them.
     */
    static String list(KeywordsHashtable table, String word) throws IOException {
        StringBuilder res = new StringBuilder();
        for (Entry e : table.get(word, null)) res.append(e.pageNo).append(':').append(e.cnt).append(' ');
        return res.toString().trim();
    }

    @Test public void buildWritesAnIndexThatLoadsBack() throws IOException {
        TestWiki.load();
        for (String name : new String[] {"index", "strings", "map"}) assertTrue(new File(TestWiki.DIR, name).exists());
        // The temporary list file must not be left after a build.
        assertFalse(new File(TestWiki.DIR, "map.temp").exists());
        assertEquals("1:1 0:4", list(Main.index.table, "cat"));
        // A keyword on many pages comes back from the packed lists, and is a stopword.
        assertEquals(60, Main.index.table.get("common", null).size());
        assertTrue(new String(Files.readAllBytes(Paths.get(Config.getConfig().jarAbs("stopwords.txt")))).contains("\tcommon\t"));
        // The test wiki holds 67 pages.
        assertTrue(Main.index.getSummaryString().startsWith("67 pages"));
    }
}
