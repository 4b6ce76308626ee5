/*
 * Serves two roles: as an encoder configuration, it pairs every value class listed in configure
 * with the static INSTANCE of its encoder, and as a k3.e, its apply passes byte arrays through
 * unchanged. Instances differ only in mode. Three public presets carry modes 1 to 3, and a shared
 * mode 0 instance exists once initDefault has run. Mode only steers the switch in apply, and both
 * branches of that switch return the same cast, so every instance behaves the same there.
 * configure reads no instance state and gives the same registrations on any instance.
 */
package app.encoding;

import k5.Configurator;
import k5.EncoderConfig;

public final class EncoderConfigurator implements Configurator, k3.e {
    /**
     * Stays null until initDefault runs; because it is public and not final, code that reads it
     * directly must call initDefault first.
     */
    public static EncoderConfigurator defaultInstance;
    /**
     * Preset instances with modes 1, 2 and 3, created when the class is initialized; 2 is the only
     * mode value that apply names in its switch.
     */
    public static final EncoderConfigurator MODE_ONE = new EncoderConfigurator(1);
    public static final EncoderConfigurator MODE_TWO = new EncoderConfigurator(2);
    public static final EncoderConfigurator MODE_THREE = new EncoderConfigurator(3);
    /**
     * Read only by apply; 2 picks the named case, and 0, 1, 3 or any other value falls to default.
     */
    public final int mode;

    public EncoderConfigurator(int i) {
        this.mode = i;
    }

    /**
     * The static synchronized modifier already holds the EncoderConfigurator.class monitor, and
     * the inner block takes that same monitor again, which Java allows because monitors are
     * reentrant. Under the lock, the null check and the assignment act as one step, so concurrent
     * first callers create exactly one instance and later calls keep it.
     */
    public static synchronized void initDefault() {
        synchronized (EncoderConfigurator.class) {
            if (defaultInstance == null) {
                defaultInstance = new EncoderConfigurator(0);
            }
        }
    }

    /**
     * Returns the same array reference it was given, without copying it. Null passes through as
     * null, and any argument that is not a byte array throws a ClassCastException. Modes 0, 1, 2
     * and 3 all give this result.
     */
    @Override
    public final Object apply(Object obj) {
        switch (this.mode) {
            case 2:
                return (byte[]) obj;
            default:
                return (byte[]) obj;
        }
    }

