/*
 * Tests the speech recognizer against a fresh CloudServiceStub that says final, along three paths:
 * audio pushed by the caller, audio from the recognizer's own microphone through a
 * ShadowAudioRecord source, and a ResultReceiver polling a plain local HTTP server directly.
 * Results come through the main looper, so each test waits with Events.await, which idles it.
 * tearDown stops the stub and clears the audio source so no later test inherits it.
 */
package ai.galrania.aiCloudService.SpeechRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.galrania.Events;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stub.CloudServiceStub;

@RunWith(RobolectricTestRunner.class)
public class GalraniaSpeechRecognizerTest {
    /**
     * JUnit makes a new test instance per method, so this list starts empty in each test.
     */
    private final Events events = new Events();
    private CloudServiceStub server;
    private GalraniaSpeechRecognizer recognizer;

    @Before
    public void setUp() throws Exception {
        server = new CloudServiceStub(true);
        server.start();
        recognizer = new GalraniaSpeechRecognizer(RuntimeEnvironment.getApplication());
        recognizer.setListener(events);
        // The stub never reads these credentials; any strings pass.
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
        // No ShadowAudioRecord source is set in this test, so the only audio is the chunk given to
        // sendAudioData.
        recognizer.start(false);
        // the chunk's array is longer than its size, which is no multiple of 640
        byte[] pcm = Events.speech(1000, 510);
        // The copy adds 1000 zero bytes; passing pcm.length as the size checks that only the first
        // 48320 bytes (24160 samples) are taken.
        recognizer.sendAudioData(Arrays.copyOf(pcm, pcm.length + 1000), pcm.length);
        // The stub answers "final":true only after a batch flagged islast has arrived.
        recognizer.setEndFlag();
        Events.await(() -> events.has("result"), "the result");
        assertEquals("begin", events.events.get(0));
        assertTrue(events.maxVolume() > 6);
        assertTrue(events.has("end"));
        // 24160 samples are 151 Speex frames of 62 bytes, sent as one batch
        assertTrue(events.find("result"), events.find("result").contains("\"bytes\":9362"));
    }

    @Test
    public void ownMicrophoneIsRecognizedAndReleased() {
        // A one-element array lets the lambda hand back the AudioRecord the recognizer created.
        AudioRecord[] microphone = new AudioRecord[1];
        // One second of tone, then reads return 0; at speed 8 the 32000 bytes take about 125 ms.
        ShadowAudioRecord.AudioRecordSource source = Events.microphone(Events.speech(1000, 0), false, 8);
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone[0] = record;
            return source;
        });
        recognizer.start();
        Events.await(() -> events.has("result"), "the result");
        assertTrue(events.find("result"), events.find("result").contains("\"final\":true"));
        // AudioRecord.release leaves the record STATE_UNINITIALIZED, so this checks the recognizer
        // released its microphone after the result.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone[0].getState());
    }

    @Test
    public void stoppedReceiverStillFetchesTheFinalResult() throws Exception {
        // the first poll fails with HTTP 500, every later one has the final result
        AtomicInteger polls = new AtomicInteger();
        // Port 0 takes any free loopback port; this plain HTTP server replaces the stub for the
        // receiver alone.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = "{\"final\":true}".getBytes();
            // getAndIncrement returns 0 only for the first request, so only that one gets 500.
            exchange.sendResponseHeaders(polls.getAndIncrement() == 0 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        List<Object> results = new CopyOnWriteArrayList<>();
        // Each message the receiver posts to the main looper has its obj stored; the final JSON
        // body is expected there.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add(msg.obj));
        ResultReceiver receiver = new ResultReceiver("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + http.getAddress().getPort() + "/", null, handler, 0);
        new Thread(receiver).start();
        Events.sleep(100);
        // Stops the receiver about 100 ms into polling; the final body must still be delivered
        // despite the earlier 500.
        receiver.stop();
        try {
            Events.await(() -> !results.isEmpty(), "the final result");
            assertEquals("{\"final\":true}", results.get(0));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }
}
