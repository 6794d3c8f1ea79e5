/*
 * Image and video helpers built on Android graphics. measureSize computes an aspect-preserving
 * size and scale for a possibly rotated image, adjustImage draws the rotated, scaled copy, and
 * saveBitmap writes a PNG. splitVideo rotates each frame from FrameExtractor, shrinks it to
 * maxSize and encodes it into a temporary MP4. That file is then merged with the source's audio or
 * renamed to the destination.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.prirovik.common.util.VideoEncoder;

import java.io.File;
import java.io.FileOutputStream;

public class MediaUtils {

	/**
	 * Output of measureSize: the target size after rotation and the single scale factor applied to
	 * both axes.
	 */
	public static class AdjustImageResult {
		int width;
		int height;
		float scaleX;
		float scaleY;
	}

	/**
	 * 分割进度回调
	 */
	public interface SplitProgressCallback {

		/**
		 * @param progress
		 *            进度，0到1
		 */
		void onSplit(double progress);
	}

	/**
	 * 根据宽高值计算一张图片的等比缩放值
	 * 
	 * @param imageWidth
	 *            原始图片宽
	 * @param imageHeight
	 *            原始图片高
	 * @param rotation
	 *            原始图片旋转角
	 * @param expectWidth
	 *            期望宽
	 * @param expectHeight
	 *            期望高
	 * @return 结果
	 */
	public static AdjustImageResult measureSize(int imageWidth, int imageHeight, int rotation, int expectWidth,
			int expectHeight) {
		AdjustImageResult result = new AdjustImageResult();

		int height;
		int width;

		float scaleX;
		float scaleY;

		// A 90 or 270 degree rotation swaps the axes, so the size is measured on the rotated
		// image.
		if (rotation % 180 != 0) {
			height = imageWidth;
			width = imageHeight;
		} else {
			height = imageHeight;
			width = imageWidth;
		}

		// Both limits given: the smaller ratio wins so the image fits inside. E.g. 1920x1080
		// rotated 90 becomes 1080x1920; for 720x720 the ratios are 0.667 and 0.375, so the result
		// is 405x720 at scale 0.375.
		if (expectWidth > 0 && expectHeight > 0) {
			scaleX = (float) expectWidth / width;
			scaleY = (float) expectHeight / height;
			if (scaleX < scaleY) {
				scaleY = scaleX;
				height = (int) (height * scaleY);
				width = expectWidth;
			} else {
				scaleX = scaleY;
				width = (int) (width * scaleX);
				height = expectHeight;
			}
		} else if (expectWidth > 0) {
			// Integer arithmetic: 1920x1080 with expectWidth 640 gives height 360 and scale 0.333.
			height = height * expectWidth / width;
			scaleX = scaleY = (float) expectWidth / width;
			width = expectWidth;
		} else if (expectHeight > 0) {
			width = width * expectHeight / height;
			scaleX = scaleY = (float) expectHeight / height;
			height = expectHeight;
		} else {
			// No limit given: the size stays as measured after rotation, unscaled.
			scaleX = scaleY = 1.0f;
		}

		result.width = width;
		result.height = height;
		result.scaleX = scaleX;
		result.scaleY = scaleY;

		return result;
	}

	/**
	 * 等比调整图片
	 * 
	 * @param src
	 *            原始图片
	 * @param rotation
	 *            原始素材的旋转角，一定为90度倍数
	 * @param expectWidth
	 *            期望宽
	 * @param expectHeight
	 *            期望高
	 * @return 调整后的图片（如不需要调整，则返回原图）
	 */
	public static Bitmap adjustImage(Bitmap src, int rotation, int expectWidth, int expectHeight) {
		return adjustImage(src, rotation, expectWidth, expectHeight, false);
	}

	/**
	 * 等比调整图片
	 *
	 * @param src
	 *            原始图片
	 * @param rotation
	 *            原始素材的旋转角，一定为90度倍数
	 * @param expectWidth
	 *            期望宽
	 * @param expectHeight
	 *            期望高
	 * @param forceEven
	 *            保证图片宽高必须为偶数
	 * @return 调整后的图片（如不需要调整，则返回原图）
	 */
	public static Bitmap adjustImage(Bitmap src, int rotation, int expectWidth, int expectHeight, boolean forceEven) {
		int width = src.getWidth();
		int height = src.getHeight();
		// Checked on the unrotated size, so a rotated image is always redrawn even if it already
		// fits.
		if (width <= expectWidth && height <= expectHeight && rotation == 0) {
			return src;
		}

		int dstWidth, dstHeight;
		float scaleX, scaleY;
		AdjustImageResult adjustImageResult = measureSize(width, height, rotation, expectWidth, expectHeight);

		dstHeight = adjustImageResult.height;
		dstWidth = adjustImageResult.width;
		scaleX = adjustImageResult.scaleX;
		scaleY = adjustImageResult.scaleY;

		// Rounds odd sizes down by one, e.g. 405 to 404; the scale is not recomputed, so the last
		// drawn column or row falls outside the bitmap and is clipped.
		if (forceEven) {
			dstHeight = dstHeight % 2 != 0 ? dstHeight - 1 : dstHeight;
			dstWidth = dstWidth % 2 != 0 ? dstWidth - 1 : dstWidth;
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBitmap);
		Matrix matrix = new Matrix();
		// Rotating about the origin moves the image into negative coordinates, so each translate
		// shifts it back; scaling comes last so it acts on the rotated axes measureSize used.
		matrix.postRotate(rotation);
		if (rotation == 90) {
			matrix.postTranslate(height, 0);
		} else if (rotation == 180) {
			matrix.postTranslate(width, height);
		} else if (rotation == 270) {
			matrix.postTranslate(0, width);
		}
		matrix.postScale(scaleX, scaleY);
		canvas.drawBitmap(src, matrix, paint);

		return dstBitmap;
	}

	/**
	 * 保存图片
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		boolean result = true;
		FileOutputStream save = null;
		try {
			save = new FileOutputStream(path);
			result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, save);
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		// Closing is done separately so a failed close also reports false.
		try {
			if (save != null) {
				save.close();
				save = null;
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 分割视频
	 *
	 * @param src
	 *            原视频
	 * @param des
	 *            目标视频
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            终止时间
	 * @param maxSize
	 *            最大边
	 */
	public static void splitVideo(final String src, final String des, final double startTime, final double endTime,
			final int maxSize) {
		splitVideo(src, des, startTime, endTime, maxSize, false , null);
	}

	public static void splitVideo(final String src, final String des, final double startTime, final double endTime,
			final int maxSize, final boolean skipAudio, final SplitProgressCallback progressCallback) {
		// Frames are encoded into this temporary file, which becomes des only after success.
		final String destTemp = des + ".tmp.mp4";
		final Paint paint = new Paint();
		// Shared between the extractor callbacks and the code after extract, which relies on the
		// callbacks having run by the time extract returns.
		final SplitContext context = new SplitContext();
		final FrameExtractor extractor = new FrameExtractor(src);
		extractor.setCallback(new FrameExtractor.OnFrameExtractingCallback() {

			@Override
			public void onFrameExtracting(long frameIndex, Bitmap bitmap, long pts, long duration,
					int rotation, long videoDuration) {
				// Once an error is recorded, later frames are ignored.
				if (context.error == null) {
					if (progressCallback != null) {
						// The frame counts as done, so the last one gives 1.
						double progress = (double) (pts + duration) / (double) videoDuration;
						// Reports only on a gain of over 1% or at the end; with audio still to
						// merge, frame progress stops at 0.95 and the merge reports 1.
						if (progress > 0.99999 || (progress - context.lastProgress > 0.01)) {
							context.lastProgress = progress;
							if(!skipAudio)
								progress *=  0.95;
							progressCallback.onSplit(progress);
						}
					}
					try {
						// forceEven keeps encoder dimensions even; every frame is rotated and
						// fitted within maxSize by maxSize.
						bitmap = adjustImage(bitmap, rotation, maxSize, maxSize, true);
						// The encoder is created lazily from the first adjusted frame, so its size
						// fixes the output size.
						if (context.encoder == null) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							// Fast mode passes a bitrate of width*height*4 with 12 as the last
							// argument; otherwise 0 and 30.
							if (context.supportFastMode()) {
								context.encoder = new VideoEncoder(new File(destTemp), width, height, width * height * 4, 12);
							} else {
								context.encoder = new VideoEncoder(new File(destTemp), width, height, 0, 30);
							}
						}
						Canvas canvas = context.encoder.lockCanvas();
						canvas.drawBitmap(bitmap, 0, 0, paint);
						context.encoder.submitCanvas(canvas);
						context.encoder.encodeFrame((int) duration);
					} catch (Exception e) {
						context.error = e;
					}
				}
			}

			@Override
			public void onFrameExtractingError(Exception exception) {
				if (context.encoder != null) {
					context.encoder.release();
				}
				context.error = exception;
			}

			@Override
			public void onFrameExtractingCompleted() {
				if (context.encoder != null) {
					context.encoder.encodeFrame(-1);
					context.encoder.release();
				}
			}
		});
		extractor.extract(startTime, endTime);
		// Neither encoder nor error means no frame reached the callback.
		if (context.encoder == null && context.error == null) {
			throw new RuntimeException("No frame be extracted.");
		}
		if (context.error != null) {
			new File(destTemp).delete();
			throw new RuntimeException(context.error);
		}
		MediaInfo info = new MediaApi().getMediaInfo(src);

		// With audio present and not skipped, the merge writes des from the temp video and the
		// source at startTime, and the temp file is deleted either way; otherwise it is renamed to
		// des.
		if( !skipAudio && info.hasAudio()) {
			int error = new MediaApi().mergeVideoEx(destTemp, src, des, 0, startTime);
			new File(destTemp).delete();
			if (error < 0) {
				throw new RuntimeException("mergeVideoEx error " + error);
			}
			if (progressCallback != null) {
				progressCallback.onSplit(1);
			}
		}else{
			if(!new File(destTemp).renameTo(new File(des))){
				throw new RuntimeException("splitVideo renameTo error");
			}
		}
	}

	private static class SplitContext {
		VideoEncoder encoder;
		Exception error;
		double lastProgress;

		/**
		 * Fast mode needs API 18 or later and is refused on any release whose version string
		 * contains 4.4.2.
		 */
		boolean supportFastMode() {
			return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
					&& !android.os.Build.VERSION.RELEASE.contains("4.4.2");
		}
	}

	private MediaUtils() {

	}
}
