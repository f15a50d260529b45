/*
 * Stand-in for the server's dashboard requests: the reports, the dashboard's filter lists, the audits behind a
 * chart bar, the failed audits, the not completed locations and the managers' report, on the store of StubServer.
 * Every figure is worked out from the stored audits (table "audits"), survey results, objects and question
 * catalogue of the customer, narrowed by the posted filters.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.Collections;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class ReportEndpoints {

	static final String[] BANDS = { "Promoters", "Passives", "Detractors" };

	static void register(final StubServer s) {
		s.On("/get_report1", req -> Report1(s, req));
		s.On("/get_report2", req -> Report2(s, req));
		s.On("/get_report3", req -> {
			int n = 0;
			for (JSONObject a : Audits(s, req))
				if (a.optBoolean("Failed"))
					n++;
			return new JSONObject().put("Value", n);
		});
		s.On("/get_report4", req -> Report4(s, req));
		s.On("/get_report5", req -> Report5(s, req));
		s.On("/get_report5_by_month", req -> {
			JSONObject c = Customer(s, req);
			JSONObject d = new JSONObject();
			for (int m = 1; m <= 12; m++)
				d.put("" + m, (int) Math.round(Scale(c, Average(InMonth(Audits(s, req), Year(s, req), m), "Score"))));
			return d;
		});
		s.On("/get_report6", req -> Report6(s, req));
		s.On("/get_report7", req -> new JSONArray().put(SurveysByMonth(s, req, false)));
		s.On("/get_report8", req -> new JSONArray().put(SurveysByMonth(s, req, true)));
		s.On("/get_survey_report_by_type", req -> {
			JSONArray ar = new JSONArray();
			for (int b = 0; b < BANDS.length; b++) {
				JSONArray values = new JSONArray();
				for (int m = 1; m <= 12; m++) {
					int n = 0;
					for (JSONObject r : InMonth(SurveyResults(s, req), Year(s, req), m))
						if (Band(r.getInt("Score")) == b)
							n++;
					values.put(n);
				}
				ar.put(new JSONObject().put("Name", BANDS[b]).put("Values", values));
			}
			return ar;
		});
		s.On("/get_subdash_quesions_results", req -> QuestionResults(s, req));
		s.On("/get_survey_results", req -> {
			return new JSONObject().put("Count", SurveysByMonth(s, req, false)).put("Avg", SurveysByMonth(s, req, true));
		});
		s.On("/get_report_cleaning_level_avarage", req -> CleaningLevel(s, req));
		s.On("/get_report_number_of_audits", req -> Zones(s, req, false));
		s.On("/get_report_average_score_for_objects", req -> Zones(s, req, true));
		s.On("/get_report_amazon_per_week", req -> PerWeek(s, req));
		s.On("/get_report_amazon_failed_questions", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject a : Audits(s, req))
				for (JSONObject ans : FailedAnswers(s, a))
					ar.put(new JSONObject().put("ID", a.getInt("ID")).put("Date", a.getString("Date").substring(0, 10))
						.put("Name", Obj(s, a).getString("Name")).put("Question", QuestionText(s, ans)).put("Comment", ans.optString("Comment")));
			return ar;
		});
		s.On("/get_report_amazon_failed_consecutive", req -> ConsecutiveFails(s, req));
		s.On("/get_loyds_v2_reports", req -> Nps(s, req));
		s.On("/get_parliament_v2_reports", req -> Comments(s, req));
		s.On("/get_santander_v3_reports", req -> Regions(s, req));
		s.On("/get_audits_by_bar", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject a : Audits(s, req))
				ar.put(a);
			return ar;
		});
		s.On("/get_audits_failed", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject a : Audits(s, req))
				if (a.optBoolean("Failed"))
					ar.put(a);
			return ar;
		});
		s.On("/get_not_completed_locations", req -> {
			JSONArray ar = new JSONArray();
			List<JSONObject> audits = InPeriod(s, req);
			for (JSONObject o : Objects(s, req)) {
				int nMissing = 0;
				for (int[] ym : Months(Period(s, req)))
					nMissing += Missing(o, InMonth(audits, ym[0], ym[1]), ym);
				if (nMissing > 0)
					ar.put(new JSONObject().put("Name", o.getString("Name")).put("Value", "" + nMissing));
			}
			return ar;
		});
		s.On("/get_mangers_reports", req -> Managers(s, req));

		// the dashboard's filter lists
		s.On("/get_roms_filter", req -> {
			JSONArray ar = new JSONArray();
			List<Integer> ids = new ArrayList<>();
			for (JSONObject o : s.Where("objects", "CustomerID", req.getInt("CustomerID")))
				if (o.has("RomID") && !ids.contains(o.getInt("RomID"))) {
					ids.add(o.getInt("RomID"));
					JSONObject u = s.Find("users", "ID", o.getInt("RomID"));
					ar.put(new JSONObject().put("UserID", "" + u.getInt("ID")).put("User", u.optString("Name", u.getString("Username"))));
				}
			return ar;
		});
		s.On("/get_customer_regions", req -> {
			JSONArray ar = new JSONArray();
			for (String strRegion : Distinct(s.Where("objects", "CustomerID", req.getInt("CustomerID")), "Region"))
				ar.put(strRegion);
			return ar;
		});
		s.On("/get_customer_surveys", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject sv : s.Where("surveys", "CustomerID", req.getInt("CustomerID")))
				ar.put(new JSONObject().put("ID", "" + sv.getInt("ID")).put("Name", sv.getString("Name")));
			return ar;
		});
		s.On("/get_managers_filter", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject u : s.Where("users", "Line", req.get("Line", "")))
				if (Contains(u.getJSONArray("Customers"), req.getInt("CustomerID")))
					ar.put(new JSONObject().put("UserID", "" + u.getInt("ID")).put("user", u.optString("Name")));
			return ar;
		});
		s.On("/get_manager_locations_filter", req -> {
			JSONArray ar = new JSONArray();
			JSONObject u = s.Find("users", "ID", req.getInt("UserID"));
			for (JSONObject o : s.Where("objects", "CustomerID", req.getInt("CustomerID")))
				if (Contains(u.getJSONArray("Locations"), o.getInt("ID")))
					ar.put(new JSONObject().put("ID", "" + o.getInt("ID")).put("Value", o.getString("Name")));
			return ar;
		});
		s.On("/get_roms_locations_filter", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject o : s.Where("objects", "CustomerID", req.getInt("CustomerID")))
				if (o.optInt("RomID", -1) == req.getInt("RomID"))
					ar.put(new JSONObject().put("ID", "" + o.getInt("ID")).put("Value", o.getString("Name")));
			return ar;
		});
		s.On("/get_object_questions", req -> {
			JSONArray ar = new JSONArray();
			JSONObject o = s.Find("objects", "ID", req.getInt("ObjectID"));
			for (JSONObject g : s.Where("groups", "CustomerID", o.getInt("CustomerID")))
				for (JSONObject q : s.Where("questions", "QuestionGroupID", g.getInt("ID")))
					ar.put(new JSONObject().put("ID", "" + q.getInt("ID")).put("Text", q.getString("Text")).put("QuestionGroupID", "" + g.getInt("ID")));
			return ar;
		});
		s.On("/get_date_periods", req -> {
			JSONArray ar = new JSONArray();
			for (JSONObject p : s.Where("date_periods", "CustomerID", req.getInt("CustomerID")))
				ar.put(new JSONObject().put("ID", p.getInt("ID")).put("Name", p.getString("Name"))
					.put("BeginDate", p.getString("BeginDate")).put("EndDate", p.getString("EndDate")));
			return ar;
		});
	}

	// the reports

	/** Audit counts per month of each object type: by audit type, failed, not completed, rework, KPI, custom types. */
	static Object Report1(StubServer s, StubServer.Request req) throws Exception {
		JSONObject c = Customer(s, req);
		Map<String, List<JSONObject>> types = new LinkedHashMap<>();
		for (JSONObject o : Objects(s, req)) {
			if (!types.containsKey(TypeName(o)))
				types.put(TypeName(o), new ArrayList<JSONObject>());
			types.get(TypeName(o)).add(o);
		}
		if (types.isEmpty())
			throw new StubServer.ApiError(1, "No data.");
		List<Integer> custom = new ArrayList<>();
		Object oTypes = Config(c, "custom_performed_by_multi");
		for (int i = 0; oTypes instanceof JSONArray && i < ((JSONArray) oTypes).length(); i++)
			if (((JSONArray) oTypes).getJSONObject(i).getInt("Value") > 2)
				custom.add(((JSONArray) oTypes).getJSONObject(i).getInt("Value"));
		List<JSONObject> audits = Audits(s, req), all = InPeriod(s, req);
		JSONArray ar = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> t : types.entrySet()) {
			List<JSONObject> ofType = new ArrayList<>();
			boolean bPlanned = false;
			for (JSONObject o : t.getValue()) {
				ofType.addAll(OfObject(audits, o.getInt("ID")));
				bPlanned |= o.has("AuditsPerMonth");
			}
			boolean bReWork = Any(ofType, "ReWork"), bKPI = Any(ofType, "KPI");
			JSONArray months = new JSONArray();
			for (int[] ym : Months(Period(s, req))) {
				List<JSONObject> inMonth = InMonth(ofType, ym[0], ym[1]);
				JSONObject m = new JSONObject().put("Month", ym[1]);
				m.put("SelfCount", Count(inMonth, 0)).put("JointCount", Count(inMonth, 1)).put("ClientCount", Count(inMonth, 2));
				m.put("FailedCount", Count(inMonth, 4));
				if (bReWork)
					m.put("ReWorkCount", Count(inMonth, 8));
				if (bKPI)
					m.put("KPICount", Count(inMonth, 7));
				for (int nCustom : custom)
					m.put("" + nCustom, Count(inMonth, nCustom));
				if (bPlanned) {
					int nMissing = 0;
					for (JSONObject o : t.getValue())
						nMissing += Missing(o, InMonth(all, ym[0], ym[1]), ym);
					m.put("NotCompletedAudits", nMissing);
				}
				months.put(m);
			}
			ar.put(new JSONObject().put("Type", t.getKey()).put("ID", t.getValue().get(0).getInt("ID")).put("ObjectData", months));
		}
		return ar;
	}

	/** The average score per month of each object type, with the customer's target. */
	static Object Report2(StubServer s, StubServer.Request req) throws Exception {
		JSONObject c = Customer(s, req);
		List<JSONObject> audits = Audits(s, req);
		if (audits.isEmpty())
			throw new StubServer.ApiError(1, "No data.");
		Map<String, List<JSONObject>> types = ByType(s, audits);
		JSONArray ar = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> t : types.entrySet()) {
			JSONArray months = new JSONArray();
			for (int[] ym : Months(Period(s, req)))
				months.put(new JSONObject().put("Month", ym[1]).put("Value", Scale(c, Average(InMonth(t.getValue(), ym[0], ym[1]), "Score")))
					.put("Target", Scale(c, c.optDouble("KPITarget", 0))));
			ar.put(new JSONObject().put("Type", t.getKey()).put("ObjectData", months));
		}
		return ar;
	}

	/** The questions that lost most points, with their share of all lost answers. */
	static Object Report4(StubServer s, StubServer.Request req) throws Exception {
		Map<String, Integer> counts = new LinkedHashMap<>();
		int nTotal = 0;
		for (JSONObject a : Audits(s, req))
			for (JSONObject ans : FailedAnswers(s, a)) {
				counts.merge(QuestionText(s, ans), 1, Integer::sum);
				nTotal++;
			}
		if (nTotal == 0)
			throw new StubServer.ApiError(1, "No data.");
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
		sorted.sort((x, y) -> y.getValue() - x.getValue());
		JSONArray ar = new JSONArray();
		for (int i = 0; i < sorted.size() && i < 5; i++)
			ar.put(new JSONObject().put("Question", sorted.get(i).getKey()).put("Percent", 100.0 * sorted.get(i).getValue() / nTotal));
		return ar;
	}

	/** The average score per month of the year by audit type (self, joint, client), then of all audits. */
	static Object Report5(StubServer s, StubServer.Request req) throws Exception {
		JSONObject c = Customer(s, req);
		List<JSONObject> audits = Audits(s, req);
		if (audits.isEmpty())
			throw new StubServer.ApiError(1, "No data.");
		String[] names = { "Self audits", "Joint audits", "Client audits", "Score" };
		JSONArray ar = new JSONArray();
		for (int t = 0; t < names.length; t++) {
			JSONObject values = new JSONObject();
			for (int m = 1; m <= 12; m++) {
				List<JSONObject> inMonth = new ArrayList<>();
				for (JSONObject a : InMonth(audits, Year(s, req), m))
					if (t == 3 || TypeMatches(a, t))
						inMonth.add(a);
				values.put("" + m, (int) Math.round(Scale(c, Average(inMonth, "Score"))));
			}
			ar.put(new JSONObject().put("Name", names[t]).put("AttributeValues", values));
		}
		return new JSONObject().put("Attributes", ar);
	}

	/** The average score of each audited object, with the customer's score limits. */
	static Object Report6(StubServer s, StubServer.Request req) throws Exception {
		JSONObject c = Customer(s, req);
		List<JSONObject> audits = Audits(s, req);
		JSONArray ar = new JSONArray();
		for (JSONObject o : Objects(s, req)) {
			List<JSONObject> of = OfObject(audits, o.getInt("ID"));
			if (of.isEmpty())
				continue;
			JSONObject r = new JSONObject().put("Type", o.getString("Name")).put("Value", Scale(c, Average(of, "Score")));
			if (c.has("YellowOver"))
				r.put("YellowOver", c.getInt("YellowOver"));
			if (c.has("RedOver"))
				r.put("RedOver", c.getInt("RedOver"));
			ar.put(r);
		}
		if (ar.length() == 0)
			throw new StubServer.ApiError(1, "No data.");
		return ar;
	}

	/** One question's score (% of its maximum) in each audit of the chosen months that answered it. */
	static Object QuestionResults(StubServer s, StubServer.Request req) throws Exception {
		int nQuestion = req.getInt("QuestionID", -1), nFrom = req.getInt("FromMonth", 1), nTo = req.getInt("ToMonth", 12);
		JSONArray ar = new JSONArray();
		for (JSONObject a : Audits(s, req)) {
			int nMonth = Integer.parseInt(a.getString("Date").substring(5, 7));
			if (nMonth < nFrom || nMonth > nTo)
				continue;
			for (JSONObject ans : Answers(a))
				if (ans.getInt("QuestionID") == nQuestion)
					ar.put(new JSONObject().put("Date", a.getString("Date").substring(0, 10))
						.put("Value", "" + Math.round(100 * ans.getDouble("Intensity") / MaxIntensity(s, ans))));
		}
		JSONObject d = new JSONObject();
		if (ar.length() > 0)
			d.put("Results", ar);
		return d;
	}

	/** The average score of the audits of the locations named as the chosen option of the customer's config. */
	static Object CleaningLevel(StubServer s, StubServer.Request req) throws Exception {
		JSONObject c = Customer(s, req);
		JSONArray options = ((JSONObject) Config(c, "custom-average-per-location-location-dash")).getJSONArray("Options");
		String strLabel = options.getJSONObject(req.getInt("CustomAveragePerLocationLocationFilter", 0)).getString("Label");
		List<JSONObject> of = new ArrayList<>();
		for (JSONObject a : Audits(s, req)) {
			JSONArray locations = Obj(s, a).optJSONArray("Locations");
			for (int i = 0; locations != null && i < locations.length(); i++)
				if (locations.getJSONObject(i).getInt("ID") == a.optInt("LocationID", -1) && locations.getJSONObject(i).getString("Name").equals(strLabel))
					of.add(a);
		}
		return new StubServer.Reply(Scale(c, Average(of, "Score")));
	}

	/** Per zone (the objects' region): the number of audits or their average score. */
	static Object Zones(StubServer s, StubServer.Request req, boolean bScore) throws Exception {
		Map<String, List<JSONObject>> zones = new LinkedHashMap<>();
		for (JSONObject a : Audits(s, req))
			zones.computeIfAbsent(Obj(s, a).optString("Region"), k -> new ArrayList<JSONObject>()).add(a);
		JSONArray ar = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> z : zones.entrySet()) {
			JSONObject r = new JSONObject().put("Name", z.getKey());
			if (bScore)
				r.put("score", (int) Math.round(Average(z.getValue(), "Score")));
			else
				r.put("count", z.getValue().size());
			ar.put(r);
		}
		return ar;
	}

	/** Each object's average score, overall and in each week (ISO week number) that has audits. */
	static Object PerWeek(StubServer s, StubServer.Request req) throws Exception {
		List<JSONObject> audits = Audits(s, req);
		TreeMap<Integer, Boolean> weeks = new TreeMap<>();
		for (JSONObject a : audits)
			weeks.put(Week(a), true);
		JSONArray columns = new JSONArray().put("Average");
		for (int w : weeks.keySet())
			columns.put("Week " + w);
		JSONArray rows = new JSONArray();
		for (JSONObject o : Objects(s, req)) {
			List<JSONObject> of = OfObject(audits, o.getInt("ID"));
			if (of.isEmpty())
				continue;
			JSONArray values = new JSONArray().put(String.format("%.0f", Average(of, "Score")));
			for (int w : weeks.keySet()) {
				List<JSONObject> inWeek = new ArrayList<>();
				for (JSONObject a : of)
					if (Week(a) == w)
						inWeek.add(a);
				values.put(inWeek.isEmpty() ? "" : String.format("%.0f", Average(inWeek, "Score")));
			}
			rows.put(new JSONObject().put("Name", o.getString("Name")).put("Values", values));
		}
		return new JSONObject().put("Columns", columns).put("Rows", rows);
	}

	/** Per object and question: the longest run (2 or more) of audits in a row failing that question, in the chosen months. */
	static Object ConsecutiveFails(StubServer s, StubServer.Request req) throws Exception {
		String strFrom = String.format("%04d-%02d", req.getInt("StartYear", 2014), req.getInt("StartMonth", 1));
		String strTo = String.format("%04d-%02d", req.getInt("EndYear", 9999), req.getInt("EndMonth", 12));
		JSONArray ar = new JSONArray();
		for (JSONObject o : Objects(s, req)) {
			Map<Integer, int[]> runs = new LinkedHashMap<>();// question: {run, longest}
			for (JSONObject a : Sorted(OfObject(InRange(s, req, strFrom, strTo), o.getInt("ID")))) {
				List<Integer> failed = new ArrayList<>();
				for (JSONObject ans : FailedAnswers(s, a))
					failed.add(ans.getInt("QuestionID"));
				for (JSONObject ans : Answers(a)) {
					int[] r = runs.computeIfAbsent(ans.getInt("QuestionID"), k -> new int[2]);
					r[0] = failed.contains(ans.getInt("QuestionID")) ? r[0] + 1 : 0;
					r[1] = Math.max(r[0], r[1]);
				}
			}
			for (Map.Entry<Integer, int[]> r : runs.entrySet())
				if (r.getValue()[1] >= 2)
					ar.put(new JSONObject().put("Name", o.optString("City")).put("Text", s.Find("questions", "ID", r.getKey()).getString("Text"))
						.put("Count", r.getValue()[1]));
		}
		return ar;
	}

	/** Per survey of the customer: how many gave each score 0-10, the shares, the bands' shares and the net promoter score. */
	static Object Nps(StubServer s, StubServer.Request req) throws Exception {
		JSONArray ar = new JSONArray();
		for (JSONObject sv : s.Where("surveys", "CustomerID", req.getInt("CustomerID"))) {
			int[] scores = new int[11], bands = new int[3];
			int nTotal = 0;
			for (JSONObject r : SurveyResults(s, req))
				if (r.getInt("SurveyID") == sv.getInt("ID")) {
					scores[r.getInt("Score")]++;
					bands[Band(r.getInt("Score"))]++;
					nTotal++;
				}
			JSONArray rows = new JSONArray();
			for (int i = 0; i <= 10; i++)
				rows.put(new JSONObject().put("Score", i).put("Frequency", scores[i]).put("%", Percent(scores[i], nTotal))
					.put("% Band", Percent(bands[Band(i)], nTotal)));
			rows.put(new JSONObject().put("Frequency", nTotal).put("%", Percent(nTotal, nTotal)).put("% Band", Percent(nTotal, nTotal))
				.put("NPS", Percent(bands[0], nTotal) - Percent(bands[2], nTotal)));
			ar.put(new JSONObject().put("Name", sv.getString("Name")).put("Data", rows));
		}
		return ar;
	}

	/** The non-conformances (answers that lost points) with their counts per site, and the average score per site. */
	static Object Comments(StubServer s, StubServer.Request req) throws Exception {
		List<JSONObject> audits = Audits(s, req);
		JSONArray rows = new JSONArray(), labels = new JSONArray(), counts = new JSONArray(), scores = new JSONArray();
		for (JSONObject a : audits)
			for (JSONObject ans : FailedAnswers(s, a))
				rows.put(new JSONObject().put("AuditNumber", "" + a.getInt("ID")).put("AuditDate", a.getString("Date").substring(0, 10))
					.put("Site", Obj(s, a).getString("Name")).put("Question", QuestionText(s, ans)).put("Comment", ans.optString("Comment")));
		for (JSONObject o : Objects(s, req)) {
			List<JSONObject> of = OfObject(audits, o.getInt("ID"));
			int n = 0;
			for (JSONObject a : of)
				n += FailedAnswers(s, a).size();
			labels.put(o.getString("Name"));
			counts.put(n);
			scores.put(Average(of, "Score"));
		}
		return new JSONObject().put("NonConformances", rows)
			.put("NonConformancesChart", Chart("Non-conformances per site", labels, "Non-conformances", counts))
			.put("AverageScoresChart", Chart("Average score per site", labels, "Average score %", scores));
	}

	/** Per region: the average scores (all, and by management/internal/external audits), failed and consecutively failing sites, joint audit completion, and per question group its questions' scores. */
	static Object Regions(StubServer s, StubServer.Request req) throws Exception {
		List<JSONObject> audits = Audits(s, req);
		Map<String, List<JSONObject>> regions = new LinkedHashMap<>();
		for (JSONObject o : Objects(s, req))
			regions.computeIfAbsent(o.optString("Region"), k -> new ArrayList<JSONObject>()).add(o);
		// the months of joint audit completion: those of report 175000's own filters once it has them
		List<int[]> months = Months(Period(s, req));
		if (req.get("StartYear") != null)
			months = Months(new String[] { String.format("%04d-%02d-01", req.getInt("StartYear"), req.getInt("StartMonth")),
				String.format("%04d-%02d-31", req.getInt("EndYear"), req.getInt("EndMonth")) });
		JSONArray table = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> r : regions.entrySet()) {
			List<JSONObject> of = new ArrayList<>();
			int[] failed = new int[3];
			int nConsecutive = 0;
			String[] kinds = { "Weekly", "4/8 Weekly", "Signage" };
			for (JSONObject o : r.getValue()) {
				List<JSONObject> ofObject = Sorted(OfObject(audits, o.getInt("ID")));
				of.addAll(ofObject);
				for (int k = 0; k < kinds.length; k++)
					if (kinds[k].equals(o.optString("CleanFrequency")) && Count(ofObject, 4) > 0)
						failed[k]++;
				int n = ofObject.size();
				if (n >= 2 && ofObject.get(n - 1).optBoolean("Failed") && ofObject.get(n - 2).optBoolean("Failed"))
					nConsecutive++;
			}
			JSONArray completion = new JSONArray();
			for (int[] ym : months) {
				int nDone = 0;
				for (JSONObject o : r.getValue())
					if (Count(InMonth(OfObject(Stored(s, req), o.getInt("ID")), ym[0], ym[1]), 1) > 0)
						nDone++;
				completion.put(new JSONObject().put("Month", ym[1]).put("Value", Percent(nDone, r.getValue().size())));
			}
			table.put(new JSONObject().put("Name", r.getKey()).put("AuditScore", Average(of, "Score"))
				.put("Management", Average(OfType(of, 0), "Score")).put("Internal", Average(OfType(of, 1), "Score"))
				.put("External", Average(OfType(of, 2), "Score")).put("FailedSitesWeekly", failed[0]).put("FailedSitesWeekly48", failed[1])
				.put("FailedSitesWeeklySignage", failed[2]).put("ConsecutiveFails", nConsecutive).put("JointAuditCompletion", completion));
		}
		JSONArray individual = new JSONArray();
		for (JSONObject g : s.Where("groups", "CustomerID", req.getInt("CustomerID"))) {
			JSONArray data = new JSONArray();
			for (JSONObject q : s.Where("questions", "QuestionGroupID", g.getInt("ID"))) {
				JSONArray values = new JSONArray();
				for (List<JSONObject> objs : regions.values()) {
					double dSum = 0;
					int n = 0;
					for (JSONObject o : objs)
						for (JSONObject a : OfObject(audits, o.getInt("ID")))
							for (JSONObject ans : Answers(a))
								if (ans.getInt("QuestionID") == q.getInt("ID")) {
									dSum += 100 * ans.getDouble("Intensity") / MaxIntensity(s, ans);
									n++;
								}
					values.put(n == 0 ? 0 : dSum / n);
				}
				data.put(new JSONObject().put("Name", q.getString("Text")).put("Values", values));
			}
			individual.put(new JSONObject().put("Data", data));
		}
		return new JSONObject().put("AvarageTable", table).put("RegionalIndividual", individual);
	}

	/** Across the accounts (customers; one when the Customer filter is posted): traffic lights, totals, accounts by score, main issues, monthly performance. */
	static Object Managers(StubServer s, StubServer.Request req) throws Exception {
		List<JSONObject> audits = Audits(s, req);
		if (audits.isEmpty())
			throw new StubServer.ApiError(1, "No data.");
		Map<Integer, List<JSONObject>> accounts = new LinkedHashMap<>();
		for (JSONObject a : audits)
			accounts.computeIfAbsent(a.getInt("CustomerID"), k -> new ArrayList<JSONObject>()).add(a);
		int[] rag = new int[3];
		List<Object[]> scores = new ArrayList<>();
		for (Map.Entry<Integer, List<JSONObject>> acc : accounts.entrySet()) {
			JSONObject c = s.Find("customers", "ID", acc.getKey());
			double dScore = Average(acc.getValue(), "Score");
			rag[dScore < c.optInt("RedOver", 60) ? 0 : dScore < c.optInt("YellowOver", 80) ? 1 : 2]++;
			scores.add(new Object[] { c.getString("Name"), dScore });
		}
		scores.sort((x, y) -> Double.compare((Double) y[1], (Double) x[1]));
		JSONArray customers = new JSONArray();
		for (Object[] sc : scores)
			customers.put(new JSONObject().put("Name", sc[0]).put("Score", sc[1]));
		Map<String, Integer> issues = new LinkedHashMap<>();
		for (JSONObject a : audits)
			for (JSONObject ans : FailedAnswers(s, a))
				issues.merge(QuestionText(s, ans), 1, Integer::sum);
		List<Map.Entry<String, Integer>> sorted = new ArrayList<>(issues.entrySet());
		sorted.sort((x, y) -> y.getValue() - x.getValue());
		JSONArray top = new JSONArray();
		for (int i = 0; i < sorted.size() && i < 5; i++)
			top.put(sorted.get(i).getKey());
		JSONArray labels = new JSONArray(), values = new JSONArray();
		for (int[] ym : Months(Period(s, req))) {
			labels.put(ym[1] + "/" + ym[0]);
			values.put(Average(InMonth(audits, ym[0], ym[1]), "Score"));
		}
		int n = accounts.size();
		return new JSONObject().put("Red", rag[0]).put("Yellow", rag[1]).put("Green", rag[2])
			.put("RedPercent", Percent(rag[0], n)).put("YellowPercent", Percent(rag[1], n)).put("GreenPercent", Percent(rag[2], n))
			.put("Audits", audits.size()).put("Lowest", scores.get(n - 1)[1]).put("Highest", scores.get(0)[1])
			.put("Average", Average(audits, "Score")).put("Customers", customers).put("Top5Questions", top)
			.put("Performance", Chart("Performance", labels, "Average score %", values));
	}

	// surveys

	/** The survey results of the customer in the chosen period (and survey, when one is chosen). */
	static List<JSONObject> SurveyResults(StubServer s, StubServer.Request req) throws Exception {
		String[] period = Period(s, req);
		int nSurvey = req.getInt("SelectedSurvey", -1);
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject r : s.Where("survey_results", "CustomerID", req.getInt("CustomerID")))
			if (r.getString("Date").compareTo(period[0]) >= 0 && r.getString("Date").compareTo(period[1]) <= 0
				&& (nSurvey == -1 || r.getInt("SurveyID") == nSurvey))
				ar.add(r);
		return ar;
	}

	/** The number of survey results, or their average score, in each month of the period. */
	static JSONArray SurveysByMonth(StubServer s, StubServer.Request req, boolean bAverage) throws Exception {
		JSONArray ar = new JSONArray();
		List<JSONObject> results = SurveyResults(s, req);
		for (int[] ym : Months(Period(s, req))) {
			List<JSONObject> inMonth = InMonth(results, ym[0], ym[1]);
			JSONObject m = new JSONObject().put("Month", ym[1]);
			if (bAverage)
				m.put("Avg", Average(inMonth, "Score"));
			else
				m.put("Count", inMonth.size());
			ar.put(m);
		}
		return ar;
	}

	/** 0 promoters (9-10), 1 passives (7-8), 2 detractors (0-6). */
	static int Band(int nScore) {
		return nScore >= 9 ? 0 : nScore >= 7 ? 1 : 2;
	}

	// audits, objects and the filters

	static JSONObject Customer(StubServer s, StubServer.Request req) throws Exception {
		JSONObject c = s.Find("customers", "ID", req.getInt("CustomerID"));
		if (c == null)
			throw new StubServer.ApiError(4, "Unknown customer.");
		return c;
	}

	/**
	 * The dates a report covers, {from, to} as "yyyy-MM-dd HH:mm:ss" bounds: the chosen date period, else the chosen
	 * month of the chosen year, else that year; without a chosen year, the year of the latest audit of the objects the
	 * filters leave.
	 */
	static String[] Period(StubServer s, StubServer.Request req) throws Exception {
		if (req.get("DatePeriodID") != null) {
			JSONObject p = s.Find("date_periods", "ID", req.getInt("DatePeriodID"));
			return new String[] { p.getString("BeginDate"), p.getString("EndDate") + " 23:59:59" };
		}
		int nYear = Year(s, req), nMonth = req.getInt("Month", 0);
		if (nMonth > 0)
			return new String[] { String.format("%04d-%02d-01", nYear, nMonth), String.format("%04d-%02d-31 23:59:59", nYear, nMonth) };
		return new String[] { nYear + "-01-01", nYear + "-12-31 23:59:59" };
	}

	static int Year(StubServer s, StubServer.Request req) throws Exception {
		if (req.get("DatePeriodID") != null)
			return Integer.parseInt(s.Find("date_periods", "ID", req.getInt("DatePeriodID")).getString("BeginDate").substring(0, 4));
		String strLatest = "";
		for (JSONObject a : Stored(s, req))
			if (a.getString("Date").compareTo(strLatest) > 0 && ObjectMatches(s, req, Obj(s, a)))
				strLatest = a.getString("Date");
		return req.getInt("Year", strLatest.isEmpty() ? LocalDate.now().getYear() : Integer.parseInt(strLatest.substring(0, 4)));
	}

	/** The months of a period as {year, month}. */
	static List<int[]> Months(String[] period) {
		List<int[]> ar = new ArrayList<>();
		int y = Integer.parseInt(period[0].substring(0, 4)), m = Integer.parseInt(period[0].substring(5, 7));
		int yEnd = Integer.parseInt(period[1].substring(0, 4)), mEnd = Integer.parseInt(period[1].substring(5, 7));
		while (y < yEnd || (y == yEnd && m <= mEnd)) {
			ar.add(new int[] { y, m });
			if (++m > 12) {
				m = 1;
				y++;
			}
		}
		return ar;
	}

	/** The stored audits of the posted customer, or of every customer when none is posted (the managers' report). */
	static List<JSONObject> Stored(StubServer s, StubServer.Request req) throws Exception {
		if (req.get("CustomerID") != null)
			return s.Where("audits", "CustomerID", req.getInt("CustomerID"));
		if (req.get("Customer") != null)
			return s.Where("audits", "CustomerID", req.getInt("Customer"));
		List<JSONObject> ar = new ArrayList<>();
		for (int i = 0; i < s.Table("audits").length(); i++)
			ar.add(s.Table("audits").getJSONObject(i));
		return ar;
	}

	static List<JSONObject> InRange(StubServer s, StubServer.Request req, String strFrom, String strTo) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject a : Stored(s, req))
			if (a.getString("Date").compareTo(strFrom) >= 0 && a.getString("Date").substring(0, 7).compareTo(strTo) <= 0 && ObjectMatches(s, req, Obj(s, a)))
				ar.add(a);
		return ar;
	}

	/** The customer's audits in the period, of the objects the filters leave, of any audit type. */
	static List<JSONObject> InPeriod(StubServer s, StubServer.Request req) throws Exception {
		String[] period = Period(s, req);
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject a : Stored(s, req))
			if (a.getString("Date").compareTo(period[0]) >= 0 && a.getString("Date").compareTo(period[1]) <= 0 && ObjectMatches(s, req, Obj(s, a)))
				ar.add(a);
		return ar;
	}

	/** The audits a report counts: in the period, of the objects the filters leave, of the chosen audit type. */
	static List<JSONObject> Audits(StubServer s, StubServer.Request req) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject a : InPeriod(s, req))
			if (req.get("JointFilter") == null || TypeMatches(a, req.getInt("JointFilter")))
				ar.add(a);
		return ar;
	}

	/** The customer's objects that the filters leave. */
	static List<JSONObject> Objects(StubServer s, StubServer.Request req) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject o : s.Where("objects", "CustomerID", req.getInt("CustomerID")))
			if (ObjectMatches(s, req, o))
				ar.add(o);
		return ar;
	}

	/** The object filters: type, region, regional manager (and a location of theirs), manager (and a location of theirs). */
	static boolean ObjectMatches(StubServer s, StubServer.Request req, JSONObject o) throws Exception {
		for (String strType : new String[] { req.get("ObjectType"), req.get("TypeFilter") })
			if (strType != null && !strType.equals(TypeName(o)))
				return false;
		if (req.get("Region") != null && !req.get("Region").equals(o.optString("Region")))
			return false;
		if (req.get("auditorFilter") != null && o.optInt("RomID", -1) != req.getInt("auditorFilter"))
			return false;
		for (String strLocation : new String[] { "auditorLocationFilter", "ManagerLocationsFilter" })
			if (req.get(strLocation) != null && o.getInt("ID") != req.getInt(strLocation))
				return false;
		if (req.get("ManagerFilter") != null && !Contains(s.Find("users", "ID", req.getInt("ManagerFilter")).getJSONArray("Locations"), o.getInt("ID")))
			return false;
		return true;
	}

	/** Whether an audit counts for an audit type code of the dashboard: 0 self, 1 joint, 2 client, 4 failed, 7 KPI, 8 rework, else a custom type's code. */
	static boolean TypeMatches(JSONObject a, int nCode) {
		switch (nCode) {
		case 0:
		case 1:
		case 2:
			return a.optInt("AuditType") == nCode + 1;
		case 4:
			return a.optBoolean("Failed");
		case 7:
			return a.optBoolean("KPI");
		case 8:
			return a.optBoolean("ReWork");
		default:
			return a.optInt("AuditType") == nCode;
		}
	}

	/** The audits an object with a plan (AuditsPerMonth) still lacks in month ym once it has begun; audits holds that month's. */
	static int Missing(JSONObject o, List<JSONObject> audits, int[] ym) throws Exception {
		if (!o.has("AuditsPerMonth") || LocalDate.of(ym[0], ym[1], 1).isAfter(LocalDate.now()))
			return 0;
		return Math.max(0, o.getInt("AuditsPerMonth") - OfObject(audits, o.getInt("ID")).size());
	}

	static String TypeName(JSONObject o) {
		return o.optString("TypeName", o.optString("Name"));
	}

	static JSONObject Obj(StubServer s, JSONObject a) throws Exception {
		return s.Find("objects", "ID", a.getInt("ObjectID"));
	}

	static Map<String, List<JSONObject>> ByType(StubServer s, List<JSONObject> audits) throws Exception {
		Map<String, List<JSONObject>> types = new LinkedHashMap<>();
		for (JSONObject a : audits)
			types.computeIfAbsent(TypeName(Obj(s, a)), k -> new ArrayList<JSONObject>()).add(a);
		return types;
	}

	static List<JSONObject> OfObject(List<JSONObject> audits, int nObject) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject a : audits)
			if (a.getInt("ObjectID") == nObject)
				ar.add(a);
		return ar;
	}

	static List<JSONObject> OfType(List<JSONObject> audits, int nCode) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject a : audits)
			if (TypeMatches(a, nCode))
				ar.add(a);
		return ar;
	}

	static int Count(List<JSONObject> audits, int nCode) throws Exception {
		return OfType(audits, nCode).size();
	}

	static List<JSONObject> InMonth(List<JSONObject> records, int nYear, int nMonth) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		String strMonth = String.format("%04d-%02d", nYear, nMonth);
		for (JSONObject r : records)
			if (r.getString("Date").startsWith(strMonth))
				ar.add(r);
		return ar;
	}

	static List<JSONObject> Sorted(List<JSONObject> audits) {
		audits.sort((x, y) -> x.optString("Date").compareTo(y.optString("Date")));
		return audits;
	}

	static int Week(JSONObject a) throws Exception {
		return LocalDate.parse(a.getString("Date").substring(0, 10)).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	static boolean Any(List<JSONObject> audits, String strKey) throws Exception {
		for (JSONObject a : audits)
			if (a.optBoolean(strKey))
				return true;
		return false;
	}

	static double Average(List<JSONObject> records, String strKey) throws Exception {
		double dSum = 0;
		for (JSONObject r : records)
			dSum += r.getDouble(strKey);
		return records.isEmpty() ? 0 : Math.round(100 * dSum / records.size()) / 100.0;
	}

	static double Percent(int n, int nOf) {
		return nOf == 0 ? 0 : Math.round(1000.0 * n / nOf) / 10.0;
	}

	/** A customer of type 7 sees scores from 0 to 5. */
	static double Scale(JSONObject c, double dPercent) {
		return c.optInt("Type") == 7 ? Math.round(dPercent * 5) / 100.0 : dPercent;
	}

	// answers and questions

	static List<JSONObject> Answers(JSONObject a) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		JSONArray answers = a.optJSONArray("Answers");
		for (int i = 0; answers != null && i < answers.length(); i++)
			ar.add(answers.getJSONObject(i));
		return ar;
	}

	/** The answers of an audit that lost points. */
	static List<JSONObject> FailedAnswers(StubServer s, JSONObject a) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		for (JSONObject ans : Answers(a))
			if (ans.getDouble("Intensity") < MaxIntensity(s, ans))
				ar.add(ans);
		return ar;
	}

	static double MaxIntensity(StubServer s, JSONObject ans) throws Exception {
		JSONObject q = s.Find("questions", "ID", ans.getInt("QuestionID"));
		// a text question has no intensities
		Map<Integer, Double> map = AuditEndpoints.Intensities(q);
		return q.has("MaxIntensity") ? q.getDouble("MaxIntensity") : map.isEmpty() ? 0 : Collections.max(map.values());
	}

	static String QuestionText(StubServer s, JSONObject ans) throws Exception {
		return s.Find("questions", "ID", ans.getInt("QuestionID")).getString("Text");
	}

	// helpers

	static Object Config(JSONObject c, String strKey) throws Exception {
		JSONArray config = c.optJSONArray("Config");
		for (int i = 0; config != null && i < config.length(); i++)
			if (strKey.equals(config.getJSONObject(i).getString("key")))
				return config.getJSONObject(i).opt("data");
		return null;
	}

	static List<String> Distinct(List<JSONObject> records, String strKey) throws Exception {
		List<String> ar = new ArrayList<>();
		for (JSONObject r : records)
			if (r.has(strKey) && !ar.contains(r.getString(strKey)))
				ar.add(r.getString(strKey));
		return ar;
	}

	static boolean Contains(JSONArray ar, int n) throws Exception {
		for (int i = 0; ar != null && i < ar.length(); i++)
			if (ar.getInt(i) == n)
				return true;
		return false;
	}

	/** A chart as the app reads it: {Title, Labels, Series: [{Name, Values}]}, here with one series. */
	static JSONObject Chart(String strTitle, JSONArray labels, String strSeries, JSONArray values) throws Exception {
		return new JSONObject().put("Title", strTitle).put("Labels", labels)
			.put("Series", new JSONArray().put(new JSONObject().put("Name", strSeries).put("Values", values)));
	}
}
