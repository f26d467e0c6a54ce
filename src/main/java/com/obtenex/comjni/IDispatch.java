/*
 * Marks a COM interface pointer as IDispatch; it adds nothing to IUnknown.
 */
package com.obtenex.comjni;

public interface IDispatch extends IUnknown {
}
