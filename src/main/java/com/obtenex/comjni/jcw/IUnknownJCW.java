package com.obtenex.comjni.jcw;

import com.obtenex.comjni.Dll;
import com.obtenex.comjni.IUnknown;

/**
 * Java wrapper of a COM interface pointer. It holds one reference, which it releases when it is
 * finalized.
 */
public class IUnknownJCW implements IUnknown {
	static {
		Dll.start();
	}

	private int mPtr;

	/**
	 * @param incRef add a reference for this wrapper; false when the pointer already carries one
	 */
	protected IUnknownJCW(int ptr, boolean incRef) {
		mPtr = ptr;
		if (incRef)
			jniAddRef(ptr);
	}

	/** Wraps a COM pointer; returns null for a null pointer. */
	public static IUnknown getIUnknownFromPtr(int ptr, boolean incRef) {
		return ptr == 0 ? null : new IUnknownJCW(ptr, incRef);
	}

	public int getPtr() {
		return mPtr;
	}

	public int getAddRefPtr() {
		jniAddRef(mPtr);
		return mPtr;
	}

	protected void finalize() {
		if (mPtr != 0) {
			jniRelease(mPtr);
			mPtr = 0;
		}
	}

	private static native void jniAddRef(int ptr);
	private static native void jniRelease(int ptr);
}
