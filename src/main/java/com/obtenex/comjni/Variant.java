package com.obtenex.comjni;

import com.obtenex.comjni.enum_.VarType;
import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.comjni.jcw.IRecordInfoJCW;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.util.EnumToString;
import com.obtenex.util.Guid;

import java.util.Date;

/**
 * Java wrapper around a native VARIANT. mPtr is the VARIANT and memPtr an optional heap block for
 * its data. Both are freed by release() or finalize unless the object is attached.
 */
public class Variant {
	static final boolean dbg = false;
    private int mPtr;
    
    /** Ptr on heap-memory reserved for this object's attached runtime data (i.e strings, arrays) */
    private int memPtr = 0;
    
    /**
     * Allocates (if necessary) and returns this object's memory-pointer,
     * which is the heap memory associated with this object's current pointer.<br>
     * Objects will use this memory-pointer (if it is not 0) to temporarily store
     * runtime data (i.e strings, arrays, etc)
     */
    private int getMemPtr() throws ComJniException
    {
    	// The block is allocated lazily, once, with 16 bytes, the size of one VARIANT. Later calls
    	// return the same block, which release() frees.
    	if (this.memPtr == 0) this.memPtr = jniMemAllocByRef(16);
    	return this.memPtr;
    }
    
    private int getMemPtr(int size) throws ComJniException
    {
    	// If a block already exists it is returned as is and size is not used. The array
    	// constructors call this on a fresh object, where memPtr is still 0.
    	if (this.memPtr == 0) this.memPtr = jniMemAllocByRef(size);
    	return this.memPtr;
    }
    
    
    /**
     * Set only through attach(). While true, this object never frees its pointer and refuses to be
     * copied from the pointer constructor.
     */
    private boolean mAttached = false;
    
    static {
        // Runs when the class is initialized, before any native method of this class can be
        // called.
        Dll.start();
    }
    
    /**
     * An attached Variant is never copied and never released by this object: release() throws and
     * finalize skips it. A zero pointer gives null.
     */
    public static Variant attach(int ptr) throws ComJniException {
		return (ptr == 0) ? null : new Variant(ptr, false, true, false, false);
	}
	
	/**
	 * A zero pointer gives null. With copy false the pointer is adopted and freed on release().
	 * With copy true the copy is made into this object's own 16-byte block.
	 */
	public static Variant VariantFromPtr(int ptr, boolean copy) throws ComJniException {
        return (ptr == 0) ? null : new Variant(ptr, copy, false, false, false);
    }

	public static Variant VariantFromPtr(int ptr) throws ComJniException {
		return VariantFromPtr(ptr, false);
    }
    
    /** Creates a VT_ERROR Variant holding DISP_E_PARAMNOTFOUND (0x80020004). */
    public static Variant createNoParam() throws ComJniException {
		// auxPtr 0 means no heap block is allocated for this value.
		return new Variant(jniCreateInt(0, 0x80020004, (short) VarType.ERROR), false, false, false, false);
	}
	public static Variant createNull() throws ComJniException {
		return new Variant(jniCreateNull(), false, false, false, false);
	}
   public static Variant wrapCStyleArray(float [] data) throws ComJniException {
       return new Variant(data);
    }
   
   public static Variant wrapCStyleArray(double [] data) throws ComJniException {
       return new Variant(data, (short) VarType.R8);
    }

   public static Variant wrapCStyleArray(short [] data) throws ComJniException {
       return new Variant(data, (short) VarType.I2);
    }

   public static Variant wrapCStyleArray(int [] data) throws ComJniException {
       return new Variant(data, (short) VarType.I4);
    }

   public static Variant wrapCStyleArray(byte [] data) throws ComJniException {
       return new Variant(data, (short) VarType.UI1);
    }

   public static Variant wrapCStyleArray(long [] data) throws ComJniException {
       return new Variant(data, (short) VarType.I8);
    }

   public static Variant wrapCStyleArray(boolean [] data) throws ComJniException {
       return new Variant(data);
    }
   
   public static Variant wrapCStyleArray(double [] data, short vt) throws ComJniException {
       return new Variant(data, vt);
    }

   public static Variant wrapCStyleArray(float [] data, short vt) throws ComJniException {
       return new Variant(data); 
    }

   public static Variant wrapCStyleArray(short [] data, short vt) throws ComJniException {
       return new Variant(data, vt);
    }

   public static Variant wrapCStyleArray(int [] data, short vt) throws ComJniException {
       return new Variant(data, vt);
    }

   public static Variant wrapCStyleArray(byte [] data, short vt) throws ComJniException {
       return new Variant(data, vt);
    }

   public static Variant wrapCStyleArray(long [] data, short vt) throws ComJniException {
       return new Variant(data, vt);
    }

   public static Variant wrapCStyleArray(String [] data, short vt) throws ComJniException {
       return new Variant(data, vt);
    }

   public static Variant wrapCStyleArray(IUnknown [] data) throws ComJniException {
       return new Variant(data, (short) VarType.UNKNOWN);
    }

   public static Variant wrapCStyleArray(IDispatch [] data) throws ComJniException {
       return new Variant(data, (short) VarType.DISPATCH);
    }


    /**
     * Get the underlying COM pointer of the Variant
     */
	public int getComPtr() 
	{
		return mPtr;
	}

	/** Get the underlying COM pointer of this Variant. */
    public int getPtr() {
        return mPtr;
    }

    /**
     * Detach the pointer from the object.<br><br>
     * <b>Note:</b>If you call this method to transfer ownership of the underlying pointer to
     * a new owner,<b>you</b> are also responsible for Variant's heap-memory pointer. If applicable,
     * you must make sure to eventually release this memory!
     */
    public int detachPtr() {
        // Only mPtr is handed over. memPtr stays here, so a later release() or finalize still
        // passes it to jniRelease, with 0 for the VARIANT.
        int ptr = mPtr;
        mPtr = 0;
        return ptr;
    }

	/**
	 * An attached Variant belongs to someone else and is never freed here. Both pointers go to one
	 * native call and are then zeroed, so a second release(), or finalize after an explicit
	 * release(), does nothing.
	 */
	public void release() throws ComJniException {
		if (mAttached) throw new IllegalStateException("May not release an attached Variant");
		if (mPtr != 0 || memPtr != 0)
		{
			jniRelease(mPtr, memPtr);
			mPtr = 0; memPtr=0;
		}
	}

	@Override
	protected void finalize() 
	{
		// The check keeps finalize from freeing memory this object does not own, since release()
		// would throw for attached objects. Any failure is swallowed because exceptions from
		// finalize are discarded anyway.
		if (!mAttached)
		{
			try 
			{
				release();
			} catch (Throwable t) {}
		}
	}
	/**
	 * The converted value is built in the new object's own heap block. The result is a separate,
	 * non-attached Variant with its own release().
	 */
	private Variant(Variant from, short vt, boolean ref, boolean byref, boolean attach) 
	throws ComJniException 
	{
		mPtr = jniChangeType(getMemPtr(), from.mPtr, vt);
	}
	/**
     * Create a Variant with the specified pointer
     * @param varPtr Native pointer to point at
     * @param copy Set <code>true</code> to copy the Variant,
     * <code>false</code> to use the passed-in pointer as the new
     * object's pointer.
     * @throws ComJniException 
     */
	private Variant(int varPtr, boolean copy, boolean attach, boolean byref, boolean touch) 
	throws ComJniException 
	{
		// An attached pointer is not owned, so copying from it is refused outright.
		if (copy && attach) throw new IllegalArgumentException("Cant copy an attached variant");
		mPtr = copy ? jniCopy(getMemPtr(), varPtr) : varPtr;
		mAttached = attach;
	}
	
