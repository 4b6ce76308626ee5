/*
 * Holds one of many unrelated roles in a single class, chosen by the final kind code each
 * constructor sets, with the shared payload, index and state fields meaning different things per
 * role. Roles include a growable key/value pair array that builds a CompactMap, a cursor over a
 * SparseArray, a timestamp seek scanner over fixed 188-byte packets, a length-prefixed compressed
 * header reader, builders for encoded event bytes, an RTSP request builder and sender with retry,
 * view content-sensitivity access, and an HTTP status line parser and printer. Each method assumes
 * the fields were filled by the constructor of its own role and casts them without checking kind.
 * Only encodeToBytes and toString branch on kind.
 */
package app.dispatch;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

import androidx.lifecycle.y_2;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.ah;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.dd;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.je;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.o2_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.encoding.ClientEvent;
import app.encoding.ContextInfo;
import app.encoding.DefaultEncoder;
import app.encoding.EncodableEvent;
import app.encoding.EncoderConfigurator;
import app.encoding.StreamEncoder;
import app.media.DispatchFunction;

import buffers.BufferedByteSource;
import buffers.Buffers;
import buffers.ByteSequence;
import buffers.ByteSource;
import buffers.Diagnostics;
import buffers.InflatingSource;

import channel.Endpoint;

import collect.CapacityPolicy;
import collect.Checks;
import collect.CompactMap;
import collect.DuplicateKeyRecord;
import collect.HeaderMultimap;
import collect.ImmutableLines;
import collect.KeyIterator;
import collect.KeySetView;

import config.ConfigBuilder;

import encoders.BaseEncoder;
import encoders.EncodingException;
import encoders.ObjectEncoder;

import errors.ParseFailure;

import eventformat.EventConfigBuilder;
import eventformat.EventConfigurator;
import eventformat.EventContextInfo;
import eventformat.EventFallbackEncoder;
import eventformat.EventRecord;
import eventformat.EventStreamEncoder;
import eventformat.RecordableEvent;

import events.EventBuilder;
import events.EventHolder;

import extractor.SeekInput;
import extractor.SeekResult;
import extractor.TimestampSeeker;

import headers.HeaderBuilder;

import http.HttpProtocol;

import logformat.LogConfigBuilder;
import logformat.LogConfigurator;
import logformat.LogContextInfo;
import logformat.LogEvent;
import logformat.LogFallbackEncoder;
import logformat.LogStreamEncoder;
import logformat.LoggableEvent;

import logging.Logger;

import mediacommon.CommonUtil;
import mediacommon.ParsableBuffer;
import mediacommon.TimestampConverter;

import rtsp.RtspClient;
import rtsp.RtspHeaders;
import rtsp.RtspMessages;
import rtsp.RtspRequest;

import runtime.DeliveryContext;

import scheduling.WorkScheduler;

import spdy.BlockInflater;
import spdy.HeaderField;
import spdy.LimitedSource;

import split.CharFilter;
import split.SplitIterator;

import store.SourceHandle;

import sync.GuardedSection;

import transport.UploadScheduler;

import values.EncodedValue;
import values.SizedBuffer;

/**
 * Implements several callback interfaces at once; each interface method is meaningful only on an
 * instance built for the role whose fields it casts.
 */
public final class TaggedRecord implements EncodableEvent, TimestampSeeker, LoggableEvent, GuardedSection, RecordableEvent
{
    // Selects which of the merged roles this instance plays.
    public final int kind;
    /**
     * Main role object: a pair array, SparseArray, Activity, event builder, RTSP request,
     * converter, scheduler or inflating source, depending on kind.
     */
    public Object payload;
    /**
     * Role-specific integer: pair count, SparseArray cursor, view id, request sequence counter,
     * compressed-byte budget, status code or a value passed on to helpers.
     */
    public int index;
    /**
     * Secondary role object, such as a buffer, client, duplicate-key record, options or status
     * message; null where the constructor leaves it unset.
     */
    public Object state;


    /**
     * Builds the header-block reader chain: the source, then a LimitedSource tied to this record,
     * buffered, inflated through a BlockInflater, and buffered again. payload keeps the
     * InflatingSource so readHeaders can refill it, and state keeps the outer buffer it reads
     * from.
     */
    public TaggedRecord(final ByteSource source) {
        super();
        this.kind = 6;
        final LimitedSource limited = new LimitedSource(this, source, 0);
        final BlockInflater inflater = new BlockInflater();
        final InflatingSource inflating = new InflatingSource(Buffers.buffer(limited), inflater);
        this.payload = inflating;
        this.state = Buffers.buffer(inflating);
    }

