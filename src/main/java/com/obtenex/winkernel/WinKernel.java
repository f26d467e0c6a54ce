/*
 * Exposes one static native method, usable once the static initializer has run Dll.start().
 */
package com.obtenex.winkernel;

import com.obtenex.comjni.Dll;

public class WinKernel {
	static{
		Dll.start();
	}
	public native static int getCurrentThreadId();
}