	/**
	 * Adopts both pointers: release() frees varPtr and auxPtr together.
	 */
	protected Variant(int varPtr, int auxPtr) 
	{
		mPtr = varPtr;
		memPtr = auxPtr;
	}
	
	/**
	 * Create a by-reference Variant with a newly created pointer that points to a NULL pointer
	 * <p>
	 * For use with DispatchParam objects. Unusual use: A by-reference variant
	 * with a NULL pointer as content to use with ByRef params when invoking functions
	 */
	public static Variant createPPVoidWrapper() 
	throws ComJniException 
	{
		// 4 bytes hold one 32-bit pointer, since pointers are int here. The by-ref VARIANT points
		// at that slot, and the new object owns both.
		int auxPtr = jniMemAllocByRef(NativeMemory.PTR_SIZE);
		int varPtr = jniCreateByRef(auxPtr);
		return new Variant(varPtr, auxPtr);
	}
	/**
	 * Create a by-reference Variant with a newly created pointer that points to the passed-in buffer
	 * <p>
	 * For use with DispatchParam objects. Unusual use: A by-reference variant
	 * to pass in a pointer to use with ByRef params when invoking functions
	 */
	public static Variant createPPVoidWrapper(NativeMemory buffer) 
	throws ComJniException {
		
		int auxPtr = jniMemAllocByRef(NativeMemory.PTR_SIZE);
		// The slot is allocated as in the no-argument version, but the by-ref content is set to
		// the buffer's address.
		int varPtr = jniCreateByRefEx(auxPtr, buffer.getBuffer());
		return new Variant(varPtr, auxPtr);
			
	}
	
	/**
	 * Create a by-reference Variant with a newly created pointer that points to the passed-in pointer
	 * <p>
	 * For use with DispatchParam objects. Unusual use: A by-reference variant
	 * to pass in a pointer to use with ByRef params when invoking functions
	 */
	public static Variant createPPVoidWrapper(int buffer) 
	throws ComJniException {
		

		int auxPtr = jniMemAllocByRef(NativeMemory.PTR_SIZE);
		int varPtr = jniCreateByRefEx(auxPtr, buffer);
		return new Variant(varPtr, auxPtr);
	}
	
	public static Variant createByRefWrapper(int ptrToValue) 
	throws ComJniException 
	{
		// No heap block is allocated. memPtr stays 0, so release() passes only the VARIANT
		// pointer.
		return new Variant(jniCreateByRef(ptrToValue), false, false, false, false);
	}

    /**
     * Initializes the passed-in buffer with the content pointer of this by-reference Variant.
     * If the content still points at the buffer, the buffer's size is kept.
     * @param buffer The buffer to initialize
     */	
	public void getPPVoidReturnValue(NativeMemory buffer) 
	throws ComJniException
	{
		// The callee may have replaced the pointer. If it still equals the buffer's own address,
		// the known size is kept. Otherwise only the new address is passed, since its size is not
		// known here.
		int ptr = jniGetByRefContent(mPtr);
		if (ptr == buffer.getBuffer())
			buffer.initializeBuffer(ptr, buffer.getSizeInBytes());
		else
			buffer.initializeBuffer(ptr);
	}
	
	public int getPPVoidReturnValue()
	throws ComJniException {
		return jniGetByRefContent(mPtr);
	}
	
	
	/**
	 * Create a by-reference Variant with a newly created pointer that points to the passed-in buffer
	 * <p>
	 * For use with DispatchParam objects. Unusual use: A by-reference variant
	 * to pass in a pointer to use with ByRef params when invoking functions
	 */
	public Variant(NativeMemory buffer) {
		// A null buffer yields a by-ref Variant holding a null pointer.
		mPtr = jniCreateByRef(buffer == null ? 0 : buffer.getBuffer());
	}

	
    /** Creates a new, empty VARIANT. */
	public Variant() throws ComJniException {
			mPtr = jniCreate();
	}	
	/**
     * Creates a Variant(byte).
     * @param value byte to embed in Variant
    */
	public Variant(byte value) throws ComJniException {
		this(value, (short) VarType.UI1, false);
	}
    
    /**
     * Creates a new Variant of type VT_UI1.
     * @param value Used to set Variant value
     * @param copyValue Set <code>true</code> to keep a local duplicate of value
     */
	public Variant(byte value, boolean copyValue) throws ComJniException {
		this(value, (short) VarType.UI1, copyValue);
	}
    
    /**
     * Creates a new Variant with the specified type and byte value.
     * @param value Used to set Variant for value
     * @param copyValue Set <code>true</code> to keep a local duplicate of value
     * @param vt Variant type
     */
	public Variant(byte value, short vt, boolean copyValue) throws ComJniException {
		// The same rule applies to every value constructor and setter below. With copy/allocate
		// false, 0 is passed and no heap block is used; with true, the 16-byte block is allocated
		// first.
		mPtr = jniCreateByte(copyValue ? getMemPtr() : 0, value, vt);
	}

	/**
     * Creates a Variant of type VT_I2
     * @param value short to embed in Variant
    */   
	public Variant(short value) throws ComJniException {
		this(value, (short) VarType.I2, false);
	}	
	
	/**
     * Creates a new Variant of type VT_I2.
     * @param value Used to set Variant value
     * @param copyValue Set <code>true</code> to keep a local duplicate of the value
     */
    public Variant(short value, boolean copyValue) throws ComJniException {
		this(value, (short) VarType.I2, copyValue);
	}

	/**
     * Creates a new Variant with the specified Variant type.
     * @param value Initial value for object
     * @param copyValue Set <code>true</code> to keep a duplicate of value
     * @param vt Variant type
     */
	public Variant(short value, short vt, boolean copyValue) throws ComJniException {
		mPtr = jniCreateShort(copyValue ? getMemPtr() : 0, value, vt);
	}
	
	/**
     * Creates a Variant(int) of type VT_I4. 
     * @param value int to embed in Variant
     */
	public Variant(int value) throws ComJniException {
		this(value, (short) VarType.I4, false);
	}
	
	/**
     * Creates a Variant(int).
     * @param value int to embed in Variant
     * @param copyValue Set <code>true</code> to keep a duplicate of value
     */
	public Variant(int value, boolean copyValue) throws ComJniException {
		this(value, (short) VarType.I4, copyValue);
	}

