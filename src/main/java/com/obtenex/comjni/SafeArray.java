package com.obtenex.comjni;

import com.obtenex.comjni.enum_.VarType;
import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.util.EnumToString;

public class SafeArray
{

   /**
    * Native handle held as a 32-bit int, where 0 means no array. Because it is final, one
    * SafeArray refers to one native array for its whole life.
    */
   private final int mPtr;

   /**
     Create a new empty SafeArray of given type with the given number of elements and a single dimension
     @param vt type of the array, one of the constants in VarType class
     @exception ComJniException on failure
    */
   public SafeArray(short vt, int size)
      throws ComJniException
   {

      // One dimension with lower bound 0, so valid indices run from 0 to size-1. A size of 5 gives
      // 0..4.
      int[] lb = {0};
      int[] cel = {size};
      mPtr = jniCreate(cel, lb, vt);
   }

   /**
     Create a new empty SafeArray of given type
     @param vt type of the array, one of the constants in VarType class
     @param lBound array of lowerbounds for each dimention
     @param cElems array specifying number of elements for each dimension
     @exception ComJniException on failure
    */
   public SafeArray(short vt, int[] lBound, int[] cElems)
      throws ComJniException
   {
      // jniCreate takes the element counts before the lower bounds, the reverse of this
      // constructor's parameter order.
      mPtr = jniCreate(cElems, lBound, vt);
   }

   /**
     Create a new empty SafeArray of given type
     @param vt type of the array, one of the constants in VarType class
     @param bounds array of bounds fr each dimension
     @exception ComJniException on failure
    */
   public SafeArray(Bound[] bounds, short vt)
      throws ComJniException
   {
      // Splits the Bound array into the two parallel arrays jniCreate expects; entry i of each
      // describes dimension i. An empty bounds array passes two empty arrays. A null element
      // throws NullPointerException before anything is created.
      int[] cElems = new int[bounds.length];
      int[] lBound = new int[bounds.length];
      for (int i=0; i< bounds.length; i++)
      {
         lBound[i] = bounds[i].lBound;
         cElems[i] = bounds[i].cElems;
      }
      mPtr = jniCreate(cElems, lBound, vt);
   }

   /**
     Create a new boolean safearray with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(boolean[] values)
      throws ComJniException
   {
      // No overload takes a type for booleans, so VT_BOOL is fixed.
      mPtr = jniCreateBooleanVector(values, (short)VarType.BOOL);
   }

   /**
     Create a new safearray of type byte with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(byte[] values)
      throws ComJniException
   {
      // Bytes default to the unsigned VT_UI1; use the two-argument form for VT_I1.
      this(values, (short)VarType.UI1);
   }

   /**
     Create a new safearray of given byte type with the given elements
     @param values safearray elements
     @param vt var type of the safearray, should be one of the following:
        VT_I1, VT_UI1
     @exception ComJniException on failure
    */
   public SafeArray(byte[] values, short vt)
      throws ComJniException
   {
      mPtr = jniCreateByteVector(values, vt);
   }

   /**
     Create a new safearray of shorts with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(short[] values)
      throws ComJniException
   {
      // Defaults to VT_I2; VT_UI2 needs the two-argument form.
      this(values, (short)VarType.I2);
   }

   /**
     Create a new safearray of given short type with the given elements
     @param values safearray elements
     @param vt var type of the safearray, should be one of the following:
        VT_I2. VT_UI2
     @exception ComJniException on failure
    */
   public SafeArray(short[] values, short vt)
      throws ComJniException
   {
      mPtr = jniCreateShortVector(values, vt);
   }

   /**
     Create a new safearray of ints with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(int[] values)
      throws ComJniException
   {
      // Defaults to VT_I4; the other four-byte types need the two-argument form.
      this(values, (short)VarType.I4);
   }

   /**
     Create a new safearray of given 4-byte int type with the given elements
     @param values safearray elements
     @param vt var type of the safearray, should be one of the following:
        VT_I4. VT_UI4, VT_INT, VT_UINT
     @exception ComJniException on failure
    */
   public SafeArray(int[] values, short vt)
      throws ComJniException
   {
      mPtr = jniCreateIntVector(values, vt);
   }

   /**
     Create a new safearray of given 8-byte long type with the given elements
     @param values safearray elements
     @param vt var type of the safearray, should be one of the following:
        VT_I8, VT_UI8, VT_CY
     @exception ComJniException on failure
    */
   public SafeArray(long[] values, short vt)
      throws ComJniException
   {
      // There is no one-argument long[] constructor, so the caller always chooses the type here.
      mPtr = jniCreateLongVector(values, vt);
   }

