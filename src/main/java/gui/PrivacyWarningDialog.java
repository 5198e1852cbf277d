/*
 * Shows a modal warning about sending patient data by unencrypted e-mail and reports whether the
 * user confirmed it. The constructor builds the components and shows the dialog itself, so
 * setVisible blocks until apply or dispose ends it, and a caller reads getResult afterwards. Only
 * apply sets result to true. Cancelling, the close control and the C key all dispose the dialog
 * with result still false.
 */
package gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import util.MailIcons;
import util.Misc;

/**
 * This dialog warns the user about the privacy of unencrypted e-mails.
 */
public class PrivacyWarningDialog extends JDialog {
    private final JLabel lbText = new JLabel();
    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("Verstanden", MailIcons.getSmallImageIcon("actions", "dialog-ok-apply"));
    private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));

    /**
     * Defaults to false, so every way of closing except apply reports that the user did not
     * confirm.
     */
    private boolean result;

    public PrivacyWarningDialog(Window parent) {
        // DEFAULT_MODALITY_TYPE is Dialog's application-modal type, so other windows of the
        // application are blocked while the warning is open.
        super(parent, "Datenschutzwarnung", DEFAULT_MODALITY_TYPE);

        this.setIconImage(MailIcons.getSmallImageIcon("status", "dialog-warning").getImage());
        this.setResizable(false);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.initComponents();

        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    private void initComponents() {
        this.lbText
                .setText("<html>" //
                        + "Das Versenden von Patientendaten per unverschlüsselter E-Mail ist nur dann<br>" //
                        + "gestattet, wenn Sie eine entsprechende <b>Patientenerlaubnis</b> vorliegen haben." //
                        + "<br><br>" //
                        + "Sollten Sie <b>keine Patientenerlaubnis</b> vorliegen haben und die " //
                        + "Patientendaten<br>" //
                        + "dennoch per E-Mail versenden, verletzen Sie ein Privatgeheimnis der " //
                        + "Patientin bzw.<br>" //
                        + "des Patienten (siehe <b>§203 StGB</b>). Dieser Verstoß kann mit <font " //
                        + "color='red'><b>bis zu zwei" //
                        + " Jahren Haft</b></font><br>" //
                        + "oder <font color='red'><b>Geldstrafe</b></font> bestraft werden sowie <font " //
                        + "color='red'><b>berufsrechtliche " //
                        + "Konsequenzen</b></font> zur Folge<br>" //
                        + "haben.<br><br>" //
                        + "Bitte prüfen Sie also nochmals die Patientenerlaubnis der Patientin / des " //
                        + "Patienten<br>" //
                        + "und fahren Sie nur dann fort, wenn sie:" //
                        + "<ul>" //
                        + "<li>vorhanden ist,</li>" //
                        + "<li>eine entsprechende Klausel enthält und</li>" //
                        + "<li>noch gültig ist.</li>" //
                        + "</ul></html>");

        // Width 0 and a text field's preferred height keep both buttons at least one input line
        // tall.
        Dimension minButtonDimension = new Dimension(0, new JTextField().getPreferredSize().height);
        this.btOk.setMinimumSize(minButtonDimension);
        this.btCancel.setMinimumSize(minButtonDimension);

        this.plButtons.setLayout(new BoxLayout(this.plButtons, BoxLayout.LINE_AXIS));
        this.plButtons.add(this.btOk);
        // A fixed 5-pixel gap; unlike the dialogs that take a WelveDor, nothing here scales with
        // the font size.
        this.plButtons.add(Box.createHorizontalStrut(5));
        this.plButtons.add(this.btCancel);

        this.pack();

        // The layout is set after the first pack. pack runs again after each add, and the pack
        // after the button row is added sets the final size with both rows.
        this.setLayout(new GridBagLayout());
        this.add(this.lbText, Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(8, 8, 22, 8)));

        this.pack();

        // The local createGBC sets only the row and the insets, so gridx keeps the
        // GridBagConstraints default of RELATIVE.
        GridBagConstraints gbc = this.createGBC(1, new Insets(0, 0, 8, 8));
        gbc.anchor = GridBagConstraints.LINE_END;
        this.add(this.plButtons, gbc);

        this.pack();

        JComponent[] components = new JComponent[] {this.btOk, this.btCancel};
        Misc.unifyComponentSize(btOk, btCancel);
        Misc.addArrowKeyListener(components);
        Misc.setMoveDefaultButton(this, this.btOk, components);
        Misc.addEscapeKeyListener(this, false);
        // Plain V and C with no modifier are bound WHEN_IN_FOCUSED_WINDOW, so they work whichever
        // component has focus. V runs apply through the "understand" action, and C disposes
        // through "cancel".
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "understand");
        this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, 0), "cancel");
        this.rootPane.getActionMap().put("understand", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                apply();
            }
        });
        this.rootPane.getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Clicking Verstanden confirms; clicking Abbrechen closes without setting result.
        this.btOk.addActionListener(e -> apply());
        this.btCancel.addActionListener(e -> dispose());

        // These mnemonics, pressed with Alt, click the buttons as a mouse click would.
        this.btOk.setMnemonic('v');
        this.btCancel.setMnemonic('a');

        // Initial focus goes to the cancel button rather than to the confirming one.
        this.btCancel.requestFocusInWindow();
    }

    private GridBagConstraints createGBC(int gridY, Insets insets) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = gridY;
        gbc.insets = insets;
        return gbc;
    }

    /**
     * result is set before dispose, so it is already true when the blocked constructor returns to
     * the caller.
     */
    private void apply() {
        this.result = true;
        dispose();
    }

    public boolean getResult() {
        return this.result;
    }
}
