/*
 * Checks that FocusManager.Attach installs a new manager as the current keyboard focus manager,
 * reporting the given component as its focus owner. It also checks that restore puts back the
 * manager that was current before Attach, and that a second restore leaves alone whatever manager
 * is current by then.
 */
package com.obtenex.axjni;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import org.junit.Test;

public class FocusManagerTest {

	@Test
	public void attachInstallsAndRestorePutsThePreviousBackOnce() {
		KeyboardFocusManager previous = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component owner = new Canvas();
		FocusManager fm = FocusManager.Attach(owner);
		assertSame(fm, KeyboardFocusManager.getCurrentKeyboardFocusManager());
		assertTrue(fm.isStored());
		assertSame(owner, fm.getFocusOwner());

		fm.restore();
		assertSame(previous, KeyboardFocusManager.getCurrentKeyboardFocusManager());
		assertFalse(fm.isStored());

		// Installs another manager so that a second restore that reinstated the saved one would
		// show up.
		KeyboardFocusManager other = new DefaultKeyboardFocusManager();
		KeyboardFocusManager.setCurrentKeyboardFocusManager(other);
		fm.restore();
		assertSame(other, KeyboardFocusManager.getCurrentKeyboardFocusManager());
		// The current manager is shared by everything in the JVM, so the one found at the start is
		// put back for later tests.
		KeyboardFocusManager.setCurrentKeyboardFocusManager(previous);
	}
}
