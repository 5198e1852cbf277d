/*
 * Tests the ZIP export from start to finish. Each test builds a WelveDor with one index section of
 * loose files, opens a ZIPDialog on it and then reads the resulting archive with zip4j to check
 * the entry names, the encryption method and the generated index.html. The first test adds a copy
 * of the sample archive folder and a file attached by hand, and expects an AES-encrypted zip with
 * archive, section and Extra folders plus the index page. The second test changes the encryption
 * setting in the host data, drops the password, repeats a section name and blanks an archive date,
 * then checks the encryption method, the folder names and the INCOMPLETE results.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.Result;
import welvedor.IndexSection;
import welvedor.IndexSection.IndexSectionSegment;
import welvedor.WelveDor;

/** Job 12: the ZIP export with the archive, the index sections and the files attached by hand. */
class ZIPDialogTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; the loose files and the
     * extracted index page live here.
     */
    @TempDir
    Path dir;

    @AfterEach
    void closeAll() {
        Ui.closeAll();
    }

    /**
     * Writes a file whose content is its own relative name and creates missing parent folders, so
     * two files can share a name in different folders, as a/Bild.txt and b/Bild.txt do.
     */
    File file(String name) throws Exception {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, name).toFile();
    }

    /**
     * Builds a WelveDor for workstation 1 and patient 42 with one section, Dokumente: Labor, that
     * holds one undated segment described as Befunde; archivDir and password are passed through,
     * and the second test uses null and an empty string there.
     */
    WelveDor welveDor(EVAConnector connector, File archivDir, String password, List<File> files) {
        LinkedList<IndexSectionSegment> segments = new LinkedList<>();
        segments.add(new IndexSectionSegment(new LinkedList<>(files), null, "Befunde"));
        LinkedList<IndexSection> sections = new LinkedList<>();
        sections.add(new IndexSection("Dokumente: Labor", segments));
        WelveDor welveDor = new WelveDor(null, 1.0, connector, "EVA", Ui.LOGGER, 1, "Beispiel", 42, sections, archivDir, "EM");
        welveDor.setZIPPassword(password);
        welveDor.setSignature(new String[] {"Praxis Dr. Beispiel"});
        return welveDor;
    }

    static File archiv() throws Exception {
        File archivDir = Files.createTempDirectory("evaarchiv_autoexport_").toFile();
        FileUtils.copyDirectory(Paths.get("stubs", "data", "archiv").toFile(), archivDir);
        return archivDir;
    }

    /**
     * Opens the dialog with no owner and waits at most 30 seconds, so an export that never
     * finishes fails with a TimeoutException instead of hanging the build.
     */
    static ZIPDialog zip(WelveDor welveDor) throws Exception {
        return Ui.async(() -> new ZIPDialog(null, welveDor)).get(30, TimeUnit.SECONDS);
    }

    @Test
    void exportsTheArchiveTheSectionsAndTheManualFilesWithAnIndexPageIntoAPasswordProtectedZip() throws Exception {
        File archivDir = archiv();
        // Two files both named Bild.txt go into one section; the expected entries below show the
        // second one renamed to Bild (2).txt.
        WelveDor welveDor = welveDor(Ui.connector(), archivDir, "geheim", List.of(file("a/Bild.txt"), file("b/Bild.txt")));
        // The file attached by hand is expected under the Extra folder of the zip.
        welveDor.setManualAttachment(new LinkedList<>(List.of(file("Brief.txt"))));
        ZIPDialog dialog = zip(welveDor);
        assertEquals(Result.SUCCESS, dialog.getResult());
        // The copied archive folder must be gone once the export has finished.
        assertFalse(archivDir.exists());
        // The zip's folder must hold nothing but Praxisdokumente.zip.
        assertEquals(List.of("Praxisdokumente.zip"), List.of(dialog.getZIPFile().getParentFile().list()));

        try (ZipFile zip = new ZipFile(dialog.getZIPFile(), "geheim".toCharArray())) {
            // Directory entries are dropped and the names are sorted, so the expected list does
            // not depend on write order; the colon in the section name shows up as an underscore
            // in its folder name.
            List<String> files = zip.getFileHeaders().stream().filter(h -> !h.isDirectory()).map(FileHeader::getFileName).sorted().collect(Collectors.toList());
            assertEquals(List.of("Dokumente_ Labor/Bild (2).txt", "Dokumente_ Labor/Bild.txt",
                    "EVA Archiv/Allgemein_EVA/Merkblatt_7/Merkblatt.txt", "EVA Archiv/Mustermann_Erika_42_EVA/Befund_8/Kommentar.txt",
                    "EVA Archiv/Mustermann_Erika_42_EVA/Befund_8/Laborwerte.txt", "Extra/Brief.txt", "index.html"), files);
            // Every file entry must use AES, not just the first one.
            assertTrue(zip.getFileHeaders().stream().filter(h -> !h.isDirectory()).allMatch(h -> h.getEncryptionMethod() == EncryptionMethod.AES));
            zip.extractFile("index.html", dir.resolve("entpackt").toString());
        }
        String index = Files.readString(dir.resolve("entpackt/index.html"));
        // indexOf gives -1 for a missing heading, so general > 0 proves it is present and anchors
        // the order: the general archive part, then the patient's, then the hand-built section and
        // Extra.
        int general = index.indexOf("EVA Archiv: Allgemein&nbsp;&nbsp;&nbsp;(UCI: EVA)");
        int patient = index.indexOf("EVA Archiv: Mustermann, Erika&nbsp;&nbsp;&nbsp;(UCI: EVA, PNR: 42)");
        assertTrue(general > 0 && patient > general && index.indexOf(">Dokumente: Labor<") > patient && index.indexOf(">Extra<") > patient, index);
        // The date and description come from the host's archive information; the second test
        // blanks that date for entry 8 to force INCOMPLETE.
        assertTrue(index.contains("<td title='Datum: 05.03.2024'>05.03.2024</td><td title='Beschreibung: Laborbefund'>Laborbefund</td>"), index);
        // Links are relative to the zip root, which includes the renamed duplicate on the next
        // line.
        assertTrue(index.contains("<a href='EVA Archiv/Mustermann_Erika_42_EVA/Befund_8/Kommentar.txt' target='_blank'>wählen</a>"), index);
        assertTrue(index.contains("<a href='Dokumente_ Labor/Bild (2).txt' target='_blank'>wählen</a>"), index);
    }

    @Test
    void zipCryptoOrNoPasswordAsSetAndIncompleteWhenFilesOrArchiveInformationAreMissing() throws Exception {
        EVAConnector connector = Ui.connector();
        // This M SET writes into the connector's data before the export reads its settings;
        // ZipCrypto is expected to show up as zip4j's ZIP_STANDARD method.
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"ZIP-Verschlüsselung\")=\"ZipCrypto\"");
        // fehlt.txt is never written, so one listed file is missing and no archive folder is
        // passed; the zip is still written, but the result is INCOMPLETE.
        ZIPDialog dialog = zip(welveDor(connector, null, "geheim", List.of(file("a.txt"), dir.resolve("fehlt.txt").toFile())));
        assertEquals(Result.INCOMPLETE, dialog.getResult());
        // No password is given here; only the entry headers are read, not the contents.
        try (ZipFile zip = new ZipFile(dialog.getZIPFile())) {
            assertEquals(EncryptionMethod.ZIP_STANDARD, zip.getFileHeader("Dokumente_ Labor/a.txt").getEncryptionMethod());
        }

        // Ohne Passwort; eine letzte Sektion gleichen Namens bekommt ein eigenes Verzeichnis.
        WelveDor twice = welveDor(connector, null, "", List.of(file("b.txt")));
        // Appends a second section with the same name; its folder gets the suffix (2), so d.txt
        // lands in Dokumente_ Labor (2).
        twice.getIndexSections().add(new IndexSection("Dokumente: Labor", new LinkedList<>(List.of(
                new IndexSectionSegment(new LinkedList<>(List.of(file("d.txt"))), null, "Befunde")))));
        dialog = zip(twice);
        assertEquals(Result.SUCCESS, dialog.getResult());
        try (ZipFile zip = new ZipFile(dialog.getZIPFile())) {
            // With an empty password the zip is written without encryption.
            assertFalse(zip.isEncrypted());
            assertTrue(zip.getFileHeader("Dokumente_ Labor/b.txt") != null && zip.getFileHeader("Dokumente_ Labor (2)/d.txt") != null);
        }

        // Ohne Archivinformationen fehlen die Zeilen der Archivdokumente.
        connector.executeCommand("EVA", "S ^ARCHIV17(\"Archiv\",8,\"Datum\")=\"\"");
        dialog = zip(welveDor(connector, archiv(), "geheim", List.of(file("c.txt"))));
        // The blank archive date for entry 8 alone is enough to make the result INCOMPLETE.
        assertEquals(Result.INCOMPLETE, dialog.getResult());
    }
}
