/*
 * A plain holder of one chat message; unlike most models here it is not Serializable.
 */
package com.dsi.q3check.DataModels;

/** One chat message: its sender's user id and name, the text and when it was sent. */
public class ChatMessage {

	public int nUserID;
	public String strSender = "";
	public String strText = "";
	public String strDateTime = "";
}
