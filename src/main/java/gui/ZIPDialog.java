/*
 * Builds an export in a new temporary directory while a modal dialog shows its progress. A
 * background worker moves the optional archive export directory there and indexes it, then copies
 * each index section's files and the manually attached files into one subdirectory per section and
 * writes index.html. When a ZIP password is set, it zips those top-level entries into
 * Praxisdokumente.zip and deletes the unpacked copies. The worker talks to the dialog only through
 * the property events PROGRESSMAX, PROGRESS, OPERATION and DETERMINATE. The constructor starts the
 * worker and then blocks in setVisible until done() disposes the dialog, after which callers read
 * getResult and getZIPFile.
 */
package gui;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;
import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import welvedor.WelveDor;
import welvedor.IndexSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;

import org.apache.commons.io.FileUtils;

import util.MailIcons;
import util.Misc;
import util.Result;

/**
 * Acts as its own listener for the worker's custom property events. It also holds the zip file
 * reference that the worker fills in.
 */
public class ZIPDialog extends JDialog implements PropertyChangeListener {
  
  private final WelveDor welveDor;
  private final EVAConnector evaConnector;
  private final Logger logger;
  
  private final JLabel lbText = new JLabel();
  private final JLabel lbOperationDummy = new JLabel("Aktueller Vorgang:");
  /**
   * Its text is replaced by every OPERATION event, so it always names the step currently running.
   */
  private final JLabel lbOperation = new JLabel("Bla");
  /**
   * Its value only grows, in PROGRESS increments. Its maximum is set once by a non-negative
   * PROGRESSMAX and then shrunk by negative ones when planned steps are dropped.
   */
  private final JProgressBar progZIP = new JProgressBar();
  private final JButton btCancel = new JButton("Abbrechen",
          MailIcons.getSmallImageIcon("actions", "dialog-cancel"));
  
  /**
   * A SwingWorker can run only once, so each dialog instance performs exactly one export.
   */
  private final ZIPWorker zipWorker = new ZIPWorker();
  /**
   * Assigned on the worker thread, and only when a ZIP password is set; it stays null otherwise.
   * Callers read it after the constructor has returned.
   */
  private File zipFile;
  
  public ZIPDialog(JDialog parent, WelveDor welveDor) {
    
    super(parent, "ZIP-Datei erzeugen \u2026", true);
    
    this.welveDor = welveDor;
    this.evaConnector = welveDor.getEVAConnector();
    this.logger = welveDor.getLogger();
    
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    
    initComponents();
    
    // The password has to be set before execute(), because doInBackground reads it right away to
    // plan the step count.
    zipWorker.setZIPPassword(welveDor.getZIPPassword());
    
    // The listener is registered before the worker starts, so even the first PROGRESSMAX event is
    // received.
    zipWorker.addPropertyChangeListener(this);
    zipWorker.execute();
    
    setLocationRelativeTo(parent);
    // The dialog is modal, so this call blocks until done() calls dispose(). The constructor
    // therefore returns only after the worker has finished or been cancelled.
    setVisible(true);
    
  }
  
