/*
 * Wraps a second native noise-reduction library with the same handle lifecycle. init creates the
 * handle after releasing any earlier one, setLevel configures it, process runs in through the
 * native denoise into out, and release frees it.
 */
package com.lorletra.propttsdk.media.dsp;

public class JustVoice {
    boolean loaded = false;
    private long handle = 0;

    /**
     * The library load runs in the constructor of each instance. loaded turns true only when the
     * load returns normally.
     */
    public JustVoice() {
        try
        {
            System.loadLibrary("JustVoice");
            loaded = true;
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
        configure(level, handle);
        return 0;
    }
}
