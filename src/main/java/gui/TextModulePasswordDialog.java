/*
 * Asks in a modal dialog for the password to the text module management and checks it against the
 * collection returned by welveDor.getTextModulePasswords(). The constructor builds the form and
 * shows it, blocking until exit disposes the dialog. The OK button, or Enter in the field or on
 * OK, runs apply. apply either sets result and exits, or clears the field and counts down the
 * remaining attempts. A document listener keeps the reveal button enabled only while the field
 * holds text. Pressing and releasing the mouse on that button shows the typed text in plain form
 * and then hides it again.
 */
package gui;

import welvedor.WelveDor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import util.MailIcons;
import util.Misc;

/**
 * Modal password prompt. Result is true only if the typed text is contained in
 * welveDor.getTextModulePasswords(). After three wrong entries the dialog closes with false.
 */
public class TextModulePasswordDialog extends JDialog
        implements ActionListener, KeyListener, DocumentListener, MouseListener {
    private final JLabel lbText = new JLabel("Bitte geben Sie das Passwort zur EVA-Mail-Textbausteinverwaltung ein.");
    private final JLabel lbPassword = new JLabel("Passwort:");
    private final JPasswordField pfTextModuleManagement = new JPasswordField();
    private final JButton btShowPassword = new JButton(MailIcons.getSmallImageIcon("actions", "edit-find"));

    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("OK", MailIcons.getSmallImageIcon("actions", "dialog-ok"));
    private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));

    private final WelveDor welveDor;

    /**
     * Counts down in apply. With 3, the first wrong entry leaves 2 and the second leaves 1, each
     * with a warning; the third reaches 0 and closes the dialog.
     */
    private int remainingAttempts = 3;
    private boolean result;

    public TextModulePasswordDialog(WelveDor welveDor, JDialog parent) {
        super(parent, "Passwort für Textbausteinverwaltung eingeben", true);

        this.welveDor = welveDor;

        this.setIconImage(MailIcons.getSmallImageIcon("actions", "mail-mark-unread").getImage());
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setResizable(false);

        this.initComponents();

        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    private void initComponents() {
        this.plButtons.setLayout(new BoxLayout(this.plButtons, BoxLayout.LINE_AXIS));
        // Leading glue takes up the spare width so the two buttons sit at the trailing end of the
        // panel.
        this.plButtons.add(Box.createHorizontalGlue());
        this.plButtons.add(this.btOk);
        this.plButtons.add(Box.createHorizontalStrut(5));
        this.plButtons.add(this.btCancel);

        // The reveal button and both action buttons are kept at least as tall as a one-line text
        // field.
        Dimension minButtonDimension = new Dimension(0, new JTextField().getPreferredSize().height);
        this.btShowPassword.setMinimumSize(minButtonDimension);
        this.btOk.setMinimumSize(minButtonDimension);
        this.btCancel.setMinimumSize(minButtonDimension);

        this.setLayout(new GridBagLayout());
        this.add(this.lbText, Misc.createGBC(0, 0, -3, new Insets(8, 8, 15, 8)));
        this.add(this.lbPassword,
                Misc.createGBC(0, 1, 1, new Insets(0, 8, 22, 5)));
        GridBagConstraints gbc = Misc.createGBC(1, 1, -1, new Insets(0, 0, 22, 5));
        this.add(this.pfTextModuleManagement, gbc);
        this.add(this.btShowPassword,
                Misc.createGBC(2, 1, 1, new Insets(0, 0, 22, 8)));
        gbc = Misc.createGBC(0, 2, 3, new Insets(0, 0, 8, 8));
        gbc.anchor = GridBagConstraints.LINE_END;
        this.add(this.plButtons, gbc);

        this.pack();

        Misc.unifyComponentSize(this.btOk, this.btCancel);

        this.pfTextModuleManagement.addKeyListener(this);
        this.btOk.addKeyListener(this);
        this.btCancel.addKeyListener(this);

        this.lbPassword.setLabelFor(this.pfTextModuleManagement);
        // A DocumentEvent only gives the document, so the field is stored as the document's
        // "source" property for textChanged to compare against.
        this.pfTextModuleManagement.getDocument().putProperty("source", this.pfTextModuleManagement);
        this.pfTextModuleManagement.getDocument().addDocumentListener(this);

        this.btShowPassword.addMouseListener(this);
        this.btOk.addActionListener(this);
        this.btCancel.addActionListener(this);

        this.lbPassword.setDisplayedMnemonic('p');
        this.btOk.setMnemonic('o');
        this.btCancel.setMnemonic('a');

        // Not focusable, so Tab skips it and clicking it does not take focus from the field. It
        // starts disabled because the field starts empty.
        this.btShowPassword.setFocusable(false);
        this.btShowPassword.setEnabled(false);

        this.pfTextModuleManagement.requestFocusInWindow();
    }

    private void apply() {
        // The typed characters are turned into a String and looked up with contains in the
        // collection from welveDor.
        if (this.welveDor.getTextModulePasswords().contains(new String(this.pfTextModuleManagement.getPassword()))) {
            this.result = true;
            this.exit();
        } else {
            // The field is cleared on every failure, so each retry starts from an empty field.
            this.pfTextModuleManagement.setText("");

            // The counter is decremented before the test; a warning with the new count appears
            // only while attempts remain, and focus then returns to the field.
            if (--this.remainingAttempts > 0) {
                JOptionPane.showMessageDialog(this,
                        "<html>Das eingegebene Passwort ist ungültig.<br><br>Verbleibende Versuche: "
                                + this.remainingAttempts + "</html>",
                        "Passwort ungültig", JOptionPane.WARNING_MESSAGE);
                this.pfTextModuleManagement.requestFocusInWindow();
            } else {
                // The attempts are used up, so the dialog closes with result still false.
                this.exit();
            }
        }
    }

    /**
     * Every path that closes the dialog goes through here, including Cancel, Escape and the last
     * failed attempt.
     */
    private void exit() {
        this.dispose();
    }

    public boolean getResult() {
        return this.result;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source.equals(this.btOk))
            this.apply();
        else if (source.equals(this.btCancel))
            this.exit();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Object source = e.getSource();

        // Enter in the password field or on OK checks the password, and Enter on Cancel closes.
        // Escape closes from any of the three listened components, leaving result false.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (source.equals(this.pfTextModuleManagement) || source.equals(this.btOk))
                this.apply();
            else if (source.equals(this.btCancel))
                this.exit();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            this.exit();
    }

    /**
     * Only the password field's document carries a "source" property here, so the equals check
     * matches just that field. An empty field disables the reveal button.
     */
    private void textChanged(DocumentEvent e) {
        Object source = e.getDocument().getProperty("source");

        if (source.equals(this.pfTextModuleManagement))
            this.btShowPassword.setEnabled(this.pfTextModuleManagement.getPassword().length > 0);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Object source = e.getSource();

        // Echo character 0 shows the password as typed, only while the mouse button is held down
        // on an enabled reveal button.
        if (source.equals(this.btShowPassword) && this.btShowPassword.isEnabled())
            this.pfTextModuleManagement.setEchoChar((char) 0);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        Object source = e.getSource();

        if (source.equals(this.btShowPassword) && this.btShowPassword.isEnabled()) {
            // Restores masking with '*' and hands focus back to the field so typing can continue.
            this.pfTextModuleManagement.setEchoChar('*');
            this.pfTextModuleManagement.requestFocusInWindow();
        }
    }

    /**
     * All three kinds of document change go to textChanged, so the reveal button follows every
     * insert and removal.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        this.textChanged(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        this.textChanged(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        this.textChanged(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // intentionally empty
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // intentionally empty
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // intentionally empty
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // intentionally empty
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // intentionally empty
    }
}