  private void initComponents() {
    
    lbText.setText("Die ZIP-Datei wird erstellt. Dieser Vorgang kann einige Sekunden in Anspruch nehmen.");
    
    setLayout(new GridBagLayout());
    
    // Spacing scales with the font size factor, and the cast truncates: a factor of 1.25 gives 8 *
    // 1.25 = 10 but 2 * 1.25 = 2.5, which becomes 2.
    int size22 = (int) (22 * welveDor.getFontSize());
    int size15 = (int) (15 * welveDor.getFontSize());
    int size8 = (int) (8 * welveDor.getFontSize());
    int size2 = (int) (2 * welveDor.getFontSize());
    
    add(lbText, Misc.createGBC(0, 0, 3, new Insets(size8, size8, size15, size8)));
    
    GridBagConstraints gbc = Misc.createGBC(0, 1, 1, new Insets(0, size8, size2, size8));
    gbc.anchor = GridBagConstraints.LINE_START;
    add(lbOperationDummy, gbc);
    
    gbc = Misc.createGBC(1, 1, -1, new Insets(0, 0, size2, size8));
    gbc.anchor = GridBagConstraints.LINE_START;
    add(lbOperation, gbc);
    
    // Fortschrittsbalken als Ganzes
    add(progZIP, Misc.createGBC(0, 2, -3, new Insets(0, size8, size22, size8)));
    
    // Abbrechen-Schaltfläche
    gbc = Misc.createGBC(2, 3, 1, new Insets(0, 0, size8, size8));
    gbc.anchor = GridBagConstraints.LINE_END;
    add(btCancel, gbc);
    
    pack();
    
    // The bar stays indeterminate until the worker has counted its steps and sent DETERMINATE.
    progZIP.setIndeterminate(true);
    
    btCancel.addActionListener((ActionEvent e) -> {
      // Passing true interrupts the worker thread. The worker also polls isCancelled() at
      // checkpoints, and done() then removes the temporary data. After this, get() throws
      // CancellationException, which getResult maps to CANCELLED.
      zipWorker.cancel(true);
    });
    
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // SwingWorker also sends its own lowercase "state" and "progress" events to this listener.
    // Names are case-sensitive, so those match no case and are ignored. All events arrive on the
    // event dispatch thread.
    switch (evt.getPropertyName()) {
      case "PROGRESSMAX":
        int value = (int) evt.getNewValue();
        // A non-negative value starts a new plan and resets the bar. A negative value removes
        // dropped steps: with a maximum of 26, an event of -4 leaves 22.
        if (value >= 0) {
          progZIP.setValue(0);
          progZIP.setMaximum(value);
        }
        else progZIP.setMaximum(progZIP.getMaximum() + value);
        break;
      case "PROGRESS":
        // A null new value means a step of one. Events with null as both old and new value are
        // still delivered, because the change support fires whenever either value is null.
        progZIP.setValue(progZIP.getValue() + (evt.getNewValue() == null ? 1 : (int) evt.getNewValue()));
        break;
      case "OPERATION":
        lbOperation.setText((String) evt.getNewValue());
        break;
      case "DETERMINATE":
        progZIP.setIndeterminate(false);
        break;
    }
  }
  
  public Result getResult() {
    try {
      // Blocks until the worker ends. Since this is normally called after the modal constructor
      // has returned, the result is usually ready already.
      return zipWorker.get();
    } catch (ExecutionException | InterruptedException ex) {
      logger.log(Level.SEVERE, "Ergebnis des ZIP-Vorgangs konnte nicht abgerufen werden", ex);
      return Result.FAILURE;
    } catch (CancellationException ex) {
      logger.fine("Der ZIP-Vorgang wurde manuell abgebrochen");
      return Result.CANCELLED;
    }
  }
  
  public File getZIPFile() {
    return zipFile;
  }
  
  /**
   * Produces a Result and publishes no chunks; all progress goes through property change events.
   */
  private class ZIPWorker extends SwingWorker<Result, Void> {
    
    private String zipPassword;
    /**
     * Filled by indexEVAArchiv. It stays null when no archive was moved and indexed.
     */
    private LinkedList<IndexSection> evaArchivSections;
    /**
     * Kept as a field so that done() can delete it after a cancellation.
     */
    private Path tempDir;
    
    public void setZIPPassword(String value) {
      this.zipPassword = value;
    }
    
