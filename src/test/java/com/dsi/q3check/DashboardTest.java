/*
 * Robolectric tests of the dashboard for several customers. They log in, open a customer's
 * dashboard and check its cards: the report types held in arReports, in order, and the views
 * inside them. The expected numbers are computed from the stub server's stored audits with
 * stored(), average() and ids(), so a test follows the seed data instead of fixed values. Filters
 * are set through tagged Spinners, and each choice is checked against the parameters of the last
 * request the stub server received. Going back and clicking Dashboard again reloads the dashboard,
 * which is how the tests see changed store data.
 */
package com.dsi.q3check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import stubserver.StubServer;

/** The dashboard of the seed's user "manager", whose customers 10-16 each bring a family of reports. */
public class DashboardTest extends AppTestBase {

	@Test
	public void theDashboardShowsCardsComputedFromTheStoredAudits() throws Exception {
		open("Harbour Facilities");
		// The list is the report types of the cards in display order. A type repeats once for each
		// card it fills.
		assertEquals(Arrays.asList(1000, 1000, 1000, 2000, 6000, 3000, 4000, 51000, 52000, 7000, 8000), cards());
		assertEquals("Number of audits - Office", texts(card(1000, 0)).get(0));
		// With no filter, the x axis runs over the twelve months, so index 3 is April.
		float fJoint = set(chart(1000, 0), "Joint audits").getEntryForIndex(3).getVal();
		assertEquals(stored(a -> office(a) && a.optString("Date").startsWith("2025-04") && a.optInt("AuditType") == 2).size(), fJoint, 0);
		// The button shows the number of failed audits stored for customer 10.
		assertEquals("" + stored(a -> a.optInt("CustomerID") == 10 && a.optBoolean("Failed")).size(), button(3000).getText().toString());
		List<JSONObject> quay = stored(a -> a.optInt("ObjectID") == 101);
		assertTrue(texts(card(6000, 0)).contains(String.format("%.2f", average(quay)) + " %"));

		// a changed audit changes the card
		stored(a -> office(a) && a.optString("Date").startsWith("2025-04") && a.optInt("AuditType") != 2).get(0).put("AuditType", 2);
		activity.onBackPressed();
		// Reopening the dashboard recomputes the cards from the store that stored() changed.
		click("Dashboard");
		assertEquals(fJoint + 1, set(chart(1000, 0), "Joint audits").getEntryForIndex(3).getVal(), 0);
	}

	@Test
	public void aChosenFilterReachesTheReportsAndChangesTheCards() throws Exception {
		open("Harbour Facilities");
		assertEquals(12, chart(1000, 0).getData().getXVals().size());
		select("Month", "April");
		StubServer.Request req = last("/get_report1");
		// The month is sent as its number, and a year that was not chosen is left out of the
		// request.
		assertEquals("4", req.get("Month"));
		assertNull(req.get("Year"));
		assertEquals(Arrays.asList("April"), chart(1000, 0).getData().getXVals());

		select("ObjectType", "Warehouse");
		assertEquals("Warehouse", last("/get_report1").get("ObjectType"));
		// After the type filter, only one type's audit chart is shown; the second 1000 card is the
		// Total chart.
		assertEquals(Arrays.asList(1000, 1000), cards().subList(0, 2));
		assertEquals("Number of audits - Warehouse", texts(card(1000, 0)).get(0));

		select("JointFilter", "Joint audits");
		assertEquals("1", last("/get_report3").get("JointFilter"));
		assertEquals("" + stored(a -> a.optInt("ObjectID") == 103 && a.optString("Date").startsWith("2025-04") && a.optInt("AuditType") == 2
			&& a.optBoolean("Failed")).size(), button(3000).getText().toString());

		// a period of the customer stands for month and year, and is always sent
		activity.onBackPressed();
		activity.onBackPressed();
		click("Depot Logistics");
		click("Dashboard");
		assertEquals("1", last("/get_report2").get("DatePeriodID"));
		// The customer's period replaces the month filter: no Month filter exists, and the
		// period's name is shown.
		assertTrue(activity.objServer.GetFilterByName("Month") == null && shows("Q1 2025"));
	}

