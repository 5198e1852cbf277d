/*
 * Composes and dispatches an e-mail for the current patient or another recipient, in a modal
 * dialog that blocks its constructor until it is closed. The constructor takes the connector, UCI
 * and logger from welveDor and calls initComponents. That method lays out the form and, through
 * MUMPS commands on evaConnector, loads sender profiles, patient data, salutations, attachments
 * and text modules. The send button runs checkMailContents on the event thread, then sendMail on a
 * worker thread. sendMail picks a delivery route (external program, mailto handler or direct
 * SMTP), prepares the attachments as raw files, one encrypted PDF or a ZIP, delivers, optionally
 * calls recordMail, and disposes with SUCCESS. Fields such as attachRaw, evaArchivFileNames and
 * the text module baseline carry state between these steps.
 */
package gui;

import com.jidesoft.combobox.SortableComboBoxModel;
import com.sun.mail.smtp.SMTPTransport;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;
import de.abasoftgmbh.EVAJavaCouplingInterface.Global;
import de.abasoftgmbh.EVAJavaCouplingInterface.GlobalMap;
import de.abasoftgmbh.EVAJavaCouplingInterface.MumpsHelper;
import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.abasoftgmbh.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;

import welvedor.WelveDor;
import welvedor.IndexSection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import util.MailIcons;
import util.Misc;
import util.Result;
import util.Version;

public class MailDialog extends JDialog implements WindowListener, FocusListener, KeyListener, DocumentListener, MouseListener, ItemListener, ActionListener
{
	private static final Pattern patternEmail = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");

	// ###########
	// Komponenten
	// ###########
	private final JPanel plRecipient = new JPanel(new GridBagLayout());
	private final JLabel lbFrom = new JLabel("Von:");
	/**
	 * Filled by queryEmailAccounts with sender profile labels, always followed by the
	 * defaultEmailProgram entry as the last item; any other selection makes sendMail send directly
	 * over SMTP.
	 */
	private final ExtendedPopupComboBox cbFrom = new ExtendedPopupComboBox();
	private final JLabel lbTo = new JLabel("An:");
	private final JLabel lbSubject = new JLabel("Betreff:");
	private final JLabel lbSalutation = new JLabel("Anrede:");
	private final JTextField tfTo = new JTextField();
	private final JTextField tfSubject = new JTextField();
	/**
	 * Items are added only when a patient number above zero is set, in a fixed order whose index
	 * is what text modules store; otherwise the box is disabled and stays empty.
	 */
	private final ExtendedPopupComboBox cbSalutation = new ExtendedPopupComboBox();

	private final JPanel plAttachmentHeader = new JPanel(new GridBagLayout());
	private final JLabel lbAttachment = new JLabel("Anhang:");
	private final JButton btAttachFiles = new JButton(MailIcons.getSmallImageIcon("status", "mail-attachment"));
	private final JPanel plAttachment = new JPanel(new GridBagLayout());
	/**
	 * Each element wraps either an index section or a plain file; when an archive directory
	 * exists, evaArchivAttachment is added first, so it sits at index 0.
	 */
	private final DefaultListModel<Attachment> modelAttachment = new DefaultListModel<>();
	private final JList<Attachment> jlAttachment = new JList<>(modelAttachment);
	private final JScrollPane spAttachment = new JScrollPane(jlAttachment);
	private final JLabel lbZIPPassword = new JLabel("ZIP-Passwort:");
	/**
	 * The same password protects the ZIP file or, for a single PDF, the PDF itself; the field is
	 * enabled only while the attachment list is non-empty.
	 */
	private final JPasswordField pfZIP = new JPasswordField();
	private final JButton btShowZIPPassword = new JButton(MailIcons.getSmallImageIcon("actions", "edit-find"));
	private final JTextArea taMailText = new JTextArea();
	private final JScrollPane spMailText = new JScrollPane(taMailText);