	/**
     * Creates a Variant(int).
     * @param value int to embed in Variant
     * @param vt Variant Type. (must be an integer value i.e VT_I4, VT_UI4, etc)
     * @param copyValue Set <code>true</code> to keep a duplicate
     */
	public Variant(int value, short vt, boolean copyValue) throws ComJniException {
		mPtr = jniCreateInt(copyValue ? getMemPtr() : 0, value, vt);
	}
	
    /**
     * Creates a new Variant of type VT_I8.
     * @param value Used to set Variant value
     */
    public Variant(long value) throws ComJniException {
		this(value, (short) VarType.I8, false);
	}
	
	/**
     * Creates a new Variant of type VT_I8.
     * @param value Used to set Variant value
     * @param copyValue Set <code>true</code> to keep a local duplicate of value
     */
    public Variant(long value, boolean copyValue) throws ComJniException {
		this(value, (short) VarType.I8, copyValue);
	}

    /**
     * Creates a new Variant with the specified type and long value.
     * @param value Used to set Variant value
     * @param copyValue Set <code>true</code> to keep a local duplicate of value
     * @param vt Variant type
     */
	public Variant(long value, short vt, boolean copyValue) throws ComJniException {
		mPtr = jniCreateLong(copyValue ? getMemPtr() : 0, value, vt);
	}
	
	/**
	 * Creates a Variant of type VT_R4
	 * @param value float to embed in Variant
	 */
	public Variant(float value) throws ComJniException {
		this(value, false);
	}

	/**
     * Creates a Variant(float).
     * @param value float to embed in Variant
     * @param vt Variant Type. (must be a float value i.e VT_R4)
     * @param allocate <code>true</code> to keep a duplicate of value
     */
	public Variant(float value, short vt, boolean allocate) throws ComJniException {
		mPtr = jniCreateFloat(allocate ? getMemPtr() : 0, value, vt);
		}
	
	 /**
     * Creates a Variant of type VT_DATE. 
     * This method of Variant Creation does NOT allocate heap-memory - value is copied from the Date
     * @param d Date to embed into Variant
     */
	public Variant(Date d) throws ComJniException {
		this(d, false);
	}
	
	 /**
     * Creates a Variant of type VT_DATE. 
     * @param d Date to embed into Variant
     * @param allocate <code>true</code> to keep a duplicate of value
     */
	public Variant(Date d, boolean allocate) throws ComJniException {
		// The Date is converted through VarDate to its double form and stored as VT_DATE via the
		// double constructor. getDate reverses this.
		this(new VarDate(d).getValue(), (short) VarType.DATE, allocate);
	}
	
	/**
     * Creates a Variant(float).
     * @param value float to embed in Variant
     * @param allocate <code>true</code> to keep a duplicate of value
     */
	public Variant(float value, boolean allocate) throws ComJniException {
		mPtr = jniCreateFloat(allocate ? getMemPtr() : 0, value, (short) VarType.R4);

	}


    /**
     * Create a Variant from a C-style byte array
     * @param array the C-style array
     * @param vt Variant type
     */
	private Variant(byte [] array, short vt) throws ComJniException
	{
		// A null array yields a by-ref Variant with a null pointer instead of an exception. The
		// same holds for every C-style array constructor.
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateByteCArray(getMemPtr(array.length * 1), array, vt);
	}
    /**
     * Create a Variant from a C-style float array
     * @param array the C-style array
     */
	private Variant(float[] array) throws ComJniException
	{
		// The heap block is sized at 4 bytes per element, e.g. 10 floats need 40 bytes.
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateFloatCArray(getMemPtr(array.length * 4), array);
	}
	
	private  Variant(boolean[] array) throws ComJniException
	{
		// The heap block is sized at 2 bytes per element, e.g. 5 booleans need 10 bytes.
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateBoolCArray(getMemPtr(array.length * 2), array);
	}
	
	private  Variant(short[] array, short vt) throws ComJniException
	{
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateShortCArray(getMemPtr(array.length * 2), array, vt);
	}
	
	private  Variant(int[] array, short vt) throws ComJniException
	{
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateIntCArray(getMemPtr(array.length * 4), array, vt);
	}
	
	private  Variant(double[] array, short vt) throws ComJniException
	{
		// The heap block is sized at 8 bytes per element, e.g. 3 doubles need 24 bytes.
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateDoubleCArray(getMemPtr(array.length * 8), array, vt);
	}
	
    /**
     * Create a Variant from a C-style long array
     * @param array the C-style array
     */
	private  Variant(long[] array, short vt) throws ComJniException
	{
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateLongCArray(getMemPtr(array.length * 8), array, vt);
	}

	
	private  Variant(String[] array, short vt) throws ComJniException
	{
		// The heap block is sized at 4 bytes per string element, e.g. 6 strings need 24 bytes.
		if (array == null)
		{
			mPtr = jniCreateByRef(0);
		}
		else
		mPtr = jniCreateStringCArray(getMemPtr(array.length * NativeMemory.PTR_SIZE), array, vt);
	}
	
	private  Variant(IUnknown[] array, short vt) throws ComJniException
	{
		if (array != null)
		{
			// Java objects cannot be passed to the native side, so each element is reduced to its
			// pointer. Null elements become 0.
			int ptrArray[] = new int[array.length];
			for (int i = 0; i < array.length; i++)
				ptrArray[i] = array[i] == null ? 0 : array[i].getPtr();
			// The heap block is sized at 4 bytes per pointer, e.g. 3 elements need 12 bytes.
			mPtr = jniCreateUnknownCArray(getMemPtr(array.length * NativeMemory.PTR_SIZE), ptrArray, vt);
		} else
			mPtr = jniCreateByRef(0);
	}
	
	public void getCStyleArrayValues(byte[] array) throws ComJniException {
		// A null array is ignored here, as in every getCStyleArrayValues overload.
		if (array != null) jniGetByteArrayValues(mPtr, array);
	}
	
	public void getCStyleArrayValues(float[] array) throws ComJniException {
		if (array != null) jniGetFloatArrayValues(mPtr, array);
	}
	
	public void getCStyleArrayValues(long[] array) throws ComJniException {
		if (array != null) jniGetLongArrayValues(mPtr, array);
	}
	
	public void getCStyleArrayValues(double[] array) throws ComJniException {
		if (array != null) jniGetDoubleArrayValues(mPtr, array);
	}

	public void getCStyleArrayValues(int[] array) throws ComJniException {
		if (array != null) jniGetIntArrayValues(mPtr, array);
	}
	
	public void getCStyleArrayValues(short[] array) throws ComJniException {
		if (array != null) jniGetShortArrayValues(mPtr, array);
	}
	
	public void getCStyleArrayValues(boolean[] array) throws ComJniException {
		if (array != null) jniGetBoolArrayValues(mPtr, array);
	}

	public void getCStyleArrayValues(String[] array) throws ComJniException {
		if (array != null) jniDetachStringArrayValues(mPtr, array);
	}
	
