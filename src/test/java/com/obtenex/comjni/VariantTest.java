/*
 * Exercises Variant, the wrapper of a native VARIANT. It covers the constructors and setters for
 * each value type and the VARTYPE each sets, and conversions that coerce the way VariantChangeType
 * does. It also covers copying and who may release what, by-reference and pointer-to-pointer
 * slots, C-style arrays, dates, GUIDs, interface pointers and records. COM failures are checked
 * through assertHResult, which expects a ComJniException whose message names the HRESULT;
 * SafeArrayTest uses it too.
 */
package com.obtenex.comjni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtenex.comjni.jcw.IDispatchJCW;
import com.obtenex.comjni.jcw.IUnknownJCW;
import com.obtenex.util.Guid;
import java.util.Calendar;
import org.junit.Test;

public class VariantTest {

	/**
	 * Like Runnable, but allowed to throw ComJniException, so lambdas that call Variant methods
	 * can be passed to assertHResult.
	 */
	interface Call {
		void run() throws ComJniException;
	}

	/** The call throws a ComJniException that names the HRESULT. */
	static void assertHResult(String hresult, Call call) {
		try {
			call.run();
			// fail throws an AssertionError, which is not a ComJniException, so a call that
			// returns normally fails the test instead of being caught below.
			fail("no " + hresult);
		} catch (ComJniException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(hresult));
		}
	}

	@Test
	public void valuesRoundTrip() throws ComJniException {
		assertEquals(Byte.valueOf((byte) -7), new Variant((byte) -7).getObject());
		assertEquals(Short.valueOf((short) 300), new Variant((short) 300, true).getObject());
		assertEquals(Integer.valueOf(-5), new Variant(-5).getObject());
		assertEquals(Long.valueOf(1L << 40), new Variant(1L << 40).getObject());
		assertEquals(Float.valueOf(1.5f), new Variant(1.5f).getObject());
		assertEquals(Double.valueOf(-2.25), new Variant(-2.25, true).getObject());
		assertEquals(Boolean.TRUE, new Variant(true).getObject());
		assertEquals("Grüße \u20ac", new Variant("Grüße \u20ac", true).getObject());
		assertNull(new Variant().getObject());
		// VARTYPE 6 is VT_CY, currency held as a 64-bit integer scaled by 10000; getObject returns
		// the raw 12345.
		assertEquals(Long.valueOf(12345), new Variant(12345L, (short) 6, false).getObject());

		Variant v = new Variant();
		v.setByte((byte) 9);
		assertEquals(9, v.getByte());
		v.setShort((short) -9, true);
		assertEquals(-9, v.getShort());
		// VARTYPE 19 is VT_UI4, and the value is stored under that type.
		v.setInt(7, (short) 19, false);
		assertEquals(19, v.getVt());
		assertEquals(7, v.getInt());
		v.setLong(-1L);
		assertEquals(-1L, v.getLong());
		v.setFloat(0.5f);
		assertEquals(0.5f, v.getFloat(), 0);
		// VARTYPE 7 is VT_DATE, held as a double.
		v.setDouble(4.0, false, (short) 7);
		assertEquals(7, v.getVt());
		assertEquals(4.0, v.getDouble(), 0);
		v.setBoolean(false);
		assertFalse(v.getBoolean());
		v.setString("s");
		assertEquals("s", v.getString());
		v.setVariant(new Variant(3));
		assertEquals(3, v.getInt());
		v.setNull();
		assertTrue(v.isNull());
		v.setNoParam();
		assertTrue(v.isNoParam());
		assertTrue(Variant.createNoParam().isNoParam());
		// clear resets the type to 0, VT_EMPTY.
		v.clear();
		assertEquals(0, v.getVt());
		v.release();
	}

	@Test
	public void conversionsCoerceAsVariantChangeType() throws ComJniException {
		// Halves round to even: 2.5 gives 2, 3.5 gives 4 and -2.5 gives -2.
		assertEquals(2, new Variant(2.5).toInt());
		assertEquals(4, new Variant(3.5).toInt());
		assertEquals(-2, new Variant("-2.5").toShort());
		assertEquals(12L, new Variant(" 12 ").toLong());
		// True converts to -1, the VARIANT_BOOL value.
		assertEquals(-1, new Variant(true).toInt());
		assertTrue(new Variant("True").toBoolean());
		assertEquals(0.5, new Variant("5E-1").toDouble(), 0);
		// 15000 as VT_CY stands for 15000 / 10000 = 1.5; likewise 12345 prints as 1.2345 below.
		assertEquals(1.5f, new Variant(15000L, (short) 6, false).toFloat(), 0);
		// The byte conversion is unsigned, so 200 fits and comes back as (byte) 200, while 256
		// overflows below.
		assertEquals((byte) 200, new Variant(200).toByte());
		// An empty Variant converts to 0 and to the empty string.
		assertEquals(0, new Variant().toInt());
		assertEquals("", new Variant().toString());
		assertEquals("False", new Variant(false).toString());
		assertEquals("0.1", new Variant(0.1).toString());
		assertEquals("1.2345", new Variant(12345L, (short) 6, false).toString());

		// changeType returns a Variant of the new type; 3 is VT_I4.
		Variant changed = new Variant("42").changeType((short) 3);
		assertEquals(3, changed.getVt());
		assertEquals(42, changed.getInt());

		assertHResult("DISP_E_OVERFLOW", () -> new Variant(256).toByte());
		assertHResult("DISP_E_OVERFLOW", () -> new Variant(3e9).toInt());
		assertHResult("DISP_E_TYPEMISMATCH", () -> new Variant("12x").toInt());
		// VT_NULL cannot be coerced to a number.
		assertHResult("DISP_E_TYPEMISMATCH", () -> Variant.createNull().toInt());
		// getInt does not coerce, so a held double is a type mismatch even though toInt would
		// convert it.
		assertHResult("DISP_E_TYPEMISMATCH", () -> new Variant(1.0).getInt());
		// toString does not convert a VT_NULL; it reports the type by name.
		assertEquals("VT=NULL", Variant.createNull().toString());
	}

	@Test
	public void copiesAreIndependentAndReleaseIsOwned() throws ComJniException {
		Variant v = new Variant("one");
		Variant copy = v.copy();
		// Both copy() and the constructor with false take independent copies of the string.
		Variant byValue = new Variant(v, false);
		v.setString("two");
		assertEquals("one", copy.getString());
		assertEquals("one", byValue.getString());

		// jniVariantCreateCopy returns a new VARIANT, which VariantFromPtr adopts; adopted is
		// released below.
		Variant adopted = Variant.VariantFromPtr(Variant.jniVariantCreateCopy(v.getPtr()));
		assertEquals("two", adopted.getString());
		// The target comes first: adopted is overwritten with copy's value.
		Variant.jniVariantCopy(adopted.getPtr(), copy.getPtr());
		assertEquals("one", adopted.getString());
		assertNull(Variant.VariantFromPtr(0));

		// attach wraps v's VARIANT without owning it, so releasing through it throws and v keeps
		// ownership.
		Variant attached = Variant.attach(v.getPtr());
		assertEquals("two", attached.getString());
		try {
			attached.release();
			fail();
		} catch (IllegalStateException expected) {
		}
		v.release();
		// A second release is accepted, and the pointer reads 0 afterwards.
		v.release();
		assertEquals(0, v.getPtr());
		copy.release();
		adopted.release();

		Variant inner = new Variant(8);
		// Passing true makes a by-reference Variant, VT_BYREF (0x4000) | VT_VARIANT (12), pointing
		// at inner's own VARIANT.
		Variant ref = new Variant(inner, true);
		assertEquals((short) 0x400C, ref.getVt());
		assertEquals(inner.getPtr(), Variant.jniGetRefVariant(ref.getPtr()));
		// On a by-reference Variant, getVariant returns a copy in a new VARIANT; on a plain one it
		// returns the object itself.
		Variant got = ref.getVariant();
		assertEquals(8, got.getInt());
		assertNotEquals(inner.getPtr(), got.getPtr());
		assertEquals(8, ref.toInt());
		// Writing through the reference changes inner itself.
		Variant.jniSetRefVariant(ref.getPtr(), new Variant(9).getPtr());
		assertEquals(9, inner.getInt());
		assertSame(inner, inner.getVariant());
		got.release();
	}

	@Test
	public void byRefSlotReturnsWhatTheCalleeWrote() throws ComJniException {
		NativeMemory filled = new NativeMemory(new int[] { 42, 43 });
		Variant v = Variant.createPPVoidWrapper();
		int slot = NativeMemory.jniGetInt(v.getPtr() + 8); // the VARIANT's by-ref pointer
		// The slot starts as 0, so nothing is read before a callee writes it.
		assertEquals(0, v.getPPVoidReturnValue());
		NativeMemory.jniSetInt(slot, filled.getBuffer()); // as a callee fills an out parameter
		NativeMemory out = new NativeMemory(8);
		// out now wraps the pointer found in the slot in place of its own 8 bytes, so its size is
		// unknown (-1) and its ints read 42 and 43.
		v.getPPVoidReturnValue(out);
		assertEquals(filled.getBuffer(), out.getBuffer());
		assertEquals(-1, out.getSizeInBytes());
		assertEquals(43, out.getInts(2)[1]);
		v.release();

		v = Variant.createPPVoidWrapper(filled);
		// The slot already holds filled's buffer, so reading it back into filled keeps its known
		// size of 8 bytes.
		v.getPPVoidReturnValue(filled);
		assertEquals(8, filled.getSizeInBytes());
		// An int address is stored in the slot as is and read back unchanged.
		assertEquals(filled.getBuffer(), Variant.createPPVoidWrapper(filled.getBuffer()).getPPVoidReturnValue());

		// createByRefWrapper uses the address itself as the by-reference pointer, so
		// getPPVoidReturnValue reads the first int there, 42.
		Variant ref = Variant.createByRefWrapper(filled.getBuffer());
		assertEquals(42, ref.getPPVoidReturnValue());

		NativeMemory cell = new NativeMemory(new int[1]);
		Variant byRefInt = Variant.createByRefWrapper(cell.getBuffer());
		NativeMemory.jniSetShort(byRefInt.getPtr(), (short) (0x4000 | 3)); // VT_I4|VT_BYREF
		// jniSetRefInt writes through the reference into cell; a double setter on a VT_I4
		// reference raises a type mismatch instead.
		Variant.jniSetRefInt(byRefInt.getPtr(), 77);
		assertEquals(77, cell.getInts(1)[0]);
		assertEquals(Integer.valueOf(77), byRefInt.getObject());
		assertHResult("DISP_E_TYPEMISMATCH", () -> Variant.jniSetRefDouble(byRefInt.getPtr(), 1.0));
	}

	@Test
	public void cStyleArraysRoundTrip() throws ComJniException {
		int[] ints = { 3, -4, 5 };
		// The Variant is VT_BYREF | VT_I4 and points at the first element, so getInt reads 3;
		// getCStyleArrayValues fills a caller array of the length wanted.
		Variant v = Variant.wrapCStyleArray(ints);
		assertEquals((short) (0x4000 | 3), v.getVt());
		int[] back = new int[3];
		v.getCStyleArrayValues(back);
		assertArrayEquals(ints, back);
		assertEquals(3, v.getInt());
		v.release();

		boolean[] flags = new boolean[2];
		Variant.wrapCStyleArray(new boolean[] { true, false }).getCStyleArrayValues(flags);
		assertArrayEquals(new boolean[] { true, false }, flags);
		double[] doubles = new double[2];
		Variant.wrapCStyleArray(new double[] { 0.5, 7 }).getCStyleArrayValues(doubles);
		assertArrayEquals(new double[] { 0.5, 7 }, doubles, 0);

		String[] strings = new String[2];
		// VARTYPE 8 is VT_BSTR and chooses how the strings are stored.
		Variant.wrapCStyleArray(new String[] { "a", "€" }, (short) 8).getCStyleArrayValues(strings);
		assertArrayEquals(new String[] { "a", "€" }, strings);

		Variant units = Variant.wrapCStyleArray(new IUnknown[] { IUnknownJCW.getIUnknownFromPtr(0x100, false), null });
		// The first call returns the pointers, and the second finds zeros, so reading takes them
		// out of the array; count 0 gives null.
		assertArrayEquals(new int[] { 0x100, 0 }, units.getCStyleUnknownArrayValues(2));
		assertArrayEquals(new int[2], units.getCStyleUnknownArrayValues(2));
		assertNull(units.getCStyleUnknownArrayValues(0));

		// Element types must match: reading a short array into an int[] raises a type mismatch.
		assertHResult("DISP_E_TYPEMISMATCH", () -> Variant.wrapCStyleArray(new short[1]).getCStyleArrayValues(new int[1]));
	}

	/** The 16 bytes that a VT_CLSID Variant points at, as two little-endian longs. */
	private static long[] guidBytes(Variant v) {
		// The VARIANT's data field at offset 8 points at the GUID's 16 bytes.
		int p = NativeMemory.jniGetInt(v.getPtr() + 8);
		return new long[] { NativeMemory.jniGetLong(p), NativeMemory.jniGetLong(p + 8) };
	}

	@Test
	public void datesAndGuidsRoundTrip() throws ComJniException {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000, Calendar.JANUARY, 1);
		Variant v = new Variant(c.getTime());
		assertEquals(7, v.getVt());
		// Local midnight of the set day is 36526 whole days after the OLE epoch, with no time
		// fraction.
		assertEquals(36526.0, v.getDouble(), 0);
		assertEquals(c.getTime(), v.getDate());
		// toString prints a date as month/day/year with no time at midnight, and with h:mm:ss
		// AM/PM otherwise; changeType to 7 parses that text back to the same instant.
		assertEquals("1/1/2000", v.toString());
		c.set(2026, Calendar.DECEMBER, 18, 18, 30);
		assertEquals("12/18/2026 6:30:00 PM", new Variant(c.getTime()).toString());
		assertEquals(c.getTime(), new Variant("12/18/2026 6:30:00 PM").changeType((short) 7).getDate());

		c.set(1899, Calendar.DECEMBER, 29, 6, 0);
		// The fraction counts forward even below zero: -1.25 is day -1 at 06:00, and the Date
		// constructor with true gives back -1.25.
		assertEquals(c.getTime(), new Variant(-1.25, (short) 7, false).getDate());
		assertEquals(-1.25, new Variant(c.getTime(), true).getDouble(), 0);

		// data1 to data3 are stored little-endian and data4's eight chars one byte each, so the 16
		// bytes read as the two longs below; VARTYPE 72 is VT_CLSID.
		Guid g = new Guid(0x0BE35203, (short) 0x8F91, (short) 0x11CE, new char[] { 0x9D, 0xE3, 0, 0xAA, 0, 0x4B, 0xB8, 0x51 });
		Variant gv = new Variant(g);
		assertEquals(72, gv.getVt());
		assertArrayEquals(new long[] { 0x11CE8F910BE35203L, 0x51B84B00AA00E39DL }, guidBytes(gv));
		// getGuid and the Guid constructor give back the same 16 bytes.
		assertArrayEquals(guidBytes(gv), guidBytes(new Variant(gv.getGuid(), true)));
		try {
			gv.getObject();
			fail();
		} catch (ComJniException e) {
			// getObject has no Java form for VT_CLSID; the message names the type through
			// EnumToString.
			assertEquals("Variant type unsupported: VarType.CLSID(72)", e.getMessage());
		}
		assertEquals("VT=CLSID", gv.toString());
	}

	@Test
	public void interfacePointersRoundTrip() throws ComJniException {
		IUnknown unk = IUnknownJCW.getIUnknownFromPtr(0x1230, false);
		Variant v = new Variant(unk);
		// VARTYPE 13 is VT_UNKNOWN.
		assertEquals(13, v.getVt());
		assertEquals(0x1230, v.getUnknownPtr());
		assertEquals(0x1230, ((IUnknown) v.getObject()).getPtr());
		// Detaching hands out the pointer and leaves the Variant VT_EMPTY.
		assertEquals(0x1230, v.detachUnknownPtr());
		assertEquals(0, v.getVt());
		// A null interface reads back as null.
		v.setUnknown(null, true);
		assertNull(v.getUnknown());

		IDispatch disp = IDispatchJCW.getIDispatchFromPtr(0x4560, true);
		v.setDispatch(disp);
		// VARTYPE 9 is VT_DISPATCH, and getObject of such a Variant is an IDispatch.
		assertEquals(9, v.getVt());
		assertEquals(0x4560, v.getDispatch().getPtr());
		assertTrue(new Variant(disp, true).getObject() instanceof IDispatch);
		assertNull(IDispatchJCW.getIDispatchFromPtr(0, true));
	}

	/** A record type of the caller's: an 8-byte struct and its record info. */
	static class Point extends UDT {
		final IRecordInfo info;

		Point(IRecordInfo info) {
			// Allocates an 8-byte task-memory buffer for the struct.
			super(8);
			this.info = info;
		}

		public IRecordInfo getRecordInfo() {
			return info;
		}
	}

	/**
	 * A Java IRecordInfo whose pointer is the number 0x7770 and whose copy duplicates 8 bytes.
	 */
	static class PointInfo implements IRecordInfo {
		public int getPtr() {
			return 0x7770;
		}

		public int getAddRefPtr() {
			return getPtr();
		}

		/**
		 * Copies the record's 8 bytes into a new 8-byte block and returns its address, which the
		 * Variant then holds.
		 */
		public int recordCreateCopy(int source) {
			NativeMemory copy = NativeMemory.coTaskMemAlloc(8);
			NativeMemory.jniSetLong(copy.getBuffer(), NativeMemory.jniGetLong(source));
			return copy.getBuffer();
		}
	}

	@Test
	public void udtIsStoredAsACopyOfTheRecord() throws ComJniException {
		Point p = new Point(new PointInfo());
		// Fills the struct with the ints 3 and 5, the low half first.
		NativeMemory.jniSetLong(p.getBuffer(), 0x0000000500000003L);
		Variant v = new Variant();
		// setUDT has the record info copy the struct, so the VT_RECORD (36) Variant holds a new
		// buffer with the same 8 bytes.
		v.setUDT(p);
		assertEquals(36, v.getVt());
		assertNotEquals(p.getBuffer(), v.getRecord());
		assertEquals(0x0000000500000003L, NativeMemory.jniGetLong(v.getRecord()));
		assertEquals(0x7770, v.getRecordInfo().getPtr());

		// setRecord stores the given buffer itself, without a copy.
		v.setRecord(new PointInfo(), p.getBuffer());
		assertEquals(p.getBuffer(), v.getRecord());
		// The info read back must not be the PointInfo object, since its copy is expected to fail
		// with E_NOTIMPL.
		assertHResult("E_NOTIMPL", () -> v.getRecordInfo().recordCreateCopy(p.getBuffer()));
		try {
			// A UDT whose getRecordInfo returns null is refused.
			v.setUDT(new Point(null));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
