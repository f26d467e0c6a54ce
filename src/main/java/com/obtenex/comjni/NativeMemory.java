package com.obtenex.comjni;

import com.obtenex.comjni.enum_.VarType;

/**
 * Access class to native memory buffers.
 *
 */
public class NativeMemory
{
	static final int PTR_SIZE = 4;

	static {
		Dll.start ();
	}

	/** Pointer to the buffer */
	private int mBuf;

	/** Size of the buffer */
	private int mSize;

	/**
	 * Allocate a native memory buffer of the given size
	 */
	public NativeMemory (int size)
	{
		if (size > 0) {
			mBuf = ComLib.coTaskMemAlloc(size);
			mSize = size;
		}
	}

	/**
	 * Initialize a NULL pointer buffer
	 */
	public NativeMemory ()
	{
		mSize = 0;
		mBuf = 0;
	}

	public static NativeMemory coTaskMemAlloc(int nBytes)
	{
		int buf = ComLib.coTaskMemAlloc(nBytes);
		if (buf == 0) {
			return null;
		}
		NativeMemory mem = new NativeMemory();
		mem.initializeBuffer(buf, nBytes);
		return mem;
	}
	public void initializeBuffer (int ptr)
	{
		mBuf = ptr;
		mSize = mBuf == 0 ? 0 : -1;
	}
	
	public void initializeBuffer (int ptr, int size)
	{
		mBuf = ptr;
		mSize = size;
	}


	/**
	 * Copy byte array to native memory buffer
	 */
	public NativeMemory (byte[] tab)
	{
		if (tab != null && tab.length > 0) {
			mBuf = jniCoAllocBytes (tab);
			mSize = tab.length;
		}
	}

	/**
	 * Copy boolean array to native memory buffer
	 */
	public NativeMemory (boolean[] tab)
	{
		if (tab != null && tab.length > 0) {
			mBuf = jniCoAllocBooleans (tab);
			mSize = tab.length * 2;
		}
	}

	/**
	 * Copy short array to native memory buffer
	 */
	public NativeMemory (short[] tab)
	{
		if (tab != null && tab.length > 0) {
			mBuf = jniCoAllocShorts (tab);
			mSize = tab.length * 2;
		}
	}

	/**
	 * Copy int array to native memory buffer
	 */
	public NativeMemory (int[] tab)
	{
		if (tab != null && tab.length > 0) {
			mBuf = jniCoAllocInts (tab);
			mSize = tab.length * 4;
		}
	}

	/**
	 * Copy long array to native memory buffer
	 */
	public NativeMemory (long[] tab)
	{
		if (tab != null && tab.length > 0) {
			mBuf = jniCoAllocLongs (tab);
			mSize = tab.length * 8;
		}
	}

	/**
	 * Copy float array to native memory buffer
	 */
	public NativeMemory (float[] tab)
	{
		if (tab != null && tab.length > 0) {
			mBuf = jniCoAllocFloats (tab);
			mSize = tab.length * 4;
		}
	}

	/**
	 * Copy double array to native memory buffer
	 */
	public NativeMemory (double[] tab)
	{
		if (tab != null && tab.length > 0) {
			mBuf = jniCoAllocDoubles (tab);
			mSize = tab.length * 8;
		}
	}

	/**
	 * Copy string to native memory buffer
	 */
	public NativeMemory (String str, int vartype)
	{
		
		if (str != null) {
			int mult, buf;
			switch (vartype) {
				case VarType.BSTR:
					mult = 2;
					buf = jniSysAllocBSTR(str);
					break;
				case VarType.LPSTR:
					mult = 1;
					buf = jniCoAllocLPSTR(str);
					break;
				case VarType.LPWSTR:
					mult = 2;
					buf = jniCoAllocLPWSTR(str);
					break;
				default:
					throw new IllegalArgumentException("invalid vartype " + vartype);
			}
			if (buf != 0) {
				initializeBuffer(buf, (str.length()+1)*mult);
			}
		}
	}

	/**
	 * Copy string to native memory buffer
	 */
	public NativeMemory (String str)
	{
		this (str, VarType.BSTR);
	}

	/**
	 * Copy string array to native memory buffer
	 */
	public NativeMemory (String[] tabStr)
	{
		this (tabStr, VarType.BSTR);
	}

	/**
	 * Copy string array to native memory buffer
	 */
	public NativeMemory (String[] tabStr, int vartype)
	{
		if (tabStr != null && tabStr.length > 0) {
			int buf;
			switch (vartype) {
				case VarType.BSTR:
					buf = jniCoAllocBSTRs(tabStr);
					break;
				case VarType.LPSTR:
					buf = jniCoAllocLPSTRs (tabStr);
					break;
				case VarType.LPWSTR:
					buf = jniCoAllocLPWSTRs (tabStr);
					break;
				default:
					throw new IllegalArgumentException("invalid vartype " + vartype);
			}
			if (buf != 0) {
				initializeBuffer(buf, tabStr.length*PTR_SIZE);
			}
		}
	}

