/*
 * Shows a modal dialog with an explanatory text and a five-digit code field, and reports whether
 * the user typed text equal to Misc.DAILY_CODE. The constructor builds and shows the dialog, and
 * because the dialog is modal it returns only after the dialog is disposed, so callers read
 * getResult afterwards. The OK button, or Enter on the field or on OK, leads to apply, which
 * compares the text and counts down the allowed attempts. Cancel and Escape dispose at once
 * without touching the result. The result field is only ever set to true, so every other way out
 * leaves it false.
 */
package gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

import util.MailIcons;
import util.Misc;

/**
 * Modal dialog to let the user enter the "Tagescode" to confirm the activation
 * of the mail function.
 *
 */
public class MailActivationDialog extends JDialog implements ActionListener, KeyListener {

  // Gui
  private final JLabel lbText = new JLabel();
  private final JLabel lbDailyCode = new JLabel("Tagescode:");
  private JFormattedTextField tfDailyCode;
  private final JPanel plButtons = new JPanel();
  private final JButton btOk = new JButton("OK", MailIcons.getSmallImageIcon("actions", "dialog-ok"));
  private final JButton btCancel = new JButton("Abbrechen",
          MailIcons.getSmallImageIcon("actions", "dialog-cancel"));

  // Global variables/objects
  private int remainingAttempts = 3;
  /**
   * Defaults to false and is set to true only on a matching code.
   */
  private boolean result;

  /**
   * Constructor.
   *
   * @param parent Parent JFrame
   */
  public MailActivationDialog(JFrame parent) {
    super(parent, "E-Mail-Funktion aktivieren", true);
    // Prepare gui & show it
    setIconImage(MailIcons.getSmallImageIcon("actions", "mail-mark-unread").getImage());
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    initComponents();
    setLocationRelativeTo(parent);
    // Blocks here until dispose is called, since the dialog is modal.
    setVisible(true);
  }

  /**
   * Initialize the components of this dialog.
   */
  private void initComponents() {
    lbText.setText("<html>Mit der E-Mail-Funktion können Dokumente aus dem EVA-Archiv per<br>"
            + "Mausklick an Patientinnen und Patienten geschickt werden.<br><br>"
            + "Wenn Sie diese Funktion freischalten möchten, dürfen Sie sich jeder-<br>"
            + "zeit bei unserer Hotline melden, die Ihnen eine kurze Einweisung in<br>"
            + "die Funktion und in die benötigte Patientenerlaubnis gibt.</html>");
    try {
      // The mask accepts exactly five digits; setting and committing an empty value gives the
      // field a blank starting state.
      tfDailyCode = new JFormattedTextField(new MaskFormatter("#####"));
      tfDailyCode.setValue("");
      tfDailyCode.commitEdit();
    } catch (ParseException ex) {
    }
    // Zero width with a text field's preferred height makes both buttons at least as tall as an
    // input line.
    Dimension minButtonDimension = new Dimension(0, new JTextField().getPreferredSize().height);
    btOk.setMinimumSize(minButtonDimension);
    btCancel.setMinimumSize(minButtonDimension);
    plButtons.setLayout(new BoxLayout(plButtons, BoxLayout.LINE_AXIS));
    plButtons.add(Box.createHorizontalGlue());
    plButtons.add(btOk);
    plButtons.add(Box.createHorizontalStrut(5));
    plButtons.add(btCancel);
    setLayout(new GridBagLayout());
    add(lbText, Misc.createGBC(0, 0, -2, new Insets(8, 8, 15, 8)));
    add(lbDailyCode, Misc.createGBC(0, 1, 1, new Insets(0, 8, 22, 10)));
    GridBagConstraints gbc = Misc.createGBC(1, 1, GridBagConstraints.RELATIVE, new Insets(0, 0, 22, 8));
    add(tfDailyCode, gbc);
    gbc = Misc.createGBC(0, 2, 2, new Insets(0, 0, 8, 8));
    gbc.anchor = GridBagConstraints.LINE_END;
    add(plButtons, gbc);
    pack();
    Misc.unifyComponentSize(btOk, btCancel);
    tfDailyCode.addKeyListener(this);
    btOk.addKeyListener(this);
    btCancel.addKeyListener(this);
    lbDailyCode.setLabelFor(tfDailyCode);
    btOk.addActionListener(this);
    btCancel.addActionListener(this);
    lbDailyCode.setDisplayedMnemonic('t');
    btOk.setMnemonic('o');
    btCancel.setMnemonic('a');
  }

  /**
   * Apply this dialog's actions (= check if input is valid).
   */
  private void apply() {
    // On a match the dialog closes with result true; any other text clears the field and costs one
    // attempt.
    if (tfDailyCode.getText().equals(Misc.DAILY_CODE)) {
      result = true;
      exit();
    } else {
      try {
        tfDailyCode.setValue("");
        tfDailyCode.commitEdit();
      } catch (ParseException ex) {
      }
      if (--remainingAttempts > 0) {
        // The message box is modal over this dialog, so focus goes back to the code field only
        // after the warning is dismissed.
        JOptionPane.showMessageDialog(this,
                "<html>Der eingegebene Tagescode ist ungültig.<br><br>Verbleibende Versuche: " +
                remainingAttempts + "</html>", "Tagescode ungültig", JOptionPane.WARNING_MESSAGE);
        tfDailyCode.requestFocusInWindow();
      } else {
        exit();
      }
    }
  }

  /**
   * Close the dialog.
   */
  private void exit() {
    dispose();
  }

  /**
   * Getter for the result.
   *
   * @return <code>true</code> if the daily code was correctly entered,
   *         <code>false</code> if the dialog was exited in any other way
   */
  public boolean getResult() {
    return result;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source.equals(btOk)) {
      apply();
    } else if (source.equals(btCancel)) {
      exit();
    }
  }

  @Override
  public void keyPressed(KeyEvent e) {
    Object source = e.getSource();
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      // Enter in the code field submits like the OK button, so the user need not leave the field.
      if (source.equals(tfDailyCode) || source.equals(btOk)) {
        apply();
      } else if (source.equals(btCancel)) {
        exit();
      }
    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      // Escape closes the dialog from any component that registered this listener, leaving the
      // result as it was.
      exit();
    }
  }

  @Override
  public void keyTyped(KeyEvent e) {
  }

  @Override
  public void keyReleased(KeyEvent e) {
  }

}
