/*
 * Wraps an 8-byte native buffer holding an int at offset 0 and a nested structure at offset 4.
 * getFContext and setFContext read and write the int, and attachU builds a view over the remaining
 * bytes. Each accessor throws NullPointerException when getBuffer() returns 0.
 */
package com.obtenex.oleacc;

import com.obtenex.comjni.ComJniException;
import com.obtenex.comjni.NativeMemory;
import com.obtenex.comjni.UDT;
import com.obtenex.util.Guid;

public class _RemotableHandle extends UDT {
	public static Guid CLSID = new Guid(0,(short)0,(short)0,new char[] { });	
	public static final int BufferSize=8;
	public _RemotableHandle() {
		super(BufferSize);
	}
	public _RemotableHandle(int ptr) {
		super(ptr,BufferSize);
	}
	public void setFContext(int value) throws ComJniException {
		int ptr=getBuffer();
		if(ptr==0) {
			throw new NullPointerException();
		}
		NativeMemory.jniSetInt(ptr,value);
	}
	public int getFContext() throws ComJniException {
		int ptr=getBuffer();
		if(ptr==0) {
			throw new NullPointerException();
		}
		return NativeMemory.jniGetInt(ptr);
	}
	public __MIDL_IWinTypes_0009 attachU() throws ComJniException {
		int ptr=getBuffer();
		if(ptr==0) {
			throw new NullPointerException();
		}
		// Skips the 4-byte int at the buffer start, so the returned object addresses the second
		// half of this same 8-byte buffer.
		ptr+=4;
		return new __MIDL_IWinTypes_0009(ptr);
	}


}
