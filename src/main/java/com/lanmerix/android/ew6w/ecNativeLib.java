/*
 * Declares the engine's native functions. Loading this class loads libew6w, so if the library is
 * missing the first use throws UnsatisfiedLinkError. Billing results must arrive on the GL thread.
 */
package com.lanmerix.android.ew6w;

/**
 * JNI bridge to the game engine.
 */
public class ecNativeLib {
	static {
		System.loadLibrary("ew6w");
	}

	// Renderer callbacks, on the GL thread
	public static native void nativeSurfaceCreated();

	public static native void nativeSurfaceChanged(int width, int height);

	public static native void nativeDrawFrame();

	// Billing
	public static native boolean nativeIsGoogleChecked();

	public static native void nativeGooglePurchaseFinished(int result, String json, String signature, String order);

	public static native void nativeGoogleQueryInventoryFinished(int productId, String json, String signature, String order);

	public static native void nativeSetProductPrice(int id, String price);
}