	public int[] getCStyleUnknownArrayValues(int length) throws ComJniException
	{
		// A zero length returns null rather than an empty array, and the native call is skipped.
		// The caller supplies the element count.
		if (length ==0) return null;
		int [] ptrArray = new int[length];
		jniDetachUnknownArrayValues(mPtr, ptrArray);
		return ptrArray;
	}

	/**
     * Creates a Variant(double).
     * @param value
     */
	public Variant(double value) throws ComJniException {
		this(value, (short) VarType.R8, false);
	}
	
	/**
     * Creates a Variant(double).
     * @param value double to embed in Variant
     * @param allocate <code>true</code> to keep a duplicate of value
     */
	public Variant(double value, boolean allocate) throws ComJniException {
		this(value, (short) VarType.R8, allocate);
	}
	   
    /**
     * Creates a Variant(double).
     * @param value double to embed in Variant
     * @param vt Variant Type. (must be a double value i.e VT_R8)
     * @param copyvalue <code>true</code> to make a copy, <code>false</code> otherwise
     */
	public Variant(double value, short vt, boolean copyvalue) throws ComJniException {
		mPtr = jniCreateDouble(copyvalue ? getMemPtr() : 0, value, vt);
		}

   /**
     * Creates a new Variant with vt VT_BOOL.
     * @param value boolean to embed in Variant
     */
	public Variant(boolean value) throws ComJniException {
		// No heap block is allocated here. The two-argument form allows one.
		mPtr = jniCreateBOOL(0, value, (short) VarType.BOOL);
		}

    /**
     * Creates a new Variant with vt VT_BOOL.
     * @param value boolean to embed in Variant
     * @param copyValue Set <code>true</code> to keep a duplicate of value
     */
	public Variant(boolean value, boolean copyValue) throws ComJniException {
		mPtr = jniCreateBOOL(copyValue ? getMemPtr() : 0, value, (short) VarType.BOOL);
		}
		
	/**
     * Creates a Variant from a String
     * @param value String to embed in Variant
     */
	public Variant(String value) throws ComJniException {
		// No heap block is allocated for the string here.
		mPtr = jniCreateBSTR(0, value, (short) VarType.BSTR);
		}
		
	/**
     * Creates a Variant from a String.
     * @param value String to embed in Variant
     * @param vt Variant type
     */
	public Variant(String value, short vt) throws ComJniException {
		mPtr = jniCreateBSTR(0, value, vt);
	}

	/**
     * Creates a Variant from a String.
     * @param value String to embed in Variant
     * @param copyvalue <code>true</code> to keep a duplicate of value
     */
	public Variant(String value, boolean copyvalue) throws ComJniException {
		mPtr = jniCreateBSTR(copyvalue ? getMemPtr() : 0, value, (short) VarType.BSTR);
		}
		
	/**
     * Creates a Variant from a String.
     * @param value String to embed in Variant
     * @param vt Variant type
     * @param copyvalue <code>true</code> to keep a duplicate of value
     */
	public Variant(String value, short vt, boolean copyvalue) throws ComJniException {
		mPtr = jniCreateBSTR(copyvalue ? getMemPtr() : 0, value, vt);
	}

	/**
     * Creates a Variant from a SafeArray.
     * @param sa SafeArray to embed in Variant
     * @param allocate Set <code>true</code> to keep a duplicate of value
     */
	public Variant(SafeArray sa, boolean allocate) throws ComJniException {
		// A null SafeArray passes pointer 0.
		mPtr = jniCreateSA(allocate ? getMemPtr() : 0, sa == null ? 0 : sa.getComPtr());
		}
		
	/**
     * Creates a Variant from an existing Variant.
     * @param vt Variant to embed in Variant
     * @param byref Set <code>true</code> to reference the Variant, <code>false</code> to copy it
     */
	public Variant(Variant vt, boolean byref) throws ComJniException {
		mPtr = byref ? jniCreateVariant(getMemPtr(), vt == null ? 0 : vt.mPtr) : jniCopy(getMemPtr(), vt.mPtr);
	}	
	
	/**
     * Creates a Variant from an IDispatch (VT_DISPATCH)
     * @param d IDispatch to embed in Variant
     */
	public Variant(IDispatch d) throws ComJniException {
		this(d, false);
	}
	
	 /**
     * Creates a Variant from an IDispatch (VT_DISPATCH)
     * @param d IDispatch to embed in Variant
     * @param copyvalue Set <code>true</code> to keep a duplicate of object in the Variant
     * 
     * Note: An additional reference will be added on d
     */
	public Variant(IDispatch d, boolean copyvalue) throws ComJniException {
		// The pointer comes from getAddRefPtr, so the Variant holds a reference of its own. Null
		// stores pointer 0.
		mPtr = jniCreateDispatch(copyvalue ? getMemPtr() : 0, d == null ? 0 : d.getAddRefPtr(), (short) VarType.DISPATCH);
		}

    /**
     * Creates a Variant from an IUnknown (VT_UNKNOWN).
     * @param u IUnknown to embed in Variant
     */
	public Variant(IUnknown u) throws ComJniException {
		this(u, false);
	}	
		
    /**
     * Creates a Variant from an IUnknown (VT_UNKNOWN).
     * @param u IUnknown to embed in Variant
     * @param copyvalue Set <code>true</code> to keep a duplicate of the object in the Variant
     * 
     * Note: An additional reference will be added on u
     */
	public Variant(IUnknown u, boolean copyvalue) throws ComJniException {
		// As with IDispatch, the pointer comes from getAddRefPtr and null stores 0.
		mPtr = jniCreateUnknown(copyvalue ? getMemPtr() : 0, u == null ? 0 : u.getAddRefPtr(), (short) VarType.UNKNOWN);
		}
		
    /**
     * Creates a Variant from a Guid.
     * @param g Guid to embed in Variant
     */
	public Variant(Guid g) throws ComJniException {
		this(g, false);
	}

    public Variant(Guid g, boolean alloc) throws ComJniException {
		// getMemPtr() is always called here, so the heap block exists whatever alloc is. alloc
		// only goes to the native call.
		mPtr = jniCreateGuid(getMemPtr(), g, alloc);
	}
	
	/**
     * Returns true if the Variant contains a VT_ERROR/DISP_E_PARAMNOTFOUND value.
     */
	public boolean isNoParam() throws ComJniException {
		// Both the type and the code must match. As a Java int, 0x80020004 is
		// -2147352572, the same int that getInt returns for that code.
		return getVt() == VarType.ERROR && getInt() == 0x80020004;
	}
		
	/**
     * Returns true if the Variant is of type VT_NULL
     */
	public boolean isNull() throws ComJniException {
		return getVt() == VarType.NULL;
	}

	/**
     * Returns the type of the Variant.
     * @return An integer representing the type, like VARIANT.vt
     */
	public short getVt() throws ComJniException {
		return jniGetVt(mPtr);
		}
			
	/**
     * Returns a byte value stored in the variant (VT_UI1)
     */
	public byte getByte() throws ComJniException {
		return jniGetByte(mPtr);
	}

	/**
     * Returns a byte value stored in the variant (if possible coerced)
     */
	public byte toByte() throws ComJniException {
		return jniToByte(mPtr);
	}

