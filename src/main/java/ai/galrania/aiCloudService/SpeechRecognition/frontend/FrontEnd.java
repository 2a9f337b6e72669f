/*
 * Creates a Recorder plus a set of feature units, and on initialize sets up the recorder and makes
 * it this processor's predecessor. getData then hands back whatever the recorder yields, so the
 * caller receives raw audio blocks framed by start and end signals. initialize must run before
 * getData, because the predecessor is only set there.
 */
package ai.galrania.aiCloudService.SpeechRecognition.frontend;

import ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint.NonSpeechDataFilter;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint.SpeechClassifier;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.endpoint.SpeechMarker;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.frequencywarp.DiscreteCosineTransform2;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.frequencywarp.DiscreteFourierTransform;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.frequencywarp.HTKFrequencyFilterBank;
import ai.galrania.aiCloudService.SpeechRecognition.frontend.frequencywarp.Lifter;

public class FrontEnd extends BaseDataProcessor {
    private Recorder recorder;
    private FrameMaker frameMaker;
    private ZMeanSrcMaker zmeanMaker;
    public SpeechClassifier classifier;
    private SpeechMarker speechMarker;
    private NonSpeechDataFilter nonspeechFilter;
    private Preemphasizer preemph;
    private HamWindow hamWin;
    private DiscreteFourierTransform fft;
    private HTKFrequencyFilterBank filter;
    private DiscreteCosineTransform2 dct2;
    private Lifter lifter;
    private LiveCMN liveCMN;

    private boolean mNeedRecord;

    /**
     * needRecord is held until initialize, where it decides whether the recorder opens the
     * microphone or expects audio pushed in from outside.
     */
    public FrontEnd(boolean needRecord) {
        mNeedRecord = needRecord;
        recorder = new Recorder();
        frameMaker = new FrameMaker();
        zmeanMaker = new ZMeanSrcMaker();
        classifier = new SpeechClassifier();
        speechMarker = new SpeechMarker();
        nonspeechFilter = new NonSpeechDataFilter();
        preemph = new Preemphasizer();
        hamWin = new HamWindow();
        fft = new DiscreteFourierTransform();
        filter = new HTKFrequencyFilterBank();
        dct2 = new DiscreteCosineTransform2();
        lifter = new Lifter();
        liveCMN = new LiveCMN();
    }

    /**
     * classifier is a public field, so it is rebuilt here if it has been set to null.
     */
    public SpeechClassifier getSpeechClassifier() {
        if (classifier == null) {
            classifier = new SpeechClassifier();
        }

        return classifier;
    }

    @Override
    public void initialize() {
        if (recorder != null) {
            recorder.initialize(mNeedRecord);
        }

        // The link is made here rather than in the constructor, so a getData call before
        // initialize has no predecessor to ask.
        setPredecessor(recorder);
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public NonSpeechDataFilter getSpeechDataFilter() {
        return nonspeechFilter;
    }

    @Override
    public Data getData() throws DataProcessingException {
        // Passes the call straight to the recorder, which returns null before recording starts and
        // after the end signal, and otherwise waits for a queued item.
        return getPredecessor().getData();
    }

}