    /**
     * Generic constructor that stores all four fields as given; parseStatusLine uses it with kind
     * 8, the protocol as payload, the status code as index and the message as state.
     */
    public TaggedRecord(final Object payload, final int index, final Serializable state, final int kind) {
        super();
        this.kind = kind;
        this.payload = payload;
        this.index = index;
        this.state = state;
    }

    /**
     * Pair-array builder with room for four pairs (eight slots) and no entries; state stays null,
     * meaning no duplicate key has been recorded.
     */
    public TaggedRecord() {
        super();
        this.kind = 7;
        this.payload = new Object[8];
        this.index = 0;
    }

    /**
     * index starts at -1 so valueAtOrBelow knows the cursor has not been placed yet; the dispatch
     * function is kept in state.
     */
    public TaggedRecord(final DispatchFunction dispatchFunction) {
        super();
        this.kind = 0;
        this.payload = new SparseArray();
        this.state = dispatchFunction;
        this.index = -1;
    }

    /**
     * Splitter role for tokenize: state holds the strategy, payload holds CharFilter.NONE, and
     * index starts at Integer.MAX_VALUE.
     */
    public TaggedRecord(final y_2 splitStrategy) {
        super();
        this.kind = 1;
        this.state = splitStrategy;
        this.payload = CharFilter.NONE;
        this.index = Integer.MAX_VALUE;
    }

    /**
     * Pair-array builder presized for capacity pairs; each pair takes two slots, so capacity 5
     * gives a ten-slot array.
     */
    public TaggedRecord(final int capacity) {
        super();
        this.kind = 2;
        this.payload = new Object[capacity * 2];
        this.index = 0;
    }

    /**
     * The three EventBuilder constructors differ only by the type of their marker parameter, which
     * selects kind 10, 12 or 14 and the configurator that gets initialized. Each gets its own
     * fresh options object in state.
     */
    public TaggedRecord(final EventBuilder builder, final int index) {
        super();
        this.kind = 10;
        this.state = new ah();
        this.payload = builder;
        EncoderConfigurator.initDefault();
        this.index = index;
    }

    public TaggedRecord(final EventBuilder builder, final int index, final byte marker) {
        super();
        this.kind = 12;
        this.state = new ah();
        this.payload = builder;
        LogConfigurator.initDefault();
        this.index = index;
    }

    public TaggedRecord(final EventBuilder builder, final int index, final char marker) {
        super();
        this.kind = 14;
        this.state = new ah();
        this.payload = builder;
        EventConfigurator.initDefault();
        this.index = index;
    }

    /**
     * Keeps RTSP headers as payload and the text as state, next to an integer index.
     */
    public TaggedRecord(final int index, final RtspHeaders headers, final String text) {
        super();
        this.kind = 16;
        this.index = index;
        this.payload = headers;
        this.state = text;
    }

    /**
     * Pairs a source handle with an EventHolder whose buffer is a SizedBuffer created with 24;
     * index starts at 1.
     */
    public TaggedRecord(final SourceHandle handle) {
        super();
        this.kind = 9;
        final EventHolder holder = new EventHolder(0);
        holder.buffer = new SizedBuffer(24);
        this.state = holder;
        this.payload = handle;
        this.index = 1;
    }

    /**
     * RTSP request role; index starts at 0 and supplies the next sequence value, and payload later
     * holds the last request sent.
     */
    public TaggedRecord(final RtspClient client) {
        super();
        this.kind = 15;
        this.state = client;
    }
    
    /**
     * Links the header builder back to this record through builder.owner, so each refers to the
     * other.
     */
    public TaggedRecord(final int index, final Endpoint endpoint, final HeaderBuilder builder) {
        super();
        this.kind = 3;
        this.payload = endpoint;
        this.index = index;
        this.state = builder;
        builder.owner = this;
    }
    
    /**
     * Seek role: the ParsableBuffer in state is reused by findSeekPosition for each scan and
     * emptied by flush.
     */
    public TaggedRecord(final int index, final TimestampConverter converter) {
        super();
        this.kind = 11;
        this.index = index;
        this.payload = converter;
        this.state = new ParsableBuffer();
    }

