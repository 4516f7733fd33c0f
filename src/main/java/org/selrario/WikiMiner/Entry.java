package org.selrario.WikiMiner;

/**
 * One page of a keyword's list with the keyword's count on it.
 */
final class Entry {
    final int pageNo;
    int cnt;
    Entry(int pageNo, int cnt) { this.pageNo = pageNo; this.cnt = cnt; }
    final void addCount(int add) { cnt += add; }
}
