/*
 * Declares a main method that takes the command-line arguments and runs no statements.
 */
package com.velrilia.entity;

public class Snippet {
	public static void main (String [] args){
	}
}
