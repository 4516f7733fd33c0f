/*
 * Draws a green underlined text label that shows a hand cursor on hover. A click opens the help or
 * front page via SearchResult.openURL, showing a wait cursor meanwhile and a message box if an
 * IOException occurs.
 */
package org.selrario.WikiMiner;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

final class Link extends Canvas implements MouseListener {
	String label;

	boolean help;

	Link(final String label, final boolean help) {
		this.label = label;
		this.help = help;
		addMouseListener(this);
	}

	public final void paint(final Graphics gr) {
		gr.setColor(new Color(0, 128, 0));
		final Dimension size = getSize();
		// The text baseline sits at 80% of the height, with the underline one pixel below it.
		final int base = size.height * 8 / 10;

		gr.drawString(label, 0, base);
		gr.drawLine(0, base + 1, size.width, base + 1);
	}

	public final void mouseEntered(final MouseEvent ml) {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public final void mouseExited(final MouseEvent ml) {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public final void mouseReleased(final MouseEvent ml) {
	}

	public final void mousePressed(final MouseEvent ml) {
	}

	/**
	 * The finally block restores the default cursor whether or not opening succeeds.
	 */
	public final void mouseClicked(final MouseEvent ml) {
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			SearchResult.openURL(help ? Config.getConfig().getHelp() : Config.getConfig().getFront(), 2, Translation
					.get(261));
		} catch (final IOException ex) {
			new MsgBox(Translation.get(211), Translation
					.get(261), 1);
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
