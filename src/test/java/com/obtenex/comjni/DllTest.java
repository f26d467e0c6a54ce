/*
 * Checks that registering the bundled native library loads it, and that a nonexistent library path
 * fails with a RuntimeException whose message names the file.
 */
package com.obtenex.comjni;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DllTest {

	@Test
	public void registersItsOwnLibrary() {
		Dll.RegisterActiveXDll();
		assertTrue(Dll.isLoaded());
	}

	@Test
	public void registeringAMissingLibraryThrows() {
		try {
			Dll.RegisterActiveXDll("/nonexistent/comjni-missing.so", true);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("comjni-missing.so"));
		}
	}
}
