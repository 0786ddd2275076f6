/*
 * Renders each decoded video frame onto a quad, with alpha built by a generated fragment shader.
 * onSurfaceCreated links the fixed vertex shader with the one fragmentShader builds from the
 * config. It then creates the external texture and its SurfaceTexture, and hands a Surface to
 * onSurfaceReady for the decoder. Each new frame sets frameAvailable on the handler thread. The
 * next onDrawFrame latches that frame, takes its texture matrix and fires onFirstFrame once.
 * updateGeometry rebuilds the quad whenever the surface or video size changes, and drawing reads
 * it through vertexBuffer.
 */
package app.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Draws the decoder's frames from an external texture, composing colour and alpha as the config
 * says. The output is premultiplied, as TextureView composes it. SplashVideoView drives it on its GL
 * thread with its EGL context current.
 */
public final class FrameRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Passes the position through and maps both coordinate sets through the same SurfaceTexture
     * transform, so colour and alpha are sampled from one consistently transformed frame.
     */
    public static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aRgbCoord;\n"
            + "attribute vec4 aAlphaCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vRgbCoord;\n"
            + "varying vec2 vAlphaCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vRgbCoord = (uTexMatrix * aRgbCoord).xy;\n"
            + "  vAlphaCoord = (uTexMatrix * aAlphaCoord).xy;\n"
            + "}\n";

    public final AlphaVideoConfig config;
    /**
     * Called on the handler thread for each new frame; the texture itself is only updated later in
     * onDrawFrame.
     */
    public final Function0<?> onFrameAvailable;
    public final Function1<? super Surface, ?> onSurfaceReady;
    public final Handler handler;
    /**
     * Invoked once, from onDrawFrame, when the first frame is latched.
     */
    public final Function0<?> onFirstFrame;

    // Four vertices in strip order (bottom-left, bottom-right, top-left, top-right), each x, y,
    // colour u, v, alpha u, v
    public final float[] quad = new float[24];
    /**
     * Direct and in native byte order, as glVertexAttribPointer needs for client-side arrays: 24
     * floats of 4 bytes each.
     */
    public final FloatBuffer vertexBuffer =
        ByteBuffer.allocateDirect(24 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Starts as the identity so coordinates pass unchanged until the first latched frame
     * overwrites it.
     */
    public final float[] texMatrix = new float[16];

    /**
     * Written on the handler thread, then read and cleared on the GL thread, hence volatile.
     */
    public volatile boolean frameAvailable;
    /**
     * Set once the first frame is latched; until then onDrawFrame only clears the surface to
     * transparent.
     */
    public boolean hasFrame;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    /**
     * While the video size is 0, updateGeometry fills the whole surface and onDrawFrame uses a
     * texel size of 1.
     */
    public int videoWidth;
    public int videoHeight;
    /**
     * Set by onSurfaceChanged. A value of 0 before that call also makes updateGeometry fill the
     * whole surface.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    public int program;
    public int texture;
    // Looked up once the program is linked
    public int positionLocation;
    public int rgbCoordLocation;
    public int alphaCoordLocation;
    public int texMatrixLocation;
    public int texelSizeLocation;

    public FrameRenderer(AlphaVideoConfig config, Function0<?> onFrameAvailable,
            Function1<? super Surface, ?> onSurfaceReady, Handler handler, Function0<?> onFirstFrame) {
        this.config = config;
        this.onFrameAvailable = onFrameAvailable;
        this.onSurfaceReady = onSurfaceReady;
        this.handler = handler;
        this.onFirstFrame = onFirstFrame;
        Matrix.setIdentityM(texMatrix, 0);
        // Fills the buffer now, so a full-surface quad exists before any size is known.
        updateGeometry();
    }

    /**
     * Alpha comes from the alpha region's luminance (PACKED_ALPHA), the colour's luminance
     * (LUMA_KEY) or nowhere (RAW, opaque). Then inversion, denoise, threshold or feather, and
     * premultiplication, each only as the config asks.
     */
    public static String fragmentShader(AlphaVideoConfig config) {
        // Every config value is written into the source as a literal, so different configs produce
        // different shader programs.
        StringBuilder shader = new StringBuilder("#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES sTexture;\n"
                + "uniform vec2 uTexelSize;\n"
                + "varying vec2 vRgbCoord;\n"
                + "varying vec2 vAlphaCoord;\n"
                + "float luma(vec2 p) { return dot(texture2D(sTexture, p).rgb, vec3(0.299, 0.587, 0.114)); }\n"
                + "float sourceAlpha(vec2 p) {\n");
        // Alpha is sampled at the colour coordinate unless the frame packs alpha into its own
        // region.
        String alphaCoord = "vRgbCoord";
        switch (config.mode) {
            case PACKED_ALPHA:
                alphaCoord = "vAlphaCoord";
                if (config.alphaSampleNearest) {
                    // Snaps the alpha coordinate to its texel centre so linear filtering does not
                    // blend alpha across texel edges. For example, with a 100 px wide video
                    // uTexelSize.x is 0.01, and p.x 0.123 becomes (12 + 0.5) * 0.01 = 0.125.
                    shader.append("  p = (floor(p / uTexelSize) + 0.5) * uTexelSize;\n");
                }
                shader.append("  float a = luma(p);\n");
                break;
            case LUMA_KEY:
                // With threshold t and feather f, alpha ramps smoothly from 0 at luma t to 1 at
                // luma t + f. For example, t 0.08 and f 0.12 give 0 below 0.08 and 1 from 0.2.
                // Without feather it is a hard step at t.
                shader.append(config.lumaFeather > 0.0F
                        ? "  float a = smoothstep(" + config.lumaThreshold + ", "
                            + (config.lumaThreshold + config.lumaFeather) + ", luma(p));\n"
                        : "  float a = step(" + config.lumaThreshold + ", luma(p));\n");
                break;
            default:
                shader.append("  float a = 1.0;\n");
                break;
        }
        // Inversion happens inside sourceAlpha, so the denoise neighbours below are inverted as
        // well.
        shader.append(config.alphaInverted ? "  return 1.0 - a;\n}\n" : "  return a;\n}\n");
        shader.append("void main() {\n  vec4 color = texture2D(sTexture, vRgbCoord);\n")
                .append("  float a = sourceAlpha(").append(alphaCoord).append(");\n");
        if (config.alphaDenoise) {
            // The share of the four neighbours whose alpha is above the denoise threshold
            String above = " > " + config.alphaDenoiseThreshold + " ? 0.25 : 0.0)";
            shader.append("  vec2 dx = vec2(uTexelSize.x, 0.0);\n  vec2 dy = vec2(0.0, uTexelSize.y);\n")
                    .append("  float support = 0.0");
            // Samples one texel to either side along x and along y, in the same space as the alpha
            // coordinate.
            for (String neighbour : new String[] {" - dx", " + dx", " - dy", " + dy"}) {
                shader.append(" + (sourceAlpha(").append(alphaCoord).append(neighbour).append(')').append(above);
            }
            // Each neighbour above the threshold adds 0.25. For example, with a support threshold
            // of 0.5, a pixel with only one such neighbour (support 0.25) becomes fully
            // transparent.
            shader.append(";\n  if (support < ").append(config.alphaDenoiseSupportThreshold).append(") a = 0.0;\n");
        }
        if (config.alphaFeather > 0.0F) {
            // Alpha is scaled by its own smoothstep, so values below the threshold go to 0 and
            // values above threshold plus feather are kept. For example, threshold 0.1 and feather
            // 0.1 turn a = 0.15 into 0.15 * 0.5 = 0.075.
            shader.append("  a *= smoothstep(").append(config.alphaThreshold).append(", ")
                    .append(config.alphaThreshold + config.alphaFeather).append(", a);\n");
        } else {
            // Hard cut: values under the threshold become 0 and the rest stay unchanged.
            shader.append("  if (a < ").append(config.alphaThreshold).append(") a = 0.0;\n");
        }
        // Colour that is already premultiplied passes through; otherwise it is multiplied by alpha
        // here so the output is premultiplied either way.
        shader.append(config.rgbPremultiplied
                ? "  gl_FragColor = vec4(color.rgb, a);\n}\n"
                : "  gl_FragColor = vec4(color.rgb * a, a);\n}\n");
        return shader.toString();
    }

    // A failed compile throws with the info log.
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Runs on the GL thread with the EGL context current; every GL object below belongs to
        // that context.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader(config)));
        // A link failure throws with the program info log, just as a compile failure does.
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new IllegalStateException("program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Looked up once and reused on every frame; glGetAttribLocation returns -1 for a name that
        // is not an active attribute.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        rgbCoordLocation = GLES20.glGetAttribLocation(program, "aRgbCoord");
        alphaCoordLocation = GLES20.glGetAttribLocation(program, "aAlphaCoord");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        texelSizeLocation = GLES20.glGetUniformLocation(program, "uTexelSize");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping.
        // Clamping also stops denoise samples at the frame's edge from wrapping to the opposite
        // side.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The decoder writes into this SurfaceTexture. Its frame callbacks are delivered on
        // handler's looper, not on the GL thread.
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this, handler);
        surface = new Surface(surfaceTexture);
        // The Surface is handed out only after the program and texture exist, so the texture is
        // already in place when frames start arriving.
        onSurfaceReady.invoke(surface);
    }

    // Runs on the handler given to the constructor.
    @Override
    public final void onFrameAvailable(SurfaceTexture texture) {
        // Set before the callback runs, so any draw the callback triggers will latch this frame.
        frameAvailable = true;
        onFrameAvailable.invoke();
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface; the quad's scale, not the viewport, keeps the
        // aspect ratio.
        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        updateGeometry();
    }

    /**
     * Centres the colour region, scaled to fit the surface with its aspect ratio kept, or over the
     * whole surface while a size is 0. Region tops count from the frame's top, texture v from its
     * bottom. The vertex buffer is filled here, so frames only bind it.
     */
    public final void updateGeometry() {
        AlphaVideoRegion rgbRegion = config.rgbRegion;
        AlphaVideoRegion alphaRegion = config.alphaRegion != null ? config.alphaRegion : rgbRegion;
        // Regions are fractions of the frame, so this gives the colour region's size in pixels.
        float contentWidth = videoWidth * rgbRegion.width;
        float contentHeight = videoHeight * rgbRegion.height;
        float scaleX = 1.0F;
        float scaleY = 1.0F;
        if (contentWidth > 0.0F && contentHeight > 0.0F && surfaceWidth > 0 && surfaceHeight > 0) {
            // Compares content aspect to surface aspect. For example, 1080x1920 content (0.5625)
            // on a 1080x1080 surface gives a ratio of 0.5625, so scaleX shrinks to 0.5625 and the
            // quad gets side bars. A ratio above 1 shrinks the height instead.
            float ratio = (contentWidth / contentHeight) / ((float) surfaceWidth / surfaceHeight);
            if (ratio < 1.0F) {
                scaleX = ratio;
            } else {
                scaleY = 1.0F / ratio;
            }
        }
        for (int i = 0; i < 4; i++) {
            // The low bit of i picks left or right, and i >= 2 picks top, giving bottom-left,
            // bottom-right, top-left, top-right.
            boolean right = (i & 1) != 0;
            boolean top = i >= 2;
            int offset = i * 6;
            quad[offset] = right ? scaleX : -scaleX;
            quad[offset + 1] = top ? scaleY : -scaleY;
            quad[offset + 2] = right ? rgbRegion.left + rgbRegion.width : rgbRegion.left;
            // v is flipped from the region's top. For example, top 0 and height 0.5 span v 0.5 to
            // 1, the upper half of the frame.
            quad[offset + 3] = top ? 1.0F - rgbRegion.top : 1.0F - rgbRegion.top - rgbRegion.height;
            quad[offset + 4] = right ? alphaRegion.left + alphaRegion.width : alphaRegion.left;
            // The alpha region gets the same flip: top 0.5 and height 0.5 span v 0 to 0.5.
            quad[offset + 5] = top ? 1.0F - alphaRegion.top : 1.0F - alphaRegion.top - alphaRegion.height;
        }
        // Rewound before filling, because bindAttribute moves the position on every frame.
        vertexBuffer.position(0);
        vertexBuffer.put(quad);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // Clears to transparent every frame, so nothing shows before the first frame and the bars
        // around the quad stay clear.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (frameAvailable) {
            frameAvailable = false;
            // Latches the newest frame into the texture. The matrix fetched next maps quad
            // coordinates into that frame.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            if (!hasFrame) {
                hasFrame = true;
                onFirstFrame.invoke();
            }
        }
        // Nothing is drawn before the first frame arrives.
        if (!hasFrame) {
            return;
        }
        GLES20.glUseProgram(program);
        // Offsets 0, 2 and 4 select the position, colour and alpha coordinates within each
        // six-float vertex.
        bindAttribute(positionLocation, 0);
        bindAttribute(rgbCoordLocation, 2);
        bindAttribute(alphaCoordLocation, 4);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        // One pixel of the full frame in texture units; max(1, ...) avoids dividing by 0 before
        // the video size is known.
        GLES20.glUniform2f(texelSizeLocation, 1.0F / Math.max(1, videoWidth), 1.0F / Math.max(1, videoHeight));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // The four strip vertices draw the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    // Two floats per vertex from the given offset, with a stride of six floats
    public final void bindAttribute(int location, int offset) {
        vertexBuffer.position(offset);
        // A stride of 24 bytes is six floats, so each attribute advances one vertex at a time from
        // its own offset.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 24, vertexBuffer);
        GLES20.glEnableVertexAttribArray(location);
    }
}
