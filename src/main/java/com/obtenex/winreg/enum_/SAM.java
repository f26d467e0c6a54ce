/*
 * Access-right masks for RegKey.openKey, which defaults to ALL_ACCESS. The low single-bit flags
 * can be OR-ed together; READ, WRITE and ALL_ACCESS combine several bits, and EXECUTE equals READ.
 */
package com.obtenex.winreg.enum_;

public interface SAM {
	int QUERY_VALUE                        = 0x00000001;
	int SET_VALUE                          = 0x00000002;
	int CREATE_SUB_KEY                     = 0x00000004;
	int ENUMERATE_SUB_KEYS                 = 0x00000008;
	int NOTIFY                             = 0x00000010;
	int CREATE_LINK                        = 0x00000020;
	int READ                               = 0x00020019;
	int WRITE                              = 0x00020006;
	int EXECUTE                            = (READ                          );
	int ALL_ACCESS                         = 0x000F003F;


}