	@Test
	public void aReportsOwnFilterRunsTheDashboardWithIt() throws Exception {
		open("Valley Rail");
		// The gauge text is read before filtering, so the last assertion proves the filter changed
		// it.
		String strConcourse = gaugeText(17000);
		select("CustomAveragePerLocationLocationFilter", "Platforms");
		assertEquals("1", last("/get_report_cleaning_level_avarage").get("CustomAveragePerLocationLocationFilter"));
		List<JSONObject> platforms = stored(a -> a.optInt("CustomerID") == 16 && (a.optInt("LocationID") == 1612 || a.optInt("LocationID") == 1622));
		// The gauge shows the average score times 5 over 100, rounded to two decimals. For
		// example, an average of 82.75 gives 413.75, which rounds to 414 and shows as 4.14.
		assertEquals("" + Math.round(average(platforms) * 5) / 100.0, gaugeText(17000));
		assertNotEquals(strConcourse, gaugeText(17000));
	}

	@Test
	public void theConsecutiveFailsRangeStaysChosen() throws Exception {
		open("Depot Logistics");
		select("StartYear", "2025");
		select("StartMonth", "January");
		StubServer.Request req = last("/get_report_amazon_failed_consecutive");
		assertEquals("2025", req.get("StartYear"));
		// The month goes out as its number, January as 1, and the year as chosen.
		assertEquals("1", req.get("StartMonth"));
		// a second open runs the same range and fills the table
		activity.onBackPressed();
		click("Dashboard");
		assertEquals("2025", last("/get_report_amazon_failed_consecutive").get("StartYear"));
		// The table card fills with the failing question's name.
		assertTrue(texts(card(23000, 0)).contains("Floors clean"));
	}

	@Test
	public void aTappedBarListsTheAuditsBehindIt() throws Exception {
		open("Harbour Facilities");
		tap(chart(1000, 0), "Joint audits", 1);
		StubServer.Request req = last("/get_audits_by_bar");
		// Bar index 1 on the month axis is February, sent as Month 2.
		assertEquals("2", req.get("Month"));
		assertEquals("Office", req.get("TypeFilter"));
		assertEquals("1", req.get("JointFilter"));
		// The listed audits must equal the stored ones in the same order, because the lists are
		// compared with equals.
		assertEquals(ids(stored(a -> office(a) && a.optString("Date").startsWith("2025-02") && a.optInt("AuditType") == 2)), listed());

		// the bar of not completed audits lists the locations that lack them
		tap(chart(1000, 1), "Not completed audits", 4);
		// Index 4 is May.
		assertEquals("5", last("/get_not_completed_locations").get("Month"));
		assertTrue(shows("Cold Store: 2"));
		click("OK");

		// performClick returns true only when the button has a click listener.
		assertTrue(button(3000).performClick());
		waitIdle();
		assertEquals(ids(stored(a -> a.optInt("CustomerID") == 10 && a.optBoolean("Failed"))), listed());
	}

	@Test
	public void theManagersDashboardFollowsTheChosenManager() throws Exception {
		open("Metro Managers");
		List<Integer> cards = cards();
		// Only the last seven cards are checked; the earlier ones come from this customer's other
		// report configs.
		assertEquals(Arrays.asList(12000, 13000, 12000, 14000, 14000, 15000, 16000), cards.subList(cards.size() - 7, cards.size()));
		// without a chosen year the report covers the year of the latest audit
		String strYear = stored(a -> true).stream().map(a -> a.optString("Date").substring(0, 4)).max(String::compareTo).get();
		List<JSONObject> inYear = stored(a -> a.optString("Date").startsWith(strYear));
		long nAccounts = inYear.stream().map(a -> a.optInt("CustomerID")).distinct().count();
		// The card line ends with a newline, and contains must match it whole.
		assertTrue(texts(card(12000, 1)).contains(inYear.size() + " audits across " + nAccounts + " accounts\n"));

		select("ManagerLineFilter", "Area");
		assertEquals("Area", last("/get_managers_filter").get("Line"));
		select("ManagerFilter", "Lee Pace");
		// The manager is sent by ID, not by the name shown in the dropdown.
		assertEquals("33", last("/get_mangers_reports").get("ManagerFilter"));
		List<JSONObject> mall = stored(a -> a.optInt("ObjectID") == 143);
		assertTrue(texts(card(12000, 1)).contains(mall.size() + " audits across 1 accounts\n"));
		assertTrue(texts(card(12000, 1)).contains(String.format("%.2f", average(mall)) + "%"));
	}

