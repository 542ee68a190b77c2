/*
 * Builds Universal Image Loader display options that share one set of cache and bitmap settings
 * and differ only in the placeholder drawable. It also decodes QR codes from a bitmap, or from an
 * image read from a URL or a file path. parseQRcodeBitmap turns the image into a luminance grid,
 * binarizes it, and hands it to the ZXing QR reader.
 */
package com.ralsarex.mobile72.js.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.sz.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

/**
 * 图片加载参数（Universal Image Loader）与二维码识别
 */
public class ImageUtils {

	/** 班级头像、图片：默认图 default_contact */
	public static DisplayImageOptions options() {
		return build(R.drawable.default_contact);
	}

	/** 联系人头像：默认图 default_user */
	public static DisplayImageOptions optionsContact() {
		return build(R.drawable.default_user);
	}

	/** 班级群头像：默认图 contact_my_group */
	public static DisplayImageOptions optionsClassgroup() {
		return build(R.drawable.contact_my_group);
	}

	/** 讨论组头像：默认图 contact_my_group */
	public static DisplayImageOptions optionsDiscussion() {
		return build(R.drawable.contact_my_group);
	}

	/** 侧边栏菜单图标：没有默认图，加载前清空 */
	public static DisplayImageOptions optionsMenuIcon() {
		// With no stub image, resetViewBeforeLoading clears a recycled view so the previous icon
		// does not stay visible while the new one loads.
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	private static DisplayImageOptions build(int defaultImage) {
		// One drawable is used while loading, for an empty URI and on failure; RGB_565 takes 2
		// bytes per pixel instead of 4 and drops alpha.
		return new DisplayImageOptions.Builder()
				.showStubImage(defaultImage)
				.showImageForEmptyUri(defaultImage)
				.showImageOnFail(defaultImage)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 识别图片中的二维码。bitmap 为 null 时从 url（网络地址或本地路径）读图。
	 * 在后台线程调用；不是二维码或读图失败时返回 null
	 */
	public static Result parseQRcodeBitmap(String url, Bitmap bitmap) {
		if (bitmap == null) {
			bitmap = loadBitmap(url);
		}
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel, so a 1000 by 1000 image needs 1,000,000 ints, about 4 MB, on top of
		// the bitmap itself.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// HybridBinarizer picks a threshold per local block, which copes with uneven lighting
		// better than one global threshold.
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// CHARACTER_SET decides how byte-mode content is turned into text; TRY_HARDER spends more
		// time looking for the code.
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(binaryBitmap, hints);
		} catch (ReaderException e) {
			return null;
		}
	}

	private static Bitmap loadBitmap(String url) {
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
		}
		InputStream is = null;
		try {
			is = new URL(url).openStream();
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			LogUtils.e("parseQRcodeBitmap: " + e.getMessage());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtils.e("parseQRcodeBitmap: " + e.getMessage());
				}
			}
		}
	}
}
