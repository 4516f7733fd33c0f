/*
 * One found page: its packed title, path and snippet, its count and whether it was reached through
 * a redirect. Entries sort by the static sortType, shared by all of them, and each entry writes
 * itself as one HTML, tab-separated or wiki-list line.
 */
package org.selrario.WikiMiner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * One found page with its count, as a line of the results.
 */
final class SearchEntry implements Comparable<SearchEntry> {
    /**
     * 0 sorts by count, highest first; 1 by title in the char order.
     */
    static int sortType;
    /**
     * StoredString handles, unpacked only when a line is written or titles are compared.
     */
    private final StoredString title, path, snippet;
    private final int cnt;
    private final boolean redir;
    private final String question;
    SearchEntry(StoredString title, StoredString path, StoredString snippet, int cnt, boolean redir, String question) {
        this.title = title; this.path = path; this.snippet = snippet;
        this.cnt = cnt; this.redir = redir; this.question = question;
    }
    /**
     * o.cnt-cnt puts higher counts first; with counts 5 and 2, 5 sorts before 2.
     */
    public final int compareTo(SearchEntry o) { return sortType == 0 ? o.cnt-cnt : title.compareTo(o.title); }
    /**
     * 2 when the title equals the question, ignoring case, 1 when it holds it, else 0.
     */
    final int getInTitle() {
        String t = title.toString().toLowerCase(), q = question.toLowerCase();
        // A title "cat" and the question "Cat" give 2; a title "cats" gives 1.
        return t.equals(q) ? 2 : t.contains(q) ? 1 : 0;
    }
    /**
     * Stored paths are relative, so they are joined to the root.
     */
    final String getPath() { return new File(Config.getConfig().getRoot(), path.toString()).getPath(); }
    /**
     * i is zero-based; the printed number starts at 1.
     */
    final void writeHTML(BufferedWriter html, int i, boolean www) throws IOException {
        String t = title.toString();
        // A web link swaps spaces for underscores before encoding, so "New York" becomes
        // "New_York"; otherwise the local file's URI is used.
        String url = www ? Config.getConfig().getWWW()+URLEncoder.encode(t.replace(' ', '_'), "UTF-8")
                         : new File(getPath()).toURI().toString();
        html.write("<p>"+(i+1)+". <a href=\""+url+"\">"+t+"</a> ("+cnt+")"+(redir ? Translation.get(10) : "")
                   +"<br>"+snippet.toString(t)+"</p>"+Config.getConfig().lineSep);
    }
    final void writeTxt(BufferedWriter txt) throws IOException {
        // Title, count and full path, separated by tabs.
        txt.write(title+"\t"+cnt+"\t"+getPath()+Config.getConfig().lineSep);
    }
    final void writeWikiTxt(BufferedWriter txt) throws IOException {
        txt.write("* [["+title+"]]"+Config.getConfig().lineSep);
    }
}
