/*
 * Builds and queries a keyword index: put normalises a keyword with prepareKeyword, then either
 * appends the page and count to the keyword's existing list through replace, or claims a free slot
 * found by probing on from findLast. get normalises the same way, finds the slot and walks its
 * list through pageLists. Slot state lives in three parallel arrays indexed by slot, while keyword
 * text is kept outside the table as StoredString positions. save writes counters, the pages array
 * and the slots, and the stream constructor reads that layout back. sortLists rewrites every list
 * into a bit file and stores the new offsets in posList.
 */
package org.selrario.WikiMiner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Open-addressing hash table from normalised keyword to a page list in pageLists. Each slot has a
 * hash, a packed string position and a list pointer. A posStr of exactly 0x1FFFFFFF marks an empty
 * slot. The low 29 bits hold the string position. 0x20000000 means later slots hold more keywords
 * with the same home slot. 0x40000000 on a home slot held by a keyword from another home means
 * keywords for this home lie further on.
 */
public final class KeywordsHashtable {
	private int tsize;
	private int hashes[];
	private int posStr[];
	private int posList[];
	private int pages[];
	/**
	 * Static, so it is shared by every table; when set, both prepare methods drop one matching
	 * suffix.
	 */
	private static boolean cutSuffix;
	private PageList pageLists;
	/**
	 * Saved by save and passed to PackedPageList when a packed table is reloaded.
	 */
	private int cntBits;

	public final static void setCutSuffix(final boolean b) {
		cutSuffix = b;
	}

	public final int countKeywords() {
		return pageLists.countKeywords();
	}

	public final int countPairs() {
		return pageLists.countPairs();
	}

	public final int countWords() {
		return pageLists.countWords();
	}

	private static String[] suffices;

	/**
	 * Reads consecutive Translation entries from 100 upward, stopping at the first missing one or
	 * at 200, so there are at most 100 suffixes. For example, entries 100..104 present give 5
	 * suffixes. Their order matters because only the first match is cut.
	 */
	public static void loadSuffices() {
		int n;
		for (n = 100; Translation.safeGet(n) != null && n < 200; n++)
			;
		suffices = new String[n - 100];
		for (int k = 0; k < n - 100; k++)
			suffices[k] = Translation.get(100 + k);
	}

	/**
	 * Writes the count, then each suffix as UTF; loadSuffices(DataInputStream) reads this format.
	 */
	public static void saveSuffices(final DataOutputStream dos)
			throws IOException {
		dos.writeInt(suffices.length);
		for (int n = 0; n < suffices.length; n++)
			dos.writeUTF(suffices[n]);
	}

	public static void loadSuffices(final DataInputStream dis)
			throws IOException {
		final int cnt = dis.readInt();
		suffices = new String[cnt];
		for (int n = 0; n < suffices.length; n++)
			suffices[n] = dis.readUTF();
	}

