/*
 * Wraps a registry key as an int handle and forwards every operation to a static native method
 * that takes that handle. Root keys come from the public constructor with a predefined HKey value;
 * child keys come from openKey, which records the parent and the relative path name. close
 * releases only non-root handles and sets hkey to 0, and finalize calls it. ValueInfo bundles a
 * value's name, data and type code and renders them as text.
 */
package com.obtenex.winreg;

import com.obtenex.util.EnumToString;
import com.obtenex.winreg.enum_.HKey;
import com.obtenex.winreg.enum_.KeyType;
import com.obtenex.winreg.enum_.SAM;

public class RegKey {
	/**
	 * Null only for roots; getRoot, isRoot, getName and getFullName all branch on this.
	 */
	RegKey parent;
	/**
	 * For roots this is the HKey constant itself; after close it is 0.
	 */
	int hkey;

	/**
	 * Path relative to the parent exactly as given to openKey, possibly containing backslashes;
	 * null for roots.
	 */
	String name;


	public static class ValueInfo {
		public final String name;
		public final Object value;
		public final int    type;
		ValueInfo(String name,Object value,int type) {
			this.name=name;
			this.value=value;
			this.type=type;
		}
		/**
		 * Example: name "x" with DWORD 255 gives "x"=dword:000000FF; BINARY {1,-1} gives
		 * "x"=hex:01,FF; other types such as MULTI_SZ fall to the default branch.
		 */
		public String toString() {
			StringBuffer sb=new StringBuffer();
			sb.append('"');
			sb.append(name);
			sb.append('"');
			sb.append('=');
			switch(type) {
				case KeyType.DWORD:
					// Requires an Integer value; any other object raises ClassCastException here.
					sb.append("dword:").append(intToHex(((Integer)value)
									.intValue()));
					break; 
				case KeyType.SZ:
					sb.append('"').append(value).append('"');
					break; 
				case KeyType.BINARY:
					sb.append("hex:");
					for(int i=0;i<((byte[])value).length;i++) {
						if(i>0) {
							sb.append(',');
						}
						sb.append(byteToHex(((byte[])value)[i]));
					}
					break;
				default:
					sb.append('(');
					sb.append(EnumToString.toString(KeyType.class,type));
					sb.append(')');
					sb.append(':');
					sb.append(value);
			}

			return sb.toString();
		}
	}

	static {
		Dll.start();
	}

	public RegKey(int hkey) {
		// Accepts only values declared in HKey, so arbitrary native handles cannot become roots.
		if(!EnumToString.hasValue(HKey.class,hkey)) {
			throw new IllegalArgumentException("arg must be one of the predefined constants in com.obtenex.winreg.enum_.HKey");
		}
		this.hkey=hkey;
		this.parent=null;
		this.name=null;
	}


	public RegKey getParent() {
		return parent;
	}

	public RegKey getRoot() {
		return parent==null?this:parent.getRoot();
	}

	public boolean isRoot() {
		return parent==null;
	}

	public void close() throws WinRegException  {
		// root keys are predefined handles and are never closed
		if(!isRoot()) {
			if(hkey!=0) {
				jniClose(hkey);
			}
		}
		// Zeroed for roots too, so a second close never repeats the native call.
		hkey=0;
	}

	/**
	 * Exceptions are swallowed so finalization cannot fail; an already closed key is a no-op
	 * because hkey is 0.
	 */
	public void finalize() {
		try {
			close();
		} catch (Exception ignore) {
		}
	}


	public RegKey openKey(String keyName,boolean doCreate) throws WinRegException {
		return openKey(keyName,doCreate,SAM.ALL_ACCESS);
	}

	public RegKey openKey(String keyName,boolean doCreate,int access) throws WinRegException {
		// The child keeps this key as its parent; closing this key does not close the child.
		return new RegKey(keyName,jniOpen(hkey,keyName,doCreate,access),this);
	}

	public boolean hasKey(String keyName) throws WinRegException {
		return jniHasKey(hkey,keyName);
	}
	public void deleteKey(String keyName) throws WinRegException {
		jniDeleteKey(hkey,keyName);
	}
	public int getKeyCount() throws WinRegException {
		return jniGetKeyCount(hkey);
	}
	public String getKeyName(int i) throws WinRegException {
		return jniGetKeyName(hkey,i);
	}
	public int getValueCount() throws WinRegException {
		return jniGetValueCount(hkey);
	}

	public ValueInfo getValueInfo() throws WinRegException {
		return getValueInfo(null);
	}

	public ValueInfo getValueInfo(String valueName) throws WinRegException {
		// One-element array acting as an out parameter filled by the native call; it stays 0
		// (NONE) if not written.
		int[] type=new int[1];
		Object value=jniGetValueS(hkey,valueName,type);
		return new ValueInfo(valueName,value,type[0]);
	}

