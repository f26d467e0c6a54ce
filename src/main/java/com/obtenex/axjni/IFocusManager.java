package com.obtenex.axjni;

/**
 * Restore only acts after replace has stored the previous manager, and only once.
 */
interface IFocusManager
{

	/**
	 * Installs this focus manager as the current one.
	 *
	 */
	void replace();

	/**
	 * Restores the previous focus manager if one is stored.
	 */
	void restore();
}
