/*
 * An Android activity that shows an animated baby that repeats what it hears, cries when touched,
 * dances when the phone is shaken and naps when left alone. onStart starts LoadImagesTask, which
 * decodes the bitmaps for the selected variant off the UI thread. When it finishes, RecordingTask
 * runs recordAudio, which listens on the microphone, records until it is quiet again, writes a WAV
 * file and starts PlaybackTask. PlaybackTask starts a new RecordingTask when it finishes, so
 * listening and playback alternate. Timer tasks, touch and sensor callbacks change shared flags
 * and frameIndex and post empty messages to a Handler, which picks the image to show from those
 * flags.
 */
package com.km.life.babyboy.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.km.life.babyboy.R;
import com.km.sound.SoundPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plain fields carry state between the UI thread, the single Timer thread and the AsyncTask
 * threads that read and write them.
 */
public class BabyPlayer extends AppCompatActivity implements SensorEventListener {


    /**
     * Selects image set 1, 2 or 3 in LoadImagesTask; only those three values are handled there.
     */
    public static int variant = 1;
    private int idleIndex = 0;

    /**
     * Set by DanceTask and cleared by recordAudio after it pauses reading for one second.
     */
    public static boolean sleepRequested = false;
    public static long startTime = System.currentTimeMillis();
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float lastX;
    private float lastY;
    private float lastZ;
    private float accelX;
    private float accelY;
    private float accelZ;
    private float shakeForce;
    private File recordingFile;
    private ImageView babyView;
    private Bitmap normalBitmap;
    /**
     * Filled by LoadImagesTask and recycled in onStop; the Handler indexes them with the shared
     * frameIndex.
     */
    private Bitmap[] talkingFrames, hurtFrames, danceFrames, nappingFrames;
    private Bitmap listeningBitmap;
    private SoundPlayer danceSound;
    private SoundPlayer ouchSound;
    /**
     * Set by onStart so the next Handler message makes the view visible again after onStop hid it.
     */
    private boolean needsRedraw = false;
    private Timer timer;
    /**
     * Only the lengths of these arrays are read after loading, to wrap frameIndex and idleIndex.
     */
    private int[] talkingIds = null, hurtIds = null, danceIds = null, nappingIds = null;
    /**
     * loading stays true from onStart until every bitmap is decoded; until then touches and
     * animations are ignored. The other flags mark the current activity, and Handler.handleMessage
     * checks them in a fixed order.
     */
    private boolean loading = true, reset, talking, dancing, recording, hurt, bored, resetRequested;
    /**
     * Refreshed by every animation tick; IdleTask compares against it to decide when to nap.
     */
    private long lastActivityTime = System.currentTimeMillis();
    private Handler handler = null;
    /**
     * A single frame counter that every animation shares; each animation sets it to 0 when it
     * starts.
     */
    private int frameIndex = 0;
    private int danceCycles = 0;
    /**
     * Starts at -1, so the first sensor event always passes the 100 ms gate in onSensorChanged.
     */
    private long lastSensorTime = -1;
    private long sensorTime = -1;
    private final int stateIdle = 0;
    private final int stateListening = 1;
    private final int stateTalking = 2;
    private int sampleRate = 11025;
    /**
     * Playback runs at 22050 Hz while recordAudio captures at recordSampleRate, 11025 Hz, so
     * recorded sound plays back at twice the speed and a higher pitch.
     */
    private int playbackSampleRate = sampleRate * 2;
    private int playbackChannels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int playbackEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Cleared by onStop to end the PlaybackTask write loop early.
     */
    private boolean running = true;
    /**
     * Set by LoadImagesTask and cleared by onStop; the recordAudio loop runs only while it is
     * true.
     */
    private boolean recordingEnabled = false;
    private final int recordChannelMask = AudioFormat.CHANNEL_IN_MONO;
    private int recordSampleRate = 11025;
    private int recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int recordEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Runs on a RecordingTask thread. It reads mono 16-bit PCM from the microphone in chunks of
     * the minimum buffer size, waits for loud input, stores chunks until a long quiet spell, then
     * writes a WAV file and hands off to PlaybackTask. It returns early after that hand-off, or
     * leaves the loop when recordingEnabled is cleared.
     */
    private void recordAudio() {
        int bufferRecordSize = AudioRecord.getMinBufferSize(recordSampleRate, recordChannelConfig, recordEncoding);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate,
                recordChannelConfig, recordEncoding, bufferRecordSize);
        audioRecord.startRecording();
        byte bData[] = new byte[bufferRecordSize];
        int totalWritten = 0;
        // Holds up to 240 seconds of audio: 11025 samples/s × 2 bytes = 22050 bytes/s, and 22050 ×
        // 240 = 5292000.
        byte storedData[] = new byte[5292000];
        final float AUDIO_THRES_HIGH_LEVEL = 500.0f;
        final float AUDIO_THRES_LOW_LEVEL = 400.0f;
        final int INTERVAL = 3;
        // Ring of the last INTERVAL chunk levels, indexed by counter % 3.
        float[] amplitudeRatios = new float[INTERVAL];
        int counter = 0, numOfInactivePeriods = 0;
        while (recordingEnabled) {
            // Nothing is read while an animation or playback is active, or within one second of
            // startTime. startTime is static and set once when the class loads. A sleep request
            // holds reading off for one pass and is then cleared.
            if(talking || hurt || dancing || sleepRequested || System.currentTimeMillis() - startTime < 1000L){
                sleepRequested = false;
                try {
                    Thread.sleep(1000L);
                } catch (Throwable t) {
                }
                continue;
            }

            int numOfBytes = audioRecord.read(bData, 0, bufferRecordSize);
            float TOTAL_AMPL = 0.0f;
            for (int i = 0; i < bufferRecordSize; i = i + 2) {
                // Builds one little-endian signed 16-bit sample from a byte pair.
                short s = (short) ((bData[i] & 0xff) | bData[i + 1] << 8);
                // Dividing each |sample| by the sample count makes TOTAL_AMPL the chunk's mean
                // absolute amplitude.
                TOTAL_AMPL += (float) Math.abs(s) / (numOfBytes / 2);
            }

            amplitudeRatios[counter % INTERVAL] = TOTAL_AMPL;
            // The name says average, but this is the sum of the three stored levels. For example,
            // chunk levels 150, 200 and 180 give 530, which is above 500 and starts a recording.
            float avgAmplitude = 0.0f;
            for (float ratio : amplitudeRatios) {
                avgAmplitude += ratio;
            }

            // Recording starts once the summed amplitude of the last 3 reads
            // is larger than AUDIO_THRES_HIGH_LEVEL.
            if (avgAmplitude >= 0.0f && avgAmplitude <= AUDIO_THRES_HIGH_LEVEL && !recording) {
                counter++;
                continue;
            } else if (avgAmplitude > AUDIO_THRES_HIGH_LEVEL && !recording) {
                recording = true;
                // The empty message makes the Handler show listeningBitmap, since recording is now
                // set.
                handler.sendMessage(handler.obtainMessage());
            }

            // During a recording, a chunk whose sum is at or below 400 is not stored and only
            // counts as inactive. A louder chunk is stored and sets the count back to 0 at the
            // loop end. Sums between 400 and 500 therefore keep the recording going.
            if (avgAmplitude >= 0.0f && avgAmplitude <= AUDIO_THRES_LOW_LEVEL && recording) {
                if (numOfInactivePeriods < 20) {
                    numOfInactivePeriods++;
                    continue;
                } else {
                    // After 20 quiet reads in a row at or below AUDIO_THRES_LOW_LEVEL
                    // the recording is over.
                    recording = false;
                    Log.i("TAG", "Save audio to file. " + avgAmplitude);
                    // Write a WAV header followed by the recorded data.
                    long ts = totalWritten + 36;
                    long longSampleRate = recordSampleRate;
                    int channels = 1;
                    // Bytes per second for 16-bit samples: 11025 × 16 × 1 / 8 = 22050.
                    long byteRate = recordSampleRate * 16 * channels / 8;
                    int x = 0;
                    // Header and data share one array, so the file is written with a single call.
                    byte[] bufferHeader = new byte[totalWritten + 44];
                    bufferHeader[x] = 'R'; // RIFF chunk descriptor
                    bufferHeader[++x] = 'I';
                    bufferHeader[++x] = 'F';
                    bufferHeader[++x] = 'F';
                    bufferHeader[++x] = (byte) (ts & 0xff);
                    bufferHeader[++x] = (byte) ((ts >> 8) & 0xff);
                    bufferHeader[++x] = (byte) ((ts >> 16) & 0xff);
                    bufferHeader[++x] = (byte) ((ts >> 24) & 0xff);
                    bufferHeader[++x] = 'W'; // WAVE
                    bufferHeader[++x] = 'A';
                    bufferHeader[++x] = 'V';
                    bufferHeader[++x] = 'E';

                    bufferHeader[++x] = 'f'; // 'fmt '
                    bufferHeader[++x] = 'm';
                    bufferHeader[++x] = 't';
                    bufferHeader[++x] = ' ';

                    bufferHeader[++x] = 16; // 4 bytes: size of 'fmt ' chunk
                    bufferHeader[++x] = 0;
                    bufferHeader[++x] = 0;
                    bufferHeader[++x] = 0;
                    bufferHeader[++x] = 1; // format = 1
                    bufferHeader[++x] = 0;
                    bufferHeader[++x] = (byte) channels;
                    bufferHeader[++x] = 0;
                    bufferHeader[++x] = (byte) (longSampleRate & 0xff);
                    bufferHeader[++x] = (byte) ((longSampleRate >> 8) & 0xff);
                    bufferHeader[++x] = (byte) ((longSampleRate >> 16) & 0xff);
                    bufferHeader[++x] = (byte) ((longSampleRate >> 24) & 0xff);
                    bufferHeader[++x] = (byte) (byteRate & 0xff);
                    bufferHeader[++x] = (byte) ((byteRate >> 8) & 0xff);
                    bufferHeader[++x] = (byte) ((byteRate >> 16) & 0xff);
                    bufferHeader[++x] = (byte) ((byteRate >> 24) & 0xff);
                    // Block align: 1 channel × 2 bytes per sample.
                    bufferHeader[++x] = 2; // block align
                    bufferHeader[++x] = 0;
                    bufferHeader[++x] = 16; // bits per sample
                    bufferHeader[++x] = 0;
                    bufferHeader[++x] = 'd'; //data
                    bufferHeader[++x] = 'a';
                    bufferHeader[++x] = 't';
                    bufferHeader[++x] = 'a';
                    bufferHeader[++x] = (byte) (totalWritten & 0xff);
                    bufferHeader[++x] = (byte) ((totalWritten >> 8) & 0xff);
                    bufferHeader[++x] = (byte) ((totalWritten >> 16) & 0xff);
                    bufferHeader[++x] = (byte) ((totalWritten >> 24) & 0xff);
                    //copy audio data
                    for (int y = 0; y < totalWritten; y++) {
                        bufferHeader[y + 44] = storedData[y];
                    }

                    FileOutputStream fOut;
                    try {
                        // Overwrites the temp file created in onCreate; PlaybackTask reads the
                        // same file back.
                        fOut = new FileOutputStream(recordingFile);

                        try {
                            fOut.write(bufferHeader);
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // talking is set before playback starts, so the Handler shows talking frames
                    // at once, and touches and shakes are ignored until PlaybackTask clears it.
                    talking = true;
                    PlaybackTask playbackTask = new PlaybackTask();
                    // The microphone is released before playback. The return below skips the
                    // release at the end of the method, so it is released only once.
                    audioRecord.release();
                    // On SDKs above HONEYCOMB the playback runs on the thread-pool executor; older
                    // ones use plain execute.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        playbackTask.execute();
                    }
                    return;
                }
            }
            Log.i("TAG", "Recording Sound. " + avgAmplitude);
            //store audio that is being recorded, as much as storedData holds.
            numOfBytes = Math.min(numOfBytes, storedData.length - totalWritten);
            for (int cnt = 0; cnt < numOfBytes; cnt++) {
                storedData[totalWritten + cnt] = bData[cnt];
            }
            //set total size to num of bytes recorded.
            totalWritten += numOfBytes;

            counter++;
            numOfInactivePeriods = 0;
        }
        // Reached only when onStop clears recordingEnabled during the loop.
        audioRecord.release();
    }


