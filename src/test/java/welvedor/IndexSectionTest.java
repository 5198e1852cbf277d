/*
 * Tests IndexSection.createIndexFile, which writes the HTML index page for a list of sections into
 * a given file and returns a Result. The helpers build sections and segments from varargs. The
 * first test checks the banner made from the signature lines, the escaping and one table per
 * section. The second test checks how missing files turn the result into INCOMPLETE or FAILURE and
 * what becomes of the page.
 */
package welvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.Ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.Result;

/** Job 13: the index page. */
class IndexSectionTest {

    @TempDir
    Path dir;

    /**
     * Writes a file below the temp folder whose content is its own relative name, and creates
     * parent folders such as docs or r.
     */
    File file(String name) throws Exception {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, name).toFile();
    }

    static IndexSection section(String name, IndexSection.IndexSectionSegment... segments) {
        return new IndexSection(name, new LinkedList<>(List.of(segments)));
    }

    /**
     * Date and description may be null; the tests use both cases.
     */
    static IndexSection.IndexSectionSegment segment(Date date, String description, File... files) {
        return new IndexSection.IndexSectionSegment(new LinkedList<>(List.of(files)), date, description);
    }

    @Test
    void writesABannerWithoutPlaceholderLinesAndOneTablePerSectionWithRelativeLinks() throws Exception {
        File index = dir.resolve("index.html").toFile();
        Date date = new SimpleDateFormat("dd.MM.yyyy").parse("05.03.2024");
        // Two of the five signature lines hold placeholders, ARZTLANR and ARZTNAME, which the page
        // is expected to leave out.
        Result result = IndexSection.createIndexFile(List.of(
                section("Labor&nbsp;A", segment(date, "Zeile 1\nZeile <2>", file("docs/a b.pdf"))),
                section("Röntgen", segment(date, "Bild", file("r/bild.png"), file("r/bild2.png")), segment(date, null, file("r/ohne.png")))),
                index, new String[] {"Praxis & Co", "(ARZTLANR: 1)", "Straße 1", "(ARZTNAME: X)", "Ort"}, "EVA Archiv", Ui.LOGGER);
        assertEquals(Result.SUCCESS, result);
        String page = Files.readString(index.toPath());
        // The first remaining signature line becomes the practice div with & escaped; the others
        // follow after <br>, with ß written as &szlig;.
        assertTrue(page.contains("<div id='practice'>Praxis &amp; Co</div>\n<br>Stra&szlig;e 1\n<br>Ort\n</div>"), page);
        assertFalse(page.contains("ARZT"));
        // The section name is written as given, so its &nbsp; is not escaped again.
        assertTrue(page.contains("<div class='segment-banner banner'>Labor&nbsp;A</div>"), page);
        // Line breaks in a description stay in the title but become <br> in the cell, and < and >
        // are escaped in both.
        assertTrue(page.contains("<td title='Datum: 05.03.2024'>05.03.2024</td><td title='Beschreibung: Zeile 1\nZeile &lt;2&gt;'>Zeile 1<br>Zeile &lt;2&gt;</td>"), page);
        // Links are relative to the page's folder, and the space in a b.pdf is left as it is.
        assertTrue(page.contains("<a href='docs/a b.pdf' target='_blank'>wählen</a>"), page);
        // A segment with two files lists both names and both links, each pair separated by <br>.
        assertTrue(page.contains("<span title='bild.png'>bild.png</span><br><span title='bild2.png'>bild2.png</span></td><td>"
                + "<a href='r/bild.png' target='_blank'>wählen</a><br><a href='r/bild2.png' target='_blank'>wählen</a></td>"), page);
        // A null description gives an empty title text and an empty cell.
        assertTrue(page.contains("<td title='Beschreibung: '></td><td><span title='ohne.png'>ohne.png</span>"), page);
        // Splitting on the table tag gives one piece more than the tag occurs, hence the minus
        // one; two sections give two tables.
        assertEquals(2, page.split("<table class='documents'>").length - 1);
        assertTrue(page.contains("Exportiert aus EVA Archiv"));
    }

    @Test
    void aMissingFileMakesItIncompleteAndOnlySkippedSegmentsFailAndDeleteThePage() throws Exception {
        File index = dir.resolve("index.html").toFile();
        File missing = dir.resolve("fehlt.pdf").toFile();
        // One existing file and one missing file, with no date.
        IndexSection.IndexSectionSegment undated = segment(null, "ohne Datum", file("a.pdf"), missing);
        assertEquals(Result.INCOMPLETE, IndexSection.createIndexFile(List.of(section("A", undated), section("B", segment(null, "leer", missing))),
                index, new String[] {"Praxis"}, "EVA", Ui.LOGGER));
        // A page with a missing file is still kept.
        assertTrue(index.exists());
        // After the call the undated segment reports today's date, so createIndexFile fills in the
        // date of a segment that has none.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), new SimpleDateFormat("dd.MM.yyyy").format(undated.getDate()));

        // The only file of the only section is missing, so no segment can be written and the
        // result is FAILURE.
        assertEquals(Result.FAILURE, IndexSection.createIndexFile(List.of(section("B", segment(null, "leer", missing))),
                index, new String[] {"Praxis"}, "EVA", Ui.LOGGER));
        // The page left by the first call is deleted, so a failed run leaves no index file behind.
        assertFalse(index.exists());
    }
}
