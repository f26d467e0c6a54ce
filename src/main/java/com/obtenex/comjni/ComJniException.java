package com.obtenex.comjni;

/**
 * A failure reported by COM or by this library: the message, where it arose, the HRESULT (0 when
 * the failure is the library's own) and the library's own error code.
 */
public class ComJniException extends Exception {
	final String source;
	final int hresult;
	final int code;

	public ComJniException(String message, String source, int hresult, int code) {
		super(message);
		this.source = source;
		this.hresult = hresult;
		this.code = code;
	}
}