   /**
     Create a new safearray of floats with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(float[] values)
      throws ComJniException
   {
      // VT_R4 is fixed; no overload takes a type for floats.
      mPtr = jniCreateFloatVector(values, (short)VarType.R4);
   }

   /**
     Create a new safearray of given 8-byte double type with the given elements
     @param values safearray elements
     @param vt var type of the safearray, should be one of the following:
        VT_R8. VT_DATE
     @exception ComJniException on failure
    */
   public SafeArray(double[] values, short vt)
      throws ComJniException
   {
      mPtr = jniCreateDoubleVector(values, vt);
   }

   /**
     Create a new safearray of doubles with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(double[] values)
      throws ComJniException
   {
      // Defaults to VT_R8; VT_DATE needs the two-argument form.
      this(values, (short)VarType.R8);
   }

   /**
     Create a new safearray from the given string
     @exception ComJniException on failure
    */
   public SafeArray(String value)
      throws ComJniException
   {
      mPtr = jniCreateVectorFromString(value);
   }

   /**
     Create a new SafeArray of string type with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(String[] values)
      throws ComJniException
   {
      // VT_BSTR is fixed; no overload takes a type for strings.
      mPtr = jniCreateStringVector(values, (short)VarType.BSTR);
   }

   /**
     Create a new SafeArray of Variant type with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(Variant[] values)
      throws ComJniException
   {
      int[] vp = new int[values.length];

      // Each Variant contributes its pointer without an added reference. The IUnknown and
      // IDispatch constructors use getAddRefPtr instead. A null element throws
      // NullPointerException before any native array exists.
      for (int i=0; i< values.length; i++)
         vp[i] = values[i].getComPtr();

      mPtr = jniCreateVariantVector(vp, (short)VarType.VARIANT);
   }

   /**
     Create a new SafeArray of Unknown type with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(IUnknown[] values)
      throws ComJniException
   {
      int[] vp = new int[values.length];

      // getAddRefPtr takes an extra reference on each element as its pointer is handed to the
      // native array.
      for (int i=0; i< values.length; i++)
         vp[i] = values[i].getAddRefPtr();

      mPtr = jniCreateIUnknownVector(vp, (short)VarType.UNKNOWN);
   }

   /**
     Create a new SafeArray of Dispatch type with the given elements
     @exception ComJniException on failure
    */
   public SafeArray(IDispatch[] values)
      throws ComJniException
   {
      int[] vp = new int[values.length];

      // Same reference handling as the IUnknown constructor.
      for (int i=0; i< values.length; i++)
         vp[i] = values[i].getAddRefPtr();

      mPtr = jniCreateIDispatchVector(vp, (short)VarType.DISPATCH);
   }

   /**
    * Every instance destroys its handle here, including those made by SafeArrayFromPtr and
    * SafeArrayCopy. So each native array must be wrapped by exactly one SafeArray. Finalization
    * runs at an unspecified time on a collector thread, or possibly never.
    */
   protected void finalize()
      throws ComJniException
   {
      jniDestroy(mPtr);
   }

   private SafeArray(boolean flag, int ptr)
   {
      mPtr = ptr;
   }

   /**
     Create a SafeArray from a pointer to com object. This should only be
      used by developers of this wrapper
    */
   public static SafeArray SafeArrayFromPtr(int ptr)
   {
      // A zero pointer gives null rather than a wrapper, so no instance built here ever holds 0.
      if (ptr == 0)
         return null;

      // The flag only tells this constructor apart from the public ones; its value is ignored. The
      // new object takes over the pointer and destroys it when finalized.
      return new SafeArray(false, ptr);
   }

   /**
    * Creates a copy of given safearray
    * @param arr safearray to be copied
    * @return the newly created safearray
    */
   public static SafeArray SafeArrayCopy(SafeArray arr)
    throws ComJniException
   {
      // jniCopy yields a separate native array owned by the returned object, so the copy and arr
      // are destroyed independently. A zero result from jniCopy makes this return null. A null arr
      // throws NullPointerException.
      return SafeArrayFromPtr(jniCopy(arr.getComPtr()));
   }

   /*************************************************************************
    * Basic Methods
    *************************************************************************/