	public ValueInfo getValueInfo(int n) throws WinRegException {
		int[] type=new int[1];
		String[] name=new String[1];
		Object value=jniGetValueI(hkey,n,name,type);
		return new ValueInfo(name[0],value,type[0]);
	}

	public Object getValue() throws WinRegException {
		return getValue(null);
	}

	public Object getValue(String valueName) throws WinRegException {
		// Passes null for the type array, so only the value comes back.
		return jniGetValueS(hkey,valueName,null);
	}

	public void setValue(Object value) throws WinRegException {
		setValue(null,value);
	}

	public void setValue(Object value,int type) throws WinRegException {
		setValue(null,value,type);
	}

	public void setValue(String valueName,Object value) throws WinRegException {
		// getObjType throws IllegalArgumentException for unsupported classes before any native
		// call is made.
		setValue(valueName,value,getObjType(value));
	}

	public void setValue(String valueName,Object value,int type) throws WinRegException {
		jniSetValue(hkey,valueName,value,type);
	}

	public boolean hasValue(String valueName) throws WinRegException {
		return jniHasValue(hkey,valueName);
	}

	public void deleteValue(String valueName) throws WinRegException {
		jniDeleteValue(hkey,valueName);
	}

	public String getName() {		
		if(isRoot()) {
			return "HKEY_"+EnumToString.toString(HKey.class,hkey,false,false);
		} 
		
		// Example: "Software\\Foo" returns "Foo"; a name whose only backslash is at index 0 is
		// returned whole.
		int i=name.lastIndexOf('\\');
		
		if(i>0) {
			return name.substring(i+1);
		} else {
			return name;
		}
	}
	
	public String getFullName() {
		// Appends the stored relative path, not getName(), so multi-segment names keep every
		// segment.
		return isRoot()?getName():getParent().getFullName()+'\\'+name;
	}

	/**
	 * Produces 8 uppercase digits, most significant first: 255 gives 000000FF, -1 gives FFFFFFFF.
	 */
	private static char[] intToHex(int x) {
		char[] cc=new char[8];
		for(int i=0;i<8;i++) {
			cc[7-i]=hexToChar((char)(0xF&(x>>4*i)));
		}
		return cc;
	}
	private static char hexToChar(char x) {
		// Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'; callers mask the input to 4 bits first.
		return (char)(x<10?'0'+x:('A'+x-10));
	}

	/**
	 * Masking each nibble cancels the byte's sign extension, so -1 gives "FF".
	 */
	private static char[] byteToHex(byte x) {
		char[] cc=new char[2];
		for(int i=0;i<2;i++) {
			cc[1-i]=hexToChar((char)(0xF&(x>>4*i)));
		}
		return cc;
	}

	/**
	 * null maps to NONE; Integer, String, String[] and byte[] map to DWORD, SZ, MULTI_SZ and
	 * BINARY.
	 */
	public static int getObjType(Object obj) {
		int type;
		if(obj==null) type=KeyType.NONE;
		else if(obj instanceof Integer) type=KeyType.DWORD;
		else if(obj instanceof String)  type=KeyType.SZ;
		else if(obj instanceof String[])  type=KeyType.MULTI_SZ;
		else if(obj instanceof byte[])  type=KeyType.BINARY;
		else {
			throw new IllegalArgumentException("Object type can't be automatically mapped to Registry type");
		}
		return type;
	}

	/**
	 * Skips HKey validation because the handle comes from jniOpen, not from the caller.
	 */
	RegKey(String name,int hkey,RegKey parent) {
		this.name=name;
		this.hkey=hkey;
		this.parent=parent;
	}




	/**
	 * The natives receive hkey unchecked, including 0 after close.
	 */
	private static native void jniClose(int hkey) throws WinRegException ;
	private static native int jniOpen(int hkey,String keyName,boolean doCreate,int access) throws WinRegException ;

	private static native Object jniGetValueS(int hkey,String valueName,int[] type) throws WinRegException ;
	private static native Object jniGetValueI(int hkey,int n,String[] valueName,int[] type) throws WinRegException ;
	private static native int jniGetValueCount(int hkey) throws WinRegException ;
	private static native void jniSetValue(int hkey,String valueName,Object value,int type) throws WinRegException ;
	private static native void jniDeleteValue(int hkey,String valueName) throws WinRegException ;

	private static native boolean jniHasValue(int hkey,String valueName) throws WinRegException ;
	private static native boolean jniHasKey(int hkey,String keyName) throws WinRegException ;
	private static native void jniDeleteKey(int hkey,String keyName) throws WinRegException ;
	private static native int jniGetKeyCount(int hkey) throws WinRegException ;
	private static native String jniGetKeyName(int hkey,int n) throws WinRegException ;

}
