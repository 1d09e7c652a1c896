/*
 * Wraps a single wuqixie string with a getter, a setter and a toString that prints it.
 */
package com.velrilia.entity;

public class InstrumentsEntity {
	 private String wuqixie;

	public String getWuqixie() {
		return wuqixie;
	}

	public void setWuqixie(String wuqixie) {
		this.wuqixie = wuqixie;
	}

	@Override
	public String toString() {
		return "InstrumentsEntity [wuqixie=" + wuqixie + "]";
	}
	 
	 
}
