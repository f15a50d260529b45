/*
 * Plain serialisable holder for one question group's id, name, intensity, area, activity flags,
 * score and questions, with no logic of its own.
 */
package com.dsi.q3check;

import java.io.Serializable;

/**
 * A group of questions of an audit. nGroupAreaId is the area (child) the group is audited for on
 * multi-level objects; dbMark is the group's score sent with the audit.
 */
public class QuestionGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	public int nId;
	public String strName = "";
	public float groupIntensity;
	public int nGroupAreaId;
	public int nUniqueID;
	public boolean bIsActive;
	public boolean bIsActiveOld;
	public double dbMark;
	public QuestionInfo[] arQuestion;
}