	/**
	 * Allocate and return a byte array from native memory buffer
	 */
	public byte[] getBytes(int len)
	{
		if (mBuf == 0)
			return null;
		byte[] res = new byte[len];
		jniGetBytes (mBuf, res, false);
		return res;
	}

	/**
	 * Allocate and return a short array from native memory buffer
	 */
	public short[] getShorts(int len)
	{
		if (mBuf == 0)
			return null;
		short[] res = new short[len];
		jniGetShorts (mBuf, res,  false);
		return res;
	}

	/**
	 * Allocate and return a boolean array from native memory buffer
	 */
	public boolean[] getBooleans(int len)
	{
		if (mBuf == 0)
			return null;
		boolean[] res = new boolean[len];
		jniGetBooleans (mBuf, res,  false);
		return res;
	}

	/**
	 * Allocate and return a int array from native memory buffer
	 */
	public int[] getInts(int len)
	{
		if (mBuf==0)
			return null;
		int[] res = new int[len];
		jniGetInts (mBuf, res,  false);
		return res;
	}

	/**
	 * Allocate and return a long array from native memory buffer
	 */
	public long[] getLongs(int len)
	{
		if (mBuf == 0)
			return null;
		long[] res = new long[len];
		jniGetLongs (mBuf, res, false);
		return res;
	}

	/**
	 * Allocate and return a float array from native memory buffer
	 */
	public float[] getFloats(int len)
	{
		if (mBuf == 0)
			return null;
		float[] res = new float[len];
		jniGetFloats (mBuf, res,  false);
		return res;
	}

	/**
	 * Allocate and return a double array from native memory buffer
	 */
	public double[] getDoubles(int len)
	{
		if (mBuf == 0)
			return null;
		double[] res = new double[len];
		jniGetDoubles (mBuf, res, false);
		return res;
	}

	/**
	 * Allocate and return a String from native memory buffer
	 */
	public String getString(short vartype)
	{
		if (mBuf == 0)
			return null;
		switch (vartype) {
			case VarType.BSTR:
			case VarType.LPWSTR:
				return jniGetWSTR (mBuf, false);
			case VarType.LPSTR:
				return jniGetASTR (mBuf, false);
 			default:
 				throw new IllegalArgumentException("invalid vartype " + vartype);
		}
	}

	/**
	 * Allocate and return a String array from native memory buffer
	 */
	public String[] getStrings(int len)
	{
		return getStrings(len, (short)VarType.BSTR);
	}

	/**
	 * Allocate and return a String array from native memory buffer
	 */
	public String[] getStrings(int len, short vartype)
	{
		if (mBuf == 0)
			return null;
		String[] res = new String[len];
		jniGetStrings (mBuf, res,  false, vartype);
		return res;
	}

	/**
	 * Free the buffer (calls CoTaskMemFree() on mBuf)
	 */
	public void coTaskMemFree() {
		if (mBuf != 0) {
			ComLib.coTaskMemFree(mBuf);
			mBuf = 0;
			mSize = 0;
		}
	}

	/**
	 * Free pointers in the buffer and optionally the buffer itself
	 */
	public void coTaskMemFreePointers (int nPtrs, boolean fFreeBuf)
	{
		jniCoMemFreePtrs (mBuf, nPtrs);
		if (fFreeBuf) {
			coTaskMemFree();
		}
	}
	/**
	 * Release the strings in the buffer and optionally the buffer itself
	 */
	public void freeStrings (int nStrings,
				 short vartype,
				 boolean fFreeBuf)
	{
		switch (vartype) {
			case VarType.BSTR:
				freeBSTRs (nStrings, fFreeBuf);
				break;
			case VarType.LPSTR:
			case VarType.LPWSTR:
				coTaskMemFreePointers (nStrings, fFreeBuf);
				break;
			default:
				throw new IllegalArgumentException("invalid vartype " + vartype);
		}
		if (fFreeBuf) {
			coTaskMemFree();
		}
       }

	/**
	 * Release the string held by the buffer
	 *
	 * @param vartype the string type of the buffer
	 */
	public void freeString (int vartype)
	{
		switch (vartype) {
			case VarType.BSTR:
				jniFreeBSTR(getBuffer());
				initializeBuffer (0, 0);
				break;
			case VarType.LPSTR:
			case VarType.LPWSTR:
				coTaskMemFree ();
				break;
			default:
				throw new IllegalArgumentException("invalid vartype " + vartype);
		}
       }

	/**
	 * Release strings in the buffer
	 */
	public void freeBSTRs(int nStrings, boolean fFreeBuf)
	{
		jniFreeBSTRs(getBuffer(), nStrings);
		if (fFreeBuf) {
			coTaskMemFree();
		}
	}

	/**
	 * Return the buffer size in bytes
	 */
	public int getSizeInBytes() {
      		return mSize;
	}

	/**
	 * Return the number of pointers in the buffer
	 */
	public int getSizeInPointers ()
	{
		return getSize(PTR_SIZE);
	}

	/**
	 * Return the number of objects of type short in the buffer
	 */
	public int getSizeInShorts ()
	{
		return getSize (2);
	}

	/**
	 * Return the number of objects of type int in the buffer
	 */
	public int getSizeInInts () {
		return getSize(4);
	}

