package com.obtenex.winreg.enum_;

public interface SAM {
	int QUERY_VALUE                        = (int)0x00000001L;
	int SET_VALUE                          = (int)0x00000002L;
	int CREATE_SUB_KEY                     = (int)0x00000004L;
	int ENUMERATE_SUB_KEYS                 = (int)0x00000008L;
	int NOTIFY                             = (int)0x00000010L;
	int CREATE_LINK                        = (int)0x00000020L;
	int READ                               = (int)0x00020019L;
	int WRITE                              = (int)0x00020006L;
	int EXECUTE                            = (READ                          );
	int ALL_ACCESS                         = (int)0x000F003FL;


}
