/*
 * Extracts searchable text, visual tags and photo metadata from local files, choosing a path by
 * extension: text files are decoded with charset detection, Office zip packages are parsed as XML,
 * images and PDF pages go through ML Kit text recognition, and videos are sampled frame by frame.
 * extractFile is the entry point; it sends decoded images through extractFromBitmap, videos
 * through extractVideo, and Office entries through readBytes and extractXmlText, returning an
 * ExtractionResult whose source string names the path taken. Each stage calls checkCancelled, so
 * the caller's signal aborts work with QueryException at the next check. The ML Kit clients are
 * built in the constructor, the visual classifier on first use, and close releases them all. Text
 * is held to one million characters through appendCapped and sanitizeText.
 */
package search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.media.ExifInterface;

import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.jdk7.AutoCloseableKt;
import com.google.android.gms.tasks.Tasks;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import kotlin.collections.builders.ListBuilder;
import kotlin.collections.EmptyList;
import kotlin.collections.SetsKt;
import exif.ExifReader;
import app.encoding.AdapterIterator;
import app.search.*;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.jvm.internal.Ref;
import sequences.FilterPredicate;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import com.google.android.gms.tasks.Task;
import kotlin.text.StringsKt;

public final class ImageAnalyzer {
    /**
     * Extensions read as raw text. Lookups use Set.contains, so the extension passed to
     * extractFile must match these lower-case, dot-free entries exactly.
     */
    public static final Set textExtensions = SetsKt.setOf(new String[]{"txt", "md", "csv", "json", "xml", "log", "yaml", "yml", "html", "htm", "ini", "cfg", "conf", "properties", "toml", "sql", "rtf", "vcf", "ics", "java", "kt", "kts", "dart", "js", "ts", "jsx", "tsx", "css", "scss", "py", "rb", "go", "rs", "c", "h", "cpp", "hpp", "sh", "ps1", "bat"});
    /**
     * Office Open XML formats, which are zip packages; extractFile reads their XML entries for
     * text.
     */
    public static final Set officeExtensions = SetsKt.setOf(new String[]{"docx", "xlsx", "pptx"});
    /**
     * Formats decoded with BitmapFactory, turned upright from EXIF orientation and then passed to
     * OCR, labelling and the classifier.
     */
    public static final Set imageExtensions = SetsKt.setOf(new String[]{"jpg", "jpeg", "png", "webp", "heic", "heif", "bmp"});
    /**
     * Taken from MediaUtils so the video branch here matches that shared list.
     */
    public static final Set videoExtensions = MediaUtils.VIDEO_EXTENSIONS;
    /**
     * Built by classifyBitmap on first use and set back to null when tagging fails or close runs,
     * so null only means no usable tagger is held right now.
     */
    public ImageTagger classifier;
    /**
     * Remembers a failed construction; while it is set, classifyBitmap rethrows it at once instead
     * of building the tagger again. Only close resets it.
     */
    public SearchEngineException classifierError;
    /**
     * Polled by checkCancelled; returning true aborts the current extraction with QueryException.
     */
    public final kotlin.jvm.functions.Function0<Boolean> cancelSignal;
    public final Context appContext;
    /**
     * Lazy holder for the RegionResolver that turns EXIF coordinates into a country; it is cast to
     * Lazy when read in extractFile.
     */
    public final Object placeLookup;
    /**
     * Lazy holder for the RegionLocator that finds administrative areas inside the resolved
     * country.
     */
    public final Object nearbyLookup;
    public final TextRecognizer textRecognizer;
    public final ImageLabeler imageLabeler;