	@Test
	public void theCustomersTypeAndConfigChooseTheCardsAndTheirOrder() throws Exception {
		logIn("manager", "secret");
		// type 5: a Total chart; odd number of audit charts: the gauges follow the network average
		assertCards("Harbour Facilities", 1000, 1000, 1000, 2000, 6000, 3000, 4000, 51000, 52000, 7000, 8000);
		// Subdash: no failed audits or QHSE team; improvement areas and gauge rows right after the audit charts
		assertCards("Bankside Branches", 1000, 1000, 4000, 6000, 6000, 2000, 52000, 11000, 171000, 172000, 173000, 174000, 174000, 176000,
			175000, 177000);
		assertCards("Westminster Halls", 1000, 2000, 6000, 3000, 4000, 51000, 52000, 181000, 182000, 183000);
		// loyds_subdash_1: the survey counts and the NPS tables only
		assertCards("Crown Bank Surveys", 1000, 191000, 191000);
		// chart_all_audits_top puts the last audit chart first; even number: gauges after the charts, QHSE team at 5
		assertCards("Depot Logistics", 1000, 1000, 6000, 2000, 3000, 51000, 4000, 52000, 19000, 20000, 21000, 22000, 23000);
		// The type's name replaces Office in the chart's title.
		assertEquals("Number of audits - Hub", texts(card(1000, 0)).get(0));
		// type 7 and its survey, question, cleaning level configs
		assertCards("Valley Rail", 1000, 2000, 6000, 3000, 4000, 51000, 52000, 7000, 8001, 11000, 17000, 18000, 18001);
	}

	@Test
	public void aReportAnsweredWithError1ShowsNoData() throws Exception {
		open("Harbour Facilities");
		select("Year", "2024");
		assertEquals("2024", last("/get_report2").get("Year"));
		// An error 1 answer still counts as a good result, and the cards show No Data! instead of
		// failing.
		assertTrue(activity.objServer.isResultOK());
		assertEquals(Arrays.asList("No Data!"), texts(card(2000, 0)));
		assertEquals(Arrays.asList("No Data!"), texts(card(52000, 0)));
		assertEquals(Arrays.asList("Areas for improvement", "No Data!"), texts(card(4000, 0)));
		// The failed-audits button shows 0 when there is no data.
		assertEquals("0", button(3000).getText().toString());
	}

	@Test
	public void totalsGaugesCustomTypesAndSeriesTitlesComeOutRight() throws Exception {
		open("Harbour Facilities");
		// the Total chart sums the rework audits of the first type although the last type has none
		BarChart office = chart(1000, 0), warehouse = chart(1000, 1), total = chart(1000, 2);
		// The twelve months are compared one by one, with no tolerance, since all are counts.
		for (int i = 0; i < 12; i++) {
			assertEquals(set(office, "ReWork Audits").getEntryForIndex(i).getVal(), set(total, "ReWork Audits").getEntryForIndex(i).getVal(), 0);
			assertEquals(set(office, "Joint audits").getEntryForIndex(i).getVal() + set(warehouse, "Joint audits").getEntryForIndex(i).getVal(),
				set(total, "Joint audits").getEntryForIndex(i).getVal(), 0);
		}
		// three gauges make one card, no empty one after it
		assertEquals(1, cards().stream().filter(n -> n == 6000).count());
		assertNotEquals(set(office, "Night audit").getColor(), set(office, "Deep clean").getColor());
		for (int n = 1; n <= 12; n++)
			assertEquals(n, Graphs.GetNumberByMonth(Globals.GetMonthByNumber(n)));

		activity.onBackPressed();
		activity.onBackPressed();
		click("Bankside Branches");
		click("Dashboard");
		BarChart averages = chart(172000, 0);
		double[] arManagement = activity.objServer.objSantanderV3TableData.arManagement;
		for (int i = 0; i < arManagement.length; i++)
			assertEquals(arManagement[i], set(averages, "Management Average").getEntryForIndex(i).getVal(), 0.01);
		assertEquals(activity.objServer.objSantanderV3TableData.arExternal[0], set(averages, "External Average").getEntryForIndex(0).getVal(), 0.01);

		// a horizontal chart of more series than it has colours
		UniversalBarChartData many = new UniversalBarChartData(183000);
		many.arXLabels.add("Quay");
		for (int i = 0; i < 13; i++) {
			many.seriesTitle.add("Site " + i);
			many.arYValues.add(new double[] { i });
		}
		// All 13 series become data sets, although the chart has fewer colours than that.
		assertEquals(13, ((BarChart) Graphs.getHorisontalBarCharView(activity, many)).getData().getDataSets().size());
	}

