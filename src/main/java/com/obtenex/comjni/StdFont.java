package com.obtenex.comjni;

import com.obtenex.comjni.impl.FontEventsHandlerImpl;
import com.obtenex.comjni.jcw.FontJCW;
import com.obtenex.util.Guid;

import java.util.Vector;

/**
* The ActiveX <code>StdFont</code> class which stores the font properties of text is translated to this Java class.<br>
* Methods such as "<code> StdFont.getStdFontFromUnknown</code>", "<code> StdFont.getStdFontFromComPtr</code>"
* are used for type-cast.
* @see com.obtenex.comjni.jcw.FontJCW
* @see com.obtenex.comjni.impl.FontEventsHandlerImpl
*/	

public class StdFont extends FontJCW implements com.obtenex.comjni.Font  {
	public static  Guid ClassID = new Guid(199447043,(short)-28783,(short)4558,new char[] {});
	/**
	* Wraps a COM pointer; returns null for a null pointer.
	*/
	
	public static StdFont getStdFontFromComPtr(int ptrOfComObj, boolean incRef) throws ComJniException {
		if(ptrOfComObj==0) {
			return null;
		}
		return new StdFont(ptrOfComObj, incRef);
	}
	/**
	* Wraps a COM pointer; returns null for a null pointer.
	*/
	
	public static StdFont getStdFontFromComPtr(int ptrOfComObj) throws ComJniException {
		if(ptrOfComObj==0) {
			return null;
		}
		return new StdFont(ptrOfComObj);
	}
	/**
	* Wraps an <code>IUnknown</code>; returns null for null.
	*/
	
	public static StdFont getStdFontFromUnknown(com.obtenex.comjni.IUnknown punk) throws com.obtenex.comjni.ComJniException {
		if(punk==null) {
			return null;
		}
		return new StdFont(punk);
	}
	/**
	* Converts a COM pointer; returns null for a null pointer.
	*/
	
	public static StdFont convertComPtrToStdFont(int ptrOfComObj, boolean useTypeInfo) throws ComJniException {
		if(ptrOfComObj==0) {
			return null;
		}
		return new StdFont(ptrOfComObj, useTypeInfo, true);
	}
	
	protected StdFont(int ptrOfComObj, boolean incRef) throws ComJniException {
		super(ptrOfComObj, incRef);
	}
	
	protected StdFont(int ptrOfComObj) throws ComJniException {
		super(ptrOfComObj);
	}
	
	protected StdFont(com.obtenex.comjni.IUnknown source) throws com.obtenex.comjni.ComJniException {
		super(source);
	}
	
	protected StdFont(int ptrOfComObj, boolean useTypeInfo, boolean incRef) throws ComJniException {
		super(ptrOfComObj, useTypeInfo, incRef);
	}
	/**
	* <code>StdFont</code> object is created as activeXObj. (the Object can only be used in Windows OS.)
	*/
	public StdFont(short classType) throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, IDispatch.IID, classType), false);
	}
	/**
	* <code>StdFont</code> object is created as activeXObj.
	*/
	public StdFont() throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, IDispatch.IID), false);
	}
	
	Vector eventHandlers = new Vector();
	
	//event cascade methods
	public void addFontEventsListener(FontEvents listener) throws com.obtenex.comjni.ComJniException {
		FontEventsHandlerImpl handler = new FontEventsHandlerImpl(listener);
		handler.advise(this, FontEvents.DIID);
		eventHandlers.addElement(handler);
		return;
	}
	
	public void removeFontEventsListener(FontEvents listener) throws com.obtenex.comjni.ComJniException {
		for(int i=0; i < eventHandlers.size(); i++) 
			if(((com.obtenex.comjni.impl.FontEventsHandlerImpl)eventHandlers.elementAt(i)).listener==listener) {
				((com.obtenex.comjni.impl.FontEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
				eventHandlers.removeElementAt(i);
				return;
			}
		throw new IllegalArgumentException();
	}
}
