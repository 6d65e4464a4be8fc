package org.cocos2dx.lib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

/**
 * Streams one looping background track from the "Sounds/" assets with a single MediaPlayer.
 */
public class AudioMusic {

    private MediaPlayer m_mediaPlayer = null;
    private String m_name = null;

    public static void logDebug(String s) {
        Log.d("KingShooter", "error: " + s);
    }

    /**
     * prepare() blocks until the file is ready, so play() can start the player right after this
     * returns. A failure is logged and leaves no player.
     */
    public void load(String name) {
        try {
            AssetFileDescriptor afd = Cocos2dxActivity.getContext().getAssets().openFd(
                    "Sounds/" + name);

            if(afd != null) {
                m_name = name;
                m_mediaPlayer = new MediaPlayer();
                m_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd
                        .getLength());
                afd.close();
                m_mediaPlayer.prepare();
            } else {
                logDebug("music not found: " + name);
            }
        } catch (Exception e) {
            release();
            logDebug("music not found: " + name);
        }
    }

    public void pause() {
        if(m_mediaPlayer != null) {
            m_mediaPlayer.pause();
        }
    }

    /**
     * Nothing happens when the name matches the current one. Otherwise the old player is released
     * first, so at most one player is held.
     */
    public void play(String name) {
        if(!TextUtils.equals(m_name, name)) {
            release();

            load(name);

            // load() leaves the player null when the asset cannot be opened or prepared, so
            // starting is guarded.
            if(m_mediaPlayer != null) {
                m_mediaPlayer.start();
                m_mediaPlayer.setLooping(true);
            }
        }
    }

    public void release() {
        if(m_mediaPlayer != null) {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
            m_name = null;
        }
    }

    public void resume() {
        if(m_mediaPlayer != null) {
            m_mediaPlayer.start();
        }
    }

    public void stop() {
        if(m_mediaPlayer != null) {
            m_mediaPlayer.stop();
            // A stopped player takes prepare() again before resume() can start it.
            try {
                m_mediaPlayer.prepare();
            } catch (Exception e) {
                logDebug("music not found: " + m_name);
            }
        }
    }
}