	@Test
	public void theSurveyAveragesKeepTheirFractionsAndShowWithoutTheCounts() throws Exception {
		open("Harbour Facilities");
		// January's answers, 6 and 3
		assertEquals(4.5, set(chart(8000, 0), activity.getString(R.string.Avarage)).getEntryForIndex(0).getVal(), 0);
		// Only the next /get_report7 request is answered with no data; later ones use the store
		// again.
		server.AnswerRawOnce("/get_report7", "{\"Status\":{\"Error\":1,\"ErrorString\":\"No data.\"},\"Data\":null}");
		activity.onBackPressed();
		click("Dashboard");
		assertEquals(MainActivity.Pages.PAGE_DASHBOARD, activity.CurrPage);
		List<Integer> cards = cards();
		// The card from the empty report is absent, and the dashboard still ends with the survey
		// averages card.
		assertEquals(Arrays.asList(52000, 8000), cards.subList(cards.size() - 2, cards.size()));
		// the averages of all surveys: January's 9, 3, 8 and 9
		activity.onBackPressed();
		activity.onBackPressed();
		click("Valley Rail");
		click("Dashboard");
		assertEquals(7.25, set(chart(18001, 0), "Average").getEntryForIndex(0).getVal(), 0);
	}

	@Test
	public void theDatePeriodEndingTodayIsChosen() throws Exception {
		String strToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		server.Table("date_periods").put(new JSONObject().put("ID", 3).put("CustomerID", 15).put("Name", "To today").put("BeginDate", "2025-07-01").put("EndDate", strToday));
		open("Depot Logistics");
		// Period 3 ends today, so it is chosen over the customer's other periods.
		assertEquals("3", last("/get_report2").get("DatePeriodID"));
	}

	// helpers

	private void open(String strCustomer) throws Exception {
		// The dashboard of the chosen customer is left open for the test.
		logIn("manager", "secret");
		click(strCustomer);
		click("Dashboard");
	}

	private void assertCards(String strCustomer, Integer... types) throws Exception {
		click(strCustomer);
		click("Dashboard");
		// The customer's name is the message of a failure. The two back presses return to the
		// customer list that the next call clicks in.
		assertEquals(strCustomer, Arrays.asList(types), cards());
		activity.onBackPressed();
		activity.onBackPressed();
	}

	private List<Integer> cards() {
		// Returns a new list, so the caller may change it freely.
		List<Integer> ar = new ArrayList<>();
		for (CReport r : activity.objServer.arReports)
			ar.add(r.nReportType);
		return ar;
	}

	/** The nth card of a report type. */
	private View card(int nType, int nth) {
		// nth counts down at each card of the type, so 0 returns the first such card. No match
		// throws instead of returning null.
		for (CReport r : activity.objServer.arReports)
			if (r.nReportType == nType && nth-- == 0)
				return r.view;
		throw new AssertionError("no card " + nType);
	}