    /**
     * Each line reads an encoder class's static INSTANCE, and the first such read initializes that
     * class. So the first configure call also runs the static blocks of encoders such as
     * ProtoEncoderEight. The pairing is set by this list, not by names: to find or change the
     * encoder for a value class, edit its line here. Classes not listed get no encoder from this
     * method.
     */
    @Override
    public void configure(EncoderConfig builder) {
        // ClientEvent is encoded by Place.INSTANCE. Of its six field types, SdkInfo, DeviceInfo,
        // NetworkInfo and LogSource have their own lines below, while SessionInfo and AppInfo are
        // not among this method's registrations.
        builder.registerEncoder(ClientEvent.class, Place.INSTANCE);
        builder.registerEncoder(SdkInfo.class, SdkInfoEncoder.INSTANCE);
        builder.registerEncoder(ScanRequestData.class, ScanRequest.INSTANCE);
        builder.registerEncoder(EntryData.class, EntryPredicate.INSTANCE);
        builder.registerEncoder(ScanResultData.class, ScanResult.INSTANCE);
        builder.registerEncoder(ScanScopeData.class, ScanScopeStore.INSTANCE);
        builder.registerEncoder(ImageFingerprintData.class, ImageFingerprint.INSTANCE);
        builder.registerEncoder(ImageSignatureData.class, ImageSignatureEncoder.INSTANCE);
        builder.registerEncoder(ClientInfo.class, ClientInfoEncoder.INSTANCE);
        builder.registerEncoder(ErrorReport.class, ErrorReportEncoder.INSTANCE);
        builder.registerEncoder(ModelInfo.class, ModelInfoEncoder.INSTANCE);
        builder.registerEncoder(ModelSpec.class, ModelSpecEncoder.INSTANCE);
        builder.registerEncoder(DeviceInfo.class, DeviceInfoEncoder.INSTANCE);
        // Encoder names need not echo the value class: TraceRecord goes to
        // PhotoSimilarityAnalyzer, and further down FaceSetRecord goes to ThermalState and
        // CancelSignal to TextEncoder.
        builder.registerEncoder(TraceRecord.class, PhotoSimilarityAnalyzer.INSTANCE);
        builder.registerEncoder(PreviewData.class, PreviewException.INSTANCE);
        builder.registerEncoder(FrameData.class, FrameDataEncoder.INSTANCE);
        builder.registerEncoder(NetworkInfo.class, NetworkInfoEncoder.INSTANCE);
        builder.registerEncoder(ScanEvent.class, ScanEventEncoder.INSTANCE);
        builder.registerEncoder(ScanSummary.class, ScanSummaryEncoder.INSTANCE);
        builder.registerEncoder(ScanStats.class, ScanStatsEncoder.INSTANCE);
        builder.registerEncoder(ConfigRecord.class, ConfigRecordEncoder.INSTANCE);
        builder.registerEncoder(FaceRecord.class, FaceRecordEncoder.INSTANCE);
        builder.registerEncoder(DeviceStats.class, DeviceStatsEncoder.INSTANCE);
        builder.registerEncoder(LabelRecord.class, LabelItem.INSTANCE);
        builder.registerEncoder(NormalizedRecord.class, Normalizer2.INSTANCE);
        builder.registerEncoder(ScanMetrics.class, ScanMetricsEncoder.INSTANCE);
        builder.registerEncoder(ScanRecord.class, ScanRecordEncoder.INSTANCE);
        builder.registerEncoder(Segment.class, SegmentEncoder.INSTANCE);
        builder.registerEncoder(AnalysisEvent.class, AnalysisException.INSTANCE);
        builder.registerEncoder(ClusterRecord.class, ClusterRecordEncoder.INSTANCE);
        builder.registerEncoder(ScoreRecord.class, ScoredTag.INSTANCE);
        builder.registerEncoder(BoxRecord.class, BoxRecordEncoder.INSTANCE);
        builder.registerEncoder(TextScoreRecord.class, TextScore.INSTANCE);
        builder.registerEncoder(TextScorerRecord.class, TextScorer.INSTANCE);
        builder.registerEncoder(FaceSetRecord.class, ThermalState.INSTANCE);
        builder.registerEncoder(FaceEmbedding.class, FaceEmbeddingEncoder.INSTANCE);
        builder.registerEncoder(ImageMetrics.class, ImageMetricsEncoder.INSTANCE);
        builder.registerEncoder(ImageEvent.class, ImageEventEncoder.INSTANCE);
        builder.registerEncoder(LandmarkRecord.class, LandmarkRecordEncoder.INSTANCE);
        // The numbered messages and encoders line up only in part. ProtoMessageFive, Six, Two,
        // Four, Nine, Fourteen, Ten and One use the encoder with the same number, while
        // PoseRecord, ReceiptDetector and ReceiptRecord take ProtoEncoderEleven, Eight and
        // Thirteen.
        builder.registerEncoder(ProtoMessageFive.class, ProtoEncoderFive.INSTANCE);
        builder.registerEncoder(ProtoMessageSix.class, ProtoEncoderSix.INSTANCE);
        builder.registerEncoder(ProtoMessageTwo.class, ProtoEncoderTwo.INSTANCE);
        builder.registerEncoder(PoseRecord.class, ProtoEncoderEleven.INSTANCE);
        builder.registerEncoder(RegionRecord.class, RegionRecordEncoder.INSTANCE);
        builder.registerEncoder(ScreenRecord.class, ScreenRecordEncoder.INSTANCE);
        builder.registerEncoder(ContourRecord.class, ContourRecordEncoder.INSTANCE);
        builder.registerEncoder(EdgeRecord.class, EdgeRecordEncoder.INSTANCE);
        builder.registerEncoder(OutlineRecord.class, OutlineRecordEncoder.INSTANCE);
        builder.registerEncoder(MaskRecord.class, MaskRecordEncoder.INSTANCE);
        builder.registerEncoder(FaceClusterRecord.class, FaceCluster.INSTANCE);
        builder.registerEncoder(KeypointRecord.class, KeypointRecordEncoder.INSTANCE);
        builder.registerEncoder(ProtoMessageFour.class, ProtoEncoderFour.INSTANCE);
        builder.registerEncoder(ProtoMessageNine.class, ProtoEncoderNine.INSTANCE);
        builder.registerEncoder(ProtoMessageFourteen.class, ProtoEncoderFourteen.INSTANCE);
        builder.registerEncoder(HistogramRecord.class, HistogramRecordEncoder.INSTANCE);
        builder.registerEncoder(TrackRecord.class, TrackRecordEncoder.INSTANCE);
        builder.registerEncoder(ColorRecord.class, ColorRecordEncoder.INSTANCE);
        builder.registerEncoder(NearbyRecord.class, NearbyFinder.INSTANCE);
        builder.registerEncoder(GeoRecord.class, GeoRecordEncoder.INSTANCE);
        builder.registerEncoder(TextRecord.class, TextRecordEncoder.INSTANCE);
        builder.registerEncoder(EmbeddingRecord.class, EmbeddingRecordEncoder.INSTANCE);
        builder.registerEncoder(FileRecord.class, FileRecordEncoder.INSTANCE);
        builder.registerEncoder(DirectoryRecord.class, DirectoryRecordEncoder.INSTANCE);
        builder.registerEncoder(SignatureRecord.class, SignatureRecordEncoder.INSTANCE);
        builder.registerEncoder(IndexRecord.class, IndexRecordEncoder.INSTANCE);
        builder.registerEncoder(IndexVersionTracker.class, IndexVersionTrackerEncoder.INSTANCE);
        builder.registerEncoder(LogSource.class, LogSourceEncoder.INSTANCE);
        builder.registerEncoder(CancelledException.class, CancelledExceptionEncoder.INSTANCE);
        builder.registerEncoder(ResultRecord.class, ResultRecordEncoder.INSTANCE);
        builder.registerEncoder(MediaInfo.class, MediaInfoEncoder.INSTANCE);
        // ReceiptDetector and ReceiptRecord use ProtoEncoderEight and ProtoEncoderThirteen, whose
        // static blocks nest three and four newSessionEntryMap calls.
        builder.registerEncoder(ReceiptDetector.class, ProtoEncoderEight.INSTANCE);
        builder.registerEncoder(ReceiptRecord.class, ProtoEncoderThirteen.INSTANCE);
        builder.registerEncoder(LazyFactory.class, LazyFactoryEncoder.INSTANCE);
        builder.registerEncoder(FrameGrabber.class, FrameGrabberEncoder.INSTANCE);
        builder.registerEncoder(CancelSignal.class, TextEncoder.INSTANCE);
        builder.registerEncoder(CropRecord.class, CropMode.INSTANCE);
        builder.registerEncoder(ExcludedDirFilter.class, ExcludedDirFilterEncoder.INSTANCE);
        builder.registerEncoder(FrameCollector.class, FrameCollectorEncoder.INSTANCE);
        builder.registerEncoder(ComparatorRecord.class, ComparatorWrapper.INSTANCE);
        builder.registerEncoder(ImageAnalyzer.class, ImageAnalyzerEncoder.INSTANCE);
        builder.registerEncoder(FaceProfile.class, FaceProfileEncoder.INSTANCE);
        builder.registerEncoder(CameraInfo.class, CameraInfoEncoder.INSTANCE);
        builder.registerEncoder(SkipRecord.class, SkipFunction.INSTANCE);
        builder.registerEncoder(SkipStats.class, SkipStatsEncoder.INSTANCE);
        builder.registerEncoder(ProcessInfo.class, ProcessInfoEncoder.INSTANCE);
        builder.registerEncoder(ProcessStats.class, ProcessStatsEncoder.INSTANCE);
        builder.registerEncoder(ResourceInfo.class, ResourceInfoEncoder.INSTANCE);
        builder.registerEncoder(ResourceStats.class, ResourceStatsEncoder.INSTANCE);
        builder.registerEncoder(WorkStats.class, WorkStatsEncoder.INSTANCE);
        builder.registerEncoder(ScanProfile.class, ScanProfileEncoder.INSTANCE);
        builder.registerEncoder(ScanSetting.class, ScanSettingEncoder.INSTANCE);
        builder.registerEncoder(ScanPreview.class, ScanPreviewEncoder.INSTANCE);
        // ColorProfile uses ProtoEncoderThree, which has the deepest static block among the
        // numbered encoders, with five nested newSessionEntryMap calls.
        builder.registerEncoder(ColorProfile.class, ProtoEncoderThree.INSTANCE);
        builder.registerEncoder(ZoneRecord.class, ZoneRecordEncoder.INSTANCE);
        builder.registerEncoder(ProtoMessageTen.class, ProtoEncoderTen.INSTANCE);
        builder.registerEncoder(ResultTag.class, ResultTagEncoder.INSTANCE);
        builder.registerEncoder(PreviewEntryRecord.class, PreviewEntry.INSTANCE);
        builder.registerEncoder(ProtoMessageOne.class, ProtoEncoderOne.INSTANCE);
        builder.registerEncoder(VersionRecord.class, VersionRecordEncoder.INSTANCE);
        builder.registerEncoder(StateRecord.class, StateRecordEncoder.INSTANCE);
        builder.registerEncoder(TimingRecord.class, TimingRecordEncoder.INSTANCE);
        builder.registerEncoder(ExclusionRecord.class, ExclusionRecordEncoder.INSTANCE);
        builder.registerEncoder(ModelSetting.class, ModelSettingEncoder.INSTANCE);
        builder.registerEncoder(PerformanceStats.class, PerformanceStatsEncoder.INSTANCE);
        builder.registerEncoder(PerformanceRecord.class, PerformanceRecordEncoder.INSTANCE);
        builder.registerEncoder(GeoRequest.class, GeoCoder.INSTANCE);
        builder.registerEncoder(ResultEvent.class, ResultEventEncoder.INSTANCE);
        builder.registerEncoder(ResultSummary.class, ResultSummaryEncoder.INSTANCE);
        builder.registerEncoder(ResultDetail.class, ResultDetailEncoder.INSTANCE);
        builder.registerEncoder(FileIndexDatabase.class, FileIndexDatabaseEncoder.INSTANCE);
        builder.registerEncoder(FileIndexEntry.class, FileIndexEntryEncoder.INSTANCE);
        builder.registerEncoder(FileScan.class, FileScanEncoder.INSTANCE);
        builder.registerEncoder(MediaDetail.class, MediaDetailEncoder.INSTANCE);
        builder.registerEncoder(MediaKind.class, MediaKindEncoder.INSTANCE);
        builder.registerEncoder(StorageInfo.class, StorageInfoEncoder.INSTANCE);
        builder.registerEncoder(StorageStats.class, StorageStatsEncoder.INSTANCE);
        builder.registerEncoder(StorageRecord.class, StorageRecordEncoder.INSTANCE);
        builder.registerEncoder(StorageEvent.class, StorageEventEncoder.INSTANCE);
        builder.registerEncoder(AnalysisRecord.class, AnalysisResult.INSTANCE);
        builder.registerEncoder(ConceptRecord.class, ConceptEntry.INSTANCE);
        // The last two registrations pair TrackEvent with ProtoEncoderTwelve and TrackSummary with
        // ProtoEncoderSeven, whose static blocks nest two maps and one map.
        builder.registerEncoder(TrackEvent.class, ProtoEncoderTwelve.INSTANCE);
        builder.registerEncoder(TrackSummary.class, ProtoEncoderSeven.INSTANCE);
    }
}
