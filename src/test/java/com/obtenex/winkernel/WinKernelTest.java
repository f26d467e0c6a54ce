/*
 * Checks that WinKernel.getCurrentThreadId repeats on one thread and differs on a second thread.
 */
package com.obtenex.winkernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class WinKernelTest {

	@Test
	public void threadIdIsStableOnOneThreadAndDiffersOnAnother() throws InterruptedException {
		final int mine = WinKernel.getCurrentThreadId();
		assertEquals(mine, WinKernel.getCurrentThreadId());
		final int[] other = new int[1];
		Thread t = new Thread() {
			public void run() {
				other[0] = WinKernel.getCurrentThreadId();
			}
		};
		t.start();
		// Joining first ensures the other thread's write to the array is complete before
		// comparing.
		t.join();
		assertNotEquals(mine, other[0]);
	}
}
