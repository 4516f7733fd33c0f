/*
 * Runs a small fixed-size AWT search window: the user types a query, it is searched in the shared
 * Main.index, and a slice of the results, chosen by the start and count fields, is handed to
 * SearchResult.show. The constructor records the instance in a static frame field, places every
 * component at absolute coordinates, and starts a background thread on run() that polls until the
 * index can report its summary, then shows it in the status label and ends. Prev/Next shift the
 * start by the count and search again, while typing in the query field resets paging to the first
 * result. Window moves are saved to Config, and closing the window clears frame, ends the poller
 * and exits the JVM.
 */
package org.selrario.WikiMiner;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;

public final class WikiWindowAWT extends java.awt.Frame implements Runnable {
    /**
     * Static handle to the one window; windowClosing sets it back to null.
     */
    private static Frame frame;
    public static Frame getFrame() { return frame; }
    private String titleNorm = Translation.get(262);
    private String titleSearch = Translation.get(263);
    private final String prompt = Translation.get(264); //initial text in input field
    public WikiWindowAWT() {
        frame = this;
        initComponents();
    }
    private final void refreshStatus() {
    }
    /**
     * Set only on window closing, so the poller also ends if the index never loads.
     */
    private static boolean stop = false;
    /**
     * The loop ends early through return once a summary is shown; while the index is null or
     * getSummaryString throws NullPointerException, it waits 500 ms and tries again.
     */
    public void run() { //refresher method
        while (!stop) {
            refreshStatus();
            try {
                if (Main.index != null) {
                    try {
                         lStatus.setText(Main.index.getSummaryString());
                         repaint(); return; //successfully finished
                    } catch(NullPointerException ex) {}
                } else lStatus.setText(Translation.get(265));
                Thread.sleep(500); //wait for half second
            } catch(InterruptedException ex) {}
        }
    }
    /**
     * Mirrors the enabled state of Prev (index 0) and Next (index 1); their listeners check it
     * before moving.
     */
    private boolean[] enabledBtn = new boolean[2];
    private Button btnFind;
    private Button btnSearch;
    private TextField tFind;
    private Label lStatus;
    private Label lStart;
    private Label lCnt;
    private TextField tStart;
    private TextField tCnt;
    private Link linkFront;
    private Link linkHelp;
    private Button btnPrev;
    private Button btnNext;
    final private void setEnabledBtn(boolean next, boolean enabled) {
        enabledBtn[next?1:0] = enabled;
        if (next) btnNext.setEnabled(enabled);
        else btnPrev.setEnabled(enabled);
    }
    private void initComponents() {
        try {
            setLayout(null);
            tFind = new TextField(); btnFind = new Button(); btnSearch = new Button();
            lStatus = new Label();
            lCnt = new Label(); lCnt.setText(Translation.get(266)); tCnt = new TextField();
            tCnt.setText(""+Config.getConfig().getMaxLinksOnPage());
            tCnt.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(java.awt.event.ActionEvent evt) { enterPressed(evt); } });
            lStart = new Label(); lStart.setText(Translation.get(267)); btnPrev = new Button();
            tStart = new TextField(); tStart.setText("1");
            // Only btnPrev exists yet, so only the false (Prev) branch may run here; calling with
            // true before btnNext is created would throw NullPointerException.
            setEnabledBtn(false, false);
            tStart.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(java.awt.event.ActionEvent evt) { enterPressed(evt); } });
            btnNext = new Button(); setEnabledBtn(true, false);
            setAlwaysOnTop(Config.getConfig().getAlwaysOnTop());
            setResizable(false);
            setTitle(titleNorm);
            addWindowListener(new java.awt.event.WindowAdapter() {public void windowClosing(java.awt.event.WindowEvent evt) { frame = null; stop = true; exitForm(evt); } });
            addComponentListener(new ComponentAdapter(){ //remember window position
                @Override public void componentMoved(ComponentEvent e) {
                    Config config = Config.getConfig();
                    Component c = e.getComponent();
                    if (config != null) config.setXY(c.getLocation().x, c.getLocation().y);
                }
            });
            tFind.setText(prompt);
            tFind.setSelectionEnd(30);
            tFind.setSelectionStart(0);
            tFind.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(java.awt.event.ActionEvent evt) { enterPressed(evt); } });
            tFind.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override public void keyTyped(java.awt.event.KeyEvent evt) {
                    // A new query makes the old paging meaningless, so start goes back to 1 and
                    // both arrows are disabled until the next search.
                    if (tFind.getText().equals(prompt)) tFind.setText("");
                    tStart.setText("1");
                    setEnabledBtn(false, false); setEnabledBtn(true, false);
                }
            });
            add(tFind);
            btnFind.setLabel(Translation.get(313));
            btnFind.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(java.awt.event.ActionEvent evt) { findPressed(evt, true); } });
            add(btnFind);
            btnSearch.setLabel(Translation.get(268));
            btnSearch.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(java.awt.event.ActionEvent evt) { findPressed(evt, false); } });
            add(btnSearch);
            setIconImage(Toolkit.getDefaultToolkit().getImage(Config.getConfig().getIcon()));
            (new Thread(this)).start();
            lStatus.setAlignment(java.awt.Label.CENTER);
            linkFront = new Link(Translation.get(269), false);
            linkHelp = new Link(Translation.get(271), true);
            btnPrev.setLabel(Translation.get(273));
            btnPrev.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(java.awt.event.ActionEvent evt) { if (enabledBtn[0]) moveResults(-1); } });
            btnNext.setLabel(Translation.get(274));
            btnNext.addActionListener(new java.awt.event.ActionListener() {public void actionPerformed(java.awt.event.ActionEvent evt) { if (enabledBtn[1]) moveResults(+1); } });
            add(lStatus);  add(lCnt); add(tCnt); add(lStart); add(btnPrev); add(tStart);
            add(btnNext); add(linkFront); add(linkHelp);
            pack(); java.awt.Insets insets = getInsets();
            tFind.setBounds(insets.left+5, insets.top+5, 300, 25);
            btnFind.setBounds(insets.left+310, insets.top+5, 75, 25);
            btnSearch.setBounds(insets.left+395, insets.top+5, 75, 25);
            lStatus.setBounds(insets.left+5, insets.top+30, 470, 20);
            lCnt.setBounds(insets.left+5, insets.top+55, 74, 20); lCnt.setAlignment(Label.CENTER);
            tCnt.setBounds(insets.left+94, insets.top+55, 64, 20);
            lStart.setBounds(insets.left+163, insets.top+55, 119, 20); lStart.setAlignment(Label.CENTER);
            btnPrev.setBounds(insets.left+287, insets.top+55, 20, 20);
            tStart.setBounds(insets.left+307, insets.top+55, 44, 20);
            btnNext.setBounds(insets.left+351, insets.top+55, 20, 20);
            // A width from the translation is centred in a 40-pixel slot: the offset is
            // (40-width)>>1, so width 30 gives +5 and width 50 gives -5; an unparsable value keeps
            // 40.
            int width = 40; try {width = Integer.parseInt(Translation.get(270));} catch (Exception pEx) {} //link width may come from translation
            linkFront.setBounds(insets.left+385+(40-width>>1), insets.top+55, width, 20);
            width = 40; try {width = Integer.parseInt(Translation.get(272));} catch (Exception pEx) {}
            linkHelp.setBounds(insets.left+430+(40-width>>1), insets.top+55, width, 20);
            // The window is 480 by 80 pixels inside the frame insets, placed at the position last
            // saved by componentMoved.
            setBounds(Config.getConfig().getX(), Config.getConfig().getY(), 480+insets.left+insets.right, 80+insets.top+insets.bottom);
            Color background = new Color(215, 215, 210); setBackground(background);
            lStatus.setBackground(background); lCnt.setBackground(background);  lStart.setBackground(background);
        } catch (IOException ex) { ex.printStackTrace(); System.exit(1); }
    }
    private final void enterPressed(java.awt.event.ActionEvent evt) {
        findPressed(evt, true);
    }
    /**
     * Unparsable fields fall back to start 1 and count 100. Example: start 1, count 100, dir -1
     * gives -99, clamped to 1, which equals pStart, so nothing is searched; dir +1 gives 101 and a
     * new search runs.
     */
    private final void moveResults(int dir) {
        int start = 1; try { start=Integer.parseInt(tStart.getText()); } catch (Exception pEx) {}
        int cnt = 100; try { cnt=Integer.parseInt(tCnt.getText()); } catch (Exception pEx) {}
        int pStart = start;
        start+=dir*cnt; if (start < 1) start = 1;
        if (pStart != start) {
            tStart.setText(Integer.toString(start));
            // Search again with go false, the same mode as the Search button, so the new slice is
            // shown.
            findPressed(null, false);
        }
    }
    private final void findPressed(java.awt.event.ActionEvent evt, boolean go) {
        String question = tFind.getText();
        // If the field still holds the prompt, nothing was typed, so the help link is opened
        // instead of searching.
        if (question.equals(prompt)) {linkHelp.mouseClicked(null); return; }
        try {
            java.awt.Cursor cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR);
            setCursor(cursor); tFind.setCursor(cursor); lStatus.setCursor(cursor); setTitle(titleSearch);
            // Makes sure the index is loaded before Main.index is used on the next line.
            Main.checkIndexLoaded();
            SearchResult res = Main.index.search(question);
            int start = 1; try { start=Integer.parseInt(tStart.getText()); } catch (Exception pEx) {}
            int cnt = 100; try { cnt=Integer.parseInt(tCnt.getText()); } catch (Exception pEx) {}
            // Prev is enabled when start is above 1; Next when start+cnt is at most the result
            // count. Example: start 101, count 100 and 250 results enable both (201<=250); with
            // 200 results Next is disabled.
            setEnabledBtn(false, start>1); setEnabledBtn(true, start+cnt<=res.count());
            // The go flag is true for Find and Enter, false for Search and the arrows.
            res.show(Config.getConfig().getDeleteTemp(), "HTML", start, cnt, go);
        } catch (SyntaxError ex) {
            // A query the index rejects is shown to the user with the parser's message.
            new MsgBox(Translation.get(275), ex.getMessage(), 1);
        } catch (OutOfMemoryError ex) {
            // A search that runs out of memory is reported in a message box instead of ending the
            // program.
            new MsgBox(Translation.get(7), Translation.get(278), 1);
        } catch (IOException ex) { ex.printStackTrace();
        } finally {
            // The finally block restores the normal cursor and title even when the search fails.
            java.awt.Cursor cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR);
            setCursor(cursor); tFind.setCursor(cursor); lStatus.setCursor(cursor); setTitle(titleNorm);
        }
    }
    private final void exitForm(final java.awt.event.WindowEvent evt) { System.exit(0); }
    public static void main(String args[]) {
        // The window is built and shown on the AWT event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() { public void run() { new WikiWindowAWT().setVisible(true); } });
    }
}
