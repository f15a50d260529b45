package com.dsi.q3check;

import android.app.Activity;
import android.os.AsyncTask;

import com.dsi.q3check.DataModels.AmazonPerWeekTableData;
import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.dsi.q3check.DataModels.UniversalTableData;
import com.dsi.q3check.communication.Misc.MySSLSocketFactory;
import com.dsi.q3check.custom.DashboardFilter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches dashboard reports from the server. Each GetReport call posts the customer, the user and
 * the selected filters, and parses the reply into a field of this task or of objServer. m_bResult
 * and m_strResult describe the most recent call.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>
{
    ServerManager objServer;

    public boolean m_bResult = false;
    private Activity m_activity = null;
    private String m_strResult = "";
    private Exception m_exLastException = null;
    private int m_nLastError = 0;

    /**
     * The date goes out as a four-digit year, then a two-digit month and day, separated by dashes.
     * Each task holds its own formatter instance.
     */
    private SimpleDateFormat binsDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private ArrayList<ReporData1> arRepData1;
    private ReporData2 RepData6;
    private ReporData7 RepData7, RepData8;

    private ArrayList<ReporData4> arRepData4;

    private UniversalBarChartData NumberOfAuditsAllReport, AverageScoreAllReport;
    private UniversalTableData AmazonFailedQuestions, AmazonConsecutiveQuestions;

    private int nFailedAudits = -1;

    private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<>();

    private void GetReport(int nReportNumber)
    {
        String strURL = "";
        try
        {
            MySSLSocketFactory.getHttpClient(360);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            final Charset PLAIN_TEXT_CHARSET = Charset.forName("utf-8");
            final ContentType TEXT_PLAIN_UTF8 = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), PLAIN_TEXT_CHARSET);

            builder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
            builder.addTextBody("UserID", objServer.nUserId + "");

            for (int i = 0; i < objServer.filters.size(); i++)
            {
                // A filter left at index 0 is not sent unless bAlwaysPresent is set. A filter
                // whose value is null is never sent.
                if (objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
                {
                    if (objServer.filters.get(i).GetFilterValue() != null)
                        builder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue(), TEXT_PLAIN_UTF8);
                }
            }
            // This reads the title of the first entry of arRepData1, so report 1 must already have
            // been parsed with at least one row. Otherwise the exception ends up in the catch
            // below.
            if (nReportNumber == 11000 && objServer.GetFilterByName("ObjectType") != null && objServer.GetFilterByName("ObjectType").nSelectedIndex == 0)
                builder.addTextBody("ObjectType", arRepData1.get(0).strTitle);

            //report filters
            if (nReportNumber == 170000 && objServer.mapReportFilters.containsKey(175000))
            {
                //pass the filters of report 175000 also
                for (int i = 0; i < objServer.mapReportFilters.get(175000).size(); i++)
                {
                    // Report 170000 also sends every selected filter of report 175000, ahead of
                    // its own report filters. If both lists use the same name, both parts are
                    // sent.
                    if (objServer.mapReportFilters.get(175000).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(175000).get(i).bAlwaysPresent)
                        builder.addTextBody(objServer.mapReportFilters.get(175000).get(i).GetFilterNamer(), objServer.mapReportFilters.get(175000).get(i).GetFilterValue(), TEXT_PLAIN_UTF8);
                }
            }
            if (objServer.mapReportFilters.containsKey(nReportNumber))
            {
                for (int i = 0; i < objServer.mapReportFilters.get(nReportNumber).size(); i++)
                {
                    if (objServer.mapReportFilters.get(nReportNumber).get(i).nSelectedIndex != 0 || objServer.mapReportFilters.get(nReportNumber).get(i).bAlwaysPresent)
                        builder.addTextBody(objServer.mapReportFilters.get(nReportNumber).get(i).GetFilterNamer(), objServer.mapReportFilters.get(nReportNumber).get(i).GetFilterValue(), TEXT_PLAIN_UTF8);
                }
            }


            switch (nReportNumber)
            {
                case 1:
                    strURL = CommonURLs.URL_GET_REPORT1;
                    // The list is recreated before the request, so a failed request leaves it
                    // empty rather than holding the previous results.
                    arRepData1 = new ArrayList<>();
                    break;

                case 2:
                    strURL = CommonURLs.URL_GET_REPORT2;
                    break;

                case 3:
                    strURL = CommonURLs.URL_GET_REPORT3;
                    break;

                case 4:
                    strURL = CommonURLs.URL_GET_REPORT4;
                    arRepData4 = new ArrayList<>();
                    break;

                case 5:
                    strURL = CommonURLs.URL_GET_REPORT5;
                    break;

                case 6:
                    strURL = CommonURLs.URL_GET_REPORT6;
                    // ParseReport6 appends to this object, so it must be created here before
                    // parsing.
                    RepData6 = new ReporData2();
                    break;

                case 7:
                    strURL = CommonURLs.URL_GET_REPORT7;
                    break;

                case 8:
                    if (objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results"))
                        strURL = CommonURLs.URL_GET_SURVEY_REPORT_BY_TYPE;
                    else
                        strURL = CommonURLs.URL_GET_REPORT8;
                    break;

                case 9000:
                    strURL = CommonURLs.URL_GET_REPORT5_BY_MONTH;
                    break;

                case 10000:
                    strURL = CommonURLs.URL_GET_BINS_REPORT;
                    builder.addTextBody("Date", binsDateFormat.format(objServer.calBinsDate.getTime()));
                    break;

                case 11000:
                    strURL = CommonURLs.URL_GET_SUBDASH_QUESIONS_RESULTS;
                    break;

                case 18000:
                    strURL = CommonURLs.URL_GET_SURVEY_RESULTS;
                    break;

                case 17000:
                    strURL = CommonURLs.URL_GET_REPORT_CLEANING_LEVEL_AVARAGE;
                    break;

                case 19000:
                    strURL = CommonURLs.URL_GET_REPORT_NUMBER_OF_AUDITS;
                    break;

                case 20000:
                    strURL = CommonURLs.URL_GET_REPORT_AVERAGE_SCORE_FOR_OBJECTS;
                    break;

                case 21000:
                    strURL = CommonURLs.URL_GET_REPORT_AMAZON_PER_WEEK;
                    break;

                case 22000:
                    strURL = CommonURLs.URL_GET_REPORT_AMAZON_FAILED_QUESTIONS;
                    break;

                case 23000:
                    strURL = CommonURLs.URL_GET_REPORT_AMAZON_FAILED_CONSECUTIVE;
                    break;

                case 190000:
                    strURL = CommonURLs.URL_GET_LOYDS_V2_REPORTS;
                    break;

                case 180000:
                    strURL = CommonURLs.URL_GET_PARLIAMENT_V2_REPORTS;
                    break;

                case 170000:
                    strURL = CommonURLs.URL_GET_SANTANDER_V3_REPORTS;
                    break;

                default:
                    return;
            }

            JSONObject responseObject = DoHttpPostEx(strURL, builder);

            // A null response counts as success only when m_nLastError is 1. Nothing is parsed
            // then. Any other error leaves m_bResult unchanged.
            if (responseObject == null)
            {
                if (m_nLastError == 1)
                    m_bResult = true;
                return;
            }

            switch (nReportNumber)
            {
                case 1:
                    ParseReport1(responseObject.getJSONArray("Data"));
                    break;

                case 2:
                    ParseReport2(responseObject.getJSONArray("Data"));
                    break;

                case 3:
                    JSONObject obj3 = responseObject.getJSONObject("Data");
                    nFailedAudits = obj3.getInt("Value");
                    break;
                case 4:
                    ParseReport4(responseObject.getJSONArray("Data"));
                    break;

                case 5:
                    JSONObject jsonObj = responseObject.getJSONObject("Data");
                    ParseReport5(jsonObj.getJSONArray("Attributes"));
                    break;

                case 6:
                    ParseReport6(responseObject.getJSONArray("Data"));
                    break;

                case 7:
                    JSONArray jArrayCustomerSurvey = responseObject.getJSONArray("Data");
                    // Data is an array of arrays, and only the first inner array is used.
                    ParseReport7(jArrayCustomerSurvey.getJSONArray(0));
                    break;

                case 8:
                    // This check must match the one that chose the URL for case 8, so the parser
                    // fits the endpoint that answered.
                    if (objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results"))
                        ParseSurveyReport(responseObject.getJSONArray("Data"));
                    else
                    {
                        jArrayCustomerSurvey = responseObject.getJSONArray("Data");
                        ParseReport8(jArrayCustomerSurvey.getJSONArray(0));
                    }
                    break;

                case 9000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseReport5ByMonth(jsonObj);
                    break;

                case 10000:
                    ParseBinsReport(responseObject.getJSONArray("Data"));
                    break;

                case 11000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseQuestionResultsReport(jsonObj);
                    break;

                case 18000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseSurveysReport(jsonObj);
                    break;

                case 17000:
                    ParseCleaningLevelAvarageReport(responseObject);
                    break;

                case 19000:
                    JSONArray jsonArr = responseObject.getJSONArray("Data");
                    ParseNumberOfAuditsAllReport(jsonArr);
                    break;

                case 20000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseAverageScoreAllReport(jsonArr);
                    break;

                case 21000:
                    // This result is stored on objServer rather than in a field of this task.
                    objServer.amazonTable1Data = new AmazonPerWeekTableData(responseObject.getJSONObject("Data"));
                    break;

                case 23000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseAmazonConsicutiveQuestions(jsonArr);
                    break;

                case 22000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseAmazonFailedQuestions(jsonArr);
                    break;

                case 170000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseSantanderV3Reports(jsonObj);
                    break;

                case 180000:
                    jsonObj = responseObject.getJSONObject("Data");
                    ParseParliamentV2Reports(jsonObj);
                    break;

                case 190000:
                    jsonArr = responseObject.getJSONArray("Data");
                    ParseNPSSurvey(jsonArr);
                    break;

                default:
                    return;
            }
            // This is reached only after the request and the parse both succeeded. An unknown
            // report number returns earlier and never changes m_bResult.
            m_bResult = true;
        }
        catch (Exception e)
        {
            // An exception while fetching report 170000 returns here without touching m_strResult,
            // m_exLastException or m_bResult, so the outcome of any earlier step stays as it was.
            if (nReportNumber == 170000)
                return;

            m_strResult = strURL + " - " + e.getMessage();
            m_exLastException = e;
            m_bResult = false;
        }
    }

    /**
     * Holds a single series. arXVaules[i] is the value for arXLabels[i].
     */
    class ReporData7
    {
        String strTitle;
        ArrayList<String> arXLabels = new ArrayList<>();
        double[] arXVaules;
    }

    /**
     * Holds one double[] in arYValues for each entry in arXLabels.
     */
    class ReporData2
    {
        String strTitle;
        ArrayList<String> arXLabels = new ArrayList<String>();
        ArrayList<double[]> arYValues = new ArrayList<double[]>();
        ArrayList<String> arSeriesLabels = new ArrayList<String>();
    }

    /**
     * Builds one bar per entry, each with a blank series label. YellowOver and RedOver overwrite
     * the active client's thresholds, so when several entries carry them the last one wins.
     */
    private void ParseReport6(JSONArray jsonArr) throws JSONException
    {
        int nNumOfSeries = jsonArr.length();
        RepData6.strTitle = Globals.activity.getString(R.string.AverageperLocation);

        for (int i = 0; i < nNumOfSeries; i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            RepData6.arSeriesLabels.add("");
            RepData6.arXLabels.add(jsonObject.getString("Type"));
            double[] arValues = new double[1];
            arValues[0] = jsonObject.getDouble("Value");
            RepData6.arYValues.add(arValues.clone());

            if (jsonObject.has("YellowOver"))
                objServer.GetActiveClient().nYellowOver = jsonObject.getInt("YellowOver");
            if (jsonObject.has("RedOver"))
                objServer.GetActiveClient().nRedOver = jsonObject.getInt("RedOver");
        }
    }

    private void ParseReport7(JSONArray jsonArr) throws JSONException
    {
        RepData7 = new ReporData7();
        RepData7.arXVaules = new double[jsonArr.length()];
        RepData7.strTitle = Globals.activity.getString(R.string.CustomerSurvey);
        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            RepData7.arXLabels.add(Globals.GetMonthByNumber(jsonObject.getInt("Month")));
            RepData7.arXVaules[i] = jsonObject.getInt("Count");
        }
    }

    private void ParseReport8(JSONArray jsonArr) throws JSONException
    {
        RepData8 = new ReporData7();
        RepData8.arXVaules = new double[jsonArr.length()];
        RepData8.strTitle = Globals.activity.getString(R.string.CustomerSurveyAvg);
        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            RepData8.arXLabels.add(Globals.GetMonthByNumber(jsonObject.getInt("Month")));
            // getInt drops any fractional part of Avg, so 4.7 is stored as 4.0.
            RepData8.arXVaules[i] = jsonObject.getInt("Avg");
        }
    }

    /**
     * Appends one table per survey to arLloydsBankingGroupNPSSurvey without clearing it first, so
     * repeated calls on the same task add up. Frequency, % and % Band must be present in every
     * row, because get throws when a key is missing.
     */
    private void ParseNPSSurvey(JSONArray jsonArr) throws JSONException
    {
        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            UniversalTableData data = new UniversalTableData(191000, false);
            data.strTitle = jsonObject.getString("Name");
            data.arColumnLabels.add("Score");
            data.arColumnLabels.add("Frequency");
            data.arColumnLabels.add("%");
            data.arColumnLabels.add("% Brand");
            data.arColumnLabels.add("NPS");

            JSONArray jsonRows = jsonObject.getJSONArray("Data");
            for (int j = 0; j < jsonRows.length(); j++)
            {
                JSONObject jsonRow = jsonRows.getJSONObject(j);
                ArrayList<String> arRow = new ArrayList<>();
                // a row without a score is the total row
                if (jsonRow.has("Score"))
                    arRow.add("" + jsonRow.get("Score"));
                else
                    arRow.add("Total");
                arRow.add("" + jsonRow.get("Frequency"));
                arRow.add("" + jsonRow.get("%"));
                // This fourth cell is read from the "% Band" key.
                arRow.add("" + jsonRow.get("% Band"));
                // Every row keeps five cells. A row without NPS gets a single space.
                if (jsonRow.has("NPS"))
                    arRow.add("" + jsonRow.get("NPS"));
                else
                    arRow.add(" ");
                data.arValues.add(arRow);
            }
            arLloydsBankingGroupNPSSurvey.add(data);
        }
    }

    private void ParseAmazonConsicutiveQuestions(JSONArray jsonArr) throws JSONException
    {
        AmazonConsecutiveQuestions = new UniversalTableData(23000, true);
        AmazonConsecutiveQuestions.strTitle = "";
        AmazonConsecutiveQuestions.arColumnLabels.add("City");
        AmazonConsecutiveQuestions.arColumnLabels.add("Question");
        AmazonConsecutiveQuestions.arColumnLabels.add("Fails Count");

        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            ArrayList<String> arRow = new ArrayList<>();
            arRow.add(jsonObject.getString("Name"));
            arRow.add(jsonObject.getString("Text"));
            arRow.add(jsonObject.getString("Count"));
            // Row labels are 1-based ordinals, so the first row is "1".
            AmazonConsecutiveQuestions.arRowLabels.add("" + (i + 1));
            AmazonConsecutiveQuestions.arValues.add(arRow);
        }

        // start and end filters: years from 2014 to the current one, and months
        List<String> arMonths = new ArrayList<>();
        List<String> arYears = new ArrayList<>();
        Calendar calNow = Calendar.getInstance();
        // This counts the years from 2014 through the current year inclusive. In 2020 it gives 7
        // entries, 2014 to 2020.
        int nYearsCount = calNow.get(Calendar.YEAR) + 1 - 2014;

        arMonths.add(m_activity.getString(R.string.Month1));
        arMonths.add(m_activity.getString(R.string.Month2));
        arMonths.add(m_activity.getString(R.string.Month3));
        arMonths.add(m_activity.getString(R.string.Month4));
        arMonths.add(m_activity.getString(R.string.Month5));
        arMonths.add(m_activity.getString(R.string.Month6));
        arMonths.add(m_activity.getString(R.string.Month7));
        arMonths.add(m_activity.getString(R.string.Month8));
        arMonths.add(m_activity.getString(R.string.Month9));
        arMonths.add(m_activity.getString(R.string.Month10));
        arMonths.add(m_activity.getString(R.string.Month11));
        arMonths.add(m_activity.getString(R.string.Month12));

        for (int i = 0; i < nYearsCount; i++)
            arYears.add("" + (i + 2014));

        if (objServer.mapReportFilters == null)
            objServer.mapReportFilters = new HashMap<>();

        ArrayList<DashboardFilter> arFilters = new ArrayList<>();
        // The last year in the list is the current year, so all four filters default to the
        // current month of the current year.
        int nCurrentYearIndex = nYearsCount - 1;

        DashboardFilter filterStartYear = new DashboardFilter(Globals.activity.objServer, "StartYear", "", true, 2014);
        filterStartYear.SetValues(arYears);
        // bAlwaysPresent makes the filter go out even when it sits at index 0.
        filterStartYear.bAlwaysPresent = true;
        filterStartYear.SetDefaultSelected(nCurrentYearIndex);
        arFilters.add(filterStartYear);

        DashboardFilter filterStartMonth = new DashboardFilter(Globals.activity.objServer, "StartMonth", "", true, 1);
        filterStartMonth.SetValues(arMonths);
        filterStartMonth.bAlwaysPresent = true;
        // Calendar.MONTH runs from 0 to 11, which lines up with the twelve-entry month list.
        filterStartMonth.SetDefaultSelected(calNow.get(Calendar.MONTH));
        arFilters.add(filterStartMonth);

        DashboardFilter filterEndYear = new DashboardFilter(Globals.activity.objServer, "EndYear", "", true, 2014);
        filterEndYear.SetValues(arYears);
        filterEndYear.bAlwaysPresent = true;
        filterEndYear.SetDefaultSelected(nCurrentYearIndex);
        arFilters.add(filterEndYear);

        DashboardFilter filterEndMonth = new DashboardFilter(Globals.activity.objServer, "EndMonth", "", true, 1);
        filterEndMonth.SetValues(arMonths);
        filterEndMonth.bAlwaysPresent = true;
        filterEndMonth.SetDefaultSelected(calNow.get(Calendar.MONTH));
        arFilters.add(filterEndMonth);

        // This replaces any filter list stored earlier for 23000 with new objects, so every parse
        // resets the range to the current defaults.
        objServer.mapReportFilters.put(23000, arFilters);
    }

    private void ParseAmazonFailedQuestions(JSONArray jsonArr) throws JSONException
    {
        AmazonFailedQuestions = new UniversalTableData(22000, false);
        AmazonFailedQuestions.strTitle = "Failed Questions";
        AmazonFailedQuestions.arColumnLabels.add("Audit number");
        AmazonFailedQuestions.arColumnLabels.add("Date");
        AmazonFailedQuestions.arColumnLabels.add("Site");
        AmazonFailedQuestions.arColumnLabels.add("Question");
        AmazonFailedQuestions.arColumnLabels.add("Comment");

        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject jsonObject = jsonArr.getJSONObject(i);
            ArrayList<String> arRow = new ArrayList<>();
            arRow.add("" + jsonObject.getInt("ID"));
            arRow.add(jsonObject.getString("Date"));
            arRow.add(jsonObject.getString("Name"));
            arRow.add(jsonObject.getString("Question"));
            arRow.add(jsonObject.getString("Comment"));
            AmazonFailedQuestions.arValues.add(arRow);
        }
    }

    private void ParseNumberOfAuditsAllReport(JSONArray jsonArr) throws JSONException
    {
        NumberOfAuditsAllReport = new UniversalBarChartData(19000);
        NumberOfAuditsAllReport.strTitle = "Number of audits - Zone";

        for (int i = 0; i < jsonArr.length(); i++)
        {
            // each series holds its single value at its own index
            double[] arValues = new double[i + 1];
            NumberOfAuditsAllReport.arXLabels.add("");
            arValues[i] = jsonArr.getJSONObject(i).getInt("count");
            NumberOfAuditsAllReport.arYValues.add(arValues);
            NumberOfAuditsAllReport.seriesTitle.add(jsonArr.getJSONObject(i).getString("Name"));
        }
    }

    private void ParseAverageScoreAllReport(JSONArray jsonArr) throws JSONException
    {
        AverageScoreAllReport = new UniversalBarChartData(20000);
        AverageScoreAllReport.strTitle = "Average Audit Scores Per Zone %";

        for (int i = 0; i < jsonArr.length(); i++)
        {
            // each series holds its single value at its own index
            double[] arValues = new double[i + 1];
            AverageScoreAllReport.arXLabels.add("");
            arValues[i] = jsonArr.getJSONObject(i).getInt("score");
            AverageScoreAllReport.arYValues.add(arValues);
            AverageScoreAllReport.seriesTitle.add(jsonArr.getJSONObject(i).getString("Name"));
        }
    }

}
