/*
 * Tests the search for installed mail programs and the icon lookup. The first test plants an empty
 * executable under the first file-system root, runs the worker on its own single-thread executor
 * and waits for its RESULT property change before it reads the programs found. The second test
 * sets the static font-size factor of MailIcons to several values and checks the pixel size of the
 * icon each lookup returns.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gui.Ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Jobs 24 and 25: finding mail programs; the icons. */
class MailProgramWorkerTest {

    @Test
    void findsKnownInstallsOnEveryDriveAndFiresResultWhenDone() throws Exception {
        // Auf diesem Rechner ist der bekannte Windows-Pfad ein einzelner Dateiname im Wurzelverzeichnis.
        Path drive = File.listRoots()[0].toPath();
        // On Windows the backslashes make this a nested install path whose folders are not created
        // here, so the write works there only if they already exist.
        Path thunderbird = drive.resolve("Program Files (x86)\\Mozilla Thunderbird\\thunderbird.exe");
        try {
            Files.writeString(thunderbird, "");
        } catch (Exception ex) {
            // A root that cannot be written to skips the test instead of failing it.
            Assumptions.abort("Wurzelverzeichnis nicht beschreibbar: " + ex);
        }
        try {
            MailProgramWorker worker = new MailProgramWorker(Ui.LOGGER, Executors.newSingleThreadExecutor());
            CompletableFuture<Object> result = new CompletableFuture<>();
            // The listener is attached before execute so the RESULT event cannot be missed, and
            // the future carries its value across threads.
            worker.addPropertyChangeListener(e -> {
                if (e.getPropertyName().equals("RESULT"))
                    result.complete(e.getNewValue());
            });
            worker.execute();
            assertEquals("", result.get(30, TimeUnit.SECONDS));
            List<String[]> programs = worker.getAvailableMailPrograms();
            assertEquals(1, programs.size());
            // Exactly one entry is expected: the display name and the absolute path of the planted
            // file.
            assertArrayEquals(new String[] {"Thunderbird x86", thunderbird.toAbsolutePath().toString()}, programs.get(0));
            assertEquals("", worker.getErrorMessage());
        } finally {
            // Removes the planted file even when an assertion fails.
            Files.deleteIfExists(thunderbird);
        }
    }

    @Test
    void iconsTakeTheNearestFolderForTheScaledSizeAndAPlaceholderWhenMissing() {
        MailIcons.setLogger(Ui.LOGGER);
        try {
            MailIcons.setFontSizeFactor(1.5);
            // 1.5 is the factor here, and the small icon is expected at 22 pixels.
            assertEquals(22, MailIcons.getSmallImageIcon("actions", "dialog-ok").getIconWidth());
            MailIcons.setFontSizeFactor(2.5);
            // 16 scaled by 2.5 gives 40, and the icon is expected at 48.
            assertEquals(48, MailIcons.getImageIcon("16", "status", "dialog-warning").getIconHeight());
            MailIcons.setFontSizeFactor(1);
            assertEquals(32, MailIcons.getImageIcon("32", "abasoft", "eva-archiv").getIconWidth());
            MailIcons.setFontSizeFactor(2);
            // At factor 2 the requested 22 would scale to 44, but the placeholder for a missing
            // icon is expected to keep a width of 22.
            assertEquals(22, MailIcons.getImageIcon("22", "actions", "gibt-es-nicht").getIconWidth());
        } finally {
            // The factor is static state, so it is reset to 1 for later tests.
            MailIcons.setFontSizeFactor(1);
        }
    }
}