	/**
	 * Scratch buffer shared by all prepareKeyword calls. An x writes two chars, so output can be
	 * longer than input; output past 100000 chars throws ArrayIndexOutOfBoundsException.
	 */
	private static char[] out = new char[100000];
	/**
	 * Maps every UTF-16 char to its folded, lowercased form.
	 */
	private static char[] fold = new char[65536];
	/**
	 * Folding table used for code points 0..687; foldLatinExtendedAdditional covers 0x1E00..0x1EF9.
	 */
	private static final String foldLatin = "                                 !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~                                  !cL Y|  Ca<~-R-o 23'up*,1o>123?AAAAAAACEEEEIIIIDNOOOOOXOUUUUY  aaaaaaaceeeeiiiionooooo-ouuuuy yAaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZz bBbB  OCcDDDdde EFfGGhjIKkllMNnOOoOoPpy    tTtTUuYVYyZzZZzz2        DDdlLlNNnAaIiOoUuUuUuUuUueAaAaAaGgGgKkOoOoZzjDDdGg  NnAaAaOoAaAaEeEeIiIiOoOoRrRrUuUuSsTtYyHhNnOoZzAaEeOoOoOoOoYylnt                         aaabocdde  eeeejggg  hh iiilll mmmnnno  rrrrrrrrrrs j  ttu vvwyyzz     c beghjklq  dddtttfll  hh";
	private static final String foldLatinExtendedAdditional = "AaBbBbBbCcDdDdDdDdDdEeEeEeEeEeFfGgHhHhHhHhHhIiIiKkKkKkLlLlLlLlMmMmMmNnNnNnNnOoOoOoOoPpPpRrRrRrRrSsSsSsSsSsTtTtTtTtUuUuUuUuUuVvVvWwWwWwWwWwXxXxYyZzZzZzhtwyas    AaAaAaAaAaAaAaAaAaAaAaAaEeEeEeEeEeEeEeEeIiIiOoOoOoOoOoOoOoOoOoOoOoOoUuUuUuUuUuUuUuYyYyYyYy";
	static {
		// Chars up to 687 and in 0x1E00..0x1EF9 take their entry from a table, and a space entry
		// means the char keeps itself. Every other char also keeps itself before lowercasing.
		for (int n = 0; n < 65536; n++) {
			char c = n <= 687 ? foldLatin.charAt(n)
					: (n >= 0x1e00 && n <= 0x1ef9 ? foldLatinExtendedAdditional
							.charAt(n - 0x1e00) : (char) n);
			if (c == ' ')
				c = (char) n;
			fold[n] = Character.toLowerCase(c);
		}
	}

	/**
	 * One left-to-right pass: x becomes ks, e after a/o/u and a after a are dropped, ß becomes ss,
	 * and any other char goes through fold. The optional suffix cut follows.
	 */
	public static String prepareKeyword(final String keyword) {
		final char chars[] = keyword.toCharArray();

		int j = 0;
		for (int i = 0; i < chars.length; i++) {
			final char c = chars[i];
			// The current raw char, upper or lower case, is tested against the previous output
			// char, which is already folded.
			if (c == 'x' || c == 'X') {
				out[j++] = 'k';
				out[j++] = 's';
			} else if ((c == 'e' || c == 'E')
					&& j > 0
					&& (out[j - 1] == 'a' || out[j - 1] == 'o' || out[j - 1] == 'u'))
				;
			else if ((c == 'a' || c == 'A') && j > 0 && out[j - 1] == 'a')
				;
			else {
				// Java evaluates the left index before the right one, so the two j++ fill two
				// consecutive positions with s.
				if (c == '\u00DF')
					out[j++] = out[j++] = 's';
				else
					out[j++] = fold[chars[i]];
			}
		}

		final String res = new String(out, 0, j);

		if (!cutSuffix)
			return res;

		int slen;
		// Only the first suffix in array order that matches is removed, and only if a char
		// remains. If the folded word is "haben" and "en" is a suffix, the result is "hab"; a word
		// equal to a suffix is kept whole.
		for (int k = 0; k < suffices.length; k++) {
			final String suffix = suffices[k];
			slen = suffix.length();
			if (j > slen && res.regionMatches(j - slen, suffix, 0, slen)) {
				j -= slen;
				break;
			}
		}

		return res.substring(0, j);
	}

