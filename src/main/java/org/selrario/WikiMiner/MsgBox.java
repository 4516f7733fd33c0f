package org.selrario.WikiMiner;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal message over the search window with an OK button; with no window open the title and
 * message are printed.
 */
final class MsgBox {
    MsgBox(String title, String msg, int flags) {
        Frame frame = WikiWindowAWT.getFrame();
        if (frame == null) { System.out.println(title+": "+msg); return; }
        final Dialog dialog = new Dialog(frame, title, true);
        dialog.setLayout(new FlowLayout());
        dialog.add(new Label(msg));
        Button ok = new Button(Translation.get(11));
        ok.addActionListener(e -> dialog.dispose());
        dialog.add(ok);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { dialog.dispose(); }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }
}
