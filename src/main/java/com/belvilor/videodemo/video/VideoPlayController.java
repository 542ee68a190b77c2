/*
 * Drives a VideoView for one URL and reports its events to a MediaEventNotify listener. load
 * stores the URL and starts the view; the view's prepared, info, completion and error callbacks
 * update status and forward to the listener. After onPrepared, a runnable on the main handler
 * reports the position in seconds every 200 ms until stopPosRefresh. pause, resume and stop
 * consult status to skip repeated transitions. After unInit the view is null, so methods that use
 * the view must not be called.
 */
package com.belvilor.videodemo.video;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.VideoView;

import com.belvilor.videodemo.ExtractorThread;
import com.belvilor.videodemo.Utils.StringUtil;

public class VideoPlayController implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {

  private String videoUrl;

  private MediaStatus status = MediaStatus.NONE;

  private MediaEventNotify notify;

  private VideoView videoView;

  private Handler handler = ExtractorThread.getInstance().getMainHandler();

  /**
   * Reposts itself every 200 ms until stopPosRefresh removes it; the position is whole seconds,
   * e.g. 12,750 ms is reported as 12.
   */
  private Runnable posRunnable = new Runnable() {
    @Override public void run() {
      if (videoView != null && notify != null) {
        notify.onMediaPositionChanged(videoView.getCurrentPosition() / 1000);
      }

      if (handler != null) {
        handler.postDelayed(posRunnable, 200);
      }
    }
  };

  public interface MediaEventNotify {

    void onMediaPositionChanged(int time);

    void onMediaStopped();

    void onEndReached();

    void onMediaPlaying();

    void onMediaPaused();

    void onMediaPlayError();

    void onInfo(int info);

    void onBuffering(int percent);

    void onBufferEnd();
  }

  /**
   * Each setter replaces any listener of that kind already on the view.
   */
  @SuppressLint("NewApi") public VideoPlayController(VideoView video, MediaEventNotify notify) {
    this.notify = notify;
    videoView = video;
    videoView.setOnCompletionListener(this);
    videoView.setOnPreparedListener(this);
    videoView.setOnInfoListener(this);
    videoView.setOnErrorListener(this);
  }

  /**
   * Stops the position refresh; later player callbacks reach no listener, because notify is null.
   */
  public void unInit() {
    stopPosRefresh();
    notify = null;
    videoUrl = null;
    videoView = null;
  }

  /**
   * A null or empty url keeps the previous videoUrl, so the last URL is replayed; with none
   * stored, play sets ERROR.
   */
  public void load(String url) {
    Log.d("load:", String.valueOf(url));
    status = MediaStatus.NONE;

    if (StringUtil.isEmpty(url)) {
      play();
    } else {
      videoUrl = url;
      play();
    }
  }

  private void play() {
    if (StringUtil.isEmpty(videoUrl)) {
      status = MediaStatus.ERROR;
    } else {
      // PREPARED only means playback was requested; PLAYING is set when onPrepared arrives.
      status = MediaStatus.PREPARED;
      videoView.setKeepScreenOn(true);
      videoView.setVideoURI(Uri.parse(videoUrl));
      videoView.start();
    }
  }

  @Override public void onPrepared(MediaPlayer mediaPlayer) {

    Log.d("VideoPlayController", "onPrepared");
    startPosRefresh();
    status = MediaStatus.PLAYING;
    if (notify != null) {
      notify.onMediaPlaying();
    }
  }

  @Override public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {

    Log.d("VideoPlayController", "onInfo");
    if (notify != null) {

      // Buffering start sends the current buffer percentage and buffering end sends onBufferEnd,
      // both before the generic onInfo.
      if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
        notify.onBuffering(videoView.getBufferPercentage());
      }
      else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
        notify.onBufferEnd();
      }

