/*
 * Passes a title, optional initial directory and root id to one native method and returns its
 * String result. The shorter overloads supply rootID 0 and initialDir null.
 */
package com.obtenex.winsh;

import com.obtenex.comjni.Dll;

public class Shell {
	static {
		Dll.start();
	}
	public static String BrowseForFolder(String title) {
		return jniBrowseForFolder(0,title,null);
	}
	public static String BrowseForFolder(String title,String initialDir) {
		return jniBrowseForFolder(0,title,initialDir);
	}
	public static String BrowseForFolder(String title,String initialDir,int rootID) {
		// The native method takes rootID first, unlike this overload's parameter order.
		return jniBrowseForFolder(rootID,title,initialDir);
	}
	private static native String jniBrowseForFolder(int rootID, String title, String initialDir);
}
