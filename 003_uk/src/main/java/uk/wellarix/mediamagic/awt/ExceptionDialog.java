/*
 * Reports a throwable in a Swing error dialog whose body is MLogger's formatted text in a
 * read-only scrolling area.
 */
package uk.wellarix.mediamagic.awt;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * A Swing error dialog showing an exception and its stack trace.
 */
public class ExceptionDialog {

    public static void show(Component parent, Throwable e) {
        // The dialog is built on the Swing event thread, so any thread may call show, and show
        // returns before the dialog appears.
        SwingUtilities.invokeLater(() -> {
            JTextArea trace = new JTextArea(MLogger.format(e), 20, 80);
            trace.setEditable(false);
            JOptionPane.showMessageDialog(parent, new JScrollPane(trace), String.valueOf(e.getMessage()),
                    JOptionPane.ERROR_MESSAGE);
        });
    }
}
