/*
 * Keeps a score for each of cntTitles page titles for one query, with a parallel redirect flag per
 * title and a comma-separated list of dropped stopwords. Scores are raised by add, by whole-word
 * matches against stored titles (addTitle) and by membership in matching categories or their
 * descendants (addCateg), and are combined with and, or and neg. For output, each title with a
 * positive score becomes a SearchEntry through Main.index. The entries are sorted by the
 * configured default sort and a 1-based slice of them is written as plain text, wiki text or HTML.
 * show picks the target file, writes it, and opens HTML output through openURL.
 */
package org.selrario.WikiMiner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

public final class SearchResult
{

    /**
     * Both are passed to every SearchEntry built in getEntries; fullQuestion is also the heading
     * of the wiki and HTML output.
     */
    private String question, fullQuestion;
    private String outPath = null;
    private String stopwords;
    /**
     * subset[i] is the score of title i, and any value above zero counts as a hit; add, and and or
     * cap it at Short.MAX_VALUE.
     */
    private short []subset;
    /**
     * Flags here are only ever set to true; no method of this class clears them, not even neg.
     */
    private boolean []redirs;
    private int cntTitles;

    /**
     * t fixes the length of both arrays, so every title number used later must lie in 0..t-1.
     */
    public SearchResult(final String q, final String full, final int t)
    {
        question = q;
        fullQuestion = full;
        cntTitles = t;
        subset = new short[cntTitles];
        redirs = new boolean[cntTitles];
        for (int i=0; i<cntTitles; i++)
        {
            subset[i] = 0;
            redirs[i] = false;
        }
        stopwords = "";
    }

    public final void add(final int title, final int add, final boolean redir)
    {
        int cnt = subset[title] + add;
        // Clamp at Short.MAX_VALUE (32767) so the short never wraps negative. For example,
        // 32760 + 10 is stored as 32767.
        subset[title] = cnt < Short.MAX_VALUE ? (short)cnt : Short.MAX_VALUE;
        if (redir) redirs[title] = true;
    }

    /**
     * indices needs at least cntTitles packed StoredString positions. Only the title is
     * lowercased, so substring must already be lowercase to match. Padding both sides with a space
     * limits matches to whole words: "cat" is found in " the cat sat " but not in " category ".
     */
    public final void addTitle(final String substring, final int []indices)
    {
        final String paddedSubstring = " "+substring+" ";
        for (int i=0; i<cntTitles; i++)
        {
            // Each title is read back through StoredString, which may hit the StringStorage cache
            // or seek in its file.
            final String paddedTitle = " "+new StoredString(indices[i]).toString().toLowerCase()+" ";
            if (paddedTitle.indexOf(paddedSubstring) >= 0)
                add(i, 1, false);
        }
    }

    /**
     * Depth-first walk from cat through every category whose parentCategories row lists it.
     * alreadyAdded gathers the result and stops cycles.
     */
    private final void addSubcategories(final int cat, final Vector<Integer> alreadyAdded)
    {
        // This linear scan of the visited list is the cycle guard, so each call costs time in
        // proportion to the number of categories seen so far.
        for (int i=0; i<alreadyAdded.size(); i++)
            if (cat == alreadyAdded.elementAt(i)) return;
        if (Config.getConfig().getVerbose())
            System.out.println(Main.index.getCatName(cat));
        alreadyAdded.addElement(cat);

        // Children are found by scanning the parent list of every category, so each visited
        // category costs one full pass over cntCats.
        for (int sub=0; sub<Main.index.cntCats; sub++)
        {
            int []parents = Main.index.parentCategories[sub];
            for (int i=0; i<parents.length; i++)
                if (cat == parents[i])
                    addSubcategories(sub, alreadyAdded);
        }
    }

    /**
     * Works in two passes. The first gathers every category whose padded lowercase name contains
     * the padded substring, plus all their descendants. The second gives 1 point to each page that
     * has any category in that set.
     */
    public final void addCateg(final String substring)
    {
        Vector<Integer> added = new Vector<Integer>();
        final String scat = " "+substring+" ";
        for (int cat=0; cat<Main.index.cntCats; cat++)
        {
            final String catlower = " "+Main.index.getCatName(cat).toLowerCase()+" ";
            if (catlower.indexOf(scat) >= 0)
                addSubcategories(cat, added);
        }
        final int cntAdded = added.size();
        for (int i=0; i<cntTitles; i++)
        {
            int []cats = Main.index.pageCategories[i];
            boolean quit = false;
            for (int a=0; a<cats.length; a++)
            {
                int cat = cats[a];
                for (int added_i=0; added_i<cntAdded; added_i++)
                    if (cat == added.elementAt(added_i).intValue()) quit = true;
            }
            // A page gains at most 1 here, however many of its categories are in the set.
            if (quit)
                add(i, 1, false);
        }
    }

