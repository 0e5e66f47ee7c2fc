/*
 * Mutable holder that pairs a method name with an int uiBlocked value. The constructor sets both,
 * and setters can change them later.
 */
package com.dorrerio.nativeProfiling.dto;

public class HungMethodDTO {
	private String methodName;
	private int uiBlocked;
	
	public HungMethodDTO(String methodName, int uiBlocked) {
		super();
		this.methodName = methodName;
		this.uiBlocked = uiBlocked;
	}
	public String getMethodName() {
		return methodName;
	}
	
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public int getUiBlocked() {
		return uiBlocked;
	}
	public void setUiBlocked(int uiBlocked) {
		this.uiBlocked = uiBlocked;
	}
}
