package gui;

import welvedor.WelveDor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import util.MailIcons;
import util.Misc;

/**
 * Modal dialog to let the user choose one of the available form stamps.
 *
 */
public class FormStampDialog extends JDialog implements ActionListener, ItemListener, KeyListener {

  // Gui
  private final JLabel lbStampChooser = new JLabel("Stempel:");
  /**
   * Items are labelled by FormStamp.toString(), i.e. "number – name".
   */
  private final JComboBox<FormStamp> cbStampChooser = new JComboBox<FormStamp>();
  private final JTextArea taStampPreview = new JTextArea();
  private final JPanel bottomButtonBar = new JPanel();
  private final JButton btChoose = new JButton("Auswählen", MailIcons.getSmallImageIcon("actions", "dialog-ok-apply"));
  private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));

  // General variables/objects
  private final double fontSize;
  /**
   * The chooser is filled in this map's iteration order, which HashMap does not define, so the
   * item order and the first preselected stamp are not fixed.
   */
  private final HashMap<Integer, FormStamp> formStamps;
  /**
   * Starts true so that itemStateChanged ignores chooser events until initComponents has finished
   * filling the chooser.
   */
  private boolean blockFormStampChangeEvents = true;
  private FormStamp result;

  /**
   * Constructor.
   *
   * @param welveDor WelveDor instance
   * @param parent Parent dialog
   */
  public FormStampDialog(WelveDor welveDor, JDialog parent) {
    // Modal: setVisible(true) at the end of this constructor blocks until the dialog is disposed,
    // so getSelectedStamp() is read only after the constructor returns.
    super(parent, true);
    // Get needed stuff
    fontSize = welveDor.getFontSize();
    formStamps = welveDor.getFormStamps();
    // Prepare gui & show it
    parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setIconImage(MailIcons.getSmallImageIcon("actions", "view-certificate-sign").getImage());
    setTitle("Formularstempel auswählen");
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    initComponents();
    setLocationRelativeTo(parent);
    parent.setCursor(Cursor.getDefaultCursor());
    setVisible(true);
  }

  /**
   * Initialize the components of this dialog.
   */
  private void initComponents() {
    // Sizes scale with the font size so the preview still fits 9 lines at larger fonts.
    taStampPreview.setMinimumSize(new Dimension(size(300), size(155)));
    taStampPreview.setRows(9);
    bottomButtonBar.setLayout(new BoxLayout(bottomButtonBar, BoxLayout.X_AXIS));
    bottomButtonBar.add(btChoose);
    bottomButtonBar.add(Box.createHorizontalStrut(5));
    bottomButtonBar.add(btCancel);
    setLayout(new GridBagLayout());
    add(lbStampChooser, Misc.createGBC(0, 0, 1, new Insets(size(8), size(8), size(5), size(5))));
    add(cbStampChooser, Misc.createGBC(1, 0, 1, new Insets(size(8), 0, size(5), size(8))));
    add(taStampPreview, Misc.createGBC(0, 1, -2, new Insets(0, size(8), size(22), size(8))));
    GridBagConstraints gbc = Misc.createGBC(0, 2, 2, new Insets(0, size(8), size(8), size(8)));
    gbc.anchor = GridBagConstraints.LINE_END;
    add(bottomButtonBar, gbc);
    // Packed before items are added, so the chooser's width is not taken from the stamp labels.
    pack();
    // Fill the stamp chooser
    formStamps.values().forEach((fs) -> {
      cbStampChooser.addItem(fs);
    });
    // And add listeners
    cbStampChooser.addItemListener(this);
    btChoose.addKeyListener(this);
    btCancel.addKeyListener(this);
    cbStampChooser.addKeyListener(this);
    taStampPreview.addKeyListener(this);
    btChoose.addActionListener(this);
    btCancel.addActionListener(this);
    // Execute startup actions
    blockFormStampChangeEvents = false;
    // Shows the preview for the stamp the chooser selected when the first item was added; this
    // must follow clearing the block flag, or the call would be ignored.
    itemStateChanged(new ItemEvent(cbStampChooser, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.SELECTED));
    taStampPreview.setEditable(false);
    btChoose.setMnemonic('a');
    btCancel.setMnemonic('c');
    btChoose.requestFocusInWindow();
  }

  /**
   * Calculate the font-size dependent (absolute) size.
   *
   * @param px Original pixel size
   * @return The size corrected for the current font size
   */
  private int size(int px) {
    // Truncates instead of rounding, e.g. fontSize 1.1: 155 * 1.1 = 170.5 becomes 170.
    return (int) (px * fontSize);
  }

  /**
   * Invoked when the "Choose" button was clicked.
   */
  private void choose() {
    result = (FormStamp) cbStampChooser.getSelectedItem();
    exit();
  }

  /**
   * Invoked when the "Cancel" button was clicked.
   */
  private void cancel() {
    result = null;
    exit();
  }

  /**
   * Close the dialog.
   */
  private void exit() {
    dispose();
  }

  /**
   * Getter for the selected form stamp.
   *
   * @return <code>FormStamp</code> if the user chose a stamp,
   *         <code>null</code> if the dialog was escaped
   */
  public FormStamp getSelectedStamp() {
    // Also null after Escape or closing the window, since only choose() assigns a stamp.
    return result;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source.equals(btChoose)) {
      choose();
    } else if (source.equals(btCancel)) {
      cancel();
    }
  }

  @Override
  public void keyPressed(KeyEvent e) {
    Object source = e.getSource();
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      if (source.equals(btChoose)) {
        choose();
      } else if (source.equals(btCancel)) {
        cancel();
      }
    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      // While the chooser's popup is open, Escape is left to close only the popup; otherwise it
      // closes the dialog with no stamp chosen.
      if (!source.equals(cbStampChooser) || !cbStampChooser.isPopupVisible()) {
        exit();
      }
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {}

  @Override
  public void keyTyped(KeyEvent e) {}
            
  @Override
  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();
    if (source.equals(cbStampChooser)) {
      if (blockFormStampChangeEvents) {
        return;
      }
      // Deferred to the event thread so the chooser's selection has settled before it is read.
      SwingUtilities.invokeLater(() -> {
        FormStamp stamp = (FormStamp) cbStampChooser.getSelectedItem();
        // Show the stamp text without the doctor placeholder lines, padded to 9 lines
        String text = "";
        // The stored text is already trimmed, so it has no leading or trailing blank lines.
        String[] lines = stamp.getText().split("\n");
        for (String line : lines) {
          if (!line.contains("(ARZTLANR:") && !line.contains("(ARZTNAME:") &&
                  !line.contains("(ARZTFACHBEZ:") && !line.contains("(ARZTBSNR:")) {
            text += line + "\n";
          }
        }
        if (!text.isEmpty()) {
          // Drops the trailing newline added after the last kept line.
          text = text.substring(0, text.length() - 1);
        }
        int lineCount = text.split("\n").length;
        // Pads to 9 lines to match setRows(9), e.g. 2 kept lines get 7 extra newlines (8 in all, 9
        // lines). An empty result counts as 1 line and gets 8. Texts longer than 9 lines are not
        // cut.
        for (int i = 0; i < 9 - lineCount; i++) {
          text += "\n";
        }
        taStampPreview.setText(text);
      });
    }
  }

  /**
   * Nested class to store one form stamp together with its number and doctor id.
   */
  public static class FormStamp {

    private String number;
    private String name;
    private String bsnr;
    private String lanrText;
    private String text;
    private String[] lanrs;

    /**
     * Constructor.
     */
    public FormStamp() {}

    /**
     * Getter for the <code>number</code> property.
     *
     * @return <code>number</code> property
     */
    public String getNumber() {
      return number;
    }

    /**
     * Setter for the <code>number</code> property.
     *
     * @param number <code>number</code> property
     */
    public void setNumber(String number) {
      // Each setter trims its value; a null argument throws NullPointerException.
      this.number = number.trim();
    }

    /**
     * Getter for the <code>name</code> property.
     *
     * @return <code>name</code> property
     */
    public String getName() {
      return name;
    }

    /**
     * Setter for the <code>name</code> property.
     *
     * @param name <code>name</code> property
     */
    public void setName(String name) {
      this.name = name.trim();
    }

    /**
     * Getter for the <code>bsnr</code> property.
     *
     * @return <code>bsnr</code> property
     */
    public String getBsnr() {
      return bsnr;
    }

    /**
     * Setter for the <code>bsnr</code> property.
     *
     * @param bsnr <code>bsnr</code> property
     */
    public void setBsnr(String bsnr) {
      this.bsnr = bsnr.trim();
    }

    /**
     * Getter for the <code>lanrText</code> property.
     *
     * @return <code>lanrText</code> property
     */
    public String getLanrText() {
      return lanrText;
    }

    /**
     * Setter for the <code>lanrText</code> property.
     *
     * @param lanrText <code>lanrText</code> property
     */
    public void setLanrText(String lanrText) {
      this.lanrText = lanrText.trim();
    }

    /**
     * Getter for the <code>text</code> property.
     *
     * @return text property
     */
    public String getText() {
      return text;
    }

    /**
     * Setter for the <code>text</code> property.
     *
     * @param text <code>text</code> property
     */
    public void setText(String text) {
      this.text = text.trim();
    }

    /**
     * Getter for the <code>lanrs</code> property.
     *
     * @return <code>lanrs</code> property
     */
    public String[] getLanrs() {
      // Returns the stored array itself, so changes by the caller affect this stamp.
      return lanrs;
    }

    /**
     * Setter for the <code>lanrs</code> property.
     *
     * @param lanrs <code>lanrs</code> property
     */
    public void setLanrs(String[] lanrs) {
      // Stores a trimmed copy; null is kept as null, and a null element throws
      // NullPointerException.
      if (lanrs != null) {
        String[] copiedLanrs = new String[lanrs.length];
        for (int i = 0; i < lanrs.length; i++) {
          copiedLanrs[i] = lanrs[i].trim();
        }
        this.lanrs = copiedLanrs;
      } else {
        this.lanrs = lanrs;
      }
    }

    /**
     * Return the String representation of this class
     *
     * @return String representation
     */
    @Override
    public String toString() {
      // Unset fields appear as "null" in the chooser.
      return number + " – " + name;
    }

  }

}