	/**
     * Returns a short value stored in the variant (VT_I2)
     */
	public short getShort() throws ComJniException {
		return jniGetShort(mPtr);
	}

	/**
     * Returns a short value stored in the variant (if possible coerced)
     */
	public short toShort() throws ComJniException {
		return jniToShort(mPtr);
	}
	
		
	/**
     * Returns an int value stored in the variant (VT_I4)
     */
	public int getInt() throws ComJniException {
		return jniGetInt(mPtr);
	}

	/**
     * Returns an int value stored in the variant (if possible coerced)
     */
	public int toInt() throws ComJniException {
		return jniToInt(mPtr);
	}
		
	/**
   * Returns a double value stored in the variant
   */
	public double getDouble() throws ComJniException {
		return jniGetDouble(mPtr);
		}
	
	/**
  * Returns a date value stored in the variant.
  */
	public Date getDate() throws ComJniException {
		return new VarDate(jniGetDouble(mPtr)).getDate();
		}
		
	/**
   * Returns a double value stored in the variant (if possible coerced)
   */
	public double toDouble() throws ComJniException {
		return jniToDouble(mPtr);
	}

	public float getFloat() throws ComJniException {
		return jniGetFloat(mPtr);
	}
	public float toFloat() throws ComJniException {
		return jniToFloat(mPtr);
	}
	
	/**
   * Returns a string value stored in the variant (VT_BSTR)
   */
	public String getString() throws ComJniException {
		return jniGetBSTR(mPtr);
	}
	
	/**
	 * Returns a string value stored in the variant (if possible coerced).
	 * Falls back to the Variant's type name if the value can't be coerced.
	 */
	public String toString() {
		// Coercion is tried first. If it fails, the type name is used, and if even the type cannot
		// be read the text is "Variant invalid". So this method never throws ComJniException.
		try {
			return jniToBSTR(mPtr);
		} catch (ComJniException e) {}
		
		String result = "VT=";
		try {
		result += EnumToString.toString(VarType.class, getVt(), false, false); 
		} catch(ComJniException e) { result = "Variant invalid";}
		return result;
	}
		
	/**
   * Returns a bool stored in the variant (VT_BOOL)
   */
	public boolean getBoolean() throws ComJniException {
		return jniGetBOOL(mPtr);
		}

	/**
	 * Returns a bool stored in the variant (if possible coerced)
	 */
	public boolean toBoolean() throws ComJniException {
		return jniToBOOL(mPtr);
	}

	  
    /**
     * Returns a long stored in the Variant (VT_I8). 
     * 
     * @return Long stored in the Variant
     * @throws ComJniException
     */
	public long getLong() throws ComJniException {
	        return jniGetLong(mPtr);

	}

	/**
     * Returns a long stored in the Variant (coerced if possible). 
     * 
     * @return Long stored in the Variant
     * @throws ComJniException
     */
	public long toLong() throws ComJniException {
		return jniToLong(mPtr);
	}
		
	/**
     * Returns an IDispatch stored in the Variant (VT_DISPATCH). 
     * 
     * @return IDispatch stored in the Variant
     * @throws ComJniException
     */
	public IDispatch getDispatch() throws ComJniException {
	   return IDispatchJCW.getIDispatchFromPtr(jniGetDispatch(mPtr), true);
		}
		
    /**
     * Returns an IUnknown stored in the Variant (VT_UNKNOWN). 
     * 
     * @return An instance of IUnknown stored in the Variant
     * @throws ComJniException
     */
	public IUnknown getUnknown() throws ComJniException {
	   return IUnknownJCW.getIUnknownFromPtr(jniGetUnknown(mPtr), true);
		}

    /**
     * Returns a pointer to an IUnknown stored in the Variant (VT_UNKNOWN). 
     * 
     * @return A pointer to an instance of IUnknown stored in the Variant
     * @throws ComJniException
     */
	public int getUnknownPtr() throws ComJniException {
		return jniGetUnknown(mPtr);
	}
	
	  /**
     * Returns a pointer to an IUnknown stored in the Variant (VT_UNKNOWN). 
     * It detaches the value from the Variant (caller is responsible for releasing it.) 
     * 
     * @return A pointer to an instance of IUnknown stored in the Variant
     * @throws ComJniException
     */
	public int detachUnknownPtr() throws ComJniException {
		return jniDetachUnknown(mPtr);
	}

  /**
     * Returns the Variant stored in the Variant (VT_VARIANT|VT_BYREF). 
     * 
     * @return The Variant stored in the Variant, or null if there is no underlying Variant
     */
	public Variant getVariant() throws ComJniException
	{
		// Any other type returns this very object, so the caller must not release the result
		// separately in that case.
		if (this.getVt() != (VarType.VARIANT | VarType.BYREF)) return this; // Not VT_VARIANT|VT_BYREF: no underlying VARIANT
		
		int ptr;
		// 16 bytes is one VARIANT (see sizeof). The new wrapper takes ownership of this block and
		// frees it in release().
		int auxPtr = jniMemAllocByRef(16);
		
		// Is there an underlying VARIANT?
		try
		{
			ptr = jniGetVariant(auxPtr, mPtr);
			
			// Yes, create the new VARIANT-wrapper...
			if (ptr != 0)
				return new Variant(ptr, auxPtr);
			else
			{
				// There is no underlying VARIANT, so the block never reached a wrapper and is
				// freed here. A failure to free it is ignored, so null is still returned.
				try { jniMemFreeByRef(auxPtr);
				} catch (ComJniException e) {}
				return null;
			}
		} catch (ComJniException ex)
		{
			// On a native failure the block is freed before rethrowing, so no path keeps it.
			jniMemFreeByRef(auxPtr);
			throw ex;
		}
	}

	
    /**
     *  Returns a SafeArray stored in the Variant. 
     * 
     * @return The SafeArray stored in the Variant
     * @throws ComJniException
     */
	public SafeArray getSafeArray() throws ComJniException {
		return SafeArray.SafeArrayFromPtr(jniGetSA(mPtr));
	}

