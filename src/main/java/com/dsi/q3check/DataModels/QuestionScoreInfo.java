/*
 * A custom score over a set of question ids. MainActivity.UpdateMark sums the answered and highest
 * intensities of the listed questions and stores the percentage in dbScore.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;
import java.util.ArrayList;

/** A named score over a set of questions (audit config custom_question_scores) and its value. */
public class QuestionScoreInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String strName = "";
	public ArrayList<Object> arQuestions = new ArrayList<Object>();
	public double dbScore;
}
