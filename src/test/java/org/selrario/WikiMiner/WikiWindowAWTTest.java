/*
 * Drives the AWT search window through its buttons and checks what the browser command was asked
 * to open. TestWiki sets that command to copy the file into the "opened" folder, so each opened
 * page is read from there and then deleted. Buttons are found by their translated labels. The text
 * fields, gathered in component order, serve as question, results per page and first result. The
 * window is disposed at the end whatever the outcome.
 */
package org.selrario.WikiMiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Needs a display.
 */
public class WikiWindowAWTTest {
    private Frame frame;
    private final List<TextField> fields = new ArrayList<TextField>(); //question, results, from

    private Button button(int label) {
        for (Component c : frame.getComponents())
            if (c instanceof Button && ((Button)c).getLabel().equals(Translation.get(label))) return (Button)c;
        throw new AssertionError(label);
    }

    private void press(int label) throws Exception {
        final Button button = button(label);
        // invokeAndWait runs the button's listeners on the event thread and waits, so field values
        // read afterwards reflect the handler.
        EventQueue.invokeAndWait(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "")));
    }

    /**
     * Waits for the browser command to copy the page it was asked to open.
     */
    private static String opened(String name) throws Exception {
        File file = new File(TestWiki.DIR, "opened/"+name);
        // Polls up to 100 times every 100 ms, about ten seconds; if the file is still missing,
        // readAllBytes throws.
        for (int n = 0; n < 100 && !file.exists(); n++) Thread.sleep(100);
        String page = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Deleting the copy leaves the folder empty, so the next wait sees only the next opened
        // page.
        file.delete();
        return page;
    }

    private static String openedResults() throws Exception {
        File dir = new File(TestWiki.DIR, "opened");
        // The results file name is not known here, so this waits for any file and reads the first
        // listed.
        for (int n = 0; n < 100 && dir.list().length == 0; n++) Thread.sleep(100);
        return opened(dir.list()[0]);
    }

    @Test public void searchThroughTheButtons() throws Exception {
        TestWiki.load();
        EventQueue.invokeAndWait(() -> new WikiWindowAWT().setVisible(true));
        frame = WikiWindowAWT.getFrame();
        for (Component c : frame.getComponents()) if (c instanceof TextField) fields.add((TextField)c);
        try {
            fields.get(0).setText("Cat");
            // Button 313 opens the page titled by the question, which arrives as Cat.html.
            press(313);
            assertTrue(opened("Cat.html").contains("The cat purrs"));

            fields.get(0).setText("[birds]");
            fields.get(1).setText("10");
            // With 10 results per page, the first page shows 1 to 10, button 274 is enabled and
            // button 273 is not.
            press(268);
            assertTrue(openedResults().contains("(showing 1 to 10)"));
            assertTrue(button(274).isEnabled());
            assertFalse(button(273).isEnabled());
            press(274);
            // Pressing 274 moves the first result forward by the page size, from 1 to 11.
            assertEquals("11", fields.get(2).getText());
            assertTrue(openedResults().contains("(showing 11 to 20)"));
            assertTrue(button(273).isEnabled());
        } finally {
            // Disposed in finally so the window closes even when an assertion fails.
            frame.dispose();
        }
    }
}