    /**
     * Stores what dispatchEvent needs: the scheduler, the delivery context and the attempt number
     * that dispatchEvent increments.
     */
    public TaggedRecord(final UploadScheduler scheduler, final DeliveryContext context, final int index) {
        super();
        this.kind = 13;
        this.payload = scheduler;
        this.state = context;
        this.index = index;
    }

    /**
     * Points the seek buffer at the shared empty array, so the bytes of the last scan are no
     * longer referenced by it.
     */
    @Override
    public void flush() {
        final ParsableBuffer buffer = (ParsableBuffer)this.state;
        final byte[] empty = CommonUtil.EMPTY_BYTE_ARRAY;
        buffer.wrap(empty, empty.length);
    }

    /**
     * Returns a CompactMap over the first index pairs. With strict set, a DuplicateKeyRecord in
     * state throws both before creation and after it, the second check catching a record left
     * while create worked with this builder; without strict the map is returned regardless.
     */
    public CompactMap build(final boolean strict) {
        if (strict) {
            if (this.state != null) {
                throw ((DuplicateKeyRecord)this.state).toException();
            }
        }
        final CompactMap map = CompactMap.create(this.index, (Object[])this.payload, this);
        if (strict) {
            if (this.state != null) {
                throw ((DuplicateKeyRecord)this.state).toException();
            }
        }
        return map;
    }

    /**
     * Finds the value whose key is the greatest at or below key, moving a cursor kept in index
     * instead of searching from scratch, so nearby successive lookups take few steps. Example:
     * keys 0, 10, 20 with cursor 0 and key 15 step forward to 10, stop before 20, and return the
     * value stored at 10. A key below the first key returns the first value.
     */
    public Object valueAtOrBelow(final int key) {
        final SparseArray entries = (SparseArray)this.payload;
        if (this.index == -1) {
            this.index = 0;
        }
        // Steps back first so a key smaller than the previous lookup still lands correctly; the
        // forward loop then advances while the next key is not greater.
        while (this.index > 0 && key < entries.keyAt(this.index)) {
            --this.index;
        }
        while (this.index < entries.size() - 1 && key >= entries.keyAt(this.index + 1)) {
            ++this.index;
        }
        return entries.valueAt(this.index);
    }

    /**
     * Before API 35 this reports 2, the value of View.CONTENT_SENSITIVITY_NOT_SENSITIVE; index is
     * the view id looked up in the Activity held in payload.
     */
    public int getContentSensitivity() {
        final int viewId = this.index;
        if (Build.VERSION.SDK_INT < 35) {
            return 2;
        }
        final View viewById = ((Activity)this.payload).findViewById(viewId);
        if (viewById != null) {
            return viewById.getContentSensitivity();
        }
        // A missing view is logged and reported as 0, the auto setting.
        Diagnostics.logError("FlutterView with ID " + viewId + "not found");
        return 0;
    }

