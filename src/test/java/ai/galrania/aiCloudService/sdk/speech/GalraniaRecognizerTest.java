/*
 * Tests the recognizer's getStringFromVoice overloads: from a WAV file, from buffered AudioEngine
 * slots, and from its own microphone with speech saving on. setUp obtains the recognizer through
 * getInstance and configures it against a fresh stub for each test. The blocking overloads run on
 * their own thread through recognize, because results arrive through the main looper, which the
 * test thread must keep idling. tearDown resets the static SAVE_SPEECH so saving does not carry
 * into other tests, then clears the audio source and waits out microphone threads.
 */
package ai.galrania.aiCloudService.sdk.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.galrania.Events;
import ai.galrania.aiCloudService.SpeechRecognition.GalraniaSpeechRecognizer;
import ai.galrania.core.voice.aec.AudioEngine;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stub.CloudServiceStub;

@RunWith(RobolectricTestRunner.class)
public class GalraniaRecognizerTest {
    private final Events events = new Events();
    private CloudServiceStub server;
    private GalraniaRecognizer recognizer;

    @Before
    public void setUp() throws Exception {
        server = new CloudServiceStub(true);
        server.start();
        recognizer = GalraniaRecognizer.getInstance(RuntimeEnvironment.getApplication());
        recognizer.setListener(events);
        recognizer.initViaSpeechRecognizer();
        recognizer.setAuthorization("key", "asr", "secret", "cus", "1");
        recognizer.setLocalization(GalraniaSpeechRecognizer.LANGUAGE_SIMPLIFIED_CHINESE);
        recognizer.create();
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop();
        GalraniaRecognizer.SAVE_SPEECH = false;
        ShadowAudioRecord.clearSource();
        Events.awaitRecordersDone();
    }

    /** Runs a blocking recognition off the main thread while the main looper delivers results. */
    private static String recognize(Callable<String> recognition) throws Exception {
        // FutureTask keeps any exception of the recognition and rethrows it from get, wrapped in
        // ExecutionException.
        FutureTask<String> task = new FutureTask<>(recognition);
        new Thread(task).start();
        // Idling here instead of blocking in get keeps the main looper delivering results; once
        // done, get returns at once.
        Events.await(task::isDone, "the recognition");
        return task.get();
    }

    @Test
    public void fileWithoutTrailingSilenceIsRecognized() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // A missing file yields an empty string.
        assertEquals("", recognizer.getStringFromVoice(new File(cache, "missing.wav").getPath()));
        // the first 2 s are skipped; 1 s of speech is 100 Speex frames of 62 bytes
        byte[] pcm = new byte[64000 + Events.speech(1000, 0).length];
        System.arraycopy(Events.speech(1000, 0), 0, pcm, 64000, 32000);
        File wav = Events.wav(new File(cache, "speech.wav"), pcm);
        String result = recognize(() -> recognizer.getStringFromVoice(wav.getPath()));
        // 100 frames × 62 = 6200 bytes, sent as one batch.
        assertEquals("{\"final\":true,\"batches\":1,\"bytes\":6200}", result);
    }

    @Test
    public void bufferedThenLiveEngineAudioIsRecognized() throws Exception {
        // 44.1 kHz: 1 s of a loud tone, then silence, four times faster than real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int samples = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, samples++) {
                    // The counter runs across reads, so only the first 44100 samples carry the
                    // tone.
                    data[offset + i] = samples < 44100 ? (short) (10000 * Math.sin(samples * 0.0627)) : 0;
                }
                Events.sleep(15);
                return size;
            }
        });
        AudioEngine.start();
        try {
            Events.await(() -> AudioEngine.isReady(), "the engine");
            // Taking the list empties the ring, so the call gets only these slots and their count.
            List<byte[]> buffered = AudioEngine.getCurRecordList();
            String result = recognize(() -> recognizer.getStringFromVoice(buffered, buffered.size()));
            assertTrue(result, result.contains("\"final\":true"));
            assertTrue(events.maxVolume() > 6);
        } finally {
            // Stopping in finally keeps the static engine from running into later tests.
            AudioEngine.stop();
        }
    }

    @Test
    public void savedSpeechIsAWaveNamedAfterTheResult() throws Exception {
        GalraniaRecognizer.SAVE_SPEECH = true;
        ShadowAudioRecord.setSource(Events.microphone(Events.speech(1000, 4000), false, 8));
        // Called on the test thread; the result is awaited from the listener.
        recognizer.getStringFromVoice();
        Events.await(() -> events.has("result"), "the result");
        // The recording has finished before the file is looked for.
        Events.awaitRecordersDone();
        // substring(9) assumes a one-digit code, as in "result 1 ".
        String result = events.find("result").substring(9);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "waves")
                .listFiles((dir, name) -> name.startsWith("r1_") && name.endsWith("_" + result + ".wav"));
        assertEquals(1, saved.length);
        // WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(saved[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int size = wav.capacity();
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // RIFF size counts everything after its first 8 bytes.
        assertEquals(size - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Channels at offset 22, sample rate at 24, bits per sample at 34, data size at 40, just
        // after the 44-byte header's "data" tag.
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(size - 44, wav.getInt(40));
        // More than 32000 data bytes means over 1 s of audio was saved.
        assertTrue(size > 44 + 32000);
    }
}
