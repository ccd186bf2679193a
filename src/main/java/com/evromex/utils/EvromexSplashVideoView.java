/*
 * Full-screen activity that plays one video named by the "name" intent extra, then hands off to
 * Main. onCreate builds a black container holding a VideoView, and onResume starts playback from a
 * content URI ending in that name. When the video completes, or when setting up playback throws,
 * jumpMain starts Main with type "splashVideo", tells native code which file finished, and closes
 * this activity.
 */
package com.evromex.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evromex.badlandbrawl.Main;

/**
 * Plays a splash video served by EvromexVideoProvider, then launches Main.
 */
public class EvromexSplashVideoView extends Activity 	{

    private VideoView vv;
    private String name;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras; getExtras returns null otherwise and this line
		// throws.
		Bundle bundle = getIntent().getExtras();	
		name = bundle.getString("name");

		// Hide navigation bar
		View decorView = getWindow().getDecorView();
		// Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe show them briefly
		// without clearing these flags.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);

		FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(
		                           FrameLayout.LayoutParams.MATCH_PARENT,
		                           FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout container = new FrameLayout(this);
		container.setLayoutParams(parm);
		container.setBackgroundColor(Color.BLACK);

		vv = new VideoView(this);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
											FrameLayout.LayoutParams.MATCH_PARENT,
											FrameLayout.LayoutParams.MATCH_PARENT);
		lp1.gravity = Gravity.CENTER; 
		vv.setLayoutParams(lp1);
		container.addView(vv);
	    setContentView(container);
	}
	
	@Override
    public void onResume(){
	    super.onResume();
	    // Playback starts on every resume; any setup failure skips the video and goes straight to
	    // Main.
	    try {
			splashPlayer();
		} catch (Exception e) {
			jumpMain();
		}
    }

	/**
	 * Synchronized so completion and error paths run one at a time; Main is started before finish
	 * so the hand-off happens before this activity closes.
	 */
	private synchronized void jumpMain(){
		Intent data = new Intent(EvromexSplashVideoView.this, Main.class);
		data.putExtra("type", "splashVideo");
        startActivity(data);
		nativeVideoViewFinished(name);
    	finish();
	}
 
    public void splashPlayer(){
		// The name becomes the URI's last path segment, which the video provider resolves as an
		// asset.
		String path = "content://com.evromex.badlandbrawl.contentprovider/"+name;
		
		vv.setVideoPath(path);
		
		vv.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					jumpMain();
				}
	        });
		// Black until the player is prepared, then cleared in onPrepared so the video frames are
		// not covered.
		vv.setBackgroundColor(Color.BLACK);
	    vv.start();
    	vv.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer vmp) {
            	vv.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
		// Touches are reported as unhandled, so tapping does not skip the video.
		return false;
    }
    
    private static native void nativeVideoViewFinished(String fileName);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	  super.onActivityResult(requestCode, resultCode, data);
	  data.toString();
	}


}
