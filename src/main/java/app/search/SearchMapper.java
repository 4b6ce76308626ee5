/*
 * One-argument Kotlin function object whose kind selects one of four mappings, with captured
 * values in first and second. Kind 0 tests a zip entry name against the part-name patterns for
 * docx, pptx or xlsx. Kind 1 turns an ML Kit face into a candidate through PersonFaceAnalyzer.
 * Kind 2 maps a directory File to a ScanDirectoryScope. Any other kind builds one SQL WHEN branch
 * for a search term and appends that branch's bind arguments. The typed constructors fix kind 2
 * and kind 3.
 */
package app.search;

import android.graphics.Bitmap;

import com.google.mlkit.vision.face.Face;

import io.quaveria.offlinefilesearch.PersonFaceAnalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

public final class SearchMapper implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The values are stored swapped: excludedPaths goes into first and storageName into second,
     * matching the casts in kind 2.
     */
    public SearchMapper(String storageName, Set excludedPaths) {
        this.kind = 2;
        this.second = storageName;
        this.first = excludedPaths;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0:
                {
                    // Selects the XML parts of Office documents that carry text
                    String extension = (String) this.second;
                    String name = ((ZipEntry) arg).getName();
                    boolean matches;
                    // The switch is case-sensitive, so "DOCX" or any other extension matches
                    // nothing.
                    switch (extension) {
                        case "docx":
                            // "word/header2.xml" matches, but "word/header.xml" does not, because
                            // \d+ needs at least one digit.
                            matches = name.equals("word/document.xml")
                                    || Pattern.compile("word/(header|footer)\\d+\\.xml").matcher(name).matches()
                                    || SetsKt.setOf(new String[]{"word/footnotes.xml", "word/endnotes.xml",
                                    "word/comments.xml"}).contains(name);
                            break;
                        case "pptx":
                            // Relationship files such as ppt/slides/_rels/slide1.xml.rels fail
                            // both the prefix test and the .xml suffix test.
                            matches = (name.startsWith("ppt/slides/slide") && name.endsWith(".xml"))
                                    || (name.startsWith("ppt/notesSlides/notesSlide") && name.endsWith(".xml"));
                            break;
                        case "xlsx":
                            matches = name.equals("xl/sharedStrings.xml")
                                    || (name.startsWith("xl/worksheets/") && name.endsWith(".xml"))
                                    || (name.startsWith("xl/comments") && name.endsWith(".xml"));
                            break;
                        default:
                            matches = false;
                            break;
                    }
                    return matches;
                }
            case 1:
                return PersonFaceAnalyzer.toFaceCandidate((PersonFaceAnalyzer) this.first, (Bitmap) this.second,
                        (Face) arg);
            case 2:
                {
                    String storageName = (String) this.second;
                    Set excludedPaths = (Set) this.first;
                    File file = (File) arg;
                    // included is false only when the exact path string is in excludedPaths.
                    // readable reflects File.canRead at the moment of mapping.
                    return new ScanDirectoryScope(file.getPath(), file.getName(), storageName,
                            !excludedPaths.contains(file.getPath()), file.canRead());
                }
            default:
                {
                    ArrayList args = (ArrayList) this.first;
                    String column = (String) this.second;
                    String term = (String) arg;
                    // Three arguments are added per term, in the order their placeholders appear:
                    // the escaped LIKE pattern wrapped in %, then the raw term for instr, then the
                    // raw term for length.
                    args.add("%" + FileIndexDatabase.escapeLike(term) + "%");
                    args.add(term);
                    args.add(term);
                    // The THEN part returns a snippet of column. It starts 73 characters before
                    // the first case-insensitive match, clamped to 1, and spans the term length
                    // plus 146. For a match at 200 with a term of length 5, this gives substr(col,
                    // 127, 151); a match at 10 starts at 1.
                    return "WHEN " + column + " LIKE ? ESCAPE '\\' COLLATE NOCASE THEN substr(" + column
                            + ", max(1, instr(lower(" + column + "), lower(?)) - 73), length(?) + 146)";
                }
        }
    }

    public SearchMapper(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * index is not stored. Only args and column are captured.
     */
    public SearchMapper(ArrayList args, FileIndexDatabase index, String column) {
        this.kind = 3;
        this.first = args;
        this.second = column;
    }
}
