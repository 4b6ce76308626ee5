/*
 * Serves one period of a chunked stream described by a manifest. The constructor turns each
 * manifest stream element into a track group, rebuilding every format with the DRM crypto type
 * and, when the codec creator's flag is set and its factory supports the format, rewriting it as a
 * cue format. selectTracks keeps or builds one ChunkSampleStream per selected track, each fed by a
 * StreamChunkSource and a fresh data source, then rebuilds a composite loader over them. Discard
 * and seek calls fan out to those streams, loading queries go to the composite loader, and prepare
 * must run before loading callbacks because it stores the callback.
 */
package app.media;

import app.dispatch.CompositeLoader;
import app.dispatch.ContinueLoadingCallback;
import app.dispatch.MediaInfo;
import app.dispatch.MediaPeriod;
import app.dispatch.PreviewManager;
import app.dispatch.SampleStream;
import app.dispatch.SequenceableLoader;
import app.dispatch.TrackGroupArray;

import chunk.ChunkSampleStream;

import datasource.DataSource;
import datasource.DataSourceFactory;

import drm.DrmManager;

import events.EventHandler;

import factories.SharedFactory;

import format.FrameGrabber;
import format.Listener;
import format.ListenerAdapter;
import format.MimeUtil;

import immutable.ArrayFixedList;
import immutable.FixedList;
import immutable.FixedListIterator;
import immutable.ListTransforms;

import java.util.AbstractList;
import java.util.ArrayList;

import manifest.Manifest;

import playback.LoadingInfo;
import playback.SeekParameters;

import selection.TrackSelection;

import upstream.ErrorThrower;
import upstream.TransferListener;

// Implements MediaPeriod.
public final class MediaPeriodImpl implements MediaPeriod, ContinueLoadingCallback {
    public final MediaInfo allocator;
    public Manifest manifest;
    public final SharedFactory extractorFactory;
    public final MediaInfo eventDispatcher;
    public final SharedFactory playerIdProvider;
    public PreviewManager callback;
    public final TransferListener transferListener;
    public final ErrorThrower loadErrorHandler;
    public final DrmManager drmSessionManager;
    public final TrackGroupArray trackGroupArray;
    public CompositeLoader compositeSequenceableLoader;
    /**
     * Used only for its fields: state must be a DataSourceFactory and queue a SharedFactory, while
     * shouldWrapCodec enables cue conversion and is passed to each chunk source.
     */
    public final CodecCreator config;
    /**
     * Empty until selectTracks runs, so discardBuffer, seekToUs and getAdjustedSeekPositionUs do
     * nothing before then.
     */
    public ChunkSampleStream[] sampleStreams;
    public final EventHandler eventListener;

    public MediaPeriodImpl(Manifest manifest, CodecCreator config, TransferListener transferListener, SharedFactory playerIdProvider, DrmManager drmSessionManager, MediaInfo allocator, SharedFactory extractorFactory, MediaInfo eventDispatcher, ErrorThrower loadErrorHandler, EventHandler eventListener) {
        this.manifest = manifest;
        this.config = config;
        this.transferListener = transferListener;
        this.loadErrorHandler = loadErrorHandler;
        this.drmSessionManager = drmSessionManager;
        this.allocator = allocator;
        this.extractorFactory = extractorFactory;
        this.eventDispatcher = eventDispatcher;
        this.eventListener = eventListener;
        this.playerIdProvider = playerIdProvider;

        FrameGrabber[] trackGroupArr = new FrameGrabber[manifest.streamElements.length];
        ListenerAdapter format;
        for (int i = 0; i < manifest.streamElements.length; i++) {
            ListenerAdapter[] formatArr = manifest.streamElements[i].formats;
            ListenerAdapter[] formatArr2 = new ListenerAdapter[formatArr.length];
            for (int i2 = 0; i2 < formatArr.length; i2++) {
                format = formatArr[i2];
                Listener formatBuilder = format.buildUpon();
                // Each format is rebuilt so the group carries the crypto type the DRM manager
                // reports for it.
                formatBuilder.cryptoType = drmSessionManager.getCryptoType(format);
                ListenerAdapter format2 = new ListenerAdapter(formatBuilder);
                // The cue rewrite needs both the flag and support from the factory held in
                // config.queue.
                if(config.shouldWrapCodec && ((SharedFactory) config.queue).supportsFormat(format2)) {
                    Listener cueBuilder = format2.buildUpon();
                    cueBuilder.mimeType = MimeUtil.normalize("application/x-media3-cues");
                    cueBuilder.cueBehavior = ((SharedFactory) config.queue).getCueBehavior(format2);
                    String suffix = format2.labelSuffix;
                    // A suffix is joined with a space: label English and suffix CC give English
                    // CC; a null suffix leaves English.
                    cueBuilder.label = format2.label + (suffix != null ? " ".concat(suffix) : "");
                    cueBuilder.offsetUs = Long.MAX_VALUE;
                    format2 = new ListenerAdapter(cueBuilder);
                }
                formatArr2[i2] = format2;
            }
            // Group ids are element indexes as strings in manifest order, so a group's index in
            // trackGroupArray equals its stream element index.
            trackGroupArr[i] = new FrameGrabber(Integer.toString(i), formatArr2);
        }
        this.trackGroupArray = new TrackGroupArray(trackGroupArr);
        // Starts with no streams and a loader over empty lists until selectTracks replaces both.
        this.sampleStreams = new ChunkSampleStream[0];
        // Not used further.
        FixedListIterator emptyIterator = FixedList.EMPTY_ITERATOR;
        ArrayFixedList empty = ArrayFixedList.EMPTY;
        this.compositeSequenceableLoader = new CompositeLoader(empty, empty);
    }