    /**
     * Wraps SoundPlayer creation for the two sound effects.
     */
    protected SoundPlayer createSound(int resourceId) {
        return new SoundPlayer(this,resourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player);

        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream, which AudioTrack playback and the effects use, to maximum volume
        // with no flags, so no volume UI is shown.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        babyView = findViewById(R.id.bottomRightView);

        try {
            // If the cache file can't be created, onCreate fails with a RuntimeException instead
            // of running without a recording target.
            recordingFile = File.createTempFile("recording", ".pcm", getCacheDir());
        } catch (IOException e) {
            throw new RuntimeException("Couldn't create file on SD card", e);
        }

        // Created on the UI thread, so messages posted from Timer and background threads are
        // handled there. Each message carries no data; the image comes from the current flags and
        // frameIndex.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (needsRedraw) {
                    if (babyView.getVisibility() != View.VISIBLE)
                        babyView.setVisibility(View.VISIBLE);

                    // normalBitmap is null until LoadImagesTask sets it, so this can clear the
                    // view.
                    babyView.setImageBitmap(normalBitmap);
                    babyView.invalidate();
                    needsRedraw = false;
                }
                // While images are still loading, only the needsRedraw step above runs.
                if (loading) {
                    return;
                }
                String logM = "currentBottom =" + frameIndex + ", talkingActive=" + talking + ", hurtActive=" + hurt
                        + ", danceActive= " + dancing + " ,boredActive=" + bored + " ,recording=" + recording + ", reset=" + reset;

