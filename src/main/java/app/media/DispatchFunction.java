/*
 * Packs many small functions into one class: the kind field, fixed at construction, selects what
 * apply and createExtractors do, while accept and isMatch ignore it. apply serves as a mapping
 * function over lists, for example streams to their primary track type or track groups to their
 * ids, and case 7 builds a nested kind-9 instance for that. The static helpers each build a
 * message and throw; three of them raise exception types without declaring them by passing through
 * rethrow.
 */
package app.media;

import app.dispatch.MediaPeriod;
import app.dispatch.QueueEntry;
import app.dispatch.TrackGroupArray;

import chunk.ChunkSampleStream;

import com.google.android.gms.internal.mlkit_vision_face_bundled.zzve;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.lm;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.mm;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.pc;
import com.google.firebase.components.DependencyException;

import consumers.ValueConsumer;

import extraction.Extractor;
import extraction.ExtractorsFactory;

import extractors.ExtractorConfig;
import extractors.ExtractorResult;
import extractors.StreamExtractor;

import format.FrameGrabber;
import format.KeyValue;

import id3.FramePredicate;

import immutable.FixedList;
import immutable.ListTransforms;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractList;
import java.util.NoSuchElementException;

import mapping.ValueMapper;

import parsers.DefaultExtractor;

import parsing.MetadataEntry;
import parsing.ParserFactory;

public final class DispatchFunction implements ValueConsumer, ValueMapper, FramePredicate, ExtractorsFactory {
    /**
     * Unlisted values fall to the default branch of both apply and createExtractors.
     */
    public final int kind;

    /**
     * The config argument is ignored; kind 23 makes apply return its argument cast to
     * ExtractorResult.
     */
    public DispatchFunction(ExtractorConfig config) {
        kind = 23;
    }

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    // Matches the frame ids "COMM" and "MLLT" (the last character is ignored when code is 2).
    @Override
    public boolean isMatch(int code, int first, int second, int third, int fourth) {
        return (first == 67 && second == 79 && third == 77 && (fourth == 77 || code == 2)) || (first == 77 && second == 76 && third == 76 && (fourth == 84 || code == 2));
    }

    @Override
    public void accept(Object o) {
        QueueEntry entry = (QueueEntry) o;
        // getClass is called only for its null check: a null item throws NullPointerException,
        // otherwise nothing happens.
        entry.item.getClass();
    }

    @Override
    public Extractor[] createExtractors() {
        // Kind 25 yields a StreamExtractor built with the default parser factory and 16; every
        // other kind, including 23, yields a DefaultExtractor.
        switch(kind) {
            case 25:
                return new Extractor[] {new StreamExtractor(ParserFactory.DEFAULT, 16)};

            default:
                return new Extractor[] {new DefaultExtractor()};
        }
    }

    @Override
    public Object apply(Object o) {
        switch(kind) {
            case 0:
                // Wraps the stream's primary track type in a one-element list; MediaPeriodImpl
                // maps its sample streams this way for its composite loader.
                return FixedList.of(((ChunkSampleStream) o).primaryTrackType);

            case 6:
                Extractor task = (Extractor) o;
                Class type = task.getClass();
                return type.getSimpleName();

            case 7:
                MediaPeriod wrapper = (MediaPeriod) o;
                TrackGroupArray group = wrapper.getTrackGroups();
                // Maps each group to its id through a kind-9 instance, then hands the mapped view
                // to FixedList.copyOf.
                AbstractList array = ListTransforms.transform(group.groups, new DispatchFunction(9));

                return FixedList.copyOf(array);

            case 9:
                FrameGrabber format = (FrameGrabber) o;
                return format.id;

            case 21:
                MetadataEntry data = (MetadataEntry) o;
                return data.key;
            case 22:
                MetadataEntry metadata = (MetadataEntry) o;
                return metadata.value;

            // Kinds 23 and 24 return the argument unchanged; the cast only fails fast with
            // ClassCastException when it is not an ExtractorResult.
            case 23:
                return (ExtractorResult) o;

            case 24:
                ExtractorResult work = (ExtractorResult) o;
                return work;

            default:
                // Every kind not listed, such as 1 or 8, formats a KeyValue: key title and value x
                // give "title: x".
                KeyValue entry = (KeyValue)o;
                return entry.key + ": " + entry.value;
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The cast to T is unchecked and erased, so a checked exception passes through callers
        // that declare none; this method never returns normally.
        throw (T) e;
    }

    public static void throwCheckedError() throws lm {
        throw new lm();
    }

    public static void throwIndexError(int value, int index) {
        // value is printed as a character, so 97 appears as a rather than as a number.
        throw new ArrayIndexOutOfBoundsException("Failed writing " + ((char) value) + " at index " + index);
    }

    public static void throwSubfieldNull(int index, Object value) {
        throw new IllegalStateException("Source subfield " + index + " is present but null: " + value.toString());
    }

    public static void throwIllegalArgument(Object value) {
        throw new IllegalArgumentException(value.toString());
    }

    public static void throwIllegalState(Object value, String message) {
        // The message puts message first and value second, although value is the first parameter;
        // the other value-and-prefix helpers swap the same way.
        throw new IllegalStateException(new StringBuilder(message).append(value).toString());
    }

    public static void throwBundledError(String message) {
        try {
            // Thrown and caught at once only to route it through rethrow; the throw before rethrow
            // marks the statement as ending the method, since rethrow never returns.
            throw new zzve(message);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void throwIndexOutOfBounds(String prefix, int index, Object value, int size) {
        // Parts are joined with no separators, so the caller supplies them: prefix "i=", index 5,
        // value " n=", size 3 give "i=5 n=3".
        throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(index).append(value).append(size).toString());
    }

    public static void throwIllegalArgumentDetailed(String prefix, int index, Object value, long number) {
        // Same unseparated joining, with a long number at the end.
        throw new IllegalArgumentException(new StringBuilder(prefix).append(index).append(value).append(number).toString());
    }

    public static void throwDependencyError(String prefix, Object value1, Object value2) {
        throw new DependencyException(new StringBuilder(prefix).append(value1).append(value2).toString());
    }

    public static void throwRuntime(String message, Throwable t) {
        throw new RuntimeException(message, t);
    }

    public static void throwNoSuchElement() {
        throw new NoSuchElementException();
    }

    public static void throwIllegalStateMessage(Object value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwMlError(String message) {
        try {
            // Same catch-and-rethrow pattern as throwBundledError.
            throw new mm(message);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void throwIoError(Object value, String prefix) throws IOException {
        throw new IOException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwPcError(String message) {
        try {
            throw new pc(message);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void throwStateError(Object value, String prefix) {
        // The second toString is called on a String and yields the same text.
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString().toString());
    }

    public static void throwFileNotFound(Object value, String prefix) throws FileNotFoundException {
        throw new FileNotFoundException(new StringBuilder(prefix).append(value).toString());
    }
}
