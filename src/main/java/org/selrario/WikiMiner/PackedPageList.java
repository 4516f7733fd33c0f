package org.selrario.WikiMiner;

import java.io.IOException;

/**
 * Reads the lists that KeywordsHashtable.sortLists writes: per list, pairs of a page number in
 * cntBits bits and a count, ended by -1 in cntBits bits. A count takes 3 bits holding cnt-1 for
 * 1..4, else 9 bits holding cnt+256, whose top bit tells the two apart.
 */
final class PackedPageList implements PageList {
    private final BitRandomAccessFile raf;
    private final int curPage;
    private final int cntBits;
    private int page = -1; //page of the pair just read, -1 at the end of the list
    private int cnt;
    private int cntKeywords;
    private int cntPairs;
    private int cntWords;
    PackedPageList(String path, String mode, int[] pages, int curPage, int cntBits) throws IOException {
        raf = new BitRandomAccessFile(new BufferedRandomAccessFile(path, mode));
        this.curPage = curPage; this.cntBits = cntBits;
    }
    private final void readNext() throws IOException {
        page = raf.read(cntBits);
        if (page == (1<<cntBits)-1) { page = -1; return; }
        int c = raf.read(3);
        cnt = c < 4 ? c+1 : (c<<6 | raf.read(6))-256;
    }
    public final boolean isPacked() { return true; }
    /**
     * A negative ptr, a keyword not in the table, gives no pages.
     */
    public final void list(int ptr) throws IOException {
        page = -1;
        if (ptr >= 0) { raf.seek(ptr); readNext(); }
    }
    public final boolean isMorePages() { return page >= 0; }
    public final int getCount() { return cnt; }
    public final int getPage() throws IOException {
        int p = page;
        if (p >= 0) readNext();
        return p;
    }
    public final int put(int list, int pageNo, int cnt) throws IOException { throw new IOException("read-only"); }
    public final void nextPage(int page) throws IOException { throw new IOException("read-only"); }
    public final void clear() throws IOException { throw new IOException("read-only"); }
    public final int getCurPage() { return curPage; }
    public final void close() throws IOException { raf.close(); }
    public final void setCntKeywords(int cnt) { cntKeywords = cnt; }
    public final void setCntPairs(int cnt) { cntPairs = cnt; }
    public final void setCntWords(int cnt) { cntWords = cnt; }
    public final int countKeywords() { return cntKeywords; }
    public final int countPairs() { return cntPairs; }
    public final int countWords() { return cntWords; }
}