    /**
     * Grows the pair array once for all new entries before appending, so appendPair does not
     * resize repeatedly; with 3 pairs stored and 2 incoming, 10 slots are required.
     */
    public void putAllPairs(final Set set) {
        if (set != null) {
            final int count = this.index;
            final int needed = (set.size() + count) * 2;
            final Object[] entries = (Object[])this.payload;
            if (needed > entries.length) {
                this.payload = Arrays.copyOf(entries, CapacityPolicy.expandedCapacity(entries.length, needed));
            }
        }
        // Each element must be a Map.Entry; appendPair applies its null check to every key and
        // value.
        for (final Object item : set) {
            final Map.Entry entry = (Map.Entry)item;
            this.appendPair(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each branch fills the builder's details from the options in state, wraps the builder in an
     * event, gathers the encoders registered by the role's configurator into copied maps, and
     * writes the event into an in-memory stream with the encoder registered for its class. The
     * default branch serves kind 14 and any kind not listed.
     */
    public byte[] encodeToBytes() {
        switch (this.kind) {
            default: {
                final EventConfigurator configurator = EventConfigurator.INSTANCE;
                final EventBuilder builder = (EventBuilder)this.payload;
                ((ah)this.state).h = false;
                final ah options = (ah)this.state;
                options.f = Boolean.FALSE;
                builder.details = new EventContextInfo(options);
                EventConfigurator.initDefault();
                final EventRecord record = new EventRecord(builder);
                final EventConfigBuilder config = new EventConfigBuilder();
                config.encoders = new HashMap();
                config.valueEncoders = new HashMap();
                config.fallbackEncoder = EventConfigBuilder.DEFAULT_FALLBACK;
                configurator.configure(config);
                final HashMap encoders = new HashMap((HashMap)config.encoders);
                final HashMap valueEncoders = new HashMap((HashMap)config.valueEncoders);
                final EventFallbackEncoder fallback = (EventFallbackEncoder)config.fallbackEncoder;
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    final EventStreamEncoder writer = new EventStreamEncoder(stream, encoders, valueEncoders, fallback);
                    // The lookup is keyed by the event's class; an absent entry ends encoding with
                    // an EncodingException naming that class.
                    final BaseEncoder encoder = (ObjectEncoder)encoders.get(EventRecord.class);
                    if (encoder == null) {
                        throw new EncodingException("No encoder for ".concat(String.valueOf(EventRecord.class)));
                    }
                    encoder.encode(record, writer);
                }
                catch (IOException ignored) {
                    // whatever was written before the failure is still returned
                }
                return stream.toByteArray();
            }
            // Kind 10 starts from ConfigBuilder(22) instead of filling empty maps and a default
            // fallback as the other two branches do.
            case 10: {
                final EncoderConfigurator configurator = EncoderConfigurator.MODE_ONE;
                final EventBuilder builder = (EventBuilder)this.payload;
                ((ah)this.state).h = false;
                final ah options = (ah)this.state;
                options.f = Boolean.FALSE;
                builder.details = new ContextInfo(options);
                EncoderConfigurator.initDefault();
                final ClientEvent event = new ClientEvent(builder);
                final ConfigBuilder config = new ConfigBuilder(22);
                configurator.configure(config);
                final HashMap encoders = new HashMap((HashMap)config.encoders);
                final HashMap valueEncoders = new HashMap((HashMap)config.valueEncoders);
                final DefaultEncoder fallback = (DefaultEncoder)config.fallbackEncoder;
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    final StreamEncoder writer = new StreamEncoder(stream, encoders, valueEncoders, fallback);
                    final BaseEncoder encoder = (ObjectEncoder)encoders.get(ClientEvent.class);
                    if (encoder == null) {
                        throw new EncodingException("No encoder for ".concat(String.valueOf(ClientEvent.class)));
                    }
                    encoder.encode(event, writer);
                }
                catch (IOException ignored) {
                    // whatever was written before the failure is still returned
                }
                return stream.toByteArray();
            }
            // Kind 12 follows the same steps as the default branch with the log-format types.
            case 12: {
                final LogConfigurator configurator = LogConfigurator.INSTANCE;
                final EventBuilder builder = (EventBuilder)this.payload;
                ((ah)this.state).h = false;
                final ah options = (ah)this.state;
                options.f = Boolean.FALSE;
                builder.details = new LogContextInfo(options);
                LogConfigurator.initDefault();
                final LogEvent event = new LogEvent(builder);
                final LogConfigBuilder config = new LogConfigBuilder();
                config.encoders = new HashMap();
                config.valueEncoders = new HashMap();
                config.fallbackEncoder = LogConfigBuilder.DEFAULT_FALLBACK;
                configurator.configure(config);
                final HashMap encoders = new HashMap((HashMap)config.encoders);
                final HashMap valueEncoders = new HashMap((HashMap)config.valueEncoders);
                final LogFallbackEncoder fallback = (LogFallbackEncoder)config.fallbackEncoder;
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    final LogStreamEncoder writer = new LogStreamEncoder(stream, encoders, valueEncoders, fallback);
                    final BaseEncoder encoder = (ObjectEncoder)encoders.get(LogEvent.class);
                    if (encoder == null) {
                        throw new EncodingException("No encoder for ".concat(String.valueOf(LogEvent.class)));
                    }
                    encoder.encode(event, writer);
                }
                catch (IOException ignored) {
                    // whatever was written before the failure is still returned
                }
                return stream.toByteArray();
            }
        }
    }

