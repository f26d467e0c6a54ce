package com.obtenex.comjni;

/**
 * Base of the wrappers of user defined types (structs): a native buffer of the struct's size.
 */
public abstract class UDT {
	private final int mBuf;

	/** Allocates a buffer of the given size. */
	protected UDT(int size) {
		this(ComLib.coTaskMemAlloc(size), size);
	}

	/** Wraps the buffer at ptr. */
	protected UDT(int ptr, int size) {
		mBuf = ptr;
	}

	public int getBuffer() {
		return mBuf;
	}

	/** The record info of the struct's type, provided by the subclass for that type. */
	public abstract IRecordInfo getRecordInfo() throws ComJniException;
}
