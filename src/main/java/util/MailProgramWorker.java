package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

/**
 * Die Klasse sucht Programme, welche zum Versenden von Mails verwendet
 * werden können. Es handelt sich um einen SwingWorker, welcher die Suche im Hintergrund
 * übernimmt.
 */
public class MailProgramWorker extends SwingWorker {
	/** Diese Variable überwacht, ob der Worker noch aktiv ist */
	public static final AtomicBoolean active = new AtomicBoolean();
	
	/** Liste bekannter E-Mail-Programme */
	private static final String[][] mailPrograms = {{"Office XP x64", "Program Files\\Microsoft Office\\Office10\\OUTLOOK.EXE"},
		{"Office XP x86", "Program Files (x86)\\Microsoft Office\\Office10\\OUTLOOK.EXE"},
		{"Office 2003 x64", "Program Files\\Microsoft Office\\Office11\\OUTLOOK.EXE"},
		{"Office 2003 x86", "Program Files (x86)\\Microsoft Office\\Office11\\OUTLOOK.EXE"},
		{"Office 2007 x64", "Program Files\\Microsoft Office\\Office12\\OUTLOOK.EXE"},
		{"Office 2007 x86", "Program Files (x86)\\Microsoft Office\\Office12\\OUTLOOK.EXE"},
		{"Office 2010 x64", "Program Files\\Microsoft Office\\Office14\\OUTLOOK.EXE"},
		{"Office 2010 x86", "Program Files (x86)\\Microsoft Office\\Office14\\OUTLOOK.EXE"},
		{"Click-To-Run Office 14 x64", "Program Files\\Microsoft Office 14\\ClientX64\\Root\\Office14\\OUTLOOK.EXE"},
		{"Click-To-Run Office 14 x86", "Program Files (x86)\\Microsoft Office 14\\ClientX86\\Root\\Office14\\OUTLOOK.EXE"},
		{"Office 2013 x64", "Program Files\\Microsoft Office\\Office15\\OUTLOOK.EXE"},
		{"Office 2013 x86", "Program Files (x86)\\Microsoft Office\\Office15\\OUTLOOK.EXE"},
		{"Click-To-Run Office 15 x64", "Program Files\\Microsoft Office 15\\ClientX64\\Root\\Office15\\OUTLOOK.EXE"},
		{"Click-To-Run Office 15 x86", "Program Files (x86)\\Microsoft Office 15\\ClientX86\\Root\\Office15\\OUTLOOK.EXE"},
		{"Office 2016 x64", "Program Files\\Microsoft Office\\Office16\\OUTLOOK.EXE"},
		{"Office 2016 x86", "Program Files (x86)\\Microsoft Office\\Office16\\OUTLOOK.EXE"},
		{"Click-To-Run Office 16 x64", "Program Files\\Microsoft Office 16\\ClientX64\\Root\\Office16\\OUTLOOK.EXE"},
		{"Click-To-Run Office 16 x86", "Program Files (x86)\\Microsoft Office 16\\ClientX86\\Root\\Office16\\OUTLOOK.EXE"},
		{"Office Professional Plus 2019 x64", "Program Files\\Microsoft Office\\root\\Office16\\OUTLOOK.EXE"},
		{"Office Professional Plus 2019 x86", "Program Files (x86)\\Microsoft Office\\root\\Office16\\OUTLOOK.EXE"},
		{"Thunderbird x64", "Program Files\\Mozilla Thunderbird\\thunderbird.exe"},
		{"Thunderbird x86", "Program Files (x86)\\Mozilla Thunderbird\\thunderbird.exe"}
	};
	
	/** Liste der Programmordner */
	private static final String[][] programsFolderData = {{"Program Files", "x64"}, {"Program Files (x86)", "x86"}};
	
	private final Logger logger;
	private final ExecutorService executorService;
	/**
	 * These are synchronized wrappers, and compound actions lock on the wrapper object itself so
	 * they cannot interleave with single calls.
	 */
	private final List<String[]> availableMailPrograms = Collections.synchronizedList(new LinkedList<>());
	private final Set<Path> alreadyProcessedPaths = Collections.synchronizedSet(new HashSet<>());
	private final List<String[]> unknownOfficeInstallations = Collections.synchronizedList(new LinkedList<>());
	/**
	 * An empty string means no error; it is only replaced when no drive roots are found.
	 */
	private String errorMessage = "";

	public MailProgramWorker(Logger logger, ExecutorService executorService) {
		this.logger = logger;
		this.executorService = executorService;
	}
	