	/**
	 * Alternative normalisation by chained String.replace on the raw text, without fold or
	 * lowercasing. The order matters: a trailing ć first becomes "ci", so "być" gives "byci". Also
	 * ä becomes a before "ae" is shortened, and æ turns into "ae" after that step, so that "ae"
	 * stays.
	 */
	public static String prepareKeywordByReplace(final String keyword) {
		final String res = keyword.endsWith("ć") ? keyword.substring(0,
				keyword.length() - 1)
				+ "ci"
				: keyword;
		final String res1 = res.replace('ą', 'a').replace('ć', 'c')
				.replace('ę', 'e').replace('ł', 'l').replace('ń', 'n')
				.replace('ó', 'o').replace('ś', 's').replace('ź', 'z')
				.replace('ż', 'z').replace('ä', 'a').replace("x", "ks")
				.replace("ae", "a").replace("oe", "o").replace("ue", "u")
				.replace("aa", "a").replace("ß", "ss").replace('ö', 'o')
				.replace('ü', 'u').replace('à', 'a').replace('á', 'a')
				.replace('â', 'a').replace('å', 'a').replace("æ", "ae")
				.replace('è', 'e').replace('é', 'e');

		if (!cutSuffix)
			return res1;

		int olen = res1.length();
		int slen;
		for (int k = 0; k < suffices.length; k++) {
			final String suffix = suffices[k];
			slen = suffix.length();
			if (olen > slen && res1.regionMatches(olen - slen, suffix, 0, slen)) {
				olen -= slen;
				break;
			}
		}

		return res1.substring(0, olen);
	}

	/**
	 * Layout: curPage, cntBits, the three counters, pages[0..curPage], tsize, then the slots. Each
	 * occupied slot is preceded by the number of empty slots before it, followed by its hash,
	 * posStr and posList. For example, 600 empties then a keyword write the bytes 255, 255, 90 and
	 * then the three ints.
	 */
	public final void save(final DataOutputStream dos) throws IOException {
		int n;
		dos.writeInt(pageLists.getCurPage());
		dos.writeInt(cntBits);
		dos.writeInt(pageLists.countKeywords());
		dos.writeInt(pageLists.countPairs());
		dos.writeInt(pageLists.countWords());
		for (n = 0; n < pageLists.getCurPage() + 1; n++)
			dos.writeInt(pages[n]);
		dos.writeInt(tsize);
		int empty = 0;
		for (n = 0; n < tsize; n++) {
			if (posStr[n] == 0x1FFFFFFF)
				empty++;
			else {
				while (empty >= 255) {
					dos.writeByte(255);
					empty -= 255;
				}
				dos.writeByte(empty);
				empty = 0;
				dos.writeInt(hashes[n]);
				dos.writeInt(posStr[n]);
				dos.writeInt(posList[n]);
			}
		}
		// The final count byte is always written, even when it is 0, and the reader consumes it.
		while (empty >= 255) {
			dos.writeByte(255);
			empty -= 255;
		}
		dos.writeByte(empty);
	}

	/**
	 * Compares against the text read back from StringStorage at that position; the empty-slot
	 * marker never matches.
	 */
	private static boolean equalStr(final int posStr, final String str)
			throws IOException {
		if (posStr == 0x1FFFFFFF)
			return false;
		return StringStorage.s.readUTF(posStr).equals(str);
	}

	/**
	 * Creates an empty table of size slots, all marked empty, with room for maxPages page entries.
	 * Lists go to a cleared read-write UnpackedPageList at path.
	 */
	public KeywordsHashtable(final int size, final int maxPages,
			final String path, final int cntBits) throws IOException {
		loadSuffices();
		this.cntBits = cntBits;
		pages = new int[maxPages];
		tsize = size;
		hashes = new int[size];
		posStr = new int[size];
		posList = new int[size];
		for (int n = 0; n < size; n++)
			posStr[n] = 0x1FFFFFFF;
		pageLists = new UnpackedPageList(path, "rw", pages, 0);
		pageLists.clear();
	}