    @Override
    protected Result doInBackground() throws Exception {
      
      // The archive counts only while its export exists: removing its entry in MailDialog deletes it.
      boolean hasEVAArchiv = welveDor.getEVAArchivDir() != null && welveDor.getEVAArchivDir().exists();
      
      // Anzahl der Fortschrittsschritte ermitteln.
      int maxProgress = 2; // Temp-Verzeichnis & Index-Datei
      if (hasEVAArchiv) {
        maxProgress += 2; // Verschieben, Indizieren
        if (zipPassword != null) maxProgress += 2; // Packen
      }
      int indexSectionsCount = welveDor.getIndexSections().size();
      if (!welveDor.getManualAttachment().isEmpty()) {
        indexSectionsCount++; // Für die "Extra"-Sektion
        maxProgress++; // Sammeln/Sortieren
      }
      maxProgress += indexSectionsCount * 2; // Verzeichniserstellen, Kopieren
      if (zipPassword != null) maxProgress += 3; // Zippen (ZIP-Datei, Dateizugriff, Zippe)
      if (zipPassword != null) maxProgress += indexSectionsCount * 2; // Zippen (Zugriff auf Daten, Zip-Datei hinzufügen)
      // Sent before DETERMINATE, so the bar already has its maximum when it stops being
      // indeterminate.
      firePropertyChange("PROGRESSMAX", null, maxProgress);
      firePropertyChange("DETERMINATE", null, null);
      
      firePropertyChange("OPERATION", null, "TEMP-Verzeichnis erstellen \u2026");
      try {
        // The prefix records whether archive data is included. The JDK adds a unique suffix in the
        // default temporary location.
        tempDir = Files.createTempDirectory((hasEVAArchiv ? "evaarchiv" : "eva") + "_export_");
      } catch (IOException ex) {
        logger.log(Level.SEVERE, "Erzeugung eines temporären Verzeichnisses fehlgeschlagen", ex);
        return Result.FAILURE;
      }
      firePropertyChange("PROGRESS", null, null);
      
      // Pfad des Verzeichnisses für die EVA-Archiv-Daten.
      Path evaArchivTempDir = Paths.get(tempDir.toAbsolutePath() + File.separator + "EVA Archiv");
      // NOT_SET marks "no archive", which the final evaluation treats like success.
      Result evaArchivIndexResult = Result.NOT_SET;
      if (hasEVAArchiv) {
        
        // Die EVA-Archiv-Dateien in das temporäre Verzeichnis verschieben.
        firePropertyChange("OPERATION", null, "Verschiebe EVA-Archiv-Dateien \u2026");
        try {
          // Copying first and deleting only afterwards gives a move that also works across file
          // systems. If the copy throws, the source is not deleted by this line.
          FileUtils.copyDirectory(welveDor.getEVAArchivDir(), evaArchivTempDir.toFile());
          FileUtils.deleteDirectory(welveDor.getEVAArchivDir());
        } catch (IOException ex) {
          logger.log(Level.SEVERE, "EVA-Archiv-Dateien konnten nicht verschoben werden: "
                  + welveDor.getEVAArchivDir().getAbsolutePath() + " -> " + evaArchivTempDir.toAbsolutePath(), ex);
          evaArchivIndexResult = Result.FAILURE;
          // Mögliche Überbleibsel entfernen.
          Misc.clean(welveDor.getEVAArchivDir(), logger);
          Misc.clean(evaArchivTempDir, logger);
          // The planned maximum shrinks by the archive steps that no longer happen, and by its
          // two ZIP steps when zipping.
          firePropertyChange("PROGRESSMAX", null, -2 + (zipPassword != null ? -2 : 0)); // Index-Vorgang entfällt nun.
        }
        
        // Indexing runs only if the move succeeded. After a failure the planned steps were already
        // reduced.
        if (evaArchivIndexResult != Result.FAILURE) {
          firePropertyChange("PROGRESS", null, null);
          
          // Das EVA-Archiv indizieren.
          firePropertyChange("OPERATION", null, "Indiziere EVA-Archiv-Dateien \u2026");
          evaArchivIndexResult = indexEVAArchiv(evaArchivTempDir);
          if (evaArchivIndexResult == Result.FAILURE) logger.log(Level.SEVERE, "Dateien des EVA-Archivs konnten nicht indiziert werden");
          firePropertyChange("PROGRESS", null, null);
        }
      }
      
      // This is the first cancellation checkpoint; the temporary directory and archive steps
      // before it always run to completion.
      if (isCancelled()) return Result.CANCELLED;
      
      // IndexSection-Liste:
      // Neben den normalen IndexSections sind zwei besondere enthalten:
      // "Extra" (manuell angehängte Dateien),
      // sowie EVA-Archiv-Daten, die zuvor in Einträge umgewandelt werden.
      
      // Zu indizierende IndexSections sammeln, aber nicht unbedingt verarbeiten.
      // Jede IndexSection bekommt später ein eigenes Verzeichnis (evtl. gezippt)
      LinkedList<IndexSection> allIndexSections = new LinkedList<>();
      // The regular sections come first and Extra is appended last. The duplicate check below
      // relies on that order.
      allIndexSections.addAll(welveDor.getIndexSections());
      
      // Die manuell angehängten Dateien als IndexSectionSegmente sammeln und danach die IndexSection generieren
      if (!welveDor.getManualAttachment().isEmpty()) {
        firePropertyChange("OPERATION", null, "Lese Dateiattribute \u2026");
        LinkedList<IndexSection.IndexSectionSegment> indexSectionSegments = new LinkedList<>();
        // Each attached file becomes its own segment with an empty description.
        for (File attachmentFile : welveDor.getManualAttachment()) {
          
          // Datum abfragen.
          Date fileDate;
          try {
            BasicFileAttributes attributes = Files.readAttributes(attachmentFile.toPath(), BasicFileAttributes.class);
            // Hier wird ein konservativer Ansatz gewählt und das spätere der beiden Erzeugungs/Aktualisierungsdaten verwendet.
            fileDate = new Date(Math.max(attributes.creationTime().toMillis(), attributes.lastModifiedTime().toMillis()));
          } catch (IOException ex) {
            logger.log(Level.FINE, "Dateiattribute konnten nicht gelesen werden: " + attachmentFile.getAbsolutePath(), ex);
            // If the attributes cannot be read, the current time is used, so every segment still
            // has a date.
            fileDate = new Date();
          }
          
          LinkedList<File> indexSegmentFiles = new LinkedList<>();
          indexSegmentFiles.add(attachmentFile);
          indexSectionSegments.add(new IndexSection.IndexSectionSegment(
                  indexSegmentFiles,  fileDate, ""));
          
          if (isCancelled()) return Result.CANCELLED;
          
        }
        // Carries the name "Extra", which is reserved below, so this directory keeps exactly that
        // name.
        allIndexSections.add(new IndexSection("Extra", indexSectionSegments));
        firePropertyChange("PROGRESS", null, null);
      }
      
      // Für die IndexSections Verzeichnisse erstellen, Dateien kopieren sowie eine neue IndexSection-Liste erstellen.
      LinkedList<IndexSection> newSections = new LinkedList<>();
      HashSet<String> sectionDirNames = new HashSet<>(); // Für Duplikaterkennung
      sectionDirNames.add("Extra"); // Es kann nicht noch ein weiteres Verzeichnis diesen Namen haben
      sectionDirNames.add("index.html"); // Es kann kein Verzeichnis diesen Namen haben
      // Archive sections are placed first in the index. Their files already sit in the archive
      // directory, so that name is reserved to keep section directories from landing in it.
      if (evaArchivSections != null && !evaArchivSections.isEmpty()) { // Evtl. hier hinzugefügter EVA-Archiv-Daten-Verzeichnisname für Duplikaterkennung hinzufügen
        newSections.addAll(evaArchivSections);
        sectionDirNames.add(evaArchivTempDir.getFileName().toString());
      }
      String forbiddenDirNameChars = "\\/:*?\"<>|";
      // split("") yields single characters, and joining them with backslashes escapes each one
      // inside the character class. For example, backslash, slash and colon become the class with
      // the three escaped characters.
      String forbiddenDirNameCharsRegex = "[\\" + String.join("\\", forbiddenDirNameChars.split("")) + "]";
      int incompleteSections = 0;
      int skippedSections = 0;
      for (IndexSection indexSection : allIndexSections) {
        
        // Neue IndexSection hinzufügen.
        // The section is added before its directory exists. A section whose directory cannot be
        // created still appears in the index, with no segments.
        newSections.add(new IndexSection(indexSection.getName(), indexSection.getDisplayName(),
                indexSection.getToolTipText(), null, indexSection.getIcon(),
                indexSection.getForegroundColor(), indexSection.getBackgroundColor()));
        // Segments copied below are added to the list this getter returns, which belongs to the
        // section just added.
        LinkedList<IndexSection.IndexSectionSegment> copiedSegments = newSections.getLast().getIndexSectionSegments();
        
        // Example: "Labor:/Befunde" first becomes "Labor__Befunde" and is then collapsed to
        // "Labor_Befunde".
        String sectionDirName = indexSection.getName().replaceAll(forbiddenDirNameCharsRegex, "_").replaceAll("__+", "_");
        
        // Für normale IndexSections (außer der "Extra"-Sektion am Ende) doppelte Verzeichnisnamen auflösen.
        if (!indexSection.getName().equals("Extra") || !indexSection.equals(allIndexSections.get(allIndexSections.size() - 1)))
          while (!sectionDirNames.add(sectionDirName)) sectionDirName = Misc.renameDoubledFile(sectionDirName, true);
        
        firePropertyChange("OPERATION", null, "Erstelle Sektionsverzeichnis '" + sectionDirName + "' \u2026");
        
        // Das Verzeichnis innerhalb des temporären Verzeichnisses erstellen.
        // Kann das Verzeichnis nicht erstellt werden, wird die IndexSection übersprungen.
        Path sectionDir = Paths.get(tempDir + File.separator + sectionDirName);
        try {
          Files.createDirectory(sectionDir);
        } catch (IOException ex) {
          logger.log(Level.SEVERE, "Sektionsverzeichnis konnte nicht erstellt werden: "
                  + sectionDir.toAbsolutePath(), ex);
          skippedSections++;
          // The skipped section gives up its two copy steps, plus its two ZIP steps when zipping.
          firePropertyChange("PROGRESSMAX", null, -2 + (zipPassword != null ? -2 : 0));
          continue;
        }
        firePropertyChange("PROGRESS", null, null);
        
        firePropertyChange("OPERATION", null, "Kopiere Dateien von '" + indexSection.getName() + "' \u2026");
        int incompleteSegments = 0;
        int skippedSegments = 0;
        for (IndexSection.IndexSectionSegment indexSectionSegment : indexSection.getIndexSectionSegments()) {
          
          // Fehlerhafte Dateien überspringen.
          List<File> files = indexSectionSegment.getFiles().stream()
                  .filter((File file) -> {
                    if (file.exists()) return true;
                    logger.log(Level.WARNING, "Indexsektionsdatei existiert nicht: " + file.getAbsolutePath());
                    return false;
                  })
                  .collect(Collectors.toList());
          if (files.isEmpty()) {
            logger.log(Level.WARNING, "Indexsektionssegment enthält keine Dateieinträge:\n"
                    + indexSectionSegment.getDescription());
            skippedSegments++;
            continue;
          }
          // Only the first existing file decides the date. setDate writes it into the source
          // segment, not into a copy.
          if (indexSectionSegment.getDate() == null) { // Fehlendes Datum aus den Dateiattributen ermitteln
            Date fileDate;
            try {
              BasicFileAttributes attributes = Files.readAttributes(files.get(0).toPath(), BasicFileAttributes.class);
              // Hier wird ein konservativer Ansatz gewählt und das spätere der beiden Erzeugungs/Aktualisierungsdaten verwendet.
              fileDate = new Date(Math.max(attributes.creationTime().toMillis(), attributes.lastModifiedTime().toMillis()));
            } catch (IOException ex) {
              logger.log(Level.FINE, "Dateiattribute konnten nicht gelesen werden: " + files.get(0).getAbsolutePath(), ex);
              fileDate = new Date();
            }
            indexSectionSegment.setDate(fileDate);
          }
          
          LinkedList<File> copiedFiles = new LinkedList<>();
          
          // Die Dateien in das bereits erstellte Verzeichnis kopieren.
          HashSet<String> fileNames = new HashSet<>(); // Für Duplikaterkennung
          for (File file : files) {
            String fileName = file.getName();
            while (!fileNames.add(fileName)) fileName = Misc.renameDoubledFile(fileName, false);
            Path sourceFile = file.toPath();
            Path targetFile = Paths.get(sectionDir.toAbsolutePath() + File.separator + fileName);
            try {
              // Without copy options, an existing target makes the copy fail. The file is then
              // logged and left out of copiedFiles.
              Files.copy(sourceFile, targetFile);
              copiedFiles.add(targetFile.toFile());
            } catch (IOException ex) {
              logger.log(Level.WARNING, "Datei konnte nicht kopiert werden: "
                      + sourceFile.toAbsolutePath() + " -> " + targetFile.toAbsolutePath(), ex);
            }
            if (isCancelled()) return Result.CANCELLED;
          }
          
          // A segment where no file could be copied is counted as skipped and left out of the
          // index.
          if (copiedFiles.isEmpty()) {
            skippedSegments++;
            continue;
          }
          // Compared against the original list, which includes files filtered out as missing. For
          // example, 3 listed files, 1 missing and 2 copied make the segment incomplete.
          if (copiedFiles.size() < indexSectionSegment.getFiles().size()) incompleteSegments++;
          
          // IndexSectionSegment erstellen.
          copiedSegments.add(new IndexSection.IndexSectionSegment(copiedFiles,
                  indexSectionSegment.getDate(), indexSectionSegment.getDescription()));
          
        }
        
        // One incomplete segment marks the whole section incomplete. The section counts as skipped
        // when every segment was skipped, which includes a section with no segments at all, since
        // 0 equals 0.
        if (incompleteSegments > 0) incompleteSections++;
        else if (skippedSegments == indexSection.getIndexSectionSegments().size()) skippedSections++;
        firePropertyChange("PROGRESS", null, null);
      }
      
      firePropertyChange("OPERATION", null, "Erstelle Index-Datei \u2026");
      File indexFile = new File(tempDir.toAbsolutePath() + File.separator + "index.html");
      // The index also lists sections left without segments and, first of all, the archive
      // sections.
      Result indexCreationResult = IndexSection.createIndexFile(newSections, indexFile,
              welveDor.getSignature(), welveDor.getExportedFrom(), logger);
      firePropertyChange("PROGRESS", null, null);
      
      int processedZIPFiles = 0;
      int skippedZIPFiles = 0;
      // With no password the files stay unpacked in the temporary directory. An empty password
      // produces an unencrypted ZIP.
      if (zipPassword != null) {
        zipFile = new File(tempDir.toAbsolutePath() + File.separator + "Praxisdokumente.zip");
        // The listing is taken before zip4j creates the archive file, so the archive is not among
        // the entries to zip.
        File[] filesToZIP = tempDir.toFile().listFiles();
        if (filesToZIP == null) {
          logger.log(Level.SEVERE, "Dateien konnten nicht gelistet werden: " + tempDir.toAbsolutePath());
          Misc.clean(tempDir, logger);
          return Result.FAILURE;
        }
        firePropertyChange("PROGRESS", null, null);
        // The zip4j ZipFile is closed by try-with-resources even when zipping returns early
        // because of a cancellation.
        try (ZipFile zip4jFile = !zipPassword.isEmpty()
                ? new ZipFile(zipFile, zipPassword.toCharArray())
                : new ZipFile(zipFile)) {
          ZipParameters zipParameters = new ZipParameters();
          if (!zipPassword.isEmpty()) {
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(welveDor.getZIPEncryptionMethod());
            // zip4j uses this key strength when the configured encryption method is AES.
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
          }
          for (File fileToZIP : filesToZIP) {
            firePropertyChange("OPERATION", null, "Zippe '"
                    + fileToZIP.getAbsolutePath() + "' \u2026");
            try {
              // addFolder stores the directory together with its contents under the directory's
              // own name.
              if (fileToZIP.isDirectory()) zip4jFile.addFolder(fileToZIP, zipParameters);
              else zip4jFile.addFile(fileToZIP, zipParameters);
              processedZIPFiles++;
            } catch (ZipException ex) {
              logger.log(Level.SEVERE, (fileToZIP.isDirectory() ? "Ordner" : "Datei")
                      + " konnte nicht gezippt werden: " + fileToZIP.getAbsolutePath(), ex);
              // A failing entry is counted and zipping continues with the next one. Only zero
              // successful entries turns this into a failure below.
              skippedZIPFiles++;
            }
            firePropertyChange("PROGRESS", null, null);
            if (isCancelled()) return Result.CANCELLED;
          }
        } catch (IOException ex) {
          logger.log(Level.SEVERE, "Fehler bei der Erstellung der ZIP-Datei: "
                  + zipFile.getAbsolutePath(), ex);
          return Result.FAILURE;
        } finally {
          // Runs after success, an IOException or a cancellation return alike, so the unpacked
          // copies are always removed and the ZIP is the only file left.
          for (File fileToZIP : filesToZIP) {
            firePropertyChange("OPERATION", null, "Lösche "
                    + (fileToZIP.isDirectory() ? "temporäres Verzeichnis" : "temporäre Datei")
                    + ": '" + fileToZIP.getAbsolutePath() + "' \u2026");
            try {
              if (fileToZIP.isDirectory()) FileUtils.deleteDirectory(fileToZIP);
              else fileToZIP.delete();
            } catch (IOException ex) {
              logger.log(Level.SEVERE, (fileToZIP.isDirectory() ? "Temporäres Verzeichnis" : "Temporäre Datei")
                      + " konnte nicht gelöscht werden: " + fileToZIP.getAbsolutePath(), ex);
            }
            firePropertyChange("PROGRESS", null, null);
          }
        }
      }
      firePropertyChange("OPERATION", null, "Fertig.");
      
      // Bewertung des Vorgangs.
      if (evaArchivIndexResult != Result.NOT_SET && evaArchivIndexResult != Result.SUCCESS
              || incompleteSections != 0 || skippedSections != 0
              || indexCreationResult != Result.SUCCESS || skippedZIPFiles != 0) {
        if (evaArchivIndexResult != Result.FAILURE
                && skippedSections != allIndexSections.size()
                && (zipPassword == null || processedZIPFiles > 0)) {
          return Result.INCOMPLETE;
        }
      }
      else return Result.SUCCESS;
      
      // Only a FAILURE removes the temporary directory. For SUCCESS and INCOMPLETE it is kept for
      // the caller.
      Misc.clean(tempDir, logger);
      return Result.FAILURE;
    }
    