	/**
	 * Diese Methode führt die eigentliche Suche aus.
	 * Zudem erledigt sie weitere administrative Aufgaben:
	 * <ol>
	 * <li>Speicherung von Log-Daten</li>
	 * <li>Setzen der Variable errorMessage bei Fehlern</li>
	 * <li>Nachbearbeitung der Variable availableMailPrograms</li>
	 * </ol>
	 * @return null (Java schreibt hier die allgemeine Implementierung des SwingWorkers vor)
	 */
	@Override
	protected Void doInBackground() {
		File[] driveFiles = File.listRoots();
		if (driveFiles == null || driveFiles.length == 0) {
			logger.warning("Es konnten keine Laufwerke ermittelt werden");
			errorMessage = "Es konnten keine Laufwerke ermittelt werden.";
			return null;
		}
		logger.fine("Ermittelte Laufwerke: " + Arrays.toString(driveFiles));
		for (File driveFile : driveFiles) {
			Path drive = driveFile.toPath();
			for (String[] mailProgram : mailPrograms) {
				// Cancellation is only checked per known path; a where search below runs to
				// completion or timeout unless the wait for it is interrupted.
				if (isCancelled()) return null;
				synchronized (availableMailPrograms) {
					Path mailProgramPath = drive.resolve(mailProgram[1]);
					if (Files.exists(mailProgramPath)) {
						// Each entry is {label, absolute path}, the format
						// getAvailableMailPrograms documents.
						availableMailPrograms.add(new String[]{mailProgram[0], mailProgramPath.toAbsolutePath().toString()});
						synchronized (alreadyProcessedPaths) {
							// Recording the path keeps the recursive search below from adding the
							// same executable a second time as an unknown installation.
							alreadyProcessedPaths.add(mailProgramPath);
						}
					}
				}
			}
			for (String[] myProgramsFolderData : programsFolderData) {
				File programsFolder = drive.resolve(myProgramsFolderData[0]).toFile();
				if (programsFolder.exists()) {
					// Only directories whose name starts with "microsoft office", ignoring case,
					// are searched recursively.
					File[] programFolders = programsFolder.listFiles(file -> file.isDirectory() && file.getName().toLowerCase().startsWith("microsoft office"));
					if (programFolders != null) {
						for (File programFolder : programFolders) {
							try {
								// The search runs on the executor so the caller can stop waiting
								// after 30 seconds; a timed-out folder yields no result and the
								// loop continues with the next folder.
								LinkedList<String> outlookPaths = executorService.submit(() -> {
									LinkedList<String> foundPaths = new LinkedList<>();
									ProcessBuilder processBuilder = new ProcessBuilder("where", "/R", programFolder.getAbsolutePath(), "OUTLOOK.EXE");
									try {
										// Arguments containing spaces are quoted and backslashes
										// doubled, only for the log text.
										logger.finer("Befehl ausgeführt: " + processBuilder.command().stream().map(text -> (text.contains(" ") ? "\"" + text + "\"" : text).replace("\\", "\\\\")).collect(Collectors.joining(" ")));
										Process process = processBuilder.start();
										try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
											String line;
											while ((line = br.readLine()) != null) {
												// Any output line containing "update", ignoring
												// case, is dropped, wherever it appears in the path.
												if (!line.toLowerCase().contains("update"))
													foundPaths.add(line);
											}
										} catch (IOException ex) {
											logger.log(Level.WARNING, "Prozess-Output von where-Command konnte nicht gelesen werden", ex);
										}
									} catch (IOException ex) {
										logger.log(Level.SEVERE, "where-Command konnte nicht ausgeführt werden", ex);
									}
									return foundPaths;
								}).get(30, TimeUnit.SECONDS);
								// Only paths that still exist and were not already recorded are
								// added, labelled "Office ??? " plus x64 or x86 from the folder
								// they were found under.
								outlookPaths.stream().map(Paths::get).filter(Files::exists).forEach(outlookPath -> {
									synchronized (alreadyProcessedPaths) {
										if (alreadyProcessedPaths.add(outlookPath))
											unknownOfficeInstallations.add(new String[]{"Office ??? " + myProgramsFolderData[1], outlookPath.toAbsolutePath().toString()});
									}
								});
							} catch (ExecutionException | InterruptedException ex) {
								logger.log(Level.SEVERE, "where-Command wurde vom System unterbrochen", ex);
								// An interrupt is a cancellation: the flag is kept and the search ends.
								if (ex instanceof InterruptedException) {
									Thread.currentThread().interrupt();
									return null;
								}
							} catch (TimeoutException ex) {
								logger.finer("where-Command wurde automatisch unterbrochen (t > 30s)");
							}
						}
					}
				}
			}
		}
		// Unknown installations are appended last, so all entries from the known list come before
		// them.
		synchronized (unknownOfficeInstallations) {
			availableMailPrograms.addAll(unknownOfficeInstallations);
		}
		
		return null;
	}
	
	/**
	 * Diese Methode wird aufgerufen, wenn der Worker abgeschlossen ist
	 * (nach doInBackground()).
	 * Zweck ist die Aktualisierung des Wertes "RESULT" mit dem Wert errorMessage.
	 */
	@Override
	protected void done() {
		// With null as the old value the event is fired even when errorMessage is empty.
		firePropertyChange("RESULT", null, errorMessage);
	}

	/**
	 * Diese Methode liefert alle erfolgreich als nutzbar identifizierten E-Mail-Programme.
	 * Ein Eintrag besitzt dabei zwei Werte:
	 * <ol>
	 * <li>Bekannte E-Mail-Bezeichnung z.B. Thunderbird x86</li>
	 * <li>Absoluter Pfad zum E-Mail-Programm, z.B. C:\Program Files (x86)\Mozilla Thunderbird\thunderbird.exe</li>
	 * </ol>
	 * @return Liste der als nutzbar identifizierten E-Mail-Programme
	 */
	public List<String[]> getAvailableMailPrograms() {
		ArrayList<String[]> copiedList;
		synchronized (availableMailPrograms) {
			// Collections.copy needs a destination at least as long as the source, so the list is
			// first filled with nulls of the same size. The copy is a new list, but its entries
			// are the same arrays.
			copiedList = new ArrayList<>(Arrays.asList(new String[availableMailPrograms.size()][]));
			Collections.copy(copiedList, availableMailPrograms);
		}
		return copiedList;
	}

	/**
	 * Liefert eine Systemrelevante Fehlermeldung, z.B. wenn keine Laufwerke verfügbar sind.
	 *
	 * @return benutzerrelevante System-Fehlermeldungen
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
