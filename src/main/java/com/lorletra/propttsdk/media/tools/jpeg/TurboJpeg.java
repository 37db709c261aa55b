/*
 * Java side of a native JPEG codec. decode builds an ARGB_8888 Bitmap from JPEG bytes. encode
 * passes pixel bytes, size, quality and subsampling to native code and returns the bytes it
 * reports. toGrayScaleJpeg runs a native conversion without an instance. decode and encode each
 * create a native instance, use it and destroy it within the same call, so no native state
 * outlives a call.
 */
package com.lorletra.propttsdk.media.tools.jpeg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class TurboJpeg {

	static{
		try{
			System.loadLibrary("TurboJpeg1510");
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private final String tag = "TurboJpeg";
	private final int decompressType = 0;
	private final int compressType = 1;
	
	public static final int COLOR_GRAY = 0;
	public static final int COLOR_RGBA = 1;

	public Bitmap decode(byte[] srcBuff, int size) {
		if (srcBuff == null || size <= 0) {
			return null;
		}

		long handle = createInstance(decompressType);

		int[] outWidthHeight = new int[2];

		// Fills outWidthHeight with width then height, which the pixel buffer below is sized from.
		getHeaderInfo(srcBuff, size, outWidthHeight, handle);

		final int width = outWidthHeight[0];
		final int height = outWidthHeight[1];

		// Four bytes per pixel to match ARGB_8888: a 640x480 image needs 1,228,800 bytes.
		final byte[] buff = new byte[width * height * 4];

		decode(srcBuff, size, buff, buff.length, handle);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buff));

		destroyInstance(handle);

		return bitmap;
	}

	public byte[] encode(byte[] rgbBytes, int length, int width, int height, int quality, int subsamp) {
		// Output capacity is one byte per pixel, and the native call returns how many of those
		// bytes it filled.
		final byte[] outBuff = new byte[width * height];

		long handle = createInstance(COLOR_RGBA);

		int iSize = encode(rgbBytes, length, outBuff, outBuff.length, width, height, quality, subsamp, handle);

		// Only the iSize encoded bytes are copied into the result.
		byte[] result = new byte[iSize];
		System.arraycopy(outBuff, 0, result, 0, iSize);

		destroyInstance(handle);

		return result;
	}

	public byte[] toGrayScaleJpeg(byte[] src) {
		// Output capacity is 1.5 times the input, so a 10,000-byte input gets 15,000 bytes, and
		// the result is trimmed to the returned length.
		final byte[] out = new byte[src.length + (src.length / 2)];
		int length = toGrayScaleJpeg(src,src.length,out,out.length);
		
		byte[] result = new byte[length];		
		System.arraycopy(out, 0, result, 0, length);
		
		return result;
	}

	private native long createInstance(int color);

	private native int destroyInstance(long handle);

	private native int decode(byte[] srcBuff, int srcBuffSize, byte[] outBuff, int outBuffSize, long handle);

	private native int encode(byte[] srcBuff, int srcBuffSize, byte[] outBuff, int outBuffSize, int width, int height, int quality, int subsamp, long handle);

	private native int toGrayScaleJpeg(byte[] src, int srcSize, byte[] out, int outBuffSize);
	
	private native int getHeaderInfo(byte[] src, int srcSize, int[] outWidthHeight, long handle);
}