    public Guid getGuid() throws ComJniException {
		return jniGetGuid(mPtr);
		}

	
	 /**
	     * If underlying value is a primitive, then this method returns an object
	     * of the appropriate primitive wrapper type. If underlying
	     * value is an IUnknown object, it is wrapped. Arrays are returned as
	     * the SafeArray's object.
	     * 
	     * @return Object with the Variant's content
	     * @throws ComJniException
	     */
	    public Object getObject () throws ComJniException 
	    {
	        short vt = getVt();
	        Object ret;
	        switch (vt) {
	            // VT_EMPTY maps to null, so a null result here does not mean failure.
	            case VarType.EMPTY:
	                {
	                	ret = null; break;
	                }
	            case VarType.I2:
	            case VarType.UI2:
	            // By-ref cases are read with the same getter as the by-value type.
	            case VarType.I2 | VarType.BYREF:
	            case VarType.UI2 | VarType.BYREF:
	                ret = new Short (getShort());
	                break;
	                
	            case VarType.I4:
	            case VarType.ERROR:
	            case VarType.UI4:
	            case VarType.INT:
	            case VarType.UINT:
	            case VarType.HRESULT:
	            case VarType.I4 | VarType.BYREF:
	            case VarType.ERROR | VarType.BYREF:
	            case VarType.UI4 | VarType.BYREF:
	            case VarType.INT | VarType.BYREF:
	            case VarType.UINT | VarType.BYREF:
	            case VarType.HRESULT | VarType.BYREF:
	                ret = new Integer (getInt());
	                break;

	            case VarType.R4:
	            case VarType.R4 | VarType.BYREF:
	            	{
						ret = new Float(getFloat());
						break;
	            	}
	            case VarType.R8:
	            case VarType.R8 | VarType.BYREF:
	            	{
						ret = new Double(getDouble());
						break;
	            	}
	            // VT_CY is read through getLong, together with the 64-bit integer types.
	            case VarType.CY:
	            case VarType.I8:
	            case VarType.UI8:
	            case VarType.CY | VarType.BYREF:
	            case VarType.I8 | VarType.BYREF:
	            case VarType.UI8 | VarType.BYREF:
	                {
	                	ret = new Long(getLong ());
	                	break;
	                }
	            // VT_DATE comes back as the plain Double. Use getDate for a java.util.Date.
	            case VarType.DATE:
	            case VarType.DATE | VarType.BYREF:
	            	{
	            		ret = new Double(getDouble ()); break;
	            	}
	            case VarType.BSTR:
	            case VarType.BSTR | VarType.BYREF:
		    		ret = getString();
		    		break;
	            case VarType.DISPATCH:
	            case VarType.DISPATCH | VarType.BYREF:
	                ret = getDispatch();
	                break;
	            case VarType.BOOL:
	            case VarType.BOOL | VarType.BYREF:
	                ret = new Boolean (getBoolean ());
	                break;
	                
	            case VarType.UNKNOWN:
	            case VarType.UNKNOWN | VarType.BYREF:
	            	{
	                ret = getUnknown ();
	                break;
	            	}
	            case VarType.I1:
	            case VarType.UI1:
	            case VarType.I1 | VarType.BYREF:
	            case VarType.UI1 | VarType.BYREF:
	            	{
	            		ret = new Byte(getByte());
	            		break;
	            	}
	        // A type not listed above goes to SafeArray if the VT_ARRAY bit is set. Everything else
	        // throws, including VT_NULL and VT_VARIANT|VT_BYREF.
	        default: if ((vt & VarType.ARRAY) != 0) {
	        		ret = getSafeArray ().getObject ();
	        	} else {
	        		throw new ComJniException("Variant type unsupported: " + EnumToString.toString(VarType.class, getVt()), "Variant.getObject", 0, 4);
	        	}
	        }
	        return ret;
	    }


	  /**
		* Set to DISP_E_PARAMNOTFOUND value: 
		* 
		* binary "0x80020004" => param not found
		*/
	   public void setNoParam() throws ComJniException
	   {
		   // Same value as createNoParam: VT_ERROR with 0x80020004, and no heap block.
		   jniSetInt(mPtr, 0, 0x80020004, (short) VarType.ERROR);
	   }
	   
		/**
		* Set to VT_NULL
		*/
	   public void setNull() throws ComJniException
	   {
		   jniSetNull(mPtr);
	   }

	/**
	* Set byte value
	* @param value byte value to set in variant
	 * @throws ComJniException 
	*/
	public void setByte(byte value) throws ComJniException
	{
		jniSetByte(mPtr, 0, value, (short) VarType.UI1);
	}

	/**
	* Set byte value
	 * @throws ComJniException 
	*/
	public void setByte(byte value, boolean allocate) throws ComJniException
	{
		jniSetByte(mPtr, allocate ? getMemPtr() : 0, value, (short) VarType.UI1);
	}
	
	/**
	* Set byte value
	* @param value byte value to set in variant
	 * @throws ComJniException 
	*/
	public void setByte(byte value, short vt, boolean allocate) throws ComJniException
	{
		jniSetByte(mPtr, allocate ? getMemPtr() : 0, value, vt);
	}
	
	/**
	* Set short value
	* @param value short value to set in variant
	 * @throws ComJniException 
	*/
	public void setShort(short value) throws ComJniException
	{
		jniSetShort(mPtr, 0, value, (short) VarType.I2);
	}
	
	
	/**
	* Set short value
	 * @throws ComJniException 
	*/
	public void setShort(short value, boolean allocate) throws ComJniException
	{
		jniSetShort(mPtr, allocate ? getMemPtr() : 0, value, (short) VarType.I2);
	}

	/**
	* Set short value
	 * @throws ComJniException 
	*/
	public void setShort(short value, short vt, boolean allocate) throws ComJniException
	{
		jniSetShort(mPtr, allocate ? getMemPtr() : 0, value, vt);
	}
   
   /**
   * Set int value
	 * @throws ComJniException 
   */
   public void setInt(int value) throws ComJniException
   {
      jniSetInt(mPtr, 0, value, (short) VarType.I4);
   }
   
   /**
   * Set int value
	 * @throws ComJniException 
   */
   public void setInt(int value, boolean allocate) throws ComJniException
   {
      jniSetInt(mPtr, allocate ? getMemPtr() : 0, value, (short) VarType.I4);
   }

   /**
   * Set int value
	 * @throws ComJniException 
   */
   public void setInt(int value, short vt, boolean allocate) throws ComJniException
   {
      jniSetInt(mPtr, allocate ? getMemPtr() : 0, value, vt);
   }
   
   /**
   * Set double value
	 * @throws ComJniException 
   */
   public void setDouble(double value) throws ComJniException
   {
      jniSetDouble(mPtr, 0, value, (short) VarType.R8);
   }
   
   /**
   * Set double value
	 * @throws ComJniException 
   */
   public void setDouble(double value, boolean allocate) throws ComJniException
   {
      jniSetDouble(mPtr, allocate ? getMemPtr() : 0, value, (short) VarType.R8);
   }

   /**
   * Set double value
	 * @throws ComJniException 
   */
   public void setDouble(double value, boolean allocate, short vt) throws ComJniException
   {
      jniSetDouble(mPtr, allocate ? getMemPtr() : 0, value, vt);
   }

   /**
   * Set float value
	 * @throws ComJniException 
   */
   public void setFloat(float value) throws ComJniException
   {
      jniSetFloat(mPtr, 0, value, (short) VarType.R4);
   }

   /**
   * Set float value
	 * @throws ComJniException 
   */
   public void setFloat(float value, boolean allocate) throws ComJniException
   {
      jniSetFloat(mPtr, allocate ? getMemPtr() : 0, value, (short) VarType.R4);
   }

   /**
   * Set string value
	 * @throws ComJniException 
   */
   public void setString(String value) throws ComJniException
   {
      jniSetBSTR(mPtr, 0, value, (short) VarType.BSTR);
   }
   