    public final String getStopwords()
    {
        return stopwords;
    }

    /**
     * Tokens are split on commas and spaces. The duplicate test wraps the list as " the, a," and
     * looks for " word,", so "a" is skipped when present, while "cat" is not mistaken for the end
     * of "bobcat".
     */
    public final void addStopwords(final String words)
    {
        StringTokenizer st = new StringTokenizer(words, ", ");
        while (st.hasMoreTokens())
        {
            String word = st.nextToken();
            if (!word.equals("") && (" "+stopwords+",").indexOf(" "+word+",") < 0)
            {
                // The ", " separator keeps the " word," pattern valid for later duplicate checks.
                if (!stopwords.equals(""))
                    stopwords += ", ";
                stopwords += word.trim();
            }
        }
    }

    /**
     * Scores are lost: any positive score becomes 0, and zero or below becomes 1.
     */
    public final void neg()
    {
        for (int i=0; i<cntTitles; i++)
            subset[i] = (subset[i] > 0) ? (short)0 : (short)1;
    }

    public final void setOutPath(final String path)
    {
        outPath = path;
    }

    /**
     * Returns false only when no title has a positive score and at least one stopword was
     * recorded.
     */
    public final boolean isNotVoid()
    {
        return count()!=0 || stopwords.equals("");
    }

    public final void and(final SearchResult another)
    {
        for (int i=0; i<cntTitles; i++)
        {
            // Intersection: both scores must be positive, and they are then summed, e.g. 3 and 2
            // give 5, while 3 and 0 give 0.
            int cnt = (subset[i]>0 && (another.subset[i]>0)) ? subset[i]+another.subset[i] : 0;
            subset[i] = (cnt < Short.MAX_VALUE) ? (short)cnt : Short.MAX_VALUE;
            // Redirect flags are copied even where the intersection leaves a score of 0.
            if (another.redirs[i]) redirs[i] = true;
        }
        addStopwords(another.stopwords);
    }

    public final void or(final SearchResult another)
    {
        for (int i=0; i<cntTitles; i++)
        {
            // Union: the scores are summed unless both are zero or below, e.g. 3 and 0 give 3, and
            // 0 and 0 give 0.
            int cnt = (subset[i]<=0 && another.subset[i]<=0) ? 0 : subset[i]+another.subset[i];
            subset[i] = (cnt < Short.MAX_VALUE) ? (short)cnt : Short.MAX_VALUE;
            if (another.redirs[i]) redirs[i] = true;
        }
        addStopwords(another.stopwords);
    }

    public final int count()
    {
        int cnt = 0;
        for (int i=0; i<cntTitles; i++)
            if (subset[i]>0) cnt++;
        return cnt;
    }

    /**
     * Entries come out in title-number order; callers sort them.
     */
    private final Vector<SearchEntry> getEntries()
    {
        Vector<SearchEntry> entries = new Vector<SearchEntry>();

        for (int i=0; i<cntTitles; i++)
            if (subset[i] > 0)
                entries.addElement(Main.index.getSearchEntry(i, subset[i], redirs[i], question, fullQuestion));

        return entries;
    }

    private final void sort(final int type, final Vector<SearchEntry> entries)
    {
        // sortType is a static field, so the order chosen here stays set on SearchEntry for later
        // sorts too.
        SearchEntry.sortType = type;
        Collections.sort(entries);
    }

    public final void writeWikiTxt(final BufferedWriter txt, final int from, final int count) throws IOException
    {
        // from and count are 1-based and raised to at least 1. endent is one past the last entry:
        // from 11, count 10 gives endent 21, and the loop runs over 0-based indices 10..19, i.e.
        // entries 11 to 20.
        int startent = from>=1 ? from : 1;
        int maxcnt = count>=1 ? count : 1;
        int endent = startent+maxcnt;

        Vector<SearchEntry> entries = getEntries();
        sort(Config.getConfig().getDefaultSort(), entries);

        {
          // A single header line: fullQuestion between translated texts 305 and 306, ended by the
          // configured line separator.
          txt.write(Translation.get(305)+fullQuestion+
              Translation.get(306)+
              Config.getConfig().lineSep);
        }

        {
            int cnt = entries.size();
            // Stops at the list size, so a range past the end writes fewer entries or none.
            for (int i=startent-1; i<cnt && i<endent-1; i++)
            {
                entries.elementAt(i).writeWikiTxt(txt);
            }
        }
    }