   /**
     Returns the Java object representing the array. If elements are
      basic types (short,int,..), equivalent arrays are returned else
      an array of Variants, IDispatch, IUnknown are returned
    */
   public Object getObject()
    throws ComJniException
   {
      // mPtr is final and is 0 only if a native create call returned 0. In that case null is
      // returned without calling native code.
      if (mPtr == 0)
         return null;

      short vt = jnigetvt(mPtr);

      switch(vt)
      {
         // Element types are grouped by storage width and read into the Java array of that width.
         // The groups are one byte; two bytes; four bytes, including VT_ERROR and VT_HRESULT;
         // eight bytes, including VT_CY; four-byte float; and eight-byte double, including
         // VT_DATE. Index 0 and size 0 are the same arguments the no-argument getters pass.
         case VarType.I1:
         case VarType.UI1:
            return jniGetByteVector(mPtr, 0, 0);
         case VarType.I2:
         case VarType.UI2:
            return jniGetShortVector(mPtr, 0, 0);
         case VarType.I4:
         case VarType.ERROR:
         case VarType.UI4:
         case VarType.INT:
         case VarType.UINT:
         case VarType.HRESULT:
            return jniGetIntVector(mPtr, 0, 0);
         case VarType.I8:
         case VarType.UI8:
         case VarType.CY:
            return jniGetLongVector(mPtr, 0, 0);
         case VarType.R4:
            return jniGetFloatVector(mPtr, 0, 0);
         case VarType.R8:
         case VarType.DATE:
            return jniGetDoubleVector(mPtr, 0, 0);
         case VarType.BOOL:
            return jniGetBooleanVector(mPtr, 0, 0);
         case VarType.BSTR:
            return jniGetStringVector(mPtr, 0, 0);
         case VarType.DISPATCH:
            // Object element types come back as wrapper arrays, through the same methods as the
            // public getters, not as raw pointers.
            return getDispatchArray();
         case VarType.VARIANT:
            return getVariantArray();
         case VarType.UNKNOWN:
            return getUnknownArray();
         default:
            throw new ComJniException("Variant type unsupported: "+
            EnumToString.toString(VarType.class, vt), "SafeArray.getObject",0,
               4);
      }
   }

   /**
     Call function for internal use only
    */
   public int getComPtr()
   {
      // The handle stays owned by this object and is destroyed when it is finalized. Code holding
      // the raw value must keep this SafeArray reachable while it uses it.
      return mPtr;
   }

   /**
     Returns the safearray vartype
    */
   public short getVt()
      throws ComJniException
   {
      return jnigetvt(mPtr);
   }

   /**
     Get the lower bound for the single dimension array
    */
   public int getLBound()
      throws ComJniException
   {
      // The no-argument form reads dimension 0.
      return jnigetLBound(mPtr, 0);
   }

   /**
     Get the lower bound on a specific dimension
     @param dim dimension for which lower bound is to be returned
    */
   public int getLBound(int dim)
      throws ComJniException
   {
      return jnigetLBound(mPtr, dim);
   }


   /**
     Get the number of elements for the first dimension of this array
    */
   public int getSize()
   {
      // getSize and getDims declare no ComJniException, unlike getLBound.
      return jniGetSize(mPtr, 0);
   }

   /**
     Get the number of elements for the given dimension of this array
    */
   public int getSize(int dim)
   {
      return jniGetSize(mPtr, dim);
   }

   /**
     Get the number of dimensions in this array
    */
   public int getDims()
   {
      return jnigetDim(mPtr);
   }

   /**
     Get the lower-bound and number of elements for the single dimensional array
    */
   public Bound getBound()
      throws ComJniException
   {
      // Only the first pair is read. For a multi-dimensional array this returns the first
      // dimension's bounds and ignores the rest.
      int[] i = jniGetBounds(mPtr);
      return new Bound(i[0],i[1]);
   }

   public Bound getBound(int dim)
      throws ComJniException
   {
      // All bounds are fetched and built on every call. dim is a 0-based index into that array,
      // and a dim outside it throws ArrayIndexOutOfBoundsException.
      return getBounds()[dim];
   }

   public Bound[] getBounds()
      throws ComJniException
   {
      // jniGetBounds returns a flat array of pairs, lower bound first, then element count: lb0,
      // n0, lb1, n1 and so on. Half its length is the number of dimensions.
      int[] i = jniGetBounds(mPtr);

      Bound[] bounds = new Bound[i.length >> 1];

      for (int n = 0, k = 0; n<i.length ;)
      {
         // Java evaluates arguments left to right, so the first i[n++] reads the lower bound and
         // the second reads the count, matching Bound(lBound, cElems). Example: 1, 3, 0, 4 gives
         // Bound(1,3) and Bound(0,4).
         bounds[k++] = new Bound(i[n++], i[n++]);
      }
      return bounds;
   }

/** @name For Arrays
  Specialized member functions for arrays of particular type.
  */
//@{
   //
   // SET
   //

