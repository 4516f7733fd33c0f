package org.selrario.WikiMiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the configured browser command with the path as its last argument and waits for it.
 */
final class BrowserThread implements Runnable {
    private final String path;
    BrowserThread(String path) { this.path = path; }
    public void run() {
        List<String> cmd = new ArrayList<String>(Arrays.asList(Config.getConfig().getBrowser().split("\\s+")));
        cmd.add(path);
        try {
            new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            new MsgBox(Translation.get(211), Translation.get(212), 17);
        }
    }
}
