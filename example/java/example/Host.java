/*
 * Beispiel-Host: übernimmt den Teil des Host-Programms, das dieses Plug-in lädt. Er verbindet
 * sich mit dem Stand-in-Server aus stubs/ (Arbeitskopie der Beispielpraxis unter
 * ~/.welvedor-beispiel), baut WelveDor auf und öffnet die Dialoge, die der Host selbst öffnet.
 */
package example;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;

import gui.MailActivationDialog;
import gui.MailDialog;
import gui.MailPrivacyWarningDeactivationDialog;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import util.MailIcons;
import util.MailProgramWorker;
import welvedor.IndexSection;
import welvedor.IndexSection.IndexSectionSegment;
import welvedor.WelveDor;

/**
 * Dispatches on the first argument to one of four actions, and every branch ends in System.exit: 2
 * for a missing or unknown action, 0 otherwise. The explicit exit keeps the event-dispatch thread
 * or pool threads from holding the JVM open.
 */
public class Host {

    /**
     * Both sample paths resolve against the working directory, so the host has to be started where
     * stubs/ lies; otherwise the first copy or the archive export throws.
     */
    private static final Path SAMPLE_DATA = Paths.get("stubs", "data", "praxis.txt");
    private static final Path SAMPLE_ARCHIVE = Paths.get("stubs", "data", "archiv");

    public static void main(String[] args) throws Exception {
        Logger logger = Logger.getLogger("WelveDor");
        MailIcons.setLogger(logger);

        // No arguments map to the empty string, which reaches the default branch and prints the
        // usage line.
        switch (args.length > 0 ? args[0] : "") {
            case "mail":
                mail(args, logger);
                break;
            case "activate":
                // invokeAndWait blocks main until the lambda, including getResult, has finished on
                // the event-dispatch thread, so the result is printed before exit.
                SwingUtilities.invokeAndWait(() -> System.out.println("Ergebnis: " + new MailActivationDialog(null).getResult()));
                break;
            case "privacy-off":
                SwingUtilities.invokeAndWait(() -> System.out.println("Ergebnis: " + new MailPrivacyWarningDeactivationDialog(null).getResult()));
                break;
            case "mail-programs":
                mailPrograms(logger);
                break;
            default:
                System.err.println("Aufruf: mail <Patientennummer> [Dateien ...] [--archiv] | activate | privacy-off | mail-programs");
                System.exit(2);
        }
        System.exit(0);
    }

    private static void mail(String[] args, Logger logger) throws Exception {
        // Beim ersten Lauf die Beispielpraxis kopieren; spätere Läufe sehen, was früher gespeichert wurde.
        Path data = Paths.get(System.getProperty("user.home"), ".welvedor-beispiel", "praxis.txt");
        if (!Files.exists(data)) {
            Files.createDirectories(data.getParent());
            Files.copy(SAMPLE_DATA, data);
        }
        EVAConnector connector = new EVAConnector(data);

        LinkedList<IndexSectionSegment> segments = new LinkedList<>();
        File archivDir = null;
        // args[0] is the action and args[1] the patient number, so options and files start at
        // index 2. Each --archiv copies the sample archive into a fresh temp directory, and only
        // the last one is handed on.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--archiv")) {
                // Der Host exportiert die Archivdokumente in ein neues TEMP-Verzeichnis.
                archivDir = Files.createTempDirectory("evaarchiv_autoexport_").toFile();
                FileUtils.copyDirectory(SAMPLE_ARCHIVE.toFile(), archivDir);
            } else {
                // Each file becomes its own segment, with the absolute file as its only list entry
                // and its bare name as the third argument, so a path given relative to the current
                // directory still resolves.
                File file = new File(args[i]).getAbsoluteFile();
                segments.add(new IndexSectionSegment(new LinkedList<>(List.of(file)), null, file.getName()));
            }
        }
        // The section is added only when at least one file was named; with none, WelveDor gets an
        // empty section list.
        LinkedList<IndexSection> sections = new LinkedList<>();
        if (!segments.isEmpty())
            sections.add(new IndexSection("Dokumente", segments));

        // A missing args[1] throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
        // NumberFormatException, before any dialog opens.
        WelveDor welveDor = new WelveDor(null, 1.0, connector, "EVA", logger, 1, "Beispiel",
                Integer.parseInt(args[1]), sections, archivDir, "EM");
        // Beim Schließen speichert MailDialog in windowClosed Absender und Größe; das Ereignis wird
        // erst nach showDialog behandelt (nach dem Senden aus dem Versand-Thread eingestellt). Ein Host
        // läuft weiter, das Beispiel wartet darauf, bevor es endet.
        Set<Object> openMailDialogs = ConcurrentHashMap.newKeySet();
        // The listener sees window events of every window. It records a MailDialog on
        // WINDOW_OPENED and defers removal on WINDOW_CLOSED through invokeLater. That way the
        // dialog's own windowClosed handling of the same event has already run when the set
        // empties.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getSource() instanceof MailDialog && e.getID() == WindowEvent.WINDOW_OPENED)
                openMailDialogs.add(e.getSource());
            else if (e.getID() == WindowEvent.WINDOW_CLOSED)
                SwingUtilities.invokeLater(() -> openMailDialogs.remove(e.getSource()));
        }, AWTEvent.WINDOW_EVENT_MASK);
        // Der Host öffnet seine Dialoge im Event-Dispatch-Thread.
        SwingUtilities.invokeAndWait(() -> System.out.println("Ergebnis: " + welveDor.showDialog()));
        // Polls every 50 ms until all recorded mail dialogs have closed; if none opened, the set
        // is empty and the method returns at once.
        while (!openMailDialogs.isEmpty())
            Thread.sleep(50);
    }

    /**
     * Starts the worker, waits for its RESULT property change, then prints each found program as
     * its first two array entries, followed by the count and the error message.
     */
    private static void mailPrograms(Logger logger) throws InterruptedException {
        ExecutorService executorService = Executors.newCachedThreadPool();
        MailProgramWorker worker = new MailProgramWorker(logger, executorService);
        // The latch lets main block until the worker reports; await returns only after a RESULT
        // event has counted it down.
        CountDownLatch done = new CountDownLatch(1);
        worker.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("RESULT"))
                done.countDown();
        });
        worker.execute();
        done.await();
        List<String[]> programs = worker.getAvailableMailPrograms();
        for (String[] program : programs)
            System.out.println(program[0] + ": " + program[1]);
        System.out.println("Gefundene E-Mail-Programme: " + programs.size());
        System.out.println("Fehlermeldung: " + worker.getErrorMessage());
        // The pool is shut down after printing, and main then exits the JVM regardless.
        executorService.shutdown();
    }
}
