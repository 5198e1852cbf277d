package welvedor;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;
import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import gui.FormStampDialog.FormStamp;
import gui.MailDialog;
import gui.PrivacyWarningDialog;

import java.awt.Window;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileSystemView;

import net.lingala.zip4j.model.enums.EncryptionMethod;

import util.MailIcons;
import util.Result;

/**
 * Holds the start parameters passed in by EVA plus the settings, form stamps and text module
 * passwords loaded from the server in the constructor. The dialog only opens when all three loads
 * succeeded and this workstation is enabled.
 */
public class WelveDor {

    /**
     * The node is per OS user and shared by all instances; it holds only the default attachment
     * path.
     */
    public static final Preferences preferences = Preferences.userRoot().node("/de/abasoftgmbh/EVAClient/WelveDor");
    public static final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    /**
     * Patient number for which showDialog skips the privacy warning. It is not final, so the value
     * may be changed at runtime for all instances.
     */
    public static int ABASOFT_PATIENT = -1;

    private final Window parent;
    private final double fontSize;
    private final EVAConnector evaConnector;
    private final String uci;
    private final Logger logger;
    private final int screenNumber;
    private final String callContext;
    private final int patientNumber;
    private final LinkedList<IndexSection> indexSections;
    private final File evaArchivDir;
    private final String documentationAbbreviation;
    private final String exportedFrom;
    /**
     * Keyed by the parsed stamp number. It is filled once during construction and handed out by
     * reference through getFormStamps.
     */
    private final HashMap<Integer, FormStamp> formStamps = new HashMap<>();
    private String[] signature;
    private LinkedList<File> manualAttachment = new LinkedList<>();
    private String zipPassword;
    /**
     * Stays AES unless loadSettings reads a value starting with "ZipCrypto".
     */
    private EncryptionMethod zipEncryptionMethod = EncryptionMethod.AES;
    /**
     * True only if loadSettings, loadFormStamps and loadTextModulePasswords all returned true.
     */
    private final boolean isInit;
    private boolean isAllowed;
    private boolean isShowPrivacyWarning;
    private final ArrayList<String> textModulePasswords = new ArrayList<>();
    private boolean isCopyAttachmentIntoTempDir;
    private boolean isRecordMail;
    private String defaultAttachmentPath;

    private Result result = Result.NOT_SET;

    /**
     * Konstruktor mit den von EVA übergebenen Parametern.
     *
     * @param parent                  der übergeordnete Dialog
     * @param fontSize                die aktuelle Schriftgrößenzahl
     * @param evaConnector            die Schnittstelle zur Kommunikation mit dem EVA-Server
     * @param uci                     der aktuelle Namespace
     * @param logger                  der aktuelle Logger
     * @param screenNumber            die Arbeitsplatznummer
     * @param callContext             der Aufrufkontext
     * @param patientNumber           die Patientennummer
     * @param indexSections           eine optional zu verwendende, voreingestellte Liste mit Indexsektionen
     * @param evaArchivDir            falls das EVA-Archiv genutzt wird, das Ausgangsverzeichnis, sonst null
     * @param documentationAbbreviation die aktuelle Dokumentationsabkürzung
     */
    public WelveDor(Window parent, double fontSize, EVAConnector evaConnector, String uci, Logger logger,
                   int screenNumber, String callContext, int patientNumber, LinkedList<IndexSection> indexSections,
                   File evaArchivDir, String documentationAbbreviation) {

        this.parent = parent;
        this.fontSize = fontSize;
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.logger = logger;
        this.screenNumber = screenNumber;
        this.callContext = callContext;
        this.patientNumber = patientNumber;
        this.indexSections = indexSections;
        this.evaArchivDir = evaArchivDir;
        // A null abbreviation is stored as "", so the getter never returns null.
        this.documentationAbbreviation = (documentationAbbreviation != null ? documentationAbbreviation : "");
        // This label ends up in the index page footnote. The loaders below are chained with &&, so
        // a failed loadSettings means form stamps and passwords are never requested.
        exportedFrom = (evaArchivDir != null ? "EVA Archiv" : "EVA");

        // Initialisierungsroutinen
        isInit = (loadSettings() && loadFormStamps() && loadTextModulePasswords());
    }

