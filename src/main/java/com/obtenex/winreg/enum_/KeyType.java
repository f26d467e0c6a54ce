/*
 * Registry value type codes; getObjType returns five of them and ValueInfo.toString formats DWORD,
 * SZ and BINARY specially. DWORD and DWORD_LITTLE_ENDIAN share 4.
 */
package com.obtenex.winreg.enum_;

public interface KeyType {
	int NONE                                = 0,
	    SZ                                  = 1,
	    EXPAND_SZ                           = 2,
	    BINARY                              = 3,
	    DWORD                               = 4,
	    DWORD_LITTLE_ENDIAN = 4,
	    DWORD_BIG_ENDIAN    = 5,
	    LINK                                = 6,
	    MULTI_SZ                            = 7,
	    RESOURCE_LIST                       = 8;
}
