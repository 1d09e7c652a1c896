/*
 * A checked network failure exception that carries an int error category and an optional related
 * exception. Four of the five constructors use the fixed message 网络错误, and the fifth takes a
 * custom message.
 */
package com.velrilia.exception;

/**
 * 网络连接失败
 * 
 */
public class ConnectDefeatedException extends Exception {

	/** 网络连接错误 **/
	public static final int TYPE_ERROR_INTENET = -1;

	/** 请求错误 **/
	public static final int TYPE_ERROR_REQUEST = -2;

	/** 服务器响应错误 **/
	public static final int TYPE_ERROR_RESPONSE = -3;

	private static final long serialVersionUID = 1002L;
	/**
	 * Stays TYPE_ERROR_RESPONSE unless a constructor that takes a type, or setType, replaces it.
	 */
	private int type = ConnectDefeatedException.TYPE_ERROR_RESPONSE;
	private Exception defException;

	public ConnectDefeatedException() {
		super("网络错误");

	}

	public ConnectDefeatedException(int type) {
		super("网络错误");
		this.type = type;
	}

	public ConnectDefeatedException(Exception e) {
		super("网络错误");
		this.defException = e;
	}

	public ConnectDefeatedException(Exception e, int type) {
		super("网络错误");
		this.type = type;
		this.defException = e;
	}

	/**
	 * Keeps the custom message but leaves type at its default of TYPE_ERROR_RESPONSE.
	 */
	public ConnectDefeatedException(Exception e, String msg) {
		super(msg);
		this.defException = e;
	}

	public Exception getDefException() {
		return defException;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
