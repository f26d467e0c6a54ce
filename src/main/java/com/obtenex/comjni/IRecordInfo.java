package com.obtenex.comjni;

public interface IRecordInfo extends IUnknown {
	/** Returns a new copy of the record at the given pointer. */
	int recordCreateCopy(int source) throws ComJniException;
}
