package com.obtenex.winreg.enum_;

public interface HKey {
	int CLASSES_ROOT          = (int)0x80000000L,
	    CURRENT_USER          = (int)0x80000001L,
	    LOCAL_MACHINE         = (int)0x80000002L,
	    USERS                 = (int)0x80000003L,
	    PERFORMANCE_DATA      = (int)0x80000004L,
	    CURRENT_CONFIG        = (int)0x80000005L,
	    DYN_DATA              = (int)0x80000006L;
}