    /**
     * Peeks ahead from the input's current position, without consuming, at most 112800 bytes (600
     * packets of 188) and scans the packets for timestamps, converting each through the
     * TimestampConverter in payload.
     */
    @Override
    public SeekResult findSeekPosition(final SeekInput input, final long targetTime) {
        final long position = input.getPosition();
        final int bytesToSearch = (int)Math.min(112800L, input.getLength() - position);
        final ParsableBuffer buffer = (ParsableBuffer)this.state;
        buffer.resize(bytesToSearch);
        input.peekFully(buffer.data, 0, bytesToSearch);
        final int limit = buffer.limit;
        long lastPacketEnd = -1L;
        long lastPcrPosition = -1L;
        long lastPcrTime = -9223372036854775807L;
        // Each pass handles one 188-byte packet starting at the next byte equal to 71; a missing
        // or truncated packet ends the scan.
        while (buffer.bytesLeft() >= 188) {
            final byte[] data = buffer.data;
            int start;
            // skip to the next sync byte
            for (start = buffer.position; start < limit && data[start] != 71; ++start) {}
            final int packetEnd = start + 188;
            if (packetEnd > limit) {
                break;
            }
            // index is passed through to je.a; the value -9223372036854775807 marks a packet that
            // yields no timestamp and is also the unset value of lastPcrTime.
            final long pcr = je.a(buffer, start, this.index);
            if (pcr != -9223372036854775807L) {
                final long pcrTime = ((TimestampConverter)this.payload).convert(pcr);
                // The first time beyond the target returns that time with the start position and
                // code -1; a later one returns the offset of the previous timestamped packet with
                // code 0.
                if (pcrTime > targetTime) {
                    if (lastPcrTime == -9223372036854775807L) {
                        return new SeekResult(pcrTime, position, -1);
                    }
                    return new SeekResult(-9223372036854775807L, position + lastPcrPosition, 0);
                }
                lastPcrTime = pcrTime;
                // A time within 100000 of the target is close enough: with target 500000, a packet
                // at 450000 returns its own offset.
                if (100000L + lastPcrTime > targetTime) {
                    return new SeekResult(-9223372036854775807L, position + start, 0);
                }
                lastPcrPosition = start;
            }
            buffer.setPosition(packetEnd);
            lastPacketEnd = packetEnd;
        }
        // Times were found but all were too early: reports the last one with the offset just past
        // the last packet scanned and code -2.
        if (lastPcrTime != -9223372036854775807L) {
            return new SeekResult(lastPcrTime, position + lastPacketEnd, -2);
        }
        return SeekResult.NOT_FOUND;
    }

    /**
     * Appends a key/value pair at slots 2*index and 2*index+1, first growing the array through
     * CapacityPolicy when (index+1)*2 exceeds its length. With index 2, the pair lands in slots 4
     * and 5 and index becomes 3.
     */
    public void appendPair(final Object o, final Object o2) {
        final int order = (this.index + 1) * 2;
        final Object[] current = (Object[])this.payload;
        if (order > current.length) {
            this.payload = Arrays.copyOf(current, CapacityPolicy.expandedCapacity(current.length, order));
        }
        // Runs after any growth but before the write, so a rejected pair leaves the count and
        // stored entries unchanged.
        Checks.checkEntryNotNull(o, o2);
        final Object[] payload = (Object[])this.payload;
        final int count = this.index;
        final int n = count * 2;
        payload[n] = o;
        payload[n + 1] = o2;
        this.index = count + 1;
    }

    /**
     * Same slot layout as appendPair, but the new capacity comes from dd.a and the pair is stored
     * as given.
     */
    public void appendEntry(final String key, final EncodedValue value) {
        final int needed = this.index + 1;
        final Object[] current = (Object[])this.payload;
        final int length = current.length;
        final int size = needed + needed;
        if (size > length) {
            this.payload = Arrays.copyOf(current, dd.a(length, size));
        }
        final Object[] entries = (Object[])this.payload;
        final int count = this.index;
        final int offset = count + count;
        entries[offset] = key;
        entries[offset + 1] = value;
        this.index = count + 1;
    }

    /**
     * Schedules the delivery context with the next attempt number, index+1, and false as the last
     * argument; always returns null.
     */
    @Override
    public Object dispatchEvent() {
        ((WorkScheduler)((UploadScheduler)this.payload).workScheduler).schedule((DeliveryContext)this.state, this.index + 1, false);
        return null;
    }