	/**
	 * Reads the layout written by save; packed selects PackedPageList instead of UnpackedPageList
	 * for the lists.
	 */
	public KeywordsHashtable(final DataInputStream dis, final String path,
			final boolean packed) throws IOException {
		loadSuffices();
		final int curPage = dis.readInt();
		cntBits = dis.readInt();
		pages = new int[curPage + 1];
		pageLists = packed ? new PackedPageList(path, "r", pages, curPage, cntBits)
				: new UnpackedPageList(path, "r", pages, curPage);

		pageLists.setCntKeywords(dis.readInt());
		pageLists.setCntPairs(dis.readInt());
		pageLists.setCntWords(dis.readInt());
		for (int n = 0; n < curPage + 1; n++)
			pages[n] = dis.readInt();
		tsize = dis.readInt();
		hashes = new int[tsize];
		posStr = new int[tsize];
		posList = new int[tsize];
		int n = 0;
		try {
			while (n < tsize) {
				// A count of 255 means 255 empties with another count byte after them, so no slot
				// is read on that turn.
				int empty = dis.readUnsignedByte();
				for (int k = 0; k < empty; k++) {
					posStr[n++] = 0x1FFFFFFF;
					// If a 255 run reaches the table end, its trailing count byte is still
					// pending. For example, 255 trailing empties are saved as 255, 0, and the 0 is
					// read here.
					if (n >= tsize) {
						if (empty == 255)
							dis.readUnsignedByte();
						break;
					}
				}
				if (empty == 255)
					continue;
				if (n >= tsize)
					break;
				hashes[n] = dis.readInt();
				posStr[n] = dis.readInt();
				posList[n] = dis.readInt();
				n++;
				// A keyword in the last slot is followed by the final count byte that save writes.
				if (n >= tsize)
					dis.readUnsignedByte();
			}
		} catch (final EOFException ex) {
			// Prints the slot index reached before rethrowing.
			System.out.println(n);
			throw ex;
		}
	}

	/**
	 * Gives the home slot in 0..tsize-1; abs handles the negative remainder of a negative hash.
	 * For example, hash -7 with tsize 5 gives -2, then 2.
	 */
	private final int changeHash(final int hash) {
		return Math.abs(hash % tsize);
	}

	/**
	 * Returns the slot holding str, or a negative code for where the search stopped. -1 means the
	 * home slot is empty. -2 means the home key has no continuation bit. -3 means a foreign key
	 * sits at home without 0x40000000. -4 means the chain ended. The loop wraps around and only
	 * looks at slots whose hash maps to the same home; it stops at the first one without
	 * 0x20000000.
	 */
	private final int findPos(final String str) throws IOException {
		final int hash = str.hashCode();
		final int phash = changeHash(hash);
		if (posStr[phash] == 0x1FFFFFFF)
			return -1;
		if (changeHash(hashes[phash]) == phash) {
			if (hashes[phash] == hash && equalStr(posStr[phash] & 0x1FFFFFFF, str))
				return phash;
			if ((posStr[phash] & 0x20000000) == 0)
				return -2;
		} else if ((posStr[phash] & 0x40000000) == 0)
			return -3;

		for (int p = phash;;) {
			p++;
			if (p >= tsize)
				p = 0;
			if (changeHash(hashes[p]) == phash) {
				if (hashes[p] == hash
						&& equalStr(posStr[p] & 0x1FFFFFFF, str))
					return p;

				if ((posStr[p] & 0x20000000) == 0)
					return -4;
			}
		}

	}

	/**
	 * Negative codes from findPos are passed through unchanged.
	 */
	private final int getListPtr(final String str) throws IOException {
		final int pos = findPos(str);
		if (pos < 0)
			return pos;
		return posList[pos];
	}

	public final void nextPage(final int page) throws IOException {
		pageLists.nextPage(page);
	}

	/**
	 * Returns the packed value with its flag bits, not just the string position.
	 */
	public final int getStrPack(final String str) throws IOException {
		final int pos = findPos(str);
		if (pos < 0)
			return pos;
		return posStr[pos];
	}

