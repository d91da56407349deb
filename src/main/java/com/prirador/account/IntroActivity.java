/*
 * Splash screen that either plays a bundled video once or shows a still image while the app
 * session is set up. A block flag in its own private preferences file picks the mode. Starting the
 * video sets the flag, so later launches show the image instead. In image mode the screen polls
 * until GeApp has a session and then closes. In video mode it closes after a fixed delay, whatever
 * the video's length.
 */
package com.prirador.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

public class IntroActivity extends GeActivity implements MediaPlayer.OnErrorListener {

    private VideoView videoView;
    private  ImageView imageView;

    private static String prefsName = "introSP";
    private static String blockFlagKey = "introBlockFlag";

    /**
     * Time in milliseconds that the video screen stays open before finish().
     */
    private long introDurationMs = 5000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        videoView = (VideoView)findViewById(R.id.introVideoView);
        imageView = (ImageView)findViewById(R.id.introImageView);

        // Sets the visibility early so the first layout already matches the mode that onResume
        // will use.
        if( isBlockFlagSet(this) ){
            videoView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public static void setBlockFlag(Context context, boolean blocked) {
        // commit() writes synchronously, so the flag is on disk before the video starts.
        final SharedPreferences.Editor ed = context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE).edit();
        ed.putBoolean(blockFlagKey, blocked );
        ed.commit();
    }

    public static boolean isBlockFlagSet(Context context) {
        return context.getSharedPreferences(prefsName, Activity.MODE_PRIVATE).getBoolean(blockFlagKey, false );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( isBlockFlagSet(this) ){
            videoView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            imageView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Polls every 500 ms until a session exists. It then waits 1000 ms more and
                    // finishes.
                    if( GeApp.getInstance().getSession() == null ){
                        imageView.postDelayed(this, 500L);
                    }else{
                        imageView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000L);
                    }
                }
            }, 500L);
        }else {
            if (videoView != null) {
                // Plays the resource named intro from the app's raw folder through an
                // android.resource URI.
                final Uri intro = Uri.parse("android.resource://" + getPackageName() + "/raw/intro");
                videoView.setOnErrorListener(this);
                videoView.setVideoURI(intro);
                videoView.start();
                // Set right after start, so even an interrupted playback counts as shown.
                setBlockFlag(this, true);
                videoView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, introDurationMs /*5000L Millis*/);
            }
        }
    }


    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // A playback error also sets the flag, so the video is not tried again on later launches.
        setBlockFlag(this, true);
        IntroActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                IntroActivity.this.videoView.setVisibility(View.INVISIBLE);
                IntroActivity.this.imageView.setVisibility(View.VISIBLE);
            }});
        // Returning true tells MediaPlayer that the error is handled.
        return true;
    }
}
