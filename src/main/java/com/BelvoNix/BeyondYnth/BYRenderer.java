/*
 * Receives GLSurfaceView's surface and frame callbacks on the GL thread and passes each one to
 * native code. The first surface created in the process starts the native side with the APK path
 * and the app's files directory. Later creations only call nativeRecreateSurface. Size changes and
 * per-frame drawing go straight through to nativeResize and nativeRender.
 */
package com.BelvoNix.BeyondYnth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class BYRenderer implements GLSurfaceView.Renderer {
	
	private EGL10 egl;
    private EGLDisplay display;
    private Context context;

    /**
     * The field is static, so it outlives any single renderer or view, and a new BYRenderer in the
     * same process still takes the recreate path.
     */
    private static boolean firstSurfaceCreated = true;
    
    // Returns the values of selected attributes of the given config, space separated
    private String printConfig(EGLConfig config) {
        // Also fills the egl and display fields as a side effect. The result holds one number for
        // each of the 15 listed attributes, in order and each followed by a space, such as "8 8 8
        // 8 16 0 ..." for an RGBA8888 config with a 16-bit depth buffer.
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        StringBuilder builder = new StringBuilder();
        int[] attributes = {
                EGL10.EGL_RED_SIZE,
                EGL10.EGL_GREEN_SIZE,
                EGL10.EGL_BLUE_SIZE,
                EGL10.EGL_ALPHA_SIZE,
                EGL10.EGL_DEPTH_SIZE,
                EGL10.EGL_STENCIL_SIZE,
                EGL10.EGL_CONFIG_CAVEAT,
                EGL10.EGL_LEVEL,
                EGL10.EGL_MAX_PBUFFER_WIDTH,
                EGL10.EGL_MAX_PBUFFER_HEIGHT,
                EGL10.EGL_NATIVE_RENDERABLE,
                EGL10.EGL_SURFACE_TYPE,
                EGL10.EGL_TRANSPARENT_TYPE,
                EGL10.EGL_SAMPLES,
                EGL10.EGL_BUFFER_SIZE
        };

        int[] value = new int[1];
        for (int i = 0; i < attributes.length; i++) {
            int attribute = attributes[i];
            egl.eglGetConfigAttrib(display, config, attribute, value);
            builder.append(value[0]);
            builder.append(' ');
        }
        return builder.toString();
    }

    
    public BYRenderer(Context c) {
        context = c;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The slider state is sent on every surface creation, and on the first one it comes before
        // nativeInit; it is true when the controls are exposed.
        if(Build.MANUFACTURER.toLowerCase().contains("sony") && Build.MODEL.toLowerCase().contains("r800")) {//sony Xperia Play
            // NAVIGATIONHIDDEN_NO means the slide-out controls are exposed.
            final boolean XperiaSliderOpen = context.getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
            nativeSetXperiaSliderOpen(XperiaSliderOpen);
        }
        if(firstSurfaceCreated) {
            Log.v("BYrenderer", "nativeCreateSurface First");
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo;
            try {
            // If the package is not found, this throws a RuntimeException on the GL thread.
            // firstSurfaceCreated stays true, because it is only cleared after nativeInit returns.
            appInfo = pm.getApplicationInfo("com.BelvoNix.BeyondYnth", 0);
            } catch (final PackageManager.NameNotFoundException e)     {
                e.printStackTrace();
                throw new RuntimeException("Unable to locate assets, aborting...");
            }
            // mkdirs makes sure the app's files directory exists before native code uses it.
            File filesDir = context.getFilesDir();
            filesDir.mkdirs();
            final String filesDirPath = filesDir.getAbsolutePath();
            // The second argument is the internal files directory path, and the density argument
            // is passed as 0.0f.
            nativeInit(appInfo.sourceDir, filesDirPath, 0.0f);
            firstSurfaceCreated = false;
        } else {
            Log.v("BYrenderer", "nativeRecreateSurface");
            nativeRecreateSurface();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // Native code gets the surface size in pixels on every change, including right after each
        // creation.
        nativeResize(w,h);
    }

	@Override
	public void onDrawFrame(GL10 gl) {
		nativeRender();
	}
	
    private static native void nativeInit(String apk_path, String ext_data_path, float display_density);
    private static native void nativeDone();
    private static native void nativeResize(int w,int h);
    private static native void nativeRender();
    private static native void nativeRecreateSurface();
    private static native void nativeSetXperiaSliderOpen(boolean isOpen);
}
