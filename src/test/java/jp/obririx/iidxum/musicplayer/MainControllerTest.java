/*
 * Drives MainController's static API the way the game does. Audio is written with
 * EncriptAudioFile, a comma-separated playlist is set, and playback is requested and followed
 * through status strings. setUp builds the host activity and calls Init with a key and IV;
 * tearDown calls Term so no player state reaches the next test. The until helper steps the paused
 * main Looper one task at a time until a condition holds, while idleFor moves the clock to advance
 * the playback position by exact amounts.
 */
package jp.obririx.iidxum.musicplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The game's calls to MainController; the 32 ms ticks come from its timer thread through the
// (paused) main Looper, and the player's clock is Robolectric's SystemClock.
@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {
    /**
     * Both are 16 bytes, the sizes AES with CBC needs; the encryption test decrypts with them to
     * check the written file.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final byte[] IV = "fedcba9876543210".getBytes();
    static final ShadowLooper MAIN = shadowOf(getMainLooper());

    Activity activity;
    ShadowAudioManager audio;

    @Before
    public void setUp() {
        // A view traversal posted by any activity still alive blocks the ticks until its frame runs;
        // with no frame delay, running it doesn't move the player's clock.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The shadow exposes the audio focus request and the abandoned listener, so focus handling
        // can be checked.
        audio = shadowOf(activity.getSystemService(AudioManager.class));
        assertTrue(MainController.Init(activity, KEY, IV));
    }

    @After
    public void tearDown() {
        // Term also abandons audio focus and sets the status back to UNINITIALIZED, as the first
        // test checks.
        MainController.Term();
    }

    // 8 kHz 8-bit mono WAV: 8 bytes a millisecond.
    static byte[] wav(int ms) {
        // The header is 44 bytes, followed by 8 bytes a millisecond. For 3000 ms that is 24000
        // data bytes and 24044 in all, and the RIFF size field is 36 + 24000 = 24036.
        ByteBuffer b = ByteBuffer.allocate(44 + ms * 8).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are format 1, one channel, 8000 samples a second, 8000 bytes a second, a
        // block of one byte and 8 bits a sample.
        b.put("RIFF".getBytes()).putInt(36 + ms * 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(ms * 8);
        return b.array();
    }

    // Encrypts a 3 s track for each name but "missing"; returns the comma-separated paths.
    String tracks(String... names) {
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            String path = path(name);
            if (!name.equals("missing")) {
                assertTrue(MainController.EncriptAudioFile(wav(3000), path));
            }
            // The "missing" path is still listed, which gives the playlist an entry with no file
            // behind it.
            list.append(list.length() > 0 ? "," : "").append(path);
        }
        return list.toString();
    }

    String path(String name) {
        return new File(activity.getFilesDir(), "music/" + name + ".wav").getPath();
    }

    // Runs the timer's ticks one by one until the condition holds.
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The limit of 10000 steps stops a condition that is never met. When the Looper is idle, a
        // 1 ms sleep lets the timer thread post its next tick; otherwise a single task runs, so
        // the condition is checked after each one.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("condition not reached", i < 10000);
            if (MAIN.isIdle()) {
                Thread.sleep(1);
            } else {
                MAIN.runOneTask();
            }
        }
    }

    static void playing(String path) throws InterruptedException {
        // All three must hold at once: the PLAYING status, the player playing, and the expected
        // current path.
        until(() -> MainController.GetMusicPlayerStatus().equals("PLAYING")
                && MainController.IsPlaying() && path.equals(MainController.GetCurrentMusic()));
    }

    static void playToEnd() {
        // This moves the clock by exactly the time left, so the track reaches its end.
        MAIN.idleFor(Duration.ofMillis(MainController.GetDuration() - MainController.GetCurrentPosition()));
    }

    @Test
    public void initTakesFocusTermGivesItBackBadKeyFailsCleanly() throws Exception {
        // Init requested focus with this listener, and Term abandons that same listener.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        MainController.Term();
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
        assertEquals("UNINITIALIZED", MainController.GetMusicPlayerStatus());

        assertTrue(MainController.Init(activity, KEY, IV));
        String list = tracks("a");
        // A 5-byte key is still accepted by Init. Encryption then fails, and a play request is
        // dropped: the status settles on IDLE with index -1. An empty key makes Init itself return
        // false.
        assertTrue(MainController.Init(activity, new byte[5], IV));
        assertFalse(MainController.EncriptAudioFile(wav(10), path("b")));
        MainController.SetPlayList(list);
        assertTrue(MainController.PlayRequest(list));
        until(() -> !MainController.IsPlayRequested());
        assertEquals("IDLE", MainController.GetMusicPlayerStatus());
        assertEquals(-1, MainController.GetCurrentIndex());
        assertFalse(MainController.Init(activity, new byte[0], IV));
    }

    @Test
    public void encryptedFilePlays() throws Exception {
        // The nested directories do not exist beforehand, so encryption must create them.
        String path = new File(activity.getFilesDir(), "new/dir/a.wav").getPath();
        assertTrue(MainController.EncriptAudioFile(wav(3000), path));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // The file is exactly the WAV under AES/CBC/PKCS5 with KEY and IV.
        assertArrayEquals(wav(3000), cipher.doFinal(Files.readAllBytes(new File(path).toPath())));

        MainController.SetPlayList(path);
        assertTrue(MainController.PlayRequest(path));
        playing(path);
        // The duration comes from the 3000 ms WAV. Idling 1000 ms moves the position to exactly
        // 1000.
        assertEquals(3000, MainController.GetDuration());
        MAIN.idleFor(Duration.ofMillis(1000));
        assertEquals(1000, MainController.GetCurrentPosition());
    }

    @Test
    public void playListIsSetListedAndCleared() throws Exception {
        // Entries are not checked against files. GetPlayOrder joins them with commas, and
        // GetMusicPaths ends each one with a newline.
        MainController.SetPlayList("a,b,c");
        assertEquals(3, MainController.GetMusicListLength());
        assertEquals("a,b,c", MainController.GetPlayOrder());
        assertEquals("a\nb\nc\n", MainController.GetMusicPaths());

        String list = tracks("a", "b");
        MainController.SetPlayList(list);
        // A null request starts from the first entry of the list.
        assertTrue(MainController.PlayRequest(null));
        playing(path("a"));
        // Clearing the list stops playback, and a null request then has nothing to play.
        MainController.SetPlayList(null);
        assertEquals(0, MainController.GetMusicListLength());
        until(() -> !MainController.IsPlaying());
        assertFalse(MainController.PlayRequest(null));
    }

    @Test
    public void playRequestSkipsMissingAndChangesTrackWhilePlaying() throws Exception {
        MainController.SetPlayList(tracks("missing", "a", "b"));
        // A path that is not in the list is refused.
        assertFalse(MainController.PlayRequest(path("unknown")));
        // The missing first entry is skipped, so track a plays at index 1.
        assertTrue(MainController.PlayRequest(null));
        playing(path("a"));
        assertEquals(1, MainController.GetCurrentIndex());

        // Asking for another listed track while playing sets the change target to its index, 2.
        // The status then passes through CHANGE, and the target returns to -1 once b plays.
        assertTrue(MainController.PlayRequest(path("b")));
        assertEquals(2, MainController.GetChangeTargetIndex());
        until(() -> MainController.GetMusicPlayerStatus().equals("CHANGE"));
        playing(path("b"));
        assertEquals(-1, MainController.GetChangeTargetIndex());
    }

    @Test
    public void pauseResumeFocusLossAndReset() throws Exception {
        MainController.SetPlayList(tracks("a"));
        MainController.PlayRequest(null);
        playing(path("a"));
        // Pausing at 500 ms freezes the position through the 700 ms of paused time. Resuming and
        // playing 300 ms more gives 800.
        MAIN.idleFor(Duration.ofMillis(500));
        MainController.Pause();
        until(() -> MainController.GetMusicPlayerStatus().equals("PAUSE"));
        MAIN.idleFor(Duration.ofMillis(700));
        assertFalse(MainController.IsPlaying());
        assertEquals(500, MainController.GetCurrentPosition());

        assertTrue(MainController.PlayRequest(null));
        playing(path("a"));
        MAIN.idleFor(Duration.ofMillis(300));
        assertEquals(800, MainController.GetCurrentPosition());

        // A transient focus loss pauses playback, and PlayRequest resumes it.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> MainController.GetMusicPlayerStatus().equals("PAUSE"));
        MainController.PlayRequest(null);
        playing(path("a"));
        // ResetStatus takes effect at once, without ticks: playback stops, the request is cleared,
        // the status is IDLE and the index is -1.
        MainController.ResetStatus();
        assertFalse(MainController.IsPlaying());
        assertFalse(MainController.IsPlayRequested());
        assertEquals("IDLE", MainController.GetMusicPlayerStatus());
        assertEquals(-1, MainController.GetCurrentIndex());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() throws Exception {
        MainController.SetPlayList(tracks("a", "missing", "b"));
        MainController.SetRepeatMode(7); // taken as 0
        MainController.PlayRequest(null);
        playing(path("a"));
        // With repeat mode 0, the end of a skips the missing entry and moves to b. The end of b
        // finishes the list, leaving IDLE with the player at STATE_ENDED.
        playToEnd();
        playing(path("b"));
        playToEnd();
        until(() -> !MainController.IsPlayRequested());
        assertEquals("IDLE", MainController.GetMusicPlayerStatus());
        assertEquals("STATE_ENDED", MainController.GetExoPlayerStatus());

        MainController.SetRepeatMode(2);
        // In repeat mode 2 the request resumes at b, and b's end wraps around to a.
        MainController.PlayRequest(null);
        playing(path("b"));
        playToEnd();
        playing(path("a"));

        MainController.SetRepeatMode(1);
        // Repeat mode 1 restarts the current track: 3300 ms on a 3000 ms track leaves it playing
        // at 300.
        MAIN.idleFor(Duration.ofMillis(3300));
        assertTrue(MainController.IsPlaying());
        assertEquals(300, MainController.GetCurrentPosition());
    }

    @Test
    public void forwardAndBack() throws Exception {
        MainController.SetPlayList(tracks("a", "missing", "b", "c"));
        // Without playback, ForwardMusic steps over the missing entry. In mode 0 it stops at the
        // last entry, in mode 2 it wraps to a, and BackMusic at index 0 stays on a.
        assertEquals(path("a"), MainController.ForwardMusic());
        assertEquals(path("b"), MainController.ForwardMusic());
        assertEquals(path("c"), MainController.ForwardMusic());
        assertEquals(path("c"), MainController.ForwardMusic());
        MainController.SetRepeatMode(2);
        assertEquals(path("a"), MainController.ForwardMusic());
        assertEquals(path("a"), MainController.BackMusic());
        assertEquals(0, MainController.GetCurrentIndex());

        MainController.PlayRequest(path("c"));
        playing(path("c"));
        // While c plays, forwarding wraps to a and sets the change target to 0.
        assertEquals(path("a"), MainController.ForwardMusic());
        assertEquals(0, MainController.GetChangeTargetIndex());
        playing(path("a"));
        assertEquals(path("b"), MainController.ForwardMusic());
        playing(path("b"));
        MAIN.idleFor(Duration.ofMillis(2500));
        // At 2500 ms into b, BackMusic restarts b at position 0 with no change target. At 1500 ms
        // after that restart, it moves to the previous entry, a.
        assertEquals(path("b"), MainController.BackMusic());
        assertEquals(0, MainController.GetCurrentPosition());
        assertEquals(-1, MainController.GetChangeTargetIndex());
        MAIN.idleFor(Duration.ofMillis(1500));
        assertEquals(path("a"), MainController.BackMusic());
        playing(path("a"));
    }

    @Test
    public void shuffleVolumeAndPosition() throws Exception {
        String list = tracks("a", "b", "c", "d", "e");
        MainController.SetPlayList(list);
        MainController.PlayRequest(path("c"));
        playing(path("c"));
        MainController.SetShuffleMode(true);
        // Turning shuffle on moves the current track to index 0 and makes the order a permutation
        // of the list. Turning it off restores the list order with c back at index 2, and playback
        // is not interrupted.
        assertEquals(0, MainController.GetCurrentIndex());
        assertEquals(path("c"), MainController.GetCurrentMusic());
        String[] order = MainController.GetPlayOrder().split(",");
        Arrays.sort(order);
        assertEquals(list, String.join(",", order));
        MainController.SetShuffleMode(false);
        assertEquals(list, MainController.GetPlayOrder());
        assertEquals(2, MainController.GetCurrentIndex());
        assertTrue(MainController.IsPlaying());

        MainController.SetVolume(0.25f);
        // The volume and the position read back exactly as they were set.
        assertEquals(0.25f, MainController.GetVolume(), 0f);
        MainController.SetCurrentPosition(1500);
        assertEquals(1500, MainController.GetCurrentPosition());
    }

    @Test
    public void debugCallsFollowTheStateMachine() throws Exception {
        assertEquals("Hello ExoPlayer.", MainController.Hello());
        assertEquals("STATE_IDLE", MainController.GetExoPlayerStatus());
        MainController.SetPlayList(tracks("a"));
        MainController.PlayRequest(null);
        assertTrue(MainController.IsPlayRequested());
        // While the controller is LOADING, the player reports STATE_BUFFERING, and once it is
        // PLAYING the player reports STATE_READY with a known duration.
        until(() -> MainController.GetMusicPlayerStatus().equals("LOADING"));
        assertEquals("STATE_BUFFERING", MainController.GetExoPlayerStatus());
        until(() -> MainController.GetMusicPlayerStatus().equals("PLAYING"));
        assertEquals("STATE_READY", MainController.GetExoPlayerStatus());
        assertNotEquals(0, MainController.GetDuration());
    }
}
