package com.obtenex.comjni;

/** The string types that NativeMemory buffers hold. */
public interface VariantType8 {
	int VT_BSTR   = 8,
	    VT_LPSTR  = 30,
	    VT_LPWSTR = 31;
}
