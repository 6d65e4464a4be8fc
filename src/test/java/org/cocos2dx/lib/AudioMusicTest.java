/*
 * Tests AudioMusic under Robolectric by calling play, pause, resume, stop and release, then
 * checking the shadow MediaPlayers it creates. Those players are kept in players in the order they
 * were made, and state(n) reads the state of the n-th one. setUp runs before each test. It builds
 * the activity so that a context exists, gives every data source a fixed duration, and makes each
 * new shadow assert when a call comes in a state that does not allow it.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioMusicTest {

    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private final AudioMusic music = new AudioMusic();

    @Before
    public void setUp() {
        // Creating the activity runs onCreate, which stores the static context that the audio
        // classes use to open assets, so this must happen before any play.
        Robolectric.buildActivity(Cocos2dxActivity.class).create();
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // preparing completes during the play call.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A device throws where a call comes in the wrong state.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            // Players are added in creation order, so state(0) is the first player the test made.
            players.add(player);
        });
    }

    private State state(int player) {
        return shadowOf(players.get(player)).getState();
    }

    @Test
    public void playStartsTheTrackLoopingAndAnotherTrackReleasesIt() {
        music.play("theme.ogg");
        assertEquals(State.STARTED, state(0));
        assertTrue(players.get(0).isLooping());

        music.play("shot.wav");
        // END means the first player was released once the second track took over.
        assertEquals(State.END, state(0));
        assertEquals(State.STARTED, state(1));
        assertTrue(players.get(1).isLooping());
    }

    @Test
    public void playingTheCurrentTrackByANameBuiltAtRunTimeKeepsItsPlayer() {
        music.play("theme.ogg");
        // This name is an equal String but a different object, so a total of one player shows that
        // the current track is matched by content.
        music.play(new StringBuilder("theme").append(".ogg").toString());

        assertEquals(1, players.size());
        assertEquals(State.STARTED, state(0));
    }

    @Test
    public void aMissingTrackIsLoggedAndNothingPlays() {
        music.play("theme.ogg");
        music.play("none.ogg");

        // The missing asset creates no new player, yet the earlier track is still released.
        assertEquals(1, players.size());
        assertEquals(State.END, state(0));
        assertEquals("error: music not found: none.ogg",
                ShadowLog.getLogsForTag("KingShooter").get(0).msg);
    }

    @Test
    public void pauseResumeAndStopReachTheCurrentTrack() {
        music.play("theme.ogg");

        music.pause();
        assertEquals(State.PAUSED, state(0));
        music.resume();
        assertEquals(State.STARTED, state(0));
        music.stop();
        assertFalse(players.get(0).isPlaying());
        // Resuming after stop starts the same first player again, because no new player is
        // created.
        music.resume();
        assertEquals(State.STARTED, state(0));
    }

    @Test
    public void aTrackThatCannotBePreparedIsReleasedAndNothingPlays() {
        // A null MediaInfo makes the shadow fail to prepare, but the player has already been
        // created and must end up released.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        music.play("theme.ogg");

        assertEquals(State.END, state(0));
        // Once the provider is restored, the same name makes a second player, so the failed track
        // was not kept as current.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        music.play("theme.ogg");
        assertEquals(State.STARTED, state(1));
    }

    @Test
    public void releaseFreesThePlayerAndForgetsTheTrack() {
        music.play("theme.ogg");
        music.release();

        assertEquals(State.END, state(0));
        music.play("theme.ogg");
        assertEquals(State.STARTED, state(1));
    }
}
