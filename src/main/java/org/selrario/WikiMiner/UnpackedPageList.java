package org.selrario.WikiMiner;

import java.io.IOException;

/**
 * Each record in the file is a back pointer to the previous record of its chain, followed by one
 * count byte. Chains are walked from newest to oldest until a -1 pointer.
 */
final class UnpackedPageList implements PageList {
    private BufferedRandomAccessFile raf;
    private int nextPtr;
    private int lastPos = -1;
    int[] pages;
    private int curPage;
    private int cnt; //count in the last read
    private int cntKeywords;
    private int cntWords;
    private int cntPairs;
    public final boolean isPacked() { return false; }
    /**
     * The distance back from nextPtr is big-endian in 2, 3 or 4 bytes, chosen by the top bits of
     * the first byte; a lone 0xFF means -1. Distance 0x9000 is stored as 0x80 0x10 0x00. Leaves
     * the file pointer on the count byte.
     */
    private final int readPos() throws IOException { //unpack position stored relative to nextPtr
        if (nextPtr < 0) return -1;
        raf.seek(nextPtr);
        int b3=raf.readUnsignedByte();
        if (b3 == 0xFF) return -1;
        int b2=raf.readUnsignedByte();
        if (b3 < 0x80) return nextPtr-(b3<<8)-b2;
        int b1=raf.readUnsignedByte();
        if (b3 < 0xC0) return nextPtr-0x00008000-((b3&0x3F)<<16)-(b2<<8)-b1;
        int b0=raf.readUnsignedByte();
        return nextPtr-0x00408000-((b3&0x3F)<<24)-(b2<<16)-(b1<<8)-b0;
    }
    private final void writePos(int where, int what) throws IOException { //store position
        raf.seek(where);
        if (what == -1) {raf.writeByte(0xFF); return;}
        // Each longer form starts where the shorter one ends, so 0x8000 or 0x408000 is subtracted
        // before writing.
        int diff = where-what;
        if (diff < 0x00008000) {
            raf.writeByte(diff>>8);
            raf.writeByte(diff);
        } else if (diff < 0x00408000) {
            diff-=0x00008000; raf.writeByte(0x80+(diff>>16));
            raf.writeByte(diff>>8);
            raf.writeByte(diff);
        } else {
            diff-=0x00408000; raf.writeByte(0xC0+(diff>>24));
            raf.writeByte(diff>>16);
            raf.writeByte(diff>>8);
            raf.writeByte(diff);
        }
    }
    UnpackedPageList(String path, String mode, int[] pages, int curPage) throws IOException {
        raf = new BufferedRandomAccessFile(path, mode);
        this.curPage = curPage; this.pages = pages;
    }
    private final void readNext() throws IOException { //read one packed random list
        lastPos = nextPtr;
        nextPtr = readPos();
        cnt = raf.readUnsignedByte();
    }
    public final void list(int ptr) throws IOException {nextPtr = ptr; //set start of packed random list sequence
                                                       readNext();}
    public final boolean isMorePages() { return lastPos >= 0; }
    /**
     * Finds the largest index up to curPage whose start offset is <= list, so pages must be
     * ascending. Rounding center up keeps the loop moving. With pages {0,100,250}, list 120 gives
     * 1.
     */
    private final int listPtrToPageNo(int list) { //find page that contains that pointer
        int min = 0, max = curPage;
        while (min < max) {
            int center = min+max+1>>1;
            if (list >= pages[center]) min = center;
            else max = center-1;
        }
        return min;
    }
    /**
     * readNext overwrites cnt, so getCount must be called before this.
     */
    public final int getPage() throws IOException { //returns page no of last packed list sequence, sets for the next one
        if (lastPos < 0) return -1;
        int page = listPtrToPageNo(lastPos); 
        if (nextPtr >= 0) readNext(); else lastPos = -1;
        return page;
    }
    public final int curPos() { return lastPos; }
    public final int getCount() { return cnt; }
    public final int length() throws IOException { return (int)raf.length(); }
    public final int put(int list, int pageNo, int cnt) throws IOException { //this is the most difficult/critical part for packed records
        cntWords += cnt;
        // A record written since the last nextPage is updated in place. An older record, or -1,
        // gets a new record that links back to it.
        if (list >= pages[pageNo]) { //does it have to go into sequence either in the same page or in the new one?
            nextPtr = list; readPos(); //skips the stored position
            long filePos=raf.getFilePointer(); //position of count byte
            raf.seek(filePos); cnt += raf.readUnsignedByte(); //is it possible to increment count?
            raf.seek(filePos); //back to the count byte for the write
            // An old count of 200 plus 100 gives 300: the byte becomes 0xFF and 45 is carried on.
            if (cnt <= 0xFF) {raf.writeByte(cnt); return list;}
            raf.writeByte(0xFF); cnt -= 0xFF;
        } else cntPairs++; //increment counts only the first time
        if (list < 0) cntKeywords++;
        do { int pos = (int)raf.length(); //the sequence is terminated or the page has changed
            writePos(pos, list);
            if (cnt <= 0xFF) {raf.writeByte(cnt); return pos;}
            raf.writeByte(0xFF); cnt -= 0xFF; list = pos;
        } while (true);
    }
    public final void setCntKeywords(int cnt) { cntKeywords = cnt; }
    public final void setCntPairs(int cnt) { cntPairs = cnt; }
    public final void setCntWords(int cnt) { cntWords = cnt; }
    public final int countKeywords() { return cntKeywords; }
    public final int countPairs() { return cntPairs; }
    public final int countWords() { return cntWords; }
    public final void clear() throws IOException { raf.setLength(0); }
    public final void nextPage(int page) throws IOException { //move to next page
        // Records appended from now on belong to this page.
        pages[page] = length(); curPage = page;
    }
    public final int getCurPage() { return curPage; }
    public void close() throws IOException { raf.close(); }
    @Override
    public final void finalize() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
