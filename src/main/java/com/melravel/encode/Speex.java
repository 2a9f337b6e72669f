/*
 * Java binding for a native Speex codec: the static initializer loads the speex library when the
 * class loads, and the native encode and decode methods rely on that load.
 */
package com.melravel.encode;

/**
 * Encode/Decode Interface for Speex
 */
public class Speex {
	static boolean mInited = false;
	private static final int DEFAULT_COMPRESSION = 10;

	
    static {
        //加载本地库
        load();
    }

    /**
     * Calls open() with compression 10 only if the library loaded, ignores its return value, and
     * reports the load result.
     */
    public boolean init() {
    	if(mInited)
    		open(DEFAULT_COMPRESSION);
    	
    	return mInited;
    }
    
    private static void load() {
        try {
            System.loadLibrary("speex");
            mInited = true;
        } catch (UnsatisfiedLinkError e) {
        	e.printStackTrace();   	
        }
    }

	 public native int open(int compression);

	 public native int getFrameSize();

	 public native int decode(byte encoded[], short lin[], int size);

	 public native int encode(short lin[], int offset, byte encoded[], int size);

	 public native void close();
}