    @Override
    public void prepare(PreviewManager callback, long positionUs) {
        this.callback = callback;
        // The callback is stored before onPrepared because onContinueLoadingRequested reads it;
        // preparation completes synchronously and positionUs is unused.
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() {
        this.loadErrorHandler.maybeThrowError();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return this.trackGroupArray;
    }

    @Override
    public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        final ArrayList arrayList = new ArrayList();
        for(int i = 0; i < selections.length; ++i) {
            SampleStream stream = streams[i];
            if (stream != null) {
                ChunkSampleStream sampleStream = (ChunkSampleStream) stream;
                final TrackSelection selection = selections[i];
                // A stream is released and its slot cleared when its selection is gone or may not
                // be retained; otherwise it is kept, its chunk source switched to the new
                // selection, and streamResetFlags[i] left untouched.
                if (selection == null || !mayRetainStreamFlags[i]) {
                    sampleStream.release(null);
                    streams[i] = null;
                } else {
                    ((StreamChunkSource)sampleStream.chunkSource).trackSelection = selection;
                    arrayList.add(sampleStream);
                }
            }
            // Runs after the retain step, so a slot just cleared but still selected gets a new
            // stream at once. Example: selections [s0, null], streams [a, b], retain flags [true,
            // true] keep a with s0, release b and create nothing, leaving one stream.
            if (streams[i] == null && selections[i] != null) {
                final TrackSelection selection = selections[i];
                // This index also picks the manifest stream element, which holds because the
                // constructor built groups in element order.
                final int streamElementIndex = this.trackGroupArray.indexOf(selection.getTrackGroup());
                // Each new stream gets its own data source, with the transfer listener attached
                // only when one was given.
                DataSource dataSource = ((DataSourceFactory) this.config.state).createDataSource();
                if (this.transferListener != null) {
                    dataSource.addTransferListener(this.transferListener);
                }
                final StreamChunkSource chunkSource = new StreamChunkSource(this.loadErrorHandler, this.manifest, streamElementIndex, selection, dataSource, (SharedFactory) this.config.queue, this.config.shouldWrapCodec);
                final ChunkSampleStream newStream = new ChunkSampleStream(this.manifest.streamElements[streamElementIndex].type, null, null, chunkSource, this, this.eventListener
                        , positionUs, this.drmSessionManager, this.allocator,
                        this.extractorFactory, this.eventDispatcher, false, null);
                arrayList.add(newStream);
                streams[i] = newStream;
                // Only newly created streams are flagged for reset.
                streamResetFlags[i] = true;
            }
        }
        final ChunkSampleStream[] sampleStreams = new ChunkSampleStream[arrayList.size()];
        // The array is sized to the list, so toArray fills it in place and it becomes the new
        // sampleStreams.
        arrayList.toArray(this.sampleStreams = sampleStreams);
        // Pairs each stream with a one-element list of its primary track type for the loader.
        final AbstractList map = ListTransforms.transform(arrayList, new DispatchFunction(0));
        this.compositeSequenceableLoader = new CompositeLoader(arrayList, map);
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        for (ChunkSampleStream sampleStream : this.sampleStreams) {
            sampleStream.discardBuffer(positionUs, toKeyframe);
        }
    }

    @Override
    public long readDiscontinuityUs() {
        // Returns this fixed constant on every call, whatever the streams hold.
        return -9223372036854775807L;
    }

    @Override
    public long seekToUs(long positionUs) {
        for (ChunkSampleStream sampleStream : this.sampleStreams) {
            sampleStream.seekToUs(positionUs);
        }
        // The requested position is returned unchanged; no stream adjusts it.
        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        for (ChunkSampleStream sampleStream : this.sampleStreams) {
            // Only the first stream whose primary track type is 2 decides the adjustment; with
            // none, the position is returned as given.
            if (sampleStream.primaryTrackType == 2) {
                return sampleStream.chunkSource.getAdjustedSeekPositionUs(positionUs, seekParameters);
            }
        }
        return positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        return this.compositeSequenceableLoader.getBufferedPositionUs();
    }

    @Override
    public long getNextLoadPositionUs() {
        return this.compositeSequenceableLoader.getNextLoadPositionUs();
    }

    @Override
    public boolean continueLoading(LoadingInfo trackOutput) {
        return this.compositeSequenceableLoader.continueLoading(trackOutput);
    }

    @Override
    public boolean isLoading() {
        return this.compositeSequenceableLoader.isLoading();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        this.compositeSequenceableLoader.reevaluateBuffer(positionUs);
    }

    @Override
    public void onContinueLoadingRequested(SequenceableLoader source) {
        // Requires prepare to have run, since callback is null until then; the request is
        // forwarded with this period as its source.
        this.callback.onContinueLoadingRequested(this);
    }
}
