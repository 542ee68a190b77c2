/*
 * Binds a SeekBar and a mute icon to the system music stream volume. The bar's range and start
 * value come from the AudioManager, and each progress change writes the volume back; the icon's
 * selected state marks mute, which sets the stream to 0 while the bar keeps the value restored on
 * unmute. setVolumeToView moves the bar by a tenth of the maximum and shows the shared auto-hide
 * UI. init must run before setVolumeToView or uninit.
 */
package com.belvilor.videodemo.video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

public class VolumeHelper {

    private AudioManager mAudioManager;

    protected AutoHideHelper uiHelper;

    /**
     * Divisor of the maximum volume: each setVolumeToView call moves the volume by one tenth of
     * the range.
     */
    private static final int VOLUME_ADJUST_STEP = 10;

    private SeekBar volumeSeekBar;


    public VolumeHelper(Activity activity, AutoHideHelper helper) {
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        uiHelper = helper;
    }


    public void init(SeekBar seekBar, final ImageView volumeIv) {
        volumeSeekBar = seekBar;

        volumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            boolean wasEnabled;


            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
                // Any progress change, including ones made by setVolumeToView, leaves mute, so the
                // icon and the stream stay consistent.
                volumeIv.setSelected(false);
                // Flags 0 sets the volume without showing the system volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }


            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Remembers the auto-hide state so releasing the bar restores it.
                wasEnabled = uiHelper.isEnable();
                uiHelper.setEnable(false);
            }


            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                uiHelper.setEnable(wasEnabled);
            }
        });

        volumeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Muting sets only the stream to 0; the bar's progress is kept and used to restore
                // the volume on unmute.
                if (!volumeIv.isSelected()) { // 未静音
                    volumeIv.setSelected(true);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                else {
                    volumeIv.setSelected(false);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            volumeSeekBar.getProgress(), 0);
                }

            }
        });

    }

    public void uninit() {
        volumeSeekBar.setOnSeekBarChangeListener(null);
        volumeSeekBar = null;
        uiHelper = null;
        mAudioManager = null;
    }

    public void setVolumeToView(boolean isAdd) {

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division: with a maximum of 15 the step is 15 / 10 = 1; with a maximum below 10
        // the step is 0 and the call leaves the volume unchanged.
        int adjustVolume = maxVolume / VOLUME_ADJUST_STEP;
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume = isAdd ? volume + adjustVolume : volume - adjustVolume;

        // Clamps the result to 0..max, e.g. 15 + 1 = 16 becomes 15.
        if (volume < 0) {
            volume = 0;
        }
        else if (volume > mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // The volume is written through the bar: when the value changes, setProgress triggers
        // onProgressChanged, which sets the stream volume and clears mute.
        volumeSeekBar.setProgress(volume);

        uiHelper.show();
    }

}
