/*
 * Opens the mail dialog against a connector whose settings each test adjusts with commands, then
 * drives its widgets through the Ui helper. Each test checks what the dialog shows and what ends
 * up stored, read back by connector queries or from WelveDor.preferences. The static helpers find
 * widgets by type, tooltip, label or item contents and read them on the event-dispatch thread.
 * waitFor polls for fields that are filled after the dialog appears. Leftover windows are closed
 * after every test.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.Result;
import welvedor.IndexSection;
import welvedor.IndexSection.IndexSectionSegment;
import welvedor.WelveDor;

/** Jobs 3 to 8, 20 and 21: the mail dialog before sending. */
class MailDialogTest {

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    static List<Object> items(JComboBox<?> combo) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++)
            items.add(combo.getItemAt(i));
        return items;
    }

    /**
     * Collects the text each list entry displays by asking the list's own renderer for a JLabel
     * per element on the event-dispatch thread. The names are therefore what the user sees rather
     * than the model objects.
     */
    static List<String> attachments(JDialog mail) {
        JList<Object> list = Ui.find(mail, JList.class, l -> true);
        return Ui.edt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++)
                names.add(((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false)).getText());
            return names;
        });
    }

    static JComboBox<Object> textModules(JDialog mail) {
        return Ui.find(mail, JComboBox.class, c -> "E-Mail-Textbausteine".equals(c.getToolTipText()));
    }

    static JComboBox<Object> sender(JDialog mail) {
        // The sender combo is the one that contains the entry E-Mail-Programm, which the tests
        // always expect as its last item.
        return Ui.find(mail, JComboBox.class, c -> items(c).contains("E-Mail-Programm"));
    }

    static String text(JDialog mail) {
        return Ui.edt(() -> Ui.find(mail, JTextArea.class, a -> true).getText());
    }

    static String subject(JDialog mail) {
        return Ui.edt(() -> Ui.<JTextField>labelled(mail, "Betreff:").getText());
    }

    /**
     * Evaluates the condition on the event-dispatch thread up to 200 times, 50 ms apart, about ten
     * seconds in all. It then asserts once more, so a condition that never holds fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !Ui.edt(condition::getAsBoolean); i++)
            Ui.sleep(50);
        assertTrue(Ui.edt(condition::getAsBoolean));
    }

    @AfterEach
    void closeAll() {
        Ui.closeAll();
    }

    @Test
    void theDialogIsPrefilledForThePatient() throws Exception {
        // Creates export/Allgemein_EVA/Merkblatt_7 and passes export as the archive folder. The
        // dialog then lists the archive entry ahead of the Dokumente section.
        File archiv = Files.createDirectories(dir.resolve("export/Allgemein_EVA/Merkblatt_7")).getParent().getParent().toFile();
        LinkedList<IndexSection> sections = new LinkedList<>();
        sections.add(new IndexSection("Dokumente", new LinkedList<>()));
        JDialog mail = Ui.mailDialog(Ui.connector(), 42, sections, archiv);

        assertEquals("EVA-Mail V256.1.0  –  E-Mail an Patientin", mail.getTitle());
        // A sender entry shows the sender name, two spaces and the address in angle brackets. The
        // mail-program choice comes last, and the first entry is preselected.
        assertEquals(List.of("Praxis Dr. Beispiel  <praxis@example.org>", "E-Mail-Programm"), items(sender(mail)));
        assertEquals(0, sender(mail).getSelectedIndex());
        assertEquals("erika.mustermann@example.com", Ui.<JTextField>labelled(mail, "An:").getText());
        JComboBox<Object> salutation = Ui.labelled(mail, "Anrede:");
        assertEquals(List.of("Sehr geehrte Frau Mustermann,", "Hallo Frau Mustermann,", "Liebe Frau Mustermann,", ""), items(salutation));
        // With the default settings the birth date fills the ZIP password.
        assertEquals("12.08.1975", new String(Ui.<JPasswordField>labelled(mail, "ZIP-Passwort:").getPassword()));
        assertEquals(List.of("EVA Archiv", "Dokumente"), attachments(mail));
        assertEquals(List.of("", "Befundversand", "Terminerinnerung"), items(textModules(mail)));
        // Subject and text come from the preselected text module and are awaited rather than read
        // at once.
        waitFor(() -> "Ihre Befunde".equals(subject(mail)));
        assertTrue(text(mail).startsWith("anbei erhalten Sie Ihre Befunde.\n\nMit freundlichen Grüßen"));
        assertEquals(0, salutation.getSelectedIndex());
        Ui.click(mail, "Abbrechen");
    }

    @Test
    void sendersAreSortedAndTheLastChoiceIsRestoredAndThePostcodeServesAsPassword() throws Exception {
        EVAConnector connector = Ui.connector();
        // Adds one account with a sender name and one with only a user; the latter is listed by
        // its bare address.
        connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"zentrale@example.org\",\"sender name\")=\"Anmeldung\"");
        connector.executeCommand("EVA", "S ^PRM(\"EMAIL\",\"account\",\"labor@example.org\",\"user\")=\"labor\"");
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"EIO\",1,\"lastSelectedEmailAddress\")=\"labor@example.org\"");
        // Empties the birth-date option and sets the postcode option, so the postcode, 12345,
        // becomes the ZIP password.
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"Geburtsdatum als Passwort\")=\"\"");
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"PLZ als Passwort\")=\"X\"");
        JDialog mail = Ui.mailDialog(connector, 42, null, null);
        assertEquals(List.of("Anmeldung  <zentrale@example.org>", "Praxis Dr. Beispiel  <praxis@example.org>",
                "labor@example.org", "E-Mail-Programm"), items(sender(mail)));
        // The stored last choice is preselected instead of the first entry.
        assertEquals("labor@example.org", sender(mail).getSelectedItem());
        JPasswordField zip = Ui.labelled(mail, "ZIP-Passwort:");
        assertEquals("12345", new String(zip.getPassword()));
        // The password field is disabled here because no attachments were passed; attaching
        // enables it, as the attachment test shows.
        assertFalse(zip.isEnabled());
        Ui.click(mail, "Abbrechen");

        // Ohne Auto-Versand für den Arbeitsplatz bleibt nur das E-Mail-Programm.
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"Auto-Versand\",\"EIO\")=\"2,3\"");
        // Patient 43 has no mail address, so An: stays empty, and the first salutation addresses a
        // man.
        mail = Ui.mailDialog(connector, 43, null, null);
        assertEquals(List.of("E-Mail-Programm"), items(sender(mail)));
        assertEquals("", Ui.<JTextField>labelled(mail, "An:").getText());
        assertEquals("Sehr geehrter Herr Beispiel,", Ui.<JComboBox<Object>>labelled(mail, "Anrede:").getItemAt(0));
        Ui.click(mail, "Abbrechen");
    }

    @Test
    void choosingATextModuleFillsTheMailAndIsStoredForTheCallContext() throws Exception {
        EVAConnector connector = Ui.connector();
        JDialog mail = Ui.mailDialog(connector, 42, null, null);
        waitFor(() -> "Ihre Befunde".equals(subject(mail)));
        // Choosing Terminerinnerung replaces subject and text and switches the salutation to index
        // 1. The choice is stored under the context name Beispiel given to WelveDor.
        Ui.set(() -> textModules(mail).setSelectedItem("Terminerinnerung"));
        waitFor(() -> "Ihr Termin".equals(subject(mail)));
        assertEquals("wir erinnern Sie an Ihren Termin in unserer Praxis.\n\nViele Grüße", text(mail));
        assertEquals(1, Ui.<JComboBox<Object>>labelled(mail, "Anrede:").getSelectedIndex());
        assertEquals("Terminerinnerung", connector.executeCommand("EVA", "W $$GetSelectedTextModule^ARCHIV17(\"Beispiel\")"));

        Ui.set(() -> textModules(mail).setSelectedItem(""));
        waitFor(() -> subject(mail).isEmpty());
        assertEquals("", text(mail));
        Ui.click(mail, "Abbrechen");
    }

    @Test
    void savingATextModuleChangesItOrAddsItUnderANewName() throws Exception {
        EVAConnector connector = Ui.connector();
        JDialog mail = Ui.mailDialog(connector, 42, null, null);
        waitFor(() -> "Ihre Befunde".equals(subject(mail)));
        JTextArea text = Ui.find(mail, JTextArea.class, a -> true);
        Ui.set(() -> text.setText("Neuer Text\nzweite Zeile"));
        Ui.click(mail, "E-Mail-Textbaustein speichern");
        // Saving first asks for the text-module password, then offers to change the module or
        // create a new one.
        Ui.input("Passwort für Textbausteinverwaltung", "geheim");
        Ui.answer("Textbaustein speichern", "Textbaustein speichern");
        // The save button turning disabled marks the save as done, so the stored module is read
        // only after that.
        waitFor(() -> !Ui.button(mail, "E-Mail-Textbaustein speichern").isEnabled());
        // The stored module is the subject, $&, a number (here 0), $&, then the text with each
        // line break written as {#n}.
        assertEquals("Ihre Befunde$&0$&Neuer Text{#n}zweite Zeile", connector.executeCommand("EVA", "W $$GetTextModule^ARCHIV17(\"Befundversand\")"));

        // Strg+S legt einen neuen Baustein an; ein vergebener Name wird abgelehnt.
        Ui.set(() -> text.setText("Noch ein \"Text\""));
        Ui.key(text, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
        Ui.answer("Textbaustein speichern", "Textbaustein anlegen");
        Ui.input("Textbaustein hinzufügen", "Terminerinnerung");
        assertEquals("Bitte wählen Sie einen anderen Namen als \"Terminerinnerung\".", Ui.answer("Textbaustein existiert bereits", "OK"));
        // The name is trimmed: " Neu " is stored and selected as Neu. The test waits for that
        // before closing.
        Ui.input("Textbaustein hinzufügen", " Neu ");
        waitFor(() -> "Neu".equals(textModules(mail).getSelectedItem()));
        Ui.click(mail, "Abbrechen");
        Ui.gone(mail);

        JDialog next = Ui.mailDialog(connector, 42, null, null);
        // A new dialog lists the modules alphabetically after the empty choice. The stored text
        // keeps its quotes as typed.
        assertEquals(List.of("", "Befundversand", "Neu", "Terminerinnerung"), items(textModules(next)));
        assertEquals("Ihre Befunde$&0$&Noch ein \"Text\"", connector.executeCommand("EVA", "W $$GetTextModule^ARCHIV17(\"Neu\")"));
        Ui.click(next, "Abbrechen");
    }

    @Test
    void deletingATextModuleNeedsThePasswordAndAConfirmation() throws Exception {
        EVAConnector connector = Ui.connector();
        JDialog mail = Ui.mailDialog(connector, 42, null, null);
        waitFor(() -> "Ihre Befunde".equals(subject(mail)));
        Ui.click(mail, "E-Mail-Textbaustein entfernen");
        // Cancelling the password prompt deletes nothing.
        Ui.answer("Passwort für Textbausteinverwaltung", "Abbrechen");
        assertEquals("Befundversand$&Terminerinnerung", connector.executeCommand("EVA", "W $$GetTextModules^ARCHIV17"));

        Ui.click(mail, "E-Mail-Textbaustein entfernen");
        Ui.input("Passwort für Textbausteinverwaltung", "geheim");
        Ui.answer("Löschen bestätigen", "Nein");
        // After Nein, the second removal goes straight to the confirmation without asking for the
        // password again. The confirmation names the module in <tt> tags.
        Ui.click(mail, "E-Mail-Textbaustein entfernen");
        assertTrue(Ui.answer("Löschen bestätigen", "Ja").contains("<tt>Befundversand</tt>"));
        waitFor(() -> items(textModules(mail)).equals(List.of("", "Terminerinnerung")));
        assertEquals("Terminerinnerung", connector.executeCommand("EVA", "W $$GetTextModules^ARCHIV17"));
        Ui.click(mail, "Abbrechen");
    }

    @Test
    void theTextModulePasswordDialogOpensForAListedPasswordAndClosesAfterThreeWrongOnes() throws Exception {
        // Built directly with an empty section list and no archive, since only the password dialog
        // is opened.
        WelveDor welveDor = new WelveDor(null, 1.0, Ui.connector(), "EVA", Ui.LOGGER, 1, "Beispiel", 42, new LinkedList<>(), null, "EM");
        Future<Boolean> result = Ui.async(() -> new TextModulePasswordDialog(welveDor, null).getResult());
        Ui.input("Passwort für Textbausteinverwaltung", "geheim");
        assertTrue(result.get(10, TimeUnit.SECONDS));

        result = Ui.async(() -> new TextModulePasswordDialog(welveDor, null).getResult());
        JDialog dialog = Ui.dialog("Passwort für Textbausteinverwaltung");
        JPasswordField field = Ui.find(dialog, JPasswordField.class, f -> true);
        // The reveal button is the one without text, and it starts disabled.
        javax.swing.AbstractButton reveal = Ui.find(dialog, javax.swing.AbstractButton.class, b -> b.getText().isEmpty());
        assertFalse(reveal.isEnabled());
        Ui.set(() -> field.setText("falsch"));
        // The dialog's listener is taken as the last one registered and called directly. Press
        // sets the echo char to 0 so the password shows in plain text; release restores '*'.
        java.awt.event.MouseListener listener = reveal.getMouseListeners()[reveal.getMouseListeners().length - 1];
        Ui.set(() -> listener.mousePressed(new java.awt.event.MouseEvent(reveal, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
        assertEquals(0, (int) field.getEchoChar());
        Ui.set(() -> listener.mouseReleased(new java.awt.event.MouseEvent(reveal, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
        assertEquals('*', field.getEchoChar());
        // Three wrong entries give warnings with 2 and then 1 attempts left; the third closes the
        // dialog without a warning and yields false.
        Ui.click(dialog, "OK");
        assertTrue(Ui.answer("Passwort ungültig", "OK").contains("Verbleibende Versuche: 2"));
        Ui.click(dialog, "OK");
        assertTrue(Ui.answer("Passwort ungültig", "OK").contains("Verbleibende Versuche: 1"));
        Ui.click(dialog, "OK");
        assertFalse(result.get(10, TimeUnit.SECONDS));
    }

    @Test
    void attachingRefusesDoubledFilesRemembersTheFolderAndRemovesAfterConfirmation() throws Exception {
        File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
        File b = Files.writeString(dir.resolve("b.txt"), "b").toFile();
        JDialog mail = Ui.mailDialog(Ui.connector(), 43, null, null);
        JPasswordField zip = Ui.labelled(mail, "ZIP-Passwort:");
        assertFalse(zip.isEnabled());

        Ui.click(mail, "Dateien anhängen");
        Ui.choose(a, b);
        // Attaching stores the chosen files' folder and the file chooser size as width;height in
        // the preferences, and it enables the ZIP field.
        waitFor(() -> attachments(mail).equals(List.of("a.txt", "b.txt")));
        assertTrue(zip.isEnabled());
        assertEquals(dir.toString(), WelveDor.preferences.get("default_mail_attachment_path", null));
        assertTrue(WelveDor.preferences.get("filechooser_size", "").matches("\\d+;\\d+"));

        JList<?> list = Ui.find(mail, JList.class, l -> true);
        // N in the list opens the chooser as well. Choosing two files already attached gives the
        // plural warning; one file gives the singular one. Either way the list stays unchanged.
        Ui.key(list, KeyEvent.VK_N);
        Ui.choose(a, b);
        assertEquals("<html>Einige Dateien, die Sie anhängen möchten, sind bereits angehängt.<br>Sie werden nicht erneut angehängt.</html>",
                Ui.answer("Dateien doppelt angehängt", "OK"));
        Ui.click(mail, "Dateien anhängen");
        Ui.choose(a);
        assertTrue(Ui.answer("Datei doppelt angehängt", "OK").startsWith("<html>Die Datei, die Sie anhängen möchten, ist bereits angehängt."));
        assertEquals(List.of("a.txt", "b.txt"), attachments(mail));

        Ui.set(() -> list.setSelectedIndices(new int[] {0, 1}));
        // Delete and Backspace both ask before removing the selection; Nein keeps both entries.
        Ui.key(list, KeyEvent.VK_DELETE);
        Ui.answer("Ausgewählten Anhang wirklich entfernen?", "Nein");
        assertEquals(2, attachments(mail).size());
        Ui.set(() -> list.setSelectedIndices(new int[] {0, 1}));
        Ui.key(list, KeyEvent.VK_BACK_SPACE);
        Ui.answer("Ausgewählten Anhang wirklich entfernen?", "Ja");
        waitFor(() -> attachments(mail).isEmpty());
        // With the list empty, the ZIP field is disabled again.
        assertFalse(zip.isEnabled());
        Ui.click(mail, "Abbrechen");
    }

    @Test
    void closingKeepsTheSizeAndTheSenderAndEndsCancelled() throws Exception {
        EVAConnector connector = Ui.connector();
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"Datenschutzwarnung deaktiviert\")=\"*\"");
        // Ui.open yields the dialog's Result as a future, so the outcome of Escape can be checked.
        Future<Result> result = Ui.open(connector, 42, null, null);
        JDialog mail = Ui.dialog("EVA-Mail V");
        Ui.set(() -> {
            sender(mail).setSelectedItem("E-Mail-Programm");
            mail.setSize(mail.getWidth() + 40, mail.getHeight() + 30);
        });
        // The size is taken after the resize, in the width;height form stored under dialog_size.
        String size = sizeOf(mail);
        Ui.key(Ui.labelled(mail, "Betreff:"), KeyEvent.VK_ESCAPE);
        assertEquals(Result.CANCELLED, result.get(10, TimeUnit.SECONDS));
        // The size is saved when the window closes, which can happen after the future completes,
        // so it is awaited.
        waitFor(() -> size.equals(WelveDor.preferences.get("dialog_size", "")));

        JDialog next = Ui.mailDialog(connector, 42, null, null);
        // Ohne Fenstermanager setzt X11 ein Fenster beim Anzeigen bisweilen auf die gepackte Größe
        // zurück; dann mit der gemerkten Größe neu öffnen.
        for (int attempt = 0; attempt < 3 && !size.equals(sizeOf(next)); attempt++) {
            Ui.click(next, "Abbrechen");
            // Closing the reset dialog writes its packed size to dialog_size. The test waits for
            // that write before restoring the recorded size; otherwise the late write would
            // overwrite it.
            waitFor(() -> !size.equals(WelveDor.preferences.get("dialog_size", "")));
            WelveDor.preferences.put("dialog_size", size);
            next = Ui.mailDialog(connector, 42, null, null);
        }
        assertEquals("E-Mail-Programm", sender(next).getSelectedItem());
        assertEquals(size, sizeOf(next));
        Ui.click(next, "Abbrechen");
    }

    private static String sizeOf(JDialog dialog) {
        return Ui.edt(() -> dialog.getWidth() + ";" + dialog.getHeight());
    }

    @Test
    void openingDeletesTemporaryExportsOlderThanADay() throws Exception {
        // A hard link to a file that has existed for more than a day carries that file's creation
        // time. The assumption below skips the test unless the link really is older than a day.
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        // Das Erstellungsdatum lässt sich nicht setzen: ein harter Link auf eine alte Datei ist so alt wie sie.
        Path oldFile = Path.of(System.getProperty("java.home"), "release").toRealPath();
        // Only the evaarchiv_export_ link is expected to go. The anderes_ link, just as old but
        // with another prefix, and the new eva_mail_attachment_ directory, younger than a day,
        // must both remain.
        Path old = tmp.resolve("evaarchiv_export_" + System.nanoTime());
        Path other = tmp.resolve("anderes_" + System.nanoTime());
        try {
            Files.createLink(old, oldFile);
            Files.createLink(other, oldFile);
        } catch (java.io.IOException | UnsupportedOperationException ex) {
            // File systems without hard links skip the test instead of failing it.
            Assumptions.abort("Kein harter Link möglich: " + ex);
        }
        Assumptions.assumeTrue(Files.readAttributes(old, BasicFileAttributes.class).creationTime().toMillis() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        Path fresh = Files.createTempDirectory(tmp, "eva_mail_attachment_");

        JDialog mail = Ui.mailDialog(Ui.connector(), 42, null, null);
        waitFor(() -> !Files.exists(old));
        assertTrue(Files.exists(fresh));
        assertTrue(Files.exists(other));
        Ui.click(mail, "Abbrechen");
        // The survivors are removed by hand because they lie in the system temp folder, not in the
        // test's own directory.
        Files.delete(fresh);
        Files.delete(other);
    }
}
