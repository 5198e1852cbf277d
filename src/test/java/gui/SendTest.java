/*
 * These tests drive the mail dialog end to end and check each way it can send. A GreenMail server
 * on local ports receives the SMTP, SMTPS and IMAPS traffic, and a connector over a fresh copy of
 * the sample practice supplies the patient and account settings. The Ui helpers press buttons and
 * answer the modal dialogs that the send opens on the event thread. Each test checks the received
 * message and its attachments (read with zip4j or PDFBox), the values written back through the
 * connector and the lines captured from Ui.LOGGER. The server, its user and the log handler are
 * set up once per class, and each test starts with empty mailboxes and log.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.Result;
import welvedor.IndexSection;
import welvedor.IndexSection.IndexSectionSegment;
import welvedor.WelveDor;

/** Jobs 9 to 11 and 14 to 19: checks before sending, the ways of sending and recording the mail. */
class SendTest {

    /**
     * The three listener ports must match the port values the tests write into the account
     * settings. connector() writes the plain SMTP port, one test writes the IMAPS port and another
     * switches to the SMTPS port.
     */
    static final int SMTP_PORT = 3125, SMTPS_PORT = 3165, IMAPS_PORT = 3193;
    /**
     * Holds the messages captured from Ui.LOGGER. The handler appends from whichever thread logs
     * while the tests read from their own thread, so the list is synchronized, and logged() also
     * locks it because streaming a synchronized list is not itself guarded.
     */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    static GreenMail greenMail;
    static GreenMailUser user;

    /**
     * A fresh folder for each test: files made by file() and attachments copied out of received
     * mail are written here, so the same names can be reused across tests.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before all tests, and the order matters. The trust store properties are set before
     * any TLS connection is made, so the SMTPS and IMAPS clients accept the server's own
     * certificate. The server is then started and its user and folder are created.
     */
    @BeforeAll
    static void startMailServer() throws Exception {
        // GreenMails eigenes Zertifikat dient als Truststore für IMAPS.
        Path trustStore = Files.createDirectories(Paths.get("target")).resolve("greenmail.p12");
        // The certificate store ships as a classpath resource inside GreenMail, but the trustStore
        // property takes a file path, so it is copied out under target/. REPLACE_EXISTING lets
        // repeated runs overwrite the earlier copy.
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            Files.copy(in, trustStore, StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"),
            new ServerSetup(SMTPS_PORT, "127.0.0.1", "smtps"), new ServerSetup(IMAPS_PORT, "127.0.0.1", "imaps")});
        greenMail.start();
        // The user's login is the same as its address. It is the account that receives the mail
        // and that the IMAPS copy logs into.
        user = greenMail.setUser("praxis@example.org", "praxis@example.org", "geheim");
        // The send test polls this folder for the copy of the sent mail, so the folder must exist
        // beforehand or its message count could never be read.
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Sent");
        // The tests for the mail program list the home folder and expect new folders to appear in
        // it, so the folder has to exist first.
        Files.createDirectories(Paths.get(System.getProperty("user.home")));
        // The logger's own level filters records before any handler sees them, so ALL lets through
        // every message that logged() searches for.
        Ui.LOGGER.setLevel(Level.ALL);
        // Stores only the raw message text without formatting or parameters, so logged() compares
        // against exactly the string that was passed to the logger.
        Ui.LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @AfterAll
    static void stopMailServer() {
        greenMail.stop();
    }

    @BeforeEach
    void clean() throws Exception {
        // Emptying every mailbox before each test lets received() treat the first message as the
        // one this test sent.
        greenMail.purgeEmailFromAllMailboxes();
        LOG.clear();
        // One test stores a program path in the user preferences, and removing it here keeps that
        // path from steering the mail program choice in any other test.
        WelveDor.preferences.remove("path_to_thunderbird");
    }

    @AfterEach
    void closeAll() {
        // Disposes every window a test left showing, so a stray modal dialog cannot block the next
        // test.
        Ui.closeAll();
    }

