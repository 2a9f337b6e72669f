package ai.galrania.aiCloudService.SpeechRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.galrania.Events;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stub.CloudServiceStub;

@RunWith(RobolectricTestRunner.class)
public class GalraniaSpeechRecognizerTest {
    private final Events events = new Events();
    private CloudServiceStub server;
    private GalraniaSpeechRecognizer recognizer;

    @Before
    public void setUp() throws Exception {
        server = new CloudServiceStub(true);
        server.start();
        recognizer = new GalraniaSpeechRecognizer(RuntimeEnvironment.getApplication());
        recognizer.setListener(events);
        recognizer.setAuthorization("key", "asr", "secret", "cus", "1");
        recognizer.setLocalization(GalraniaSpeechRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void audioSentFromOutsideIsRecognized() {
        recognizer.start(false);
        byte[] pcm = Events.speech(1000, 500);
        recognizer.sendAudioData(pcm, pcm.length);
        recognizer.setEndFlag();
        Events.await(() -> events.has("result"), "the result");
        assertEquals("begin", events.events.get(0));
        assertTrue(events.maxVolume() > 6);
        assertTrue(events.has("end"));
        // 24000 samples are 150 Speex frames of 62 bytes, sent as one batch
        assertTrue(events.find("result"), events.find("result").contains("\"bytes\":9300"));
    }

    @Test
    public void ownMicrophoneIsRecognizedAndReleased() {
        AudioRecord[] microphone = new AudioRecord[1];
        ShadowAudioRecord.AudioRecordSource source = Events.microphone(Events.speech(1000, 0), false, 8);
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone[0] = record;
            return source;
        });
        recognizer.start();
        Events.await(() -> events.has("result"), "the result");
        assertTrue(events.find("result"), events.find("result").contains("\"final\":true"));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone[0].getState());
    }
}