    /**
     * Uses the same range arithmetic as writeWikiTxt but writes no header line.
     */
    public final void writeTxt(final BufferedWriter txt, final int from, final int count) throws IOException
    {
        int startent = from>=1 ? from : 1;
        int maxcnt = count>=1 ? count : 1;
        int endent = startent+maxcnt;

        Vector<SearchEntry> entries = getEntries();
        sort(Config.getConfig().getDefaultSort(), entries);


        {
            int cnt = entries.size();
            for (int i=startent-1; i<cnt && i<endent-1; i++)
            {
                entries.elementAt(i).writeTxt(txt);
            }
        }
    }

    /**
     * start and end are 1-based, and numVal is the 0-based index of the last entry shown.
     */
    private final void writeFoundText(final BufferedWriter html, final int cnt, final int start, final int end,
                                int numVal)  throws IOException
    {
        if (cnt>0)
        {
            html.write(Translation.get(79)+cnt);
            html.write(Translation.get(80));


            html.write(" ");
            // Picks one of three count word forms. Text 81 is for exactly 1, text 83 is for last
            // digit 2 to 4 outside 12 to 14, and text 82 covers every other count. For example, 22
            // gives 83, while 12, 21 and 25 give 82.
            html.write(cnt==1 ? Translation.get(81) :
                      ((cnt%100>=11 && cnt%100<=19) || cnt%10<2 || cnt%10>4) ? Translation.get(82) :
                      Translation.get(83));


            // No range is printed when the page starts at 1 and reaches past the last result.
            if (start==1 && end>=cnt)
            {
            }
            else
            {
                // The printed range is start to numVal+1, e.g. start 11 and numVal 19 print 11 and
                // 20.
                if (numVal>=start)
                {
                    html.write(" ");
                    html.write(Translation.get(84)+start);
                    html.write(Translation.get(85)+(numVal+1));
                    html.write(Translation.get(86));
                }
            }
        html.write(Translation.get(87));
        }
        else
        {
            html.write(Translation.get(88));
        }
    }

