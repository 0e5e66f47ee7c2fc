/*
 * Mutable holder for one method's profiling figures: its name, an int total CPU time and a count.
 * The constructor sets all three, and each has a getter and setter.
 */
package com.dorrerio.nativeProfiling.dto;

public class HotMethodDTO {

	private String methodName;
	
	private int cpuTotalTime;

	private int count; 
	
	

	public HotMethodDTO(String methodName, int cpuTotalTime, int count) {
		this.methodName = methodName;
		this.cpuTotalTime = cpuTotalTime;
		this.count = count;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public int getCpuTotalTime() {
		return cpuTotalTime;
	}

	public void setCpuTotalTime(int cpuTotalTime) {
		this.cpuTotalTime = cpuTotalTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
