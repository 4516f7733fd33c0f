/*
 * Holds a string either in memory or as a byte offset in the shared StringStorage file, where
 * start -1 means not yet written. store and packInt append the text once and drop the memory copy,
 * after which toString reads it back through StringStorage.s. The two-argument constructor
 * replaces a title and its variants with control characters 1 to 29, and toString(title) restores
 * them given the same title. compareTo ranks characters by a 65536-entry table filled by
 * loadCharOrder.
 */
package org.selrario.WikiMiner;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

public final class StoredString implements Comparable<StoredString>, Serializable
{
    private int start;
    private String str;
    /**
     * Holds one rank per UTF-16 char value; every rank is zero until loadCharOrder runs.
     */
    private static int order [] = new int[65536];

    /**
     * Reads exactly 65536 big-endian ints; a shorter file makes readInt throw an EOFException.
     */
    public static void loadCharOrder() throws IOException
    {
        DataInputStream dis =
            new DataInputStream(new FileInputStream(Config.getConfig().getCharOrder()));
        for (int i=0; i<=65535; i++)
            order[i] = dis.readInt();
        dis.close();
    }

    /**
     * The returned offset lets the text be rebuilt later with StoredString(int).
     */
    public final int packInt() throws IOException
    {
        store();
        return start;
    }

    /**
     * Keeps ASCII letters and digits in uppercase and writes each listed accented letter as a
     * doubled uppercase letter. Each run of any other characters becomes one '_', e.g. "ab-c  d"
     * gives "AB_C_D".
     */
    private static CharSequence cutToLatin(final String str)
    {
        StringBuffer buf = new StringBuffer();
        boolean spc = false;
        for (int i=0; i<str.length(); i++)
        {
            final char z = str.charAt(i);
            if ((z>='0' && z<='9')||(z>='a' && z<='z')||(z>='A' && z<='Z'))
            {
                buf.append(Character.toUpperCase(z));
                spc = false;
                continue;
            }
            if (z=='\u0105' || z=='\u0104')
                buf.append("AA");
            else if (z=='\u0107' || z=='\u0106')
                buf.append("CC");
            else if (z=='\u0119' || z=='\u0118')
                buf.append("EE");
            else if (z=='\u0142' || z=='\u0141')
                buf.append("LL");
            else if (z=='\u0144' || z=='\u0143')
                buf.append("NN");
            else if (z=='\u00F3' || z=='\u00D3')
                buf.append("OO");
            else if (z=='\u015B' || z=='\u015A')
                buf.append("SS");
            else if (z=='\u017a' || z=='\u0179'  ||
                     z=='\u017c' || z=='\u017b')
                buf.append("ZZ");
            else
            {
                if (!spc) buf.append('_');
                spc = true;
                continue;
            }
            spc = false;
        }
        return buf;
    }

    /**
     * Replacements run in order: the whole title becomes char 1, its lowercase form char 2, its
     * cutToLatin form char 3, then each whitespace-separated word and its lowercase form take the
     * next codes. The loop stops once the code reaches 30, so at most 13 words are encoded.
     */
    public StoredString(final String str, final String title)
    {
        this.str = " " + str;

        StringTokenizer st = new StringTokenizer(title);
        char repl = 1;

        // The whole title is replaced first so the later word replacements cannot split it.
        this.str = this.str.replace(title, ""+repl);
        repl++;

        String small = title.toLowerCase();
        this.str = this.str.replace(small, ""+repl);
        repl++;

        CharSequence latin = cutToLatin(title);
        this.str = this.str.replace(latin, ""+repl);
        repl++;

        while (st.hasMoreTokens())
        {
            String word = st.nextToken();

            this.str = this.str.replace(word, ""+repl);
            repl++;
            small = word.toLowerCase();
            this.str = this.str.replace(small, ""+repl);
            repl++;
            if (repl>=30) break;
        }

        // Removes the space added at the start.
        this.str = this.str.substring(1);

        this.start = -1;
    }

    public StoredString(final String str)
    {
        this.start = -1;
        this.str = str;
    }

    /**
     * pack must be an offset returned by store or packInt; the text is read only when needed.
     */
    public StoredString(int pack)
    {
        this.start = pack;
        this.str = null;
    }

    /**
     * Appends only when no offset exists yet; the memory copy is dropped either way.
     */
    public final void store() throws IOException
    {
        if (start<0)
            start = StringStorage.s.writeUTF(str);
        str = null;
    }

    public final String toString()
    {
          try
          {
            // An IOException ends the process, so the null return below is never reached after a
            // failed read.
            return str!=null ? str : StringStorage.s.readUTF(start);
          }
          catch (IOException e)
          {
              e.printStackTrace();
              System.exit(1);
          }
        return null;
    }

    /**
     * Undoes the codes in the same order as the constructor; a different title than the one used
     * for encoding puts different text back.
     */
    public final String toString(final String title)
    {
        String str = toString();

        StringTokenizer st = new StringTokenizer(title);
        char repl = 1;

        str = str.replace(""+repl, title);
        repl++;

        String small = title.toLowerCase();
        str = str.replace(""+repl, small);
        repl++;

        CharSequence latin = cutToLatin(title);
        str = str.replace(""+repl, latin);
        repl++;

        while (st.hasMoreTokens())
        {
            String word = st.nextToken();
            str = str.replace(""+repl, word);
            repl++;
            small = word.toLowerCase();
            str = str.replace(""+repl, small);
            repl++;
            if (repl>=30) break;
        }

        return str.trim();
    }

    public final String toString(final StoredString title)
    { return toString(title.toString()); }

    /**
     * Compares char by char using the rank table; when one string is a prefix of the other, the
     * shorter sorts first, e.g. "ab" before "abc".
     */
    public final int compareTo(final StoredString obj)
    {
        String str = toString();
        String obj_str = obj.toString();

        final int len = Math.min(str.length(), obj_str.length());
        for (int i=0; i<len; i++)
        {
            char a = str.charAt(i);
            char b = obj_str.charAt(i);
            if (a != b)
            {
                return order[a] - order[b];
            }
        }
        return str.length()-obj_str.length();
    }

    /**
     * Takes a StoredString rather than Object, so it does not override Object.equals and
     * collections do not call it.
     */
    public final boolean equals(final StoredString obj)
    {
        return toString().equals(obj.toString());
    }

    public final boolean equals(final int obj)
    {
        try {
            return toString().equals(StringStorage.s.readUTF(obj));
        } catch (IOException e) {
            e.printStackTrace();System.exit(1);return false;
        }
    }
}
