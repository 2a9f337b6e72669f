/*
 * Captures 16 kHz mono 16-bit audio and hands it out as a queue of Data: startRecording launches a
 * thread that queues a DataStartSignal, then DoubleData blocks from readData, then a DataEndSignal
 * whose duration comes from totalSampleRead. When no AudioRecord was created, no thread runs and
 * callers fill the same queue through setStartFlag, setDataFromOutside and setEndFlag. getData
 * takes from the queue on the consumer side and returns null after the end signal. initialize must
 * run first because it creates the queue and the AudioRecord.
 */
package ai.galrania.aiCloudService.SpeechRecognition.frontend;

import ai.galrania.aiCloudService.SpeechRecognition.util.DataUtil;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An audio data extractor for microphone. The sample rate, channel and
 * encoding are given by the constants below.
 * 
 */
public class Recorder extends BaseDataProcessor {
    private int mBufSize = 0;
    private android.media.AudioRecord mRecorder = null;
    protected MediaPlayer mPlayer;

    /**
     * Unbounded queue shared by the producer (the recording thread or outside callers) and getData
     * on the consumer side.
     */
    private BlockingQueue<Data> audioList;
    private boolean bigEndian = false;

    /**
     * Volatile because stopRecording clears it on the caller's thread while the recording loop
     * polls it.
     */
    public volatile boolean isRecording = false;
    private Thread mRecordingThread = null;

    // microphone sampling rate in hertz
    private static final int RECORDER_SAMPLERATE = 16000;
    // mono input channel
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    // This processor reads audio in as 16 bit.
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_BPP = 16;
    /**
     * Starts true so getData returns null until startRecording clears it; it is set again once the
     * end signal is taken.
     */
    private boolean recordDone = true;
    private boolean recordStart = false;

    /**
     * Bytes per sample, 16 / 8 = 2 after initialize; every byte count is divided by it to get a
     * sample count.
     */
    private int sampleSizeInBytes = 0;
    /**
     * Running sample count since initialize; it gives each block its first sample number and the
     * end signal its duration.
     */
    private int totalSampleRead = 0;
    private int firstSampleNumber = 0;

    private static final String AUDIO_RECORDER_FOLDER = "SSTClientSavedWav";

    private final Object lock = new Object();
    private String mPath = null;

    FileOutputStream tmpSavedWav = null;
    private boolean bSaveWav = false;
    private static final String AUDIO_RECORDER_TEMP_FILE = "record_temp.raw";

    private boolean isSimulate = false;
    private FileInputStream inSimulateWavFile = null;
    
    @Override
    public void initialize() {
    	initialize(true);
    }

