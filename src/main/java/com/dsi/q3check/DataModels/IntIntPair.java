/*
 * Serves as a required-photo rule: MainActivity.OnSendAudit asks for a photo when
 * Integer.signum(answer - nValue) equals nValueOption.
 */
package com.dsi.q3check.DataModels;

import java.io.Serializable;

/** An answer value and how an answer compares to it: 0 equal, -1 below, 1 above. */
public class IntIntPair implements Serializable {

	private static final long serialVersionUID = 1L;

	public int nValue;
	public int nValueOption;
}
