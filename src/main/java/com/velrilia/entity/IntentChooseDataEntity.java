/*
 * Wraps a single hasActive string, kept unparsed, with a getter, a setter and a toString that
 * prints it.
 */
package com.velrilia.entity;

public class IntentChooseDataEntity {
	 private String hasActive;

	public String getHasActive() {
		return hasActive;
	}

	public void setHasActive(String hasActive) {
		this.hasActive = hasActive;
	}

	@Override
	public String toString() {
		return "IntentChooseDataEntity [hasActive=" + hasActive + "]";
	}
	 
}
