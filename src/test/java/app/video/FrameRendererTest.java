/*
 * Checks FrameRenderer under Robolectric without a real GL context. Tests write the video and
 * surface sizes straight into the renderer, read back its interleaved quad, and fake decoder
 * frames through SurfaceTexture's native hook. The quad holds four vertices in strip order, six
 * floats each: x and y, then colour u, v and alpha u, v. Every callback the renderer gets appends
 * to one shared events list, so the list records the order of calls.
 */
package app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FrameRendererTest {
    private final List<Object> events = new ArrayList<>();

    /**
     * ArrayList.add always returns true, so each lambda yields Unit.INSTANCE, the value the Kotlin
     * function types expect. The middle lambda receives the Surface the renderer creates.
     */
    private final FrameRenderer renderer = new FrameRenderer(AlphaVideoConfig.TOP_BOTTOM,
            () -> events.add("frame") ? Unit.INSTANCE : null,
            surface -> events.add(surface) ? Unit.INSTANCE : null,
            new Handler(Looper.getMainLooper()),
            () -> events.add("first") ? Unit.INSTANCE : null);

    private void sizes(int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight) {
        renderer.videoWidth = videoWidth;
        renderer.videoHeight = videoHeight;
        renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
    }

    // x and y of each vertex, in strip order
    private float[] positions() {
        float[] positions = new float[8];
        for (int i = 0; i < 4; i++) {
            positions[2 * i] = renderer.quad[6 * i];
            positions[2 * i + 1] = renderer.quad[6 * i + 1];
        }
        return positions;
    }

    @Test
    public void colourRegionFitsTheSurface() {
        float[] whole = {-1, -1, 1, -1, -1, 1, 1, 1};
        // With no video size known yet, the quad covers the whole surface.
        sizes(0, 0, 1080, 1080);
        assertArrayEquals(whole, positions(), 1e-6F);
        sizes(360, 1280, 720, 1280);
        assertArrayEquals(whole, positions(), 1e-6F);
        // A 360x1280 top-bottom frame has a 360x640 colour region. In a square it fills the height
        // and 1080·360/640 = 607.5 of 1080 pixels across, so x spans ±0.5625.
        sizes(360, 1280, 1080, 1080);
        assertArrayEquals(new float[] {-0.5625F, -1, 0.5625F, -1, -0.5625F, 1, 0.5625F, 1}, positions(), 1e-6F);
        // A wide colour region is fitted by height instead: 1280x180 in a square
        sizes(1280, 360, 1080, 1080);
        // The width fills the square and the height is 1080·180/1280 = 151.875 of 1080 pixels, so
        // y spans ±0.140625.
        assertArrayEquals(new float[] {-1, -0.140625F, 1, -0.140625F, -1, 0.140625F, 1, 0.140625F}, positions(), 1e-6F);
    }

    @Test
    public void textureCoordinatesCoverBothRegions() {
        // Colour u, v then alpha u, v of each vertex: the colour region is the frame's top half,
        // which is v 0.5 to 1 counted from the bottom.
        float[] expected = {
            0, 0.5F, 0, 0,
            1, 0.5F, 1, 0,
            0, 1, 0, 0.5F,
            1, 1, 1, 0.5F,
        };
        float[] coordinates = new float[16];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(renderer.quad, 6 * i + 2, coordinates, 4 * i, 4);
        }
        assertArrayEquals(expected, coordinates, 1e-6F);
    }

    @Test
    public void surfaceAndFramesReachTheCallbacks() {
        renderer.onSurfaceCreated(null, null);
        assertSame(renderer.surface, events.get(0));
        renderer.onDrawFrame(null);
        // Drawing before any frame has arrived adds no event.
        assertEquals(1, events.size());

        for (int frame = 0; frame < 2; frame++) {
            // Calls SurfaceTexture's static hook that native code uses to announce a new frame,
            // which stands in for the decoder. Idling the main looper then runs what the hook
            // posted there.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(renderer.surfaceTexture)));
            shadowOf(Looper.getMainLooper()).idle();
            renderer.onDrawFrame(null);
        }
        // Over two frames the frame callback runs twice, and the first-frame callback runs only
        // once, between them.
        assertEquals(List.of(renderer.surface, "frame", "first", "frame"), events);
    }
}