	private final JPanel plButtons = new JPanel(new GridBagLayout());
	/**
	 * Its model is rebuilt from textModules after every add or delete, and selecting an item loads
	 * that module through itemStateChanged.
	 */
	private final ExtendedPopupComboBox cbTextModules = new ExtendedPopupComboBox();
	private final JButton btDeleteTextModule = new JButton(MailIcons.getSmallImageIcon("actions", "list-remove"));
	private final JButton btSaveTextModule = new JButton(MailIcons.getSmallImageIcon("actions", "document-save"));
	private final JButton btSendMail = new JButton("E-Mail senden", MailIcons.getSmallImageIcon("actions", "dialog-ok-apply"));
	private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));

	/**
	 * Attached to every focusable component in initComponents, so these shortcuts work wherever
	 * the focus is: Ctrl+S saves only while the save button is enabled, and Escape cancels and
	 * closes the dialog.
	 */
	private final KeyAdapter myKeyAdapter = new KeyAdapter()
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			if(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_S && btSaveTextModule.isEnabled())
				saveTextModuleChanges();
			else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				// Set before dispose so a caller that reads getResult after the modal constructor
				// returns sees the cancellation.
				result = Result.CANCELLED;
				dispose();
			}
		}
	};

	/**
	 * Filled once, after the layout is complete; used both to attach myKeyAdapter and to disable
	 * everything while sendMail runs on its worker thread.
	 */
	private final ArrayList<Component> allComponents = new ArrayList<>();

	// ##################
	// Sonstige Attribute
	// ##################
	private WelveDor welveDor;
	private EVAConnector evaConnector;
	private String uci;
	private Logger logger;

	/**
	 * Stays null when welveDor has no archive directory. Attachment does not override equals, so
	 * every equals or contains check against this field compares by identity.
	 */
	private Attachment evaArchivAttachment;
	/**
	 * Cleared and refilled by sendMail with the archive's file names in walk order; recordMail
	 * reads it afterwards, so it reflects the most recent send attempt.
	 */
	private final LinkedList<String> evaArchivFileNames = new LinkedList<>();
	private final JFileChooser fileChooser = new JFileChooser(); // Datei-Öffnen-Dialog
	/**
	 * Drawn by the list renderer for an attachment whose icon is null, so all rows keep the same
	 * text indent.
	 */
	private final ImageIcon transparentIcon = Misc.createTransparentIcon(16, 16);

	/**
	 * Label of the last sender entry; selecting it routes sendMail to a configured desktop program
	 * or the mailto handler, and the comparison is by string equality.
	 */
	private final String defaultEmailProgram = "E-Mail-Programm";

	/**
	 * Addresses exactly as stored for the patient, after filtering with patternEmail; used to
	 * prefill the recipient field and to build a merged list when new addresses are added.
	 */
	private final ArrayList<String> patientEmailAddresses = new ArrayList<>();
	/**
	 * Lower-case copies, so checkMailContents can test whether entered addresses are already
	 * stored regardless of case.
	 */
	private final ArrayList<String> normalizedPatientEmailAddresses = new ArrayList<>();

	// Attribute für Textbausteine
	private String textModule = "";
	/**
	 * Together with salutation and mailText, this is the baseline of the loaded text module;
	 * checkTextModuleChanges enables saving only while the form differs from it.
	 */
	private String subject = "";
	private String patientGender = "";
	private String patientBirthdate = "";
	private String patientPLZ = "";
	private int salutation;
	private String mailText = "";

	/**
	 * Reset to false at each checkMailContents call and set only by the no-password dialog;
	 * sendMail, generateAttachmentDirectory and recordMail read it for the same send.
	 */
	private boolean attachRaw;
	/**
	 * After queryTextModules, index 0 always holds an empty string, which stands for the empty
	 * "new text module" entry, so size() > 1 means at least one stored module.
	 */
	private final ArrayList<String> textModules = new ArrayList<>();
	/**
	 * Once a TextModulePasswordDialog succeeds this becomes false and stays false, so the password
	 * is asked at most once successfully per dialog.
	 */
	private boolean askForPassword;

	/**
	 * Maps a sender profile label, the same string shown in cbFrom, to its signature lines; filled
	 * once in queryEmailAccounts.
	 */
	private final HashMap<String, String[]> signatures = new HashMap<>();

	/**
	 * NOT_SET until the dialog ends; SUCCESS after a delivery, CANCELLED on cancel or Escape. The
	 * mailto branch also uses it briefly to learn that its runnable failed.
	 */
	private Result result = Result.NOT_SET;

	// ###################
	// Standard-Konstruktor
	// ###################
	public MailDialog(WelveDor welveDor)
	{
		this.welveDor = welveDor;
		// These must be read before initComponents, which uses the connector, the UCI and the
		// logger throughout.
		this.evaConnector = welveDor.getEVAConnector();
		this.uci = welveDor.getUCI();
		this.logger = welveDor.getLogger();

		// Begrenzung auf dieses Fenster & Icon für das Fenster festlegen
		setModal(true);
		setIconImage(MailIcons.getSmallImageIcon("actions", "mail-mark-unread").getImage());
		// Schließverhalten definieren
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Builds and fills the whole dialog; the dialog must be complete before it is positioned
		// and shown.
		initComponents();

		// Positioning needs the final size that pack and the stored preference gave the dialog in
		// initComponents.
		setLocationRelativeTo(welveDor.getParent());
		// Because the dialog is modal, this call blocks until dispose, so when the constructor
		// returns, getResult already holds the final outcome.
		setVisible(true);
	}

	// ############################################
	// GUI-Aufbau & Event-Listener-Zuweisung
	// ############################################
	private void initComponents()
	{
		// Größe der Textfelder und ComboBoxen anpassen
		Dimension formTextfieldDimension = new Dimension(size(250), (int) new JTextField().getPreferredSize().getHeight());
		cbFrom.setMinimumSize(formTextfieldDimension);
		cbFrom.setPreferredSize(formTextfieldDimension);
		tfTo.setMinimumSize(formTextfieldDimension);
		tfTo.setPreferredSize(formTextfieldDimension);
		tfSubject.setMinimumSize(formTextfieldDimension);
		tfSubject.setPreferredSize(formTextfieldDimension);
		cbSalutation.setMinimumSize(formTextfieldDimension);
		cbSalutation.setPreferredSize(formTextfieldDimension);

		// Mindest- und Vorzugsgröße des Textbereichs festlegen
		spMailText.setMinimumSize(new Dimension(0, size(200)));
		// A width of zero leaves the text area's width to the layout; only its heights are fixed,
		// and these feed the minimum dialog height computed below.
		spMailText.setPreferredSize(new Dimension(0, size(350)));

		Misc.setComponentSize(cbTextModules, new Dimension(size(250), formTextfieldDimension.height));

		// #######################
		// GridBagConstraints für den Empfänger-Teil
		// #######################

		GridBagConstraints gbc = Misc.createGBC(0, 0, 1, new Insets(0, 0, size(10), size(5)));
		gbc.anchor = GridBagConstraints.LINE_START;
		plRecipient.add(lbFrom, gbc);
		plRecipient.add(cbFrom, Misc.createGBC(1, 0, -1, new Insets(0, 0, size(10), 0)));

		gbc = Misc.createGBC(0, 1, 1, new Insets(0, 1, size(10), size(5)));
		gbc.anchor = GridBagConstraints.LINE_START;
		plRecipient.add(lbTo, gbc);
		plRecipient.add(tfTo, Misc.createGBC(1, 1, -1, new Insets(0, 0, size(10), 0)));

		gbc = Misc.createGBC(0, 2, 1, new Insets(0, 0, size(20), size(5)));
		gbc.anchor = GridBagConstraints.LINE_START;
		plRecipient.add(lbSubject, gbc);
		plRecipient.add(tfSubject, Misc.createGBC(1, 2, -1, new Insets(0, 0, size(20), 0)));

		// An empty panel placed in row 3, between the subject row and the salutation row.
		plRecipient.add(new JPanel(), Misc.createGBC(0, 3, -2, -1));

		plRecipient.add(lbSalutation, Misc.createGBC(0, 4, 1, new Insets(0, 0, 0, size(5))));
		plRecipient.add(cbSalutation, Misc.createGBC(1, 4, -1, new Insets(0, 0, 0, 0)));

		// Anhang
		gbc = Misc.createGBC(0, 0, -1);
		gbc.anchor = GridBagConstraints.LAST_LINE_START;
		plAttachmentHeader.add(lbAttachment, gbc);
		plAttachmentHeader.add(btAttachFiles, Misc.createGBC(1, 0, 1));

		plAttachment.add(spAttachment, Misc.createGBC(0, 1, -3, -1, new Insets(0, 0, size(5), 0)));
		plAttachment.add(lbZIPPassword, Misc.createGBC(0, 2, 1, new Insets(0, 0, 0, size(5))));
		plAttachment.add(pfZIP, Misc.createGBC(1, 2, -1, new Insets(0, 0, 0, size(5))));
		plAttachment.add(btShowZIPPassword, Misc.createGBC(2, 2, 1, new Insets(0, 0, 0, 0)));

		// Buttons
		plButtons.setLayout(new GridBagLayout());
		plButtons.add(cbTextModules, Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, size(5))));
		plButtons.add(btSaveTextModule, Misc.createGBC(1, 0, 1, -1, new Insets(0, 0, 0, size(5))));
		plButtons.add(btDeleteTextModule, Misc.createGBC(2, 0, 1, -1, new Insets(0, 0, 0, size(30))));
		plButtons.add(new JPanel(), Misc.createGBC(3, 0, -1));
		plButtons.add(btSendMail, Misc.createGBC(4, 0, 1, new Insets(0, 0, 0, size(5))));
		plButtons.add(btCancel, Misc.createGBC(5, 0, 1));

		// ######################################
		// GridBagConstraints für das Hauptlayout
		// ######################################

		setLayout(new GridBagLayout());

		gbc = Misc.createGBC(1, 0, -1, new Insets(size(8), 0, size(2), size(8)));
		gbc.weighty = 0d;
		add(plAttachmentHeader, gbc);
		gbc = Misc.createGBC(0, 1, 1, -1, new Insets(0, size(8), size(15), size(23)));
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.weighty = 0d;
		add(plRecipient, gbc);
		gbc = Misc.createGBC(1, 1, -1, -1, new Insets(0, 0, size(15), size(8)));
		gbc.weighty = 0d;
		add(plAttachment, gbc);
		add(spMailText, Misc.createGBC(0, 2, -2, -1, new Insets(0, size(8), size(22), size(8))));
		gbc = Misc.createGBC(0, 3, -3, new Insets(0, size(9), size(8), size(9)));
		gbc.anchor = GridBagConstraints.LINE_END;
		add(plButtons, gbc);

		// #######################################
		// Abmessungen, Mindestgrößen und Sichtbarkeit etc. festlegen
		// #######################################

		pack();

		// getSize returns zero for both panels before pack, so these fixing calls depend on
		// running after it.
		Misc.setComponentSize(plAttachment, plAttachment.getSize());
		Misc.setComponentSize(plRecipient, plRecipient.getSize());

		// ###############
		// Weitere Eigenschaften
		// ###############
		JComponent components[] = {tfTo, tfSubject, cbSalutation, taMailText, cbTextModules, btSaveTextModule, btDeleteTextModule, btAttachFiles, pfZIP, btShowZIPPassword, btSendMail, btCancel};
		// One array drives focus order, arrow-key handling and default-button moving in the Misc
		// helpers, so its order matters.
		Misc.setFocusOrder(this, components);
		Misc.addArrowKeyListener(components);
		Misc.setMoveDefaultButton(this, null, components);
		Misc.unifyComponentSize(btAttachFiles, btShowZIPPassword, btSaveTextModule);
		Misc.unifyComponentSize(btSendMail, btCancel);

		// The minimum height is the packed height minus the text area's current height plus a
		// scaled 200. For example, with a packed height of 700 and a text area of 350, the minimum
		// is 700 - 350 + 200 = 550, so only the text area can shrink.
		setMinimumSize(new Dimension(getWidth(), getHeight() - spMailText.getHeight() + size(200)));
		// The stored value has the form "width;height", written by windowClosed; anything else is
		// ignored and the packed size is kept.
		String preferredSize = WelveDor.preferences.get("dialog_size", "");
		if(preferredSize.matches("\\d+;\\d+"))
		{
			String[] splitted = preferredSize.split(";");
			// Each stored dimension is raised to at least the minimum, so "400;300" with a 600x550
			// minimum becomes 600x550 rather than a dialog smaller than its minimum.
			Dimension preferredDialogSize = new Dimension(Math.max(Integer.parseInt(splitted[0]), (int) getMinimumSize().getWidth()), Math.max(Integer.parseInt(splitted[1]), (int) getMinimumSize().getHeight()));
			if(preferredDialogSize.width >= getMinimumSize().getWidth() && preferredDialogSize.height >= getMinimumSize().getHeight())
				setSize(preferredDialogSize);
		}
		// windowOpened sets the first focus, and windowClosed stores the size and the last sender.
		addWindowListener(this); // Merke letzte Dialogabmessungen

		// Icons für die Attachments in der Liste anzeigen lassen
		jlAttachment.setCellRenderer(new AttachmentListCellRenderer());

		// ##########
		// addXXListener()
		// ##########

		allComponents.addAll(Misc.getAllComponentsRecursively(this));
		// Walks the nested components too, so Ctrl+S and Escape work in every focusable field,
		// list and button.
		allComponents.stream().filter((component) -> (component.isFocusable())).forEach((component) -> {
			component.addKeyListener(myKeyAdapter);
		});

		// The three documents share this dialog as their listener; textChanged tells them apart by
		// the "source" property set further down.
		tfSubject.getDocument().addDocumentListener(this);
		tfTo.addMouseListener(this);
		btAttachFiles.addActionListener(this);
		jlAttachment.addFocusListener(this);
		jlAttachment.addKeyListener(this);
		pfZIP.getDocument().addDocumentListener(this);
		btShowZIPPassword.addMouseListener(this);
		cbSalutation.addItemListener(this);
		taMailText.getDocument().addDocumentListener(this);
		cbTextModules.addItemListener(this);
		btDeleteTextModule.addActionListener(this);
		btSaveTextModule.addActionListener(this);
		btSendMail.addActionListener(this);
		btCancel.addActionListener(this);

		lbTo.setLabelFor(tfTo);
		lbSubject.setLabelFor(tfSubject);
		lbAttachment.setLabelFor(jlAttachment);
		lbZIPPassword.setLabelFor(pfZIP);
		lbSalutation.setLabelFor(cbSalutation);

		lbTo.setDisplayedMnemonic('a');
		lbSubject.setDisplayedMnemonic('b');
		lbAttachment.setDisplayedMnemonic('n');
		lbZIPPassword.setDisplayedMnemonic('p');
		lbSalutation.setDisplayedMnemonic('r');
		btSaveTextModule.setMnemonic('s');
		btSendMail.setMnemonic('e');
		btCancel.setMnemonic('c');

		// #######################
		// Weitere Variableneinstellungen
		// #######################
		btAttachFiles.setFocusable(false);

		// A DocumentEvent carries only the document, so each document stores its own component
		// under "source" for textChanged to compare against.
		pfZIP.getDocument().putProperty("source", pfZIP);
		// Enabled only once the password field has content, either from patient data below or from
		// typing, through textChanged.
		btShowZIPPassword.setFocusable(false);
		btShowZIPPassword.setEnabled(false);

		tfSubject.getDocument().putProperty("source", tfSubject);
		taMailText.getDocument().putProperty("source", taMailText);

		btSaveTextModule.setFocusable(false);
		btDeleteTextModule.setFocusable(false);
		btDeleteTextModule.setEnabled(false);

		// Absenderemail-Konten ermitteln und zur ComboBox hinzufügen
		queryEmailAccounts();

		String patientName = "";
		// Only a positive patient number denotes a real patient; other values skip the patient
		// query and disable the salutation choice.
		if(welveDor.getPatientNumber() > 0)
		{
			try
			{
				String patientInformationString = evaConnector.executeCommand(uci, "W $$GetPatientInformation^ARCHIV17(" + welveDor.getPatientNumber() + ")");
				// The limit -1 keeps empty trailing fields, so an empty PLZ still yields six
				// fields. Field 0 is the name, 1 the gender, 2 the addresses, 4 the birthdate and
				// 5 the PLZ; field 3 is not read.
				String[] patientInformation = patientInformationString.split("\u0017", -1);
				if(patientInformation.length >= 5)
				{
					patientName = patientInformation[0];
					patientGender = patientInformation[1];
					patientEmailAddresses.addAll(Arrays.stream(patientInformation[2].split("[,; ]"))
							.map(String::trim)
							.filter(emailAddress -> patternEmail.matcher(emailAddress).matches())
							.collect(Collectors.toList()));
					normalizedPatientEmailAddresses.addAll(patientEmailAddresses.stream()
							.map(String::toLowerCase)
							.collect(Collectors.toList()));
					patientBirthdate = patientInformation[4];
				}
				// Read outside the length check, so a reply with six or more fields always sets
				// the PLZ, and a shorter one leaves it empty.
				patientPLZ = (patientInformation.length >= 6 ? patientInformation[5] : "");

				// Wenn "Geburtsdatum als Passwort"-Einstellung aktiv ist, Geburtsdatum in
				// ZIP-Passwort-Feld setzen
				if(!patientBirthdate.isEmpty() && evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Geburtsdatum als Passwort\"))").equals("X"))
				{
					pfZIP.setText(patientBirthdate);
					btShowZIPPassword.setEnabled(true);
				}
				// Ebenso wenn die PLZ verwendet werden soll (dieser Check erfolgt nur, wenn kein
				// Geburtsdatum als Passwort gesetzt ist)
				else if(!patientPLZ.isEmpty() && evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"PLZ als Passwort\"))").equals("X"))
				{
					pfZIP.setText(patientPLZ);
					btShowZIPPassword.setEnabled(true);
				}
			}
			catch(MumpsExecuteException | RemoteException ex)
			{
				logger.log(Level.WARNING, "Patientenstammdaten konnten nicht abgerufen werden", ex);
			}

			// Hinterlegte E-Mail-Adressen des Patienten ins Empfängerfeld setzen
			if(!patientEmailAddresses.isEmpty())
				tfTo.setText(String.join("; ", patientEmailAddresses));

			// Anreden festlegen
			String patientGenderSalutation = (patientGender.equals("W") ? "Frau" : "Herr");
			cbSalutation.addItem("Sehr " + (patientGender.equals("W") ? "geehrte" : "geehrter") + " " + patientGenderSalutation + " " + patientName + ",");
			cbSalutation.addItem("Hallo " + patientGenderSalutation + " " + patientName + ",");
			cbSalutation.addItem((patientGender.equals("W") ? "Liebe" : "Lieber") + " " + patientGenderSalutation + " " + patientName + ",");
			// The fourth, empty entry lets the mail start without a salutation, because sendMail
			// prepends only a non-blank item.
			cbSalutation.addItem("");
		}
		else
		{
			// A special patient constant prefills a fixed recipient and sets a gender marker that
			// only the title logic below reads.
			if(welveDor.getPatientNumber() == WelveDor.ABASOFT_PATIENT)
			{
				tfTo.setText("support@nordlicht.example");
				patientGender = "Nordlicht";
			}
			// With the box disabled, checkTextModuleChanges ignores salutation differences, and
			// saveTextModuleChanges stores -1 as the index.
			cbSalutation.setEnabled(false);
		}

		// Titel in der Titelleiste anpassen
		String receiver = "Patienten";
		// The marker from the special-patient case takes precedence over the female form; every
		// other value, including "M" or empty, yields the default word.
		if(patientGender.equals("Nordlicht"))
			receiver = "Nordlicht";
		else if(patientGender.equals("W"))
			receiver = "Patientin";
		setTitle("EVA-Mail V" + Version.getVersion() + "  –  E-Mail an " + receiver);

		// EVA-Archiv-Anhang ganz nach oben setzen
		if(welveDor.getEVAArchivDir() != null)
		{
			// A section is built here for the archive folder; it is not taken from welveDor's
			// index sections, which removeAttachment edits.
			evaArchivAttachment = new Attachment(new IndexSection("EVA Archiv", "EVA Archiv", "Ausgewählte EVA-Archiv-Dokumente", null, MailIcons.getSmallImageIcon("abasoft", "eva-archiv"), Color.BLACK, new Color(72, 209, 204)));
			modelAttachment.addElement(evaArchivAttachment);
		}

		// Sonstige Anhänge
		welveDor.getIndexSections().forEach((indexSection) -> {
			modelAttachment.addElement(new Attachment(indexSection));
		});

		// Without attachments there is nothing to protect, so the password field is disabled from
		// the start.
		pfZIP.setEnabled(modelAttachment.getSize() > 0);

		// ###############
		// Textbausteine
		// ###############

		// Textbausteine abrufen und in ComboBox/Liste schreiben
		queryTextModules();
		// Because index 0 is always the empty entry, a size of one means no stored modules, and
		// the combo box and both module buttons are disabled.
		if(textModules.size() > 1)
		{
			// ComboBox mit enthaltenen Textbausteinen befüllen und sortieren
			cbTextModules.setModel(new SortableComboBoxModel(new DefaultComboBoxModel<>(textModules.toArray(new String[0]))));
			// Den vorausgewählten Textbaustein direkt auswählen
			String selectedTextModule = getSelectedTextModule();
			// When getSelectedTextModule fails it returns "", which the list always contains, so
			// this branch then selects and loads the empty entry, clearing subject and text.
			if(textModules.contains(selectedTextModule))
			{
				cbTextModules.setSelectedItem(selectedTextModule);
				loadTextModule(selectedTextModule);
			}
			// Andernfalls den leeren Eintrag auswählen
			else
				cbTextModules.setSelectedIndex(0);
		}
		else
		{
			cbTextModules.setEnabled(false); // Erster Eintrag ist "neuer Textbaustein"
			btSaveTextModule.setEnabled(false);
			btDeleteTextModule.setEnabled(false);
		}

		// Einstellungen für das Löschen/Bearbeiten nur einmal abfragen
		askForPassword = !welveDor.getTextModulePasswords().isEmpty();

		// Tooltips setzen
		jlAttachment.setToolTipText("Anhang der E-Mail (wird gezippt)");
		btAttachFiles.setToolTipText("Dateien anhängen");
		pfZIP.setToolTipText("Passwort der ZIP-Datei (Anhang)");
		btShowZIPPassword.setToolTipText("Passwort anzeigen");
		cbTextModules.setToolTipText("E-Mail-Textbausteine");
		btDeleteTextModule.setToolTipText("E-Mail-Textbaustein entfernen");
		btSaveTextModule.setToolTipText("E-Mail-Textbaustein speichern");

		// Alle ausgewählten Dateien im Datei-Öffnen-Dialog annehmen
		fileChooser.setDialogTitle("Dateien anhängen");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);

		// System-Icons im Datei-Dialog verwenden
		FileSystemView fsv = FileSystemView.getFileSystemView();
		fileChooser.setFileSystemView(fsv);
		// Uses the same FileSystemView as the chooser, so files show their operating system icons.
		fileChooser.setFileView(new FileView()
		{
			@Override
			public Icon getIcon(File file)
			{
				return fsv.getSystemIcon(file);
			}
		});

		// Word wrap keeps long lines readable; the text itself keeps only the user's own line
		// breaks, which later encodings turn into "{#n}", "<br>" or "&#n;".
		taMailText.setLineWrap(true);
		taMailText.setWrapStyleWord(true);

		// The cleanup scans the temporary directory, so it runs on its own thread; no reference is
		// kept.
		new Thread(() -> {
			deleteTempFiles();
		}).start();
	}

	/**
	 * Bildet die Größe pixelgenau auf das bei skalierter Schriftart ab
	 *
	 * @param px Pixelzahl bei größenunabhängiger Schriftart
	 * @return	 skaliertes Pixelmaß zu anteilhaften Größe der Schriftart
	 */
	private int size(int px)
	{
		// Multiplies by the font factor and truncates, so size(250) at factor 1.25 gives 312.
		return (int) (px * welveDor.getFontSize());
	}

	/**
	 * Lädt alle Textbausteine in die globale Textbaustein-Liste
	 */
	private void queryTextModules()
	{
		// Rebuilds the list from scratch with the empty entry at index 0. Module names come back
		// separated by the literal "$&", so "A$&B" gives "", "A", "B". On an empty reply or a
		// connector error, the list holds only the empty entry.
		textModules.clear();
		textModules.add("");
		try
		{
			String textModulesString = evaConnector.executeCommand(uci, "W $$GetTextModules^ARCHIV17");
			if(!textModulesString.isEmpty())
				textModules.addAll(Arrays.asList(textModulesString.split("\\$\\&")));
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			logger.log(Level.WARNING, "Textbausteine konnten nicht abgerufen werden", ex);
		}
	}

	/**
	 * Rebuilds the sender choice. Profiles are read only when this screen number is listed for
	 * automatic sending; afterwards the default program entry is appended, signatures are
	 * assembled, and the last used address is selected again.
	 */
	private void queryEmailAccounts()
	{
		cbFrom.removeAllItems();
		ArrayList<String> emailProfiles = new ArrayList<>();
		HashMap<String, HashMap<Integer, String>> emailSignatures = new HashMap<>(); // Profil, <Zeile, Inhalt>
		String lastSelectedEmailAddress = "";
		try
		{
			// Nutzt dieser Arbeitsplatz ein E-Mail-Konto?
			String workplacesUsingEmailAccount = evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Auto-Versand\",\"EIO\"))");
			// Commas become dashes and the list is wrapped in dashes, so each screen number
			// matches only as a whole. "3,12" becomes "-3-12-": screen 12 matches "-12-", screen 1
			// does not match "-1-", and "-*-" enables every screen.
			workplacesUsingEmailAccount = "-" + workplacesUsingEmailAccount.replace(",", "-") + "-";
			boolean useAutoTransmission = workplacesUsingEmailAccount.contains("-" + welveDor.getScreenNumber() + "-") || workplacesUsingEmailAccount.contains("-*-");
			if(useAutoTransmission)
			{
				// Letztes E-Mail-Profil abfragen
				lastSelectedEmailAddress = evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"EIO\"," + welveDor.getScreenNumber() + ",\"lastSelectedEmailAddress\"))");

				// E-Mail-Profile ermitteln
				GlobalMap gm = evaConnector.getGlobals(uci, "PRM", 3, new String[] { "EMAIL", "account" })
						.getGlobalMap();
				// Each key of this map is used as an account e-mail address, both in the label and
				// later when the profile is sent to getProfile.
				for(String emailAddress : gm.getGlobalMap().keySet())
				{
					Global profileNameGlobal = gm.get(emailAddress).get("sender name").getValue();
					String emailProfile;
					// A non-blank sender name yields "Name  <address>" with two spaces; sendMail
					// and windowClosed recover the address from the text after the last "<",
					// dropping the final ">".
					if(profileNameGlobal != null && ! profileNameGlobal.getValue().isBlank())
						emailProfiles.add(emailProfile = profileNameGlobal.getValue() + "  <" + emailAddress + ">");
					else
						emailProfiles.add(emailProfile = emailAddress);
					// Check if there is a signature
					GlobalMap signatureGlobalMap = gm.get(emailAddress).get("signature");
					if(signatureGlobalMap != null)
					{
						signatureGlobalMap.getGlobalMap().entrySet().stream()
							.filter(entry -> entry.getKey().matches("\\d{1,2}")) // Select only signature lines
							.forEach(entry -> emailSignatures.computeIfAbsent(emailProfile, e -> new HashMap<>())
								.put(Integer.parseInt(entry.getKey()), entry.getValue().getValue().getValue()));
					}
				}
			}
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			logger.log(Level.SEVERE, "Absendereinstellungen konnten nicht geladen werden", ex);
		}

		// Sortieren: Erst Profile mit "<...>"-Anhang, dann ohne, jeweils alphabetisch
		emailProfiles.sort((a, b) -> {
			if((a.endsWith(">") && b.endsWith(">")) || ! a.endsWith(">") && ! b.endsWith(">"))
				return a.compareToIgnoreCase(b);
			return a.endsWith(">") ? -1 : 1;
		});

		// E-Mail-Profile hinzufügen
		emailProfiles.forEach(cbFrom::addItem);

		// E-Mail-Text (= "E-Mail-Programm") als Eintrag hinzufügen
		cbFrom.addItem(defaultEmailProgram);

		// Signaturzeilen je Profil nach Zeilennummer sortieren und zusammenfügen
		emailSignatures.entrySet().forEach((entry) -> {
			// Lines are ordered by number, not by string, so 10 follows 9. Joined with "\n",
			// leading and trailing blank runs are removed, and the result is split again. For
			// example, {2="Tel", 1="Praxis"} gives ["Praxis", "Tel"].
			signatures.put(entry.getKey(), entry.getValue()
					.entrySet()
					.stream()
					.sorted((a, b) -> a.getKey().compareTo(b.getKey()))
					.map(Map.Entry::getValue)
					.collect(Collectors.joining("\n"))
					.replaceAll("^\\s*\n|\n\\s*$", "") // Führende und folgende Zeilenumbrüche entfernen
					.split("\n"));
		});

		// Zuletzt ausgewähltes E-Mail-Profil wiederherstellen
		boolean emailProfileSelected = false;
		if(!lastSelectedEmailAddress.isEmpty())
		{
			// cbFrom received emailProfiles in this same sorted order before the default entry, so
			// index i in the list is index i in the combo box.
			for(int i = 0; i < emailProfiles.size(); i++)
			{
				String emailProfile = emailProfiles.get(i);
				// The stored value is a bare address, so it matches either a "<address>" suffix or
				// a label that is the address itself.
				if(emailProfile.endsWith("<" + lastSelectedEmailAddress + ">") || emailProfile.equals(lastSelectedEmailAddress))
				{
					cbFrom.setSelectedIndex(i);
					emailProfileSelected = true;
					break;
				}
			}
		}
		// Nehmen wir die erste ComboBox-Einstellung
		if(!emailProfileSelected)
		{
			// Exactly one profile and nothing stored selects that profile; a stored address that
			// no longer matches, including the stored default program label, selects the default
			// program. With no profiles at all, the default program is the only and selected item.
			if(lastSelectedEmailAddress.isEmpty() && emailProfiles.size() == 1)
				cbFrom.setSelectedIndex(0);
			else
				// Oder "E-Mail-Programm", wenn eine Email-Adresse als zuletzt ausgewählt abgelegt wurde oder nicht genau ein E-Mail-Konto existiert
				cbFrom.setSelectedIndex(cbFrom.getItemCount() - 1);
		}
	}

	/**
	 * Ermittelt den in EVA abgespeicherten (und der übergebenen
	 * E-Mail-Instanz zugehörigen) ausgewählten Textbaustein
	 *
	 * @return Name des ausgewählten Textbausteins bzw. ein leerer String, wenn
	 *				 keiner existiert ("neuer Textbaustein" ausgewählt) oder ein
	 *				 Fehler aufgetreten ist
	 */
	private String getSelectedTextModule()
	{
		try
		{
			// Quotes in the call context are doubled to stay inside the MUMPS string literal;
			// loadTextModule stores the selection under this same context.
			return evaConnector.executeCommand(uci, "W $$GetSelectedTextModule^ARCHIV17(\"" + welveDor.getCallContext().replace("\"", "\"\"") + "\")");
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			logger.log(Level.WARNING, "Vorausgewählter Textbaustein konnte nicht abgerufen werden", ex);
			return "";
		}
	}

	/**
	 * The empty name resets the form and the baseline; any other name is fetched, saved as the
	 * selected module for the call context, and applied to the form on the event thread.
	 */
	private void loadTextModule(String module)
	{
		if(module.isEmpty())
		{
			subject = "";
			tfSubject.setText(subject);
			mailText = "";
			taMailText.setText(mailText);

			// Index 0 is the formal salutation for a patient; without a patient the box is empty,
			// so null is selected.
			cbSalutation.setSelectedItem(cbSalutation.getItemAt(0));

			btSaveTextModule.setEnabled(false);
			btDeleteTextModule.setEnabled(false);
		}
		else
		{
			try
			{
				// Quotes are doubled for the MUMPS literal, and the selection is stored right
				// after the fetch, so the next dialog for this context preselects this module.
				String textModuleContent = evaConnector.executeCommand(uci, "W $$GetTextModule^ARCHIV17(\"" + module.replace("\"", "\"\"") + "\")");
				evaConnector.executeCommand(uci, "D SetSelectedTextModule^ARCHIV17(\"" + welveDor.getCallContext().replace("\"", "\"\"") + "\",\"" + module.replace("\"", "\"\"") + "\")");
				// The limit 3 keeps any "$&" inside the mail text intact. "Hi$&1$&A{#n}B" yields
				// subject "Hi", salutation index 1, and text "A\nB" after the "{#n}" markers are
				// turned back into line breaks.
				String[] splitted = textModuleContent.split("\\$\\&", 3);
				if(splitted.length == 3)
				{
					textModule = module;
					subject = splitted[0];
					salutation = Integer.parseInt(splitted[1]);
					mailText = splitted[2].replace("{#n}", "\n");

					// The baseline fields are set before this runs, so the setText calls fire
					// document events that compare equal and leave saving disabled.
					SwingUtilities.invokeLater(() -> {
						cbTextModules.setEnabled(true);
						tfSubject.setText(subject);
						// A disabled box has no items, so an index is applied only when
						// salutations exist.
						if(cbSalutation.isEnabled())
							cbSalutation.setSelectedIndex(salutation);
						try
						{
							new ParserDelegator();
							taMailText.setText(mailText);
						}
						catch(Exception ex)
						{
						}
					});

					// Only a successfully parsed module can be deleted; a malformed one is only
					// logged and leaves the form unchanged.
					btDeleteTextModule.setEnabled(true); // Alle Textmodule können gelöscht werden
				}
				else
					logger.log(Level.WARNING, "Textbaustein \"" + module + "\" ist fehlerhaft");
			}
			catch(MumpsExecuteException | RemoteException ex)
			{
				logger.log(Level.WARNING, "Textbaustein \"" + module + "\" konnte nicht geladen werden: " + ex.getMessage(), ex);
			}
		}
	}
	private void checkTextModuleChanges()
	{
		// && binds tighter than ||, so a salutation difference counts only while the box is
		// enabled. Saving also needs a non-empty text: a changed subject with an empty text leaves
		// the button disabled.
		btSaveTextModule.setEnabled(((!tfSubject.getText().equals(subject) || cbSalutation.getSelectedIndex() != salutation && cbSalutation.isEnabled() || !taMailText.getText().equals(mailText)) && !taMailText.getText().isEmpty()));
	}

	/**
	 * Opens the file chooser in the remembered folder at the remembered size, adds chosen existing
	 * files that are not yet attached, reports duplicates, remembers the folder and the size, and
	 * refreshes the password controls.
	 */
	private void attachFiles()
	{
		if(welveDor.getDefaultAttachmentPath() != null)
		{
			File defaultAttachmentDir = new File(welveDor.getDefaultAttachmentPath());
			if(defaultAttachmentDir.exists() && defaultAttachmentDir.isDirectory())
				fileChooser.setCurrentDirectory(defaultAttachmentDir);
		}

		// Gespeicherte Dialog-Größe laden
		String preferredSize = WelveDor.preferences.get("filechooser_size", "");
		if(preferredSize.matches("\\d+;\\d+"))
		{
			String[] splitted = preferredSize.split(";");
			fileChooser.setPreferredSize(new Dimension(Integer.parseInt(splitted[0]), Integer.parseInt(splitted[1])));
		}

		// Datei-Dialog anzeigen
		if(fileChooser.showDialog(this, "Dateien anhängen") == JFileChooser.APPROVE_OPTION)
		{
			// Index-section entries have no file and are skipped, so only manually attached files
			// take part in the duplicate check.
			List<String> attachedFilePaths = Collections.list(modelAttachment.elements())
					.stream()
					.filter(attachment -> attachment.getRelatedFile() != null)
					.map(attachment -> attachment.getRelatedFile().getAbsolutePath())
					.collect(Collectors.toList());

			// Pfade zu existierenden, aber noch nicht angehängten Dateien anhängen
			List<File> existingFilePaths = Arrays.stream(fileChooser.getSelectedFiles())
					.filter(File::exists)
					.collect(Collectors.toList());
			// Selected files that no longer exist are dropped silently; this count only keeps them
			// out of the duplicate count below.
			int notExistingFiles = fileChooser.getSelectedFiles().length - existingFilePaths.size();

			List<String> addedFilePaths = Arrays.stream(fileChooser.getSelectedFiles())
					.filter(File::exists)
					.map(file -> file.getAbsolutePath())
					.filter(filePath -> !attachedFilePaths.contains(filePath))
					.collect(Collectors.toList());
			addedFilePaths.forEach((filePath) -> {
				modelAttachment.addElement(new Attachment(new File(filePath)));
			});

			// Prüfen, ob einige bereits angehängte Dateien doppelt hinzugefügt werden
			// sollen
			int difference = fileChooser.getSelectedFiles().length - notExistingFiles - addedFilePaths.size();
			if(difference > 0)
			{
				String text = "<html>";
				if(difference == 1)
					text += (fileChooser.getSelectedFiles().length == 1 ? "Die" : "Eine") + " Datei, die Sie anhängen möchten, ist bereits angehängt.<br>Sie wird nicht erneut angehängt.";
				else
					text += "Einige Dateien, die Sie anhängen möchten, sind bereits angehängt.<br>Sie werden nicht erneut angehängt.";
				text += "</html>";
				JOptionPane.showMessageDialog(this, text, (difference == 1 ? "Datei" : "Dateien") + " doppelt angehängt", JOptionPane.INFORMATION_MESSAGE);
			}

			// The first selected file's folder becomes the next starting folder, even when that
			// file was a duplicate or missing.
			if(fileChooser.getSelectedFiles().length > 0)
				welveDor.setDefaultAttachmentPath(fileChooser.getSelectedFiles()[0].getParentFile().getAbsolutePath()); // Merke Pfad für zukünftige Datei-Dialog-Aufrufe
		}

		// Aktuelle Dialog-Größe in den Einstellungen speichern
		WelveDor.preferences.put("filechooser_size", fileChooser.getWidth() + ";" + fileChooser.getHeight());

		// Prüfen, ob noch irgendwelche Anhänge existieren
		boolean hasAttachment = modelAttachment.getSize() > 0;
		// PW-Feld für ZIP-Datei aktivieren oder deaktivieren
		pfZIP.setEnabled(hasAttachment);
		// The show-password button stays off while the field is disabled or empty.
		btShowZIPPassword.setEnabled(pfZIP.isEnabled() && pfZIP.getPassword().length > 0);

		// Fokus auf Anhangsliste legen, damit man diese gleich entleeren kann
		jlAttachment.requestFocusInWindow();
		// requestFocusInWindow only asks for focus, so the focus handler is called directly to
		// scroll the list to its last entry right away.
		focusGained(new FocusEvent(jlAttachment, FocusEvent.FOCUS_GAINED));
	}

	/**
	 * Splits the selection into index sections and files, shows them in a confirmation panel
	 * styled like the list, and on Yes removes them from the model and from welveDor's section
	 * list; the password controls are refreshed in every case.
	 */
	private void removeAttachment()
	{
		List<Attachment> selectedAttachments = jlAttachment.getSelectedValuesList();
		LinkedList<IndexSection> selectedAttachmentIndexSections = new LinkedList<>();
		LinkedList<File> selectedAttachmentFiles = new LinkedList<>();
		HashMap<File, ImageIcon> fileIcons = new HashMap<>();
		selectedAttachments.stream().forEach(attachment -> {
			if(attachment.getRelatedIndexSection() != null)
				selectedAttachmentIndexSections.add(attachment.getRelatedIndexSection());
			else
			{
				selectedAttachmentFiles.add(attachment.getRelatedFile());
				// File icons are keyed by file so the confirmation rows show the same icons as the
				// list.
				fileIcons.put(attachment.getRelatedFile(), attachment.getIcon());
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		String text = "Möchten Sie " + (selectedAttachments.size() == 1 ? "den ausgewählten Anhang" : "die ausgewählten Anhänge") + " wirklich entfernen?";
		panel.add(new JLabel(text), Misc.createGBC(0, 0, -1, new Insets(0, 0, 10, 0)));

		// Row 0 holds the question, so entries start at row 1 and each one takes the next row.
		int row = 1;
		Border emptyBorderSize2 = BorderFactory.createEmptyBorder(size(2), size(5), size(2), size(5));
		for(IndexSection indexSection : selectedAttachmentIndexSections)
		{
			JLabel label = new JLabel(indexSection.getName());
			label.setIcon(indexSection.getIcon());
			label.setIconTextGap(size(7));
			label.setBorder(emptyBorderSize2);
			label.setOpaque(true);
			label.setForeground(indexSection.getForegroundColor());
			label.setBackground(indexSection.getBackgroundColor());
			GridBagConstraints gbc = Misc.createGBC(0, row++, -1, new Insets(0, size(10), 0, size(10)));
			gbc.anchor = GridBagConstraints.LINE_START;
			panel.add(label, gbc);
		}

		for(File file : selectedAttachmentFiles)
		{
			JLabel label = new JLabel(file.getName());
			label.setToolTipText(file.getAbsolutePath());
			label.setIcon(fileIcons.get(file));
			label.setBorder(emptyBorderSize2);
			GridBagConstraints gbc = Misc.createGBC(0, row++, -1, new Insets(0, size(10), 0, size(10)));
			gbc.anchor = GridBagConstraints.LINE_START;
			panel.add(label, gbc);
		}

		// Only Yes removes anything; No, Cancel and closing the dialog keep all entries, though
		// the password state below is still recomputed.
		int choice = JOptionPane.showConfirmDialog(this, panel, "Ausgewählten Anhang wirklich entfernen?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if(choice == JOptionPane.YES_OPTION)
		{
			selectedAttachments.forEach(attachment -> {
				modelAttachment.removeElement(attachment);
			});
			// The ZIP is built from the index sections of welveDor, so removed sections leave it too.
			welveDor.getIndexSections().removeAll(selectedAttachmentIndexSections);

			// Removing the archive entry deletes its temporary folder on a separate thread; a
			// failure is only logged at FINE.
			if(evaArchivAttachment != null && selectedAttachmentIndexSections.contains(evaArchivAttachment.getRelatedIndexSection()))
			{
				new Thread(()
						-> {
					try
					{
						// Temporäres EVA Archiv Verzeichnis löschen
						FileUtils.deleteDirectory(welveDor.getEVAArchivDir());
					}
					catch(IOException ex)
					{
						logger.log(Level.FINE, "Temporäres EVA-Archiv-Verzeichnis konnte nicht gelöscht werden: " + welveDor.getEVAArchivDir().getAbsolutePath(), ex);
					}
				}).start();
			}
		}

		boolean hasAttachment = modelAttachment.getSize() > 0;
		// PW-Feld für ZIP-Datei aktivieren oder deaktivieren
		pfZIP.setEnabled(hasAttachment);
		btShowZIPPassword.setEnabled(pfZIP.isEnabled() && pfZIP.getPassword().length > 0);
	}

	/**
	 * Asks for a unique name, stores the current subject, salutation and text under it, and
	 * selects it; returns false when the user cancels or the store fails.
	 */
	private boolean addTextModule()
	{
		// Reloading first makes the name check cover modules added elsewhere since the dialog
		// opened.
		queryTextModules(); // Vorhandene Textbausteine erneut abfragen
		// Textbaustein anlegen
		String input;
		while(true)
		{
			input = JOptionPane.showInputDialog(this, "Bitte geben Sie den Namen des neuen Textbausteins ein:", "Textbaustein hinzufügen", JOptionPane.INFORMATION_MESSAGE);
			// Cancel or a blank name ends without saving; a taken name, compared after trimming
			// and case-sensitively, shows a hint and asks again.
			if(input == null || input.trim().isEmpty())
				return false;
			else if(!textModules.contains(input.trim()))
				break;
			JOptionPane.showMessageDialog(this, "Bitte wählen Sie einen anderen Namen als \"" + input.trim() + "\".", "Textbaustein existiert bereits", JOptionPane.INFORMATION_MESSAGE);
		}

		// Textbaustein-Speicherung vorbereiten
		String newTextModule = input.replace("\"", "\"\"").trim();
		String newSubject = tfSubject.getText();
		// The subject is cut to 256 characters before the quotes are doubled, so no doubled quote
		// is split.
		if(newSubject.length() > 256)
			newSubject = newSubject.substring(0, 256);
		newSubject = newSubject.replace("\"", "\"\"");
		// Taken as is, so with a disabled, empty box this stores -1.
		int newSalutation = cbSalutation.getSelectedIndex();
		// Line breaks become "{#n}", the reverse of loadTextModule; "A\r\nB" is stored as
		// "A{#n}B".
		String newMailText = taMailText.getText().replaceAll("\r?\n", "{#n}").replace("\"", "\"\"");

		try
		{
			// Textbaustein speichern
			evaConnector.executeCommand(uci, "D SetTextModule^ARCHIV17(\"" + newTextModule + "\",\"" + newSubject + "\"," + newSalutation + ",\"" + newMailText + "\")");

			// ComboBox neu befüllen & Liste neu auslesen
			textModules.add(input.trim());
			cbTextModules.setModel(new SortableComboBoxModel(new DefaultComboBoxModel<>(textModules.toArray(new String[0]))));
			// This selection fires itemStateChanged, which loads the stored module back from the
			// server and sets it as the new baseline.
			cbTextModules.setSelectedItem(input.trim());
			cbTextModules.setEnabled(true);

			return true;
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			logger.log(Level.WARNING, "Textbaustein \"" + newTextModule + "\" konnte nicht hinzugefügt werden", ex);
			JOptionPane.showMessageDialog(this, "<html>Textbaustein <tt>" + newTextModule + "</tt> konnte nicht hinzugefügt werden.</html>", "Textbaustein hinzufügen fehlgeschlagen", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

	/**
	 * Asks for the module password until it is first accepted, confirms, deletes the module on the
	 * server, and rebuilds the combo box; a server failure shows an error and leaves the list
	 * unchanged.
	 */
	private void deleteTextModule(String textModuleToDelete)
	{
		// Textbaustein löschen
		if(askForPassword)
			askForPassword = !new TextModulePasswordDialog(welveDor, this).getResult();

		if(!askForPassword)
		{
			int choice = JOptionPane.showConfirmDialog(this, "<html>Möchten Sie den Textbaustein <tt>" + textModuleToDelete + "</tt> wirklich löschen?</html>", "Löschen bestätigen", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(choice == JOptionPane.YES_OPTION)
			{
				try
				{
					evaConnector.executeCommand(uci, "D DeleteTextModule^ARCHIV17(\"" + textModuleToDelete.replace("\"", "\"\"") + "\")");
				}
				catch(MumpsExecuteException | RemoteException ex)
				{
					logger.log(Level.WARNING, "E-Mail-Textbaustein konnte nicht gelöscht werden: " + textModuleToDelete, ex);
					JOptionPane.showMessageDialog(this, "Der Textbaustein \"" + textModuleToDelete + "\" konnte nicht gelöscht werden.", "Textbaustein Löschen fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// ComboBox neu befüllen & Liste neu auslesen
				textModules.remove(textModuleToDelete);
				cbTextModules.setModel(new SortableComboBoxModel(new DefaultComboBoxModel<>(textModules.toArray(new String[0]))));
				// Selecting the empty entry fires the item listener, which loads it and so clears
				// subject, text and baseline.
				cbTextModules.setSelectedItem("");
				cbTextModules.setEnabled(textModules.size() > 1);
				btDeleteTextModule.setEnabled(cbTextModules.getItemCount() > 1);
			}
		}
	}

	/**
	 * Serves the save button and Ctrl+S. With a named module selected, it offers to create a new
	 * module or overwrite the current one (overwrite is the default); with the empty entry
	 * selected, it goes straight to addTextModule.
	 */
	private void saveTextModuleChanges()
	{
		// Textbaustein speichern (="Speicher"-Button geklickt)
		if(askForPassword)
			askForPassword = !new TextModulePasswordDialog(welveDor, this).getResult();

		if(!askForPassword)
		{
			// Ist kein Textbaustein ausgewählt, einen neuen Textbaustein anlegen
			if(cbTextModules.getSelectedItem() != null && !cbTextModules.getSelectedItem().toString().isEmpty())
			{
				String[] options = {"Textbaustein anlegen", "Textbaustein speichern", "Abbrechen"};
				int choice = JOptionPane.showOptionDialog(this, "<html>Möchten Sie den Textbaustein speichern oder<br>einen neuen Textbaustein anlegen?</html>", "Textbaustein speichern", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				// A closed option dialog returns -1 and matches neither branch, so nothing is
				// saved.
				if(choice == 0)
					addTextModule();
				else if(choice == 1)
				{
					// Textbaustein-Speicherung vorbereiten
					String newSubject = tfSubject.getText();
					// Same 256-character cut before quote doubling as in addTextModule.
					if(newSubject.length() > 256)
						newSubject = newSubject.substring(0, 256);
					newSubject = newSubject.replace("\"", "\"\"");
					int newSalutation = -1;
					if(cbSalutation.isEnabled())
						newSalutation = cbSalutation.getSelectedIndex();
					String newMailText = taMailText.getText().replaceAll("\r?\n", "{#n}").replace("\"", "\"\"");

					try
					{
						// Textbaustein speichern
						evaConnector.executeCommand(uci, "D SetTextModule^ARCHIV17(\"" + textModule.replace("\"", "\"\"") + "\",\"" + newSubject + "\"," + newSalutation + ",\"" + newMailText + "\")");

						// Gespeicherte Werte merken und Speichern-Button deaktivieren
						subject = tfSubject.getText();
						salutation = cbSalutation.getSelectedIndex();
						mailText = taMailText.getText();
						btSaveTextModule.setEnabled(false);
					}
					catch(MumpsExecuteException | RemoteException ex)
					{
						logger.log(Level.WARNING, "Textbaustein \"" + textModule + "\" konnte nicht gespeichert werden", ex);
						JOptionPane.showMessageDialog(this, "<html>Textbaustein <tt>" + textModule + "</tt> konnte nicht gespeichert werden.</html>", "Textbaustein speichern fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			else
			{
				addTextModule();
			}
		}
	}

	// #######################
	// prüft die E-Mail-Inhalte in Hinblick auf Korrektheit und
	// Vollständigkeit Lediglich der Betreff darf leer sein
	// #######################
	private boolean checkMailContents()
	{
		if(tfTo.getText().trim().isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Es muss ein Empfänger angegeben werden.", "Empfänger ist leer", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else if(!tfTo.getText().trim().matches(".*?@.+\\..+"))
		{
			JOptionPane.showMessageDialog(this, "Die angegebene E-Mail-Adresse ist ungültig.", "E-Mail-Adresse ist ungültig", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else if(taMailText.getText().trim().isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Es ist kein E-Mail-Text angegeben.", "Kein E-Mail-Text", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		else if(tfSubject.getText().trim().isEmpty())
		{
			int choice = JOptionPane.showConfirmDialog(this, "Möchten Sie die E-Mail wirklich ohne Betreff absenden?", "Kein Betreff angegeben", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(choice != JOptionPane.YES_OPTION)
				return false;
		}
		String zipPassword = new String(pfZIP.getPassword());
		// The password is handed to welveDor before the remaining checks, so it is set even when
		// the user cancels below.
		welveDor.setZIPPassword(zipPassword);
		// The answer below counts for this send only.
		attachRaw = false;
		// Anhänge ohne ZIP-Passwort
		if(!modelAttachment.isEmpty() && zipPassword.isEmpty())
		{
			// singleFile tells the no-password dialog whether exactly one file would go out. A
			// plain file counts as one, the archive entry counts its regular files, and an index
			// section counts its segments.
			boolean singleFile = modelAttachment.getSize() == 1;
			if(singleFile)
			{
				Attachment attachment = modelAttachment.getElementAt(0);
				if(attachment.equals(evaArchivAttachment))
				{
					// Only the files are counted; Files.walk also returns the directories.
					LinkedList<Path> paths = new LinkedList<>();
					try
					{
						Files.walk(welveDor.getEVAArchivDir().toPath()).filter((path) -> !Files.isDirectory(path)).forEach((path) -> {
							paths.add(path);
						});
					}
					catch(IOException ex)
					{
						logger.log(Level.WARNING, "Dateien konnten nicht gelistet werden: " + welveDor.getEVAArchivDir().getAbsolutePath(), ex);
					}
					singleFile = paths.size() == 1;
				}
				// Prüfe die Anhänge des Indexabschnitts
				else if(attachment.getRelatedIndexSection() != null)
					singleFile = modelAttachment.getElementAt(0).getRelatedIndexSection().getIndexSectionSegments().size() == 1;
			}

			// Nachfragen, wie ohne Passwort verfahren werden soll
			NoZIPPasswordDialog noZIPPasswordDialog = new NoZIPPasswordDialog(welveDor, this, singleFile);
			// Any result other than ATTACH_RAW or CANCEL leaves attachRaw false, so sendMail goes
			// on to build the ZIP.
			switch(noZIPPasswordDialog.getResult())
			{
				case ATTACH_RAW:
					attachRaw = true;
					break; // Anhänge ungezippt
				case CANCEL:
					return false; // Schreiben abgebrochen
				default:
					break;
			}
		}

		// Korrektur & Übernahme der E-Mail-Adresse
		ArrayList<String> emailAddresses = Arrays.stream(tfTo.getText().split("[,; ]"))
				.map(emailAddress -> emailAddress.replaceAll("[\"']", "").trim())
				.filter(emailAddress -> patternEmail.matcher(emailAddress).matches())
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		ArrayList<String> normalizedEmailAddresses = emailAddresses.stream()
				.map(String::toLowerCase)
				.collect(Collectors.toCollection(ArrayList::new));
		// Nur aktualisieren, wenn:
		if(welveDor.getPatientNumber() > 0 && // ---> Auf einen Patienten bezogen
				!normalizedPatientEmailAddresses.containsAll(normalizedEmailAddresses)) // ---> Keine komplette Enthaltung
		{
			boolean updateEmailAddress = false;
			// Es steht noch keine Mail-Adresse im Patienten - diese direkt übernehmen?
			if(patientEmailAddresses.isEmpty())
			{
				// Yes stores the addresses, No sends without storing them, and Cancel or closing
				// the dialog aborts the send.
				int choice = JOptionPane.showConfirmDialog(this, "<html>" + (emailAddresses.size() == 1 ? "Die angegebene E-Mail-Adresse <b>" + emailAddresses.get(0) + "</b> ist" : "Die angegebenen E-Mail-Adressen sind") + " nicht<br>in den Stamdaten " + (patientGender.equals("W") ? "der Patientin" : "des Patienten") + " hinterlegt.\n\nMöchten Sie sie in die Stammdaten übernehmen?", (emailAddresses.size() == 1 ? "E-Mail-Adresse" : "E-Mail-Adressen") + " übernehmen?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(choice == JOptionPane.YES_OPTION)
					updateEmailAddress = true;
				else if(choice == JOptionPane.CANCEL_OPTION)
					return false;
			}
			else
			{
				// Bei genau einer hinterlegten Adresse "Korrigieren", sonst "Hinzufügen" vorauswählen
				String[] options = {"Korrigieren", "Hinzufügen", "Nicht übernehmen"};
				// "Korrigieren" is preselected when one address is stored, otherwise "Hinzufügen".
				// Closing the dialog returns null and aborts; "Nicht übernehmen" sends without
				// storing.
				Object choice = JOptionPane.showInputDialog(this, "<html>Die " + (patientEmailAddresses.size() == 1 ? "E-Mail-Adresse hat" : "E-Mail-Adressen haben") + " sich aktualisiert.<br><br>Möchten Sie die " + (patientEmailAddresses.size() == 1 ? "E-Mail-Adresse" : "E-Mail-Adressen") + " in den Stammdaten<br>aktualisieren oder die " + (emailAddresses.size() == 1 ? "neue E-Mail-Adresse" : "neuen E-Mail-Adressen") + " hinzufügen?<br>&nbsp;</html>", (emailAddresses.size() == 1 ? "E-Mail-Adresse" : "E-Mail-Adressen") + " aktualisieren", JOptionPane.QUESTION_MESSAGE, null, options, options[patientEmailAddresses.size() == 1 ? 0 : 1]);
				if(choice == null)
					return false;
				if(choice.equals(options[0]))
					updateEmailAddress = true;
				else if(choice.equals(options[1]))
				{
					// Adressen übernehmen und ggf. Duplikate entfernen
					emailAddresses.addAll(0, patientEmailAddresses);
					emailAddresses = emailAddresses.stream().distinct().collect(Collectors.toCollection(ArrayList::new));
					updateEmailAddress = true;
				}
			}
			if(updateEmailAddress)
			{
				String emails = String.join(",", emailAddresses);
				try
				{
					// The comma-joined list goes to ESD^SD1SAVE2, is written into the patient's
					// ^SD node, and an update is published. A failure only shows a warning, and
					// the send continues.
					evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("D ESD^SD1SAVE2", new Object[] { welveDor.getPatientNumber(), emails }) + " S ^SD(" + welveDor.getPatientNumber() + ",.342)=\"" + emails + "\" D publishSDUpdate^SD1SAVE2(" + welveDor.getPatientNumber() + ")");
				}
				catch(MumpsExecuteException | RemoteException ex)
				{
					logger.log(Level.WARNING, "E-Mail-Adresse(n) konnte nicht übernommen werden: " + emails, ex);
					JOptionPane.showMessageDialog(this, "<html>" + (emailAddresses.size() == 1 ? "Die E-Mail-Adresse <b>" + emailAddresses.get(0) + "</b> konnte nicht<br>in die Stammdaten übernommen werden." : "Die E-Mail-Adressen konnten nicht in die Stammdaten übernommen werden:<br><ul><li>" + String.join("</li><li>", emailAddresses) + "</li></ul>") + "</html>", "Datenbankfehler", JOptionPane.WARNING_MESSAGE);
				}
			}
		}

		// Signatur des Briefbogens einholen, falls keine Signatur des Absendekontos existiert
		if(welveDor.getSignature() == null)
		{
			// Wenn das ausgewählte E-Mail-Programm ein Konto mit Signatur ist, diese
			// verwenden (keine Auswahl erforderlich)
			String emailProfile = (String) cbFrom.getSelectedItem();
			// A non-blank signature of the chosen sender profile is used directly. The default
			// program entry always leads to the stamp dialog, and closing that without a choice
			// aborts.
			if(!emailProfile.equals(defaultEmailProgram) && signatures.get(emailProfile) != null && !String.join("", signatures.get(emailProfile)).isEmpty())
				welveDor.setSignature(signatures.get(emailProfile));
			else
			{
				FormStampDialog.FormStamp formStamp = new FormStampDialog(welveDor, this).getSelectedStamp();
				if(formStamp == null)
					return false;
				// Once welveDor holds a signature, later attempts in this dialog skip this block.
				welveDor.setSignature(formStamp.getText().split("\n"));
			}
		}

		return true;
	}

	// Aktiviert oder deaktiviert alle Components von diesem Dialog
	private void enableComponents(boolean enabled)
	{
		// Used around sendMail so the user cannot edit the form while the worker thread reads it.
		allComponents.forEach(component -> component.setEnabled(enabled));
	}

	// ###############
	// Sendet die Mail
	// ###############
	private void sendMail()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Collect AND clean receiver email addresses
		ArrayList<String> receiverEmailAddresses = Arrays.stream(tfTo.getText().split("[,; ]"))
				.map(emailAddress -> emailAddress.replaceAll("[\"']", "").trim())
				.filter(emailAddress -> patternEmail.matcher(emailAddress).matches())
				.distinct()
				.collect(Collectors.toCollection(ArrayList::new));
		// Joined with ";" for the command lines and the mailto link; SMTP gets the list itself.
		String receiverEmailAddressesString = String.join(";", receiverEmailAddresses);
		// A non-blank salutation goes first, followed by a blank line: "Hallo Herr X," + "\n\n" +
		// text.
		String mailBody = (cbSalutation.getSelectedItem() != null && !cbSalutation.getSelectedItem().toString().isBlank() ? cbSalutation.getSelectedItem() + "\n\n" : "") + taMailText.getText();

		// Welches Programm soll verwendet werden?
		MailProgram mailProgram = MailProgram.OTHER;
		String mailProgramPath = null;
		String programPath = null;
		boolean showParameterWarning = false;
		try
		{
			// Any sender profile means direct SMTP. The default program entry reads the configured
			// program path, whose two PRM subnodes the MUMPS loop writes one after the other.
			if(!Objects.equals(cbFrom.getSelectedItem(), defaultEmailProgram))
				mailProgram = MailProgram.AUTOMATIC;
			else
			{
				programPath = MumpsHelper.stringEVA2Java(evaConnector.executeCommand(uci, "N it F it=1:1:2 W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Programm\"," + welveDor.getScreenNumber() + ",it))"));
				// The program is recognized only by its lower-cased file name; an existing path
				// with another name leaves the route at OTHER and may fall through to the stored
				// preference below.
				if(Files.exists(Paths.get(programPath)))
				{
					if(programPath.toLowerCase().endsWith("outlook.exe"))
					{
						mailProgram = MailProgram.OUTLOOK;
						mailProgramPath = programPath;
					}
					else if(programPath.toLowerCase().endsWith("thunderbird.exe"))
					{
						mailProgram = MailProgram.THUNDERBIRD;
						mailProgramPath = programPath;
					}
				}
			}
		}
		catch(MumpsExecuteException | RemoteException ex)
		{
			logger.log(Level.SEVERE, "E-Mail-Programm konnte nicht ermittelt werden", ex);
			showParameterWarning = true;
		}
		catch(InvalidPathException ex)
		{
			logger.log(Level.SEVERE, "Dateipfad des E-Mail-Programms konnte nicht ausgewertet werden: " + programPath, ex);
			showParameterWarning = true;
		}
		// Wenn keine PRM-Einstellungen zu Outlook oder Thunderbird existieren, den in
		// der Registry abgespeicherten Pfad verwenden
		if(mailProgram == MailProgram.OTHER)
		{
			// When the PRM setting yields no known program, a path kept in the local preferences
			// is tried; if that file exists, it is used and written back to PRM.
			String thunderbirdFilePath = WelveDor.preferences.get("path_to_thunderbird", "");
			if(!thunderbirdFilePath.isEmpty())
			{
				try
				{
					if(Files.exists(Paths.get(thunderbirdFilePath)))
					{
						mailProgram = MailProgram.THUNDERBIRD;
						// Dateipfad merken
						mailProgramPath = thunderbirdFilePath;
						// Thunderbird-Pfad in EVA hinterlegen, aufgeteilt in zwei Teile zu höchstens 68 Zeichen
						String mumpsMailProgramPath = MumpsHelper.stringJava2EVA(mailProgramPath);
						// The converted path is cut into two parts of at most 68 characters for
						// the first part. A 100-character path gives characters 0–67 and 68–99; a
						// path of exactly 68 characters leaves the second part empty, and anything
						// beyond 136 characters stays in the second part.
						String[] mailProgramPathParts = new String[] { mumpsMailProgramPath.length() >= 68 ?
									mumpsMailProgramPath.substring(0, 68) : mumpsMailProgramPath,
									mumpsMailProgramPath.length() > 68 ?
									mumpsMailProgramPath.substring(68, mumpsMailProgramPath.length()) : "" };
						evaConnector.executeCommand(uci, "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Programm\"," + welveDor.getScreenNumber() + ",1)=\"" + MumpsHelper.escapeQuotationMarks(mailProgramPathParts[0]) + "\"");
						// The second node is written only when the second part is non-empty.
						if(!mailProgramPathParts[1].isEmpty())
							evaConnector.executeCommand(uci, "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Programm\"," + welveDor.getScreenNumber() + ",2)=\"" + MumpsHelper.escapeQuotationMarks(mailProgramPathParts[1]) + "\"");
					}
				}
				catch(InvalidPathException ex)
				{
					logger.log(Level.WARNING, "Der in der Registry hinterlegte Pfad zu Thunderbird ist invalide: " + thunderbirdFilePath, ex);
					showParameterWarning = true;
				}
				catch(MumpsExecuteException | RemoteException ex)
				{
					logger.log(Level.WARNING, "Der Pfad zu Thunderbird konnte nicht in die Einstellungen geschrieben werden", ex);
					showParameterWarning = true;
				}
			}
		}
		// OTHER gets a fixed description; the other routes use their enum name with capitalized
		// words, for example "Automatischer Versand".
		String mailProgramName = mailProgram != MailProgram.OTHER ? WordUtils.capitalize(mailProgram.getName()) : "Standard-E-Mail-Programm";

		// Bei fehlerhafter Parametereinstellung Warnung bringen
		if(showParameterWarning)
		{
			setCursor(Cursor.getDefaultCursor());

			int choice = JOptionPane.showConfirmDialog(this, "<html>Bitte stellen Sie Ihr E-Mail-Programm unter<br><b>PRM &rarr; 2. Weitere Parameter &rarr; 26. EVA-Mail</b><br>korrekt ein.<br><br>Möchten Sie mit dem Standard-E-Mail-Programm dieses<br>Rechners fortfahren?</html>", "Fehlerhafte Einstellung", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Only Yes continues, and then with the mailto route and no program path; any other
			// answer returns with the dialog still open.
			if(choice != JOptionPane.YES_OPTION)
				return;

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			mailProgram = MailProgram.OTHER;
			mailProgramPath = null;
		}

		// Sämtliche manuelle Anhänge hinzufügen
		welveDor.setManualAttachment(new LinkedList<>(Collections.list(modelAttachment.elements())
				.stream()
				.map(attachment -> attachment.getRelatedFile())
				.filter(relatedFile -> relatedFile != null)
				.collect(Collectors.toList())));

		// Index-Anhänge hinzufügen
		LinkedList<Path> attachmentPaths = new LinkedList<>();
		// ---> EVA Archiv Dateien
		if(modelAttachment.contains(evaArchivAttachment))
		{
			// Names from an earlier, aborted attempt are dropped.
			evaArchivFileNames.clear();
			try
			{
				// Directories are skipped, so only regular files are named. Names are always
				// collected for recordMail; paths are added only for a raw send, because otherwise
				// the archive goes into the ZIP.
				Files.walk(welveDor.getEVAArchivDir().toPath())
						.filter((path) -> !Files.isDirectory(path))
						.forEachOrdered((path) -> {
							evaArchivFileNames.add(path.getFileName().toString());
							if(attachRaw) // Dateien ungezippt direkt anhängen
								attachmentPaths.add(path);
						});
			}
			catch(IOException ex)
			{
				logger.log(Level.SEVERE, "Dateien listen fehlgeschlagen: " + (welveDor.getEVAArchivDir().getAbsolutePath()), ex);
				setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(this, "<html>Der Zugriff auf das EVA-Archiv-Verzeichnis ist fehlgeschlagen.", "Zugriff auf EVA-Archiv-Dateien fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// ---> Index-XML-Anhänge finalisieren
		if(!modelAttachment.isEmpty())
		{
			// Mail-Anhang, wenn nur eine PDF-Datei angehängt wird
			boolean isOnePDF = modelAttachment.size() == 1
					&& modelAttachment.elementAt(0).getRelatedIndexSection() != null
					&& modelAttachment.elementAt(0).getRelatedIndexSection().getIndexSectionSegments().size() == 1
					&& modelAttachment.elementAt(0).getRelatedIndexSection().getIndexSectionSegments().getFirst().getFiles().size() == 1
					&& FilenameUtils.isExtension(modelAttachment.elementAt(0).getRelatedIndexSection().getIndexSectionSegments().getFirst().getFiles().getFirst().toString().toLowerCase(), "pdf");

			// Ungezippt anhängen oder einzelne PDF-Datei direkt anhängen
			if(attachRaw || isOnePDF)
			{
				// Anhänge für den Mailanhang-Ordner vorbereiten
				for(Enumeration<Attachment> attachmentElements = modelAttachment.elements(); attachmentElements.hasMoreElements();)
				{
					Attachment attachmentElement = attachmentElements.nextElement();
					if(attachmentElement.getRelatedIndexSection() != null)
					{
						if(evaArchivAttachment != null && attachmentElement.getRelatedIndexSection().equals(evaArchivAttachment.getRelatedIndexSection()))
							continue;
						attachmentElement.getRelatedIndexSection().getIndexSectionSegments().forEach((indexSectionSegment) -> {
							indexSectionSegment.getFiles().forEach((file) -> {
								attachmentPaths.add(file.toPath());
							});
						});
					}
					else
					{
						attachmentPaths.add(attachmentElement.getRelatedFile().toPath());
					}
				}

				// TEMP-Verzeichnis mit EVA-Mail-Anhang anlegen
				if(welveDor.isCopyAttachmentIntoTempDir() || isOnePDF)
				{
					Path tempDir;
					try
					{
						tempDir = Files.createTempDirectory("eva_mail_attachment_");
					}
					catch(IOException ex)
					{
						logger.log(Level.SEVERE, "Erstellung eines TEMP-Verzeichnisses für den EVA-Mail-Anhang fehlgeschlagen", ex);
						setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(this, "<html>Die Erstellung eines temporären Verzeichnisses" + "für den EVA-Mail-Anhang ist fehlgeschlagen.<br>Bitte versuchen Sie erneut, die E-Mail zu senden.</html>", "Erstellung eines temporären Verzeichnisses fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Anhänge kopieren
					HashSet<String> fileNames = new HashSet<>();
					LinkedList<Path> copiedAttachmentPaths = new LinkedList<>();
					LinkedList<Path> failedCopies = new LinkedList<>();
					for(Path attachmentPath : attachmentPaths)
					{
						try
						{
							// Differierende Dateinamen erzeugen
							String fileName = attachmentPath.getFileName().toString();
							// Each name is offered to the set until it is new, with
							// Misc.renameDoubledFile producing the next candidate, so equal names
							// from different folders do not collide in one target folder.
							while(!fileNames.add(fileName))
								fileName = Misc.renameDoubledFile(fileName, false);
							copiedAttachmentPaths.add(Files.copy(attachmentPath, tempDir.resolve(fileName)));
						}
						catch(IOException ex)
						{
							logger.log(Level.WARNING, "EVA-Mail-Anhang konnte nicht in ein temporäres"
									+ " Verzeichnis kopiert werden: " + attachmentPath.toAbsolutePath()
									+ " -> " + tempDir.toAbsolutePath(), ex);
							failedCopies.add(attachmentPath);
						}
					}
					// If every copy failed, the send stops and the temporary folder is removed; if
					// only some failed, the user decides, and No or Cancel also removes the
					// folder.
					if(failedCopies.size() == attachmentPaths.size())
					{
						setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(this, "<html>Das Kopieren des EVA-Mail-Anhangs"
								+ " in ein temporäres Verzeichnis ist fehlgeschlagen.<br>Bitte versuchen"
								+ " Sie es in einigen Minuten erneut.</html>",
								"Kopieren des EVA-Mail-Anhangs fehlgeschlagen",
								JOptionPane.ERROR_MESSAGE);
						Misc.clean(tempDir, logger);
						return;
					}
					else if(!failedCopies.isEmpty())
					{
						setCursor(Cursor.getDefaultCursor());
						int choice = JOptionPane.showConfirmDialog(this,
								"<html>Es konnten nicht alle Dateien im Anhang kopiert werden; "
								+ "folgende Dateien fehlen:<br><br><tt>"
								+ String.join("</tt>,<br><tt>",
										failedCopies.stream()
												.map((path -> path.toAbsolutePath().toString()))
												.collect(Collectors.toList())
												.toArray(new String[0])) + "</tt><br><br>"
								+ "Möchten Sie dennoch fortfahren?</html>",
								"EVA-Mail-Anhang unvollständig",
								JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
						if(choice != JOptionPane.YES_OPTION)
						{
							Misc.clean(tempDir, logger);
							return;
						}
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}
					attachmentPaths.clear();
					// From here on, every step works on the copies in the temporary folder.
					attachmentPaths.addAll(copiedAttachmentPaths); // Auf Kopien arbeiten

					// Ggf. Passwortschutz für angehängte PDF-Datei hinzufügen
					String zipPassword = new String(pfZIP.getPassword());
					if(isOnePDF && !zipPassword.isEmpty())
					{
						// The protected document is written to a ".enc" file next to the copy and
						// then moved over it, so the copy is replaced only after a complete save.
						Path bufferFile = attachmentPaths.getFirst().getParent().resolve(attachmentPaths.getFirst().getFileName().toString() + ".enc");
						logger.finer("Verschlüssele angehängte PDF-Datei mit dem angegebenen Passwort: " + attachmentPaths.getFirst() + " …");
						long start = System.currentTimeMillis();
						try(PDDocument document = Loader.loadPDF(attachmentPaths.getFirst().toFile()))
						{
							// The ZIP password serves as both owner and user password with the
							// default access permissions and a 256-bit key.
							StandardProtectionPolicy spp = new StandardProtectionPolicy(zipPassword, zipPassword, new AccessPermission());
							spp.setEncryptionKeyLength(256);
							document.protect(spp);
							document.save(bufferFile.toFile());
							document.close();
							Files.move(bufferFile, attachmentPaths.getFirst(), StandardCopyOption.REPLACE_EXISTING);
							logger.fine("Angehängte PDF-Datei in " + (System.currentTimeMillis() - start) + " ms verschlüsselt");
						}
						catch(IOException ex)
						{
							logger.log(Level.WARNING, "PDF-Datei konnte nicht passwortgeschützt werden; greife auf ZIP-Verschlüsselung zurück: " + attachmentPaths.getFirst(), ex);
							// Clearing the flag makes the ZIP branch below run, so the PDF is
							// still protected, by the archive instead. The unencrypted copy leaves
							// the list, so only the ZIP file goes out.
							isOnePDF = false;
							attachmentPaths.clear();
						}
					}
				}
			}

			// Anhänge zippen, wenn weder ungezippt noch als einzelne PDF-Datei angehängt wird
			if(!attachRaw && !isOnePDF)
			{
				ZIPDialog zipDialog = new ZIPDialog(this, welveDor);
				switch(zipDialog.getResult())
				{
					case INCOMPLETE: // Beim Zippen ist ein Problem aufgetreten --> Fehlermeldung

						setCursor(Cursor.getDefaultCursor());
						int choice = JOptionPane.showConfirmDialog(this, "<html>Während des ZIP-Vorgangs ist ein Fehler aufgetreten.<br>Möglicherweise sind die Dateien oder die Index-Datei unvollständig.<br><br>Möchten Sie dennoch fortfahren?</html>", "Fehler beim Zippen aufgetreten", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
						if(choice != JOptionPane.YES_OPTION)
							return;
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						break;

					case FAILURE: // Fehler --> Zurück auf Dialog
						setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(this, "<html>Während des ZIP-Vorgangs ist ein so erheblicher Fehler aufgetreten,<br>sodass er automatisch beendet wurde.<br><br>Das Programm kehrt nun zum E-Mail-Dialog zurück.", "Zippen fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
						return;

					case CANCELLED:
						setCursor(Cursor.getDefaultCursor());
						return; // Wenn das Zippen vom User abgebrochen wird, wird die E-Mail nicht gesendet

					default:
						break;
				}
				// Zip-File dem Attachment hinzufügen
				attachmentPaths.add(zipDialog.getZIPFile().toPath());
			}
		}

		// E-Mail an das bekannte Programm durchschleifen
		Path mailAttachmentDir = null;
		switch(mailProgram)
		{
			case THUNDERBIRD:
			case OUTLOOK:

				// -----
				// CMD-Befehl zusammensetzen und ausführen
				// -----
				LinkedList<String> command = new LinkedList<>();

				// In Anführungszeichen setzen, falls nicht bereits geschehen
				command.add(!mailProgramPath.startsWith("\"") ? "\"" + mailProgramPath + "\"" : mailProgramPath);

				// Outlook
				// -------------------------------------------------------------
				if(mailProgram == MailProgram.OUTLOOK)
				{
					// Nur eine Datei anhängen
					if(attachmentPaths.size() == 1)
					{
						command.add("/a");
						command.add( // Dateipfad direkt in Anführungszeichen setzen
								"\"" + attachmentPaths.get(0).toAbsolutePath().toString() + "\"");
					}
					// Mehrere Dateien: Ordner mit allen Anhängen anlegen, die der Nutzer
					// manuell anhängen muss, und neue leere E-Mail öffnen
					else
					{
						if(!attachmentPaths.isEmpty())
						{
							mailAttachmentDir = generateAttachmentDirectory(attachmentPaths);
							if(mailAttachmentDir == null)
								return;
						}

						command.add("/c");
						command.add("ipm.note");
					}

					// E-Mail-Werte URL-encoden
					command.add("/m");
					String toArgument = encodeURL(receiverEmailAddressesString);
					String subjectArgument = !tfSubject.getText().trim().isEmpty() ? "subject=" + encodeURL(tfSubject.getText().trim()) : "";
					String bodyArgument = "body=" + encodeURL(mailBody);
					command.add("\"" + toArgument + (!subjectArgument.isEmpty() ? "?" + subjectArgument + "&" : "?") + bodyArgument + "\"");
				}
				// Thunderbird
				// -------------------------------------------------------------
				else
				{
					// Pfade der hinzuzufügenden Email-Anhänge sammeln
					String thunderbirdFileLinks = attachmentPaths.stream()
							.map(path -> "file://" + path.toAbsolutePath().toString().replace("\\", "/").replace(",", "%2C"))
							.collect(Collectors.joining(","));
					command.add("-compose");
					// Values are HTML-encoded, so quotes and apostrophes in the text cannot end
					// the quoted fields of the compose argument.
					command.add("\"to='" + encodeHTML(receiverEmailAddressesString) + "',subject='" + encodeHTML(tfSubject.getText().trim()) + "',body='" + encodeHTML(mailBody) + "',attachment='" + thunderbirdFileLinks + "'\"");
				}

				// Befehl darf nicht mehr als 8.192 Zeichen lang sein
				String commandString = String.join(" ", command);
				// Checked on the whole joined string, including the encoded body, so a long text
				// alone can exceed the limit; the send then stops with the dialog open.
				if(commandString.length() > 8192)
				{
					logger.fine("E-Mail-Befehl ist mit " + commandString.length() + " Zeichen zu lang");
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, "<html>Die E-Mail kann nicht versendet werden, da zu viele Dateien angehängt sind<br>oder der Text zu lang ist.<br><br>Bitte entfernen Sie einige Dateien oder kürzen den Text und versuchen es erneut.</html>", "Anhang zu groß oder Text zu lang", JOptionPane.WARNING_MESSAGE);
					return;
				}

				logger.log(Level.FINER, "Führe CMD aus: " + commandString);

				// E-Mail-Programm öffnen
				try
				{
					// Only the start of the process is checked; the mail is recorded as soon as
					// the program is launched, before the user actually sends it.
					Runtime.getRuntime().exec(commandString);

					// Abgelegte E-Mail in der Patientenakte von EVA ablegen
					if(welveDor.isRecordMail())
						recordMail();
				}
				catch(IOException ex)
				{
					logger.log(Level.SEVERE, "CMD-Command fehlgeschlagen: " + commandString, ex);
					Misc.clean(mailAttachmentDir, logger);
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, mailProgramName + " konnte nicht geöffnet werden.", "Unbekannter Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}

				break;

			// Automatischer Versand über E-Mail-Profil
			// -------------------------------------------------------------
			case AUTOMATIC:
				String emailProfile = (String) cbFrom.getSelectedItem();
				if(emailProfile == null)
				{
					logger.severe("Das ausgewählte Item der Absender-ComboBox ist null");
					Misc.clean(mailAttachmentDir, logger);
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, "<html>Es kam zu einem unerwarteten Fehler.<br>Bitte starten Sie EVA-Mail erneut.</html>", "Unerwarteter Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				String emailAddress = emailProfile;
				if(emailAddress.endsWith(">"))
				{
					String[] splitted = emailAddress.split("<", -1);
					emailAddress = splitted[splitted.length - 1].substring(0, splitted[splitted.length - 1].length() - 1);
				}
				String senderName, accountUsername, accountPassword, smtpHost, smtpPort, replyTo, protocol;
				try
				{
					String[] data = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$getProfile^EmailManagement", new Object[] { emailAddress }))
							.split("\u001f", -1);
					if(data.length < 6)
					{
						logger.severe("EVA-Mail: Profildaten für den automatischen Versand unvollständig: " + data.length + " Felder");
						Misc.clean(mailAttachmentDir, logger);
						setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(this, "<html>Aufgrund eines Datenbankfehlers kann EVA nicht alle benötigten Daten abrufen.<br>Bitte starten Sie Ihren EVA-Arbeitsplatz neu und versuchen es erneut.</html>", "Datenkbankfehler", JOptionPane.ERROR_MESSAGE);
						return;
					}
					senderName = data[0];
					accountUsername = data[1];
					accountPassword = data[2];
					smtpHost = data[3];
					smtpPort = data[4];
					replyTo = data[5];
					if(data.length >= 9)
						protocol = data[8];
					// Ohne Protokollangabe anhand des Ports bestimmen
					else
						protocol = smtpPort.equals("25") || smtpPort.equals("587") ? "TLS" : "SSL";
				}
				catch(MumpsExecuteException | RemoteException ex)
				{
					logger.log(Level.SEVERE, "E-Mail-Einstellungen konnten nicht abgerufen werden", ex);
					Misc.clean(mailAttachmentDir, logger);
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, "<html>Aufgrund eines Datenbankfehlers konnten die E-Mail-Einstellungen nicht abgerufen werden.<br>Bitte versuchen Sie es später erneut.</html>", "Datenbankfehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				Authenticator authenticator = new Authenticator()
				{
					@Override
					protected PasswordAuthentication getPasswordAuthentication()
					{
						return new PasswordAuthentication(accountUsername, accountPassword);
					}
				};
				// Verbindungseigenschaften je nach Protokoll
				Properties properties = new Properties();
				// "TLS" upgrades a plain connection with STARTTLS, "SSL" opens an SSL socket at
				// once, and any other value, such as "RAW", uses neither.
				switch(protocol)
				{
					case "TLS":
						properties.put("mail.smtp.starttls.enable", "true");
						properties.put("mail.smtp.ssl.enable", "false");
						break;

					case "SSL":
						properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
						properties.put("mail.smtp.socketFactory.fallback", "false");
						properties.put("mail.smtp.ssl.enable", "true");
						properties.put("mail.smtp.starttls.enable", "false");
						break;

					default:
						properties.put("mail.smtp.starttls.enable", "false");
						properties.put("mail.smtp.ssl.enable", "false");
						break;
				}
				properties.put("mail.transport.protocol", "smtp");
				properties.put("mail.smtp.host", smtpHost);
				// Authentication is turned off only for "RAW"; every other protocol, including
				// unknown ones, authenticates.
				properties.put("mail.smtp.auth", protocol.equals("RAW") ? "false" : "true");
				properties.put("mail.smtp.port", smtpPort);

				// getInstance creates a separate session each time, so profiles with different
				// settings do not share state.
				Session session = Session.getInstance(properties, authenticator);

				SMTPTransport smtpTransport = null;
				try
				{
					smtpTransport = (SMTPTransport) session.getTransport("smtp");

					// Verbindung und Verbindungsaufbau-Dauer messen
					long start = System.currentTimeMillis();
					logger.finest("Stelle Verbindung zum SMTP-Host her …");
					smtpTransport.connect(smtpHost, accountUsername, accountPassword);
					long duration = System.currentTimeMillis() - start;

					// A send happens only on a live connection; otherwise the attachment folder is
					// cleaned and a connection error is shown.
					if(smtpTransport.isConnected())
					{
						logger.fine("Verbindung zum SMTP-Host in " + duration + " ms aufgebaut");

						MimeMessage mimeMessage = new MimeMessage(session);

						InternetAddress fromAddress = new InternetAddress(emailAddress);
						// The display name is encoded as UTF-8; an UnsupportedEncodingException
						// goes to the catch below.
						if(!senderName.isEmpty())
							fromAddress.setPersonal(senderName, "utf-8");
						mimeMessage.setFrom(fromAddress);
						mimeMessage.setSender(fromAddress);

						for(String receiverEmailAddress : receiverEmailAddresses)
							mimeMessage.addRecipients(Message.RecipientType.TO, receiverEmailAddress);

						mimeMessage.setSubject(tfSubject.getText().trim());
						mimeMessage.setSentDate(new Date());
						if(!replyTo.isEmpty())
							mimeMessage.setReplyTo(new Address[] { new InternetAddress(replyTo) });

						MimeBodyPart htmlBodyPart = new MimeBodyPart();
						// Only an HTML part is sent: the body is HTML-escaped, then each "\n" or
						// "\n\r" becomes "<br>", so "A\nB" becomes "A<br>B".
						htmlBodyPart.setContent("<html><head><meta charset='UTF-8'></head><body>" + StringEscapeUtils.escapeHtml4(mailBody).replaceAll("\n\r?", "<br>") + "</body></html>", "text/html");

						MimeMultipart mimeMultipart = new MimeMultipart();
						mimeMultipart.addBodyPart(htmlBodyPart);
						// A single unreadable file cancels the whole mail before anything is sent;
						// the finally block still closes the transport.
						for(Path path : attachmentPaths)
						{
							try
							{
								MimeBodyPart attachmentBodyPart = new MimeBodyPart();
								attachmentBodyPart.attachFile(path.toFile());
								mimeMultipart.addBodyPart(attachmentBodyPart);
							}
							catch(IOException ex)
							{
								logger.log(Level.SEVERE, "EVA-Mail: Datei konnte nicht an MimeBodyPart gehängt werden", ex);
								Misc.clean(mailAttachmentDir, logger);
								setCursor(Cursor.getDefaultCursor());
								JOptionPane.showMessageDialog(this, "<html>Aufgrund eines Dateifehlers konnte eine Datei nicht an die E-Mail gehängt werden;<br>die E-Mail wird nicht gesendet.<br><br>Datei: <tt>" + StringEscapeUtils.escapeHtml4(path.toAbsolutePath().toString()) + "</tt><br>Fehlermeldung: " + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</html>", "Datei konnte nicht angehängt werden", JOptionPane.ERROR_MESSAGE);
								return;
							}
						}

						mimeMessage.setContent(mimeMultipart);
						smtpTransport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());

						// Copy to SENT folder
						String finalEmailAddress = emailAddress.replace("\"", "\"\"");
						new Thread(() -> {
							try
							{
								String[] data = evaConnector.executeCommand(uci, "W $G(^PRM(\"EMAIL\",\"account\","
										+ "\"" + finalEmailAddress + "\",\"IMAP host\")),$C(31),"
										+ "$G(^PRM(\"EMAIL\",\"account\",\"" + finalEmailAddress + "\",\"IMAP port\"))")
										.split("\u001f", 2);
								String imapHost = data[0];
								String imapPort = data[1];

								// IMAP-Einstellungen vorhanden?
								if(!imapHost.isBlank() && !imapPort.isBlank())
								{
									Properties imapProperties = new Properties();
									imapProperties.put("mail.store.protocol", "imaps");
									imapProperties.put("mail.imaps.host", imapHost);
									imapProperties.put("mail.imaps.port", imapPort);
									imapProperties.put("mail.imaps.ssl.enable", "true"); // IMAPS verwenden

									Session imapSession = Session.getInstance(imapProperties, authenticator);
									try (Store store = imapSession.getStore("imaps"))
									{
										store.connect(imapHost, accountUsername, accountPassword);

										Folder sentFolder = findSentFolder(store.getDefaultFolder());
										if(sentFolder != null)
										{
											// The copy is flagged as seen before it is appended,
											// so it does not show up as unread in the sent folder.
											MimeMessage copiedMessage = new MimeMessage(mimeMessage);
											copiedMessage.setFlag(Flags.Flag.SEEN, true); // Als gelesene Nachricht kopieren

											sentFolder.open(Folder.READ_WRITE);
											sentFolder.appendMessages(new Message[] { copiedMessage });
											logger.fine("E-Mail in den Ordner '" + sentFolder.getName() + "' kopiert");
											sentFolder.close();
										}
									}
								}
							}
							catch(MumpsExecuteException | RemoteException ex)
							{
								logger.log(Level.WARNING, "Abruf der IMAP-Einstellungen fehlgeschlagen -> E-Mail kann nicht in den Gesendet-Ordner kopiert werden", ex);
							}
							catch(MessagingException ex)
							{
								logger.log(Level.WARNING, "E-Mail konnte nicht in den Gesendet-Ordner kopiert werden", ex);
							}
						}, "WelveDor-Copy-Email-To-Sent-Folder-" + (int) (Math.random() * 100000)).start();

						// Abgelegte E-Mail in der Patientenakte von EVA ablegen
						if(welveDor.isRecordMail())
							recordMail();

						setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(this, "Die E-Mail wurde gesendet.", "E-Mail gesendet", JOptionPane.INFORMATION_MESSAGE);
					}
					else
					{
						logger.severe("EVA-Mail: Verbindung zum SMTP-Host fehlgeschlagen: " + smtpHost);
						Misc.clean(mailAttachmentDir, logger);
						setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(this, "<html>Aufgrund eines Verbindungsfehlers konnte die E-Mail nicht gesendet werden.<br>Bitte versuchen Sie es später erneut.</html>", "Verbindungsfehler", JOptionPane.ERROR_MESSAGE);
					}
				}
				catch(MessagingException ex)
				{
					logger.log(Level.SEVERE, "EVA-Mail: E-Mail-Versand fehlgeschlagen: " + ex.getMessage(), ex);
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, "<html>Aufgrund eines Verbindungsfehlers konnte die E-Mail nicht gesendet werden.<br>Bitte versuchen Sie es später erneut.</html>", "Verbindungsfehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				catch(UnsupportedEncodingException ex)
				{
					logger.log(Level.SEVERE, "EVA-Mail: UTF-8-Encoding wird nicht unterstützt", ex);
					Misc.clean(mailAttachmentDir, logger);
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, "<html>Da Ihr System den Zeichensatz UTF-8 nicht unterstützt,<br>kann die E-Mail nicht gesendet werden.</html>", "Zeichensatzfehler", JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					// Runs on every path out of the try, including the early return for a failed
					// attachment, so the connection is always closed; a close error is only
					// logged.
					if(smtpTransport != null)
						try
					{
						smtpTransport.close();
					}
					catch(MessagingException ex)
					{
						logger.log(Level.WARNING, "Verbindung zum SMTP-Host konnte nicht ordentlich getrennt werden", ex);
					}
				}
				break;

			// Standard-E-Mail-Programm per mailto-Link öffnen (Anhänge ggf. über einen
			// geöffneten Ordner)
			// -------------------------------------------------------------
			default:
				// Attachments go into a folder that the user attaches by hand, since a mailto link
				// cannot carry files.
				File mailAttachmentDirFile = null;
				if(!attachmentPaths.isEmpty())
				{
					mailAttachmentDir = generateAttachmentDirectory(attachmentPaths);
					if(mailAttachmentDir == null)
						return;
					mailAttachmentDirFile = mailAttachmentDir.toFile();
				}

				// Mit dem Standard-E-Mail-Programm eine E-Mail mit Empfänger, Betreff und
				// Text öffnen
				File finalMailAttachmentDirFile = mailAttachmentDirFile;
				// Subject and body are URL-encoded, and the recipients are inserted as joined.
				String mailTo = "mailto:" + receiverEmailAddressesString
						+ "?subject=" + encodeURL(tfSubject.getText().trim())
						+ "&body=" + encodeURL(mailBody);
				Runnable runnable = () -> {
					logger.log(Level.FINER, "Öffne MailTo-Link: " + mailTo);
					try
					{
						Desktop.getDesktop().mail(new URI(mailTo));

						// Abgelegte E-Mail in der Patientenakte von EVA ablegen
						if(welveDor.isRecordMail())
							recordMail();
					}
					catch(IOException | URISyntaxException ex)
					{
						logger.log(Level.SEVERE, "MailTo-Link konnte nicht geöffnet werden: " + mailTo, ex);
						result = Result.FAILURE;
						Misc.clean(finalMailAttachmentDirFile, logger);
						setCursor(Cursor.getDefaultCursor());
						JOptionPane.showMessageDialog(this, "Das Standard-E-Mail-Programm konnte nicht geöffnet werden.", "Unbekannter Fehler", JOptionPane.ERROR_MESSAGE);
					}
				};
				// The handler gets 5 seconds. On timeout the dialog stays open, and the attachment
				// folder, if one was created, is kept. When the handler cannot be opened, the
				// runnable sets FAILURE, and the dialog stays open as well.
				result = Result.NOT_SET;
				// result is reset first, so a FAILURE set by the runnable can be told apart from a
				// value left by an earlier attempt.
				if(!Misc.executeWithTimeout(runnable, 5, TimeUnit.SECONDS))
				{
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(this, mailProgramName + " reagiert nicht.", "Unbekannter Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if(result == Result.FAILURE)
					return;
				break;
		}

		// ###############
		// Information für den User, wenn die Anhänge manuell hinzugefügt werden müssen
		// ###############
		if(mailAttachmentDir != null)
		{
			if(mailProgram == MailProgram.OUTLOOK)
			{
				setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(this, "<html>In <b>Outlook</b> kann <b>maximal eine Datei</b> bei der automatischen Erstellung einer neuen E-Mail<br>angehängt werden. Dieses Problem können Sie umgehen, indem Sie alle Dateien im<br>Anhang zippen und ggf. verschlüsseln.<br><br>Da Sie die Dateien ungezippt anhängen möchten, öffnet sich neben Outlook noch ein Datei-<br>explorer mit allen Dateien, die Sie anhängen möchten. Diese müssen Sie <b>manuell in das<br>Outlook-Fenster ziehen</b>. Bitte versichern Sie sich zuvor, dass es sich tatsächlich um die<br>gewünschten Dateien handelt:<br><br><tt>" + mailAttachmentDir.toAbsolutePath() + "</tt></html>", "Mehrere Dateien ungezippt angehängt", JOptionPane.INFORMATION_MESSAGE);
			}
			else if(mailProgram == MailProgram.OTHER)
			{
				setCursor(Cursor.getDefaultCursor());
				JOptionPane.showMessageDialog(this, "<html>Es ist weder <b>Microsoft Outlook</b> noch <b>Mozilla Thunderbird</b> eingestellt.<br><br>Sie müssen den Anhang daher <b>manuell aus dem geöffneten Dateiexplorer hinzufügen</b><br>(bitte <b>prüfen Sie zuvor</b>, ob es sich dabei <b>tatsächlich</b> um die gewünschten Dateien handelt):<br><br><tt>" + mailAttachmentDir.toAbsolutePath() + "</tt></html>", "Kein Outlook oder Thunderbird eingestellt", JOptionPane.INFORMATION_MESSAGE);
			}
			if(Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			{
				try
				{
					Desktop.getDesktop().open(mailAttachmentDir.toFile());
				}
				catch(IOException ex)
				{
					logger.log(Level.FINE, "Datei-Explorer konnte nicht geöffnet werden bei: " + mailAttachmentDir.toAbsolutePath(), ex);
				}
			}
		}

		// ###############################################
		// Result setzen (Erstellung war erfolgreich) und Dialog schließen
		// ###############################################

		result = Result.SUCCESS;
		dispose();
	}

	/**
	 * "&" is replaced first, so the entities added by later steps are not escaped again: "Tom's
	 * <a&b>" becomes "Tom&apos;s &lt;a&amp;b&gt;". Line breaks become "<br>".
	 */
	private String encodeHTML(String text)
	{
		return text
				.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\\", "&#92;")
				// new line character
				.replaceAll("\r?\n", "<br>");
	}

	/**
	 * URLEncoder uses form encoding, which turns spaces into "+"; these are changed to "%20" for
	 * mailto, while a literal "+" is already "%2B". "Hallo Welt+" becomes "Hallo%20Welt%2B".
	 */
	private String encodeURL(String text)
	{
		try
		{
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		}
		catch(UnsupportedEncodingException impossible)
		{
			return null;
		}
	}

	/**
	 * Creates a new folder "EVA-Mailanhang vom <date>" in the default FileSystemView directory,
	 * renaming it until no entry there has the name. For a raw send it copies all files; otherwise
	 * it moves the single path, the ZIP file or the encrypted PDF copy. Any failure shows a
	 * message and returns null, and callers then stop the send.
	 */
	private Path generateAttachmentDirectory(LinkedList<Path> attachmentPaths)
	{
		File documentsDir = FileSystemView.getFileSystemView().getDefaultDirectory();
		String[] documentsFiles = documentsDir.list();
		if(documentsFiles == null)
		{
			logger.log(Level.SEVERE, "Dateien des Dokumente-Ordners konnten nicht gelistet werden");
			JOptionPane.showMessageDialog(this, "<html>Die Dateien des <tt>Dokumente</tt>-Verzeichnisses konnten nicht gelistetet werden.</html>", "Dateilistung fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		ArrayList<String> documentsFilesList = new ArrayList<>(Arrays.asList(documentsFiles));

		// Leeres "Dokumente/EVA-Mailanhang"-Verzeichnis mit noch nicht vergebenem
		// Namen anlegen
		String mailAttachmentDirName = "EVA-Mailanhang vom " + new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		// The name is checked against the folder's listing taken once above;
		// Misc.renameDoubledFile supplies the next candidate.
		while(documentsFilesList.contains(mailAttachmentDirName))
			mailAttachmentDirName = Misc.renameDoubledFile(mailAttachmentDirName, true);
		Path mailAttachmentDir = Paths.get(documentsDir.getAbsolutePath() + File.separator + mailAttachmentDirName);
		try
		{
			Files.createDirectory(mailAttachmentDir);
		}
		catch(IOException ex)
		{
			logger.log(Level.SEVERE, "Verzeichnis für den EVA-Mailanhang konnte nicht angelegt werden: " + mailAttachmentDir.toAbsolutePath(), ex);
			JOptionPane.showMessageDialog(this, "<html>Das Mailanhang-Verzeichnis konnte nicht angelegt werden:<br><br><tt>" + mailAttachmentDir.toAbsolutePath() + "</tt></html>", "Verzeichnis-Erzeugung fehlgeschlagen", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// Kopiere alle Mail-Attachments ins Dokumente/EVA-Mailanhang-Verzeichnis
		if(attachRaw)
		{
			HashSet<String> fileNames = new HashSet<>();
			LinkedList<String> failedFilePaths = new LinkedList<>();
			attachmentPaths.forEach((path) -> {
				String fileName = path.getFileName().toString();
				while(true)
				{
					// A name is claimed before copying and released again if the copy fails, so a
					// later file may still use it; each file gets only one copy attempt.
					if(fileNames.add(fileName))
					{
						try
						{
							Files.copy(path, Paths.get(mailAttachmentDir.toAbsolutePath() + File.separator + fileName));
						}
						catch(IOException ex)
						{
							logger.log(Level.WARNING, "Datei konnte nicht kopiert werden: " + path.toAbsolutePath() + " -> " + mailAttachmentDir.toAbsolutePath() + File.separator + fileName, ex);
							failedFilePaths.add(path.toAbsolutePath().toString());
							fileNames.remove(fileName);
						}
						break;
					}
					else
						fileName = Misc.renameDoubledFile(fileName, false);
				}
			});
			// Partial failure lets the user continue or stop. Total failure of a non-empty list
			// stops with an error, and in both stopping cases the folder is removed.
			if(!failedFilePaths.isEmpty() && failedFilePaths.size() < attachmentPaths.size())
			{
				int choice = JOptionPane.showConfirmDialog(this, "<html>Es konnten nicht alle Dateien in das EVA-Mailanhangsverzeichnis verschoben"
						+ " werden;<br>folgende müssten Sie selbst heraussuchen:<br><br><tt>" + String.join("</tt><br><tt>", failedFilePaths)
						+ "</tt><br><br>Möchten Sie fortfahren?</html>",
						"Anhang unvollständig", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if(choice != JOptionPane.YES_OPTION)
				{
					Misc.clean(mailAttachmentDir, logger);
					return null;
				}
			}
			else if(failedFilePaths.size() == attachmentPaths.size() && !attachmentPaths.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "<html>Der EVA-Mailanhang konnte nicht kopiert werden.", "Mailanhang konnte nicht kopiert werden", JOptionPane.ERROR_MESSAGE);
				Misc.clean(mailAttachmentDir, logger);
				return null;
			}

		}
		// Wenn nur die ZIP-Datei angehängt wird, einfach gleich ins
		// Dokumente/EVA-Anhang-Verzeichnis verschieben
		else
		{
			// Only the first path is moved, which fits the non-raw case, where sendMail holds
			// exactly one path.
			Path zipFile = Paths.get(mailAttachmentDir.toAbsolutePath() + File.separator + attachmentPaths.get(0).getFileName());
			try
			{
				Files.move(attachmentPaths.get(0), zipFile);
			}
			catch(IOException ex)
			{
				logger.log(Level.SEVERE, "ZIP-Datei konnte nicht verschoben werden: " + attachmentPaths.get(0).toAbsolutePath() + " -> " + zipFile.toAbsolutePath(), ex);
				JOptionPane.showMessageDialog(this, "Die erzeugte ZIP-Datei konnte nicht verschoben werden.", "Dateifehler", JOptionPane.ERROR_MESSAGE);
				Misc.clean(zipFile.getParent(), logger);
				Misc.clean(mailAttachmentDir, logger);
				return null;
			}
		}
		return mailAttachmentDir;
	}

	// Speichert die abgeschickte E-Mail in der Patientenakte in EVA
	private void recordMail()
	{
		if(welveDor.getPatientNumber() > 0)
		{
			try
			{
				// Attachment-Liste vorbereiten
				StringBuilder attachmentBuilder = new StringBuilder();
				int attachmentsSize = modelAttachment.getSize();
				for(int i = 0; i < attachmentsSize; i++)
				{
					Attachment attachment = modelAttachment.getElementAt(i);
					// The archive entry contributes each file name collected by sendMail rather
					// than its own name; other entries contribute one name each.
					if(attachment.equals(evaArchivAttachment))
					{
						ArrayList<String> archivFileNames = new ArrayList<>(evaArchivFileNames.stream()
								.map(MumpsHelper::escapeQuotationMarks)
								.collect(Collectors.toList()));
						attachmentBuilder.append(String.join("\u0017", archivFileNames)).append("\u0017");
					}
					else
					{
						// Speziell 'virtueller' E-Mail-Druck
						if(attachment.getRelatedIndexSection() != null)
						{
							// For this special section the name of its first file is recorded
							// instead of the section name.
							if(attachment.getRelatedIndexSection().getDisplayName().equals("Virtueller E-Mail-Druck"))
								attachmentBuilder.append(attachment.getRelatedIndexSection().getIndexSectionSegments().get(0).getFiles().get(0).getName());
							else
								attachmentBuilder.append(attachment.getRelatedIndexSection().getDisplayName());
						}
						else
							attachmentBuilder.append(attachment.getRelatedFile().getName());
						attachmentBuilder.append("\u0017");
					}
				}
				// Removes the separator that follows the last entry.
				if(attachmentBuilder.length() > 0 && attachmentBuilder.charAt(attachmentBuilder.length() - 1) == '\u0017')
					attachmentBuilder.deleteCharAt(attachmentBuilder.length() - 1);
				String attachment = attachmentBuilder.toString();

				// Recipients are parsed as in sendMail, but joined with "; " for storage.
				String receiverEmailAddressesString = String.join("; ", Arrays.stream(tfTo.getText().split("[,; ]"))
						.map(emailAddress -> emailAddress.replaceAll("[\"']", "").trim())
						.filter(emailAddress -> patternEmail.matcher(emailAddress).matches())
						.distinct()
						.collect(Collectors.toList()));

				String mailBody = (cbSalutation.getSelectedItem() != null && !cbSalutation.getSelectedItem().toString().isBlank() ? cbSalutation.getSelectedItem() + "\n\n" : "") + taMailText.getText();
				// Zeilenumbrüche kodieren
				mailBody = mailBody.replaceAll("\n\r?", "&#n;");

				String emailRecorded = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$RecordEmail^ARCHIV17", new Object[] {
					welveDor.getPatientNumber(),
					Misc.removeControlCharacters(receiverEmailAddressesString),
					Misc.removeControlCharacters(tfSubject.getText().trim()),
					Misc.removeControlCharacters(mailBody).replace("|", "\u001f"),
					attachment,
					Misc.removeControlCharacters(!attachRaw ? welveDor.getZIPPassword() : ""),
					Misc.removeControlCharacters(welveDor.getDocumentationAbbreviation()),
					(String) cbFrom.getSelectedItem()
				}));

				// "0" means the mail is not stored for the patient; only a stored "1" for this
				// screen silences the warning, and the first option writes that value.
				if(emailRecorded.equals("0"))
				{
					String warningDisabled = evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Keine Ablage: Warnung deaktiviert\"," + welveDor.getScreenNumber() + "))");
					if(!warningDisabled.equals("1"))
					{
						String[] options = {"Warnung nicht mehr anzeigen", "Ok"};
						int choice = JOptionPane.showOptionDialog(this, "<html>Die E-Mail wird nicht in der Fallakte abgelegt.<br>Sie können diese Einstellung ändern unter:<br><br><tt>==> PRM &rarr; 2. Weitere Parameter &rarr; 26. EVA-Mail</tt></html>", "E-Mail wird nicht abgelegt", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
						if(choice == 0)
							evaConnector.executeCommand(uci, "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"Keine Ablage: Warnung deaktiviert\"," + welveDor.getScreenNumber() + ")=1");
					}
				}
			}
			catch(MumpsExecuteException | RemoteException ex)
			{
				logger.log(Level.SEVERE, "Die Ablage der EVA-Mail ist fehlgeschlagen", ex);
				JOptionPane.showMessageDialog(this, "<html>Bei der Ablage der EVA-Mail ist ein Fehler aufgetreten.<br>Bitte überprüfen Sie, ob die E-Mail in die Fallakte geschrieben wurde.</html>", "Fehler bei der Ablage der EVA-Mail", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The send path validates on the event thread, because it opens dialogs, then runs sendMail on
	 * a new thread and re-enables the form through invokeLater after it returns, even if the
	 * dialog was disposed.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// Anhängen-Button
		if(source.equals(btAttachFiles))
			attachFiles();

		// Textbaustein löschen Button
		else if(source.equals(btDeleteTextModule)) // Textbaustein löschen
			deleteTextModule(cbTextModules.getSelectedItem().toString());

		// Speichern-Button
		else if(source.equals(btSaveTextModule))
			saveTextModuleChanges();

		// Senden-Button
		else if(source.equals(btSendMail))
		{
			// E-Mail übernehmen und Dialog ggf. schließen
			if(checkMailContents())
			{
				enableComponents(false);
				new Thread(() -> {
					sendMail();
					SwingUtilities.invokeLater(()
							-> {
						enableComponents(true);
					});
				}).start();
			}
		}

		// Abbrechen-Button
		else if(source.equals(btCancel))
		{
			result = Result.CANCELLED;
			dispose();
		}

	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Salutation changes only re-check whether saving is needed; text module changes load the
		// chosen module.
		Object source = e.getSource();
		// Anreden-ComboBox
		if(source.equals(cbSalutation))
			checkTextModuleChanges();

		// Textbausteine
		else if(source.equals(cbTextModules))
		{
			// A selection change fires DESELECTED for the old item and SELECTED for the new one,
			// so only SELECTED loads, reading the selection when the deferred task runs.
			SwingUtilities.invokeLater(()
					-> {
				if(e.getStateChange() == ItemEvent.SELECTED) // UI-Komponente wurde ausgewählt
					loadTextModule(cbTextModules.getSelectedItem().toString());
			});
		}
	}

	private void textChanged(DocumentEvent e)
	{
		// The property set in initComponents identifies the field; documents without it are not
		// registered with this listener.
		Object source = e.getDocument().getProperty("source");
		// ZIP Password Textfield
		if(source.equals(pfZIP))
			btShowZIPPassword.setEnabled(pfZIP.getPassword().length > 0);

		// E-Mail Subject Textfield oder E-Mail-Inhalt Jtextarea
		else if(source.equals(tfSubject) || source.equals(taMailText))
			checkTextModuleChanges();
	}

	/**
	 * Pressing shows the password in plain text by removing the echo character; mouseReleased
	 * hides it again, so it is visible only while the button is held.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		Object source = e.getSource();
		// Passwort-anzeigen-Button
		if(source.equals(btShowZIPPassword) && btShowZIPPassword.isEnabled())
		{
			// ###############
			// Passwort anzeigen, solange Button geklickt gehalten wird
			// ###############
			pfZIP.setEchoChar((char) 0);
		}

	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		Object source = e.getSource();
		// Passwort-anzeigen-Button
		if(source.equals(btShowZIPPassword) && btShowZIPPassword.isEnabled())
		{
			// ###############
			// Passwort wieder verbergen
			// ###############
			pfZIP.setEchoChar('*');
			// Focus returns to the field, because the button itself is not focusable.
			pfZIP.requestFocusInWindow();
		}

	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		Object source = e.getSource();
		// A right click replaces the whole recipient field with the clipboard text; non-text
		// clipboard content and read errors leave the field unchanged.
		if(source.equals(tfTo) && SwingUtilities.isRightMouseButton(e))
		{
			try
			{
				Object clipboardTextContent = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				if(clipboardTextContent != null)
					tfTo.setText(clipboardTextContent.toString());
			}
			catch(UnsupportedFlavorException | IOException ignore)
			{
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		Object source = e.getSource();
		// Anhangsliste
		if(source.equals(jlAttachment))
		{
			// These keys act only while the attachment list has focus: N or + attach files, Delete
			// or Backspace remove the selection, and Escape moves focus to the password field.
			switch(e.getKeyCode())
			{
				// "N" oder "+" --> Anhänge hinzufügen
				case KeyEvent.VK_N:
				case KeyEvent.VK_PLUS:
					attachFiles();
					break;

				case KeyEvent.VK_DELETE: // "Entf" --> Anhänge löschen
				case KeyEvent.VK_BACK_SPACE:
					if(jlAttachment.getSelectedIndices().length > 0)
						removeAttachment();
					break;

				case KeyEvent.VK_ESCAPE:
					pfZIP.requestFocusInWindow();
					break;
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		Object source = e.getSource();
		// Anhangsliste
		if(source.equals(jlAttachment))
		{
			// The label link is removed while the list has focus and restored in focusLost.
			lbAttachment.setLabelFor(null);
			// With no selection, the list scrolls to its last entry, so newly attached files come
			// into view.
			if(jlAttachment.getSelectedIndices().length == 0 && !modelAttachment.isEmpty())
				jlAttachment.ensureIndexIsVisible(modelAttachment.getSize() - 1);
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		Object source = e.getSource();
		// Anhangsliste
		if(source.equals(jlAttachment))
		{
			lbAttachment.setLabelFor(jlAttachment);
			// Leaving the list clears its selection, so keyboard removal always acts on a
			// selection made after focusing the list.
			jlAttachment.clearSelection();
		}
	}

	// Löscht alle temporären EVA-Ordner (eva_export_*/... etc.), die älter sind als
	// ein Tag
	private void deleteTempFiles()
	{
		Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
		LinkedList<Path> filesToDelete = new LinkedList<>();
		// Taken once, so every entry is judged against the same moment.
		long nowMillis = Calendar.getInstance().getTime().getTime();
		long oneDayMillis = TimeUnit.DAYS.toMillis(1);
		try
		{
			try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(tempDir))
			{
				// Matches are gathered first and deleted only after the directory stream is
				// closed.
				for(Path path : directoryStream)
				{
					// Thread-Unterbrechung?
					if(Thread.interrupted())
						return;

					String fileName = path.getFileName().toString();
					if(fileName.startsWith("eva_export_") || fileName.startsWith("evaarchiv_export_") || fileName.startsWith("evaarchiv_autoexport_") || fileName.startsWith("eva_mail_attachment_"))
					{
						try
						{
							BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
							if(nowMillis - attr.creationTime().toMillis() > oneDayMillis)
								filesToDelete.add(path);
						}
						catch(IOException ex)
						{
							logger.log(Level.FINER, "Dateiattribute konnten nicht ausgelesen werden: " + path.toAbsolutePath(), ex);
						}
					}
				}
			 }
		}
		catch(IOException ex)
		{
			logger.log(Level.WARNING, "Temp-Verzeichnis konnte nicht ausgewertet werden", ex);
			return;
		}

		for(Path path : filesToDelete)
		{
			if(Thread.interrupted())
				return;

			if(Files.isDirectory(path))
			{
				try
				{
					FileUtils.deleteDirectory(path.toFile());
				}
				catch(IOException ex)
				{
					logger.log(Level.FINE, "Temporäres Verzeichnis konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
				}
			}
			else
			{
				try
				{
					Files.delete(path);
				}
				catch(IOException ex)
				{
					logger.log(Level.FINE, "Temporäre Datei konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
				}
			}

		}
	}

	/**
	 * Focus goes to the first field still to fill: recipient, then subject, then an enabled but
	 * empty password field, and otherwise the mail text.
	 */
	@Override
	public void windowOpened(WindowEvent e)
	{
		// Cursor auf die erste leere Komponente setzen
		if(tfTo.getText().isEmpty()) // Noch gar nichts zugewiesen
			tfTo.requestFocusInWindow();
		else if(tfSubject.getText().isEmpty())
			tfSubject.requestFocusInWindow();
		else if(pfZIP.isEnabled() && pfZIP.getPassword().length == 0)
			pfZIP.requestFocusInWindow();
		else
			taMailText.requestFocusInWindow();
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
		// Dialog-Größe speichern
		WelveDor.preferences.put("dialog_size", getWidth() + ";" + getHeight());

		// Ausgewählte E-Mail-Addresse speichern
		String selectedEmailProfile = (String) cbFrom.getSelectedItem();
		if(selectedEmailProfile != null)
		{
			String selectedEmailAddress = selectedEmailProfile;
			// The address is extracted as in sendMail. The default program label is stored
			// unchanged, and on the next start queryEmailAccounts does not match it against any
			// profile and falls back to the default program entry.
			if(selectedEmailProfile.endsWith(">"))
			{
				String[] splitted = selectedEmailProfile.split("<", -1);
				selectedEmailAddress = splitted[splitted.length - 1].substring(0, splitted[splitted.length - 1].length() - 1);
			}
			try
			{
				evaConnector.executeCommand(uci, "S ^PRM(\"WELVEDOR\",\"EIO\"," + welveDor.getScreenNumber() + ",\"lastSelectedEmailAddress\")=\"" + selectedEmailAddress.replace("\"", "\"\"") + "\"");
			}
			catch(MumpsExecuteException | RemoteException ex)
			{
				logger.log(Level.WARNING, "Die Auswahl des E-Mail-Profils konnte nicht gespeichert werden", ex);
			}
		}
	}

	@Override public void windowIconified(WindowEvent e){}
	@Override public void windowDeiconified(WindowEvent e){}
	@Override public void windowActivated(WindowEvent e){}
	@Override public void windowDeactivated(WindowEvent e){}
	@Override public void keyTyped(KeyEvent e){}
	@Override public void keyReleased(KeyEvent e){}
	@Override public void mouseEntered(MouseEvent e){}
	@Override public void mouseExited(MouseEvent e){}
	@Override public void insertUpdate(DocumentEvent e){textChanged(e);}
	@Override public void removeUpdate(DocumentEvent e){textChanged(e);}
	@Override public void changedUpdate(DocumentEvent e){textChanged(e);}

	// Gibt die getroffene Auswahl zurück
	public Result getResult()
	{
		// Meaningful once the modal constructor has returned, which happens only after dispose.
		return result;
	}

	/**
	 * Durchsucht rekursiv den übergebenen Ordner nach dem Gesendet-Ordner
	 *
	 * @param folder Startordner für die Suche
	 * @return Gesendet-Ordner, wenn er gefunden wurde, andernfalls {@code null}
	 * @throws MessagingException wenn der Zugriff auf einen Ordner fehlschlägt
	 */
	private Folder findSentFolder(Folder folder) throws MessagingException
	{
		List<String> sentFolderNames = Arrays.asList("sent", "sent items", "sent mail", "gesendet", "gesendete elemente");

		if(sentFolderNames.contains(folder.getName().toLowerCase()) || (folder.getPermanentFlags() != null && folder.getPermanentFlags().getUserFlags() != null && Arrays.asList(folder.getPermanentFlags().getUserFlags()).contains("\\Sent")))
		{
			return folder;
		}

		// Wenn der aktuelle Ordner Unterordner hat, rekursiv in diesen suchen
		if((folder.getType() & Folder.HOLDS_FOLDERS) != 0)
		{
			for(Folder subFolder : folder.list())
			{
				Folder sentFolder = findSentFolder(subFolder);
				if(sentFolder != null)
				{
					return sentFolder;
				}
			}
		}

		return null; // Kein Gesendet-Ordner gefunden
	}


	// #################
	// INNERE KLASSE Attachment
	// ##################

	// Verwaltet Elemente für Anhangsliste
	private class Attachment
	{
		private final IndexSection relatedIndexSection;
		private final File relatedFile;
		private ImageIcon icon;

		public Attachment(IndexSection relatedIndexSection)
		{
			this(relatedIndexSection, null);
		}

		public Attachment(File relatedFile)
		{
			this(null, relatedFile);
		}

		public Attachment(IndexSection relatedIndexSection, File relatedFile)
		{
			this.relatedIndexSection = relatedIndexSection;
			this.relatedFile = relatedFile;

			if(relatedIndexSection != null && relatedIndexSection.getIcon() != null)
				icon = relatedIndexSection.getIcon(); // Icon des Indexabschnitts verwenden
			else
			{
				// A non-ImageIcon system icon is painted into a compatible image so that getImage
				// can be used for scaling below.
				Icon fileExtensionIcon = WelveDor.fileSystemView.getSystemIcon(relatedFile);
				if(fileExtensionIcon != null)
				{
					if(fileExtensionIcon instanceof ImageIcon)
						icon = new ImageIcon(((ImageIcon) fileExtensionIcon).getImage());
					else
					{
						int w = fileExtensionIcon.getIconWidth();
						int h = fileExtensionIcon.getIconHeight();
						GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
						GraphicsDevice gd = ge.getDefaultScreenDevice();
						GraphicsConfiguration gc = gd.getDefaultConfiguration();
						BufferedImage image = gc.createCompatibleImage(w, h);
						Graphics2D g = image.createGraphics();
						fileExtensionIcon.paintIcon(null, g, 0, 0);
						g.dispose();
						icon = new ImageIcon(image);
					}
				}
				else
					icon = MailIcons.getSmallImageIcon("actions", "list-add");
			}

			// Icon an die Button-icon-Breite/Höhe anpassen
			if(icon.getIconWidth() != btAttachFiles.getIcon().getIconWidth() || icon.getIconHeight() != btAttachFiles.getIcon().getIconHeight())
			{
				// The smaller of the two ratios keeps the aspect ratio within the button icon's
				// box: a 32x32 icon with a 16x16 button gives 0.5 and becomes 16x16, while a 12x12
				// icon gives a ratio above 1 and is left unchanged.
				double scaling = Math.min(
						(double) btAttachFiles.getIcon().getIconWidth() / icon.getIconWidth(),
						(double) btAttachFiles.getIcon().getIconHeight() / icon.getIconHeight());
				// Nur downscalen
				if(scaling < 1)
					icon = new ImageIcon(icon.getImage()
							.getScaledInstance((int) (scaling * icon.getIconWidth()),
									(int) (scaling * icon.getIconHeight()), Image.SCALE_SMOOTH));
			}
		}

		public String getDisplayName()
		{
			// Sections show their display name, and files their name without the folder.
			return relatedIndexSection != null ? relatedIndexSection.getDisplayName() : relatedFile.getName();
		}

		public IndexSection getRelatedIndexSection()
		{
			return relatedIndexSection;
		}

		public File getRelatedFile()
		{
			return relatedFile;
		}

		public ImageIcon getIcon()
		{
			return icon;
		}

	}

	// Stellt die Anhänge in der Anhangsliste dar
	private class AttachmentListCellRenderer extends DefaultListCellRenderer
	{
		private final Color defaultSelectionForeground = Color.WHITE;
		private final Color defaultSelectionBackground = new Color(57, 105, 138);

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Attachment attachment = (Attachment) value;

			JLabel label = new JLabel(attachment.getDisplayName());
			// Ohne eigenes Icon ein transparentes Platzhalter-Icon verwenden
			label.setIcon(attachment.getIcon() != null ? attachment.getIcon() : transparentIcon);
			label.setIconTextGap(MailDialog.this.size(7));
			label.setOpaque(true);
			label.setBorder(new EmptyBorder(MailDialog.this.size(2), MailDialog.this.size(5), MailDialog.this.size(3), MailDialog.this.size(5)));
			if(attachment.getRelatedIndexSection() != null)
			{
				label.setToolTipText(attachment.getRelatedIndexSection().getToolTipText());
				label.setForeground(attachment.getRelatedIndexSection().getForegroundColor());
				label.setBackground(attachment.getRelatedIndexSection().getBackgroundColor());
			}
			else
			{
				label.setToolTipText(attachment.getRelatedFile().getAbsolutePath());
				label.setBackground(Color.WHITE);
			}

			if(isSelected)
			{
				label.setForeground(defaultSelectionForeground);
				label.setBackground(defaultSelectionBackground);
			}

			return label;
		}
	}

	/**
	 * Delivery routes chosen in sendMail: two named desktop programs, the system mailto handler,
	 * and direct SMTP; the names appear in messages, except for OTHER, which sendMail replaces
	 * with its own text.
	 */
	private enum MailProgram
	{
		OUTLOOK("Outlook"),
		THUNDERBIRD("Thunderbird"),
		OTHER("Standard"),
		AUTOMATIC("Automatischer Versand");

		private final String name;

		MailProgram(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}
}