                Log.i("KM", logM);

                // Priority when several flags are set: talking, recording, bored, hurt, dancing,
                // then reset. reset shows the normal image once and is then cleared.
                try {
                    if (talking) {
                        babyView.setImageBitmap(talkingFrames[frameIndex]);
                        babyView.invalidate();
                    } else if (recording) {
                        babyView.setImageBitmap(listeningBitmap);
                        babyView.invalidate();
                    } else if (bored) {
                        babyView.setImageBitmap(nappingFrames[frameIndex]);
                        babyView.invalidate();
                    } else if (hurt) {
                        Log.i("KM", "Showing Hurt Animation");
                        babyView.setImageBitmap(hurtFrames[frameIndex]);
                        babyView.invalidate();
                    } else if (dancing) {
                        babyView.setImageBitmap(danceFrames[frameIndex]);
                        babyView.invalidate();
                    } else if (reset) {
                        babyView.setImageBitmap(normalBitmap);
                        babyView.invalidate();
                        reset = false;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        babyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                final int action = motionEvent.getAction();
                // Touches are ignored while talking, dancing, recording or crying, and before images
                // load. A handled touch is consumed.
                if (action == MotionEvent.ACTION_DOWN && !talking && !dancing && !recording && !hurt) {

                    // y is used only in the log line below.
                    final float y = motionEvent.getY();
                    if (!loading) {
                        bored = false;
                        hurt = true;
                        frameIndex = 0;

                        Log.i("KM", "Height =" + babyView.getHeight() + " Y=" + y);

                        // Each touch runs HurtTask every 350 ms on the Timer that onStop cancels.
                        timer.schedule(new HurtTask(), new Date(), 350);
                        try {
                            // ouchSound stays null if its creation failed; the exception is
                            // swallowed.
                            ouchSound.play();
                        } catch (Exception e) {

                        }
                        return true;
                    }
                }
                return false;
            }
        });

        try {
            danceSound = createSound(R.raw.dance);
        } catch (Throwable t) {
            // Go on without the sound if it can't be created.
            Log.i("KM", "Error Creating Sounds", t);
        }

        try {
            ouchSound = createSound(R.raw.ouch);
        } catch (Throwable t) {
            // Go on without the sound if it can't be created.
            Log.i("KM", "Error Creating Sounds", t);
        }


        // Uses the first accelerometer found. Without one, accelerometer stays null and onStart
        // never registers the listener.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            accelerometer = sensors.get(0);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Shaking the phone makes the baby dance.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER || event.values.length < 3) {
            return;
        }
        if (talking || hurt || recording) {
            return;
        }
        if (dancing) {
            return;
        }

        // Events closer together than 100 ms are skipped; step is the elapsed time in ms since the
        // last handled event.
        sensorTime = System.currentTimeMillis();
        if ((sensorTime - lastSensorTime) > 100) {
            long step = sensorTime - lastSensorTime;

            lastSensorTime = sensorTime;

            accelX = event.values[0];
            accelY = event.values[1];
            accelZ = event.values[2];

            // Change in the sum of the three axes per ms, scaled by 10000. A total change of 15
            // over 110 ms gives 15 / 110 × 10000 ≈ 1364, above 1300, so the dance starts. Equal
            // and opposite changes on two axes cancel out.
            shakeForce = (Math.abs(accelX + accelY + accelZ - lastX - lastY - lastZ) / step) * 10000;
            if (shakeForce > 1300) {
                bored = false;
                frameIndex = 0;
                dancing = true;
                danceSound.play();
            }

            // The previous reading updates on every handled event, whether or not it triggered a
            // dance.
            lastX = accelX;
            lastY = accelY;
            lastZ = accelZ;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // loading blocks touches and animations until LoadImagesTask finishes; running lets
        // playback run again.
        needsRedraw = true;
        loading = true;
        running = true;

        // A new Timer is needed each time because onStop cancels the old one, and a cancelled
        // Timer can't schedule tasks. All tasks share its single thread, so they never run at the
        // same time.
        timer = new Timer();
        timer.schedule(new TalkTickTask(), new Date(), 250);
        timer.schedule(new DanceTask(), new Date(), 250);
        timer.schedule(new IdleTask(), new Date(), 1000);

        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        frameIndex = 0;
        // When loading completes, its onPostExecute starts the first RecordingTask.
        new LoadImagesTask().execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // These two flags end PlaybackTask's write loop and recordAudio's read loop on their own
        // threads.
        running = false;
        recordingEnabled = false;
        try {
            // Cancelling the Timer also stops any HurtTask scheduled on it.
            timer.cancel();
        } catch (Throwable t) {
        }

        try {
            sensorManager.unregisterListener(this);
        } catch (Throwable t) {
        }
        // Each cleanup step has its own try so a failure, such as a null field, doesn't skip the
        // later steps.
        try {
            danceSound.stop();
        } catch (Throwable t) {
        }
        try {
            danceSound.release();
        } catch (Throwable t) {
        }
        try {

            babyView.setVisibility(ImageView.GONE);

        } catch (Throwable t) {
        }
        // normalBitmap is talkingFrames[0], so the talking loop below recycles it.
        normalBitmap = null;
        try {
            for (int i = 0; i < talkingFrames.length; i++) {
                talkingFrames[i].recycle();
                talkingFrames[i] = null;
            }
        } catch (Throwable t) {
        }
        try {
            // hurtFrames also holds normalBitmap and a second reference to each crying bitmap, so
            // recycle is called on some bitmaps more than once.
            for (int i = 0; i < hurtFrames.length; i++) {
                hurtFrames[i].recycle();
                hurtFrames[i] = null;
            }
        } catch (Throwable t) {
        }
        try {
            for (int i = 0; i < nappingFrames.length; i++) {
                nappingFrames[i].recycle();
                nappingFrames[i] = null;
            }
        } catch (Throwable t) {
        }
        try {
            for (int i = 0; i < danceFrames.length; i++) {
                danceFrames[i].recycle();
                danceFrames[i] = null;
            }
        } catch (Throwable t) {
        }
        try {
            listeningBitmap.recycle();
            listeningBitmap = null;
        } catch (Exception e) {

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // ouchSound is released here instead of in onStop, so touches work again after a
            // restart without creating it again.
            ouchSound.release();
        } catch (Throwable t) {
        }
        // Removes the temp recording created in onCreate.
        recordingFile.delete();
    }

