/*
 * Tests a keyword table that maps each word to counts per page. It covers an index build that
 * fails because the table is too small, count lists that must come back unchanged after packing,
 * saving and loading, and a table whose last slot is used. Before each test the wiki is built
 * once. The shared string storage and the "strings" and "map" settings are then pointed at their
 * own files in the test folder. After each test they are set back to the wiki's files, so later
 * tests see the built wiki again.
 */
package org.selrario.WikiMiner;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KeywordsHashtableTest {
    // The wiki is built first; these tests keep their strings and lists apart from it.
    private StringStorage strings;
    @Before public void ownFiles() throws IOException {
        TestWiki.load();
        // Keeps the wiki's storage so wikiFiles can restore it; without this, later tests would
        // read strings from table.str.
        strings = StringStorage.s;
        StringStorage.s = new StringStorage(new File(TestWiki.DIR, "table.str").getPath(), "rw");
        Config.getConfig().props.setProperty("strings", new File(TestWiki.DIR, "table.str").getPath());
        Config.getConfig().props.setProperty("map", new File(TestWiki.DIR, "table.map").getPath());
    }
    @After public void wikiFiles() {
        StringStorage.s = strings;
        Config.getConfig().props.setProperty("strings", new File(TestWiki.DIR, "strings").getPath());
        Config.getConfig().props.setProperty("map", new File(TestWiki.DIR, "map").getPath());
    }

    @Test public void tooSmallTableEndsWithItsMessage() throws IOException {
        String size = Config.getConfig().props.getProperty("tableSize");
        // With a table size of 10 the build must fail with an IOException carrying the message of
        // translation 17.
        Config.getConfig().props.setProperty("tableSize", "10");
        try {
            Index.build();
            // Reaching this line means the build succeeded; an AssertionError is not an
            // IOException, so the catch below does not swallow it.
            throw new AssertionError("built");
        } catch (IOException e) {
            assertEquals(Translation.get(17), e.getMessage());
        } finally {
            // Restored in finally so later builds use the configured size even when an assertion
            // fails.
            Config.getConfig().props.setProperty("tableSize", size);
        }
    }

    /**
     * Packs the lists, saves the table with an int after it and loads both back.
     */
    private static KeywordsHashtable packAndLoad(KeywordsHashtable table, int cntBits) throws IOException {
        table.sortLists(cntBits);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        table.save(dos);
        // The int written after the table shows whether loading reads exactly the bytes save
        // wrote; reading too many or too few would make readInt return something other than 12345.
        dos.writeInt(12345);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        KeywordsHashtable loaded = new KeywordsHashtable(dis, Config.getConfig().getMap(), true);
        assertEquals(12345, dis.readInt());
        return loaded;
    }

    @Test public void countsSurvivePacking() throws IOException {
        KeywordsHashtable table = new KeywordsHashtable(101, 4, Config.getConfig().getMap()+".temp", 3);
        // Page 2 puts b twice with 255 and page 0 puts b with 200 and 55, so the counts for those
        // pages are summed.
        int[][] puts = {{0, 1, 200, 55}, {1, 4, 300}, {2, 5, 255, 255}, {3, 255}}; //page, count of a, counts of b
        for (int[] put : puts) {
            table.nextPage(put[0]);
            table.put(new StoredString("a"), put[0], put[1]);
            for (int k = 2; k < put.length; k++) table.put(new StoredString("b"), put[0], put[k]);
        }
        // Lists run from the newest page down: a has all four pages, while b has 2:510 (255+255),
        // 1:300 and 0:255 (200+55), and page 3 has no b.
        String expected = "3:255 2:5 1:4 0:1 / 2:510 1:300 0:255";
        assertEquals(expected, IndexTest.list(table, "a")+" / "+IndexTest.list(table, "b"));
        KeywordsHashtable loaded = packAndLoad(table, 3);
        assertEquals(expected, IndexTest.list(loaded, "a")+" / "+IndexTest.list(loaded, "b"));
    }

    @Test public void tableLoadsBackWithItsLastSlotOrLongEmptyRuns() throws IOException {
        // Seven slots are almost full with two keywords, while 600 slots leave long runs of empty
        // slots around them.
        for (int size : new int[] {7, 600}) {
            KeywordsHashtable table = new KeywordsHashtable(size, 1, Config.getConfig().getMap()+".temp", 1);
            table.nextPage(0);
            String last = "w";
            while (Math.abs(KeywordsHashtable.prepareKeyword(last).hashCode() % size) != size-1) last += "w";
            table.put(new StoredString(last), 0, 3);
            table.put(new StoredString("cat"), 0, 2);
            KeywordsHashtable loaded = packAndLoad(table, 1);
            // Both keywords must be found after loading, with their counts.
            assertEquals("0:3", IndexTest.list(loaded, last));
            assertEquals("0:2", IndexTest.list(loaded, "cat"));
        }
    }
}
