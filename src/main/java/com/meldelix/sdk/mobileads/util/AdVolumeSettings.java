/*
 * Changes the music stream for an ad and puts it back. The first set saves the user's volume,
 * later sets keep that saved value, and restore writes it back once.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets the music volume for an ad and restores the volume the user had.
 */
public class AdVolumeSettings {
    private final AudioManager mAudioManager;
    /**
     * -1 marks that no volume is saved.
     */
    private int mSavedVolume = -1;

    public AdVolumeSettings(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** percent of the maximum volume; a negative percent leaves the volume alone. */
    public void setDesiredVolume(int percent) {
        if (percent < 0) {
            return;
        }
        if (mSavedVolume < 0) {
            mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Rounds a share of the stream's maximum: with a maximum of 15, 60 percent gives 9. The
        // flags argument 0 shows no volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * percent / 100f), 0);
    }

    public void restoreVolume() {
        if (mSavedVolume >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
            mSavedVolume = -1;
        }
    }
}