    /**
     * Each call gets a connector over a new copy of the sample data. It then writes the account's
     * SMTP port so that a send through the account reaches the plain SMTP listener.
     */
    EVAConnector connector() throws Exception {
        EVAConnector connector = Ui.connector();
        connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"SMTP port\")=" + SMTP_PORT);
        return connector;
    }

    /**
     * Builds a single section named "Dokumente" with one segment per file. Each segment holds only
     * its file and is named after it, which is why zipped files appear under "Dokumente/".
     */
    LinkedList<IndexSection> section(File... files) {
        LinkedList<IndexSectionSegment> segments = new LinkedList<>();
        for (File file : files)
            segments.add(new IndexSectionSegment(new LinkedList<>(List.of(file)), null, file.getName()));
        LinkedList<IndexSection> sections = new LinkedList<>();
        sections.add(new IndexSection("Dokumente", segments));
        return sections;
    }

    /**
     * Writes the text into the test's temp folder, replacing any file of that name, and returns it
     * as a File.
     */
    File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * Sets the text of the field whose label has exactly this text. The change runs on the event
     * thread and waits until it is done.
     */
    static void type(JDialog mail, String label, String text) {
        Ui.set(() -> Ui.<JTextField>labelled(mail, label).setText(text));
    }

    /**
     * Waits up to ten seconds for at least one message and returns the first. This relies on
     * clean() having emptied the mailboxes.
     */
    static MimeMessage received() {
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        return greenMail.getReceivedMessages()[0];
    }

    /**
     * Returns the body part whose file name equals the name. If none matches, the second pass
     * collects every part's file name so the failure shows what was attached. The message content
     * must be multipart, or the cast fails.
     */
    static Part attachment(MimeMessage message, String name) throws Exception {
        Multipart multipart = (Multipart) message.getContent();
        for (int i = 0; i < multipart.getCount(); i++)
            if (name.equals(multipart.getBodyPart(i).getFileName()))
                return multipart.getBodyPart(i);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < multipart.getCount(); i++)
            names.add(multipart.getBodyPart(i).getFileName());
        throw new AssertionError("Kein Anhang " + name + ": " + names);
    }

    /**
     * Reads one node through the connector. Several checks expect an empty string here for a node
     * the send did not write.
     */
    static String value(EVAConnector connector, String reference) throws Exception {
        return connector.executeCommand("EVA", "W $G(" + reference + ")");
    }

    /**
     * Returns the first captured message that starts with the prefix and fails the test if there
     * is none. A null message is skipped.
     */
    static String logged(String start) {
        synchronized (LOG) {
            return LOG.stream().filter(m -> m != null && m.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError("Nicht protokolliert: " + start));
        }
    }

    @Test
    void sendingIsRefusedForAMissingOrInvalidRecipientOrTextAndAsksForASubject() throws Exception {
        // A null archive folder means only the section's file is attached.
        JDialog mail = Ui.mailDialog(connector(), 42, section(file("a.txt", "a")), null);
        // A single space counts as no recipient.
        type(mail, "An:", " ");
        Ui.click(mail, "E-Mail senden");
        assertEquals("Es muss ein Empfänger angegeben werden.", Ui.answer("Empfänger ist leer", "OK"));
        // An address without a dot after the at sign is refused as invalid.
        type(mail, "An:", "erika.mustermann@example");
        Ui.click(mail, "E-Mail senden");
        assertEquals("Die angegebene E-Mail-Adresse ist ungültig.", Ui.answer("E-Mail-Adresse ist ungültig", "OK"));
        type(mail, "An:", "erika.mustermann@example.com");
        // The first text area found is the mail text. A space and a line break count as no text.
        Ui.set(() -> Ui.find(mail, JTextArea.class, a -> true).setText(" \n"));
        Ui.click(mail, "E-Mail senden");
        Ui.answer("Kein E-Mail-Text", "OK");
        Ui.set(() -> Ui.find(mail, JTextArea.class, a -> true).setText("Text"));
        type(mail, "Betreff:", "");
        Ui.click(mail, "E-Mail senden");
        // Answering "Nein" to the question about the missing subject stops the send, so the
        // subject is filled in before the next attempt.
        Ui.answer("Kein Betreff angegeben", "Nein");

        // Anhänge ohne ZIP-Passwort: abbrechen lässt den Dialog offen.
        type(mail, "Betreff:", "Befund");
        // Clearing the ZIP password makes the next send ask how to attach the files.
        Ui.set(() -> Ui.<JPasswordField>labelled(mail, "ZIP-Passwort:").setText(""));
        Ui.click(mail, "E-Mail senden");
        JDialog noPassword = Ui.dialog("Kein ZIP-Passwort festgelegt");
        // With one attachment the button reads "Datei", singular. The test with two files presses
        // "Dateien ungezippt anhängen" instead.
        assertEquals("Datei ungezippt anhängen", Ui.button(noPassword, "Die Datei direkt an die E-Mail anhängen").getText());
        Ui.click(noPassword, "Abbrechen");
        Ui.gone(noPassword);
        assertTrue(mail.isShowing());
        // Cancelling the question sends nothing and leaves the mail dialog open.
        assertEquals(0, greenMail.getReceivedMessages().length);

        // ZIP-Datei ohne Passwort: gezippt, aber unverschlüsselt.
        Ui.click(mail, "E-Mail senden");
        Ui.click(Ui.dialog("Kein ZIP-Passwort festgelegt"), "ZIP-Datei ohne Passwort erzeugen");
        Ui.answer("E-Mail gesendet", "OK");
        Path zip = dir.resolve("Praxisdokumente.zip");
        Files.copy(attachment(received(), "Praxisdokumente.zip").getInputStream(), zip);
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // The zip is not encrypted, and the file sits under the folder named after its
            // section.
            assertTrue(!zipFile.isEncrypted() && zipFile.getFileHeader("Dokumente/a.txt") != null);
        }
    }

    @Test
    void sendsThroughTheMailAccountWithTheZipAndCopiesItIntoTheSentFolder() throws Exception {
        EVAConnector connector = connector();
        // Clears the default stamp setting. The send through the account still goes straight to
        // the "sent" message without asking for a stamp.
        connector.executeCommand("EVA", "S ^ARCHIV17(\"Standardstempel\")=\"\"");
        connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"IMAP host\")=\"127.0.0.1\",^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"IMAP port\")=" + IMAPS_PORT);
        File archivDir = ZIPDialogTest.archiv();
        JDialog mail = Ui.mailDialog(connector, 42, section(file("Befund.txt", "Befund")), archivDir);
        Ui.click(mail, "E-Mail senden");
        Ui.answer("E-Mail gesendet", "OK");
        Ui.gone(mail);

        MimeMessage message = received();
        // The From address carries the practice name as its personal part.
        assertEquals(new InternetAddress("praxis@example.org", "Praxis Dr. Beispiel"), message.getFrom()[0]);
        assertEquals("praxis@example.org", message.getReplyTo()[0].toString());
        assertEquals("erika.mustermann@example.com", message.getAllRecipients()[0].toString());
        assertEquals("Ihre Befunde", message.getSubject());
        // The first body part is the mail text as HTML, with each line break turned into <br>.
        String body = (String) ((Multipart) message.getContent()).getBodyPart(0).getContent();
        assertTrue(body.contains("<body>Sehr geehrte Frau Mustermann,<br><br>anbei erhalten Sie Ihre Befunde.<br>"), body);

        Path zip = dir.resolve("Praxisdokumente.zip");
        Files.copy(attachment(message, "Praxisdokumente.zip").getInputStream(), zip);
        // Opens the zip with the password the dialog preset for this patient. The same value is
        // recorded in the mail's entry below.
        try (ZipFile zipFile = new ZipFile(zip.toFile(), "12.08.1975".toCharArray())) {
            assertEquals(EncryptionMethod.AES, zipFile.getFileHeader("Dokumente/Befund.txt").getEncryptionMethod());
            // Extracting is needed to read the index page and the file contents. The archive
            // folder's files are in the zip as well, also AES-encrypted.
            zipFile.extractAll(dir.resolve("entpackt").toString());
            assertEquals(EncryptionMethod.AES, zipFile.getFileHeader("EVA Archiv/Allgemein_EVA/Merkblatt_7/Merkblatt.txt").getEncryptionMethod());
        }
        assertEquals("Befund", Files.readString(dir.resolve("entpackt/Dokumente/Befund.txt")));
        String index = Files.readString(dir.resolve("entpackt/index.html"));
        // The index page writes ß as an HTML entity and puts the practice name in its own div.
        assertTrue(index.contains("<div id='practice'>Praxis Dr. Beispiel</div>\nMusterstra&szlig;e 1, 12345 Musterstadt\n"), index);
        assertTrue(index.contains("<a href='Dokumente/Befund.txt' target='_blank'>wählen</a>"), index);

        // The copy into the Sent folder arrives over IMAPS after the send. The loop polls up to
        // 100 times at 100 ms, about ten seconds, before the count is checked.
        for (int i = 0; i < 100 && greenMail.getManagers().getImapHostManager().getFolder(user, "Sent").getMessageCount() == 0; i++)
            Ui.sleep(100);
        assertEquals(1, greenMail.getManagers().getImapHostManager().getFolder(user, "Sent").getMessageCount());

        // Die E-Mail liegt in der Patientenakte.
        assertEquals("erika.mustermann@example.com", value(connector, "^SD(42,\"E-Mail\",1,\"An\")"));
        assertEquals("Ihre Befunde", value(connector, "^SD(42,\"E-Mail\",1,\"Betreff\")"));
        // Line breaks in the recorded text are stored as "&#n;".
        assertTrue(value(connector, "^SD(42,\"E-Mail\",1,\"Text\")").startsWith("Sehr geehrte Frau Mustermann,&#n;&#n;anbei"));
        assertEquals(java.util.Set.of("Merkblatt.txt", "Laborwerte.txt", "Kommentar.txt", "Dokumente"),
                java.util.Set.of(value(connector, "^SD(42,\"E-Mail\",1,\"Anhang\")").split("\u0017")));
        assertEquals("12.08.1975", value(connector, "^SD(42,\"E-Mail\",1,\"ZIP-Passwort\")"));
        assertEquals("EM", value(connector, "^SD(42,\"E-Mail\",1,\"Dokumentationskürzel\")"));
        // The recorded sender has two spaces between the name and the address in angle brackets.
        assertEquals("Praxis Dr. Beispiel  <praxis@example.org>", value(connector, "^SD(42,\"E-Mail\",1,\"Absender\")"));
    }

    @Test
    void removedEntriesAreLeftOutOfTheZipAndTheRecord() throws Exception {
        EVAConnector connector = connector();
        File archivDir = ZIPDialogTest.archiv();
        JDialog mail = Ui.mailDialog(connector, 42, section(file("Befund.txt", "Befund")), archivDir);
        // Files added through the file chooser go into the zip under "Extra/".
        Ui.click(mail, "Dateien anhängen");
        Ui.choose(file("notiz.txt", "Notiz"));
        JList<?> list = Ui.find(mail, JList.class, l -> true);
        // The list shows three entries: the section, the archive folder and the added file.
        // Selecting indices 0 and 1 picks the first two.
        MailDialogTest.waitFor(() -> list.getModel().getSize() == 3);
        Ui.set(() -> list.setSelectedIndices(new int[] {0, 1}));
        Ui.key(list, KeyEvent.VK_DELETE);
        Ui.answer("Ausgewählten Anhang wirklich entfernen?", "Ja");
        // Removing the archive entry deletes its folder on disk, which the test waits for before
        // sending.
        MailDialogTest.waitFor(() -> !archivDir.exists());
        Ui.click(mail, "E-Mail senden");
        Ui.answer("E-Mail gesendet", "OK");

        Path zip = dir.resolve("Praxisdokumente.zip");
        Files.copy(attachment(received(), "Praxisdokumente.zip").getInputStream(), zip);
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // Only the added file and the index page remain in the zip, so the removed section and
            // archive entries are left out.
            assertEquals(List.of("Extra/", "Extra/notiz.txt", "index.html"),
                    zipFile.getFileHeaders().stream().map(h -> h.getFileName()).sorted().toList());
        }
        // The record lists only the remaining attachment.
        assertEquals("notiz.txt", value(connector, "^SD(42,\"E-Mail\",1,\"Anhang\")"));
    }

    @Test
    void theAnswerToAttachUnzippedHoldsForThatSendOnly() throws Exception {
        EVAConnector connector = connector();
        JDialog mail = Ui.mailDialog(connector, 42, section(file("labor.txt", "Labor")), null);
        type(mail, "An:", "erika.neu@example.com");
        Ui.set(() -> Ui.<JPasswordField>labelled(mail, "ZIP-Passwort:").setText(""));
        Ui.click(mail, "E-Mail senden");
        // Choosing to attach unzipped and then cancelling the question about updating the address
        // stops this send and leaves the dialog open.
        Ui.click(Ui.dialog("Kein ZIP-Passwort festgelegt"), "Datei ungezippt anhängen");
        Ui.answer("E-Mail-Adresse aktualisieren", "Abbrechen");
        assertTrue(mail.isShowing());

        // With a password set, the next send asks no ZIP question and zips with AES. This shows
        // the earlier unzipped choice was not kept.
        Ui.set(() -> Ui.<JPasswordField>labelled(mail, "ZIP-Passwort:").setText("geheim123"));
        Ui.click(mail, "E-Mail senden");
        // "OK" on the address question lets the send go on.
        Ui.answer("E-Mail-Adresse aktualisieren", "OK");
        Ui.answer("E-Mail gesendet", "OK");
        Path zip = dir.resolve("Praxisdokumente.zip");
        Files.copy(attachment(received(), "Praxisdokumente.zip").getInputStream(), zip);
        try (ZipFile zipFile = new ZipFile(zip.toFile(), "geheim123".toCharArray())) {
            assertEquals(EncryptionMethod.AES, zipFile.getFileHeader("Dokumente/labor.txt").getEncryptionMethod());
        }
        assertEquals("geheim123", value(connector, "^SD(42,\"E-Mail\",1,\"ZIP-Passwort\")"));
    }

    @Test
    void theProtocolSslConnectsOverSmtpsAndAFailedConnectionKeepsTheDialogOpen() throws Exception {
        EVAConnector connector = connector();
        connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"protocol\")=\"SSL\"");
        // A null section list means the mail has no attachments.
        JDialog mail = Ui.mailDialog(connector, 42, null, null);
        Ui.click(mail, "E-Mail senden");
        // With protocol SSL the client still connects to the plain SMTP port first. The connection
        // fails with an error message that mentions the connection failure.
        assertTrue(Ui.answer("Verbindungsfehler", "OK").contains("Verbindungsfehlers"));
        assertTrue(mail.isShowing());

        // Pointing the port at the SMTPS listener lets the same open dialog send successfully on
        // the next try.
        connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"praxis@example.org\",\"SMTP port\")=" + SMTPS_PORT);
        Ui.click(mail, "E-Mail senden");
        Ui.answer("E-Mail gesendet", "OK");
        assertEquals("Ihre Befunde", received().getSubject());
    }

    @Test
    void aSinglePdfIsEncryptedWithThePasswordInsteadOfZippedAndOnlyZippedWhenThatFails() throws Exception {
        // Makes a valid one-page PDF so it can be encrypted.
        File pdf = dir.resolve("Befund.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        JDialog mail = Ui.mailDialog(connector(), 42, section(pdf), null);
        Ui.click(mail, "E-Mail senden");
        Ui.answer("E-Mail gesendet", "OK");

        byte[] sent = IOUtils.toByteArray(attachment(received(), "Befund.pdf").getInputStream());
        // The sent PDF cannot be opened without a password, but it opens with the preset one and
        // keeps its single page.
        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(sent));
        try (PDDocument document = Loader.loadPDF(sent, "12.08.1975")) {
            assertEquals(1, document.getNumberOfPages());
        }
        // The file in the section stays unencrypted, so only the attached copy was encrypted.
        try (PDDocument original = Loader.loadPDF(pdf)) {
            assertEquals(1, original.getNumberOfPages());
        }

        // Lässt sich die PDF-Datei nicht verschlüsseln, geht nur die ZIP-Datei hinaus.
        greenMail.purgeEmailFromAllMailboxes();
        // A file named .pdf that holds plain text cannot be encrypted as a PDF.
        JDialog broken = Ui.mailDialog(connector(), 42, section(file("Kaputt.pdf", "kein PDF")), null);
        Ui.click(broken, "E-Mail senden");
        Ui.answer("E-Mail gesendet", "OK");
        MimeMessage zipped = received();
        attachment(zipped, "Praxisdokumente.zip");
        // Two parts means the text plus the zip, so the broken PDF is not attached on its own.
        assertEquals(2, ((Multipart) zipped.getContent()).getCount());
    }

    @Test
    void anAddressNotStoredForThePatientIsTakenOverOrAdded() throws Exception {
        EVAConnector connector = connector();
        // Patient 43 has no stored address, so sending to a new one asks whether to take it over.
        JDialog mail = Ui.mailDialog(connector, 43, null, null);
        type(mail, "An:", "neu@example.net");
        Ui.click(mail, "E-Mail senden");
        assertTrue(Ui.answer("E-Mail-Adresse übernehmen?", "Ja").contains("<b>neu@example.net</b> ist nicht<br>in den Stamdaten des Patienten"));
        Ui.answer("E-Mail gesendet", "OK");
        // "Ja" stores the address in the patient's master data node before the mail goes out.
        assertEquals("neu@example.net", value(connector, "^SD(43,.342)"));
        assertEquals("", value(connector, "^SD(43.342)"));
        assertEquals("neu@example.net", received().getAllRecipients()[0].toString());

        // Patient 42 already has an address, so a different one brings up the update dialog. Its
        // combo box choice "Hinzufügen" appends rather than replaces.
        JDialog next = Ui.mailDialog(connector, 42, null, null);
        type(next, "An:", "zweite@example.net");
        Ui.click(next, "E-Mail senden");
        JDialog question = Ui.dialog("E-Mail-Adresse aktualisieren");
        Ui.set(() -> Ui.find(question, JComboBox.class, c -> true).setSelectedItem("Hinzufügen"));
        Ui.click(question, "OK");
        Ui.answer("E-Mail gesendet", "OK");
        // Both addresses are kept, joined by a comma, and the third field of the patient
        // information returns the same list.
        assertEquals("erika.mustermann@example.com,zweite@example.net", value(connector, "^SD(42,.342)"));
        assertEquals("erika.mustermann@example.com,zweite@example.net",
                connector.executeCommand("EVA", "W $$GetPatientInformation^ARCHIV17(42)").split("\u0017")[2]);
    }

    @Test
    void withoutAnAccountSignatureAFormStampIsChosenAndCancellingStopsTheSend() throws Exception {
        EVAConnector connector = connector();
        connector.executeCommand("EVA", "S ^ARCHIV17(\"Standardstempel\")=\"\"");
        // This setting makes the dialog use the default mail program instead of the account.
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"EIO\",1,\"lastSelectedEmailAddress\")=\"E-Mail-Programm\"");
        JDialog mail = Ui.mailDialog(connector, 42, null, null);
        Ui.click(mail, "E-Mail senden");
        JDialog stamps = Ui.dialog("Formularstempel auswählen");
        // Index 1 picks the second stamp. The text area fills in later, so the test waits for its
        // first lines.
        Ui.set(() -> Ui.find(stamps, JComboBox.class, c -> true).setSelectedIndex(1));
        MailDialogTest.waitFor(() -> Ui.find(stamps, JTextArea.class, a -> true).getText().startsWith("Gemeinschaftspraxis Beispiel\nMusterstraße 1"));
        // Splitting with limit -1 keeps trailing empty strings, so trailing blank lines count
        // toward the nine lines.
        assertEquals(9, Ui.find(stamps, JTextArea.class, a -> true).getText().split("\n", -1).length);
        // Cancelling the stamp choice stops the send and leaves the mail dialog open.
        Ui.click(stamps, "Abbrechen");
        Ui.gone(stamps);
        assertTrue(mail.isShowing());

        Ui.click(mail, "E-Mail senden");
        JDialog again = Ui.dialog("Formularstempel auswählen");
        Ui.set(() -> Ui.find(again, JComboBox.class, c -> true).setSelectedIndex(1));
        Ui.click(again, "Auswählen");
        // Weiter mit dem Standard-E-Mail-Programm, das es hier nicht gibt.
        Ui.answer("Unbekannter Fehler", "OK");
        // The mailto link percent-encodes the text: a space becomes %20, a comma %2C and a line
        // break %0A.
        assertTrue(logged("Öffne MailTo-Link: ").startsWith("Öffne MailTo-Link: mailto:erika.mustermann@example.com?subject=Ihre%20Befunde&body=Sehr%20geehrte%20Frau%20Mustermann%2C%0A%0Aanbei"));
    }

    @Test
    void theDefaultMailProgramGetsAMailtoLinkAndTheAttachmentsInANewDocumentsFolder() throws Exception {
        EVAConnector connector = connector();
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"EIO\",1,\"lastSelectedEmailAddress\")=\"E-Mail-Programm\"");
        // The attachment folder is named after today's date in dd.MM.yyyy form.
        String name = "EVA-Mailanhang vom " + new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        File home = new File(System.getProperty("user.home"));
        // Creating the plain-named folder beforehand forces the code to pick a numbered name such
        // as "<name> (1)".
        Files.createDirectories(home.toPath().resolve(name));
        // Snapshot of the home folder, so the test can find exactly what the send adds.
        List<String> before = List.of(home.list());
        JDialog mail = Ui.mailDialog(connector, 42, section(file("a.txt", "a"), file("b.txt", "b")), null);
        Ui.set(() -> Ui.<JPasswordField>labelled(mail, "ZIP-Passwort:").setText(""));
        Ui.click(mail, "E-Mail senden");
        Ui.click(Ui.dialog("Kein ZIP-Passwort festgelegt"), "Dateien ungezippt anhängen");
        // Even though the program does not respond, the files are already copied by then.
        assertEquals(mailProgramMessage(), Ui.answer("Unbekannter Fehler", "OK"));
        List<String> added = new ArrayList<>(List.of(home.list()));
        added.removeAll(before);
        assertEquals(1, added.size());
        // The single new folder is the quoted name followed by a space and a number in
        // parentheses.
        assertTrue(added.get(0).matches(java.util.regex.Pattern.quote(name) + " \\(\\d+\\)"), added.get(0));
        assertEquals(List.of("a.txt", "b.txt"), List.of(new File(home, added.get(0)).list()).stream().sorted().toList());
        assertTrue(logged("Öffne MailTo-Link: ").startsWith("Öffne MailTo-Link: mailto:erika.mustermann@example.com?subject=Ihre%20Befunde&body="));
    }

    /**
     * The expected error text for an unresponsive default mail program.
     */
    private static String mailProgramMessage() {
        return "Standard-E-Mail-Programm reagiert nicht.";
    }

    @Test
    void outlookGetsOneFileWithSlashAOrSeveralThroughAFolderAndTooLongCommandsAreRefused() throws Exception {
        EVAConnector connector = connector();
        // An empty file at the configured path is enough for the path to be accepted, but starting
        // it fails.
        Path outlook = Files.createDirectories(dir.resolve("Office16")).resolve("OUTLOOK.EXE");
        Files.writeString(outlook, "");
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"EIO\",1,\"lastSelectedEmailAddress\")=\"E-Mail-Programm\"");
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Programm\",1,1)=\"" + outlook + "\"");
        JDialog mail = Ui.mailDialog(connector, 42, section(file("a.txt", "a"), file("b.txt", "b")), null);
        Ui.set(() -> Ui.<JPasswordField>labelled(mail, "ZIP-Passwort:").setText(""));
        // A text of 9000 characters makes the command too long, and the send is refused before
        // anything runs.
        Ui.set(() -> Ui.find(mail, JTextArea.class, a -> true).setText("x".repeat(9000)));
        Ui.click(mail, "E-Mail senden");
        Ui.click(Ui.dialog("Kein ZIP-Passwort festgelegt"), "Dateien ungezippt anhängen");
        Ui.answer("Anhang zu groß oder Text zu lang", "OK");

        Ui.set(() -> Ui.find(mail, JTextArea.class, a -> true).setText("Guten Tag"));
        // Snapshot of the home folder, so the test can check that a failed start stores nothing
        // there.
        List<String> documents = List.of(new File(System.getProperty("user.home")).list());
        Ui.click(mail, "E-Mail senden");
        Ui.click(Ui.dialog("Kein ZIP-Passwort festgelegt"), "Dateien ungezippt anhängen");
        // Outlook selbst gibt es auf diesem Rechner nicht: der Dialog bleibt offen, nichts wird abgelegt.
        assertEquals("Outlook konnte nicht geöffnet werden.", Ui.answer("Unbekannter Fehler", "OK"));
        // The command uses /c ipm.note and passes the recipient and query after /m, with the at
        // sign encoded as %40. No file is attached for two unzipped files.
        assertEquals("Führe CMD aus: \"" + outlook + "\" /c ipm.note /m \"erika.mustermann%40example.com?subject=Ihre%20Befunde&body=Sehr%20geehrte%20Frau%20Mustermann%2C%0A%0AGuten%20Tag\"",
                logged("Führe CMD aus: \"" + outlook + "\" /c"));
        // After the failure the dialog becomes usable again, its result stays NOT_SET and nothing
        // is recorded.
        MailDialogTest.waitFor(() -> mail.isEnabled() && Ui.button(mail, "E-Mail senden").isEnabled());
        assertTrue(mail.isShowing());
        assertEquals(Result.NOT_SET, ((MailDialog) mail).getResult());
        assertEquals("", value(connector, "^SD(42,\"E-Mail\",1,\"An\")"));
        assertEquals(documents, List.of(new File(System.getProperty("user.home")).list()));
        Ui.click(mail, "Abbrechen");

        // A single file with the preset password is zipped and passed with /a as the path of
        // Praxisdokumente.zip.
        JDialog single = Ui.mailDialog(connector, 42, section(file("c.txt", "c")), null);
        Ui.set(() -> Ui.find(single, JTextArea.class, a -> true).setText("Guten Tag"));
        Ui.click(single, "E-Mail senden");
        Ui.answer("Unbekannter Fehler", "OK");
        assertTrue(logged("Führe CMD aus: \"" + outlook + "\" /a").matches("Führe CMD aus: \".*OUTLOOK.EXE\" /a \".*/Praxisdokumente.zip\" /m \".*"));
    }

    @Test
    void thunderbirdFromTheUserPreferencesIsWrittenToTheSettingsAndGetsAComposeCommand() throws Exception {
        EVAConnector connector = connector();
        Path thunderbird = Files.createDirectories(dir.resolve("Mozilla Thunderbird")).resolve("thunderbird.exe");
        Files.writeString(thunderbird, "");
        // The program path comes from the user preferences and not from the record's settings.
        WelveDor.preferences.put("path_to_thunderbird", thunderbird.toString());
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"EIO\",1,\"lastSelectedEmailAddress\")=\"E-Mail-Programm\"");
        JDialog mail = Ui.mailDialog(connector, 42, section(file("a.txt", "a")), null);
        Ui.set(() -> Ui.find(mail, JTextArea.class, a -> true).setText("Zeile 1\n\"Zeile\" 2"));
        Ui.click(mail, "E-Mail senden");
        assertEquals("Thunderbird konnte nicht geöffnet werden.", Ui.answer("Unbekannter Fehler", "OK"));

        String path = thunderbird.toString();
        // The record stores the path in chunks of 68 characters: node 1 holds the first 68 and
        // node 2 the rest. A path of 100 characters would put 32 characters in node 2.
        assertEquals(path.substring(0, Math.min(68, path.length())), value(connector, "^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Programm\",1,1)"));
        // Writes nodes 1 and 2 one after the other, which gives the whole path back.
        assertEquals(path, connector.executeCommand("EVA", "N it F it=1:1:2 W $G(^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Programm\",1,it))"));
        String command = logged("Führe CMD aus: ");
        assertTrue(command.startsWith("Führe CMD aus: \"" + path + "\" -compose \"to='erika.mustermann@example.com',subject='Ihre Befunde',"
                + "body='Sehr geehrte Frau Mustermann,<br><br>Zeile 1<br>&quot;Zeile&quot; 2',attachment='file:///"), command);
        // The attachment is the zip, because the password is preset.
        assertTrue(command.endsWith("/Praxisdokumente.zip'\""), command);
    }

    @Test
    void aMailTheServerDoesNotRecordWarnsUntilTheWarningIsSwitchedOff() throws Exception {
        EVAConnector connector = connector();
        // Patient 44 has no stored address. Declining the take-over means the mail cannot be
        // recorded, which brings up a warning.
        JDialog mail = Ui.mailDialog(connector, 44, null, null);
        type(mail, "An:", "gast@example.net");
        Ui.click(mail, "E-Mail senden");
        Ui.answer("E-Mail-Adresse übernehmen?", "Nein");
        // Choosing not to show the warning again stores "1" in the settings, and the patient
        // record stays empty.
        Ui.answer("E-Mail wird nicht abgelegt", "Warnung nicht mehr anzeigen");
        Ui.answer("E-Mail gesendet", "OK");
        assertEquals("1", value(connector, "^PRM(\"WELVEDOR\",\"Einstellung\",\"Keine Ablage: Warnung deaktiviert\",1)"));
        assertEquals("", value(connector, "^SD(44,\"E-Mail\",1,\"An\")"));

        JDialog next = Ui.mailDialog(connector, 44, null, null);
        type(next, "An:", "gast@example.net");
        // The second send goes from the address question straight to the "sent" message, because
        // the warning is switched off.
        Ui.click(next, "E-Mail senden");
        Ui.answer("E-Mail-Adresse übernehmen?", "Nein");
        Ui.answer("E-Mail gesendet", "OK");
        // Waits until both mails have arrived, so the second send really went out.
        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
        assertNotNull(next);
    }
}
