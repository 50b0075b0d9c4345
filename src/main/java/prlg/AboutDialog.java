/*
 * The Help -> About PRLG dialog: a modal dialog owned by the main window that shows the name,
 * version, date, author, e-mail and web address of the program with its icon. MyApp creates it
 * once and shows it again on every later request, so OK only hides it.
 */
package prlg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows what program this is.
 */
public class AboutDialog extends JDialog {

    static final long serialVersionUID = 1;

    public AboutDialog(JFrame owner) {
        super(owner, "About PRLG", true);

        JPanel text = new JPanel(new GridLayout(0, 1));
        text.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        text.add(new JLabel(PRLG.APPLICATION_STR, PRLG.APP_ICON, JLabel.LEFT));
        text.add(new JLabel("Version: " + PRLG.VERSION));
        text.add(new JLabel("Date: " + PRLG.DATE));
        text.add(new JLabel("Author: " + PRLG.AUTHOR));
        text.add(new JLabel("E-mail: " + PRLG.EMAIL));
        text.add(new JLabel("Website: " + PRLG.URL_APPLICATION));

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);

        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
    }
}
