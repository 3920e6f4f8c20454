/*
 * Holds a named value and its step, both doubles, and is Serializable.
 */
package com.mc.monitor.bean;

import java.io.Serializable;

public class ValueBean implements Serializable {
	/**
	 * A fixed UID stops Java from computing one that changes whenever the class is edited.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private double value;
	private double step;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	public double getStep() {
		return step;
	}
	public void setStep(double step) {
		this.step = step;
	}
}