	/**
	 * Return the number of objects of type long in the buffer
	 */
	public int getSizeInLongs ()
	{
		return getSize (8);
	}

	/**
	 * Return the number of objects of type float in the buffer
	 */
	public int getSizeInFloats () {
		return getSize(4);
	}

	/**
	 * Return the number of objects of type double in the buffer
	 */
	public int getSizeInDoubles () {
		return getSize(8);
	}

	/**
	 * Return the number of objects of type boolean in the buffer
	 */
	public int getSizeInBooleans ()
	{
		return getSize (2);
	}

	/**
	 * Return the number of objects of type String in the buffer
	 */
	public int getSizeInStrings () {
		return getSizeInPointers();
	}

	/* Underlying size computing method */
	protected int getSize (int size)
	{
		if (mSize == -1) {
			return -1;
		}
		int n = mSize / size;
		if (n * size != mSize) {
			throw new IndexOutOfBoundsException ("Buffer size is not a multiple of unit size");
		}
		return n;
	}

	/**
	 * Return the wrapped buffer value
	 */
	public int getBuffer() {
		return mBuf;
	}

	private native static int jniCoAllocBytes (byte[] tab);
	private native static int jniCoAllocShorts (short[] tab);
	private native static int jniCoAllocInts (int[] tab);
	private native static int jniCoAllocLongs (long[] tab);
	private native static int jniCoAllocFloats (float[] tab);
	private native static int jniCoAllocDoubles (double[] tab);
	private native static int jniCoAllocBooleans (boolean[] tab);
	protected native static int jniCoAllocBSTRs (String[] tabStr);
	protected native static int jniCoAllocLPWSTRs (String[] tabStr);
	protected native static int jniCoAllocLPSTRs (String[] tabStr);
	protected native static int jniSysAllocBSTR (String str);
	protected native static int jniCoAllocLPWSTR (String str);
	protected native static int jniCoAllocLPSTR (String str);

	public native static byte jniGetByte(int ptr);
	public native static void jniSetByte(int ptr, byte val);
	public native static boolean jniGetBoolean(int ptr);
	public native static void jniSetBoolean(int ptr, boolean val);
	public native static short jniGetShort(int ptr);
	public native static void jniSetShort(int ptr, short val);
	public native static int jniGetInt(int ptr);
	public native static void jniSetInt(int ptr, int val);
	public native static long jniGetLong(int ptr);
	public native static void jniSetLong(int ptr, long val);
	public native static float jniGetFloat(int ptr);
	public native static void jniSetFloat(int ptr, float val);
	public native static double jniGetDouble(int ptr);
	public native static void jniSetDouble(int ptr, double val);
	public static String jniGetASTR(int ptr, boolean copy)
	{
		return jniGetString(ptr, copy, (short) VarType.LPSTR);
	}

	public static String jniGetWSTR(int ptr, boolean copy)
	{
		return jniGetString(ptr, copy, (short) VarType.LPWSTR);
	}

	public static String jniGetBSTR(int ptr, boolean copy)
	{
		return jniGetString(ptr, copy, (short) VarType.BSTR);
	}
	public native static String jniGetString(int ptr, boolean copy, short vartype);

	public native static void jniReplaceString (int ptr, String val, short vartype);
	public native static void jniGetBytes (int ptr, byte[] tab, boolean copy);
	public native static void jniGetShorts (int ptr, short[] tab, boolean copy);
	public native static void jniGetInts (int ptr, int[] tab, boolean copy);
	public native static void jniGetLongs (int ptr, long[] tab, boolean copy);
	public native static void jniGetFloats (int ptr, float[] tab, boolean copy);
	public native static void jniGetDoubles (int ptr, double[] tab, boolean copy);
	public native static void jniGetBooleans (int ptr, boolean[] tab, boolean copy);
	public native static void jniGetStrings (int ptr, String[] tab, boolean copy, short vartype);
	public native static String jniGetStringAt (int ptr, int ind, short vartype);
	public native static void jniSetBytes (int ptr, byte[] tab, boolean copy);
	public native static void jniSetShorts (int ptr, short[] tab, boolean copy);
	public native static void jniSetInts (int ptr, int[] tab, boolean copy);
	public native static void jniSetLongs (int ptr, long[] tab, boolean copy);
	public native static void jniSetFloats (int ptr, float[] tab, boolean copy);
	public native static void jniSetDoubles (int ptr, double[] tab, boolean copy);
	public native static void jniSetBooleans (int ptr, boolean[] tab, boolean copy);
	public native static void jniSetStrings (int ptr, String[] tab, boolean copy, short vartype);
	public native static void jniSetComPtr (int ptr,
						int comPtr,
						boolean convert,
						boolean addref);
	public native static void jniSetComPtrs (int ptr,
						 int[] comPtrs,
						 boolean convert,
						 boolean addref);
	public native static void jniSetStringAt (int ptr, int ind, String val, boolean copy, short vartype);
	protected native static void jniCoMemFreePtrs(int buf, int len);
	protected native static void jniFreeBSTRs(int ptr, int len);
	protected native static void jniFreeBSTR(int ptr);
}