      notify.onInfo(what);
    }
    return true;
  }

  @Override public void onCompletion(MediaPlayer mediaPlayer) {
    Log.d("VideoPlayController", "onCompletion");

    status = MediaStatus.STOPPED;
    if (notify != null) {
      notify.onEndReached();
    }
  }

  @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    Log.d("VideoPlayController", "onError");

    status = MediaStatus.ERROR;
    if (notify != null) {
      notify.onMediaPlayError();
    }
    // Returning true marks the error as handled, so the VideoView does not go on to call
    // onCompletion.
    return true;
  }

  /**
   * 暂停播放
   */
  public void pause() {
    Log.d("VideoPlayController", "pause");
    // Skipped only when already PAUSE, so pausing from NONE, STOPPED or ERROR still calls the view
    // and sets PAUSE.
    if (!isInStatus(MediaStatus.PAUSE)) {
      videoView.pause();
      videoView.setKeepScreenOn(false);
      status = MediaStatus.PAUSE;

      if (notify != null) {
        notify.onMediaPaused();
      }
    }
  }

  /**
   * 恢复播放
   */
  public void resume() {
    Log.d("VideoPlayController", "resume");
    // Skipped only when already PLAYING; from any other state the view is started again.
    if (!isInStatus(MediaStatus.PLAYING)) {
      videoView.start();
      status = MediaStatus.PLAYING;
      videoView.setKeepScreenOn(true);
      if (notify != null) {
        notify.onMediaPlaying();
      }
    }
  }

  /**
   * 播放或暂停。
   *
   * @return：true表示播放；false表示暂停
   */
  public boolean toggle() {
    boolean play;
    // Branches on the view's own isPlaying, not on status.
    if (videoView.isPlaying()) {
      pause();
      play = false;
    } else {
      resume();
      play = true;
    }

    return play;
  }

  /**
   * 停止播放
   */
  public void stop() {
    Log.d("VideoPlayController", "stop");
    // Active playback is stopped; NONE and active states become STOPPED, and listeners get
    // onMediaStopped on the UI thread.
    if (isInStatus(MediaStatus.PREPARED, MediaStatus.PLAYING, MediaStatus.PAUSE)) {
      videoView.stopPlayback();
    }
    if (isInStatus(MediaStatus.NONE, MediaStatus.PREPARED, MediaStatus.PLAYING,
        MediaStatus.PAUSE)) {
      status = MediaStatus.STOPPED;
    }

    if (notify != null) {
      ExtractorThread.getInstance().runOnUiThread(new Runnable() {
        @Override public void run() {
          notify.onMediaStopped();
        }
      });
    }

    videoView.setKeepScreenOn(false);
  }

  /**
   * 判断是否当前处在这几个状态中
   *
   * @param sts 要判断的状态列表
   * @return true表示存在，否则不存在
   */
  public boolean isInStatus(MediaStatus... sts) {
    boolean bfind = false;
    for (MediaStatus st : sts) {
      if (st == status) {
        bfind = true;
        break;
      }
    }

    return bfind;
  }

  /**
   * Time is in seconds and becomes milliseconds; negative values clamp to 0, e.g. -3 seeks to 0
   * and 90 seeks to 90,000 ms.
   */
  public void seekTo(int time) {
    if (time < 0) {
      time = 0;
    }

    videoView.seekTo(time * 1000);
  }

  /**
   * 开始刷新播放位置
   */
  public void startPosRefresh() {
    if (handler != null) {
      handler.post(posRunnable);
    }
  }

  public void stopPosRefresh() {
    if (handler != null) {
      handler.removeCallbacks(posRunnable);
    }
  }

  public MediaInfo getMediaInfo() {
    MediaInfo info = new MediaInfo();

    // After unInit playPos and duration stay 0; before the view knows the duration it returns -1,
    // which integer division turns into 0.
    if (videoView != null) {
      info.playPos = videoView.getCurrentPosition() / 1000;
      info.duration = videoView.getDuration() / 1000;
    }

    info.videoUrl = videoUrl;
    info.status = status;

    return info;
  }

  // 播放信息
  public class MediaInfo {
    public MediaStatus status;

    public String videoUrl;

    public int playPos; // 当前位置，单位：秒

    public int duration; // 持续时长，单位：秒
  }
}