	private <T extends View> T find(View v, Class<T> c) {
		// The search is depth-first, in child order, and returns the first match, the view itself
		// included. It returns null if nothing matches.
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null)
				return t;
		}
		return null;
	}

	private List<String> texts(View v) {
		// Texts are collected in pre-order, parent before children, so get(0) is a card's title.
		List<String> ar = new ArrayList<>();
		if (v instanceof TextView)
			ar.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			ar.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return ar;
	}

	private BarChart chart(int nType, int nth) {
		// The card's first chart. A card with several charts exposes only the first.
		return find(card(nType, nth), BarChart.class);
	}

	private Button button(int nType) {
		// The card's first Button, searched depth-first.
		return find(card(nType, 0), Button.class);
	}

	private String gaugeText(int nType) {
		// The last text of the card is its gauge's value. The card must hold at least one text, or
		// get throws.
		List<String> ar = texts(card(nType, 0));
		return ar.get(ar.size() - 1);
	}

	private BarDataSet set(BarChart chart, String strLabel) {
		// The series is looked up by its exact label. No match fails the test instead of returning
		// null.
		for (IBarDataSet s : chart.getData().getDataSets())
			if (((BarDataSet) s).getLabel().equals(strLabel))
				return (BarDataSet) s;
		throw new AssertionError("no series " + strLabel);
	}

	/** Taps the bar of series strLabel at x index nIndex, as the chart reports a tap to its listener. */
	private void tap(BarChart chart, String strLabel, int nIndex) throws Exception {
		// This is the field named listener declared by BarChart. It is read by reflection to call
		// the chart's selection listener the way a tap would, with an empty Highlight.
		Field f = BarChart.class.getDeclaredField("listener");
		f.setAccessible(true);
		BarDataSet s = set(chart, strLabel);
		((OnChartValueSelectedListener) f.get(chart)).onValueSelected(s.getEntryForIndex(nIndex), chart.getData().getDataSets().indexOf(s), new Highlight());
		waitIdle();
	}

	/** Chooses the entry strValue of the dropdown of filter strFilter. */
	private void select(String strFilter, String strValue) throws Exception {
		// Every spinner with the matching tag is searched, but only the first one is used. If no
		// option matches, the selection stays where it was and nothing fails. waitIdle waits for
		// the requests the choice sends.
		for (View v : views())
			if (v instanceof Spinner && strFilter.equals(v.getTag())) {
				Spinner sp = (Spinner) v;
				for (int i = 0; i < sp.getCount(); i++)
					if (strValue.equals(sp.getItemAtPosition(i)))
						sp.setSelection(i);
				waitIdle();
				return;
			}
		throw new AssertionError("no filter " + strFilter);
	}

	private List<JSONObject> stored(Predicate<JSONObject> p) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		// The store's own objects are returned, not copies, so a put on one changes what the
		// server serves.
		JSONArray audits = server.store.getJSONArray("audits");
		for (int i = 0; i < audits.length(); i++)
			if (p.test(audits.getJSONObject(i)))
				ar.add(audits.getJSONObject(i));
		return ar;
	}

	private static boolean office(JSONObject a) {
		// The office type's objects are 101 and 102.
		return a.optInt("ObjectID") == 101 || a.optInt("ObjectID") == 102;
	}

	private static double average(List<JSONObject> audits) {
		double d = 0;
		for (JSONObject a : audits)
			d += a.optDouble("Score");
		// The mean score is rounded to two decimals. For example, scores 80 and 85.5 give 165.5 /
		// 2 = 82.75, then 8275, then 82.75. An empty list gives NaN, which Math.round turns into
		// 0.
		return Math.round(100 * d / audits.size()) / 100.0;
	}

	private static List<Integer> ids(List<JSONObject> audits) {
		// The IDs are kept in store order, for comparison with listed().
		List<Integer> ar = new ArrayList<>();
		for (JSONObject a : audits)
			ar.add(a.optInt("ID"));
		return ar;
	}

	private List<Integer> listed() {
		List<Integer> ar = new ArrayList<>();
		// The audits the app listed, in its own order.
		for (AuditInfo a : activity.objServer.arAudits)
			ar.add(a.nId);
		return ar;
	}
}