	/**
	 * Only adjacent list entries with the same page are merged, by summing counts. For example,
	 * pages 7, 7, 3 with counts 2, 1, 5 give (7,3) and (3,5).
	 */
	public final Vector<Entry> get(String str, int titles[])
			throws IOException {
		str = prepareKeyword(str);

		final int ptr = getListPtr(str);
		final Vector<Entry> res = new Vector<Entry>();
		int lastPageNo = -1;
		pageLists.list(ptr);
		while (pageLists.isMorePages()) {
			final int cnt = pageLists.getCount();
			final int pageNo = pageLists.getPage();
			if (lastPageNo == pageNo)
				res.elementAt(res.size() - 1).addCount(cnt);
			else {
				res.addElement(new Entry(pageNo, cnt));
				lastPageNo = pageNo;
			}
		}
		return res;
	}

	/**
	 * Prints a histogram of how many bits pages.length - pageNo needs over every list entry. For
	 * example, a difference of 5 lands in bucket 3 and a difference of 0 in bucket 0.
	 */
	public final void statDiff() throws IOException {
		final int counter[] = new int[64];
		for (int n = 0; n < tsize; n++) {
			if (posStr[n] == 0x1FFFFFFF)
				continue;
			final int ptr = posList[n];
			pageLists.list(ptr);
			int ppage = pages.length;
			while (pageLists.isMorePages()) {
				pageLists.getCount();
				final int pageNo = pageLists.getPage();
				final int diff = ppage - pageNo;
				for (int b = 0; b < 64; b++)
					if (diff >>> b == 0) {
						counter[b]++;
						break;
					}
			}
		}
		for (int m = 0; m < 64; m++)
			System.out.println(m + "\t" + counter[m]);
	}

	/**
	 * Left-pads to width 10; longer numbers are returned unchanged.
	 */
	private final String addSpaces(final int v) {
		String s = Integer.toString(v);
		while (s.length() < 10)
			s = " " + s;
		return s;
	}

	public static boolean hasLetter(final String s) {
		for (int n = 0; n < s.length(); n++)
			if (Character.isLetter(s.charAt(n)))
				return true;
		return false;
	}

	/**
	 * Counts raw list entries, so repeated pages are not merged as they are in get.
	 */
	private final int countEntries(final int pos) throws IOException {
		final int ptr = posList[pos];
		int cnt = 0;
		pageLists.list(ptr);
		while (pageLists.isMorePages()) {
			pageLists.getCount();
			pageLists.getPage();
			cnt++;
		}
		return cnt;
	}

