package com.obtenex.util;

import java.util.Arrays;

/**
 * A GUID in its four parts; data4 holds its eight bytes in chars. The native side reads and builds
 * it through these fields.
 */
public class Guid {
	private final int data1;
	private final short data2;
	private final short data3;
	private final char[] data4;

	public Guid(int data1, short data2, short data3, char[] data4) {
		this.data1 = data1;
		this.data2 = data2;
		this.data3 = data3;
		this.data4 = data4;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Guid))
			return false;
		Guid g = (Guid) o;
		return data1 == g.data1 && data2 == g.data2 && data3 == g.data3 && Arrays.equals(data4, g.data4);
	}

	public int hashCode() {
		return data1 ^ (data2 << 16) ^ data3 ^ Arrays.hashCode(data4);
	}
}
