/*
 * Exercises NativeMemory, which copies Java arrays and strings into COM task memory and reads them
 * back. Primitive arrays keep their element count, booleans are stored as VARIANT_BOOL shorts, and
 * strings are written as BSTR, LPWSTR or LPSTR. Arrays of string pointers are freed string by
 * string and then as a block. The static jni accessors read and write single values at raw
 * addresses. The tests also check that an unknown string type or a size that does not divide
 * evenly is refused.
 */
package com.obtenex.comjni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obtenex.comjni.enum_.VarType;
import org.junit.Test;

public class NativeMemoryTest {

	@Test
	public void arraysRoundTrip() {
		byte[] b = { 1, -2, 127 };
		NativeMemory m = new NativeMemory(b);
		assertArrayEquals(b, m.getBytes(3));
		assertEquals(3, m.getSizeInBytes());
		// Once freed, the object holds no buffer and getBytes returns null.
		m.coTaskMemFree();
		assertNull(m.getBytes(3));

		short[] s = { -1, 300, 7 };
		m = new NativeMemory(s);
		assertArrayEquals(s, m.getShorts(3));
		assertEquals(3, m.getSizeInShorts());

		int[] i = { Integer.MIN_VALUE, 5 };
		m = new NativeMemory(i);
		assertArrayEquals(i, m.getInts(2));
		assertEquals(2, m.getSizeInInts());

		long[] l = { Long.MAX_VALUE, -3 };
		m = new NativeMemory(l);
		assertArrayEquals(l, m.getLongs(2));
		assertEquals(2, m.getSizeInLongs());

		float[] f = { 1.5f, -0.25f };
		m = new NativeMemory(f);
		assertArrayEquals(f, m.getFloats(2), 0f);
		assertEquals(2, m.getSizeInFloats());

		double[] d = { Math.PI, -1e300 };
		m = new NativeMemory(d);
		assertArrayEquals(d, m.getDoubles(2), 0);
		assertEquals(2, m.getSizeInDoubles());

		boolean[] z = { true, false, true };
		m = new NativeMemory(z);
		assertArrayEquals(z, m.getBooleans(3));
		assertEquals(3, m.getSizeInBooleans());
		// VARIANT_BOOL: true is -1
		assertArrayEquals(new short[] { -1, 0, -1 }, m.getShorts(3));
		m.coTaskMemFree();
	}

	@Test
	public void stringsOfEachTypeRoundTrip() {
		// Mixes Latin-1 letters, a euro sign and a CJK character, so any lossy 8-bit conversion
		// would break the round trip.
		String wide = "Grüße \u20ac\u4e2d";
		NativeMemory m = new NativeMemory(wide);
		assertEquals(wide, m.getString((short) VarType.BSTR));
		assertEquals(wide, NativeMemory.jniGetBSTR(m.getBuffer(), false));
		// The size counts the UTF-16 code units plus a terminating null, two bytes each: 8
		// characters give (8 + 1) * 2 = 18 bytes.
		assertEquals((wide.length() + 1) * 2, m.getSizeInBytes());
		m.freeString(VarType.BSTR);
		// freeString sets the buffer field back to 0.
		assertEquals(0, m.getBuffer());

		m = new NativeMemory(wide, VarType.LPWSTR);
		assertEquals(wide, m.getString((short) VarType.LPWSTR));
		m.freeString(VarType.LPWSTR);

		m = new NativeMemory("Grüße", VarType.LPSTR);
		assertEquals("Grüße", m.getString((short) VarType.LPSTR));
		// Five characters plus a terminator make 6 bytes, so the 8-bit encoding stores ü and ß in
		// one byte each.
		assertEquals(6, m.getSizeInBytes());
		m.freeString(VarType.LPSTR);
		assertEquals(0, m.getBuffer());
	}

