/*
 * Carries the player's lifecycle steps to the threads that own them. Any what other than 2 and 3
 * creates the MediaPlayer, wires the view's listeners and starts async preparation. Case 3 later
 * attaches the renderer's Surface. Case 2 releases EGL for the view's current texture and always
 * frees the given texture. The media steps do nothing once the view is stopped. They report
 * failures through reportError with what -1 and extra 0 instead of throwing.
 */
package tasks;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import app.video.CompletionListener;
import app.video.ErrorListener;
import app.video.PreparedListener;
import app.video.SplashVideoView;
import app.video.VideoSizeListener;

/**
 * One Runnable class for view work that carries an argument, chosen by what: 4 sets up the player
 * on the media thread, 3 hands the decoder surface to it, 2 tears down a destroyed texture on the
 * GL thread.
 */
public final class ViewTask implements Runnable {

    public final int what;

    public final SplashVideoView view;

    public final Object arg;

    public ViewTask(int what, SplashVideoView view, Object arg) {
        this.what = what;
        this.view = view;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (what) {
            // arg is the destroyed SurfaceTexture. EGL is released only if it still renders to it.
            case 2: {
                SurfaceTexture texture = (SurfaceTexture) arg;
                try {
                    // Compared by identity: a texture that EGL no longer renders to is only
                    // released.
                    if (view.surfaceTexture == texture) {
                        view.releaseEgl();
                    }
                } finally {
                    // Runs even if releaseEgl throws, so the destroyed texture is always released.
                    texture.release();
                }
                return;
            }
            // arg is the renderer's Surface, which the decoder draws into.
            case 3:
                if (!view.stopped) {
                    try {
                        MediaPlayer player = view.player;
                        // The player is null if setup has not run or failed before it was stored;
                        // the Surface is then not handed over.
                        if (player != null) {
                            player.setSurface((Surface) arg);
                        }
                    } catch (Exception e) {
                        view.reportError(-1, 0, e);
                    }
                }
                return;
            // arg is the Context. The player is kept in the view before setDataSource, so a failed
            // setup is still released by stopPlayback.
            default:
                if (!view.stopped) {
                    try {
                        MediaPlayer player = new MediaPlayer();
                        view.player = player;
                        // All listeners are set before prepareAsync so that no preparation or
                        // error callback is missed.
                        player.setOnPreparedListener(new PreparedListener(view));
                        player.setOnCompletionListener(new CompletionListener(view));
                        player.setOnErrorListener(new ErrorListener(view));
                        player.setOnVideoSizeChangedListener(new VideoSizeListener(view));
                        player.setDataSource((Context) arg, view.videoUri);
                        // Returns at once; the outcome arrives through the listeners set above.
                        player.prepareAsync();
                    } catch (Exception e) {
                        view.reportError(-1, 0, e);
                    }
                }
                return;
        }
    }
}
