/*
 * Wraps a native noise-reduction library, loaded once per class, behind a handle. init creates the
 * handle after releasing any earlier one, setLevel passes a level to it, process runs in through
 * the native denoise into out, and release frees it.
 */
package com.lorletra.propttsdk.media.dsp;

public class Denoiser {
    private long handle = 0;

    static {
        try
        {
            System.loadLibrary("Denoiser");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected native long initialize();
    protected native int configure(int noise, long handle);
    protected native int denoise(byte[] in, int insize, byte[] out, int outsize, long handle);
    protected native int uninitialize(long handle);

    public int process(byte[] in, byte[] out) {
        // Both arrays' full lengths go to native code.
        return denoise(in,in.length,out,out.length,handle);
    }

    public int release() {
        if(handle!=0)
            uninitialize(handle);
        handle = 0;
        return 0;
    }

    public int init() {
        release();
        handle=initialize();
        return 0;
    }

    public int setLevel(int level) {
        configure(level,handle);
        return 0;
    }
}
