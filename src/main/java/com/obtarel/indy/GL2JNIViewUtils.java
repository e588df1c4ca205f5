/*
 * Prepares a GLSurfaceView for OpenGL ES 2: it sets the client version and an EGL config whose
 * color and alpha bits follow translucency, with the caller's depth and stencil sizes.
 */
package com.obtarel.indy;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

public class GL2JNIViewUtils {

	/**
	 * Sets up an OpenGL ES 2 surface: translucent views get an 8888 surface with alpha, opaque
	 * ones a 565 surface.
	 */
	public static void setSurfaceFormat(GLSurfaceView view, boolean translucent, int depth, int stencil) {
		if (translucent) {
			view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		view.setEGLContextClientVersion(2);
		if (translucent) {
			view.setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
		} else {
			view.setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
		}
	}
}
