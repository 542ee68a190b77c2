/*
 * A QR scanner that keeps one camera preview running and decodes one frame at a time. The camera
 * opens only once the preview surface exists and the permission is held. Each request asks for a
 * single preview frame, and onPreviewFrame hands its bytes to a background HandlerThread for ZXing
 * decoding. The outcome returns to the UI thread, which either asks for the next frame or acts on
 * the text. The decode thread is created in onResume and quit in onPause, right after the camera
 * is closed.
 */
package com.ralsarex.mobile72.js.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫：相机预览里逐帧识别二维码。网址和识别图片二维码（PictureReviewActivity）一样用网页打开，
 * 其它文字弹框显示，可继续扫描。
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, OnClickListener {

	/**
	 * The request code matched in onRequestPermissionsResult; results for other codes are passed
	 * over.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1;

	private SurfaceHolder surfaceHolder;
	/**
	 * Tracks whether the preview surface exists; only the SurfaceHolder callbacks set and clear
	 * it.
	 */
	private boolean hasSurface;
	private Camera camera;

	/** 识别放在后台线程，识别不出时再要下一帧 */
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final QRCodeReader reader = new QRCodeReader();
	/**
	 * The hints are filled once in onCreate and reused for every decode, asking ZXing to read the
	 * text as UTF-8.
	 */
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	private MyCommonDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		setTitle("扫一扫");
		findViewById(R.id.back).setOnClickListener(this);
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh decode thread starts on every resume, because onPause quits the previous one.
		decodeThread = new HandlerThread("QRDecode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		// 界面还在时 surface 没有销毁，直接开相机；否则等 surface 建好
		if (hasSurface) {
			openCamera();
		} else {
			// Registered here when no surface exists yet. onPause unregisters it only if the
			// surface still has not appeared, so after a surface has been seen the callback stays
			// attached and also tracks its destruction.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The camera is closed before the decode thread quits, which first drops any pending
		// one-shot frame request.
		closeCamera();
		if (!hasSurface) {
			surfaceHolder.removeCallback(this);
		}
		// quit discards decode tasks still queued, and nulling decodeHandler makes onPreviewFrame
		// and requestFrame ignore late frames.
		decodeThread.quit();
		decodeThread = null;
		decodeHandler = null;
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The camera opens on the first size report rather than in surfaceCreated; later size
		// changes find it already open and do nothing.
		if (camera == null) {
			openCamera();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera() {
		// Guards against a second open from onResume, surfaceChanged or the permission callback.
		if (camera != null) {
			return;
		}
		// On API 23 and above without the permission, a request is made and the method returns;
		// onRequestPermissionsResult or the next onResume tries again.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			return;
		}
		try {
			camera = Camera.open();
			// Camera.open returns null when there is no back-facing camera; throwing sends that
			// case through the same close, toast and finish path as other failures.
			if (camera == null) {
				throw new RuntimeException("no back-facing camera");
			}
			camera.setPreviewDisplay(surfaceHolder);
			// Rotates only the on-screen preview; the bytes handed to onPreviewFrame keep the
			// sensor orientation.
			camera.setDisplayOrientation(90);
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous-picture focus is applied only when the device lists it; otherwise the
			// default focus mode stays.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.startPreview();
			// Starts the frame loop: one frame per request, with the next one requested only after
			// a failed decode.
			requestFrame();
		} catch (Exception e) {
			LogUtils.e("CaptureActivity open camera: " + e);
			closeCamera();
			T.showShort(this, "无法打开相机，请检查相机权限");
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing. Nulling camera lets
			// openCamera run again and turns requestFrame into a no-op.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_CAMERA_PERMISSION) {
			return;
		}
		// An empty grantResults array, which occurs when the request is interrupted, is treated
		// the same as a denial.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// 权限框关掉后界面暂停过时由 onResume 开相机
			if (hasSurface && decodeHandler != null) {
				openCamera();
			}
		} else {
			T.showShort(this, "没有相机权限，无法扫描");
			finish();
		}
	}

	/**
	 * This needs both an open camera and a live decode thread; if either is missing, the loop
	 * stops until openCamera starts it again.
	 */
	private void requestFrame() {
		if (camera != null && decodeHandler != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// decodeHandler is null after onPause, so a frame that arrives late is dropped.
		if (data == null || decodeHandler == null) {
			return;
		}
		// Width and height are read now and captured as finals, because the decode runs later on
		// the decode thread.
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, width, height);
				// The outcome goes back to the UI thread. null requests another frame; any text
				// stops the loop until the dialog's continue button asks for one.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (text == null) {
							requestFrame();
						} else {
							handleResult(text);
						}
					}
				});
			}
		});
	}

	/** 预览帧（NV21，前 width*height 字节是亮度）里的二维码文字，没有时为 null */
	private String decode(byte[] data, int width, int height) {
		// The whole frame is used as the crop, without mirroring; a 1280x720 frame supplies 921600
		// luminance bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decode(bitmap, hints);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// reset runs after every attempt because the one reader is reused across frames.
			reader.reset();
		}
	}

	private void handleResult(String text) {
		LogUtils.d("CaptureActivity result: " + text);
		if (text.startsWith("http://") || text.startsWith("https://")) {
			NewWebViewActivity.actionStart(context, "", text, true, Common.h5_Des3(),
					new JxhdJavaScript(), "TwoDimensionCode");
			finish();
			return;
		}
		// With cancel turned off, the two buttons decide: close finishes the screen, and continue
		// dismisses the dialog and resumes the frame loop.
		dialog = new MyCommonDialog(this, "扫描结果", text, "关闭", "继续扫描");
		dialog.setCancelable(false);
		dialog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setOkListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				requestFrame();
			}
		});
		dialog.show();
	}
}
