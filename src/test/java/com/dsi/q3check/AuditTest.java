package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuditTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		long t=System.currentTimeMillis();
		logIn("auditor", "secret");
		System.out.println("T login " + (System.currentTimeMillis()-t));
		click("Northfield Offices");
		System.out.println("T objects " + (System.currentTimeMillis()-t));
		System.out.println("TEXTS1 " + texts());
		clickItem("Head Office");
		System.out.println("TEXTS2 " + texts());
		System.out.println("T obj " + (System.currentTimeMillis()-t));
		click("New audit");
		System.out.println("T new " + (System.currentTimeMillis()-t));
		System.out.println("TEXTS3 " + texts());
		activity.onBackPressed();
		click("Audits");
		System.out.println("T audits " + (System.currentTimeMillis()-t));
		System.out.println("TEXTS4 " + texts());
		clickItem(texts().get(2));
		System.out.println("T audit " + (System.currentTimeMillis()-t));
		System.out.println("TEXTS5 " + texts());
	}

	void clickItem(String strText) throws InterruptedException {
		android.view.View v = find(strText);
		android.view.View row = v;
		while (!(row.getParent() instanceof android.widget.ExpandableListView))
			row = (android.view.View) row.getParent();
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) row.getParent();
		int nPos = list.getPositionForView(row);
		assertTrue(list.performItemClick(row, nPos, list.getItemIdAtPosition(nPos)));
		waitIdle();
	}
}