	/**
	 * Writes one UTF-8 line per keyword with at least 50 entries: count, text, raw posStr with
	 * flags, and posList, tab-separated.
	 */
	public final void findStopwords() throws IOException {
		final PrintWriter fw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(Config.getConfig().jarAbs("stopwords.txt")), "UTF-8"));

		for (int n = 0; n < tsize; n++) {
			if (posStr[n] == 0x1FFFFFFF)
				continue;
			final int cnt = countEntries(n);
			if (cnt >= 50) {
				final String word = new StoredString(posStr[n] & 0x1FFFFFFF)
						.toString();
				fw.println(cnt + "\t" + word + "\t" + posStr[n] + "\t"
						+ posList[n]);
			}
		}
		fw.close();
	}

	/**
	 * Copies each list in table order into the map file, pointing posList at where it starts. Each
	 * entry is the page in cntBits bits, then a count: 1..4 is written as cnt-1 in 3 bits,
	 * otherwise as cnt+256 in 9 bits. For example, count 2 gives 001 and count 10 gives 100001010.
	 * Each list ends with -1 in cntBits bits.
	 */
	public final void sortLists(final int cntBits) throws IOException {
		System.out.println(Translation.get(16));
		final BitRandomAccessFile braf = new BitRandomAccessFile(
				new BufferedRandomAccessFile(Config.getConfig().getMap(), "rw"));
		braf.setLength(0);
		for (int n = 0; n < tsize; n++) {
			if (posStr[n] == 0x1FFFFFFF)
				continue;

			final int ptr = posList[n];
			pageLists.list(ptr);

			posList[n] = (int) braf.getFilePointer();
			while (pageLists.isMorePages()) {
				final int cnt = pageLists.getCount();
				final int pageNo = pageLists.getPage();
				braf.write(pageNo, cntBits);
				if (cnt <= 4)
					braf.write(cnt - 1, 3);
				else
					braf.write(cnt + 256, 9);
			}
			braf.write(-1, cntBits);
		}
		braf.close();
		// For an unpacked source, the list file is closed and the ".temp" file beside the map file
		// is deleted.
		if (!pageLists.isPacked()) {
			pageLists.close();
			new File(Config.getConfig().getMap() + ".temp").delete();
		}
	}

	/**
	 * Uses the same probe as findPos, but on a match appends to that slot's list and stores the
	 * returned list head. false means the key is not in the table.
	 */
	private final boolean replace(final String str, final int pageNo,
			final int cnt) throws IOException {
		final int hash = str.hashCode();
		final int phash = changeHash(hash);
		if (posStr[phash] == 0x1FFFFFFF)
			return false;

		if (changeHash(hashes[phash]) == phash) {
			if (hashes[phash] == hash && equalStr(posStr[phash] & 0x1FFFFFFF, str)) {
				posList[phash] = pageLists.put(posList[phash], pageNo, cnt);
				return true;
			}
			if ((posStr[phash] & 0x20000000) == 0)
				return false;
		} else if ((posStr[phash] & 0x40000000) == 0)
			return false;

		for (int p = phash;;) {
			p++;
			if (p >= tsize)
				p = 0;
			if (changeHash(hashes[p]) == phash) {
				if (hashes[p] == hash
						&& equalStr(posStr[p] & 0x1FFFFFFF, str)) {
					posList[p] = pageLists.put(posList[p], pageNo, cnt);
					return true;
				}

				if ((posStr[p] & 0x20000000) == 0)
					return false;
			}
		}

	}

	/**
	 * Returns the last slot of the key's chain, or the home slot when it is empty or held by a
	 * foreign key without 0x40000000.
	 */
	private final int findLast(final int hash, final String str) {
		final int phash = changeHash(hash);
		int last = phash;
		if (posStr[phash] == 0x1FFFFFFF)
			return last;
		if (changeHash(hashes[phash]) == phash) {
			last = phash;
			if ((posStr[phash] & 0x20000000) == 0)
				return last;
		} else if ((posStr[phash] & 0x40000000) == 0)
			return last;

		for (int p = phash;;) {
			p++;
			if (p >= tsize)
				p = 0;
			if (changeHash(hashes[p]) == phash) {
				last = p;
				if ((posStr[p] & 0x20000000) == 0)
					return last;
			}
		}
	}

	/**
	 * After replace fails, scans from last for the first empty slot, wrapping around. A slot away
	 * from last is linked in by setting 0x20000000 on last when last shares the home. Otherwise
	 * 0x40000000 is set on the foreign-held home slot. For example, if home 5 holds a key from
	 * home 4 and the new key lands in 6, slot 5 gets 0x40000000. A full table throws IOException.
	 */
	public final void put(final StoredString strPl, final int pageNo,
			final int cnt) throws IOException {
		final String str = prepareKeyword(strPl.toString());

		if (replace(str, pageNo, cnt))
			return;

		final int hash = str.hashCode();
		final int phash = changeHash(hash);
		final int last = findLast(hash, str);
		int p = last;
		do {
			if (posStr[p] == 0x1FFFFFFF) {
				hashes[p] = hash;
				posStr[p] = new StoredString(str).packInt();
				if (p != last) {
					if (changeHash(hashes[last]) == phash)
						posStr[last] |= 0x20000000;
					else
						posStr[phash] |= 0x40000000;
				}
				// -1 starts a new list.
				posList[p] = pageLists.put(-1, pageNo, cnt);
				return;
			}
			p++;
			if (p >= tsize)
				p = 0;
		} while (p != last);
		throw new IOException(Translation.get(17));
	}
}