    // Indiziert das EVA-Archiv und legt dessen IndexSections in evaArchivSections ab.
    private Result indexEVAArchiv(Path evaArchivDir) {
      // Reset so the field holds only the sections from this run.
      evaArchivSections = new LinkedList<>();
      
      // Matches "EV" plus one uppercase letter, or "HOT", or "DEV".
      String uciRegex = "((EV[A-Z])|(HOT)|(DEV))";
      String signs = "°^!²³$%&{}()[]=?ß`´+~'#-.,; \t";
      String signsRegex = "\\" + String.join("\\", signs.split(""));
      // The underscore is not in the character set, so a name part never contains "_". The splits
      // by "_" below depend on this.
      String patientRegex = "((\\p{L})|(\\d)|([" + signsRegex + "]))+";
      // Accepts names such as "Last_First_42_EVA" or "Allgemein_HOT".
      FileFilter patientDirFilter = (File file) -> file.isDirectory()
              && file.getName().matches("((" + patientRegex + "_" + patientRegex + "_" + "\\d+)|(Allgemein))"
              + "_" + uciRegex);
      // Accepts any directory whose name ends in an underscore and digits, such as "Scan_17".
      FileFilter mediaDirFilter = (File file) -> file.isDirectory()
              && file.getName().matches(".+_\\d+");
      
      // listFiles returns null on an I/O error or when the path is not a directory.
      File[] patientDirs = evaArchivDir.toFile().listFiles(patientDirFilter);
      if (patientDirs == null) {
        logger.log(Level.SEVERE, "Patientenordner des EVA-Archivs konnten nicht gelistet werden: "
                + evaArchivDir.toAbsolutePath());
        return Result.FAILURE;
      }
      String generalRegex = "Allgemein_" + uciRegex;
      Arrays.sort(patientDirs, (File patientDir1, File patientDir2) -> {
        String patientDirName1 = patientDir1.getName();
        String patientDirName2 = patientDir2.getName();
        // Der Ordner "Allgemein" kommt immer oben.
        if (patientDirName1.matches(generalRegex)) return -1;
        if (patientDirName2.matches(generalRegex)) return 1;
        String[] patientDirNameArray1 = patientDirName1.split("_");
        String[] patientDirNameArray2 = patientDirName2.split("_");
        // Index 2 is the number field, because the name parts contain no underscores: "A_B_7_EVA"
        // sorts before "C_D_12_EVA" since 7 is less than 12.
        return Integer.valueOf(patientDirNameArray1[2]).compareTo(Integer.valueOf(patientDirNameArray2[2]));
      });
      int skippedPatients = 0;
      int processedMediaDirs = 0;
      int skippedMediaDirs = 0;
      // Parses the date part of each archive reply in day.month.year form.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
      // Sorts in descending order, so "X_20" comes before "X_3". The numbers are compared as
      // integers, not as text.
      Comparator<File> mediaDirsComparator = (File mediaDir1, File mediaDir2) -> {
        // Höhere IDs kommen oben.
        String[] mediaDirNameArray1 = mediaDir1.getName().split("_");
        String[] mediaDirNameArray2 = mediaDir2.getName().split("_");
        // Das letzte Array-Item enthält die ID (die Form vorausgesetzt).
        return Integer.valueOf(mediaDirNameArray2[mediaDirNameArray2.length - 1])
                .compareTo(Integer.valueOf(mediaDirNameArray1[mediaDirNameArray1.length - 1]));
      };
      for (File patientDir : patientDirs) {
        
        // Lassen sich die Medienordner nicht auflisten, wird der Patientenordner übersprungen.
        File[] mediaDirs = patientDir.listFiles(mediaDirFilter);
        if (mediaDirs == null) {
          logger.log(Level.SEVERE, "Medienordner des Patientenordners des EVA-Archivs konnten nicht gelistet werden: "
                  + patientDir.getAbsolutePath());
          skippedPatients++;
          continue;
        }
        Arrays.sort(mediaDirs, mediaDirsComparator);
        
        String uci, sectionName;
        
        if (patientDir.getName().matches(generalRegex)) {
          // Cuts off the 10 characters of "Allgemein_", leaving only the UCI token.
          uci = patientDir.getName().substring(10);
          // &nbsp; is used because the section name ends up in the HTML index.
          sectionName = "EVA Archiv: Allgemein&nbsp;&nbsp;&nbsp;(UCI: " + uci + ")";
        }
        else {
          // For "Doe_Jane_42_EVA" the section becomes "EVA Archiv: Doe, Jane" followed by UCI EVA
          // and PNR 42.
          String[] patientDirArray = patientDir.getName().split("_");
          String patientFirstName = patientDirArray[1];
          String patientLastName = patientDirArray[0];
          String patientNumber = patientDirArray[patientDirArray.length - 2];
          uci = patientDirArray[patientDirArray.length - 1];
          sectionName = "EVA Archiv: " + patientLastName + ", " + patientFirstName
                  + "&nbsp;&nbsp;&nbsp;(UCI: " + uci + ", PNR: " + patientNumber + ")";
        }
        
        LinkedList<IndexSection.IndexSectionSegment> indexSectionSegments = new LinkedList<>();
        for (File mediaDir : mediaDirs) {
          
          File[] mediaFiles = mediaDir.listFiles();
          if (mediaFiles == null) {
            logger.log(Level.SEVERE, "Mediendateien des Medienordners des Patientenordners des EVA-Archivs konnten nicht gelistet werden: "
                    + mediaDir.getAbsolutePath());
            skippedMediaDirs++;
            continue;
          }
          // An empty media directory counts as processed but adds no segment.
          if (mediaFiles.length == 0) {
            processedMediaDirs++;
            continue;
          }
          processedMediaDirs++;
          
          Date date;
          String description;
          String[] mediaDirArray = mediaDir.getName().split("_");
          // The ID is the trailing number, the same value the comparator sorts by.
          String archiveID = mediaDirArray[mediaDirArray.length - 1];
          try {
            String archiveInfo = evaConnector.executeCommand(uci, "W $$GetArchiveInformation^ARCHIV17(" + archiveID + ")");
            // The limit of 2 splits only at the first semicolon, so the description may itself
            // contain semicolons.
            String[] archiveInfoArray = archiveInfo.split(";", 2);
            date = dateFormat.parse(archiveInfoArray[0]);
            description = archiveInfoArray[1];
          } catch (ParseException ex) {
            logger.log(Level.SEVERE, "EVA-Archiv-Datum von ID=" + archiveID
                    + " konnte nicht geparst werden", ex);
            skippedMediaDirs++;
            continue;
          } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, "EVA-Archiv-Informationen konnten nicht abgerufen werden: ID = "
                    + archiveID, ex);
            skippedMediaDirs++;
            continue;
          }
          
          LinkedList<File> indexSegmentFiles = new LinkedList<>();
          // Every entry listed in the media directory is taken as is, including subdirectories.
          indexSegmentFiles.addAll(Arrays.asList(mediaFiles));
          indexSectionSegments.add(new IndexSection.IndexSectionSegment(
                  indexSegmentFiles, date, description));
          
        }
        
