package com.brilano.video.medialib;

import android.graphics.Bitmap;

/**
 * 视频帧提取器
 */
public class FrameExtractor {

	static {
		System.loadLibrary("zenffmpeg");
		System.loadLibrary("mediaapi");
	}

	/**
	 * 帧提取回调
	 */
	public interface OnFrameExtractingCallback {

		/**
		 * 帧位图回调
		 * 
		 * @param frameIndex
		 *            帧序号
		 * @param bitmap
		 *            当前帧位图
		 * @param pts
		 *            当前帧的pts
		 * @param duration
		 *            当前帧的持续时长
		 * @param rotation
		 *            当前帧的旋转角
		 * @param videoDuration
		 *            视频的持续时长
		 */
		void onFrameExtracting(long frameIndex, Bitmap bitmap, long pts, long duration, int rotation, long videoDuration);

		/**
		 * 帧提取完毕
		 */
		void onFrameExtractingCompleted();

		/**
		 * 帧提取异常处理
		 */
		void onFrameExtractingError(Exception exception);
	}

	String mediaPath;
	/**
	 * Never reset: once cancelled, this instance delivers no further callbacks, even for a new
	 * extract().
	 */
	private volatile boolean cancelled;
	OnFrameExtractingCallback callback;
	long frameIndex;

	// 当前帧位图数据（由本地方法设置）
	Bitmap bitmap;

	// c++句柄（由本地方法设置）
	long nativeExtractor;

	/**
	 * 构造函数
	 * 
	 * @param mediaPath
	 *            文件路径
	 */
	public FrameExtractor(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public void setCallback(OnFrameExtractingCallback callback) {
		this.callback = callback;
	}

	/**
	 * 提取全部帧
	 */
	public void extract() {
		frameIndex = 0;
		// -1 for both start and end extracts the whole file.
		extract(mediaPath, -1, -1, 0);
	}

	/**
	 * 提取全部帧
	 * 
	 * @param option
	 *            提取选项
	 */
	public void extract(int option) {
		frameIndex = 0;
		extract(mediaPath, -1, -1, option);
	}

	/**
	 * 提取帧，从start到end
	 * 
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            终止时间
	 */
	public void extract(double startTime, double endTime) {
		frameIndex = 0;
		extract(mediaPath, startTime, endTime, 0);
	}

	/**
	 * 提取帧，从start到end
	 * 
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            终止时间
	 * @param option
	 *            提取选项
	 */
	public void extract(double startTime, double endTime, int option) {
		frameIndex = 0;
		extract(mediaPath, startTime, endTime, option);
	}

	/**
	 * 取消
	 */
	public synchronized void cancel() {
		// Set before touching the handle, so a native init callback that arrives later still sees
		// the flag and cancels at once.
		cancelled = true;
		if (nativeExtractor > 0) {
			cancel(nativeExtractor);
			nativeExtractor = 0;
		}
	}

	/**
	 * c++回调init成功
	 */
	public synchronized void nativeCallbackOnExtractor(long nativeExtractor) {
		// Cancel may run before native init reports its handle; storing it and rechecking the flag
		// here closes that gap.
		this.nativeExtractor = nativeExtractor;
		if (cancelled) {
			cancel(nativeExtractor);
			this.nativeExtractor = 0;
		}
	}

	/**
	 * c++回调设置位图数据
	 */
	public void nativeCallbackOnBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * c++回调帧提取完毕
	 */
	public synchronized void nativeCallbackOnCompleted() {
		// Cleared on completion and on error so a later cancel() never passes a finished native
		// handle.
		nativeExtractor = 0;
		if (!cancelled) {
			if (callback != null) {
				callback.onFrameExtractingCompleted();
			}
		}
		bitmap = null;
	}

	/**
	 * c++回调帧提取异常
	 */
	public synchronized void nativeCallbackOnError(int error) {
		nativeExtractor = 0;
		if (!cancelled) {
			if (callback != null) {
				callback.onFrameExtractingError(new FFMPEGException("FrameExtractor", error));
			}
		}
		bitmap = null;
	}

	/**
	 * c++回调当前帧提取完毕
	 * 
	 * @param sampleTime
	 *            当前帧的pts
	 * @param duration
	 *            当前帧的持续时长
	 * @param rotation
	 *            当前帧的旋转角
	 * @param videoDuration
	 *            视频的持续时长
	 */
	public synchronized void nativeCallbackOnFrame(long sampleTime, long duration, int rotation, long videoDuration) {
		if (!cancelled) {
			if (callback != null) {
				// The native side sets bitmap just before this call. The index counts only frames
				// delivered, starting at 0 on each extract().
				callback.onFrameExtracting(frameIndex++, bitmap, sampleTime, duration, rotation, videoDuration);
			}
		}
	}

	// 提取帧
	private native void extract(String mediaPath, double start, double end, int option);

	// 取消
	private native void cancel(long nativeExtractor);
}
