/*
 * Builds a video player panel from the view_video_play layout and connects its widgets to helper
 * objects: a VideoPlayController that drives the VideoView and reports events back through the
 * MediaEventNotify callbacks, a VideoSeekController for the progress bar and time labels, a
 * VolumeHelper for the volume bar, and an AutoHideHelper given the top, bottom, left and right
 * bars and shared with the other two. Clicks go to onClick, which toggles playback, requests an
 * orientation change, finishes the activity, or passes the tap to the auto-hide helper. The host
 * must call onPortrait or onLandscape after an orientation change, since only those set the
 * full-screen flag, window flags and holder size. The media callbacks refresh the play button
 * image and the buffering overlay.
 */
package com.belvilor.videodemo.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.belvilor.videodemo.R;

/**
 * 视频播放控制类
 */

public class VideoPlayView extends FrameLayout
        implements VideoPlayController.MediaEventNotify, View.OnClickListener {

    private VideoPlayController playController;

    private VideoSeekController seekController;

    /**
     * Shared with the seek and volume helpers, which switch it off while a bar is dragged; it is
     * enabled only in landscape.
     */
    private AutoHideHelper autoHideHelper;

    private ImageButton playBtn;

    private ImageButton fullBtn;

    private View backIv;

    private TextView titleTv;

    // 播放器整个区域
    private VideoView videoView;

    private View layoutCenter;

    private View layoutTop;

    private View layoutBottom;

    private View layoutLeft;

    private View layoutRight;

    /**
     * Taken from getContext(), so the view must be created with an Activity context.
     */
    private Activity activity;

    // 包含视频的holder View
    private View videoHolderV;

    // 是否全屏
    private boolean isVideoFullScreen = false;

    // 是否可用
    private boolean isActive = false;

    // 播放器的宽/高比例
    private float videoScale = 16.0f / 9.0f;

    /**
     * Display size captured once at construction; every later holder size is derived from these
     * values, not from the current display.
     */
    private int screenWidth, screenHeight;

    public VideoPlayView(Context context) {
        this(context, null);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The cast throws if the view is created with a non-Activity context such as the
        // application context.
        activity = (Activity) getContext();

        inflate(context, R.layout.view_video_play, this);

        init();

    }

    private void init() {
        layoutCenter = findViewById(R.id.center_layout);
        titleTv = (TextView) findViewById(R.id.video_title_text);
        videoView = (VideoView) findViewById(R.id.video_view);
        playBtn = (ImageButton) findViewById(R.id.player_btn_play);
        fullBtn = (ImageButton) findViewById(R.id.button_fullscreen);
        backIv = findViewById(R.id.video_back_btn);
        videoHolderV = findViewById(R.id.video_holder);

        // Must come before initVideo, whose setVideoSize divides screenWidth by the scale.
        initScreenSize();

        // initAutoHide must run before initVolumeHelper and initSeekController, which both receive
        // autoHideHelper, and initVideo must run before initSeekController, which needs
        // playController.
        initAutoHide();
        initVolumeHelper();
        initVideo();
        initSeekController();

        fullBtn.setVisibility(View.GONE);

        backIv.setOnClickListener(this);
        // Registering the view itself sends taps on it to the final branch of onClick.
        setOnClickListener(this);
        playBtn.setOnClickListener(this);
        fullBtn.setOnClickListener(this);

    }

    private void initSeekController() {
        seekController = new VideoSeekController(playController, autoHideHelper);

        SeekBar playSeekBar = (SeekBar) findViewById(R.id.vod_video_seekbar);
        TextView posView = (TextView) findViewById(R.id.vod_video_progress_tv);
        TextView durView = (TextView) findViewById(R.id.vod_video_duration_tv);

        seekController.init(playSeekBar, posView, durView);
    }

    private void initVideo() {
        videoView = (VideoView) findViewById(R.id.video_view);
        // Passing this view makes it the receiver of the controller's media event callbacks.
        playController = new VideoPlayController(videoView, this);

        setVideoSize();
    }

    @SuppressLint("NewApi")
    private void initScreenSize() {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            Point point = new Point();
            // getSize fills the point with the display size in pixels.
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        }
    }

    private void initAutoHide() {
        layoutTop = findViewById(R.id.top_layout);
        layoutBottom = findViewById(R.id.bottom_layout);
        layoutLeft = findViewById(R.id.left_layout);
        layoutRight = findViewById(R.id.right_layout);

        layoutLeft.setVisibility(GONE);

        autoHideHelper = new AutoHideHelper(activity);
        autoHideHelper.init(layoutTop, layoutBottom, layoutLeft, layoutRight);

        // Starts disabled because the view starts in the portrait layout; onLandscape enables it.
        autoHideHelper.setEnable(false);

    }

    private void initVolumeHelper() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.vod_volume_seekbar);
        ImageView volumeIv = (ImageView) findViewById(R.id.image_volume);

        VolumeHelper volumeHelper = new VolumeHelper(activity, autoHideHelper);
        volumeHelper.init(seekBar, volumeIv);
    }

    public void load(String url) {
        playController.load(url);
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.player_btn_play) {
            playController.toggle();
        }
        else if (v.getId() == R.id.button_fullscreen) {
            changeScreenOrientation();
        }
        else if (v.getId() == R.id.video_back_btn) {
            // The back button closes the activity directly, even in full screen.
            activity.finish();
        }
        else {
            autoHideHelper.toggle();
        }
    }

    /**
     * In full screen it only requests portrait; otherwise it closes the activity.
     */
    private void onBackBtnClick() {
        if (isVideoFullScreen) { // 切换为竖屏
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            activity.finish();
        }
    }

    /**
     * Only requests the orientation; isVideoFullScreen flips later, when the host reports the
     * change through onPortrait or onLandscape.
     */
    private void changeScreenOrientation() {
        activity.setRequestedOrientation(
                isVideoFullScreen ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void onPortrait() {
        Log.d("VideoPlayView:", "onPortrait");

        isVideoFullScreen = false;

        exitFullScreen();

        setVideoSize();

        autoHideHelper.setEnable(false);

        layoutLeft.setVisibility(INVISIBLE);

        changeBtnFullImg();
    }

    public void onLandscape() {
        Log.d("VideoPlayView:", "onLandscape");

        isVideoFullScreen = true;

        layoutLeft.setVisibility(VISIBLE);

        setFullScreen();

        // Enabled before hide() at the end, so the bars start hidden in full screen and can then
        // be toggled by taps.
        autoHideHelper.setEnable(true);

        setVideoFull();

        changeBtnFullImg();

        autoHideHelper.hide();
    }

    private void changeBtnFullImg() {
        fullBtn.setImageResource(
                isVideoFullScreen ? R.drawable.fullscreen_exit : R.drawable.fullscreen);
    }

    private void exitFullScreen() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void setFullScreen() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 设置视频大小
     */
    private void setVideoSize() {
        // The cast requires the holder to sit inside a RelativeLayout. Height follows the
        // width-to-height ratio: with screenWidth 1080 and the default 16/9, 1080 / 1.777… =
        // 607.5, truncated to 607. Adding CENTER_IN_PARENT with anchor 0 removes the centring rule
        // set by setVideoFull.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoHolderV.getLayoutParams();

        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = (int) (screenWidth / videoScale);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

        videoHolderV.setLayoutParams(params);
    }

    private void setVideoFull() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoHolderV.getLayoutParams();

        // Swaps the stored sizes, which assumes they were captured in portrait: the long side,
        // stored as screenHeight, becomes the width in landscape.
        params.width = screenHeight;
        params.height = screenWidth;

        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        videoHolderV.setLayoutParams(params);
    }

    private void changePlayBtn() {
        // Shows the pause image only while the status is PLAYING; every other status shows the
        // play image.
        if (playController.getMediaInfo().status == MediaStatus.PLAYING) {
            playBtn.setImageResource(R.drawable.video_btn_pause);
        }
        else {
            playBtn.setImageResource(R.drawable.video_btn_play);
        }
    }

    public void stop() {
        playController.stop();
    }

    public void unInit() {
        playController.unInit();

    }

    @Override
    public void onBuffering(int progress) {
        // The progress value is not used; the centre layout is just shown until onBufferEnd or
        // onMediaPlaying hides it.
        layoutCenter.setVisibility(View.VISIBLE);

        changePlayBtn();
    }

    @Override
    public void onBufferEnd() {
        layoutCenter.setVisibility(View.GONE);

        changePlayBtn();

    }

    @Override
    public void onMediaPlaying() {
        // start sets the seek bar maximum from the media duration, so the duration must be known
        // when playback begins.
        seekController.start();

        layoutCenter.setVisibility(View.GONE);

        changePlayBtn();
    }

    @Override
    public void onMediaPlayError() {
        changePlayBtn();
    }

    @Override
    public void onMediaStopped() {
        changePlayBtn();
    }

    @Override
    public void onMediaPaused() {
        changePlayBtn();
    }

    @Override
    public void onMediaPositionChanged(int newPosition) {
        seekController.refreshTimeTextView();
    }

    @Override
    public void onEndReached() {
        changePlayBtn();

        // Loads an empty URL only while the view is marked active through setIsActive.
        if (isActive()) {
            playController.load("");
        }
    }

    @Override
    public void onInfo(int info) {
        changePlayBtn();
    }

    public void setVideoScale(float scale) {
        // Affects only later setVideoSize calls, made in onPortrait; the holder size set at
        // construction is not recomputed.
        videoScale = scale;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }
}