	@Test
	public void stringArraysRoundTripAndAreFreed() {
		// The null element must come back as null from getStrings.
		String[] s = { "eins", "zwei \u20ac", null };
		for (short vt : new short[] { VarType.BSTR, VarType.LPWSTR }) {
			NativeMemory m = new NativeMemory(s, vt);
			assertEquals(3, m.getSizeInStrings());
			assertArrayEquals(s, m.getStrings(3, vt));
			assertEquals("zwei \u20ac", NativeMemory.jniGetStringAt(m.getBuffer(), 1, vt));
			// Writes a new string into the first slot; getStrings(1, vt) then reads only that
			// slot.
			NativeMemory.jniReplaceString(m.getBuffer(), "neu", vt);
			assertEquals("neu", m.getStrings(1, vt)[0]);
			// With false, each string is freed and its slot set to 0 while the block stays; the
			// next call, with count 0 and true, frees only the block and clears the buffer.
			m.freeStrings(3, vt, false);
			assertArrayEquals(new int[3], m.getInts(3));
			m.freeStrings(0, vt, true);
			assertEquals(0, m.getBuffer());
		}
		NativeMemory m = new NativeMemory(new String[] { "ab", "c" }, VarType.LPSTR);
		assertArrayEquals(new String[] { "ab", "c" }, m.getStrings(2, (short) VarType.LPSTR));
		// LPSTR arrays are released through coTaskMemFreePointers, which with true also frees the
		// block and clears the buffer.
		m.coTaskMemFreePointers(2, true);
		assertEquals(0, m.getBuffer());
	}

	@Test
	public void valueWrittenAtPointerReadsBackOtherwise() {
		// Memory from coTaskMemAlloc knows its size, 16 bytes here, room for two 8-byte values at
		// p and p + 8.
		NativeMemory m = NativeMemory.coTaskMemAlloc(16);
		assertEquals(16, m.getSizeInBytes());
		int p = m.getBuffer();
		// The int 0x04030201 reads back as bytes 1, 2, 3, 4, so values are stored little-endian.
		NativeMemory.jniSetInt(p, 0x04030201);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, m.getBytes(4));
		NativeMemory.jniSetDouble(p + 8, 2.5);
		assertEquals(2.5, NativeMemory.jniGetDouble(p + 8), 0);
		// A true boolean is stored as the short -1, the VARIANT_BOOL form.
		NativeMemory.jniSetBoolean(p, true);
		assertEquals(-1, NativeMemory.jniGetShort(p));
		// jniSetLongs writes consecutive 8-byte values, so the second one lands at p + 8.
		NativeMemory.jniSetLongs(p, new long[] { 7, 8 }, false);
		assertEquals(8, NativeMemory.jniGetLong(p + 8));
		NativeMemory.jniSetComPtrs(p, new int[] { 11, 12 }, false, false);
		assertArrayEquals(new int[] { 11, 12 }, m.getInts(2));
		// Slot 2 of an array of 4-byte pointers lies at p + 8, which is where the BSTR is freed
		// below.
		NativeMemory.jniSetStringAt(p, 2, "x", false, (short) VarType.BSTR);
		assertEquals("x", NativeMemory.jniGetStringAt(p, 2, (short) VarType.BSTR));
		// With count 0 and false no string is freed and the block stays, so the BSTR in slot 2 is
		// freed directly before the block.
		m.freeBSTRs(0, false);
		NativeMemory.jniFreeBSTR(NativeMemory.jniGetInt(p + 8));
		m.coTaskMemFree();
	}

	@Test
	public void unknownVartypeAndUnevenSizeAreRefused() {
		try {
			// 3 is not a string type NativeMemory accepts, so both the constructor and getString
			// refuse it.
			new NativeMemory("x", 3);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			new NativeMemory(new String[] { "x" }).getString((short) 3);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Six bytes hold no whole number of 4-byte ints, so the size query throws.
			new NativeMemory(new byte[6]).getSizeInInts();
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		// A buffer adopted through initializeBuffer has no known size, and the size queries report
		// -1 instead of throwing.
		NativeMemory wrapped = new NativeMemory();
		wrapped.initializeBuffer(NativeMemory.coTaskMemAlloc(6).getBuffer());
		assertEquals(-1, wrapped.getSizeInInts());
	}
}
