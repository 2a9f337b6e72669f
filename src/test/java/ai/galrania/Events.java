/*
 * Records the recognizer listener callbacks as short strings in a thread-safe list and answers
 * queries over that list, so tests can wait for and check what happened. The static helpers make
 * the inputs and pace the waiting: speech and wav build 16 kHz PCM and WAV files, microphone turns
 * PCM into a ShadowAudioRecord source that plays it at a chosen speed, and await idles the
 * Robolectric main looper until a condition holds. awaitRecordersDone joins leftover microphone
 * threads between tests.
 */
package ai.galrania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import ai.galrania.aiCloudService.SpeechRecognition.IGalraniaSpeechRecognizerListener;
import ai.galrania.aiCloudService.sdk.interfaces.IGalraniaVoiceRecognizerListener;
import ai.galrania.aiCloudService.sdk.speech.GalraniaRecognizer;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records the callbacks of every listener the SDK has, as "begin", "volume 9", "end",
 * "result 1 {...}", "error 10004", "cancel"; and makes the audio the tests feed in.
 */
public class Events implements IGalraniaVoiceRecognizerListener, IGalraniaSpeechRecognizerListener,
        GalraniaRecognizer.IRecognizeListener {
    /**
     * Callbacks may arrive on worker threads while the test thread iterates in has or find; a
     * CopyOnWriteArrayList allows both without locking and keeps arrival order.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Written by every result callback on whatever thread delivered it and read on the test
     * thread, hence volatile.
     */
    public volatile Thread lastResultThread;

    public boolean has(String prefix) {
        return find(prefix) != null;
    }

    /**
     * Returns the earliest entry that starts with the prefix, or null when none does; has is only
     * a null check on this.
     */
    public String find(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    public int maxVolume() {
        // Starting at -1 makes the answer -1 when no volume came; substring(7) drops "volume ", so
        // "volume 3" then "volume 9" give 9.
        int max = -1;
        for (String event : events) {
            if (event.startsWith("volume ")) {
                max = Math.max(max, Integer.parseInt(event.substring(7)));
            }
        }
        return max;
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    public static void await(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 30000;
        // The condition is checked before each round; fail throws an AssertionError, which ends
        // the loop. Idling runs callbacks posted to the main looper, and the 10 ms sleep lets
        // worker threads progress.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until every microphone thread of the SDK has ended. */
    public static void awaitRecordersDone() throws InterruptedException {
        // Threads are matched by name only; each join waits at most 3 s and does not fail if the
        // thread is still alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AudioRecorder Thread".equals(thread.getName())) {
                thread.join(3000);
            }
        }
    }

    /** 16 kHz 16-bit little-endian mono: a 440 Hz tone of amplitude 10000 (77 dB), then silence. */
    public static byte[] speech(int loudMs, int silentMs) {
        // 16 samples per millisecond at 16 kHz; samples after the tone stay zero from array
        // creation, which gives the silence. Example: speech(1000, 510) is 16000 + 8160 = 24160
        // samples, 48320 bytes.
        int loud = loudMs * 16;
        byte[] pcm = new byte[(loud + silentMs * 16) * 2];
        for (int i = 0; i < loud; i++) {
            short sample = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    public static File wav(File file, byte[] pcm) throws IOException {
        // Builds the 44-byte WAV header: RIFF size is 36 plus the data bytes, the fmt chunk is 16
        // bytes, and pairs of 16-bit fields are packed into one int, low field first (format 1
        // with 1 channel; block align 2 with 16 bits).
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write("RIFF".getBytes());
        writeInt(header, 36 + pcm.length);
        header.write("WAVEfmt ".getBytes());
        writeInt(header, 16);
        writeInt(header, 1 | (1 << 16));
        writeInt(header, 16000);
        writeInt(header, 32000);
        writeInt(header, 2 | (16 << 16));
        header.write("data".getBytes());
        writeInt(header, pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.toByteArray());
            out.write(pcm);
        }
        return file;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Little-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each shifted
        // value.
        for (int i = 0; i < 4; i++) {
            out.write(value >> (8 * i));
        }
    }

    /**
     * The microphone: serves pcm, then silence when endless, else nothing; each read sleeps for
     * the time its bytes last divided by speedUp.
     */
    public static ShadowAudioRecord.AudioRecordSource microphone(byte[] pcm, boolean endless, int speedUp) {
        return new ShadowAudioRecord.AudioRecordSource() {
            int pos = 0;

            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // When not endless the read is cut to what remains, so it returns 0 once pcm is
                // used up; when endless, bytes past the end read as zero.
                int n = endless ? size : Math.min(size, pcm.length - pos);
                for (int i = 0; i < n; i++, pos++) {
                    data[offset + i] = pos < pcm.length ? pcm[pos] : 0;
                }
                // 32 bytes last 1 ms at 16 kHz 16-bit, so 1280 bytes with speedUp 8 sleep 1280 /
                // 32 / 8 = 5 ms; the 64-byte floor gives empty reads 2 ms before the integer
                // division by speedUp.
                sleep(Math.max(n, 64) / 32 / speedUp);
                return n;
            }
        };
    }

    @Override
    public void onUpdateVolume(int volume) {
        events.add("volume " + volume);
    }

    @Override
    public void onVolumeUpdate(int volume) {
        // Forwards so both volume callbacks record the same "volume N" form.
        onUpdateVolume(volume);
    }

    @Override
    public void onError(int error) {
        events.add("error " + error);
    }

    @Override
    public void onResult(String result, int code) {
        lastResultThread = Thread.currentThread();
        events.add("result " + code + " " + result);
    }

    @Override
    public void onResults(String result) {
        // Forwards with code 1, so these results read "result 1 ...".
        onResult(result, 1);
    }

    @Override
    public void onCancel() {
        events.add("cancel");
    }

    @Override
    public void onBeginningOfSpeech() {
        events.add("begin");
    }

    @Override
    public void onEndOfSpeech() {
        events.add("end");
    }

    /**
     * Left unrecorded, so the list holds only the kinds the queries look for.
     */
    @Override
    public void onSystemReady() {
    }

    @Override
    public void onVDStart() {
    }

    @Override
    public void onVDEnd() {
    }

    @Override
    public void onParticalResult(String result) {
    }
}
