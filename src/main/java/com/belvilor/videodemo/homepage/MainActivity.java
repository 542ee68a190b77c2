/*
 * Hosts one VideoPlayView: on creation it inflates the layout, finds the player view and passes it
 * the "url" and "title" string extras from the launching intent. Later orientation changes are
 * forwarded to the view's onPortrait or onLandscape.
 */
package com.belvilor.videodemo.homepage;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.belvilor.videodemo.R;
import com.belvilor.videodemo.video.VideoPlayView;

public class MainActivity extends Activity {

  private VideoPlayView videoPlayView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_main);

    videoPlayView = (VideoPlayView) findViewById(R.id.view_video_play_webview);
    String url = getIntent().getStringExtra("url");
    String title = getIntent().getStringExtra("title");

    videoPlayView.load(url);
    videoPlayView.setTitle(title);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Any orientation other than portrait, including an undefined one, takes the landscape branch.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      videoPlayView.onPortrait();
    } else {
      videoPlayView.onLandscape();
    }
  }
}
