package com.obtenex.util;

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
}