    /**
     * Läd die EVA-Mail-Einstellungen.
     *
     * @return true, falls das Laden erfolgreich war
     */
    private boolean loadSettings() {
        // Any server error aborts with false. Settings not yet read keep their field defaults, and
        // isAllowed stays false.
        String allowed, dataPrivacyWarning;
        try {
            // The '-' wrapping makes a hyphen-separated list match whole numbers only. For
            // example, "3-12" becomes "-3-12-": screen 12 matches "-12-", but screen 1 ("-1-")
            // does not. "*" enables every workstation.
            allowed = '-' + evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Funktion aktiviert\"))") + '-';
            dataPrivacyWarning = '-' + evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Datenschutzwarnung deaktiviert\"))") + '-';
            zipEncryptionMethod = (evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"ZIP-Verschlüsselung\"))").startsWith("ZipCrypto") ? EncryptionMethod.ZIP_STANDARD : EncryptionMethod.AES);
            // Only an exact "X" enables copying; any other value, including "", leaves it off.
            isCopyAttachmentIntoTempDir = evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Anhang nach TEMP kopieren\"))").equals("X");
            // Any non-blank value switches mail recording on.
            isRecordMail = !evaConnector.executeCommand(uci, "W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"Textgruppe Ablage\"))").trim().isEmpty();

        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "EVA-Mail-Einstellungen konnten nicht abgerufen werden", ex);
            return false;
        }

        isAllowed = allowed.contains('-' + Integer.toString(screenNumber) + '-') || allowed.contains("-*-");
        // This list works the other way round from the allowed list: a listed screen or "*"
        // suppresses the warning.
        isShowPrivacyWarning = !dataPrivacyWarning.contains('-' + Integer.toString(screenNumber) + '-') && !dataPrivacyWarning.contains("-*-");
        // Null when no path has been saved yet.
        defaultAttachmentPath = preferences.get("default_mail_attachment_path", null);

        return true;
    }

    /**
     * Läd die hinterlegten Formularstempel von EVA.
     *
     * @return true, falls das Laden erfolgreich war
     */
    private boolean loadFormStamps() {
        String stampString, defaultStamp;
        try {
            stampString = evaConnector.executeCommand(uci, "W $$GetFormStamps^ARCHIV17()");
            defaultStamp = evaConnector.executeCommand(uci, "W $$GetDefaultFormStamp^ARCHIV17()");
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Abruf der Fomularstempel fehlgeschlagen", ex);
            return false;
        }

        // The server string is a flat list of fields separated by "$&", six per stamp. The loop
        // condition ignores an incomplete trailing group: 13 fields give two stamps, and field 12
        // is dropped.
        final String[] stampsArray = stampString.split("\\$\\&");
        for (int i = 0; i + 5 < stampsArray.length; i += 6) {
            final FormStamp stamp = new FormStamp();
            stamp.setNumber(stampsArray[i]);
            stamp.setName(stampsArray[i + 1]);
            stamp.setBsnr(stampsArray[i + 2]);
            stamp.setLanrText(stampsArray[i + 3]);
            // Inside a field, "$%" separates the LANRs and marks line breaks in the stamp text.
            stamp.setLanrs(stampsArray[i + 4].split("\\$%"));
            stamp.setText(stampsArray[i + 5].replace("$%", "\n"));
            // A number that is not numeric throws NumberFormatException, which is not caught here
            // and leaves the constructor. If two stamps share a number, the later one replaces the
            // earlier.
            formStamps.put(Integer.parseInt(stamp.getNumber()), stamp);
        }

        // Standardstempel bei Begrüßung verwenden
        final int defaultStampNo = (defaultStamp.matches("\\d{1,2}") ? Integer.parseInt(defaultStamp) : -1);
        // The default must be one or two digits and an existing stamp. Otherwise signature stays
        // null.
        if (formStamps.containsKey(defaultStampNo))
            signature = formStamps.get(defaultStampNo).getText()
                    .replaceAll("^\\s*\n|\n\\s*$", "") // Zeilenumbrüche am Anfang und Ende entfernen
                    .split("\n");

        return true;
    }

    /**
     * Läd die Passwörter der EVA-Mail-Textbausteine von EVA.
     *
     * @return true, falls der Abruf erfolgreich war
     */
    private boolean loadTextModulePasswords() {
        try {
            final String passwords = evaConnector.executeCommand(uci, "W $$GetTextModulePasswords^ARCHIV17");
            // Clearing first keeps the list from accumulating entries.
            textModulePasswords.clear();
            textModulePasswords.addAll(Arrays.asList(passwords.split("\u0017")));
            // List.remove(Object) drops only the first "" entry. A server reply of "" yields [""]
            // and so an empty list.
            textModulePasswords.remove(""); // Leeres Passwort immer entfernen
            return true;
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "Passworter der EVA-Mail-Textbausteine konnten nicht abgerufen werden", ex);
            return false;
        }
    }

    /**
     * Führt alle Prüfungen und den Dialogaufbau nach dem Konstruktor aus.
     *
     * @return das Ergebnis nach dem Schließen des Hauptdialogs
     */
    public Result showDialog() {
        // Every path stores its outcome in result, so getResult reports the last run. An init
        // failure or a disabled workstation returns FAILURE without opening any dialog.
        if (isInit) {
            if (isAllowed) {
                logger.log(Level.FINE, "EVA-Mail gestartet");
                // Icon scaling and logger must be set before any dialog builds its icons.
                MailIcons.setFontSizeFactor(fontSize);
                MailIcons.setLogger(logger);

                // The warning is skipped when it is disabled for this screen or when the patient
                // number equals the sentinel. Declining it ends the run as CANCELLED.
                if (isShowPrivacyWarning && patientNumber != ABASOFT_PATIENT) {
                    logger.log(Level.FINE, "EVA-Mail: Zeige Datenschutzwarnung an");
                    // Wenn nicht abgebrochen wurde erfolgt kein Setzen von result = FAILURE.
                    if (!((new PrivacyWarningDialog(parent)).getResult()))
                        return (result = Result.CANCELLED);
                }
                logger.log(Level.FINE, "EVA-Mail: Starte EVA-Mail-Dialog");
                // MailDialog receives this instance and reads its settings through the getters
                // below.
                return (result = (new MailDialog(this)).getResult());

            } else {
                logger.log(Level.WARNING, "EVA-Mail ist für Arbeitsplatz " + screenNumber + " nicht aktiv");
                return (result = Result.FAILURE);
            }
        } else {
            logger.log(Level.WARNING, "EVA-Mail wird nicht gestartet");
            return (result = Result.FAILURE);
        }
    }

    /**
     * Opzioneller Übergeordneter Dialog
     *
     * @return der übergeordnete Dialog
     */
    public Window getParent() {
        return parent;
    }

    /**
     * Die aktuelle Schriftgröße
     *
     * @return die aktuelle Schriftgröße
     */
    public double getFontSize() {
        return fontSize;
    }

    /**
     * Benötigter EVA-Konnektor
     *
     * @return der EVA-Konnektor
     */
    public EVAConnector getEVAConnector() {
        return evaConnector;
    }

    /**
     * Der aktuelle Namespace
     *
     * @return der aktuelle Namespace
     */
    public String getUCI() {
        return uci;
    }

    /**
     * Der aktuelle Logger
     *
     * @return der aktuelle Logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Die Arbeitsplatznummer
     *
     * @return die Arbeitsplatznummer
     */
    public int getScreenNumber() {
        return screenNumber;
    }

    /**
     * Der Aufrufkontext
     *
     * @return der Aufrufkontext
     */
    public String getCallContext() {
        return callContext;
    }

    /**
     * Die Patientendatensatznummer
     *
     * @return die Patientendatensatznummer
     */
    public int getPatientNumber() {
        return patientNumber;
    }

    /**
     * Eine optionale Liste von voreingestellten Indexsektionen.
     *
     * @return die Liste von voreingestellten Indexsektionen
     */
    public List<IndexSection> getIndexSections() {
        return indexSections;
    }

    /**
     * Das Ausgangsverzeichnis im EVA-Archiv.
     *
     * @return das Ausgangsverzeichnis, null falls nicht vorhanden
     */
    public File getEVAArchivDir() {
        return evaArchivDir;
    }

    /**
     * Die verwendete Dokumentationsabkürzung.
     *
     * @return die Dokumentationsabkürzung
     */
    public String getDocumentationAbbreviation() {
        return documentationAbbreviation;
    }

    /**
     * Die verwendete Exportherkunft.
     *
     * @return die Exportherkunft
     */
    public String getExportedFrom() {
        return exportedFrom;
    }

    /**
     * Die eingelesenen Formularstempel.
     *
     * @return die Indizierte Formularstempelübersicht
     */
    public HashMap<Integer, FormStamp> getFormStamps() {
        // This returns the live map, so changes affect this instance.
        return formStamps;
    }

    /**
     * Die zurzeit gewählte Unterschrift
     *
     * @return die zurzeit gewählte Unterschrift
     */
    public String[] getSignature() {
        return signature;
    }

    /**
     * Setzt die gewählte Unterschrift
     */
    public void setSignature(String[] signature) {
        // The value may be null. createIndexFile reads element 0, so callers must pass a non-empty
        // array before building an index.
        this.signature = signature;
    }

    /**
     * Liefert die Textbaustein-Passwörter
     *
     * @return Liste der Textbaustein-Passwörter
     */
    public ArrayList<String> getTextModulePasswords() {
        // This returns the live list.
        return textModulePasswords;
    }

    /**
     * Soll Anhang nach TEMP-Verzeichnis kopiert werden?
     *
     * @return eingestellter Wert
     */
    public boolean isCopyAttachmentIntoTempDir() {
        return isCopyAttachmentIntoTempDir;
    }

    /**
     * Sollen die Mails abgelegt werden?
     *
     * @return eingestellter Wert
     */
    public boolean isRecordMail() {
        return isRecordMail;
    }

    /**
     * Liefert die manuellen Anhänge.
     *
     * @return Liste der manuellen Anhänge.
     */
    public LinkedList<File> getManualAttachment() {
        return manualAttachment;
    }

    /**
     * Setzt die manuellen Anhänge.
     *
     * @param manualAttachment Liste der manuellen Anhänge.
     */
    public void setManualAttachment(LinkedList<File> manualAttachment) {
        this.manualAttachment = manualAttachment;
    }

    /**
     * Das ZIP-Passwort.
     *
     * @return Das ZIP-Passwort
     */
    public String getZIPPassword() {
        return zipPassword;
    }

    /**
     * Setzt das ZIP-Passwort.
     *
     * @param zipPassword Das ZIP-Passwort
     */
    public void setZIPPassword(String zipPassword) {
        this.zipPassword = zipPassword;
    }

    /**
     * Liefert die aktuell eingestellte ZIP-Verschlüsselungsmethode.
     *
     * @return die eingestellte ZIP-Verschlüsselungsmethode
     */
    public EncryptionMethod getZIPEncryptionMethod() {
        return zipEncryptionMethod;
    }

    /**
     * Liefert, ob EVA-Mail für den aktuellen Arbeitsplatz eingesetzt werden darf.
     *
     * @return true, falls EVA-Mail eingesetzt werden darf
     */
    public boolean isAllowed() {
        return isAllowed;
    }

    /**
     * Liefert den eingestellten Standardpfad für hinzufügbare E-Mail-Anhänge.
     *
     * @return der Standardpfad
     */
    public String getDefaultAttachmentPath() {
        return defaultAttachmentPath;
    }

    /**
     * Setzt den Standardpfad für hinzufügbare E-Mail-Anhänge.
     *
     * @param defaultAttachmentPath der Standardpfad
     */
    public void setDefaultAttachmentPath(String defaultAttachmentPath) {
        this.defaultAttachmentPath = defaultAttachmentPath;
        // This also persists the path in the user preferences. Preferences.put throws
        // NullPointerException for a null value.
        preferences.put("default_mail_attachment_path", defaultAttachmentPath);
    }

    /**
     * NOT_SET until showDialog has run.
     */
    public Result getResult() {
        return result;
    }
}
