/*
 * Plays short notification sounds from one lazily created shared instance. load builds a single
 * SoundPool with notification audio attributes, loads each raw resource and keeps the returned
 * sample ids in mArrSoundId. play and stop use that pool; release drops it so a later load builds
 * a new one.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velsadex.slib.R;

public class SNotifySounds {
    private final static String TAG = "SNotifySounds";
    private final static boolean DEBUG = false;

    /**
     * The order must match the SOUND_ID_* constants, which index this array; SOUND_ID_MAX equals
     * its length.
     */
    private static final int[] NOTIFY_SOUNDS = new int[]{
            R.raw.adorable, R.raw.crash, R.raw.ice, R.raw.fresh, R.raw.ding};

    private static SNotifySounds sNotifySounds;

    public static SNotifySounds getInstance() {
        if (sNotifySounds == null) {
            sNotifySounds = new SNotifySounds();
        }
        return sNotifySounds;
    }

    public static final int SOUND_ID_ADORABLE = 0;
    public static final int SOUND_ID_CRASH = 1;
    public static final int SOUND_ID_ICE = 2;
    public static final int SOUND_ID_FRESH = 3;
    public static final int SOUND_ID_DING = 4;
    public static final int SOUND_ID_MAX = 5;

    private SoundPool mSoundPool;
    private final int[] mArrSoundId = new int[NOTIFY_SOUNDS.length];
    /**
     * Only the last started stream is kept, so stop halts just the most recent play.
     */
    private int mPlayingStreamId;

    private SNotifySounds() {
    }

    private static void log(String msg) {
        if (DEBUG) {
            SLog.d(TAG, msg);
        }
    }

    @SuppressWarnings("deprecation")
    private static SoundPool newSoundPoolBeforeL(int numOfStreams) {
        return new SoundPool(numOfStreams, AudioManager.STREAM_NOTIFICATION, 0);
    }

    public void load(Context context) {
        // Repeated calls do nothing until release clears the pool. One stream per sound lets all
        // five play at once.
        if (mSoundPool == null) {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(NOTIFY_SOUNDS.length)
                    .setAudioAttributes(aa)
                    .build();

            int index = 0;
            for (int arg : NOTIFY_SOUNDS) {
                mArrSoundId[index] = mSoundPool.load(context, arg, 1);
                index++;
            }

            mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            });
        }

    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public void play(int soundId) {
        play(soundId, 1f);
    }

    public void play(int soundId, float volume) {
        // Ids outside 0..4, and calls made before load or after release, are ignored. volume
        // applies to both channels, with no loop and normal rate.
        if (soundId < 0 || soundId >= NOTIFY_SOUNDS.length) {
            return;
        }
        if (mSoundPool == null) {
            return;
        }

        mPlayingStreamId = mSoundPool.play(mArrSoundId[soundId], volume, volume, 0, 0, 1f);
    }

    public void stop() {
        if (mSoundPool == null) return;
        mSoundPool.stop(mPlayingStreamId);
    }
}
