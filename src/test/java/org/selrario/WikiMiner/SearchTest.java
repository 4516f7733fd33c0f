/*
 * Runs questions against the small test wiki and compares the results, written as "title count"
 * pairs. It covers the search command, the operators, quoted titles, bracketed categories with
 * their subcategories, redirects, stopwords, syntax error messages, ranged output in text, wiki
 * and HTML form, and the sort setting. Every test loads the wiki first; after the first build that
 * call returns at once. found asks for results 1 to 100.
 */
package org.selrario.WikiMiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class SearchTest {
    @Before public void load() throws IOException { TestWiki.load(); }

    private static String found(String question) throws Exception {
        return TestWiki.found(Main.index.search(question), 1, 100);
    }

    private static String html(SearchResult res, int from, int count) throws IOException {
        StringWriter out = new StringWriter();
        BufferedWriter html = new BufferedWriter(out);
        res.writeHTML(html, from, count, "", false);
        html.close();
        return out.toString();
    }

    @Test public void searchCommandWritesTheResults() throws IOException {
        File out = new File(TestWiki.DIR, "found.txt");
        // The arguments are the question, the format and the output file; each line holds title,
        // count and the page's path under root, separated by tabs.
        Main.main(new String[] {"search", "cat", "txt", out.getPath()});
        String root = Config.getConfig().getRoot();
        assertEquals("Cat\t4\t"+root+"/a/Cat.html\nDog\t1\t"+root+"/a/Dog.html\n",
                     new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void operators() throws Exception {
        // A space requires both words, so only Dog is found; Cat's page has no "dog".
        assertEquals("Dog 3", found("cat dog"));
        assertEquals("Cat 1, Dog 1", found("purrs | sees"));
        // Dog is removed by "-dog", which leaves Cat.
        assertEquals("Cat 5", found("cat -dog"));
        assertEquals("Cat 5, Dog 2", found("(purrs | sees) cat"));
        // purrs excludes Cat and dog excludes Dog, so the output is the empty string.
        assertEquals("", found("cat -(purrs | dog)"));
    }

    @Test public void titlesCategoriesAndRedirects() throws Exception {
        // The quotes match the title "Bird 1" only, not Bird 10 to Bird 19.
        assertEquals("Bird 1 1", found("\"bird 1\""));
        // Felines is a subcategory of Mammals, so Cat is found through it.
        assertEquals("Cat 1, Dog 1, Category:Felines 1", found("[mammals]"));
        assertEquals("Cat 1", found("[felines]"));
        // Kitty's page redirects to Cat, so the question finds Cat; the HTML page then also
        // carries translation 10.
        assertEquals("Cat 1", found("kitty"));
        assertTrue(html(Main.index.search("kitty"), 1, 10).contains(Translation.get(10)));
    }

    @Test public void stopwordsAreNamedAndSkipped() throws Exception {
        SearchResult res = Main.index.search("common purrs");
        assertEquals("Cat 1", TestWiki.found(res, 1, 100));
        // getStopwords names the word that was skipped, so purrs alone decides the result.
        assertEquals("common", res.getStopwords());
        // With common skipped on both sides nothing is left to search for, so the result is empty
        // and not void-free.
        res = Main.index.search("common -common");
        assertEquals(0, res.count());
        assertFalse(res.isNotVoid());
    }

    @Test public void syntaxErrors() throws IOException {
        // Each case pairs a question with the translation number of its expected message: unclosed
        // brackets or quotes give 6, a missing operand or an empty group gives 8, and a blank
        // question gives 9.
        String[][] cases = {{"(cat", "6"}, {"cat)", "6"}, {"\"cat", "6"}, {"[cat", "6"}, {"cat]", "6"},
                            {"cat |", "8"}, {"| cat", "8"}, {"cat -", "8"}, {"()", "8"}, {"\"\"", "8"}, {" ", "9"}};
        for (String[] c : cases) {
            try {
                Main.index.search(c[0]);
                // Not a SyntaxError, so this escapes the catch and names the question that was
                // accepted.
                throw new AssertionError(c[0]);
            } catch (SyntaxError e) {
                assertEquals(c[0], Translation.get(Integer.parseInt(c[1])), e.getMessage());
            }
        }
    }

    @Test public void outputRangesAndSort() throws Exception {
        // Results 11 to 13 of the 60 birds, in path order: Bird 1, Bird 10 ... Bird 19, Bird 2 ...
        SearchResult res = Main.index.search("[birds]");
        // Results 11 to 13 in path order: Bird 19 is the eleventh, after Bird 1 and Bird 10 to
        // Bird 18, followed by Bird 2 and Bird 20.
        assertEquals("Bird 19 1, Bird 2 1, Bird 20 1", TestWiki.found(res, 11, 3));
        StringWriter out = new StringWriter();
        BufferedWriter wiki = new BufferedWriter(out);
        res.writeWikiTxt(wiki, 11, 3);
        wiki.close();
        // The question appears between translations 305 and 306, followed by one bullet link for
        // each result.
        assertEquals(Translation.get(305)+"[birds]"+Translation.get(306)+"\n* [[Bird 19]]\n* [[Bird 2]]\n* [[Bird 20]]\n",
                     out.toString());
        String page = html(res, 11, 3);
        assertTrue(page.contains("(showing 11 to 13)"));
        assertTrue(page.contains("11. <a") && page.contains("13. <a"));
        // Only entries 11 to 13 are numbered.
        assertFalse(page.contains("10. <a") || page.contains("14. <a") || page.contains("Text #"));
        // By count, Dog comes first; by title, Cat.
        assertEquals("Dog 3, Cat 1", found("purrs | sees | dog"));
        // Setting 1 sorts by title; the finally block puts 0 back so the other tests keep count
        // order.
        Config.getConfig().props.setProperty("defaultSort", "1");
        try {
            assertEquals("Cat 1, Dog 3", found("purrs | sees | dog"));
        } finally {
            Config.getConfig().props.setProperty("defaultSort", "0");
        }
    }
}