    /**
     * Initializes the AudioRecord.
     * 
     */
    public void initialize(boolean needRecord) {
        // Minimum buffer size in bytes for this rate, channel and encoding; the AudioRecord below
        // is given 200 times this.
        mBufSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

        // A player left from an earlier initialize is released before being replaced, and each new
        // player resets itself when playback completes.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayer.reset();
			}
        });
        audioList = new LinkedBlockingQueue<Data>();

        sampleSizeInBytes = RECORDER_BPP / 8;
        totalSampleRead = 0;
        
        // Without a recorder, startRecording starts no thread, and audio must be pushed in from
        // outside.
        if(needRecord) {
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, mBufSize * 200);
        } else {
        	mRecorder = null;
        }

        initSaveFolder();

        bSaveWav = false;
    }

    protected void initSaveFolder() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        if (!file.exists()) {
            file.mkdirs();
        }
        // mPath ends with a slash so file names can be appended to it directly.
        mPath = file.getAbsolutePath() + "/";
    }

    private String getTempFilename() {
        return mPath + AUDIO_RECORDER_TEMP_FILE;
    }
    
    /**
     * Opens a new stream on the temp raw file only when saving was on; the caller must close it,
     * and any failure to open gives null.
     */
    public InputStream getRawData() {
        if (!bSaveWav) {
            return null;
        }

        try {
            FileInputStream fin = new FileInputStream(getTempFilename());
            
            return fin;
        } catch (Exception e) {
            return null;
        }
	}
    
    public boolean startRecording() {
        try {
        	if(!isSimulate) {
            	if(mRecorder != null) {
                    mRecorder.startRecording();          		
            	}
            } else {
            	String simulateFilePath = mPath + "simulate.wav";
            	try {
            		inSimulateWavFile = new FileInputStream(new File(simulateFilePath));
            		// skip the 44-byte wav header
            		byte[] head = new byte[44];
            		inSimulateWavFile.read(head);
            	} catch(Exception e) {
            		
            	}
            }

            // Flags are set before the thread starts so its loop sees isRecording true and getData
            // stops returning null at once.
            isRecording = true;
            recordDone = false;
            recordStart = false;

            mRecordingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The temp file is opened on the recording thread, so readData's writes and
                    // the close below all run on that thread.
                    if (bSaveWav) {
                        String filename = getTempFilename();
                        try {
                            tmpSavedWav = new FileOutputStream(filename);
                        } catch (FileNotFoundException e) {

                            e.printStackTrace();
                        }
                    }

                    // send start signal
                    audioList.add(new DataStartSignal(RECORDER_SAMPLERATE));

                    // recordStart is set only after the start signal is queued, so when
                    // startRecording returns, the DataStartSignal is already first in the queue.
                    synchronized (lock) {
                        recordStart = true;
                        lock.notify();
                    }

                    // read audio data loop
                    while (isRecording) {
                        Data data = readData();
                        // A null block, meaning nothing was read, ends the loop even if
                        // stopRecording was never called.
                        if (data == null) {
                            isRecording = false;
                            break;
                        }
                        audioList.add(data);
                    }

                    // add end signal
                    long duration = (long) (((double) totalSampleRead / RECORDER_SAMPLERATE) * 1000.0);
                    // Duration in ms from the sample count, e.g. 32000 samples at 16000 Hz gives
                    // 2000 ms.
                    audioList.add(new DataEndSignal(duration));

                    if (bSaveWav) {
                        try {
                            tmpSavedWav.close();
                        } catch (Exception e) {

                        }
                    }

                }
            }, "AudioRecorder Thread");

            if(mRecorder != null) {
                mRecordingThread.start();            	
            } else {
            	// With no AudioRecord this returns at once; recordDone is already false, so
            	// getData waits on whatever setDataFromOutside and the flag methods queue.
            	return true;
            }
            synchronized (lock) {
                // Looping on recordStart covers spurious wakeups and swallowed interrupts, so the
                // method returns only once the thread has queued its start signal.
                while (!recordStart) {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                return true;
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException, such as one from AudioRecord.startRecording, is reported
            // as false.
            return false;
        }
    }

    /**
     * Clearing isRecording lets the reading thread finish its current block and queue the end
     * signal; the AudioRecord is released once that thread has ended, so initialize must run again
     * before the next recording.
     */
    public boolean stopRecording() {
        isRecording = false;
    	// In simulate mode only the input file is closed; the thread is not joined and no recorder
    	// is released.
    	if(isSimulate) {
    		try {
            	inSimulateWavFile.close();   			
    		}catch(Exception e) {
    			e.printStackTrace();
    		}
    		return true;
    	}
        if(mRecorder != null) {
            // stops the recording activity
            mRecorder.stop();
            try {
                mRecordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;        	
        }

        return true;
    }

    public static boolean isFirest = false;
    /**
     * size is in bytes, e.g. 640 bytes advance totalSampleRead by 320 and the block starts at the
     * old total; the count advances even when buffer is null, though nothing is queued then.
     */
    public void setDataFromOutside(byte[] buffer, int size) {
        firstSampleNumber = totalSampleRead;
        totalSampleRead += size / sampleSizeInBytes;

        double[] samples = null;
        if (buffer != null) {
            samples = DataUtil.littleEndianBytesToValues(buffer, 0, size,
                    sampleSizeInBytes, true);
            DoubleData doubleData = new DoubleData(samples, RECORDER_SAMPLERATE,
                    firstSampleNumber);
            audioList.add(doubleData);
        }
        
    }
    
    /**
     * setStartFlag and setEndFlag frame pushed-in audio the same way the recording thread frames
     * microphone audio.
     */
    public void setStartFlag() {
        audioList.add(new DataStartSignal(RECORDER_SAMPLERATE));
        Log.d("ppp","setStartFlag");
    }
    
    public void setEndFlag() {
    	// Same millisecond formula as the recording thread, using the samples counted by
    	// setDataFromOutside.
    	long duration = (long) (((double) totalSampleRead / RECORDER_SAMPLERATE) * 1000.0);
        audioList.add(new DataEndSignal(duration));
        Log.d("ppp","setEndFlag");
    }

    public Data readDataFromFile() {
    	try {
    		firstSampleNumber = totalSampleRead;
            // 320 bytes per read, i.e. 160 samples or 10 ms at 16 kHz; a short final read yields a
            // shorter block.
            final int buffSize = 320;
            byte[] buffer = new byte[buffSize];
            int tmpread = inSimulateWavFile.read(buffer);
            if(tmpread == 0) {
            	return null;
            }
            totalSampleRead += tmpread / sampleSizeInBytes;
            
            double[] samples = DataUtil.littleEndianBytesToValues(buffer, 0, tmpread,
                    sampleSizeInBytes, true);
            DoubleData doubleData = new DoubleData(samples, RECORDER_SAMPLERATE,
                    firstSampleNumber);

            return doubleData;
    	} catch(Exception e) {
    		// Any exception, including a file that could not be opened, gives null, which ends the
    		// recording loop.
    		return null;
    	}
    }
    
    public Data readData() throws DataProcessingException {
    	if(isSimulate) {
    		return readDataFromFile();
    	}
    	
        // 640 bytes is 320 samples, or 20 ms at 16 kHz.
        final int buffSize = 640;
        int read = 0;
        byte[] buffer = new byte[buffSize];
        firstSampleNumber = totalSampleRead;
        // Keeps reading until the block is full; a zero or negative result, an invalid-operation
        // error or a missing recorder stops early, and a partial block is still returned if any
        // bytes arrived.
        while (read < buffSize) {
            if(mRecorder == null) {
            	break;
            }
            int tmpread = mRecorder.read(buffer, read, buffSize - read);
            if (AudioRecord.ERROR_INVALID_OPERATION == tmpread) {
                break;
            }

            if (tmpread > 0) {
                read += tmpread;
                continue;
            }

            break;
        }
        if (read > 0) {

            if (bSaveWav) {
                try {
                    tmpSavedWav.write(buffer, 0, read);
                } catch (Exception e) {

                }
            }
            
            totalSampleRead += read / sampleSizeInBytes;
            
            double[] samples = null;
            if (bigEndian) {
                samples = DataUtil.bytesToValues(buffer, 0, read,
                        sampleSizeInBytes, true);

            } else {
                samples = DataUtil.littleEndianBytesToValues(buffer, 0, read,
                        sampleSizeInBytes, true);
            }
            
            DoubleData doubleData = new DoubleData(samples, RECORDER_SAMPLERATE,
                    firstSampleNumber);

            return doubleData;
        }

        // null means no bytes were read, which the recording thread treats as the end of input.
        return null;
    }

    @Override
    public Data getData() throws DataProcessingException {
        // Once the end signal has been handed out, later calls return null without touching the
        // queue.
        if (recordDone) {
            return null;
        }

        try {
            // Waits until the producer queues something; an interrupt or any other exception gives
            // null.
            Data data = audioList.take();
            if (data instanceof DataEndSignal) {
                // The end signal itself is still returned to the caller; only calls after it see
                // recordDone.
                synchronized (lock) {
                    recordDone = true;
                    lock.notify();
                }
            }

            return data;
        } catch (Exception e) {

            return null;
        }
    }

}
