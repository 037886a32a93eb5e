/*
 * Runs BabyPlayer under Robolectric with a fake microphone, speaker, accelerometer and media
 * clock. setUp gives every clip a 300 ms length and installs an AudioRecord source that fills each
 * read with silence or LOUD samples, counting reads as it goes. Tests launch the activity, tap its
 * image view, and read private fields by reflection. Because the app's own threads run in real
 * time, waitFor polls between short sleeps and idles the main looper first so posted UI updates
 * land. tearDown unregisters the speaker and destroys any activity still held.
 */
package com.km.life.babyboy.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.km.life.babyboy.R;
import com.km.sound.SoundPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Drives BabyPlayer as a user drives the phone, with Robolectric's shadows as its devices. */
@RunWith(RobolectricTestRunner.class)
public class BabyPlayerTest {
    /** 0x03E8: its low byte is negative as a Java byte, and it is below the reads' sample count. */
    private static final short LOUD = 1000;
    /**
     * Length every media source reports; endClip idles 10 ms past it so the completion listener
     * fires.
     */
    private static final int CLIP_MS = 300;

    /**
     * Counts every microphone read across all records; tests compare snapshots to tell whether
     * listening is running or has stopped.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * How many upcoming reads return LOUD; each read uses one, and the count never drops below
     * zero.
     */
    private final AtomicInteger loudReads = new AtomicInteger();
    /**
     * Each AudioRecord that has been read, kept once, so the leaving test can check that every one
     * was released.
     */
    private final CopyOnWriteArrayList<AudioRecord> microphones = new CopyOnWriteArrayList<>();
    /**
     * Set only by the talking test; ShadowAudioTrack keeps listeners statically, so tearDown must
     * remove it.
     */
    private ShadowAudioTrack.OnAudioDataWrittenListener speaker;
    private ActivityController<BabyPlayer> controller;
    private BabyPlayer player;
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        // variant and sleepRequested are static on BabyPlayer and carry across tests, so each test
        // starts from variant 1 with no sleep pending.
        BabyPlayer.variant = 1;
        BabyPlayer.sleepRequested = false;
        // MediaInfo(duration, preparation delay): 300 ms long and prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        // The microphone: quiet, but for as many loud reads as a test asks for.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                microphones.addIfAbsent(record);
                reads.incrementAndGet();
                // getAndUpdate returns the count before the decrement: with 3 set, reads see 3, 2,
                // 1 and get LOUD, and the fourth sees 0 and gets silence.
                short sample = loudReads.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? LOUD : 0;
                // Writes 16-bit little-endian samples, low byte first; the i + 1 bound skips a
                // trailing odd byte. For LOUD, data[i] is (byte) 0xE8, which is -24, and data[i +
                // 1] is 3.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                // Gives reads a real-time pace instead of a busy loop on the app's capture thread.
                pause(2);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (speaker != null) {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        if (controller != null) {
            // Runs the full shutdown so the app's threads and microphone stop before the next
            // test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensTheBabyScreenForEachVariant() {
        for (int variant = 1; variant <= 3; variant++) {
            BabyPlayer.variant = variant;
            launch();
            assertSame(((Bitmap[]) field("talkingFrames"))[0], shown());
            // Variant 2 has four talking frames; the others have five.
            assertEquals(variant == 2 ? 4 : 5, ((Bitmap[]) field("talkingFrames")).length);
            AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
            // The activity has raised the music stream to its maximum.
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // Quiet audio alone never starts a recording.
            int before = reads.get();
            // More than 100 silent reads pass without a recording starting.
            waitFor(() -> reads.get() > before + 100);
            assertFalse((Boolean) field("recording"));
            assertSame(field("normalBitmap"), shown());
            controller.pause().stop().destroy();
            // Cleared so tearDown does not destroy this activity a second time.
            controller = null;
        }
    }

    @Test
    public void talksBackEachPhraseAtDoubleSpeed() throws Exception {
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        AtomicInteger playbackRate = new AtomicInteger();
        CountDownLatch speaking = new CountDownLatch(1);
        CountDownLatch spoken = new CountDownLatch(1);
        // Captures every byte written to any AudioTrack and the sample rate it was played at.
        speaker = (track, data, format) -> {
            synchronized (heard) {
                heard.write(data, 0, data.length);
            }
            playbackRate.set(track.getSampleRate());
            speaking.countDown();
            try {
                // A real speaker takes its time: the first write lasts until the test lets it go.
                spoken.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        launch();

        // Three loud reads must move the baby to its listening image.
        loudReads.set(3);
        waitFor(() -> shown() == field("listeningBitmap"));
        // false means the view did not consume the touch: taps are ignored while listening.
        assertFalse(tap());
        assertTrue(speaking.await(10, TimeUnit.SECONDS));
        // 22050 Hz is twice the 11025 Hz recorded in the header below, hence double speed.
        assertEquals(22050, playbackRate.get());

        byte[] file = Files.readAllBytes(((File) field("recordingFile")).toPath());
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical WAV layout: sample rate at byte 24, data size at byte 40, samples from byte
        // 44.
        assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(file, 8, 4, "US-ASCII"));
        assertEquals(11025, wav.getInt(24));
        assertEquals(file.length - 44, wav.getInt(40));
        // Each read is taken here to be the minimum buffer for 11025 Hz mono 16-bit, so three loud
        // reads must appear as LOUD samples right after the header.
        int readSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        for (int i = 44; i < 44 + 3 * readSize; i += 2) {
            assertEquals(LOUD, wav.getShort(i));
        }

        Bitmap[] talkingFrames = (Bitmap[]) field("talkingFrames");
        // Talking frames advance while the speaker is still blocked in its first write, so the
        // animation runs alongside playback.
        waitFor(() -> shown() == talkingFrames[1]);
        waitFor(() -> shown() == talkingFrames[2]);
        assertFalse(tap());
        spoken.countDown();
        waitFor(() -> !(Boolean) field("talking") && shown() == field("normalBitmap"));
        synchronized (heard) {
            // The speaker received exactly the file's bytes, header included.
            assertArrayEquals(file, heard.toByteArray());
        }

        // A second phrase makes the speaker hear more than the first file, so listening resumes
        // after talking.
        loudReads.set(3);
        waitFor(() -> heard.size() > file.length);
    }

    @Test
    public void cryingSequencePlaysOnTouchOnly() {
        controller = Robolectric.buildActivity(BabyPlayer.class).create();
        player = controller.get();
        // With the activity only created, not yet started, a tap is not consumed.
        assertFalse(tap());
        controller.start().resume().visible();
        waitUntilListening();

        // Timer threads that exist before the touch.
        Set<Thread> timers = timerThreads();
        assertTrue(tap());
        assertTrue(mediaPlayer("ouchSound").isPlaying());
        Bitmap normal = (Bitmap) field("normalBitmap");
        // The first three hurt frames count as crying.
        Bitmap[] crying = Arrays.copyOf((Bitmap[]) field("hurtFrames"), 3);
        StringBuilder sequence = new StringBuilder();
        Bitmap[] last = {normal};
        // Logs each image change as N (normal) or C (crying) until hurt clears with the normal
        // image showing.
        waitFor(() -> {
            Bitmap now = shown();
            if (now != last[0]) {
                last[0] = now;
                sequence.append(now == normal ? 'N' : Arrays.asList(crying).contains(now) ? 'C' : '?');
            }
            return !(Boolean) field("hurt") && now == normal;
        });
        // Runs of C collapse to one, so any number of crying frames between normal images still
        // matches cry, normal, cry, normal.
        assertEquals("CNCN", sequence.toString().replaceAll("C+", "C"));
        // Every Timer thread still alive after the touch existed before it.
        assertTrue("no timer thread is left for a touch", timers.containsAll(timerThreads()));
    }

    @Test
    public void shakeDancesUntilNineLoopsThenListensAgain() {
        addAccelerometer();
        launch();

        // A small change from the first reading does not start a dance.
        tilt(0, 0, 9.8f);
        tilt(1, 0, 9.8f);
        assertFalse((Boolean) field("dancing"));
        assertTrue(tap());
        // A large change while the baby is hurt does not start a dance either.
        tilt(30, 30, 9.8f);
        assertFalse((Boolean) field("dancing"));
        waitFor(() -> !(Boolean) field("hurt") && shown() == field("normalBitmap"));

        tilt(1, 0, 9.8f);
        // The same large change once the baby is calm does start one.
        tilt(31, 30, 9.8f);
        assertTrue((Boolean) field("dancing"));
        assertTrue(mediaPlayer("danceSound").isPlaying());
        // Taps are ignored while dancing.
        assertFalse(tap());
        Bitmap[] danceFrames = (Bitmap[]) field("danceFrames");
        waitFor(() -> shown() == danceFrames[1]);
        waitFor(() -> !(Boolean) field("dancing") && shown() == field("normalBitmap"));
        // When the dance ends, its sound is released.
        assertNull(mediaPlayer("danceSound"));

        int before = reads.get();
        waitFor(() -> reads.get() > before);
    }

    @Test
    public void napsWhenLeftAloneAndWakesCryingOnTouch() {
        launch();
        // With no input, the first napping frame appears on its own.
        waitFor(() -> shown() == ((Bitmap[]) field("nappingFrames"))[0]);
        assertTrue(tap());
        waitFor(() -> Arrays.asList((Bitmap[]) field("hurtFrames")).subList(0, 3).contains(shown()));
    }

    @Test
    public void stopsEverythingOnLeavingAndLoadsAgainOnComingBack() {
        addAccelerometer();
        launch();
        Bitmap[] frames = (Bitmap[]) field("talkingFrames");
        // The activity itself is registered as the sensor listener.
        assertTrue(shadowOf(sensors).hasListener(player));

        controller.pause().stop();
        assertFalse(shadowOf(sensors).hasListener(player));
        assertEquals(View.GONE, view().getVisibility());
        // Leaving nulls the entries of the loaded frame arrays.
        assertNull(frames[0]);
        assertNull(mediaPlayer("danceSound"));
        // The first wait lets reads already in flight finish; the second shows that no new reads
        // begin.
        pause(1200);
        int before = reads.get();
        pause(1200);
        assertEquals(before, reads.get());
        for (AudioRecord microphone : microphones) {
            assertEquals("the microphone is let go", AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        }

        controller.restart().resume();
        // Coming back loads a new frame array rather than reusing the cleared one.
        waitFor(() -> field("talkingFrames") != frames && shown() == field("normalBitmap")
                && view().getVisibility() == View.VISIBLE);
        waitFor(() -> reads.get() > before);
    }

    @Test
    public void soundPlayerPlaysLoopsPausesStopsAndReleases() {
        // Exercised directly, outside any activity.
        SoundPlayer clip = new SoundPlayer(RuntimeEnvironment.getApplication(), R.raw.ouch);
        MediaPlayer media = ReflectionHelpers.getField(clip, "mediaPlayer");
        // Set so the test can see whether a completion clears it.
        BabyPlayer.sleepRequested = true;
        clip.loop();
        endClip();
        assertTrue("a loop starts again", media.isPlaying());
        assertTrue("only a clip that does not loop clears it", BabyPlayer.sleepRequested);
        clip.pause();
        assertFalse(media.isPlaying());
        clip.play();
        assertTrue(media.isPlaying());
        clip.stop();
        assertFalse(media.isPlaying());

        clip.play();
        endClip();
        assertFalse(media.isPlaying());
        assertFalse(BabyPlayer.sleepRequested);

        clip.release();
        assertNull(ReflectionHelpers.getField(clip, "mediaPlayer"));
        // After release, play finds no player and does nothing.
        clip.play();
    }

    private void launch() {
        // setup drives create, start, resume and visible in turn.
        controller = Robolectric.buildActivity(BabyPlayer.class).setup();
        player = controller.get();
        waitUntilListening();
    }

    /** The normal image also shows once while frames still load; reads start only after loading. */
    private void waitUntilListening() {
        waitFor(() -> shown() != null && shown() == field("normalBitmap") && reads.get() > 0);
    }

    /**
     * java.util.Timer names its threads Timer-0, Timer-1 and so on by default.
     */
    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    private ImageView view() {
        return player.findViewById(R.id.bottomRightView);
    }

    private Bitmap shown() {
        BitmapDrawable drawable = (BitmapDrawable) view().getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private Object field(String name) {
        return ReflectionHelpers.getField(player, name);
    }

    /**
     * Reads the activity's SoundPlayer field, then that object's private MediaPlayer.
     */
    private MediaPlayer mediaPlayer(String sound) {
        return ReflectionHelpers.getField(field(sound), "mediaPlayer");
    }

    private boolean tap() {
        // ACTION_DOWN at (10, 10); the return value tells whether the view consumed it.
        return view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** The accelerometer that BabyPlayer finds in onCreate. */
    private void addAccelerometer() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Events closer than 100 ms apart are dropped, so each one waits a little first. */
    private void tilt(float x, float y, float z) {
        pause(150);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
        // Runs whatever the event posted to the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the media player's clock run past the end of a clip. */
    private static void endClip() {
        // idleFor advances the shadow clock, which the shadow media player follows to its end and
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS + 10));
    }

    /** The app's own threads run in real time; the UI messages they send wait for the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 1000 tries 20 ms apart, so about 20 s plus idle time before giving up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            pause(20);
        }
        throw new AssertionError("timed out");
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