        // A patient section is added even if all of its media directories were skipped or empty.
        evaArchivSections.add(new IndexSection(sectionName, indexSectionSegments));
        
      }
      
      // If nothing was skipped the result is SUCCESS. If something was skipped, any processed
      // media directory, empty ones included, still gives INCOMPLETE.
      if (skippedPatients == 0 && skippedMediaDirs == 0) return Result.SUCCESS;
      else if (processedMediaDirs > 0) return Result.INCOMPLETE;
      else return Result.FAILURE;
    }
    
    @Override
    protected void done() {
      // Runs on the event dispatch thread after the background work ends or the worker is
      // cancelled. Only a cancellation triggers the cleanup.
      if (isCancelled()) {
        logger.log(Level.FINE, "Der ZIP-Vorgang wurde manuell abgebrochen");
        // Mögliche Überbleibsel entfernen.
        if (tempDir != null && Files.exists(tempDir)) {
          try {
            FileUtils.deleteDirectory(tempDir.toFile());
          } catch (IOException ex) {
            logger.log(Level.FINE, "Ein temporäres Verzeichnis konnte nicht bereinigt werden: "
                    + tempDir.toAbsolutePath(), ex);
          }
        }
        // The archive export directory is deleted too, because a cancellation may come before it
        // was moved.
        if (welveDor.getEVAArchivDir() != null && welveDor.getEVAArchivDir().exists()) {
          try {
            FileUtils.deleteDirectory(welveDor.getEVAArchivDir());
          } catch (IOException ex) {
            logger.log(Level.FINE, "Das temporäre EVA-Archiv-Export-Verzeichnis konnte nicht gelöscht werden: "
                    + welveDor.getEVAArchivDir().getAbsolutePath(), ex);
          }
        }
      }
      // Disposing ends the blocking setVisible call in the constructor, whatever the outcome.
      dispose();
    }
    
  }
  
}
