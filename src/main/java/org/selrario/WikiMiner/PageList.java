package org.selrario.WikiMiner;

import java.io.IOException;

/**
 * Page lists of the keyword table: list(ptr) starts a list, then getCount and getPage are read
 * in turn while isMorePages.
 */
interface PageList {
    boolean isPacked();
    void list(int ptr) throws IOException;
    boolean isMorePages();
    int getCount();
    int getPage() throws IOException;
    int put(int list, int pageNo, int cnt) throws IOException;
    void nextPage(int page) throws IOException;
    int getCurPage();
    void clear() throws IOException;
    void close() throws IOException;
    void setCntKeywords(int cnt);
    void setCntPairs(int cnt);
    void setCntWords(int cnt);
    int countKeywords();
    int countPairs();
    int countWords();
}