    /**
     * Keeps the application context, so a passed Activity is not retained, and stores the given
     * function as cancelSignal. The two place lookups are deferred until first use, while the ML
     * Kit text recognizer and image labeler are created right away.
     */
    public ImageAnalyzer(Context context, kotlin.jvm.functions.Function0<Boolean> modelResourceLoader) {
        this.cancelSignal = modelResourceLoader;
        this.appContext = context.getApplicationContext();
        // SYNCHRONIZED mode runs each supplier at most once even when several threads read the
        // lazy; the two holders differ only in the index passed to ContextServiceSupplier.
        this.placeLookup = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new ContextServiceSupplier(this, 0));
        this.nearbyLookup = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new ContextServiceSupplier(this, 1));
        // Uses the Chinese recognizer options; this one recognizer serves ocrText for decoded
        // images and rendered PDF pages.
        TextRecognizer client = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        this.textRecognizer = client;

        // Labels below 0.65 confidence are dropped by ML Kit itself, so labelImage only ranks and
        // trims what remains.
        ImageLabeler client2 = ImageLabeling.getClient(new ImageLabelerOptions.Builder().setConfidenceThreshold(0.65f).build());
        this.imageLabeler = client2;
    }

    /**
     * Appends as much of text as fits under the 1,000,000-character cap and drops the rest.
     * Example: with sb at 999,990 characters and a 50-character text, only the first 10 characters
     * are added; once sb reaches the cap every call does nothing. Empty text returns at once.
     */
    public static void appendCapped(StringBuilder sb, String text) {
        if (text.length() == 0 || sb.length() >= 1000000) {
            return;
        }
        sb.append(text, 0, Math.min(text.length(), 1000000 - sb.length()));
    }

    /**
     * Replaces NUL characters with spaces and cuts the result to 1,000,000 characters; the
     * extracted text of each branch passes through it before being stored.
     */
    public static String sanitizeText(String text) {
        String cleaned = text.replace((char) 0, ' ');
        return cleaned.length() > 1000000 ? StringsKt.take(cleaned, 1000000) : cleaned;
    }

    /**
     * Returns the video frame at timeUs, in microseconds, scaled to the size MediaUtils.scaledSize
     * picks, or null when the retriever yields no frame. On API 27 and later the target size is
     * computed from the metadata width and height and passed to MediaFrames.extractScaledFrame; on
     * older versions the full frame is grabbed first and scaled using its real dimensions.
     */
    public static Bitmap extractFrame(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Pair size = MediaUtils.scaledSize(width, height);
            return MediaFrames.extractScaledFrame(retriever, timeUs, ((Number) size.getFirst()).intValue(), ((Number) size.getSecond()).intValue());
        }
        // OPTION_CLOSEST decodes the frame nearest to timeUs rather than the nearest sync frame,
        // which is slower but matches the sample time.
        Bitmap frameAtTime = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frameAtTime == null) {
            return null;
        }

        Set set = MediaUtils.VIDEO_EXTENSIONS;
        Pair scaledSize = MediaUtils.scaledSize(frameAtTime.getWidth(), frameAtTime.getHeight());
        int intValue = ((Number) scaledSize.getFirst()).intValue();
        int intValue2 = ((Number) scaledSize.getSecond()).intValue();
        // A frame that already has the target size is returned as is, without a copy.
        if (frameAtTime.getWidth() == intValue && frameAtTime.getHeight() == intValue2) {
            return frameAtTime;
        }

        try {
            Bitmap createScaledBitmap = Bitmap.createScaledBitmap(frameAtTime, intValue, intValue2, true);
            // createScaledBitmap may hand back the same object when no scaling is needed;
            // recycling it then would return a dead bitmap, so the source is recycled only when a
            // new one was made.
            if (createScaledBitmap != frameAtTime && !frameAtTime.isRecycled()) {
                frameAtTime.recycle();
            }

            return createScaledBitmap;
        } catch (Throwable error) {
            // On failure the source frame is recycled before rethrowing so its pixel memory is
            // freed promptly.
            if (!frameAtTime.isRecycled()) {
                frameAtTime.recycle();
            }

            throw error;
        }
    }

    /**
     * Copies extractionResult with the capture time, coordinates, country code and names and the
     * location strings from the EXIF metadata. Each image result goes through it, including
     * skipped and unreadable ones, so EXIF data is kept even when no text is found.
     */
    public static ExtractionResult withImageMetadata(ExtractionResult extractionResult, ExifSearchMetadata exifSearchMetadata) {
        return ExtractionResult.copy(extractionResult, null, null, exifSearchMetadata.capturedAt, exifSearchMetadata.latitude, exifSearchMetadata.longitude, exifSearchMetadata.countryCode, exifSearchMetadata.countryName, exifSearchMetadata.countryNameEnglish, exifSearchMetadata.locationContent, exifSearchMetadata.locationDisplayName, 127);
    }

    /**
     * Runs OCR, ML Kit labelling and the visual classifier on one bitmap and merges them into an
     * image_ocr result. Failures are handled differently: an OCR error propagates, a labelling
     * error leaves an empty label list, and a classifier error leaves empty concepts and
     * embeddings and passes classifierFailed as true. checkCancelled runs between steps so a
     * cancel stops between the slow calls. The bitmap is not recycled here; the caller owns it.
     */
    public final ExtractionResult extractFromBitmap(Bitmap bitmap) {
        Object labels;
        MobileClipAnalysis tagImage;
        EmptyList emptyList = EmptyList.INSTANCE;
        checkCancelled();
        String ocrText = ocrText(bitmap);
        checkCancelled();
        try {
            labels = labelImage(bitmap);
        } catch (Exception ignored) {
            labels = emptyList;
        }

        checkCancelled();
        // Starts true and is cleared only after classifyBitmap returns, so the catch path leaves
        // it set.
        boolean classifierFailed = true;
        try {
            tagImage = classifyBitmap(bitmap, true);
            classifierFailed = false;
        } catch (SearchEngineException ignored) {
            tagImage = new MobileClipAnalysis(emptyList, emptyList);
        }

        checkCancelled();
        // mergeDetections combines OCR text, labels and classifier concepts into semantic content
        // and visual concepts; the raw OCR text is stored separately after sanitizing.
        VisualSearchEvidence mergeDetections = TextScorer.mergeDetections(ocrText, (Collection) labels, tagImage.concepts);
        return new ExtractionResult(sanitizeText(ocrText), "image_ocr", mergeDetections.semanticContent, mergeDetections.visualConcepts, (List) tagImage.embeddings, classifierFailed, 32672);
    }

    /**
     * Returns the classifier analysis for a bitmap, building the ImageTagger on the first call.
     * Each failure surfaces as SearchEngineException: a construction failure is cached in
     * classifierError and rethrown by each later call until close clears it, while a tagging
     * failure closes and discards the tagger so the next call tries construction again.
     * LinkageError is caught as well, so a native library that fails to link also becomes this
     * exception.
     */
    public final MobileClipAnalysis classifyBitmap(Bitmap bitmap, boolean detailed) {
        SearchEngineException searchEngineException = this.classifierError;
        if (searchEngineException != null) {
            throw searchEngineException;
        }

        ImageTagger imageTagger = this.classifier;
        if (imageTagger == null) {
            try {
                imageTagger = new ImageTagger(this.appContext);
                // Stored only after the constructor returns, so a half-built tagger is never
                // cached.
                this.classifier = imageTagger;
            } catch (Exception | LinkageError e) {
                SearchEngineException searchEngineException2 = new SearchEngineException("The on-device visual classifier is temporarily unavailable.", e);
                this.classifierError = searchEngineException2;
                throw searchEngineException2;
            }
        }
        try {
            return imageTagger.tagImage(bitmap, detailed);
        } catch (Exception | LinkageError e) {
            try {
                // A close failure is ignored so the tagging error is the one reported.
                imageTagger.close();
            } catch (Exception ignored) {
            }
            // A failed tagger is dropped so that the next call builds a fresh one
            this.classifier = null;
            throw new SearchEngineException("The on-device visual classifier is temporarily unavailable.", e);
        }
    }

    /**
     * Releases the ML Kit clients and the tagger when one was built. Clearing classifierError as
     * well means a later classifyBitmap would try construction again.
     */
    public final void close() {
        this.textRecognizer.close();
        this.imageLabeler.close();
        ImageTagger imageTagger = this.classifier;
        if (imageTagger != null) {
            imageTagger.close();
        }

        this.classifier = null;
        this.classifierError = null;
    }

    /**
     * Cooperative cancellation point: it throws QueryException when cancelSignal returns true. It
     * cannot interrupt a running ML Kit task or a single read, so a cancel takes effect at the
     * next call.
     */
    public final void checkCancelled() {
        if (this.cancelSignal.invoke()) {
            throw new QueryException();
        }
    }

    /**
     * Dispatches on extension in a fixed order, text, Office, image, video and then pdf, and gives
     * anything else a metadata result with empty content. Each branch builds an ExtractionResult
     * whose source names the path taken, with a _partial or _skipped_large suffix when limits cut
     * the work. Any Throwable, checked or not, is rethrown unchanged through sneakyThrow, so
     * callers see the original IOException or QueryException.
     */
    public final ExtractionResult extractFile(File file, String extension) {
        try {
            checkCancelled();
            ExtractionResult extractionResult;
            if (textExtensions.contains(extension)) {
                // The stream is closed on both paths: by closeFinally when reading throws,
                // otherwise right after the read.
                FileInputStream fileInputStream = new FileInputStream(file);
                Pair readResult;
                try {
                    // At most 2 MiB (2,097,152 bytes) is read; the Boolean in the pair tells
                    // whether more bytes followed.
                    readResult = readBytes(fileInputStream, 2097152);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(fileInputStream, error);
                    }
                }
                fileInputStream.close();
                byte[] bytes = (byte[]) readResult.getFirst();
                boolean truncated = (Boolean) readResult.getSecond();
                checkCancelled();
                String text = "";
                if (bytes.length != 0) {
                    // Byte order marks pick the charset; otherwise strict UTF-8 with a GB18030 fallback
                    if (bytes.length >= 3 && bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65) {
                        text = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
                    } else if (bytes.length >= 2 && bytes[0] == -1 && bytes[1] == -2) {
                        text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
                    } else if (bytes.length >= 2 && bytes[0] == -2 && bytes[1] == -1) {
                        text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
                    } else {
                        try {
                            CharsetDecoder newDecoder = StandardCharsets.UTF_8.newDecoder();
                            CodingErrorAction codingErrorAction = CodingErrorAction.REPORT;
                            // REPORT makes malformed input throw instead of being replaced. Any
                            // invalid byte therefore sends the whole file through GB18030. A file
                            // cut at the 2 MiB limit is not decoded as ending there, so a
                            // multi-byte sequence cut by the limit is left out, not rejected.
                            CharBuffer decoded = CharBuffer.allocate(bytes.length);
                            // UTF-8 never yields more chars than bytes, so a buffer of
                            // bytes.length chars cannot fill before the input ends and a non-error
                            // result means all complete sequences were decoded. Example: six bytes
                            // holding two three-byte characters fill 2 of the 6 chars.
                            CoderResult result = newDecoder.onMalformedInput(codingErrorAction).onUnmappableCharacter(codingErrorAction).decode(ByteBuffer.wrap(bytes), decoded, !truncated);
                            if (result.isError()) {
                                result.throwException();
                            }
                            // flip switches the buffer from writing to reading so toString returns
                            // only the decoded characters.
                            text = decoded.flip().toString();
                        } catch (CharacterCodingException ignored) {
                            // The String constructor replaces undecodable bytes instead of
                            // throwing, so this fallback yields text for any input.
                            text = new String(bytes, Charset.forName("GB18030"));
                        }
                    }
                }
                // The source becomes plain_text_partial when the file ran past 2 MiB. An empty
                // file gives empty content with source plain_text.
                extractionResult = new ExtractionResult(sanitizeText(text), truncated ? "plain_text_partial" : "plain_text", null, null, null, false, 32764);
            } else if (officeExtensions.contains(extension)) {
                // Packages over 200 MiB (209,715,200 bytes) are not opened and get the
                // office_xml_skipped_large source.
                if (file.length() <= 209715200L) {
                    StringBuilder sb = new StringBuilder();
                    ZipFile zipFile = new ZipFile(file);
                    // Starts true so any early break below, from the entry count, the text cap or
                    // the byte budget, marks the result partial; only running out of entries
                    // assigns the real skip flag.
                    boolean partial = true;
                    try {
                        Enumeration entries = zipFile.entries();
                        Sequence asSequence = SequencesKt.asSequence(new AdapterIterator(entries));
                        // An entry is kept only if it is not matched by FilterPredicate(5) and is
                        // accepted by SearchMapper, which receives this analyzer and the
                        // extension.
                        Sequence filterSequence2 = SequencesKt.filterNot(asSequence, new FilterPredicate(5));
                        Sequence filterSequence = SequencesKt.filter(filterSequence2, new SearchMapper(0, this, extension));

                        // take(513) stops after 513 matching entries in zip order, and only those
                        // are sorted with Mapper(2); keeping one more than the 512 limit lets the
                        // next line tell that entries were left out.
                        List sorted = CollectionsKt.sortedWith(SequencesKt.asIterable(SequencesKt.take(filterSequence, 513)), new Mapper(2));
                        boolean skipped = sorted.size() > 512;
                        Iterator iterator = sorted.iterator();
                        int entryCount = 0;
                        long totalBytes = 0L;
                        while (true) {
                            if (!iterator.hasNext()) {
                                partial = skipped;
                                break;
                            }
                            ZipEntry zipEntry = (ZipEntry) iterator.next();
                            checkCancelled();
                            // Cancellation and caps are checked before each entry; reaching 512
                            // read entries or the 1,000,000-character text cap ends the loop with
                            // partial still true.
                            if (entryCount >= 512 || sb.length() >= 1000000) {
                                break;
                            }

                            // Oversized entries and suspicious compression ratios are skipped
                            if (zipEntry.getSize() > 8388608L) {
                                skipped = true;
                                continue;
                            }
                            // Ratio example: an entry of 3,000,000 bytes stored in 10,000
                            // compressed bytes has ratio 300 and is skipped; a ratio of 150 or
                            // less is read.
                            if (zipEntry.getSize() > 0L && zipEntry.getCompressedSize() > 0L && zipEntry.getSize() / Math.max(zipEntry.getCompressedSize(), 1L) > 150L) {
                                skipped = true;
                                continue;
                            }

                            // Each entry reads at most 8 MiB and all entries together at most 24
                            // MiB (25,165,824 bytes). Example: after 20 MiB the next entry gets 4
                            // MiB; at 24 MiB the budget is 0 and the loop ends with partial still
                            // true.
                            long budget = Math.min(8388608L, 25165824L - totalBytes);
                            if (budget <= 0L) {
                                break;
                            }

                            InputStream inputStream = zipFile.getInputStream(zipEntry);
                            Pair entryBytes;
                            try {
                                // The int cast is exact because budget is at most 8 MiB.
                                entryBytes = readBytes(inputStream, (int) budget);
                            } catch (Throwable error) {
                                try {
                                    throw error;
                                } finally {
                                    CloseableKt.closeFinally(inputStream, error);
                                }
                            }
                            inputStream.close();
                            byte[] data = (byte[]) entryBytes.getFirst();
                            boolean truncated = (Boolean) entryBytes.getSecond();
                            // Only entries actually read count toward the 512 limit; skipped
                            // oversized entries do not.
                            entryCount++;
                            totalBytes += data.length;
                            skipped = skipped || truncated;
                            // Each entry's text is appended under the shared cap, so later entries
                            // may be cut short or dropped.
                            appendCapped(sb, extractXmlText(data));
                        }
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseableKt.closeFinally(zipFile, error);
                        }
                    }
                    zipFile.close();
                    extractionResult = new ExtractionResult(sanitizeText(sb.toString()), partial ? "office_xml_partial" : "office_xml", null, null, null, false, 32764);
                } else {
                    extractionResult = new ExtractionResult("", "office_xml_skipped_large", null, null, null, false, 32764);
                }
            } else if (imageExtensions.contains(extension)) {
                ExifSearchMetadata exifSearchMetadata;
                try {
                    // Capture time comes from the first EXIF group that parses: original, then
                    // digitized, then the plain DateTime tag, each with its sub-second and offset
                    // tags. With none, capturedAt is 0.
                    ExifReader exifReader = new ExifReader(file);
                    Long parseDateTime = ExifReader.parseDateTime(exifReader.getTag("DateTimeOriginal"), exifReader.getTag("SubSecTimeOriginal"), exifReader.getTag("OffsetTimeOriginal"));
                    if (parseDateTime == null) {
                        parseDateTime = ExifReader.parseDateTime(exifReader.getTag("DateTimeDigitized"), exifReader.getTag("SubSecTimeDigitized"), exifReader.getTag("OffsetTimeDigitized"));
                    }
                    if (parseDateTime == null) {
                        parseDateTime = ExifReader.parseDateTime(exifReader.getTag("DateTime"), exifReader.getTag("SubSecTime"), exifReader.getTag("OffsetTime"));
                    }
                    long capturedAt = parseDateTime == null ? 0L : parseDateTime;

                    double[] latLong = exifReader.getLatLong();
                    // The abs checks reject NaN and infinite values, since comparisons with NaN
                    // are false; the range checks then require a valid latitude and longitude.
                    if (latLong != null && latLong.length >= 2 && Math.abs(latLong[0]) <= Double.MAX_VALUE && Math.abs(latLong[1]) <= Double.MAX_VALUE
                            && -90.0d <= latLong[0] && latLong[0] <= 90.0d && -180.0d <= latLong[1] && latLong[1] <= 180.0d) {
                        double latitude = latLong[0];
                        double longitude = latLong[1];

                        // The resolver may be null; then no country is found, the region list
                        // stays empty and the name fields become empty strings, while the
                        // coordinates are still kept.
                        RegionResolver resolver = (RegionResolver) ((Lazy) this.placeLookup).getValue();
                        Place lookup = resolver != null ? resolver.lookup(latitude, longitude) : null;
                        // Regions are looked up only when a country was resolved; findRegions
                        // takes the country code, then longitude, then latitude.
                        List list = lookup != null ? ((RegionLocator) ((Lazy) this.nearbyLookup).getValue()).findRegions(lookup.countryCode, longitude, latitude) : null;
                        if (list == null) {
                            list = EmptyList.INSTANCE;
                        }

                        String countryCode = lookup != null ? lookup.countryCode : null;
                        String countryName = lookup != null ? lookup.name : null;
                        String englishName = lookup != null ? lookup.englishName : null;

                        ListBuilder contentTerms = (ListBuilder) CollectionsKt.createListBuilder();
                        if (lookup != null) {
                            String searchText = lookup.searchText;
                            if (StringsKt.isBlank(searchText)) {
                                searchText = null;
                            }
                            if (searchText != null) {
                                contentTerms.add(searchText);
                            }
                        }
                        for (ResolvedAdministrativeArea region : (List<ResolvedAdministrativeArea>) list) {
                            contentTerms.add(region.searchText);
                        }
                        // Search content joins the country's search text, when not blank, and each
                        // region's search text with single spaces. Example: "france" plus regions
                        // "ile de france" and "paris" gives "france ile de france paris".
                        String locationContent = CollectionsKt.joinToString(CollectionsKt.build(contentTerms), " ", "", "", -1, "...", null);

                        ListBuilder displayTerms = (ListBuilder) CollectionsKt.createListBuilder();
                        if (lookup != null) {
                            String name = lookup.name;
                            if (name != null) {
                                if (StringsKt.isBlank(name)) {
                                    name = null;
                                }
                                if (name != null) {
                                    displayTerms.add(name);
                                }
                            }
                        }
                        for (ResolvedAdministrativeArea region : (List<ResolvedAdministrativeArea>) list) {
                            displayTerms.add(region.name);
                        }
                        ListBuilder builtDisplayTerms = (ListBuilder) CollectionsKt.build(displayTerms);
                        // Display names are de-duplicated before joining with " · ", unlike the
                        // search content. Example: "France", "Paris", "Paris" becomes "France ·
                        // Paris".
                        String locationDisplayName = CollectionsKt.joinToString(CollectionsKt.toList(CollectionsKt.distinct(builtDisplayTerms)), " \u00b7 ", "", "", -1, "...", null);

                        exifSearchMetadata = new ExifSearchMetadata(
                                capturedAt,
                                Double.valueOf(latitude),
                                Double.valueOf(longitude),
                                countryCode == null ? "" : countryCode,
                                countryName == null ? "" : countryName,
                                englishName == null ? "" : englishName,
                                locationContent,
                                locationDisplayName
                        );
                    } else {
                        // Without usable coordinates only the capture time is passed in.
                        exifSearchMetadata = new ExifSearchMetadata(254, capturedAt);
                    }
                } catch (Exception | LinkageError ignored) {
                    // Any failure reading EXIF or resolving places drops all metadata, including
                    // an already parsed capture time, which is passed as 0.
                    exifSearchMetadata = new ExifSearchMetadata(255, 0L);
                }

                // Images over 100 MiB (104,857,600 bytes) are not decoded but still carry their
                // EXIF metadata.
                if (file.length() > 104857600L) {
                    extractionResult = withImageMetadata(new ExtractionResult("", "image_ocr_skipped_large", null, null, null, false, 32764), exifSearchMetadata);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels,
                    // so the sample size can be chosen before the real decode. If the bounds
                    // cannot be read, bitmap stays null and the result is image_ocr_unreadable.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    Bitmap bitmap = null;
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        // Downsample by powers of two until the image fits the OCR size limits
                        int sampleSize = 1;
                        // Example: 6000×4000 needs sample 4, since at 2 the width 3000 still
                        // exceeds 2400 and at 4 it is 1500×1000, 1.5 million pixels. A 2400×2400
                        // image fits both sides, but its 5.76 million pixels exceed 5,000,000, so
                        // it is decoded at 2. The long casts keep the area product from
                        // overflowing int.
                        while (options.outWidth / sampleSize > 2400 || options.outHeight / sampleSize > 2400
                                || options.outHeight / (long) sampleSize * (options.outWidth / (long) sampleSize) > 5000000L) {
                            sampleSize *= 2;
                        }

                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inSampleSize = sampleSize;
                        // ARGB_8888 uses four bytes per pixel, so the 5,000,000-pixel cap bounds
                        // the decoded bitmap to about 20 MB.
                        options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap decodeFile = BitmapFactory.decodeFile(file.getPath(), options2);
                        if (decodeFile != null) {
                            int orientation = ExifInterface.ORIENTATION_NORMAL;
                            try {
                                // A failure keeps ORIENTATION_NORMAL, which maps to no matrix
                                // below, so the bitmap is used unrotated.
                                orientation = new ExifReader(file).getOrientation();
                            } catch (Exception ignored) {
                                // keeps the normal orientation
                            }

                            Matrix matrix = new Matrix();
                            // Maps each EXIF orientation to the transform that makes the image
                            // upright; transpose and transverse combine a rotation with a
                            // horizontal mirror. Normal and unknown values build no matrix.
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                    matrix.setScale(-1.0f, 1.0f);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    matrix.setRotate(180.0f);
                                    break;
                                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                    matrix.setScale(1.0f, -1.0f);
                                    break;
                                case ExifInterface.ORIENTATION_TRANSPOSE:
                                    matrix.setRotate(90.0f);
                                    matrix.postScale(-1.0f, 1.0f);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    matrix.setRotate(90.0f);
                                    break;
                                case ExifInterface.ORIENTATION_TRANSVERSE:
                                    matrix.setRotate(-90.0f);
                                    matrix.postScale(-1.0f, 1.0f);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    matrix.setRotate(-90.0f);
                                    break;
                                default:
                                    matrix = null;
                                    break;
                            }

                            if (matrix == null) {
                                bitmap = decodeFile;
                            } else {
                                try {
                                    // With a matrix, createBitmap returns a new bitmap unless the
                                    // transform leaves it unchanged, in which case the same object
                                    // comes back and must not be recycled.
                                    bitmap = Bitmap.createBitmap(decodeFile, 0, 0, decodeFile.getWidth(), decodeFile.getHeight(), matrix, true);
                                    if (bitmap != decodeFile) {
                                        decodeFile.recycle();
                                    }
                                } catch (Throwable error) {
                                    // If the transform throws, for example on running out of
                                    // memory, the decoded bitmap is freed before rethrowing.
                                    if (!decodeFile.isRecycled()) {
                                        decodeFile.recycle();
                                    }
                                    throw error;
                                }
                            }
                        }
                    }

                    if (bitmap == null) {
                        extractionResult = withImageMetadata(new ExtractionResult("", "image_ocr_unreadable", null, null, null, false, 32764), exifSearchMetadata);
                    } else {
                        PhotoAnalysisRecord imageSignature = null;
                        try {
                            try {
                                // The fingerprint is built from the decoded bitmap, file size and
                                // modification time; any exception just leaves it null so OCR
                                // still runs.
                                imageSignature = PhotoFingerprinter.fingerprint(file, bitmap, file.length(), file.lastModified());
                            } catch (Exception ignored) {
                            }

                            // The bitmap result is copied to carry imageSignature, then the EXIF
                            // metadata is added with withImageMetadata.
                            extractionResult = withImageMetadata(ExtractionResult.copy(extractFromBitmap(bitmap), null, imageSignature, 0L, null, null, null, null, null, null, null, 32735), exifSearchMetadata);
                        } finally {
                            // The finally block recycles the bitmap whether OCR succeeds, is
                            // cancelled or fails; extractFromBitmap leaves that to this caller.
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }
                    }
                }
            } else if (videoExtensions.contains(extension)) {
                extractionResult = extractVideo(file);
            } else if (extension.equals("pdf")) {
                // PDFs over 250 MiB (262,144,000 bytes) are not rendered and get
                // pdf_ocr_skipped_large.
                if (file.length() <= 262144000L) {
                    StringBuilder sb4 = new StringBuilder();
                    // Start time for the 300,000 ms overall limit that is checked before each
                    // page.
                    long startedAt = System.currentTimeMillis();
                    ParcelFileDescriptor open = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    boolean partial = true;
                    try {
                        PdfRenderer pdfRenderer = new PdfRenderer(open);
                        try {
                            // Only the first 100 pages are rendered; a longer document is marked
                            // partial.
                            int pageLimit = Math.min(pdfRenderer.getPageCount(), 100);
                            boolean pagesSkipped = pdfRenderer.getPageCount() > pageLimit;
                            boolean stopped = false;
                            for (int pageIndex = 0; pageIndex < pageLimit; pageIndex++) {
                                checkCancelled();
                                // Running past five minutes or reaching the text cap stops before
                                // this page and marks the result partial.
                                if (System.currentTimeMillis() - startedAt > 300000L || sb4.length() >= 1000000) {
                                    stopped = true;
                                    break;
                                }

                                try {
                                    PdfRenderer.Page openPage = pdfRenderer.openPage(pageIndex);
                                    try {
                                        int width = openPage.getWidth();
                                        int height = openPage.getHeight();
                                        int largest = Math.max(width, height);
                                        // Guards the division below against a zero-sized page.
                                        if (largest < 1) {
                                            largest = 1;
                                        }
                                        // Pages render at 2.25 times their size, or less when that
                                        // would make the longest side exceed 2000 pixels. Example:
                                        // a 595×842 page keeps 2.25 and renders as 1338×1894; a
                                        // 1000×1000 page would reach 2250, so scale becomes 2.0
                                        // and it renders as 2000×2000.
                                        float scale = 2.25f;
                                        if (largest * 2.25f > 2000.0f) {
                                            scale = 2000.0f / largest;
                                        }
                                        // Keeps the rendered page under about four million pixels
                                        double pixels = (double) width * height * scale * scale;
                                        if (pixels > 4000000.0d) {
                                            scale *= (float) Math.sqrt(4000000.0d / pixels);
                                        }
                                        // Truncation toward zero can give 0 for tiny pages, and
                                        // createBitmap rejects a zero side, so each side is raised
                                        // to at least 1 pixel.
                                        int bitmapWidth = (int) (width * scale);
                                        if (bitmapWidth < 1) {
                                            bitmapWidth = 1;
                                        }
                                        int bitmapHeight = (int) (height * scale);
                                        if (bitmapHeight < 1) {
                                            bitmapHeight = 1;
                                        }

                                        Bitmap createBitmap2 = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                                        try {
                                            // A new ARGB_8888 bitmap is transparent; filling it
                                            // with -1, opaque white, gives the page a white
                                            // background so dark text has contrast for OCR.
                                            createBitmap2.eraseColor(-1);
                                            // Null clip and transform render the whole page scaled
                                            // to the bitmap; mode 1 is RENDER_MODE_FOR_DISPLAY.
                                            openPage.render(createBitmap2, null, null, 1);
                                            checkCancelled();
                                            String pageText = ocrText(createBitmap2);
                                            if (!StringsKt.isBlank(pageText)) {
                                                // Pages whose OCR text is blank add nothing; others
                                                // get a one-based marker, so page index 2 is
                                                // introduced by [Page 3] on its own line.
                                                appendCapped(sb4, "\n[Page " + (pageIndex + 1) + "]\n");
                                                appendCapped(sb4, pageText);
                                            }
                                        } catch (Throwable error) {
                                            if (!createBitmap2.isRecycled()) {
                                                createBitmap2.recycle();
                                            }
                                            throw error;
                                        }
                                        if (!createBitmap2.isRecycled()) {
                                            createBitmap2.recycle();
                                        }
                                    } catch (Throwable error) {
                                        try {
                                            throw error;
                                        } finally {
                                            AutoCloseableKt.closeFinally(openPage, error);
                                        }
                                    }
                                    AutoCloseableKt.closeFinally(openPage, null);
                                } catch (QueryException e) {
                                    throw e;
                                } catch (Exception ignored) {
                                    pagesSkipped = true;
                                }
                            }
                            // Reached only when the loop ends normally; partial records a time or
                            // text stop, a failed page, or more than 100 pages.
                            partial = stopped || pagesSkipped;
                        } catch (Throwable error) {
                            try {
                                throw error;
                            } finally {
                                AutoCloseableKt.closeFinally(pdfRenderer, error);
                            }
                        }
                        AutoCloseableKt.closeFinally(pdfRenderer, null);
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseableKt.closeFinally(open, error);
                        }
                    }
                    CloseableKt.closeFinally(open, null);
                    extractionResult = new ExtractionResult(sanitizeText(sb4.toString()), partial ? "pdf_ocr_partial" : "pdf_ocr", null, null, null, false, 32764);
                } else {
                    extractionResult = new ExtractionResult("", "pdf_ocr_skipped_large", null, null, null, false, 32764);
                }
            } else {
                // Unknown extensions get empty content with source metadata and no extraction.
                extractionResult = new ExtractionResult("", "metadata", null, null, null, false, 32764);
            }

            String content = extractionResult.content;
            // Keyword extraction is a fallback for OCR sources only: it runs when the source ends
            // in "ocr", content is not empty and no semantic content exists yet. That covers
            // image_ocr, pdf_ocr, video_frame_ocr and video_frames_ocr, but not pdf_ocr_partial or
            // the skipped and unreadable image sources.
            if (extractionResult.semanticContent.length() > 0 || content.length() == 0 || !StringsKt.endsWith(extractionResult.source, "ocr", false)) {
                return extractionResult;
            }
            String imageBlockMarkdown = KeywordExtractor.extractKeywords(content);
            return ExtractionResult.copy(extractionResult, imageBlockMarkdown, null, 0L, null, null, null, null, null, null, null, 32763);
        } catch (Throwable error) {
            // sneakyThrow never returns; writing throw in front lets the method end here without a
            // return value.
            throw sneakyThrow(error);
        }
    }

    /**
     * Samples frames at the times MediaUtils.buildSampleTimes picks from the duration, skips blank
     * and near-duplicate frames, and hands each kept frame to FrameTagCollector, which is built
     * with the text set, label and concept maps, embedding list and classifier flags created here.
     * Sampling stops after three kept frames, and the gathered text, labels and top concepts are
     * merged like a single image result. If no frame is kept, the last frame error is rethrown, or
     * a video_frame_skipped_no_usable_frame result is returned when there was none.
     */
    public final ExtractionResult extractVideo(File file) {
        try {
            // Insertion-ordered set: text added by several frames is kept once, in first-seen
            // order, when joined at the end.
            LinkedHashSet ocrTexts = new LinkedHashSet<>();
            LinkedHashMap labelsByText = new LinkedHashMap<>();
            LinkedHashMap conceptsByName = new LinkedHashMap<>();
            ArrayList embeddings = new ArrayList<>();
            Ref.BooleanRef classifierFailed = new Ref.BooleanRef();
            Ref.BooleanRef classifierEnabled = new Ref.BooleanRef();
            // Ref.BooleanRef is a mutable holder, so the collector can change these flags across
            // frames and the final result reads classifierFailed afterwards.
            classifierEnabled.element = true;
            FrameTagCollector frameCollector = new FrameTagCollector(this, ocrTexts, classifierEnabled, classifierFailed, labelsByText, conceptsByName, embeddings);
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            ArrayList fingerprints = new ArrayList<>(3);
            int usedFrames = 0;
            boolean stoppedEarly = false;
            try {
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                // A negative or unparsable duration counts as 0, and a missing size counts as 0.
                String extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Long parseLong = extractMetadata != null ? StringsKt.toLongOrNull(extractMetadata) : null;
                long durationMs = parseLong != null && parseLong >= 0L ? parseLong : 0L;

                String extractMetadata2 = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                Integer parseInt = extractMetadata2 != null ? StringsKt.toIntOrNull(extractMetadata2) : null;
                int videoWidth = parseInt != null ? parseInt : 0;

                String extractMetadata3 = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                Integer parseInt2 = extractMetadata3 != null ? StringsKt.toIntOrNull(extractMetadata3) : null;
                int videoHeight = parseInt2 != null ? parseInt2 : 0;

                Iterator iterator = ((Iterable) MediaUtils.buildSampleTimes(durationMs)).iterator();
                // Only the most recent frame error is kept; it is rethrown only when no frame was
                // used.
                Exception lastError = null;
                while (iterator.hasNext()) {
                    long timeUs = ((Number) iterator.next()).longValue();
                    checkCancelled();
                    Bitmap bitmap = null;
                    try {
                        bitmap = extractFrame(mediaMetadataRetriever, timeUs, videoWidth, videoHeight);
                    } catch (Exception e) {
                        lastError = e;
                    }
                    if (bitmap == null) {
                        continue;
                    }

                    boolean used;
                    try {
                        checkCancelled();
                        // Samples a 12x12 grid of pixels to spot blank and repeated frames
                        int[] fingerprint;
                        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                            fingerprint = new int[0];
                        } else {
                            try {
                                fingerprint = new int[144];
                                int index = 0;
                                // Grid cells are sampled at their centres. Example: in a
                                // 720-pixel-high frame row 0 reads y = 0.5 × 720 / 12 = 30 and row
                                // 11 reads y = 690; coerceIn keeps indices inside the bitmap.
                                for (int row = 0; row < 12; row++) {
                                    double rowCenter = row + 0.5;
                                    int y = RangesKt.coerceIn((int) (rowCenter * bitmap.getHeight() / 12.0), 0, bitmap.getHeight() - 1);
                                    for (int column = 0; column < 12; column++) {
                                        double columnCenter = column + 0.5;
                                        fingerprint[index] = bitmap.getPixel(RangesKt.coerceIn((int) (columnCenter * bitmap.getWidth() / 12.0), 0, bitmap.getWidth() - 1), y);
                                        index++;
                                    }
                                }
                            } catch (Exception ignored) {
                                // A failed sample gives null: the frame then counts as neither
                                // blank nor duplicate, is used, and is not stored for later
                                // comparisons.
                                fingerprint = null;
                            }
                        }

                        boolean blank;
                        if (fingerprint != null) {
                            Set set = MediaUtils.VIDEO_EXTENSIONS;
                            if (fingerprint.length != 0) {
                                int brightCount = 0;
                                long totalLuma = 0L;
                                for (int pixel : fingerprint) {
                                    // Integer luma from the ARGB pixel with weights 299, 587 and
                                    // 114 for red, green and blue, giving 0 to 255.
                                    int luma = ((pixel & 0xff) * 114 + ((pixel >>> 8 & 0xff) * 587 + (pixel >>> 16 & 0xff) * 299)) / 1000;
                                    totalLuma += luma;
                                    if (luma > 16) {
                                        brightCount++;
                                    }
                                }
                                double averageLuma = (double) totalLuma / fingerprint.length;
                                double brightFraction = (double) brightCount / fingerprint.length;
                                // Blank means dark on average with almost no bright samples: 2% of
                                // 144 is 2.88, so at most two samples may exceed luma 16. A
                                // zero-sized frame has an empty fingerprint and counts as blank.
                                blank = averageLuma <= 12.0 && brightFraction <= 0.02;
                            } else {
                                blank = true;
                            }
                        } else {
                            blank = false;
                        }

                        boolean duplicate = false;
                        if (fingerprint != null && !fingerprints.isEmpty()) {
                            for (Object previous : fingerprints) {
                                // Each new frame is compared with every frame kept so far, so a
                                // repeat of any earlier kept frame is skipped.
                                if (MediaUtils.isSimilarImage((int[]) previous, fingerprint)) {
                                    duplicate = true;
                                    break;
                                }
                            }
                        }

                        if (!blank && !duplicate) {
                            if (fingerprint != null) {
                                fingerprints.add(fingerprint);
                            }
                            // Only kept frames reach the collector, and usedFrames counts them.
                            frameCollector.invoke(bitmap);
                            usedFrames++;
                            used = true;
                        } else {
                            used = false;
                        }
                    } catch (Throwable error) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        throw error;
                    }
                    // Each frame is recycled right after use whether or not it was kept, so
                    // nothing the collector holds may refer to the bitmap after invoke returns.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // The loop ends once three frames, as many as fingerprints is sized for, have been used.
                    if (used && usedFrames >= 3) {
                        stoppedEarly = true;
                        break;
                    }
                }
                // A video whose frames all failed surfaces the last frame error instead of an
                // empty result.
                if (usedFrames == 0 && lastError != null) {
                    throw lastError;
                }
            } catch (Throwable error) {
                try {
                    // Release errors are swallowed here so the original exception is the one
                    // thrown.
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
                throw error;
            }
            if (stoppedEarly) {
                mediaMetadataRetriever.release();
            } else {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
            }

            // Reached when every decoded frame was blank or repeated, or when no sample time
            // produced a frame without an error.
            if (usedFrames == 0) {
                return new ExtractionResult("", "video_frame_skipped_no_usable_frame", null, null, null, false, 32764);
            }
            checkCancelled();
            String combinedText = sanitizeText(CollectionsKt.joinToString(ocrTexts, "\n", "", "", -1, "...", null));
            Collection values = conceptsByName.values();
            // Concepts gathered across frames are sorted with Mapper(3) and cut to the first 8
            // before merging.
            List take = CollectionsKt.take(CollectionsKt.sortedWith((Iterable) values, new Mapper(3)), 8);
            Collection labels = labelsByText.values();
            VisualSearchEvidence mergeDetections = TextScorer.mergeDetections(combinedText, labels, take);
            // The source is video_frames_ocr with more than one used frame and video_frame_ocr
            // with one; both end in "ocr", so extractFile may add keywords.
            return new ExtractionResult(combinedText, usedFrames > 1 ? "video_frames_ocr" : "video_frame_ocr", mergeDetections.semanticContent, mergeDetections.visualConcepts, embeddings, classifierFailed.element, 32672);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Pulls each text node out of an XML document, trimming it and following it with one space,
     * until the 1,000,000-character cap is reached. Element names and attributes are ignored,
     * empty input returns an empty string without building a parser, and parse errors propagate to
     * the caller.
     */
    public final String extractXmlText(byte[] bytes) throws IOException, XmlPullParserException {
        if (bytes.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
        try {
            // Turns off DOCTYPE declaration processing; a parser that does not support the feature
            // throws, and that is ignored.
            newPullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
        } catch (Exception ignored) {
        }

        // A null encoding lets the parser detect it from the XML declaration or byte order mark.
        newPullParser.setInput(new ByteArrayInputStream(bytes), null);
        // Event 1 is END_DOCUMENT and 4 is TEXT in XmlPullParser; the loop also ends once sb
        // reaches the cap.
        for (int eventType = newPullParser.getEventType(); eventType != 1 && sb.length() < 1000000; eventType = newPullParser.next()) {
            checkCancelled();
            if (eventType == 4) {
                String rawText = newPullParser.getText();
                String text;
                if (rawText != null) {
                    text = StringsKt.trim(rawText).toString();
                } else {
                    text = null;
                }

                if (text == null) {
                    text = "";
                }

                if (text.length() > 0) {
                    appendCapped(sb, text);
                    // The separator is added only below the cap, so the output never exceeds
                    // 1,000,000 characters.
                    if (sb.length() < 1000000) {
                        sb.append(' ');
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Runs the ML Kit labeler on an unrotated InputImage, waits for it, and returns up to 8 labels
     * ordered by Mapper(4) as AuxiliaryImageLabel text and confidence pairs. Tasks.await blocks
     * the calling thread, refuses to run on the main thread, and turns a failed task into an
     * exception, which extractFromBitmap replaces with an empty list.
     */
    public final ArrayList labelImage(Bitmap bitmap) {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        Task process = this.imageLabeler.process(image);
        Object labels = Tasks.await(process);

        Iterable topLabels = CollectionsKt.take(CollectionsKt.sortedWith((Iterable) labels, new Mapper(4)), 8);
        ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(topLabels, 10));
        for (ImageLabel imageLabel : (Iterable<ImageLabel>) topLabels) {
            arrayList.add(new AuxiliaryImageLabel(imageLabel.getText(), imageLabel.getConfidence()));
        }

        return arrayList;
    }

    /**
     * Reads up to limit bytes in chunks of at most 8 KiB, checking for cancellation before each
     * chunk, and returns the bytes with a flag that is true only when the stream held more. The
     * caller closes the stream.
     */
    public final Pair readBytes(InputStream inputStream, int limit) throws IOException {
        // Initial capacity is capped at 32 KiB so a large limit does not preallocate memory for
        // small inputs.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.min(limit, 32768));
        byte[] buffer = new byte[8192];
        boolean truncated = false;
        int total = 0;
        while (true) {
            checkCancelled();
            int chunk = Math.min(8192, limit - total);
            // At the limit one extra byte is probed. Example: with limit 2,097,152 a file of
            // exactly that size reads -1 here and is not truncated; one byte longer and the flag
            // is set, the extra byte being discarded.
            if (chunk <= 0) {
                // One more byte tells whether the stream went past the limit
                if (inputStream.read() != -1) {
                    truncated = true;
                }
                break;
            }
            // A short read is fine; the next pass asks for the remainder.
            int read = inputStream.read(buffer, 0, chunk);
            if (read < 0) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, read);
            total += read;
        }

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return new Pair(byteArray, Boolean.valueOf(truncated));
    }

    /**
     * Runs text recognition on an unrotated InputImage and blocks until it completes, returning
     * the full recognized text or an empty string when that is null. Failures propagate, so each
     * caller decides whether an OCR error is fatal.
     */
    public final String ocrText(Bitmap bitmap) {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        Task process = this.textRecognizer.process(image);

        String text = ((Text) Tasks.await(process)).getText();
        return text == null ? "" : text;
    }

    /**
     * Rethrows any Throwable unchanged, checked or not: the cast to T is erased at run time, so
     * nothing is wrapped and callers see the original exception type even though it is not
     * declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
