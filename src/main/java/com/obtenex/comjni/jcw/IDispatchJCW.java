package com.obtenex.comjni.jcw;

import com.obtenex.comjni.IDispatch;

/** Java wrapper of an IDispatch pointer. */
public class IDispatchJCW extends IUnknownJCW implements IDispatch {

	protected IDispatchJCW(int ptr, boolean incRef) {
		super(ptr, incRef);
	}

	/** Wraps a COM pointer; returns null for a null pointer. */
	public static IDispatch getIDispatchFromPtr(int ptr, boolean incRef) {
		return ptr == 0 ? null : new IDispatchJCW(ptr, incRef);
	}
}
