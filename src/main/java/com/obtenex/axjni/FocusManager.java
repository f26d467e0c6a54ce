/*
 * Installs itself as the global AWT keyboard focus manager, remembers the manager it displaced,
 * and asks that one for the focus owner, falling back to a fixed default component when none is
 * reported. restore reinstalls the displaced manager and clears the stored reference, after which
 * isStored returns false.
 */
package com.obtenex.axjni;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;

public class FocusManager extends DefaultKeyboardFocusManager implements IFocusManager
{
	Component m_defaultFocusOwner;
	KeyboardFocusManager m_OldManager;
	
	public FocusManager( Component defaultFocusOwner )
	{
		m_defaultFocusOwner = defaultFocusOwner;
	}
	
	/**
	 * Creates a focus manager and installs it as the current keyboard focus manager.
	 *
	 * @param  target the component reported as focus owner when no other owner is known.
	 */
	public static FocusManager Attach( Component target ) throws SecurityException
	{
		FocusManager res = new FocusManager( target );
		res.replace();
		return res;
	}

    public void replace() {
        // Captured before installing so that restore can return to it.
        m_OldManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    	KeyboardFocusManager.setCurrentKeyboardFocusManager(this);
    }

	public Component getFocusOwner()
	{
		// With no stored manager, the query uses this instance's own inherited focus tracking.
		Component res = m_OldManager == null ? super.getFocusOwner() : m_OldManager.getFocusOwner();
		return res == null ? m_defaultFocusOwner : res;
	}
	
	public boolean isStored()
	{
		return m_OldManager != null;
	}
	
	public void restore()
	{
		if( m_OldManager != null )
		{
			try
			{
				KeyboardFocusManager.setCurrentKeyboardFocusManager(m_OldManager);
			}
			catch( SecurityException se )
			{
			}
			// Cleared even when reinstalling fails, so later restore or finalize calls do nothing.
			m_OldManager = null;
		}
	}
	
	protected void finalize() throws Throwable
	{
		if( m_OldManager != null )
			restore();
		super.finalize();
	}

}
