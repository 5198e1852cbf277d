package welvedor;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.text.StringEscapeUtils;

import util.Result;

/**
 * A named group of document segments. createIndexFile renders each one as a banner followed by a
 * table with one row per segment.
 */
public class IndexSection {

    private final String name;
    private final String displayName;
    private final String toolTipText;
    /**
     * The segment list is copied, so later changes to the caller's list do not show here. The
     * segment objects themselves are shared.
     */
    private final LinkedList<IndexSectionSegment> indexSectionSegments = new LinkedList<>();
    private final ImageIcon icon;
    private final Color foregroundColor;
    private final Color backgroundColor;

    /**
     * Konstruktor zum Erstellen einer neuen Indexliste für die EVA-Mail-Startparameterklasse.
     *
     * @param name                  der (unique) Name einer Indexsektion
     * @param displayName           der anzuzeigende Name der Indexsektion
     * @param toolTipText           der Mouseover-Text der Indexsektion
     * @param indexSectionSegments  die Indexsektionssegmente der Indexsektion
     * @param icon                  das anzuzeigende Icon
     * @param foregroundColor       die anzuzeigende Vordergrundfarbe
     * @param backgroundColor       die anzuzeigende Hintergrundfarbe
     */
    public IndexSection(String name, String displayName, String toolTipText, LinkedList<IndexSectionSegment> indexSectionSegments, ImageIcon icon, Color foregroundColor, Color backgroundColor) {
        this.name = name;
        this.displayName = displayName;
        this.toolTipText = toolTipText;
        // A null list gives an empty section, which still gets a banner and an empty table.
        if (indexSectionSegments != null)
            this.indexSectionSegments.addAll(indexSectionSegments);
        this.icon = icon;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    /**
     * Konstruktor zum Erstellen einer neuen Indexliste für die EVA-Mail-Startparameterklasse.
     *
     * @param name                  der (unique) Name, Anzeigename und Mouseover-Text einer Indexsektion
     * @param indexSectionSegments  die Indexsektionssegmente der Indexsektion
     */
    public IndexSection(String name, LinkedList<IndexSectionSegment> indexSectionSegments) {
        // One string serves as name, display name and tooltip. The defaults are no icon and white
        // on RGB(72, 138, 199).
        this(name, name, name, indexSectionSegments, null, Color.WHITE, new Color(72, 138, 199));
    }

    /**
     * Liefert den (unique) Namen einer Indexsektion.
     *
     * @return der (unique) Name einer Indexsektion
     */
    public String getName() {
        return name;
    }

    /**
     * Liefert den anzuzeigenden Namen der Indexsektion.
     *
     * @return der anzuzeigende Name der Indexsektion
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Liefert den Mouseover-Text der Indexsektion.
     *
     * @return der Mouseover-Text der Indexsektion
     */
    public String getToolTipText() {
        return toolTipText;
    }

    /**
     * Liefert die Indexsektionssegmente der Indexsektion.
     *
     * @return die Indexsektionssegmente der Indexsektion
     */
    public LinkedList<IndexSectionSegment> getIndexSectionSegments() {
        return indexSectionSegments;
    }

    /**
     * Liefert das anzuzeigende Icon der Indexsektion.
     *
     * @return das anzuzeigende Icon der Indexsektion
     */
    public ImageIcon getIcon() {
        return icon;
    }

    /**
     * Liefert die anzuzeigende Vordergrundfarbe der Indexsektion.
     *
     * @return die anzuzeigende Vordergrundfarbe der Indexsektion
     */
    public Color getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Liefert die anzuzeigende Hintergrundfarbe der Indexsektion.
     *
     * @return die anzuzeigende Hintergrundfarbe der Indexsektion
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Erstellt auf Basis der ausgewählten Dateien eine Index-HTML Seite im angegebenen Pfad.
     *
     * @param indexFile die Indexdatei
     * @param signature eine aktive Unterschrift
     */
    public static Result createIndexFile(List<IndexSection> indexSections, File indexFile, String[] signature, String exportedFrom, Logger logger) {
        // Any existing file is overwritten. Files.newBufferedWriter writes UTF-8, which matches
        // the charset declared in the header.
        try (BufferedWriter bw = Files.newBufferedWriter(indexFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            bw.write(
                "<!DOCTYPE html>\n" +
                "<html lang=\"de\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"utf-8\" />\n" +
                "    <meta name=\"Softwarehersteller\" content=\"Beispiel Software GmbH\" />\n" +
                "    <meta name=\"Software\" content=\"EVA-Archiv\" />\n" +
                "    <title>Praxisdokumente</title>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <article id=\"page\">\n" +
                "        <div id=\"main-banner\" class=\"banner\">\n");

            // Requires a non-null signature with at least one line; line 1 becomes the practice
            // heading.
            bw.write("<div id='practice'>" + StringEscapeUtils.escapeHtml4(signature[0]) + "</div>\n");

            // Wenn vorhanden immer 2. Zeile ausgeben.
            if (signature.length >= 2) {
                // Wenn jedoch (ARZTNAME:, (ARZTLANR:, (ARZTFACHBEZ: oder (ARZTBSNR: enthalten ist, nicht mit ausgeben
                if (signature[1].contains("(ARZTNAME:") || signature[1].contains("(ARZTLANR:") || signature[1].contains("(ARZTFACHBEZ:") || signature[1].contains("(ARZTBSNR:")) {
                    // Nicht ausgeben
                } else {
                    bw.write(StringEscapeUtils.escapeHtml4(signature[1]) + "\n"); // "\n" ist wichtig
                }
                // Ab 3. Zeile jede weitere Zeile ausgeben.
                for (int i = 2; i < signature.length; i++) {
                    // Wenn jedoch (ARZTNAME:, (ARZTLANR:, (ARZTFACHBEZ: oder (ARZTBSNR: enthalten ist, nicht mit ausgeben
                    if (signature[i].contains("(ARZTNAME:") || signature[i].contains("(ARZTLANR:") || signature[i].contains("(ARZTFACHBEZ:") || signature[i].contains("(ARZTBSNR:")) {
                        // Nicht ausgeben
                    } else {
                        // 2. Zeile nicht nochmal ausgeben.
                        bw.write("<br>" + StringEscapeUtils.escapeHtml4(signature[i]) + "\n"); // "\n" ist wichtig
                    }
                }
            }

            // Closes the main-banner div opened in the header.
            bw.write("</div>\n\n");

            // A local instance per call, because SimpleDateFormat is not thread-safe.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            // These counters decide the return value after the page is written.
            int incompleteSegments = 0;
            int skippedSegments = 0;

            for (IndexSection indexSection : indexSections) {
                // escapeHtml4 turns "&nbsp;" in a name into "&amp;nbsp;". The replace restores it,
                // so "A&nbsp;B" still renders a non-breaking space.
                bw.write("<div class='segment-banner banner'>" + StringEscapeUtils.escapeHtml4(indexSection.getDisplayName()).replace("&amp;nbsp;", "&nbsp;") + "</div>" + // Index szeigt sonst &amp;nbsp;
                    "<table class='documents'>\n" +
                    "<colgroup><col class='col-date'/><col class='col-description'/><col class='col-fileName'/><col class='col-choice'/></colgroup>\n" +
                    "<tr><th>Datum</th><th>Beschreibung</th><th>Dateiname</th><th>Auswahl</th></tr>\n"); // HTML Tabellenkopf

                for (IndexSectionSegment indexSectionSegment : indexSection.getIndexSectionSegments()) {
                    // Missing files are logged and left out of the row.
                    final List<File> files = indexSectionSegment.getFiles().stream()
                        .filter(file -> {
                            if (file.exists())
                                return true;

                            logger.log(Level.WARNING, "Indexsektionsdatei existiert nicht: " + file.getAbsolutePath());
                            return false;
                        })
                        .collect(Collectors.toList());

                    // Kein gültiger Dateieintrag
                    if (files.isEmpty()) {
                        logger.log(Level.WARNING, "Indexsektionssegment enthält keine Dateieinträge:\n" + indexSectionSegment.getDescription());
                        // A segment with no existing file gets no row but is counted.
                        skippedSegments++;
                        continue;
                    }

                    // Nicht alle Dateien eines Dateieintrags verfügbar
                    if (files.size() < indexSectionSegment.getFiles().size())
                        incompleteSegments++;

                    // Das neueste Änderungsdatum der Datei verwenden, wenn kein Datum vorgegeben ist
                    if (indexSectionSegment.getDate() == null) {
                        // The date comes from the first existing file, using the later of its
                        // creation and modification times, or the current time if its attributes
                        // cannot be read. It is written back into the segment, so later calls
                        // reuse it.
                        Date fileDate;
                        try {
                            final BasicFileAttributes attributes = Files.readAttributes(files.get(0).toPath(), BasicFileAttributes.class);
                            fileDate = new Date(Math.max(attributes.creationTime().toMillis(), attributes.lastModifiedTime().toMillis()));
                        } catch (IOException ex) {
                            logger.log(Level.FINE, "Dateiattribute konnten nicht gelesen werden: " + files.get(0).getAbsolutePath(), ex);
                            fileDate = new Date();
                        }
                        indexSectionSegment.setDate(fileDate);
                    }

                    // Eine Zeile je Datei auflisten
                    final StringBuilder fileNames = new StringBuilder();
                    final StringBuilder fileLinks = new StringBuilder(); // Links verweisen auf die eigentlichen Dateien
                    for (File file : files) {
                        fileNames.append("<span title='").append(StringEscapeUtils.escapeHtml4(file.getName()).replace("'", "&apos;")).append("'>").append(StringEscapeUtils.escapeHtml4(file.getName())).append("</span>").append("<br>");
                        // The link is relative to the index file's directory: index /x/index.html
                        // and file /x/docs/a.pdf give "docs/a.pdf". relativize throws
                        // IllegalArgumentException if one path is absolute and the other is not.
                        // "%" and "#" are percent-encoded for the URL, "&" is escaped for HTML, and
                        // the href uses single quotes, hence the &apos; replacement.
                        final Path path = indexFile.toPath().getParent().relativize(file.toPath());
                        fileLinks.append("<a href='").append(path.toString().replace("%", "%25").replace("#", "%23").replace("&", "&amp;").replace("'", "&apos;")).append("' target='_blank'>wählen</a>").append("<br>");
                    }
                    // Letzten Zeilenumbruch löschen
                    fileNames.delete(fileNames.length() - 4, fileNames.length());
                    // This strips the final 4-character "<br>". That is always present because
                    // files is non-empty here. In the row below, a missing description is written
                    // empty. Its newlines become "<br>" before escaping and are restored afterwards,
                    // so a literal "<br>" typed in the description also renders as a break.
                    fileLinks.delete(fileLinks.length() - 4, fileLinks.length());
                    final String description = Objects.toString(indexSectionSegment.getDescription(), "");

                    // Mehrere Spalten: Datum, Beschreibung, Dateiname, Auswahl
                    bw.write("<tr><td title='Datum: " + dateFormat.format(indexSectionSegment.getDate()) + "'>" + dateFormat.format(indexSectionSegment.getDate()) + "</td><td title='Beschreibung: " + StringEscapeUtils.escapeHtml4(description).replace("'", "&apos;") + "'>" +
                        StringEscapeUtils.escapeHtml4(description.replaceAll("\n\r?", "<br>")).replace("&lt;br&gt;", "<br>") + "</td><td>" +
                        fileNames + "</td><td>" + fileLinks + "</td></tr>\n"); // Ersetze Zeilenumbrüche durch HTML <br> Umbrüche
                }

                // Every section closes its own table, even when all of its segments were skipped.
                bw.write("</table>\n\n");
            }

            bw.write("        <div id=\"footnote\">Exportiert aus " + exportedFrom + "</div>\n" +
                "    </article>\n" +
                "</body>\n" +
                "<style>\n" +
                "    * {\n" +
                "        line-height: 1.4;\n" +
                "        font-family: \"Arial\";\n" +
                "        font-size: 18px;\n" +
                "    }\n" +
                "\n" +
                "    body {\n" +
                "        margin: 0px;\n" +
                "    }\n" +
                "\n" +
                "    #page {\n" +
                "        width: 45%;\n" +
                "        min-width: 850px;\n" +
                "        margin: 30px auto;\n" +
                "        padding: 5px;\n" +
                "        border: 1px solid gray;\n" +
                "    }\n" +
                "\n" +
                "    .banner,\n" +
                "    .banner a {\n" +
                "        background-color: #E11F1D;\n" +
                "        color: white;\n" +
                "        text-align: center;\n" +
                "        text-decoration: none;\n" +
                "    }\n" +
                "\n" +
                "    .banner div {\n" +
                "        width: 70%;\n" +
                "        margin: 0px auto;\n" +
                "    }\n" +
                "\n" +
                "    #main-banner {\n" +
                "        margin-bottom: 30px;\n" +
                "        padding: 15px 0px;\n" +
                "    }\n" +
                "\n" +
                "    #practice {\n" +
                "        font-size: 25px;\n" +
                "    }\n" +
                "\n" +
                "    #practice,\n" +
                "    #doctors,\n" +
                "    #address {\n" +
                "        margin-bottom: 5px;\n" +
                "    }\n" +
                "\n" +
                "    .segment-banner {\n" +
                "        padding: 7px 0px;\n" +
                "        margin-bottom: 45px;\n" +
                "    }\n" +
                "\n" +
                "    .documents {\n" +
                "        table-layout: fixed;\n" +
                "        border-collapse: collapse;\n" +
                "        margin: 0px auto;\n" +
                "        margin-bottom: 90px;\n" +
                "        width: 80%;\n" +
                "    }\n" +
                "\n" +
                "    .col-date {\n" +
                "        width: 15%;\n" +
                "    }\n" +
                "    .col-description {\n" +
                "        width: 45%;\n" +
                "    }\n" +
                "    .col-fileName {\n" +
                "        width: 25%;\n" +
                "    }\n" +
                "    .col-choice {\n" +
                "        width: 15%;\n" +
                "    }\n" +
                "\n" +
                "    .documents th,\n" +
                "    .documents td {\n" +
                "        border: 1px solid gray;\n" +
                "        padding: 5px;\n" +
                "        vertical-align: top;\n" +
                "    }\n" +
                "\n" +
                "    .documents td:nth-child(2) {\n" +
                "        word-wrap: break-word;\n" +
                "    }\n" +
                "\n" +
                "    .documents td:nth-child(3) {\n" +
                "        text-overflow: ellipsis;\n" +
                "        overflow: hidden;\n" +
                "        white-space: nowrap;\n" +
                "    }\n" +
                "\n" +
                "    .documents td:nth-child(3) span {\n" +
                "        cursor: default;\n" +
                "    }\n" +
                "\n" +
                "    .documents td:nth-child(4) {\n" +
                "        text-align: center;\n" +
                "    }\n" +
                "    \n" +
                "    #page table:last-of-type {\n" +
                "        margin-bottom: 70px;\n" +
                "    }\n" +
                "\n" +
                "    #footnote {\n" +
                "        font-size: 11px;\n" +
                "        color: gray;\n" +
                "    }\n" +
                "\n" +
                "</style>\n" +
                "\n" +
                "</html>");

            // SUCCESS requires no missing files and no skipped segments. INCOMPLETE takes
            // precedence: 1 incomplete plus 2 skipped returns INCOMPLETE and keeps the file. Only
            // skipped segments without any incomplete ones delete the page.
            if (incompleteSegments == 0 && skippedSegments == 0)
                return Result.SUCCESS;

            if (incompleteSegments > 0)
                return Result.INCOMPLETE;

            // A failed delete is only logged; the result is FAILURE either way.
            try {
                Files.delete(indexFile.toPath());
            } catch (IOException ex1) {
                logger.log(Level.WARNING, "Kaputte Index-Datei konnte nicht gelöscht werden: " + indexFile.getAbsolutePath(), ex1);
            }
            return Result.FAILURE;

        } catch (IOException ex) {
            // A write error removes the partial file and returns FAILURE.
            logger.log(Level.SEVERE, "Erstellung der Index-Datei fehlgeschlagen: " + indexFile.getAbsolutePath(), ex);
            try {
                Files.delete(indexFile.toPath());
            } catch (IOException ex1) {
                logger.log(Level.WARNING, "Kaputte Index-Datei konnte nicht gelöscht werden: " + indexFile.getAbsolutePath(), ex1);
            }
            return Result.FAILURE;
        }
    }

    /**
     * Ein Indexsektionssegment besteht aus Dokumenten und optional Datum und einer Beschreibung zu den Dokumenten.
     */
    public static class IndexSectionSegment {

        /**
         * The list is held by reference and must not be null when createIndexFile runs. A null
         * date is filled in there from the file attributes.
         */
        private LinkedList<File> files;
        private Date date;
        private String description;

        /**
         * Konstruktor zum Erstellen einer neuen Indexdatei.
         *
         * @param files       die User auszuwählende Datei
         * @param date        das User auswählbare Datum
         * @param description ein optionaler Beschreibungtext
         */
        public IndexSectionSegment(LinkedList<File> files, Date date, String description) {

            this.files = files;
            this.date = date;
            this.description = description;
        }

        /**
         * Liefert die User auszuwählende Datei.
         *
         * @return die User auszuwählende Datei
         */
        public LinkedList<File> getFiles() {
            return files;
        }

        /**
         * Setzt die User auszuwählende Datei.
         *
         * @param files die User auszuwählende Datei
         */
        public void setFiles(LinkedList<File> files) {
            this.files = files;
        }

        /**
         * Lifert das vom User auswählbare Datum.
         *
         * @return das vom User auswählbare Datum
         */
        public Date getDate() {
            return date;
        }

        /**
         * Setzt das vom User auswählbare Datum.
         *
         * @param date das vom User auswählbare Datum
         */
        public void setDate(Date date) {
            this.date = date;
        }

        /**
         * Liefert den Beschreibungstext.
         *
         * @return den Beschreibungstext
         */
        public String getDescription() {
            return description;
        }

        /**
         * Setzt den Beschreibungstext.
         *
         * @param description der Beschreibungstext
         */
        public void setDescription(String description) {
            this.description = description;
        }
    }
}
