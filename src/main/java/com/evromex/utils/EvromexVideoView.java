/*
 * Controls one VideoView inflated from a layout and shown in a PopupWindow over an empty
 * LinearLayout that init installs as the activity's content. Calls go init, then createWindow,
 * then show; hide and uninit take the window down again. When a clip finishes, videoViewFinished
 * either hides the view or restarts it, and reports the file name to native code. A second init,
 * or a failed one, reports a finish with an empty name instead of building views.
 */
package com.evromex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.R;

public class EvromexVideoView
{
    private static final String TAG = "EvromexVideoView";
    private VideoView videoView;
    private View view;
    private PopupWindow window;
    private Activity context;
    private LinearLayout mainLayout;

    public EvromexVideoView(Activity _context)
    {
        context = _context;
    }

    /**
     * Only hides the view; videoView stays set, so a later init takes the early-return path.
     */
    private void closeView()
    {
        if (videoView != null)
        {
            videoView.setVisibility(View.INVISIBLE);
            System.gc();
        }
    }

    /**
     * Errors from dismiss are ignored; clearing the field lets createWindow make a fresh window.
     */
    private void closeWindow()
    {
        if (window != null) {
            try {
                window.dismiss();
            } catch (Exception ignored) {
            }

            window = null;
        }
    }

    public void createWindow(int x, int y, int width, int height) {
        if (view != null) {
            new StringBuilder().append( "createWindow(" + x + "," + y + "," + width + "," + height + ")" );
            // Does nothing before a successful init. NO_GRAVITY places the window at x, y from the
            // top-left.
            window = new PopupWindow(view, width, height, false);
            window.showAtLocation(mainLayout, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Keeps videoView, so isInitialized stays true and show can be called again later.
     */
    public void hide() {
        if (videoView != null) {
            videoView.setAlpha(0.0f);
            videoView.setVisibility(View.INVISIBLE);
        }

        closeWindow();
    }

    public void init()
    {
        if( videoView != null )
        {
            // hideAtFinish is true here, so the view is hidden and native code is told playback
            // ended.
            videoViewFinished("", false, true);
            return;
        }

        try	{
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // If no inflater is returned, view stays null and the next line throws, which the
            // catch below handles.
            if(layoutInflater != null)
            {
                view = layoutInflater.inflate(R.layout.videoview_layout, null);
            }

            videoView = view.findViewById(R.id.videoview);
            videoView.setVisibility(View.INVISIBLE);
            videoView.setAlpha(0.0f);

            mainLayout = new LinearLayout(context);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            // Replaces the whole activity content with an empty layout that only serves as the
            // anchor for the popup window.
            context.setContentView(mainLayout, params);
        }
        catch(Exception e)
        {
            // Resets both fields so isInitialized reports false, and signals a finish so native
            // code does not wait.
            view = null;
            videoView = null;
            videoViewFinished( "", false, true );
        }
    }

    public boolean isInitialized() {
        return view != null && videoView != null;
    }

    public boolean isPlaying() {
        if( videoView != null ) {
            return videoView.isPlaying();
        }
        return false;
    }

    public boolean isVisible() {
        return videoView != null && videoView.getVisibility() == View.VISIBLE;
    }

    public void setAlpha(float alpha) {
        if(videoView != null) {
            new StringBuilder().append( "setAlpha(" + alpha + ")" );
            videoView.setAlpha(alpha);
        }
    }

    public void show(final String name, final boolean loop, final boolean hideAtFinish, final boolean showController) {
        if(videoView != null) {
            // The name is served by the video provider as an asset; show does nothing before a
            // successful init.
            String path = "content://com.evromex.badlandbrawl.contentprovider/" + name;
            videoView.setVideoPath(path);
            videoView.setVisibility(View.VISIBLE);
            videoView.setAlpha(1.0f);
            if (showController) {
                MediaController controller = new MediaController(Main.getInstance());
                videoView.setMediaController(controller);
            }
            videoView.start();
            videoView.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoViewFinished(name, loop, hideAtFinish);
                }
            });
            // Puts the video surface above the window's other content.
            videoView.setZOrderOnTop(true);
            videoView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void uninit() {
        closeView();
        closeWindow();
    }

    private static native void nativeVideoViewFinished(String fileName);

    private void videoViewFinished(String name, boolean loop, boolean hideAtFinish) {
        // hideAtFinish wins over loop: with both true the view is hidden and not restarted.
        if (hideAtFinish) {
            hide();
        } else if (loop) {
            videoView.start();
        }
        // Native code is told on every finish, including each pass of a looping clip.
        nativeVideoViewFinished(name);
    }
}
