package com.obtenex.comjni;

/**
 * The COM task memory allocator.
 */
public class ComLib {
	static {
		Dll.start();
	}

	public static native int coTaskMemAlloc(int size);
	public static native void coTaskMemFree(int ptr);
}