//////////INNER CLASSES////////////////////

    private class TalkTickTask extends TimerTask {
        @Override
        public void run() {
            if (resetRequested) {
                resetRequested = false;
                reset = true;
            } else if (talking || hurt || dancing || recording || bored || frameIndex == 0) {

                if (!talking) {
                    if (hurt || dancing || recording || bored || frameIndex == 0) {

                    } else {
                        Log.e("KM", "reset in talking=");
                        frameIndex = 0;
                        handler.sendMessage(handler.obtainMessage());
                    }

                    if (recording) {
                        handler.sendMessage(handler.obtainMessage());
                    }
                    return;
                } else {
                    lastActivityTime = System.currentTimeMillis();
                    frameIndex++;
                    // Wraps at the talking frame count.
                    if (frameIndex == talkingIds.length) {
                        frameIndex = 0;
                    }
                }
            } else if (!talking && !hurt && !dancing && !recording && !bored && frameIndex != 0) {
                Log.e("KM", "reset in talking=");
                frameIndex = 0;
            }
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Runs every 250 ms but acts only while dancing, moving frameIndex through the dance frames
     * and counting full loops in danceCycles.
     */
    private class DanceTask extends TimerTask {
        @Override
        public void run() {
            if (!dancing) {
                return;
            }
            lastActivityTime = System.currentTimeMillis();
            frameIndex++;
            if (frameIndex == danceIds.length) {
                frameIndex = 0;
                danceCycles++;
            }
            // The dance ends after 9 full loops of the dance frames, about 11 seconds with 5
            // frames at 250 ms. sleepRequested then keeps recordAudio from reading for one more
            // second.
            if (danceCycles >= 9) {
                dancing = false;
                danceCycles = 0;
                // reset makes the Handler return to the normal image after the dance.
                sleepRequested = true;

                try {
                    danceSound.stop();
                } catch (Throwable t) {
                }
                try {
                    danceSound.release();
                } catch (Throwable t) {
                }
                reset = true;
            }
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Plays the recording file back through a streaming AudioTrack in chunks of the minimum buffer
     * size. When it finishes, it clears talking, sets reset so the normal image returns, and
     * starts a new RecordingTask.
     */
    private class PlaybackTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {
            Log.v("KM", "Talking start...");
            AudioTrack audioStream;
            try {


                int playChunk = AudioTrack.getMinBufferSize(playbackSampleRate,
                        playbackChannels, playbackEncoding);


                byte[] buffer = new byte[playChunk];
                DataInputStream dis = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(
                                recordingFile)));

                audioStream = new AudioTrack(AudioManager.STREAM_MUSIC,
                        playbackSampleRate, playbackChannels,
                        playbackEncoding, playChunk,
                        AudioTrack.MODE_STREAM);

                audioStream.play();

                // The loop stops when the file is exhausted or when onStop clears running.
                while (dis.available() > 0 && running) {
                    int count = dis.read(buffer);
                    audioStream.write(buffer, 0, count);
                    Log.v("KM", "Talking still...");
                }

                try {
                    dis.close();
                } catch (Exception e) {

                }
                try {
                    // A 100 ms pause before talking is cleared.
                    Thread.sleep(100);
                } catch (Exception e) {

                }

                talking = false;
                reset = true;
            } catch (Throwable t) {
                Log.e("KM", "Playback Failed");
                return null;
            }

            try {
                audioStream.stop();
                audioStream.release();
                // Starting a fresh RecordingTask gives the microphone back to recordAudio and
                // closes the listen-and-repeat cycle.
                RecordingTask recordingTask = new RecordingTask();
                if (recordingTask.getStatus() != AsyncTask.Status.RUNNING) {
                    recordingTask.execute();
                }
            } catch (Throwable t) {
            }
            return null;

        }

    }

    /**
     * Runs recordAudio on a background thread. Any Throwable is logged and ends this listening
     * cycle.
     */
    private class RecordingTask extends AsyncTask<Void, Void, Void> {
        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... v) {
            try {
                recordAudio();
            } catch (Throwable t) {
                Log.e("KM", "Recording Failed:", t);
            }


            return null;
        }

        protected void onRecordingDone(Void result) {

        }

        /**
         * Calls the empty onRecordingDone hook.
         */
        protected void onPostExecute(Void result) {
            onRecordingDone(result);
        }
    }

    /**
     * Runs every second. Any activity or loading refreshes lastActivityTime. After 10000 ms with
     * none, it shows the napping frame and refreshes the time again, so the image is re-posted
     * every 10 seconds while bored stays set.
     */
    private class IdleTask extends TimerTask {
        @Override
        public void run() {
            if (recording || loading || talking || hurt || dancing) {
                lastActivityTime = System.currentTimeMillis();
            } else if ((System.currentTimeMillis() - lastActivityTime) < 10000) {
                return;
            } else {
                // With one napping frame, idleIndex goes 0 → 1, wraps to 0, and frameIndex becomes
                // 0.
                idleIndex++;
                if (idleIndex == nappingIds.length) {
                    idleIndex = 0;
                }

                frameIndex = idleIndex;
                bored = true;
                lastActivityTime = System.currentTimeMillis();
                handler.sendMessage(handler.obtainMessage());
            }
        }
    }

    /**
     * Runs every 350 ms for a single touch and moves frameIndex through hurtFrames.
     */
    private class HurtTask extends TimerTask {
        @Override
        public void run() {
            if (!hurt) {
                return;
            }
            if (hurtFrames == null) {
                return;
            }
            // The first run happens as soon as the task is scheduled, so frameIndex goes from 0 to
            // 1 at once.
            frameIndex++;
            lastActivityTime = System.currentTimeMillis();
            Log.v("KM", "Hurt:" + hurtFrames);
            // With n crying frames, hurtFrames has 2n+1 entries. For example, 3 crying frames give
            // 7 frames at 350 ms, about 2.4 seconds. cancel() stops this task only, not the shared
            // Timer.
            if (hurt && frameIndex >= hurtFrames.length) {
                cancel();
                hurt = false;
                reset = true;
            }
            handler.sendMessage(handler.obtainMessage());

        }
    }

    private class LoadImagesTask extends AsyncTask<String, Integer, String> {
        /**
         * Decodes every bitmap for variant on a background thread, then sets recordingEnabled and
         * clears loading.
         */
        protected String doInBackground(String... args) {

            int[] talking1Ids = new int[]{R.drawable.talking10, R.drawable.talking11, R.drawable.talking12, R.drawable.talking13, R.drawable.talking14};
            int[] talking2Ids = new int[]{R.drawable.talking20, R.drawable.talking21, R.drawable.talking22, R.drawable.talking23};
            int[] talking3Ids = new int[]{R.drawable.talking30, R.drawable.talking31, R.drawable.talking32, R.drawable.talking33, R.drawable.talking34};

            if (variant == 1) {
                talkingIds = talking1Ids;
            } else if (variant == 2) {
                talkingIds = talking2Ids;
            } else if (variant == 3) {
                talkingIds = talking3Ids;
            }

            talkingFrames = new Bitmap[talkingIds.length];
            for (int i = 0; i < talkingIds.length; i++) {
                talkingFrames[i] = BitmapFactory.decodeResource(getResources(),
                        talkingIds[i]);
            }
            Log.i("KM", "Loaded Talking");


            // The first talking frame doubles as the normal image. The message lets the Handler
            // show it at once through needsRedraw, while loading is still true.
            normalBitmap = talkingFrames[0];
            Log.i("KM", "Loaded Normal");
            handler.sendMessage(handler.obtainMessage());
            int[] dancing1Ids = new int[]{R.drawable.dancing10, R.drawable.dancing11, R.drawable.dancing12, R.drawable.dancing13, R.drawable.dancing14};
            int[] dancing2Ids = new int[]{R.drawable.dancing20, R.drawable.dancing21, R.drawable.dancing22, R.drawable.dancing23, R.drawable.dancing24};
            int[] dancing3Ids = new int[]{R.drawable.dancing30, R.drawable.dancing31, R.drawable.dancing32, R.drawable.dancing33, R.drawable.dancing34, R.drawable.dancing35};

            if (variant == 1) {
                danceIds = dancing1Ids;
            } else if (variant == 2) {
                danceIds = dancing2Ids;
            } else if (variant == 3) {
                danceIds = dancing3Ids;
            }

            danceFrames = new Bitmap[danceIds.length];
            for (int i = 0; i < danceIds.length; i++) {
                danceFrames[i] = BitmapFactory.decodeResource(getResources(),
                        danceIds[i]);
            }
            Log.i("KM", "Loaded dance");

            int[] crying1Ids = new int[]{R.drawable.crying11, R.drawable.crying12, R.drawable.crying13};
            int[] crying2Ids = new int[]{R.drawable.crying21, R.drawable.crying22, R.drawable.crying23};
            int[] crying3Ids = new int[]{R.drawable.crying31, R.drawable.crying32, R.drawable.crying33, R.drawable.crying34};

            if (variant == 1) {
                hurtIds = crying1Ids;
            } else if (variant == 2) {
                hurtIds = crying2Ids;
            } else if (variant == 3) {
                hurtIds = crying3Ids;
            }

            // Crying frames, then the normal frame, then the crying frames again.
            hurtFrames = new Bitmap[hurtIds.length + hurtIds.length + 1];
            for (int i = 0; i < hurtIds.length; i++) {
                hurtFrames[i] = BitmapFactory.decodeResource(getResources(),
                        hurtIds[i]);
            }

            // With 3 crying ids, indices 0–2 are crying, 3 is normal, and 4–6 point to the same
            // bitmaps as 0–2, so nothing is decoded twice.
            hurtFrames[hurtIds.length] = normalBitmap;

            for (int i = 0; i < hurtIds.length; i++) {
                hurtFrames[hurtIds.length + 1 + i] = hurtFrames[i];
            }

            Log.i("KM", "Loaded Hurt");


            // One napping frame; nappingIds holds one zero entry and is used only for its length
            // in IdleTask.
            nappingFrames = new Bitmap[1];
            nappingIds = new int[1];
            if (variant == 1) {
                listeningBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.babylistening1);


                nappingFrames[0] = BitmapFactory.decodeResource(getResources(),
                        R.drawable.napping1);
            } else if (variant == 2) {
                listeningBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.babylistening2);


                nappingFrames[0] = BitmapFactory.decodeResource(getResources(),
                        R.drawable.napping2);
            } else if (variant == 3) {
                listeningBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.babylistening3);


                nappingFrames[0] = BitmapFactory.decodeResource(getResources(),
                        R.drawable.napping3);
            }

            // recordingEnabled is set before loading is cleared and before onPostExecute starts
            // RecordingTask, so the recordAudio loop runs on its first check.
            recordingEnabled = true;

            lastActivityTime = System.currentTimeMillis();
            // Clearing loading lets touches, Handler animations and IdleTask's idle countdown
            // begin.
            loading = false;

            return null;
        }

        protected void onResourcesLoaded(String result) {
            new RecordingTask().execute();
        }

        /**
         * Runs on the UI thread after doInBackground, where onResourcesLoaded starts the first
         * listening cycle.
         */
        protected void onPostExecute(String result) {
            onResourcesLoaded(result);
        }
    }

}
