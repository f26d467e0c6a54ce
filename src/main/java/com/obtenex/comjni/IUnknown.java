package com.obtenex.comjni;

public interface IUnknown {
	/** The COM pointer, without an added reference. */
	int getPtr();

	/** The COM pointer, with a reference added for the receiver. */
	int getAddRefPtr() throws ComJniException;
}
