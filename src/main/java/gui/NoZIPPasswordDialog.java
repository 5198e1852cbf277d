/*
 * Shows a modal warning that files are about to be sent without a ZIP password, and records which
 * of three choices the user makes as a Result. The constructor builds the components, centres the
 * dialog on its parent and shows it. Because the dialog is modal, setVisible blocks until a
 * handler calls dispose, so a caller reads getResult once the constructor returns. Clicks go
 * through actionPerformed and key presses on a focused button go through keyPressed; both set
 * result and then dispose. Closing by the window's close control sets nothing, so result keeps its
 * initial value.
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

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.MailIcons;
import util.Misc;

/**
 * This dialog asks the user if they really want to send files without setting
 * a ZIP password.
 */
public class NoZIPPasswordDialog extends JDialog implements ActionListener, KeyListener {
    /**
     * Outcome for the caller: ATTACH_RAW for the button that attaches the files unzipped,
     * NO_PASSWORD for the button that builds a ZIP without password, and CANCEL for everything
     * else.
     */
    public enum Result {
        ATTACH_RAW, NO_PASSWORD, CANCEL
    }

    private final WelveDor welveDor;
    private final JLabel lbText = new JLabel();
    private final JPanel plButtons = new JPanel();
    /**
     * This button and btZIP get their text and tool tips in initComponents, because the wording
     * depends on singleFile.
     */
    private final JButton btAttachRaw = new JButton(MailIcons.getSmallImageIcon("actions", "archive-insert"));
    private final JButton btZIP =
            new JButton(MailIcons.getSmallImageIcon("actions", "document-decrypt"));
    private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));

    /**
     * Starts as CANCEL, so any way of closing that sets no value, such as the title-bar close
     * control, reports a cancel.
     */
    private Result result = Result.CANCEL;

    /**
     * singleFile only chooses between singular and plural wording in the button text and tool
     * tips.
     */
    public NoZIPPasswordDialog(WelveDor welveDor, JDialog parent, boolean singleFile) {
        super(parent, "Kein ZIP-Passwort festgelegt", true);

        // Must be assigned before initComponents runs, because initComponents reads
        // welveDor.getFontSize() to scale the spacing.
        this.welveDor = welveDor;

        this.setIconImage(MailIcons.getSmallImageIcon("status", "dialog-warning").getImage());
        this.setResizable(false);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.initComponents(singleFile);

        // Placed after initComponents, whose pack call fixes the size that centring on the parent
        // depends on.
        this.setLocationRelativeTo(parent);
        // Blocks here until a handler disposes the dialog, because the dialog is modal.
        this.setVisible(true);
    }

    private void initComponents(boolean singleFile) {
        this.lbText
                .setText("<html>" //
                        + "Sie haben <font color=red><b>kein ZIP-Passwort</b></font>&nbsp; festgelegt.<br><br>" //
                        + "<b>ZIP-Passwörter sind wichtig, um die Sicherheit der zu sendenden " //
                        + "Patientendaten zu erhöhen</b>.<br>" //
                        + "Dateien, die per unverschlüsselter E-Mail gesendet werden, sind " //
                        + "<b>für alle Beteiligten im<br>" //
                        + "Kommunikationsweg frei einsehbar</b>, darunter auch für Ihre E-Mail- und " //
                        + "Internet-Provider.<br><br>" //
                        + "Wir von Musterfirma <b>raten daher dringend, ein sicheres Einmalpasswort</b> für die zu " //
                        + "sendenden<br>Dateien <b>festzulegen</b>.<br><br><br><font color=blue><u><b>Hinweis " //
                        + "für Smartphones</b></u></font>" //
                        + "<br><br>Sollte der Patient die Dateien auf seinem Smartphone betrachten wollen, sollten " //
                        + "Sie nachfragen,<br>" //
                        + "ob er ein <b>aktuelles iPhone</b> benutzt. Ist dies der Fall, können Sie " //
                        + "die Dateien ohne großen<br>" //
                        + "Mehraufwand für den Patienten <b>passwortgeschützt senden</b>, da er diese direkt in " //
                        + "der Standard-<br>E-Mail-App entpacken kann.<br><br><b>Android-Smartphones</b> hingegen " //
                        + "<b>unterstützen passwortgeschützte Dateien meist nicht</b> ohne<br>" //
                        + "eigens getroffene Vorkehrungen, daher sollten Sie in diesem Fall abwägen, ob Sie die " //
                        + "Daten<br><b>dennoch mit einem Passwort schützen</b> möchten " //
                        + "(<font color=green><b>unsere Empfehlung</b></font>) oder sie stattdessen<br>" //
                        + "direkt und unverschlüsselt anhängen " //
                        + "(<font color=red><b>davon raten wir ab</b></font>)." //
                        + "<br><br>" //
                        + "Die <b>Links der Index-Datei</b>, die generiert wird, " //
                        + "<b>funktionieren hingegen grundsätzlich nicht auf<br>" //
                        + "Smartphones</b>, da diese andere Sicherheitskonzepte verfolgen als beispielsweise " //
                        + "Windows.<br>" //
                        + "Die volle Funktionalität der Index-Datei ist nur dann gegeben, wenn diese " //
                        + "an einem Rechner<br>" //
                        + "aufgerufen wird und die Dateien nicht direkt und unverschlüsselt angehängt wurden." //
                        + "</html>");

        // Spacing scales with welveDor.getFontSize() and the cast truncates. With a factor of 1.5
        // this gives 33, 12 and 7 (7.5 truncated).
        final int size22 = (int) (22 * welveDor.getFontSize());
        final int size8 = (int) (8 * welveDor.getFontSize());
        final int size5 = (int) (5 * welveDor.getFontSize());

        // For example, singleFile true gives "Datei ungezippt anhängen" and false gives "Dateien
        // ungezippt anhängen".
        this.btAttachRaw.setText((singleFile ? "Datei" : "Dateien") + " ungezippt anhängen");
        this.btAttachRaw.setToolTipText(
                "Die " + (singleFile ? "Datei" : "Dateien") + " direkt an die E-Mail anhängen");

        this.btZIP.setText("ZIP-Datei ohne Passwort erzeugen");
        this.btZIP.setToolTipText(
                "Die " + (singleFile ? "Datei" : "Dateien") + " gezippt an die E-Mail anhängen");

        // Width 0 and the preferred height of a default text field, so no button is laid out lower
        // than a one-line input field.
        Dimension minButtonDimension = new Dimension(0, new JTextField().getPreferredSize().height);
        this.btAttachRaw.setMinimumSize(minButtonDimension);
        this.btZIP.setMinimumSize(minButtonDimension);
        this.btCancel.setMinimumSize(minButtonDimension);

        // Buttons sit in one row, separated by struts of size5, so the gaps scale with the font
        // size like the insets do.
        this.plButtons.setLayout(new BoxLayout(this.plButtons, BoxLayout.X_AXIS));
        this.plButtons.add(this.btAttachRaw);
        this.plButtons.add(Box.createHorizontalStrut(size5));
        this.plButtons.add(this.btZIP);
        this.plButtons.add(Box.createHorizontalStrut(size5));
        this.plButtons.add(this.btCancel);

        this.setLayout(new GridBagLayout());
        // The label takes row 0, and its bottom inset of size22 leaves the larger gap between the
        // text and the buttons.
        this.add(this.lbText,
                Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(size8, size8, size22, size8)));

        GridBagConstraints gbc =
                Misc.createGBC(0, 1, GridBagConstraints.RELATIVE, new Insets(0, size8, size8, size8));
        // LINE_END pushes the button row to the trailing edge, which is the right side in
        // left-to-right locales.
        gbc.anchor = GridBagConstraints.LINE_END;
        this.add(this.plButtons, gbc);

        // Sizes the dialog to the preferred sizes of the label and the button row.
        this.pack();

        Misc.setFocusOrder(this, this.btAttachRaw, this.btZIP, this.btCancel);
        Misc.addArrowKeyListener(this.btAttachRaw, this.btZIP, this.btCancel);
        Misc.setMoveDefaultButton(this, this.btCancel, this.btAttachRaw, this.btZIP);

        // With Alt, these mnemonics click the buttons and so reach actionPerformed; the plain
        // letters are handled separately in keyPressed.
        btAttachRaw.setMnemonic('d');
        btZIP.setMnemonic('z');
        btCancel.setMnemonic('c');

        this.btAttachRaw.addActionListener(this);
        this.btZIP.addActionListener(this);
        this.btCancel.addActionListener(this);

        // The key listener is attached only to the three buttons, so keyPressed sees keys only
        // while one of them has focus.
        this.btAttachRaw.addKeyListener(this);
        this.btZIP.addKeyListener(this);
        this.btCancel.addKeyListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // The source is compared with each button; an event from any other source leaves result
        // unchanged, but the dialog is still disposed below.
        if (source.equals(btAttachRaw))
            result = Result.ATTACH_RAW;
        else if (source.equals(btZIP))
            result = Result.NO_PASSWORD;
        else if (source.equals(btCancel))
            result = Result.CANCEL;

        dispose();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Object source = e.getSource();

        // Enter takes the result of whichever button has focus, as a click would. Escape and C
        // cancel, D attaches raw and Z zips without a password, whichever button has focus. Other
        // keys leave the dialog open.
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                if (source.equals(btAttachRaw))
                    result = Result.ATTACH_RAW;
                else if (source.equals(btZIP))
                    result = Result.NO_PASSWORD;
                else if (source.equals(btCancel))
                    result = Result.CANCEL;

                dispose();

                break;
            case KeyEvent.VK_ESCAPE:
                result = Result.CANCEL;
                dispose();
                break;
            case KeyEvent.VK_C:
                result = Result.CANCEL;
                dispose();
                break;
            case KeyEvent.VK_D:
                result = Result.ATTACH_RAW;
                dispose();
                break;
            case KeyEvent.VK_Z:
                result = Result.NO_PASSWORD;
                dispose();
                break;
            default:
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Meaningful once the constructor has returned, since the constructor only returns after
     * dispose.
     */
    public Result getResult() {
        return result;
    }
}
