/*
 * Wraps a single sportlevel string with a getter, a setter and a toString that prints it.
 */
package com.velrilia.entity;

public class GoalsEntity {
	 private String sportlevel;

	public String getSportlevel() {
		return sportlevel;
	}

	public void setSportlevel(String sportlevel) {
		this.sportlevel = sportlevel;
	}

	@Override
	public String toString() {
		return "GoalsEntity [sportlevel=" + sportlevel + "]";
	}

	
}
