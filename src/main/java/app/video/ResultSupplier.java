/*
 * Acts as a Kotlin lambda for the view. A what of 0 posts frame scheduling (PlayerTask action 3)
 * onto the GL handler; any other value stamps startTimeMs with uptimeMillis. Both return Unit.
 */
package app.video;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResultSupplier implements Function0<Object> {

    public final int what;

    public final SplashVideoView view;

    public ResultSupplier(SplashVideoView view, int what) {
        this.what = what;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        switch (what) {
            case 0: {
                view.glHandler.post(new PlayerTask(view, 3));
                break;
            }
            default:
                view.startTimeMs = SystemClock.uptimeMillis();
                break;
        }
        return Unit.INSTANCE;
    }
}
