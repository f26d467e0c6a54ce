package com.obtenex.comjni.jcw;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.IRecordInfo;

/** Java wrapper of an IRecordInfo pointer. */
public class IRecordInfoJCW extends IUnknownJCW implements IRecordInfo {

	protected IRecordInfoJCW(int ptr, boolean incRef) {
		super(ptr, incRef);
	}

	/** Wraps a COM pointer; returns null for a null pointer. */
	public static IRecordInfo getIRecordInfoFromComPtr(int ptr, boolean incRef) {
		return ptr == 0 ? null : new IRecordInfoJCW(ptr, incRef);
	}

	public int recordCreateCopy(int source) throws ComJniException {
		return jniRecordCreateCopy(getPtr(), source);
	}

	private static native int jniRecordCreateCopy(int ptr, int source) throws ComJniException;
}
