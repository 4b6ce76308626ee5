package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.search.ExtractionResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text part of the engine's extractor: text files by byte-order mark or encoding, and Office XML parts. */
@RunWith(RobolectricTestRunner.class)
public class TextExtractionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ImageAnalyzer extractor;

    @Before
    public void setUp() {
        extractor = new ImageAnalyzer(RuntimeEnvironment.getApplication(), () -> false);
    }

    @After
    public void tearDown() {
        extractor.close();
    }

    private ExtractionResult extract(String name, byte[] bytes) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return extractor.extractFile(file, name.substring(name.lastIndexOf('.') + 1));
    }

    @Test
    public void textFilesAreDecodedByBomThenStrictUtf8ElseGb18030() throws IOException {
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] utf8 = "预算 budget".getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[bom.length + utf8.length];
        System.arraycopy(bom, 0, withBom, 0, bom.length);
        System.arraycopy(utf8, 0, withBom, bom.length, utf8.length);
        assertEquals("预算 budget", extract("a.md", withBom).content);
        byte[] utf16 = "\uFEFFnotes".getBytes(StandardCharsets.UTF_16LE);
        assertEquals("notes", extract("b.csv", utf16).content);
        assertEquals("预算 budget", extract("c.txt", utf8).content);
        ExtractionResult gb = extract("d.log", "会议纪要\u0000end".getBytes(Charset.forName("GB18030")));
        assertEquals("会议纪要 end", gb.content);
        assertEquals("plain_text", gb.source);
        // Read up to 2 MiB, which ends inside a character here: the UTF-8 text stays UTF-8.
        ExtractionResult large = extract("e.txt", "预算".repeat(400_000).getBytes(StandardCharsets.UTF_8));
        assertEquals("plain_text_partial", large.source);
        assertTrue(large.content.startsWith("预算预算"));
    }

    @Test
    public void officeFilesReadTheirTextPartsOnly() throws IOException {
        File xlsx = folder.newFile("sheet.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xlsx))) {
            part(zip, "xl/sharedStrings.xml", "<sst><si><t>Invoice</t></si><si><t>Total</t></si></sst>");
            part(zip, "xl/styles.xml", "<styleSheet><t>hidden</t></styleSheet>");
        }
        ExtractionResult sheet = extractor.extractFile(xlsx, "xlsx");
        assertEquals("office_xml", sheet.source);
        assertEquals("Invoice Total", sheet.content.trim());

        File pptx = folder.newFile("deck.pptx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pptx))) {
            part(zip, "ppt/slides/slide2.xml", "<p:sld><a:t>Second</a:t></p:sld>");
            part(zip, "ppt/slides/slide1.xml", "<p:sld><a:t>First</a:t></p:sld>");
            part(zip, "ppt/slides/_rels/slide1.xml.rels", "<Relationships><t>rel</t></Relationships>");
        }
        assertEquals("First Second", extractor.extractFile(pptx, "pptx").content.trim());
    }

    private static void part(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