    /**
     * Consumes the next sequence number from index, post-incremented, so each built request gets a
     * distinct value. With an authenticator, adds an Authorization header computed from the
     * credentials, URI and method; a ParseFailure is reported to the client wrapped in
     * CancelledException and the request is still built without that header. Headers from map
     * follow, and the body is empty.
     */
    public RtspRequest buildRequest(final int method, final String sessionId, final Map map, final Uri uri) {
        final HeaderBuilder builder = new HeaderBuilder(((RtspClient)this.state).userAgent, this.index++, sessionId);
        if (((RtspClient)this.state).authenticator != null) {
            ((RtspClient)this.state).credentials.getClass();
            try {
                builder.add("Authorization", ((RtspClient)this.state).authenticator.headerValue(((RtspClient)this.state).credentials, uri, method));
            }
            catch (ParseFailure failure) {
                RtspClient.reportError(((RtspClient)this.state), new CancelledException(failure));
            }
        }
        for (final Object item : map.entrySet()) {
            final Map.Entry entry = (Map.Entry)item;
            builder.add((String)entry.getKey(), (String)entry.getValue());
        }
        return new RtspRequest(uri, method, new RtspHeaders(builder), "");
    }

    /**
     * Reads one compressed header block: length is added to the compressed-byte budget kept in
     * index, then a pair count and length-prefixed name and value byte strings are read from the
     * buffered source in state.
     */
    public ArrayList readHeaders(final int length) throws IOException {
        index += length;
        final BufferedByteSource source = (BufferedByteSource)this.state;
        final int pairCount = source.readInt();
        // Counts outside 0 to 1024 are rejected through Diagnostics.fail with a null result.
        if (pairCount < 0) {
            Diagnostics.fail("numberOfPairs < 0: " + pairCount);
            return null;
        }
        if (pairCount > 1024) {
            Diagnostics.fail("numberOfPairs > 1024: " + pairCount);
            return null;
        }
        final ArrayList<HeaderField> headers = new ArrayList<HeaderField>(pairCount);
        for (int i = 0; i < pairCount; ++i) {
            // Names are lowercased as ASCII while values are kept as read; an empty name fails the
            // whole block.
            final ByteSequence name = source.readBytes(source.readInt()).toAsciiLowercase();
            final ByteSequence value = source.readBytes(source.readInt());
            if (name.data.length == 0) {
                Diagnostics.fail("name.size == 0");
                return null;
            }
            headers.add(new HeaderField(name, value));
        }
        // Budget left after the pairs means compressed input was not fully drained; refilling the
        // inflater must bring index to zero or the block is rejected with an IOException.
        if (index > 0) {
            ((InflatingSource)payload).refill();
            if (index != 0) {
                throw new IOException("compressedLimit > 0: " + index);
            }
        }
        return headers;
    }

