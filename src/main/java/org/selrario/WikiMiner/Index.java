/*
 * Builds and serves the wiki's search index. build walks the root for .html files, numbers them in
 * sorted relative-path order, pulls each page's title, redirect target, category links, first
 * paragraph and word counts, feeds the counts to a KeywordsHashtable, then writes the index file
 * in a fixed field order that load reads back in the same order. All strings go through the shared
 * StringStorage.s as packed ints. search is a recursive-descent parser over the question: or, and
 * and factor share the fields query, pos and words, so search is synchronized and resets them on
 * each call.
 */
package org.selrario.WikiMiner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The wiki's pages, numbered in path order, and its keyword table. Titles, paths and snippets are
 * StoredString packs; redirects[i] is the page that page i leads to, or -1; pageCategories[i] are
 * the categories of page i and parentCategories[c] the parent categories of category c.
 */
final class Index {
    /**
     * Takes the first title only; DOTALL lets it span lines.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the target URL of a meta refresh, taken relative to the page's own folder.
     */
    private static final Pattern REDIRECT = Pattern.compile(
        "<meta\\s+http-equiv=\"refresh\"\\s+content=\"\\d+;\\s*url=([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the first p element; the [\s>] keeps tags like pre or param from matching.
     */
    private static final Pattern PARAGRAPH = Pattern.compile("<p[\\s>].*?</p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Control chars count as spaces, so a run of them collapses to one space.
     */
    private static final Pattern SPACES = Pattern.compile("[\\s\\x01-\\x1f]+");
    /**
     * Entities are blanked too, so a name like amp inside one is not counted as a word.
     */
    private static final Pattern TAG_OR_ENTITY = Pattern.compile("<[^>]*>|&#?\\w+;");
    /**
     * A keyword is any run of letters or digits; a page is split on everything else.
     */
    private static final Pattern WORD = Pattern.compile("\\p{javaLetterOrDigit}+");
    private static final int SNIPPET_LENGTH = 200;

    /**
     * Indexed by page number; titles, paths and snippets hold StoredString packInt handles.
     */
    private final int[] titles, paths, snippets, redirects;
    /**
     * Indexed by category number, from the order in which build first meets each name.
     */
    private int[] catNames;
    /**
     * Each inner array is ascending, as it comes from a TreeSet.
     */
    int[][] pageCategories, parentCategories;
    int cntCats;
    KeywordsHashtable table;
    /**
     * Filled only by load; build never reads it.
     */
    private final Set<String> stopwords = new HashSet<String>();
    /**
     * Parser state for one search call: the question, the read position, and the words not under
     * '-'.
     */
    private String query;
    private int pos;
    private StringBuilder words;

    /**
     * Category arrays are sized later, once the number of categories is known.
     */
    private Index(int cntTitles) {
        titles = new int[cntTitles]; paths = new int[cntTitles]; snippets = new int[cntTitles];
        redirects = new int[cntTitles]; pageCategories = new int[cntTitles][];
    }

    /**
     * Given a TreeSet, the array comes out ascending.
     */
    private static int[] toArray(Set<Integer> set) {
        return set.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * A new name gets the next free number, and its empty parent set goes at that same index; for
     * example, the first new name gets 0 and parents grows to size 1.
     */
    private static int category(Map<String, Integer> cats, List<Set<Integer>> parents, String name) {
        Integer cat = cats.get(name);
        if (cat != null) return cat;
        cats.put(name, parents.size());
        parents.add(new TreeSet<Integer>());
        return parents.size()-1;
    }

    /**
     * Reads every .html file under the root and writes the strings, map, stopwords and index files.
     */
    static void build() throws IOException {
        final Config config = Config.getConfig();
        KeywordsHashtable.setCutSuffix(config.getCutSuffix());
        final String prefix = config.getCategoryPrefix();
        final Path root = Paths.get(config.getRoot());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Relative paths sorted give the page numbers, so page i is files.get(i).
            files = walk.filter(p -> p.toString().endsWith(".html")).map(root::relativize).sorted().collect(Collectors.toList());
        }
        final int n = files.size();
        System.out.println(String.format(Translation.get(3), n));
        // Maps each relative path to its page number, to resolve redirect targets.
        final Map<Path, Integer> numbers = new HashMap<Path, Integer>();
        for (int i = 0; i < n; i++) numbers.put(files.get(i), i);
        // Page numbers must never be all ones, which ends a packed list.
        final int cntBits = Integer.SIZE-Integer.numberOfLeadingZeros(n);
        // Every StoredString built below writes into this shared storage, which stays open until
        // save is done.
        StringStorage.s = new StringStorage(config.getStrings(), "rw");
        final Index index = new Index(n);
        // cntBits is the bit length of n, so the last page n-1 is below the all-ones value; with
        // 67 pages it is 7 bits, pages 0..66, and 127 ends a list. The lists go to a .temp file
        // during the build.
        index.table = new KeywordsHashtable(config.getTableSize(), n, config.getMap()+".temp", cntBits);
        final Map<String, Integer> cats = new HashMap<String, Integer>();
        final List<Set<Integer>> parents = new ArrayList<Set<Integer>>();
        // The prefix is quoted so any regex characters in it match literally.
        final Pattern catLink = Pattern.compile("title=\""+Pattern.quote(prefix)+"([^\"]+)\"");
        for (int i = 0; i < n; i++) {
            final Path file = files.get(i);
            final String html = new String(Files.readAllBytes(root.resolve(file)), StandardCharsets.UTF_8);
            Matcher m = TITLE.matcher(html);
            // A missing or blank title falls back to the file name.
            String title = m.find() ? m.group(1).trim() : "";
            if (title.isEmpty()) title = file.getFileName().toString();
            index.titles[i] = new StoredString(title).packInt();
            index.paths[i] = new StoredString(file.toString()).packInt();
            m = REDIRECT.matcher(html);
            // The target is resolved against the page's folder and normalized, so "../b.html" from
            // "x/a.html" gives "b.html"; a target that is not one of the pages gives -1.
            index.redirects[i] = m.find() ? numbers.getOrDefault(file.resolveSibling(m.group(1)).normalize(), -1) : -1;
            // The TreeSet drops a category linked twice on one page.
            final Set<Integer> pageCats = new TreeSet<Integer>();
            m = catLink.matcher(html);
            while (m.find()) pageCats.add(category(cats, parents, m.group(1)));
            // A category's own page names its parent categories.
            if (title.startsWith(prefix))
                parents.get(category(cats, parents, title.substring(prefix.length()))).addAll(pageCats);
            index.pageCategories[i] = toArray(pageCats);
            m = PARAGRAPH.matcher(html);
            // Tags become spaces and runs of spaces collapse to one; entities stay as written.
            String snippet = m.find() ? SPACES.matcher(TAG.matcher(m.group()).replaceAll(" ")).replaceAll(" ").trim() : "";
            // A 250-char snippet becomes its first 200 chars plus "...", 203 in all.
            if (snippet.length() > SNIPPET_LENGTH) snippet = snippet.substring(0, SNIPPET_LENGTH)+"...";
            index.snippets[i] = new StoredString(snippet, title).packInt();

            // Told of the page before its words are put, so every put below belongs to page i.
            index.table.nextPage(i);
            // Counts are summed per page first, so each word is put once per page with its total.
            final Map<String, Integer> counts = new HashMap<String, Integer>();
            // The whole page, head included, is scanned once tags and entities are blanked.
            m = WORD.matcher(TAG_OR_ENTITY.matcher(html).replaceAll(" "));
            while (m.find())
                if (KeywordsHashtable.hasLetter(m.group())) counts.merge(m.group(), 1, Integer::sum);
            for (Map.Entry<String, Integer> word : counts.entrySet())
                index.table.put(new StoredString(word.getKey()), i, word.getValue());
        }
        // Counts names met both as links and as category page titles.
        index.cntCats = parents.size();
        index.catNames = new int[index.cntCats];
        index.parentCategories = new int[index.cntCats][];
        // The map's values are the category numbers, so each name lands at its own index.
        for (Map.Entry<String, Integer> cat : cats.entrySet()) {
            index.catNames[cat.getValue()] = new StoredString(cat.getKey()).packInt();
            index.parentCategories[cat.getValue()] = toArray(parents.get(cat.getValue()));
        }
        System.out.println(Translation.get(4));
        // Stopwords are found before the lists are sorted and packed into cntBits-wide page
        // numbers.
        index.table.findStopwords();
        index.table.sortLists(cntBits);
        System.out.println(Translation.get(12));
        // Saved before the string storage is closed, as save still writes the table through it.
        index.save(config.getIndex());
        StringStorage.s.close();
    }

    /**
     * The length comes first, so readArray knows how many ints follow.
     */
    private static void writeArray(DataOutputStream dos, int[] a) throws IOException {
        dos.writeInt(a.length);
        for (int v : a) dos.writeInt(v);
    }

    private static int[] readArray(DataInputStream dis) throws IOException {
        final int[] a = new int[dis.readInt()];
        for (int k = 0; k < a.length; k++) a[k] = dis.readInt();
        return a;
    }

    /**
     * Layout: page count; per page title, path, snippet, redirect and categories; category count;
     * per category name and parents; then the table and the suffices. load must read it in this
     * order.
     */
    private void save(String path) throws IOException {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            dos.writeInt(titles.length);
            for (int i = 0; i < titles.length; i++) {
                dos.writeInt(titles[i]); dos.writeInt(paths[i]); dos.writeInt(snippets[i]); dos.writeInt(redirects[i]);
                writeArray(dos, pageCategories[i]);
            }
            dos.writeInt(cntCats);
            for (int c = 0; c < cntCats; c++) {
                dos.writeInt(catNames[c]);
                writeArray(dos, parentCategories[c]);
            }
            table.save(dos);
            KeywordsHashtable.saveSuffices(dos);
        }
    }

    static Index load() throws IOException {
        final Config config = Config.getConfig();
        KeywordsHashtable.setCutSuffix(config.getCutSuffix());
        // The char order is loaded before any StoredString is used.
        StoredString.loadCharOrder();
        // Opened read-only, as a search only unpacks strings.
        StringStorage.s = new StringStorage(config.getStrings(), "r");
        Index index;
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(config.getIndex())))) {
            index = new Index(dis.readInt());
            for (int i = 0; i < index.titles.length; i++) {
                index.titles[i] = dis.readInt(); index.paths[i] = dis.readInt();
                index.snippets[i] = dis.readInt(); index.redirects[i] = dis.readInt();
                index.pageCategories[i] = readArray(dis);
            }
            index.cntCats = dis.readInt();
            index.catNames = new int[index.cntCats];
            index.parentCategories = new int[index.cntCats][];
            for (int c = 0; c < index.cntCats; c++) {
                index.catNames[c] = dis.readInt();
                index.parentCategories[c] = readArray(dis);
            }
            // Opened on the map file itself, not the .temp file build writes to.
            index.table = new KeywordsHashtable(dis, config.getMap(), true);
            KeywordsHashtable.loadSuffices(dis);
        }
        // Lines of findStopwords: count, word, then its table entry.
        for (String line : Files.readAllLines(Paths.get(config.jarAbs("stopwords.txt")), StandardCharsets.UTF_8))
            index.stopwords.add(line.split("\t")[1]);
        return index;
    }

    final String getSummaryString() {
        // The format gets pages, keywords, pairs and words, in that order.
        return String.format(Translation.get(2), titles.length, table.countKeywords(), table.countPairs(), table.countWords());
    }

    final String getCatName(int cat) { return new StoredString(catNames[cat]).toString(); }

    final SearchEntry getSearchEntry(int i, int cnt, boolean redir, String question, String fullQuestion) {
        return new SearchEntry(new StoredString(titles[i]), new StoredString(paths[i]), new StoredString(snippets[i]),
                               cnt, redir, question);
    }

    /**
     * Words must all be found; '|' between parts: either; '-' before a word or group: must not
     * be found; '( )' groups; "..." words in the title; [...] pages in a category whose name
     * holds the words, or in its subcategories.
     */
    final synchronized SearchResult search(String question) throws SyntaxError, IOException {
        // A blank question is an error before any parsing.
        if (question.trim().isEmpty()) throw new SyntaxError(Translation.get(9));
        // Every call resets the shared parser state.
        query = question; pos = 0; words = new StringBuilder();
        final SearchResult res = or(false);
        // Only a ')' without its '(' stops the parts before the end.
        if (pos < query.length()) throw new SyntaxError(Translation.get(6));
        // The result is named by the words not under '-', in question order.
        final SearchResult out = new SearchResult(words.toString().trim(), question, titles.length);
        out.or(res);
        return out;
    }

    /**
     * '|' binds weaker than juxtaposition, so "a b|c" parses as (a and b) or c.
     */
    private SearchResult or(boolean neg) throws SyntaxError, IOException {
        final SearchResult res = and(neg);
        while (pos < query.length() && query.charAt(pos) == '|') {
            pos++;
            res.or(and(neg));
        }
        return res;
    }

    /**
     * A part that only names stopwords is skipped, its stopwords kept.
     */
    private SearchResult and(boolean neg) throws SyntaxError, IOException {
        // With "the cat" and "the" a stopword, the void part comes first, so cat's part takes its
        // stopwords and becomes the result.
        SearchResult res = null;
        for (SearchResult part; (part = factor(neg)) != null; ) {
            if (res == null || !res.isNotVoid()) {
                if (res != null) part.addStopwords(res.getStopwords());
                res = part;
            } else if (part.isNotVoid()) res.and(part);
            else res.addStopwords(part.getStopwords());
        }
        // An empty part, as in "a||b" or "()", is a syntax error.
        if (res == null) throw new SyntaxError(Translation.get(8));
        return res;
    }

    /**
     * Null at the end of the question or of a part, before '|' or ')'.
     */
    private SearchResult factor(boolean neg) throws SyntaxError, IOException {
        // Chars that are neither letters, digits nor operators are skipped as separators.
        while (pos < query.length() && !Character.isLetterOrDigit(query.charAt(pos))
               && "|-()\"[]".indexOf(query.charAt(pos)) < 0) pos++;
        if (pos >= query.length() || query.charAt(pos) == '|' || query.charAt(pos) == ')') return null;
        final char c = query.charAt(pos++);
        if (c == '-') {
            // neg passes down, so words under '-' are not added to words; "--a" negates twice.
            final SearchResult res = factor(true);
            if (res == null) throw new SyntaxError(Translation.get(8));
            // Only stopwords stay void: their pages are not known.
            if (res.isNotVoid()) res.neg();
            return res;
        }
        if (c == '(') {
            // The inner or returns at the end or at ')', since it consumes each '|' itself.
            final SearchResult res = or(neg);
            if (pos >= query.length()) throw new SyntaxError(Translation.get(6));
            // Steps over the closing ')'.
            pos++;
            return res;
        }
        // A ']' with no '[' before it is an error.
        if (c == ']') throw new SyntaxError(Translation.get(6));
        final SearchResult res = new SearchResult("", query, titles.length);
        if (c == '"' || c == '[') {
            final int end = query.indexOf(c == '"' ? '"' : ']', pos);
            if (end < 0) throw new SyntaxError(Translation.get(6));
            // Lower-cased with spaces collapsed: ' "New  York" ' gives "new york".
            final String text = query.substring(pos, end).trim().replaceAll("\\s+", " ").toLowerCase();
            pos = end+1;
            // Empty quotes or brackets are an error.
            if (text.isEmpty()) throw new SyntaxError(Translation.get(8));
            if (!neg) words.append(' ').append(text);
            if (c == '"') res.addTitle(text, titles);
            else res.addCateg(text);
            return res;
        }
        // The first char was already consumed as c, so the word starts one back.
        final int start = pos-1;
        while (pos < query.length() && Character.isLetterOrDigit(query.charAt(pos))) pos++;
        final String word = query.substring(start, pos);
        if (!neg) words.append(' ').append(word);
        // Stopwords are matched in prepared keyword form; their pages are never looked up.
        if (stopwords.contains(KeywordsHashtable.prepareKeyword(word))) res.addStopwords(word);
        // A hit on a redirect counts for the page it leads to.
        else for (Entry e : table.get(word, titles)) {
            // The page is credited to the redirect target and marked as coming through a redirect.
            if (redirects[e.pageNo] >= 0) res.add(redirects[e.pageNo], e.cnt, true);
            else res.add(e.pageNo, e.cnt, false);
        }
        return res;
    }
}
