/*
 * Tests AudioSound against Robolectric's SoundPool. The pool's recorded plays are read by
 * reflection from AudioSound's private pool field and the shadow's playedSounds list. Each test
 * builds the activity first so that a context exists, then makes a fresh AudioSound. Every load
 * returns sample id 0, so onLoadComplete(null, 0, 0) marks that load as decoded.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's SoundPool answers sample id 0 to every load of an asset and never calls back, so
 * the tests call onLoadComplete as the pool would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSoundTest {

    private AudioSound sound;

    @Before
    public void setUp() {
        Robolectric.buildActivity(Cocos2dxActivity.class).create();
        sound = new AudioSound();
    }

    /** What reached the pool's play(). */
    private List<Playback> playbacks() {
        SoundPool pool = ReflectionHelpers.getField(sound, "m_soundPool");
        return ReflectionHelpers.getField(Shadow.extract(pool), "playedSounds");
    }

    @Test
    public void loadCachesAnEntryThatWaitsForTheDecodedSample() {
        AudioSound.SoundInfo info = sound.load("shot.wav", 5);

        // An id of -1 marks an entry whose sample has not been decoded yet.
        assertEquals(-1, info.id);
        assertEquals(5, info.priority);
        // Loading the same name again returns the cached entry, and its priority stays 5 instead
        // of 9.
        assertSame(info, sound.load("shot.wav", 9));
        sound.onLoadComplete(null, 0, 0);
        assertEquals(0, info.id);
        assertNull(sound.load("none.wav", 5));
    }

    @Test
    public void playWaitsForTheDecodingThenUsesTheLoadTimePriorityAndTheLoop() {
        Thread game = Thread.currentThread();
        // The helper thread waits until the test thread is in a timed wait inside play, so the
        // callback arrives while play is blocked.
        new Thread(() -> {
            while (game.getState() != Thread.State.TIMED_WAITING) {
                Thread.yield();
            }
            sound.onLoadComplete(null, 0, 0);
        }).start();

        long start = System.nanoTime();
        assertEquals(1, sound.play("shot.wav", 7, -1));
        // Taking under 0.4 s shows that play wakes on the callback rather than sleeping out its
        // wait.
        assertTrue(System.nanoTime() - start < 400_000_000L);
        assertEquals(1, sound.play("shot.wav", 0, 2));
        // Each Playback holds sample 0, volumes 1 and 1, priority, loop and rate 1; both carry
        // priority 7, so the 0 in the second call is ignored.
        assertEquals(Arrays.asList(new Playback(0, 1, 1, 7, -1, 1), new Playback(0, 1, 1, 7, 2, 1)),
                playbacks());
    }

    @Test
    public void playGivesZeroForAMissingOrUndecodedSound() {
        assertEquals(0, sound.play("none.wav", 0, 0));
        // No callback comes in this test, so the sound stays undecoded and play returns 0 without
        // reaching the pool.
        assertEquals(0, sound.play("shot.wav", 0, 0));
        assertTrue(playbacks().isEmpty());
    }

    @Test
    public void releaseLeavesNothingToPlay() {
        sound.load("shot.wav", 0);
        sound.onLoadComplete(null, 0, 0);
        sound.release();

        // After release, even a decoded sound gives 0.
        assertEquals(0, sound.play("shot.wav", 0, 0));
    }
}