    /**
     * Only touches the view when the value differs, invalidating it so the change is redrawn;
     * below API 35 it logs a warning and changes nothing.
     */
    public void setContentSensitivity(final int sensitivity) {
        final int viewId = this.index;
        if (Build.VERSION.SDK_INT >= 35) {
            final View viewById = ((Activity)this.payload).findViewById(viewId);
            if (viewById != null) {
                if (viewById.getContentSensitivity() != sensitivity) {
                    viewById.setContentSensitivity(sensitivity);
                    viewById.invalidate();
                }
            }
            else {
                Diagnostics.logError("FlutterView with ID " + viewId + "not found");
            }
        }
        else {
            Logger.warn("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
        }
    }

    /**
     * Rejects a null input through getClass, then hands the strategy and this record to a
     * SplitIterator and collects every piece into a read-only list.
     */
    public List tokenize(final CharSequence charSequence) {
        charSequence.getClass();
        final SplitIterator iterator = new SplitIterator(((y_2)this.state), this, charSequence);
        final ArrayList<Object> list = new ArrayList<Object>();
        while (iterator.hasNext()) {
            list.add((String)iterator.next());
        }
        return Collections.unmodifiableList((List<?>)list);
    }

    /**
     * Resends the last request stored in payload: copies each header except CSeq, User-Agent,
     * Session and Authorization, which buildRequest produces anew, keeps only the last value of
     * repeated headers, and builds with the client's current session id.
     */
    public void retryRequest() {
        final HeaderMultimap headers = ((RtspRequest)this.payload).headers.entries;
        final HashMap hashMap = new HashMap();
        final KeyIterator iterator = (KeyIterator)((KeySetView)headers.map.keySet()).keyIterator();
        while (iterator.hasNext()) {
            final String s = (String)iterator.next();
            if (!s.equals("CSeq") && !s.equals("User-Agent") && !s.equals("Session") && !s.equals("Authorization")) {
                hashMap.put(s, (String)Checks.lastElement(headers.get(s)));
            }
        }
        this.handleResponse(this.buildRequest(((RtspRequest)this.payload).method, ((RtspClient)this.state).sessionId, hashMap, ((RtspRequest)this.payload).uri));
    }

    /**
     * Registers the request under its CSeq in the client's pending map, passing o2_2.o whether
     * that number is already present, then serializes and sends it and stores it in payload for
     * retryRequest. A missing CSeq header throws NullPointerException at getClass, and a
     * non-numeric one throws NumberFormatException.
     */
    public void handleResponse(final RtspRequest request) {
        final String str = request.headers.get("CSeq");
        str.getClass();
        final int cseq = Integer.parseInt(str);
        final RtspClient client = (RtspClient)this.state;
        final SparseArray pending = client.pendingRequests;
        o2_2.o(!(pending.get(cseq) != null));
        pending.append(cseq, request);
        final ImmutableLines lines = RtspMessages.serialize(request);
        client.sender.send(lines);
        this.payload = request;
    }

    /**
     * Kind 8 prints the status line: protocol HTTP_1_1, index 200 and message OK give HTTP/1.1 200
     * OK; any protocol other than HTTP_1_0 prints as HTTP/1.1.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            default: {
                return super.toString();
            }
            case 8: {
                final String statusMessage = (String)this.state;
                String str;
                if (this.payload == HttpProtocol.HTTP_1_0) {
                    str = "HTTP/1.0";
                }
                else {
                    str = "HTTP/1.1";
                }
                return str + ' ' + this.index + ' ' + statusMessage;
            }
        }
    }

    /**
     * Accepts HTTP/1.0, HTTP/1.1 and ICY status lines, mapping ICY to HTTP_1_0. The code is the
     * three characters after the prefix, and a message, if any, must follow one space. Example:
     * HTTP/1.1 404 Not Found gives HTTP_1_1, 404 and Not Found; ICY 200 gives HTTP_1_0, 200 and an
     * empty message.
     */
    public static TaggedRecord parseStatusLine(final String s) throws ProtocolException {
        int codeStart;
        HttpProtocol protocol;
        String message;
        if (s.startsWith("HTTP/1.")) {
            if (s.length() < 9 || s.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: " + s);
            }
            // The digit at position 7 is the minor version; position 8 was already required to be
            // a space.
            final int minorVersion = s.charAt(7) - '0';
            codeStart = 9;
            if (minorVersion == 0) {
                protocol = HttpProtocol.HTTP_1_0;
            }
            else {
                if (minorVersion != 1) {
                    throw new ProtocolException("Unexpected status line: " + s);
                }
                protocol = HttpProtocol.HTTP_1_1;
            }
        }
        else {
            if (!s.startsWith("ICY ")) {
                throw new ProtocolException("Unexpected status line: " + s);
            }
            protocol = HttpProtocol.HTTP_1_0;
            codeStart = 4;
        }
        final int codeLength = 3;
        if (s.length() < codeStart + codeLength) {
            throw new ProtocolException("Unexpected status line: " + s);
        }
        int code;
        try {
            code = Integer.parseInt(s.substring(codeStart, codeStart + codeLength));
        }
        catch (NumberFormatException ex) {
            throw new ProtocolException("Unexpected status line: " + s);
        }
        if (s.length() > codeStart + codeLength) {
            if (s.charAt(codeStart + codeLength) != ' ') {
                throw new ProtocolException("Unexpected status line: " + s);
            }
            // The message begins after the three digits and their separating space, hence
            // codeStart + 4.
            message = s.substring(codeStart + 4);
        }
        else {
            message = "";
        }
        // The result is a kind 8 record that toString turns back into a status line.
        return new TaggedRecord(protocol, code, message, 8);
    }


}
