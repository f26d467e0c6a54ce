/*
 * Predefined root handles, 0x80000000 to 0x80000006; the public RegKey constructor accepts only
 * these.
 */
package com.obtenex.winreg.enum_;

public interface HKey {
	int CLASSES_ROOT          = 0x80000000,
	    CURRENT_USER          = 0x80000001,
	    LOCAL_MACHINE         = 0x80000002,
	    USERS                 = 0x80000003,
	    PERFORMANCE_DATA      = 0x80000004,
	    CURRENT_CONFIG        = 0x80000005,
	    DYN_DATA              = 0x80000006;
}