   public void setBooleanArray(boolean[] values)
      throws ComJniException
   {
      // Writes values.length elements, starting at values[0], into this array from position 0. A
      // null values throws NullPointerException before the native call.
      jniSetBooleanVector(mPtr, values, 0, values.length, 0, true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setBooleanArray(boolean[] values, int index, int size, int srcIndex)
      throws ComJniException, IndexOutOfBoundsException
   {
      // Unlike the object-array setters, srcIndex goes straight to native code with no range check
      // in Java. Any IndexOutOfBoundsException can only come from the native side.
      jniSetBooleanVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setByteArray(byte[] values)
      throws ComJniException
   {
      // Same whole-array form as setBooleanArray(boolean[]).
      jniSetByteVector(mPtr, values, 0, values.length, 0,true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setByteArray(byte[] values, int index, int size, int srcIndex)
      throws ComJniException, IndexOutOfBoundsException
   {
      jniSetByteVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setShortArray(short[] values)
      throws ComJniException
   {
      jniSetShortVector(mPtr, values, 0, values.length, 0, true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setShortArray(short[] values, int index, int size, int srcIndex)
      throws ComJniException, IndexOutOfBoundsException
   {
      jniSetShortVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setIntArray(int[] values)
      throws ComJniException
   {
      jniSetIntVector(mPtr, values, 0, values.length, 0, true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setIntArray(int[] values, int index, int size, int srcIndex)
      throws ComJniException, IndexOutOfBoundsException
   {
      jniSetIntVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setLongArray(long[] values)
      throws ComJniException
   {
      jniSetLongVector(mPtr, values, 0, values.length, 0, true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setLongArray(long[] values, int index, int size, int srcIndex)
      throws ComJniException, IndexOutOfBoundsException
   {
      jniSetLongVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setFloatArray(float[] values)
      throws ComJniException
   {
      jniSetFloatVector(mPtr, values, 0, values.length, 0, true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setFloatArray(float[] values, int index, int size, int srcIndex)
      throws ComJniException, IndexOutOfBoundsException
   {
      jniSetFloatVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setDoubleArray(double[] values)
      throws ComJniException
   {
      jniSetDoubleVector(mPtr, values, 0, values.length, 0, true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setDoubleArray(double[] values, int index, int size, int srcIndex)
      throws ComJniException, IndexOutOfBoundsException
   {
      jniSetDoubleVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setStringArray(String[] values)
      throws ComJniException
   {
      jniSetStringVector(mPtr, values, 0, values.length, 0, true);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setStringArray(String[] values, int index, int size, int srcIndex)
      throws ComJniException
   {
      jniSetStringVector(mPtr, values, index, size, srcIndex, true);
   }

   public void setVariantArray(Variant[] values)
      throws ComJniException
   {
      // Writes the whole of values into this array from position 0.
      setVariantArray(values, 0, values.length, 0);
   }

   /**
    Set the range of elements of this array
    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setVariantArray(Variant[] values, int index, int size, int srcIndex)
      throws ComJniException
   {
      int[] vp = new int[size];

      // srcIndex is applied here while filling vp, so the native call gets 0 as its source index.
      // Example: srcIndex 2, size 3 copies values[2], values[3], values[4] into vp[0..2], which
      // are written to positions index..index+2. A range past the end of values throws
      // ArrayIndexOutOfBoundsException, and a negative size throws NegativeArraySizeException,
      // both before native code runs.
      for (int i=0; i< size; i++)
         vp[i] = values[i+ srcIndex].getComPtr();

      jniSetVariantVector(mPtr, vp, index, size, 0, true);
   }

   public void setUnknownArray(IUnknown[] values)
      throws ComJniException
   {
      // Writes the whole of values into this array from position 0, taking one added reference per
      // element.
      setUnknownArray(values, 0, values.length, 0);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setUnknownArray(IUnknown[] values, int index, int size, int srcIndex)
      throws ComJniException
   {
      int[] vp = new int[size];

      // Same offset handling as setVariantArray, but each element is passed with an added
      // reference from getAddRefPtr.
      for (int i=0; i< size; i++)
         vp[i] = values[i+ srcIndex].getAddRefPtr();

      jniSetIUnknownVector(mPtr, vp, index, size, 0, true);
   }

   public void setDispatchArray(IDispatch[] values)
      throws ComJniException
   {
      // Writes the whole of values into this array from position 0, taking one added reference per
      // element.
      setDispatchArray(values, 0, values.length, 0);
   }

   /**
    Set the range of elements of this array
/    @param values elements to be copied.
    @param index index in this array of the first element in the range to be copied to
    @param size number of elements to be copied
    @param srcIndex index in the source array of the element from which to start the copying.
    Java array indicies start from 0
    */
   public void setDispatchArray(IDispatch[] values, int index, int size, int srcIndex)
      throws ComJniException
   {
      int[] vp = new int[size];

      // Same offset and reference handling as setUnknownArray.
      for (int i=0; i< size; i++)
         vp[i] = values[i+ srcIndex].getAddRefPtr();

      jniSetIDispatchVector(mPtr, vp, index, size, 0, true);
   }

   //
   // GET
   //

   public boolean[] getBooleanArray()
      throws ComJniException
   {
      // The no-argument getters all pass index 0 and size 0, as getObject does.
      return jniGetBooleanVector(mPtr, 0,0);
   }

/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public boolean[] getBooleanArray(int index, int size)
      throws ComJniException
   {
      return jniGetBooleanVector(mPtr, index, size);
   }
   public byte[] getByteArray()
      throws ComJniException
   {
      return jniGetByteVector(mPtr, 0,0);
   }
/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public byte[] getByteArray(int index, int size)
      throws ComJniException
   {
      return jniGetByteVector(mPtr, index, size);
   }
   public short[] getShortArray()
      throws ComJniException
   {
      return jniGetShortVector(mPtr, 0,0);
   }
/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public short[] getShortArray(int index, int size)
      throws ComJniException
   {
      return jniGetShortVector(mPtr, index, size);
   }
   public int[] getIntArray()
      throws ComJniException
   {
      return jniGetIntVector(mPtr, 0,0);
   }
/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public int[] getIntArray(int index, int size)
      throws ComJniException
   {
      return jniGetIntVector(mPtr, index, size);
   }
   public long[] getLongArray()
      throws ComJniException
   {
      return jniGetLongVector(mPtr, 0,0);
   }
/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public long[] getLongArray(int index, int size)
      throws ComJniException
   {
      return jniGetLongVector(mPtr, index, size);
   }
   public float[] getFloatArray()
      throws ComJniException
   {
      return jniGetFloatVector(mPtr, 0,0);
   }
/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public float[] getFloatArray(int index, int size)
      throws ComJniException
   {
      return jniGetFloatVector(mPtr, index, size);
   }
   public double[] getDoubleArray()
      throws ComJniException
   {
      return jniGetDoubleVector(mPtr, 0,0);
   }
/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public double[] getDoubleArray(int index, int size)
      throws ComJniException
   {
      return jniGetDoubleVector(mPtr, index, size);
   }
   public String[] getStringArray()
      throws ComJniException
   {
      return jniGetStringVector(mPtr, 0,0);
   }
/** @name
 @param index index in this array of the first element to be copied from
    @param size number of elements to be copied
  */
   public String[] getStringArray(int index, int size)
      throws ComJniException
   {
      return jniGetStringVector(mPtr, index, size);
   }
   public Variant[] getVariantArray()
      throws ComJniException
   {
      // Uses the same 0, 0 arguments as the primitive getters.
      return getVariantArray(0,0);
   }

   public Variant[] getVariantArray(int index, int size)
      throws ComJniException
   {
      int[] vp = jniGetVariantVector(mPtr, index, size);

      Variant[] obj = new Variant[vp.length];

      // Each returned pointer is wrapped one to one. The result length is whatever native code
      // returned.
      for (int i=0; i < vp.length; i++)
         obj[i] = Variant.VariantFromPtr(vp[i]);

      return obj;
   }

   public IUnknown[] getUnknownArray()
      throws ComJniException
   {
      return getUnknownArray(0,0);
   }

   public IUnknown[] getUnknownArray(int index, int size)
      throws ComJniException
   {
      int[] vp = jniGetIUnknownVector(mPtr, index, size);

      IUnknown[] obj = new IUnknown[vp.length];

      for (int i=0; i < vp.length; i++)
         obj[i] = IUnknownJCW.getIUnknownFromPtr(vp[i], false/*already addrefed*/);

      return obj;
   }

   public IDispatch[] getDispatchArray()
      throws ComJniException
   {
      return getDispatchArray(0,0);
   }

   public IDispatch[] getDispatchArray(int index, int size)
      throws ComJniException
   {
      int[] vp = jniGetIDispatchVector(mPtr, index, size);

      IDispatch[] obj = new IDispatch[vp.length];

      for (int i=0; i < vp.length; i++)
         obj[i] = IDispatchJCW.getIDispatchFromPtr(vp[i], false);

      return obj;
   }
//@}

/** @name For Arrays
  Specialized member functions for arrays of particular type.
  */
//@{
   public String asString()
      throws ComJniException
   {
      return jniGetStringFromVector(mPtr);
   }
//@}

//
   // SET
/** @name For 1-Dimensional Arrays
  Specialized member functions for 1-Dimensional Arrays of particular type.
  */
//@{
   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setBoolean(int index, boolean value)
      throws ComJniException
   {
      jniSetBoolean(mPtr, index, value);
   }

/** @name For Multi-Dimensional Arrays
*/
//@{
   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setBoolean(int[] index, boolean value)
      throws ComJniException
   {
      jniSetBooleanEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public boolean getBoolean(int index)
      throws ComJniException
   {
      return jniGetBoolean(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public boolean getBoolean(int[] index)
      throws ComJniException
   {
      return jniGetBooleanEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setByte(int index, byte value)
      throws ComJniException
   {
      jniSetByte(mPtr, index, value);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setByte(int[] index, byte value)
      throws ComJniException
   {
      jniSetByteEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public byte getByte(int index)
      throws ComJniException
   {
      return jniGetByte(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public byte getByte(int[] index)
      throws ComJniException
   {
      return jniGetByteEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setShort(int index, short value)
      throws ComJniException
   {
      jniSetShort(mPtr, index, value);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setShort(int[] index, short value)
      throws ComJniException
   {
      jniSetShortEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public short getShort(int index)
      throws ComJniException
   {
      return jniGetShort(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public short getShort(int[] index)
      throws ComJniException
   {
      return jniGetShortEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setInt(int index, int value)
      throws ComJniException
   {
      jniSetInt(mPtr, index, value);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setInt(int[] index, int value)
      throws ComJniException
   {
      jniSetIntEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public int getInt(int index)
      throws ComJniException
   {
      return jniGetInt(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public int getInt(int[] index)
      throws ComJniException
   {
      return jniGetIntEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setLong(int index, long value)
      throws ComJniException
   {
      jniSetLong(mPtr, index, value);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setLong(int[] index, long value)
      throws ComJniException
   {
      jniSetLongEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public long getLong(int index)
      throws ComJniException
   {
      return jniGetLong(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public long getLong(int[] index)
      throws ComJniException
   {
      return jniGetLongEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setFloat(int index, float value)
      throws ComJniException
   {
      jniSetFloat(mPtr, index, value);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setFloat(int[] index, float value)
      throws ComJniException
   {
      jniSetFloatEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public float getFloat(int index)
      throws ComJniException
   {
      return jniGetFloat(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public float getFloat(int[] index)
      throws ComJniException
   {
      return jniGetFloatEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setDouble(int index, double value)
      throws ComJniException
   {
      jniSetDouble(mPtr, index, value);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setDouble(int[] index, double value)
      throws ComJniException
   {
      jniSetDoubleEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public double getDouble(int index)
      throws ComJniException
   {
      return jniGetDouble(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public double getDouble(int[] index)
      throws ComJniException
   {
      return jniGetDoubleEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setString(int index, String value)
      throws ComJniException
   {
      jniSetString(mPtr, index, value);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setString(int[] index, String value)
      throws ComJniException
   {
      jniSetStringEx(mPtr, index, value);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public String getString(int index)
      throws ComJniException
   {
      return jniGetString(mPtr, index);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public String getString(int[] index)
      throws ComJniException
   {
      return jniGetStringEx(mPtr, index);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setVariant(int index, Variant value)
      throws ComJniException
   {
      // The Variant's pointer is passed without an added reference. setUnknown and setDispatch use
      // getAddRefPtr instead.
      jniSetVariant(mPtr, index, value.getComPtr());
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setVariant(int[] index, Variant value)
      throws ComJniException
   {
      jniSetVariantEx(mPtr, index, value.getComPtr());
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public Variant getVariant(int index)
      throws ComJniException
   {
      return Variant.VariantFromPtr(jniGetVariant(mPtr, index));
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public Variant getVariant(int[] index)
      throws ComJniException
   {
      return Variant.VariantFromPtr(jniGetVariantEx(mPtr, index));
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setUnknown(int index, IUnknown value)
      throws ComJniException
   {
      // An extra reference is taken for the array slot, as the IUnknown range setter does.
      jniSetIUnknown(mPtr, index, value.getAddRefPtr());
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setUnknown(int[] index, IUnknown value)
      throws ComJniException
   {
      jniSetIUnknownEx(mPtr, index, value.getAddRefPtr());
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public IUnknown getUnknown(int index)
      throws ComJniException
   {
      return IUnknownJCW.getIUnknownFromPtr(jniGetIUnknown(mPtr, index), false/*already addef*/);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public IUnknown getUnknown(int[] index)
      throws ComJniException
   {
      return IUnknownJCW.getIUnknownFromPtr(jniGetIUnknownEx(mPtr, index), false/*already addef*/);
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setDispatch(int index, IDispatch value)
      throws ComJniException
   {
      // Same added reference as setUnknown.
      jniSetIDispatch(mPtr, index, value.getAddRefPtr());
   }

   /**
    Set the scalar
    @param index element index. Java array indicies start from 0
    @param value the element to be set
    */
   public void setDispatch(int[] index, IDispatch value)
      throws ComJniException
   {
      jniSetIDispatchEx(mPtr, index, value.getAddRefPtr());
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public IDispatch getDispatch(int index)
      throws ComJniException
   {
      // Same false flag as getUnknown, whose pointer already carries a reference.
      return IDispatchJCW.getIDispatchFromPtr(jniGetIDispatch(mPtr, index), false);
   }

   /**
    Get the scalar
    @param index element index. Java array indicies start from 0
    */
   public IDispatch getDispatch(int[] index)
      throws ComJniException
   {
      return IDispatchJCW.getIDispatchFromPtr(jniGetIDispatchEx(mPtr, index), false);
   }

//@}

/** The Bound class is used to define the arrays with multiple bounds specified in its constructor. */
   public static class Bound
   {
      public Bound(int cElems)
      {
         this.cElems = cElems;
         // A count alone means a lower bound of 0.
         this.lBound = 0;
      }
      public Bound(int lBound, int cElems)
      {
         this.cElems = cElems;
         this.lBound = lBound;
      }
      public int size() {return cElems;}
      public int bound() {return lBound;}
      /**
       * The upper bound is inclusive. lBound 1 with cElems 10 gives 10. cElems 0 gives lBound-1,
       * an empty range.
       */
      public int getUBound() {return this.lBound+this.cElems-1;}
      /**
       * Package-private so the SafeArray(Bound[], short) constructor can read the fields directly.
       */
      int cElems;
      int lBound;
   }



   // interface methods
   private static native int jniCreate(int[] cElems, int[] lBounds, short vt)
      throws ComJniException;
   private static native int jniDestroy(int arr)
      throws ComJniException;

   private static native short jnigetvt(int arr)
      throws ComJniException;
   private static native int jnigetLBound(int arr, int dim)
      throws ComJniException;
   private static native int jnigetUBound(int arr, int dim)
      throws ComJniException;
   private static native int jnigetDim(int arr);
   private static native int jniGetSize(int arr, int dim);
   private static native int[] jniGetBounds(int arr)
      throws ComJniException;
   private static native int jniCopy(int arr)
      throws ComJniException;
///////////////////////////////////////////
// Vector fns
////////////////////////////////////////////
   private static native void jniSetBooleanVector(int arr,
      boolean[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;
   private static native void jniSetByteVector(int arr,
      byte[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;
   private static native void jniSetLongVector(int arr,
      long[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;
   private static native void jniSetShortVector(int arr,
      short[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;
   private static native void jniSetIntVector(int arr,
      int[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;
   private static native void jniSetFloatVector(int arr,
      float[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;
   private static native void jniSetDoubleVector(int arr,
      double[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;
   private static native boolean[] jniGetBooleanVector(int arr, int index, int size)
      throws ComJniException;
   private static native byte[] jniGetByteVector(int arr, int index, int size)
      throws ComJniException;
   private static native short[] jniGetShortVector(int arr, int index, int size)
      throws ComJniException;
   private static native int[] jniGetIntVector(int arr, int index, int size)
      throws ComJniException;
   private static native long[] jniGetLongVector(int arr, int index, int size)
      throws ComJniException;
   private static native float[] jniGetFloatVector(int arr, int index, int size)
      throws ComJniException;
   private static native double[] jniGetDoubleVector(int arr, int index, int size)
      throws ComJniException;

   private static native int jniCreateBooleanVector(boolean[] values, short vt)
      throws ComJniException;
   private static native int jniCreateByteVector(byte[] values, short vt)
      throws ComJniException;
   private static native int jniCreateShortVector(short[] values, short vt)
      throws ComJniException;
   private static native int jniCreateIntVector(int[] values, short vt)
      throws ComJniException;
   private static native int jniCreateLongVector(long[] values, short vt)
      throws ComJniException;
   private static native int jniCreateFloatVector(float[] values, short vt)
      throws ComJniException;
   private static native int jniCreateDoubleVector(double[] values, short vt)
      throws ComJniException;
   private static native int jniCreateVectorFromString(String value)
      throws ComJniException;
   private static native String jniGetStringFromVector(int arr)
      throws ComJniException;

///////////////////////////////////////////
// scalar fns
////////////////////////////////////////////
   private static native void jniSetBoolean(int arr, int index, boolean value)
      throws ComJniException;
   private static native void jniSetBooleanEx(int arr, int[] index, boolean value)
      throws ComJniException;
   private static native boolean jniGetBoolean(int arr, int index)
      throws ComJniException;
   private static native boolean jniGetBooleanEx(int arr, int[] index)
      throws ComJniException;

   private static native void jniSetByte(int arr, int index, byte value)
      throws ComJniException;
   private static native void jniSetByteEx(int arr, int[] index, byte value)
      throws ComJniException;
   private static native byte jniGetByte(int arr, int index)
      throws ComJniException;
   private static native byte jniGetByteEx(int arr, int[] index)
      throws ComJniException;

   private static native void jniSetShort(int arr, int index, short value)
      throws ComJniException;
   private static native void jniSetShortEx(int arr, int[] index, short value)
      throws ComJniException;
   private static native short jniGetShort(int arr, int index)
      throws ComJniException;
   private static native short jniGetShortEx(int arr, int[] index)
      throws ComJniException;

   private static native void jniSetInt(int arr, int index, int value)
      throws ComJniException;
   private static native void jniSetIntEx(int arr, int[] index, int value)
      throws ComJniException;
   private static native int jniGetInt(int arr, int index)
      throws ComJniException;
   private static native int jniGetIntEx(int arr, int[] index)
      throws ComJniException;

   private static native void jniSetLong(int arr, int index, long value)
      throws ComJniException;
   private static native void jniSetLongEx(int arr, int[] index, long value)
      throws ComJniException;
   private static native long jniGetLong(int arr, int index)
      throws ComJniException;
   private static native long jniGetLongEx(int arr, int[] index)
      throws ComJniException;

   private static native void jniSetFloat(int arr, int index, float value)
      throws ComJniException;
   private static native void jniSetFloatEx(int arr, int[] index, float value)
      throws ComJniException;
   private static native float jniGetFloat(int arr, int index)
      throws ComJniException;
   private static native float jniGetFloatEx(int arr, int[] index)
      throws ComJniException;

   private static native void jniSetDouble(int arr, int index, double value)
      throws ComJniException;
   private static native void jniSetDoubleEx(int arr, int[] index, double value)
      throws ComJniException;
   private static native double jniGetDouble(int arr, int index)
      throws ComJniException;
   private static native double jniGetDoubleEx(int arr, int[] index)
      throws ComJniException;
// BSTR
   private static native int jniCreateStringVector(String[] values, short vt)
      throws ComJniException;
   private static native String[] jniGetStringVector(int arr, int index, int size)
      throws ComJniException;
   private static native void jniSetStringVector(int arr,
      String[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;

   private static native void jniSetString(int arr, int index, String value)
      throws ComJniException;
   private static native void jniSetStringEx(int arr, int[] index, String value)
      throws ComJniException;
   private static native String jniGetString(int arr, int index)
      throws ComJniException;
   private static native String jniGetStringEx(int arr, int[] index)
      throws ComJniException;

// Variants
   private static native int jniCreateVariantVector(int[] values, short vt)
      throws ComJniException;
   private static native int[] jniGetVariantVector(int arr, int index, int size)
      throws ComJniException;
   private static native void jniSetVariantVector(int arr,
      int[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;

   private static native void jniSetVariant(int arr, int index, int value)
      throws ComJniException;
   private static native void jniSetVariantEx(int arr, int[] index, int value)
      throws ComJniException;
   private static native int jniGetVariant(int arr, int index)
      throws ComJniException;
   private static native int jniGetVariantEx(int arr, int[] index)
      throws ComJniException;

// IUnknown
   private static native int jniCreateIUnknownVector(int[] values, short vt)
      throws ComJniException;
   private static native int[] jniGetIUnknownVector(int arr, int index, int size)
      throws ComJniException;
   private static native void jniSetIUnknownVector(int arr,
      int[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;

   private static native void jniSetIUnknown(int arr, int index, int value)
      throws ComJniException;
   private static native void jniSetIUnknownEx(int arr, int[] index, int value)
      throws ComJniException;
   private static native int jniGetIUnknown(int arr, int index)
      throws ComJniException;
   private static native int jniGetIUnknownEx(int arr, int[] index)
      throws ComJniException;

// IDispatch
   private static native int jniCreateIDispatchVector(int[] values, short vt)
      throws ComJniException;
   private static native int[] jniGetIDispatchVector(int arr, int index, int size)
      throws ComJniException;
   private static native void jniSetIDispatchVector(int arr,
      int[] values, int index, int size, int srcIndex, boolean copy)
         throws ComJniException;

   private static native void jniSetIDispatch(int arr, int index, int value)
      throws ComJniException;
   private static native void jniSetIDispatchEx(int arr, int[] index, int value)
      throws ComJniException;
   private static native int jniGetIDispatch(int arr, int index)
      throws ComJniException;
   private static native int jniGetIDispatchEx(int arr, int[] index)
      throws ComJniException;

   static {Dll.start();}

}
