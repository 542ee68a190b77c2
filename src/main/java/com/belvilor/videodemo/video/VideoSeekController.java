/*
 * Keeps a SeekBar and two time labels in step with the VideoPlayController's MediaInfo and turns a
 * finished drag into a seek. While the user drags, isInTracking makes refreshTimeTextView skip
 * updates, position refreshing in the controller is stopped and the shared AutoHideHelper is
 * disabled; releasing restores all three and seeks to the bar's progress. init must be called
 * before start or refreshTimeTextView.
 */
package com.belvilor.videodemo.video;

import android.widget.SeekBar;
import android.widget.TextView;

import com.belvilor.videodemo.Utils.DateTimeUtil;

public class VideoSeekController {

    private VideoPlayController playController;

    private AutoHideHelper uiHelper;

    private boolean isInTracking = false;

    private TextView tvPlayPos;

    private TextView tvDuration;

    private SeekBar mSeekBar;


    public VideoSeekController(VideoPlayController playController, AutoHideHelper helper) {
        this.playController = playController;
        this.uiHelper = helper;
    }


    public void init(SeekBar seekBar, TextView posView, TextView durView) {
        this.mSeekBar = seekBar;
        this.tvPlayPos = posView;
        this.tvDuration = durView;

        refreshTimeTextView();

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Remembers the auto-hide state from before the drag, so releasing restores it rather
            // than forcing it on.
            boolean wasEnabled;


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 移动滑块中
                tvPlayPos.setText(DateTimeUtil.transSecondsToFormatString(progress));
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 开始移动滑块
                isInTracking = true;
                wasEnabled = uiHelper.isEnable();
                uiHelper.setEnable(false);

                playController.stopPosRefresh();
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The bar's maximum is the media duration, so the progress is in the same units as
                // playPos and can be passed straight to seekTo.
                int progress = seekBar.getProgress();

                // Restarting position refresh before isInTracking is cleared means any refresh
                // that arrives first is still skipped.
                playController.startPosRefresh();
                playController.seekTo(progress);
                uiHelper.setEnable(wasEnabled);

                isInTracking = false;
            }
        });

    }

    /**
     * After this, start and refreshTimeTextView must not be called, because they dereference these
     * fields.
     */
    public void unInit() {
        mSeekBar = null;
        tvPlayPos = null;
        tvDuration = null;
    }


    public void start() {

        mSeekBar.setMax(playController.getMediaInfo().duration);

        refreshTimeTextView();
    }


    public void refreshTimeTextView() {

        // Skipping while dragging stops playback updates from moving the thumb or overwriting the
        // label shown under the user's finger.
        if (isInTracking) {
            return;
        }

        VideoPlayController.MediaInfo info = playController.getMediaInfo();

        tvPlayPos.setText(DateTimeUtil.transSecondsToFormatString(info.playPos));
        tvDuration.setText(DateTimeUtil.transSecondsToFormatString(info.duration));

        mSeekBar.setProgress(info.playPos);

    }

}
