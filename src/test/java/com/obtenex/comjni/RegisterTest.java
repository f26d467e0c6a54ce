/*
 * Runs Register's command-line entry point with System.out captured. It checks the usage text and
 * the message for a key that is not a number. It also checks that keys failing their check digit,
 * and malformed royalty-free keys, are refused with IllegalArgumentException while the native
 * library is still unloaded.
 */
package com.obtenex.comjni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** Runs in a JVM of its own (see the pom), where nothing has loaded the native library. */
public class RegisterTest {

	/**
	 * Swaps System.out for an in-memory stream and restores it in finally, so a Register.main that
	 * throws still leaves the real stream in place for later tests.
	 */
	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Register.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void withoutArgumentsPrintsUsage() {
		String out = run();
		assertTrue(out, out.startsWith("Usage: java [java options] com.obtenex.comjni.Register <dllPath> <Reg.Key> <Ver.Key>"));
	}

	@Test
	public void keyThatIsNoNumberIsReported() {
		assertEquals("Could not convert abc to long integer", run("abc", "1").trim());
		assertEquals("Could not convert x2 to long integer", run("lib.so", "12", "x2").trim());
	}

	@Test
	public void keysWithWrongCheckDigitAreRefusedBeforeLoading() {
		for (String[] args : new String[][] { { "12", "34" }, { "lib.so", "5", "34" } }) {
			try {
				run(args);
				fail("accepted " + args.length + " arguments");
			} catch (IllegalArgumentException expected) {
			}
		}
		// The library is still not loaded, so the keys were refused before any native load.
		assertFalse(Dll.isLoaded());
	}

	@Test
	public void royaltyFreeRefusesMalformedKey() {
		for (long key : new long[] { 12, 7, -19 }) {
			try {
				Dll.runRoyaltyFree(key);
				fail("accepted " + key);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Same check for runRoyaltyFree: refusing the keys loaded nothing.
		assertFalse(Dll.isLoaded());
	}
}