    /**
     * Escapes the five characters that are special in HTML text and attributes; null becomes "".
     */
    private static String escapeHtml(final String s)
    {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i=0; i<s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the path to open. When needToOpen holds and exactly one entry has getInTitle() of 2
     * or more, it returns that entry's path and writes nothing. Otherwise it writes the full page
     * and returns the given path.
     */
    public final String writeHTML(final BufferedWriter html, final int from, final int count, String path, boolean needToOpen) throws IOException
    {
        int startent = from>=1 ? from : 1;
        int maxcnt = count>=1 ? count : 1;
        // Unlike the text writers, endent here is the last 1-based entry included: from 11, count
        // 10 gives 20.
        int endent = startent-1+maxcnt;

        Vector<SearchEntry> entries = getEntries();
        sort(Config.getConfig().getDefaultSort(), entries);

        if (needToOpen)
        {
            // tit stays -1 when nothing qualifies, holds the index after one match, and becomes -2
            // from the second match on.
            int tit = -1;
            for (int i=0; i<entries.size(); i++)
            {
                int inTitle = entries.elementAt(i).getInTitle();
                if (inTitle >= 2)
                    tit = (tit==-1) ? i : -2;
            }

            if (tit>=0)
            {
                return entries.elementAt(tit).getPath();
            }
        }

        html.write(Translation.get(89));
        html.write(Translation.get(90));
        html.write(Translation.get(91));

        html.write(Config.getConfig().getCSS());
        html.write(Translation.get(92));

        html.write(Translation.get(93));
        html.write(" ");
        // The question is user input placed into markup, so it is escaped here and in the heading
        // below.
        html.write(escapeHtml(fullQuestion));
        html.write(Translation.get(94));

        html.write(Translation.get(95));
        html.write(Translation.get(96));
        html.write(Config.getConfig().getLogo());
        html.write(Translation.get(97));

        html.write(Translation.get(98));

        html.write(escapeHtml(fullQuestion));
        html.write(Translation.get(99));

        if (!stopwords.equals(""))
        {
            html.write(Translation.get(200));
            html.write(" ");
            // Text 201 is used when the list holds a comma, i.e. more than one word, otherwise
            // text 202.
            html.write((stopwords.indexOf(',')>=0) ? Translation.get(201) :
                Translation.get(202));
            html.write(escapeHtml(stopwords));
            html.write(Translation.get(203));
        }

        html.write(Translation.get(204));

        int cnt = entries.size();
        // numVal is min(endent, cnt) - 1, e.g. cnt 15 and endent 20 give 14.
        int numVal = (endent>cnt ? cnt : endent)-1;
        writeFoundText(html, cnt, startent, endent, numVal);

        // An empty page writes text 207 when there are no results at all, and text 208 when the
        // start lies past them.
        if (startent>cnt || startent-1>numVal)
        {
            if (cnt==0)
            {
                html.write(Translation.get(207));
            }
            else
            {
                html.write(Translation.get(208));
            }
        }
        else
        {
            html.write(Translation.get(205));
            final boolean www = Config.getConfig().getWWWLinks();
            for (int i=startent-1; i<cnt && i<=numVal; i++)
            {
                // The first row is never preceded by text 287; after it, text 287 goes before each
                // 0-based index that is a multiple of 100.
                if (i>=startent)
                    if (i%100==0)
                        html.write(Translation.get(287));
                entries.elementAt(i).writeHTML(html, i, www);
            }
        html.write(Translation.get(206));

        // The count sentence is repeated below the list, but only when rows were written.
        writeFoundText(html, cnt, startent, endent, numVal);
        }

        html.write(Translation.get(209));

        return path;
    }



    /**
     * Static, so the root-path check is applied at most once per process by openURL(path).
     */
    private static boolean DVDChecked = false;

    public static void openURL(final String path) throws IOException
    {
        openURL(path, Config.getConfig().getCheckDVD() && !DVDChecked ? 1 : 0, Translation.get(210));
        // Set after the call, so only the first call can pass mode 1.
        DVDChecked = true;
    }

    /**
     * With mode 0 the path is opened without a check. With mode 1 it is opened, and msg is also
     * shown when the configured root does not exist. With mode 2 msg is shown instead of opening
     * when the root is missing. An IOException shows text 212.
     */
    public static void openURL(final String path, int mode, final String msg) throws IOException
    {
        boolean showMsg = false;

        if (mode!=0)
        {
            File dvd = new File(Config.getConfig().getRoot());
            if (!dvd.exists()) showMsg = true;
        }

        try
        {
            if (!(mode==2 && showMsg))
            {
                File file = new File(path);
                // The browser is started on its own thread so this call does not wait for it.
                new Thread(new BrowserThread(file.getCanonicalPath())).start();
            }

            if (showMsg)
                new MsgBox( Translation.get(211), msg, 17);
        }
        catch ( IOException e )
        {
            new MsgBox( Translation.get(211), Translation.get(212), 17);
        }

    }

    public final void show(final boolean delete, String format, final int from, final int count, boolean openOne) throws IOException
    {
        // The count is taken before writing; it later decides which openURL variant runs.
        final int cntDisplay = count();

        File temp;
        if (outPath==null)
        {
            // Only a format equal to "HTML", in any case, gets the .html suffix; every other
            // format gets .txt.
            temp = File.createTempFile("wiki",
                format.equalsIgnoreCase("HTML")? ".html" : ".txt");
            // Only the temporary file is marked for deletion; an explicit outPath is kept.
            if (delete) temp.deleteOnExit();
        }
        else
        {
            temp = new File(outPath);
        }

        FileOutputStream stream = new FileOutputStream(temp);
        String path = temp.getCanonicalPath();
        try
        {
            BufferedWriter html = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));


            // Any format other than txt or wiki is written as HTML.
            if (format.equalsIgnoreCase("txt"))
                writeTxt(html, from, count);
            else if (format.equalsIgnoreCase("wiki"))
                writeWikiTxt(html, from, count);
            else
                path = writeHTML(html, from, count, path, openOne);

            // Closing the writer flushes the buffered UTF-8 text; the finally block still closes
            // the stream if writing throws.
            html.close();
        }
        finally
        {
            stream.close();
        }

        // With hits, openURL(path) may run the one-time root check; with no hits, mode 0 opens the
        // file without it.
        if (format.equalsIgnoreCase("HTML"))
            if (cntDisplay>0) openURL(path);
            else openURL(path, 0, "");
    }
}
