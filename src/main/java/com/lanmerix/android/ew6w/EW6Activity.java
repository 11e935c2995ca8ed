/*
 * Creates the GL view, whose renderer forwards each surface event to the native engine, then
 * starts billing through ecGoogleService. The static methods are the engine's entry points and
 * reach the single activity through sActivity. Results go back to the engine through queueEvent,
 * so native callbacks run on the GL thread. onActivityResult offers each result to the billing
 * helper first, and onDestroy shuts billing down before the activity goes.
 */
package com.lanmerix.android.ew6w;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game: the engine draws on mGLView, and billing runs through ecGoogleService. Calls into
 * the engine go onto the GL thread.
 */
public class EW6Activity extends Activity {
	public static GLSurfaceView mGLView;
	/**
	 * Set in onCreate. The engine's static calls need onCreate to have run first, because until
	 * then this is null.
	 */
	private static EW6Activity sActivity;

	ecGoogleService mGoogleService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				ecNativeLib.nativeSurfaceCreated();
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				ecNativeLib.nativeSurfaceChanged(width, height);
			}

			public void onDrawFrame(GL10 gl) {
				ecNativeLib.nativeDrawFrame();
			}
		});
		setContentView(mGLView);
		mGoogleService = new ecGoogleService(this);
		mGoogleService.GoogleService();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper can be null, for example once billing has shut down. Then, or when the helper
		// declines the result, the default handling runs.
		if (mGoogleService.getIabHelper() == null
				|| !mGoogleService.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		mGoogleService.onDestroy();
		super.onDestroy();
	}

	public static Context GetContext() {
		return sActivity;
	}

	// Called by the engine through JNI
	public static void GooglePurchase(final int marketid, final String order) {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				sActivity.mGoogleService.GooglePurchaseTask(marketid, order);
			}
		});
	}

	/**
	 * Unlike GooglePurchase, these two run on the caller's thread.
	 */
	public static void GoogleQueryInventory() {
		sActivity.mGoogleService.queryInventory();
	}

	public static void GoogleGetProductPrice() {
		sActivity.mGoogleService.GetProductPrice();
	}

	boolean IsGoogleChecked() {
		return ecNativeLib.nativeIsGoogleChecked();
	}

	void ShowDialog(String title, String message, boolean cancelable) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(getString(R.string.btn_positive), null)
				.show();
	}

	void GooglePurchaseFinished(final int result, final String json, final String signature, final String order) {
		// Queued so that the native callback runs on the GL thread, in order with the frames.
		mGLView.queueEvent(new Runnable() {
			public void run() {
				ecNativeLib.nativeGooglePurchaseFinished(result, json, signature, order);
			}
		});
	}

	void GoogleQueryInventoryFinished(final int productId, final String json, final String signature, final String order) {
		mGLView.queueEvent(new Runnable() {
			public void run() {
				ecNativeLib.nativeGoogleQueryInventoryFinished(productId, json, signature, order);
			}
		});
	}
}