   /**
   * Set string value
	 * @throws ComJniException 
   */
   public void setString(String value, boolean allocate) throws ComJniException
   {
      jniSetBSTR(mPtr, allocate ? getMemPtr() : 0, value, (short) VarType.BSTR);
   }  
   /**
   * Set boolean value
	 * @throws ComJniException 
   */
   public void setBoolean(boolean value) throws ComJniException
   {
      jniSetBOOL(mPtr, 0, value, (short) VarType.BOOL);
   }
   
   /**
   * Set boolean value
	 * @throws ComJniException 
   */
   public void setBoolean(boolean value, boolean allocate) throws ComJniException
   {
      jniSetBOOL(mPtr, allocate ? getMemPtr() : 0, value, (short) VarType.BOOL);
   }

   /**
    * Set long value
    * 
    * @param value Long value
	 * @throws ComJniException 
    */
   public void setLong(long value) throws ComJniException
   {
      jniSetLong(mPtr, 0, value, (short) VarType.I8);
   }


   /**
    * Set long value
    * 
    * @param value Long value
	 * @throws ComJniException 
    */
   public void setLong(long value, boolean alloc) throws ComJniException
   {
      jniSetLong(mPtr, alloc ? getMemPtr() : 0, value, (short) VarType.I8);
   }
   
   public void setLong(long value, short vt, boolean alloc) throws ComJniException
   {
      jniSetLong(mPtr, alloc ? getMemPtr() : 0, value, vt);
   }
  
   /**
   * Set IDispatch
	 * @throws ComJniException 
   */
   public void setDispatch(IDispatch value) throws ComJniException
   {
      // As in the constructor, the pointer comes from getAddRefPtr and null stores 0.
      jniSetDispatch(mPtr, 0, value == null ? 0 : value.getAddRefPtr(),
                                 (short) VarType.DISPATCH);
   }
   
   /**
   * Set IDispatch
	 * @throws ComJniException 
   */
   public void setDispatch(IDispatch value, boolean allocate) throws ComJniException
   {
      jniSetDispatch(mPtr, allocate ? getMemPtr() : 0, value == null ? 0 : value.getAddRefPtr(),
                                 (short) VarType.DISPATCH);
   }
   
   /**
   * Set IUnknown
	 * @throws ComJniException 
   */
   public void setUnknown(IUnknown value) throws ComJniException
   {
      jniSetUnknown(mPtr, 0, value == null ? 0 : value.getAddRefPtr(), (short) VarType.UNKNOWN);
   }
   
   /**
   * Set IUnknown
	 * @throws ComJniException 
   */
   public void setUnknown(IUnknown value, boolean allocate) throws ComJniException
   {
      jniSetUnknown(mPtr, allocate ? getMemPtr() : 0, value == null ? 0 : value.getAddRefPtr(), (short) VarType.UNKNOWN);
   }
	
	/**
    * Set Variant by value
    * 
    * @param value Variant value
	 * @throws ComJniException 
    */
	public void setVariant(Variant value) throws ComJniException
	{
	    // This setter always allocates the heap block, unlike the others where it is optional.
	    // Null stores pointer 0.
	    jniSetVariant(mPtr, getMemPtr(), value == null ? 0 : value.mPtr);
	}

   /**
   * Set SafeArray
	 * @throws ComJniException 
   */
   public void setSafeArray(SafeArray value) throws ComJniException
   {
      jniSetSA(mPtr, 0, value == null ? 0 : value.getComPtr());
   }
   
   /**
   * Set SafeArray
	 * @throws ComJniException 
   */
   public void setSafeArray(SafeArray value, boolean allocate) throws ComJniException
   {
      jniSetSA(mPtr, allocate ? getMemPtr() : 0, value == null ? 0 : value.getComPtr());
   }

	/**
	 * Get an owned duplicate of a Variant
	 * @return Duplicate of the Variant
	 * @throws ComJniException 
	 */
   public Variant copy() throws ComJniException
   {
	   // copy is true and attach false, so the duplicate owns its memory and can be released even
	   // when this object is attached.
	   return new Variant(this.mPtr, true, false, false, false);
   }

   /**
    * Clears the Variant.
    * 
	 * @throws ComJniException 
    */
   public void clear() throws ComJniException
   {
      jniClear(mPtr);
	}
	
	
	/**
	 * Returns a new Variant holding this Variant's value converted to another type
	 * 
	 * @param newType New Variant type
	 * @return New Variant
	 * @throws ComJniException 
	 */
	public Variant changeType(short newType) throws ComJniException
	{
        // The result is a new object. This Variant keeps its own pointer and type.
        return new Variant(this, newType, false, false, false);
	}
	
    /**
     * Returns the size of a VARIANT/Variant.
     */
    public static int sizeof () {
        // Matches the 16-byte blocks allocated in getMemPtr and getVariant.
        return 16;
	}
		
	/**
	 * Returns the record info of a UDT Variant, or null if there is none.
	 */
	public IRecordInfo getRecordInfo() throws ComJniException 
	{

		int ownedInfoPtr = jniGetRecordInfo(mPtr);
		// A zero pointer means there is no record info and gives null.
		return ownedInfoPtr == 0 ? null : IRecordInfoJCW.getIRecordInfoFromComPtr(ownedInfoPtr, true);
	}

	public int getRecord() throws ComJniException
	{
		return jniGetRecord(mPtr);
	}

	public void setRecord(IRecordInfo info, int data)
	{
		jniSetRecord(mPtr, info.getPtr(), data, true);
	}
	
	
	static private native int jniMemAllocByRef(int size) throws ComJniException;
	static private native void jniMemFreeByRef(int data) throws ComJniException;
	static private native void jniRelease(int ptr, int auxPtr) throws ComJniException;

	static private native int jniCreate() throws ComJniException;
	static private native int jniCreateNull() throws ComJniException;
	static private native int jniCopy(int auxPtr, int ptr) throws ComJniException;
	static private native int jniChangeType(int auxPtr, int ptr, short vt) throws ComJniException;

	
	static private native void jniClear(int ptr) throws ComJniException;
	static private native void jniSetNull(int ptr) throws ComJniException;
	public static native short jniGetVt(int ptr) throws ComJniException;
	
