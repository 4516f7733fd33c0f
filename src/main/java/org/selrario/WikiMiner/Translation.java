/*
 * Holds up to 1000 numbered interface texts, each showing "Text #n" until a language file sets it.
 * The static initializer finds the directory of the running jar and tries PL.LNG, falling back to
 * EN.LNG only when that load throws IOException. findAbs resolves file names against the jar
 * directory and tries them as given, lowercase and uppercase.
 */
package org.selrario.WikiMiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;


final class Translation
{
    /**
     * loaded is set to the path of the last file read to the end.
     */
    private static String jarpath, loaded = null;
    private static String texts[] = new String[1000];

    static
    {
        char z = System.getProperty("file.separator").charAt(0);

        URL url = Main.class.getProtectionDomain().getCodeSource().getLocation();
        String path = "";
        try
        {
            path = (new File(url.toURI())).getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(0);
        }

        // Inside a jar, jarpath becomes the jar's directory with a trailing separator; otherwise
        // the code-source path is kept as it is.
        if (path.endsWith(".jar") || path.endsWith(".JAR"))
        {
            int lastSep = path.lastIndexOf(z);
            if (lastSep>=0)
                path = path.substring(0, lastSep) + z;
            else
                path = "";
        }

        jarpath = path;

        // These placeholders are what safeGet checks to tell unset entries apart.
        for (int i=0; i<texts.length; i++)
            texts[i] = "Text #"+i;

        try
        {
            loadTranslation("PL.LNG");
        }
        catch (IOException e)
        {
            try
            {
                loadTranslation("EN.LNG");
            }
            catch (IOException f)
            { f.printStackTrace(); }
        }
    }

    /**
     * A "{{JARPATH}}" prefix, in any case, is cut off and the rest resolved under jarpath, e.g.
     * "{{jarpath}} en.lng" gives jarpath/en.lng. Other absolute names are returned unchanged, and
     * relative ones are also resolved under jarpath.
     */
    final static String jarAbs(String filename)
    {
        if (filename.toUpperCase().startsWith("{{JARPATH}}"))
            filename = filename.substring(11).trim();
        else if (new File(filename).isAbsolute())
            return filename;

        return new File(jarpath, filename).getAbsolutePath();
    }

    private final static String findAbs(String filename)
    {
        String name = jarAbs(filename);
        File f = new File(name);

        if (f.exists())
            return name;

        // Falls back to the lowercase and then the uppercase name in the same directory; when
        // neither exists, the first resolved name is returned.
        f = new File(f.getParent(), f.getName().toLowerCase());
        if (f.exists()) return f.getAbsolutePath();

        f = new File(f.getParent(), f.getName().toUpperCase());
        if (f.exists()) return f.getAbsolutePath();

        return name;
    }

    static final void loadTranslation(String fileName) throws IOException
    {
        if (fileName==null) return;
        // A name without a dot gets .LNG, e.g. "EN" becomes "EN.LNG".
        if (fileName.indexOf('.')<0) fileName += ".LNG";

        String transPath = findAbs(fileName);
        // An absolute name that was not found loads nothing.
        if (transPath.equals(fileName) && !new File(transPath).exists()) return;

        InputStreamReader fr = new InputStreamReader(new FileInputStream(transPath), "UTF-8");
        try
        {
            BufferedReader br = new BufferedReader(fr);
            while (br.ready())
            {
                String line = br.readLine();
                int eq = line.indexOf('=');
                // Each line has the form number=text. Lines without '=' or beginning with it are
                // skipped, and a later line with the same number overwrites an earlier one.
                if (eq>0)
                {
                    try
                    {
                        int n = Integer.parseInt(line.substring(0, eq));
                        if (n>=0 && n<texts.length)
                            texts[n] = line.substring(eq+1);
                        else
                            System.out.println("Text index out of range: "+line);

                    }
                    catch (NumberFormatException e)
                    { System.out.println("Syntax error in line: "+line); }
                }
            }
            br.close();
            loaded = transPath;
        }
        finally
        {
            fr.close();
        }
    }

    /**
     * Returns null while an entry still holds its placeholder, and also when a loaded text equals
     * it exactly.
     */
    static final String safeGet(int txt)
    {
        return texts[txt].equals("Text #"+txt) ? null : texts[txt];
    }

    /**
     * txt must be in 0..999, or the array access throws.
     */
    static final String get(int txt)
    { return texts[txt]; }
}
