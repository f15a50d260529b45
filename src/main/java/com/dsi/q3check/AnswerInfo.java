/*
 * A plain serializable holder of one answer option; it has no logic, and other code fills and
 * reads its fields.
 */
package com.dsi.q3check;

import java.io.Serializable;

/** One labelled answer of a question: its text, its intensity and its colour (RGB, no alpha). */
public class AnswerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String strText = "";
	public float Intensity;
	public int Color;
}