	static private native int jniCreateByte(int auxPtr, byte val, short vt) throws ComJniException;
	static private native int jniCreateShort(int auxPtr, short val, short vt) throws ComJniException;
	static private native int jniCreateInt(int auxPtr, int val, short vt) throws ComJniException;
	static private native int jniCreateLong(int auxPtr, long val, short vt) throws ComJniException;
	static private native int jniCreateFloat(int auxPtr, float val, short vt) throws ComJniException;
	static private native int jniCreateFloatCArray(int auxPtr, float[] array) throws ComJniException;
	static private native int jniCreateDoubleCArray(int auxPtr, double[] array, short vt) throws ComJniException;
	static private native int jniCreateIntCArray(int auxPtr, int[] array, short vt) throws ComJniException;
	static private native int jniCreateShortCArray(int auxPtr, short[] array, short vt) throws ComJniException;
	static private native int jniCreateBoolCArray(int auxPtr, boolean[] array) throws ComJniException;
	static private native int jniCreateByteCArray(int auxPtr, byte[] array, short vt) throws ComJniException;
	static private native int jniCreateLongCArray(int auxPtr, long[] array, short vt) throws ComJniException;
	static private native int jniCreateStringCArray(int auxPtr, String[] array, short vt) throws ComJniException;
	static private native int jniCreateUnknownCArray(int auxPtr, int[] array, short vt) throws ComJniException;
	static private native int jniCreateDouble(int auxPtr, double dbl, short vt) throws ComJniException;
	static private native int jniCreateBOOL(int auxPtr, boolean val, short vt) throws ComJniException;
	static private native int jniCreateBSTR(int auxPtr, String str, short vt) throws ComJniException;
	static private native int jniCreateDispatch(int auxPtr, int ptr, short vt) throws ComJniException;
	static private native int jniCreateUnknown(int auxPtr, int ptr, short vt) throws ComJniException;
	static private native int jniCreateSA(int auxPtr, int ptr) throws ComJniException;
	static private native int jniCreateVariant(int auxPtr, int ptr) throws ComJniException;
	static private native int jniCreateGuid(int auxPtr, Guid uuid, boolean copy) throws ComJniException;
	static private native int jniCreateByRef(int ptr);
	static private native int jniCreateByRefEx(int auxPtr, int ptr);

	public static native boolean jniGetBOOL(int ptr) throws ComJniException;
	public static native int jniGetInt(int ptr) throws ComJniException;
	public static native byte jniGetByte(int ptr) throws ComJniException;
	public static native short jniGetShort(int ptr) throws ComJniException;
	public static native long jniGetLong(int ptr) throws ComJniException;
	public static native float jniGetFloat(int ptr) throws ComJniException;
	static private native void jniGetByteArrayValues(int ptr, byte[] array) throws ComJniException;
	static private native void jniGetFloatArrayValues(int ptr, float[] array) throws ComJniException;
	static private native void jniGetShortArrayValues(int ptr, short[] array) throws ComJniException;
	static private native void jniGetBoolArrayValues(int ptr, boolean[] array) throws ComJniException;
	static private native void jniGetIntArrayValues(int ptr, int[] array) throws ComJniException;
	static private native void jniGetDoubleArrayValues(int ptr, double[] array) throws ComJniException;
	static private native void jniGetLongArrayValues(int ptr, long[] array) throws ComJniException;
	static private native void jniDetachStringArrayValues(int ptr, String[] array) throws ComJniException;
	static private native void jniDetachUnknownArrayValues(int ptr, int[] array) throws ComJniException;
	

	public static native double jniGetDouble(int ptr) throws ComJniException;
	public static native String jniGetBSTR(int ptr) throws ComJniException;
	public static native int jniGetDispatch(int ptr) throws ComJniException;
	public static native int jniGetUnknown(int ptr) throws ComJniException;
	public static native int jniDetachUnknown(int ptr) throws ComJniException;
	public static native int jniGetRefVariant(int ptr) throws ComJniException;
	static private native int jniGetVariant(int auxPtr, int ptr) throws ComJniException;
	public static native int jniGetSA(int ptr) throws ComJniException;
	static private native Guid jniGetGuid(int ptr) throws ComJniException;
	static private native int jniGetByRefContent(int ptr) throws ComJniException;

	static private native boolean jniToBOOL(int ptr) throws ComJniException;
	static private native int jniToInt(int ptr) throws ComJniException;
	static private native byte jniToByte(int ptr) throws ComJniException;
	static private native short jniToShort(int ptr) throws ComJniException;
	static private native float jniToFloat(int ptr) throws ComJniException;
	static private native double jniToDouble(int ptr) throws ComJniException;
	static private native String jniToBSTR(int ptr) throws ComJniException;
	static private native long jniToLong(int ptr) throws ComJniException;

	public static native void jniSetByte(int ptr, int auxPtr, byte val, short vt) throws ComJniException;
	public static native void jniSetShort(int ptr, int auxPtr, short val, short vt) throws ComJniException;
	public static native void jniSetLong(int ptr, int auxPtr, long val, short vt) throws ComJniException;
	public static native void jniSetInt(int ptr, int auxPtr, int val, short vt) throws ComJniException;
	public static native void jniSetFloat(int ptr, int auxPtr, float dbl, short vt) throws ComJniException;
	public static native void jniSetDouble(int ptr, int auxPtr, double dbl, short vt) throws ComJniException;
	public static native void jniSetBSTR(int ptr, int auxPtr, String str, short vt) throws ComJniException;
	public static native void jniSetBOOL(int ptr, int auxPtr, boolean val, short vt) throws ComJniException;
	public static native void jniSetDispatch(int ptr, int auxPtr, int dispatchPtr, short vt) throws ComJniException;
	public static native void jniSetUnknown(int ptr, int auxPtr, int unkPtr, short vt) throws ComJniException;
	public static native void jniSetVariant(int ptr, int auxPtr, int varPtr) throws ComJniException;
	static private native void jniSetSA(int ptr, int auxPtr, int saPtr) throws ComJniException;

	public static native void jniSetRefByte(int ptr, byte val) throws ComJniException;
	public static native void jniSetRefShort(int ptr, short val) throws ComJniException;
	public static native void jniSetRefLong(int ptr, long val) throws ComJniException;
	public static native void jniSetRefInt(int ptr, int val) throws ComJniException;
	public static native void jniSetRefFloat(int ptr, float val) throws ComJniException;
	public static native void jniSetRefDouble(int ptr, double val) throws ComJniException;
	public static native void jniSetRefBSTR(int ptr, String val) throws ComJniException;
	public static native void jniSetRefBOOL(int ptr, boolean val) throws ComJniException;
	public static native void jniSetRefDispatch(int ptr, int val) throws ComJniException;
	public static native void jniSetRefUnknown(int ptr, int val) throws ComJniException;
	public static native void jniSetRefVariant(int ptr, int val) throws ComJniException;
	public static native void jniSetRefSA(int ptr, int val) throws ComJniException;

	public static native int jniVariantCreateCopy(int ptr) throws ComJniException;
	public static native void jniVariantCopy(int dest, int src) throws ComJniException;
	
	public static native int jniGetRecordInfo(int ptr) throws ComJniException; 
	public static native int jniGetRecord(int ptr) throws ComJniException;
	public static native void jniSetRecord(int varPtr, int recordInfoPtr, int data, boolean copy);    

	public void setUDT(UDT value) throws ComJniException
	{
		IRecordInfo udtInfo=value.getRecordInfo();
		if (udtInfo==null) throw new IllegalArgumentException("getRecordInfo of the UDT may not return null");
		int recPtr;
		// A zero buffer stores a null record. Otherwise the result of recordCreateCopy on the
		// buffer is what the Variant stores.
		if ((value==null)||(value.getBuffer()==0))
			recPtr = 0;
		else 
			recPtr = udtInfo.recordCreateCopy(value.getBuffer());
	   
	   jniSetRecord(mPtr, udtInfo.getPtr(), recPtr, true);
	}
}
