/*
 * Exercises SafeArray over COM SAFEARRAYs. It builds arrays from Java arrays or from bounds and a
 * VARTYPE, then reads and writes single elements by flat or per-dimension index. It also covers
 * copying ranges and whole arrays, storing a string as a byte array, and holding Variant and
 * interface elements. COM failures reach the caller as a ComJniException whose message names the
 * HRESULT, checked through VariantTest.assertHResult; a range that does not fit the Java source
 * array throws IndexOutOfBoundsException instead.
 */
package com.obtenex.comjni;

import static com.obtenex.comjni.VariantTest.assertHResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.comjni.jcw.IUnknownJCW;
import org.junit.Test;

public class SafeArrayTest {

	@Test
	public void oneDimensionCreateSetGet() throws ComJniException {
		// VARTYPE 3 is VT_I4; a one-dimensional array of 4 elements starts at lower bound 0.
		SafeArray a = new SafeArray((short) 3, 4);
		assertEquals(3, a.getVt());
		assertEquals(1, a.getDims());
		assertEquals(4, a.getSize());
		assertEquals(0, a.getLBound());
		a.setInt(3, 9);
		assertEquals(9, a.getInt(3));
		// getObject returns the whole array as a Java int[], with unset elements 0.
		assertArrayEquals(new int[] { 0, 0, 0, 9 }, (int[]) a.getObject());

		SafeArray b = new SafeArray(new boolean[] { true, false });
		b.setBoolean(1, true);
		assertArrayEquals(new boolean[] { true, true }, b.getBooleanArray());
		SafeArray s = new SafeArray(new String[] { "x", null });
		s.setString(1, "\u20ac");
		assertArrayEquals(new String[] { "x", "\u20ac" }, (String[]) s.getObject());
		// VARTYPE 20 is VT_I8, which matches a Java long.
		assertArrayEquals(new long[] { 1 }, (long[]) new SafeArray(new long[] { 1 }, (short) 20).getObject());
		assertArrayEquals(new float[] { 0.5f }, (float[]) new SafeArray(new float[] { 0.5f }).getObject(), 0);
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) new SafeArray(new byte[] { 1, 2 }).getObject());
		assertArrayEquals(new short[] { -1 }, (short[]) new SafeArray(new short[] { -1 }).getObject());
	}

	@Test
	public void twoDimensionsWithLowerBoundsRunFirstDimensionFastest() throws ComJniException {
		// Each Bound is a lower bound and a size, so dimension 0 runs from 1 to 2 and dimension 1
		// from -1 to 1 (upper bound -1 + 3 - 1 = 1); VARTYPE 5 is VT_R8.
		SafeArray a = new SafeArray(new SafeArray.Bound[] { new SafeArray.Bound(1, 2), new SafeArray.Bound(-1, 3) }, (short) 5);
		assertEquals(2, a.getDims());
		assertEquals(3, a.getSize(1));
		assertEquals(-1, a.getLBound(1));
		SafeArray.Bound[] b = a.getBounds();
		assertEquals(1, b[0].bound());
		assertEquals(2, b[0].size());
		assertEquals(-1, a.getBound(1).bound());
		assertEquals(1, a.getBound(1).getUBound());
		// getBound with no index gives the first dimension.
		assertEquals(2, a.getBound().size());

		// Index {2, 0} is offset 1 from each lower bound, and the first dimension runs fastest, so
		// the flat position is 1 + 1 * 2 = 3, where 7.5 appears.
		a.setDouble(new int[] { 2, 0 }, 7.5);
		assertEquals(7.5, a.getDouble(new int[] { 2, 0 }), 0);
		double[] flat = (double[]) a.getObject();
		assertArrayEquals(new double[] { 0, 0, 0, 7.5, 0, 0 }, flat, 0);

		// With lower bound 10 and size 3, index 11 is the second element.
		SafeArray ints = new SafeArray((short) 3, new int[] { 10 }, new int[] { 3 });
		ints.setInt(11, 4);
		assertArrayEquals(new int[] { 0, 4, 0 }, ints.getIntArray());
	}

	@Test
	public void rangesCopyFromSourceIndexAndRunToTheEnd() throws ComJniException {
		SafeArray a = new SafeArray(new int[5]);
		// The arguments are source, target start, count and source start: source elements 1 to 3
		// (2, 3, 4) go to target positions 1 to 3.
		a.setIntArray(new int[] { 1, 2, 3, 4 }, 1, 3, 1);
		assertArrayEquals(new int[] { 0, 2, 3, 4, 0 }, a.getIntArray());
		// The second argument is a count, and 0 means up to the end: from 2 that gives 3, 4, 0,
		// while (1, 2) gives two elements.
		assertArrayEquals(new int[] { 3, 4, 0 }, a.getIntArray(2, 0));
		assertArrayEquals(new int[] { 2, 3 }, a.getIntArray(1, 2));

		SafeArray d = new SafeArray(new double[3]);
		d.setDoubleArray(new double[] { 1, 2 });
		// Without a range, setDoubleArray writes from element 0 and the source length sets the
		// count.
		assertArrayEquals(new double[] { 2, 0 }, d.getDoubleArray(1, 0), 0);
		SafeArray s = new SafeArray(new String[3]);
		s.setStringArray(new String[] { "a", "b", "c" }, 1, 2, 1);
		assertArrayEquals(new String[] { null, "b", "c" }, s.getStringArray());
	}

	@Test
	public void badIndexAndOtherTypeFamilyThrow() throws ComJniException {
		SafeArray a = new SafeArray(new int[] { 1, 2 });
		// Indexes outside 0 to 1, a two-part index on one dimension, a range running past the end
		// (1 + 2 > 2) and a second dimension that does not exist all raise DISP_E_BADINDEX.
		assertHResult("DISP_E_BADINDEX", () -> a.getInt(2));
		assertHResult("DISP_E_BADINDEX", () -> a.setInt(-1, 0));
		assertHResult("DISP_E_BADINDEX", () -> a.getInt(new int[] { 0, 0 }));
		assertHResult("DISP_E_BADINDEX", () -> a.getIntArray(1, 2));
		assertHResult("DISP_E_BADINDEX", () -> a.getLBound(1));
		// Reading or creating with a type other than the array's VT_I4, such as double or short,
		// raises DISP_E_TYPEMISMATCH.
		assertHResult("DISP_E_TYPEMISMATCH", () -> a.getDouble(0));
		assertHResult("DISP_E_TYPEMISMATCH", () -> a.getShortArray());
		assertHResult("DISP_E_TYPEMISMATCH", () -> new SafeArray(new int[1], (short) 5));
		try {
			// Source start 1 lies past the one-element source, so the copy fails in Java before
			// COM is reached.
			a.setIntArray(new int[] { 1 }, 0, 1, 1);
			throw new AssertionError();
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void copyIsIndependent() throws ComJniException {
		SafeArray a = new SafeArray(new String[] { "one" });
		// SafeArrayCopy copies the strings too: changing the original leaves the copy's element as
		// it was.
		SafeArray c = SafeArray.SafeArrayCopy(a);
		a.setString(0, "two");
		assertEquals("one", c.getString(0));
		// A null pointer wraps to null.
		assertNull(SafeArray.SafeArrayFromPtr(0));
	}

	@Test
	public void stringRoundTripsThroughBytes() throws ComJniException {
		// A String becomes a VT_UI1 (17) byte array of its UTF-16LE code units: A is 41 00, é is
		// E9 00 and the euro sign U+20AC is AC 20.
		SafeArray a = new SafeArray("Aé\u20ac");
		assertEquals(17, a.getVt());
		assertArrayEquals(new byte[] { 0x41, 0, (byte) 0xE9, 0, (byte) 0xAC, 0x20 }, a.getByteArray());
		assertEquals("Aé\u20ac", a.asString());
		// asString only accepts byte arrays; an int array raises DISP_E_TYPEMISMATCH.
		assertHResult("DISP_E_TYPEMISMATCH", () -> new SafeArray(new int[1]).asString());
	}

	@Test
	public void variantAndInterfaceElementsRoundTrip() throws ComJniException {
		Variant one = new Variant("one");
		SafeArray a = new SafeArray(new Variant[] { one, new Variant(2) });
		// Elements are stored as copies, so changing the Variant after building the array leaves
		// element 0 as "one".
		one.setString("changed");
		Variant[] back = (Variant[]) a.getObject();
		assertEquals("one", back[0].getString());
		assertEquals(2, back[1].getInt());
		a.setVariant(1, new Variant(true));
		assertEquals(Boolean.TRUE, a.getVariant(1).getObject());
		// Target start 0, count 1, source start 1: the second source Variant (6) lands in element
		// 0, as read back next.
		a.setVariantArray(new Variant[] { new Variant(5), new Variant(6) }, 0, 1, 1);
		assertEquals(6, a.getVariant(new int[] { 0 }).getInt());

		// The wrappers are made with incRef false, so they add no reference themselves; only the
		// pointer values read back are compared.
		IUnknown u = IUnknownJCW.getIUnknownFromPtr(0x10, false);
		SafeArray units = new SafeArray(new IUnknown[] { u, u });
		units.setUnknown(1, IUnknownJCW.getIUnknownFromPtr(0x20, false));
		IUnknown[] ub = (IUnknown[]) units.getObject();
		assertEquals(0x20, ub[1].getPtr());
		IDispatch d = IDispatchJCW.getIDispatchFromPtr(0x30, false);
		SafeArray disps = new SafeArray(new IDispatch[] { d });
		assertEquals(0x30, ((IDispatch[]) disps.getObject())[0].getPtr());
	}

	@Test
	public void variantHoldsItsOwnArray() throws ComJniException {
		SafeArray a = new SafeArray(new double[] { 1.5, 2.5 });
		// Passing false stores a copy of the array, so the later write to a does not show, and the
		// Variant's SAFEARRAY pointer differs from a's.
		Variant v = new Variant(a, false);
		// VT_ARRAY is 0x2000, combined here with VT_R8 (5).
		assertEquals((short) (0x2000 | 5), v.getVt());
		a.setDouble(0, 9);
		assertArrayEquals(new double[] { 1.5, 2.5 }, (double[]) v.getObject(), 0);
		assertTrue(v.getSafeArray().getComPtr() != a.getComPtr());

		// setSafeArray replaces the held array. For an array, toString gives VT= and the number,
		// here 0x2000 | 3 = 8195.
		v.setSafeArray(new SafeArray(new int[] { 4 }), true);
		assertArrayEquals(new int[] { 4 }, (int[]) v.getObject());
		assertEquals("VT=8195", v.toString());
		v.release();
	}
}
