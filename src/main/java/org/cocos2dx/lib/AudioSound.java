/*
 * Plays short sound effects from the "Sounds/" assets through one SoundPool. load() registers a
 * SoundInfo under the file name with id -1 and also keys it by the pool's sample id. The pool then
 * calls onLoadComplete, which copies the sample id into that SoundInfo and wakes any play() that
 * is waiting on it. play() loads on demand, waits up to 500 ms for decoding, and returns a stream
 * id, or 0 when nothing played. After release() every field is null, so any later call throws.
 */
package org.cocos2dx.lib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;

public class AudioSound implements SoundPool.OnLoadCompleteListener {

    private SoundPool m_soundPool = null;
    private HashMap<String, SoundInfo> m_soundInfos = null;
    private SparseArray<SoundInfo> m_soundIdList = null;

    public AudioSound() {
        m_soundInfos = new HashMap<String, SoundInfo>();
        m_soundIdList = new SparseArray<SoundInfo>();

        // This model gets a limit of 3 simultaneous streams instead of 30.
        if (Build.MODEL.contains("GT-I9100")) {
            m_soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        } else {
            m_soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
        }

        m_soundPool.setOnLoadCompleteListener(this);
    }

    public static void logDebug(String s) {
        Log.d("Cocos2dx", s);
    }

    public void autoPause() {
        m_soundPool.autoPause();
    }

    public void autoResume() {
        m_soundPool.autoResume();
    }

    public SoundInfo load(String name, int priority) {
        SoundInfo result = m_soundInfos.get(name);

        if (result == null) {
            try {
                AssetFileDescriptor afd = Cocos2dxActivity.getContext().getAssets().openFd(
                        "Sounds/" + name);
                if (afd != null) {
                    // An id of -1 means the sample is not decoded yet. The entry goes into the
                    // name map before the pool load, so a repeated load of the same name returns
                    // this entry instead of loading again.
                    result = new SoundInfo(-1, priority);
                    m_soundInfos.put(name, result);

                    int soundId = m_soundPool.load(afd, priority);
                    afd.close();
                    // onLoadComplete finds this entry only through this sample-id key. If the key
                    // is missing, the id stays -1 and play() falls back to its timeout.
                    m_soundIdList.put(soundId, result);
                } else {
                    logDebug("sound not found: " + name);
                }
            } catch (Exception e) {
                result = null;
                logDebug("error: " + e.getMessage());
            }
        }

        return result;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        try {
            SoundInfo temp = m_soundIdList.get(sampleId);
            if (temp != null) {
                temp.id = sampleId;
                // Only notifies when play() has set isLock to show it is waiting on this entry's
                // monitor.
                if (temp.isLock) {
                    temp.isLock = false;
                    synchronized (temp) {
                        temp.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            logDebug("error: " + e.getMessage());
        }
    }

    public void pause(int streamID) {
        m_soundPool.pause(streamID);
    }

    public int play(String name, int priority, int loop) {
        try {
            int result = 0;
            SoundInfo temp = m_soundInfos.get(name);
            if (temp == null) {
                temp = load(name, priority);
            }

            if (temp != null) {
                if (temp.id == -1) {
                    temp.isLock = true;
                    synchronized (temp) {
                        // The load may have completed before isLock was set.
                        if (temp.id == -1) {
                            // The wait ends either on notifyAll from onLoadComplete or after 500
                            // ms. If the id is still -1 after that, result stays 0 and nothing
                            // plays.
                            temp.wait(500);
                        }
                    }
                }

                if (temp.id != -1) {
                    // The default priority 0 takes the one stored at load time.
                    if (priority == 0) {
                        priority = temp.priority;
                    }
                    // Left and right volume are 1 and the rate is 1. The loop count passes
                    // straight to SoundPool, where 0 plays once and -1 repeats until stopped.
                    result = m_soundPool.play(temp.id, 1, 1, priority, loop, 1);
                }
            }

            return result;
        } catch (Exception e) {
            logDebug("error: " + e.getMessage());
        }

        // This line is reached only when an exception was caught above.
        return 0;
    }

    public void release() {
        m_soundPool.release();
        m_soundPool = null;

        m_soundInfos.clear();
        m_soundInfos = null;

        m_soundIdList.clear();
        m_soundIdList = null;
    }

    public void resume(int streamID) {
        m_soundPool.resume(streamID);
    }

    public void stop(int streamID) {
        m_soundPool.stop(streamID);
    }

    /**
     * id and isLock are written on the pool's callback thread and read in play(), which is why
     * both are volatile.
     */
    class SoundInfo {

        public volatile boolean isLock;
        public volatile int id;
        public int priority;

        public SoundInfo(int id, int priority) {
            this.id = id;
            this.priority = priority;
            isLock = false;
        }
    }
}
