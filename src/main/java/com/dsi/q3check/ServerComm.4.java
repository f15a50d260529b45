package com.dsi.q3check;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.dsi.q3check.DataModels.UniversalBarChartData;
import com.dsi.q3check.DataModels.UniversalTableData;
import java.util.ArrayList;

/**
 * Background task whose onPostExecute turns the report data held in its fields into views, adds
 * them to objServer.arReports, and then posts a Message to m_hndMain. The position of each report
 * in arReports is its display order, so the insertions below at fixed indexes depend on how many
 * reports were added before them.
 */
public class ServerComm extends AsyncTask<String, Integer, Void>
{


    /**
     * The fields below start as null and are checked before use, so a report whose data was never
     * filled in is either skipped or shown as a no-data view.
     */
    private ReporData2 repQuestionAuditScore = null;

    private ArrayList<ReporData1> arRepData1 = null;
    private  ReporData2 RepData2 = null;

    private UniversalBarChartData SurveysReportCount = null;
    private UniversalBarChartData SurveysReportAvg = null;
    private UniversalBarChartData surveyReport = null;
    private UniversalBarChartData NumberOfAuditsAllReport = null;
    private UniversalBarChartData AverageScoreAllReport = null;
    private UniversalTableData AmazonFailedQuestions = null;
    private UniversalTableData AmazonConsecutiveQuestions = null;

    private ArrayList<ReporData4> arRepData4 = null;
    private ReporData2    RepData5_1 = null;
    private ReporData2   RepData5_2 = null;
    private ReporData2   RepData6 = null;
    private ReporData7  RepData7 = null;
    private ReporData7  RepData8 = null;
    /**
     * Starts as an empty list rather than null, so the NPS loop simply runs zero times when
     * nothing was added.
     */
    private ArrayList<UniversalTableData> arLloydsBankingGroupNPSSurvey = new ArrayList<UniversalTableData>();



    int operation;
    public ProgressDialog pdia;
    public boolean m_bResult = false;
    private Activity m_activity;
    /**
     * Stays -1 until set. Only 0 builds the dashboard under operation 7.
     */
    public int nReportType = -1;
    private int nArg1 = 0;
    /**
     * -1 means there is no failed-audit count. Any value of 0 or more shows the failed-audits
     * button, including 0.
     */
    private int nFailedAudits = -1;
    private Handler m_hndMain;

    ServerManager objServer;



    @Override
    protected void onPostExecute(Void result)
    {
        // what carries the operation code so the handler can tell which request finished. The
        // message is built before the try block, so every path that reaches sendMessage sends the
        // same values.
        Message msgBack = new Message();
        msgBack.what = operation;
        msgBack.arg1 = nArg1;
        try
        {
            // When m_bResult is false, or the operation is neither 7 nor 14, no views are built,
            // but the message is still sent and the dialog dismissed.
            if (operation == 7 && m_bResult)
            {
                if (nReportType == 0)
                {
                    // Cleared first because every branch below appends to arReports. Without this,
                    // repeated runs would stack duplicate reports.
                    objServer.arReports.clear();

                    for (int i = 0; i < arRepData1.size(); i++)
                    {
                        // One report of type 1000 for each ReporData1 entry, so indexes 0 to
                        // arRepData1.size()-1 hold these charts when the list is not empty.
                        LinearLayout layout = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);

                        String strTopLabel = Globals.activity.getString(R.string.NumberofAudits);
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") == true)
                        {
                            // This hard-coded English label replaces the localized string for this
                            // configuration.
                            strTopLabel  = "Number of surveys - ";
                        }

                        layout.addView(GetChartHeader(strTopLabel  + arRepData1.get(i).strTitle,false,0));
                        String strKey = Globals.activity.getString(R.string.SelfAudits);// "Self Audits";
                        // The legend key comes from the entry's custom audit type 0 when that key
                        // is present. Otherwise it keeps the localized default.
                        if(arRepData1.get(i).mapCustomAuditTypes != null && arRepData1.get(i).mapCustomAuditTypes.containsKey(0) == true)
                        {
                            strKey = arRepData1.get(i).mapCustomAuditTypes.get(0);
                        }
                        View graphView = Graphs.getBarCharView(m_activity, arRepData1.get(i).selfAudits,arRepData1.get(i).jointAudits,
                                arRepData1.get(i).clientAudits,arRepData1.get(i).faileddAudits,arRepData1.get(i).notCompletedAudits,
                                arRepData1.get(i).ReWorkAudits,arRepData1.get(i).KPIAudits,true,arRepData1.get(i).arXLabels,arRepData1.get(i).strTitle,false,strKey,0,true,i,arRepData1.get(i));
                        layout.addView(graphView);

                        // the last chart goes to the top when configured
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("chart_all_audits_top") == true && i ==   (arRepData1.size() -1))
                        {
                            // With chart_all_audits_top, the last entry moves to index 0. For
                            // three entries the order becomes 2, 0, 1.
                            objServer.arReports.add(0,new CReport(layout, 1000));
                        }
                        else
                        {
                            objServer.arReports.add(new CReport(layout, 1000));
                        }


                    }

                    if (arRepData1.size() == 0)
                    {
                        // If there are no entries, a single no-data placeholder of type 1000 takes
                        // the place of the per-entry charts.
                        objServer.arReports.add(new CReport(GetNoDataView(), 1000));
                    }

                    // With loyds_subdash_1, the dashboard is only the audit charts plus these NPS
                    // tables. Everything after this block is skipped.
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("loyds_subdash_1") == true)
                    {
                        for(int i=0; i<arLloydsBankingGroupNPSSurvey.size();i++)
                        {
                            LinearLayout layout = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams layCharts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(layCharts);
                            layout.addView(GetChartHeader(arLloydsBankingGroupNPSSurvey.get(i).strTitle,false,0));
                            layout.addView(Graphs.getTable(m_activity, arLloydsBankingGroupNPSSurvey.get(i),true));
                            objServer.arReports.add(new CReport(layout, arLloydsBankingGroupNPSSurvey.get(i).ReportType));
                        }


                        // The early return bypasses the shared send and dismiss at the end, so
                        // this path must do both itself.
                        m_hndMain.sendMessage(msgBack);
                        pdia.dismiss();
                        return;
                    }

                    if (RepData2!=null)
                    {

                        LinearLayout layout = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams layCharts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(layCharts);
                        layout.addView(GetChartHeader(RepData2.strTitle,false,0));
                        if(objServer.GetActiveClient().nType == 7)  // stats type 7 uses a score range of 5
                        {
                            layout.addView(Graphs.getXYView(m_activity,RepData2.arYValues,RepData2.arSeriesLabels,RepData2.arXLabels,"",5));

                        }
                        else
                        {
                            // Every other client type draws this chart on a 0–100 scale.
                            layout.addView(Graphs.getXYView(m_activity,RepData2.arYValues,RepData2.arSeriesLabels,RepData2.arXLabels,"",100));

                        }
                        objServer.arReports.add(new CReport(layout, 2000));
                    }
                    else
                    {
                        objServer.arReports.add(new CReport(GetNoDataView(), 2000));
                    }




                    if(RepData6!=null)
                    {
                        // Gauge reports are added by AddGaugeReportGroup. The 6000 placeholder
                        // below is used only when RepData6 is absent.
                        AddGaugeReportGroup(0);
                    }
                    else
                    {
                        objServer.arReports.add(new CReport(GetNoDataView(), 6000));
                    }


                    LinearLayout.LayoutParams layForFail= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The button shows the count as its text. A value of 0 still adds the button,
                    // but the click handler ignores it.
                    if(nFailedAudits >= 0)
                    {

                        LinearLayout myLayout = new  LinearLayout(m_activity);
                        myLayout.setLayoutParams(layForFail);
                        myLayout.setOrientation(LinearLayout.VERTICAL);
                        myLayout.setTag("" + 3);

                        android.widget.Button btn = new android.widget.Button(m_activity);
                        btn.setLayoutParams(layForFail);
                        btn.setMinWidth(0);
                        btn.setMinHeight(0);
                        // Text size is set in scaled pixels so it follows the user's font-size
                        // setting.
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                        btn.setBackgroundResource(R.drawable.sel_btn);
                        btn.setTextColor(m_activity.getResources().getColor(R.color.TextColor));

                        // For the Cordant system type, this text colour replaces the TextColor set
                        // just above.
                        if(Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
                        {
                            btn.setTextColor(m_activity.getResources().getColor(R.color.MainMenuItemColor));
                        }
                        btn.setText("" + nFailedAudits);
                        btn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                String strValue = ((Button) v).getText().toString();
                                // The button text is the failed-audit count. A count of "0" opens
                                // nothing, and any other value requests operation 3 from the
                                // server.
                                if ("0".equals(strValue)) return;
                                objServer.GetInfo(3, true,false, 0, 0, "", false);

                            }
                        });

                        myLayout.addView(GetChartHeader(m_activity.getString(R.string.AuditsFailed),false,0));
                        myLayout.addView(btn);
                        objServer.arReports.add(new CReport(myLayout, 3000));
                    }

                    // This one LayoutParams instance is later set on several layouts: the pie
                    // containers, the 51000/52000 charts, the question-score chart, the Santander
                    // V3 table, the Parliament table, the location gauge and the weekly table.
                    LinearLayout.LayoutParams laySurveys = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                     LinearLayout myLayout = new  LinearLayout(m_activity);
                myLayout.setOrientation(LinearLayout.VERTICAL);
                myLayout.setTag("" + 4);

                LinearLayout.LayoutParams layCharts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                myLayout.setLayoutParams(layCharts);


                    for (int i=0 ; i< arRepData4.size(); i++)
                    {
                        LinearLayout layContetnt = new  LinearLayout(m_activity);
                        layContetnt.setOrientation(LinearLayout.VERTICAL);
                        // This is string concatenation, not addition: for i = 2 the tag is "42",
                        // not "6".
                        layContetnt.setTag("" + 4+i);
                        layContetnt.setLayoutParams(laySurveys);

                        layContetnt.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement),false,0));
                        View graphView = null;

                        // One pie chart per ReporData4 entry, all stacked inside the single 4000
                        // report.
                        graphView = Graphs.getPieView(m_activity, arRepData4.get(i).arPercents, arRepData4.get(i).arTexts,"");

                        layContetnt.addView(graphView);
                        myLayout.addView(layContetnt);
                    }
                    if (arRepData4.size() == 0)
                    {
                        myLayout.addView(GetChartHeader(Globals.activity.getString(R.string.Areasforimprovement),false,0)); //adding text here instead of pie view
                        myLayout.addView(GetNoDataView());
                    }


                    if(objServer.GetActiveClient().bSantanderDashboard)
                    {
                         // For Santander dashboards, the improvement areas go right after the
                         // per-entry audit charts. With three entries the index is 3. With no
                         // entries it is index 0, ahead of the no-data placeholder.
                         objServer.arReports.add(arRepData1.size(), new CReport(myLayout, 4000));
                    }
                    else
                    {
                        objServer.arReports.add( new CReport(myLayout, 4000));
                    }



                    if(RepData5_1 !=null && objServer.GetActiveClient().mapClientConfig.containsKey("disable_team_only_qhse") == false)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader(RepData5_1.strTitle,false,0));
                        layout.addView(Graphs.getXYView(m_activity,RepData5_1.arYValues,RepData5_1.arSeriesLabels,RepData5_1.arXLabels,"",0));
                        // When arRepData1.size() is even, the chart goes to index size+3. For two
                        // entries that is index 5. The list must already hold that many reports,
                        // or add throws and the catch below skips sending the handler message.
                        // When the size is odd, the chart is appended instead.
                        if(arRepData1.size() % 2 == 0)
                        {
                            objServer.arReports.add(arRepData1.size() + 3, new CReport(layout, 51000));


                        }
                        else
                        {
                            objServer.arReports.add( new CReport(layout, 51000));
                        }
                    }

                    // Client type 3 never shows this chart.
                    if(RepData5_2 !=null && objServer.GetActiveClient().nType !=  3)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader(RepData5_2.strTitle,false,0));
                        if(objServer.GetActiveClient().nType != 7)
                        {
                            layout.addView(Graphs.getXYView(m_activity,RepData5_2.arYValues,RepData5_2.arSeriesLabels,RepData5_2.arXLabels,"",0));

                        }
                        else
                        {
                            // Type 7 shows only the first series and its label, drawn as a bar
                            // chart in ChartColor3 instead of the XY chart.
                            View graphView = Graphs.getBarCharView(m_activity,RepData5_2.arYValues.get(0),null,null,null,null,null,null,true,
                                    RepData5_2.arXLabels,RepData5_2.strTitle,false,RepData5_2.arSeriesLabels.get(0),m_activity.getResources().getColor(R.color.ChartColor3),false,1,null);
                            layout.addView(graphView);
                        }
                        objServer.arReports.add(new CReport(layout, 52000));
                    }

                    // One shared no-data placeholder of type 52000 stands in for both 51000 and
                    // 52000 when neither has data.
                    if(RepData5_1 ==null && RepData5_2 == null)
                    {
                        objServer.arReports.add(new CReport(GetNoDataView(), 52000));
                    }




                    // Client id 44 gets the survey charts whether or not dashboard_show_survey is
                    // configured.
                    if(objServer.GetActiveClient().nId == 44 || objServer.GetActiveClient().mapClientConfig.containsKey("dashboard_show_survey") == true)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        layout.addView(GetChartHeader(""+RepData7.strTitle,false,0));
                        String strKey = Globals.activity.getString(R.string.Count);// "Count";
                        View SurveysView = Graphs.getBarCharView(m_activity,RepData7.arXVaules,null,null,null,null,null,null,true,
                                RepData7.arXLabels,RepData7.strTitle,false,strKey,0,false,1,null);
                        layout.addView(SurveysView);
                        objServer.arReports.add(new CReport(layout,7000));

                        // The detailed survey report replaces the RepData8 averages chart, so
                        // exactly one of the two is added after the 7000 count chart.
                        if(objServer.GetActiveClient().mapClientConfig.containsKey("survey_detailed_results") && surveyReport !=null )
                        {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(surveyReport.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,surveyReport);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,surveyReport.ReportType));
                        }
                        else
                        {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(""+RepData8.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,RepData8.arXVaules,null,null,null,null,null,null,true,
                                    RepData8.arXLabels,RepData8.strTitle,false,Globals.activity.getString(R.string.Avarage),m_activity.getResources().getColor(R.color.ChartColor3),false,1,null);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,8000));
                        }
                    }

                    if(repQuestionAuditScore !=null)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader(repQuestionAuditScore.strTitle,false,0));
                        layout.addView(Graphs.getXYView(m_activity,repQuestionAuditScore.arYValues,repQuestionAuditScore.arSeriesLabels,repQuestionAuditScore.arXLabels,"",0));
                        objServer.arReports.add(new CReport(layout,11000));
                    }

                     // The Santander V3 table is added first, followed by one bar chart per entry
                     // of arSantanderV3ReportsData, each with the entry's own ReportType.
                     if(objServer.objSantanderV3TableData != null )
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(Graphs.getSantanderV3Table(m_activity,objServer.objSantanderV3TableData));
                        objServer.arReports.add(new CReport(layout,171000));

                         for(int i =0; i<objServer.arSantanderV3ReportsData.size(); i++)
                         {
                             UniversalBarChartData tmpData = objServer.arSantanderV3ReportsData.get(i);
                             LinearLayout layout1 = new LinearLayout(m_activity);
                             LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                             layout1.setOrientation(LinearLayout.VERTICAL);
                             layout1.setLayoutParams(laySurveys1);
                             layout1.addView(GetChartHeader(tmpData.strTitle,false,0));
                             layout1.addView(Graphs.getBarCharView(m_activity,tmpData));
                             objServer.arReports.add(new CReport(layout1, tmpData.ReportType));
                         }


                    }

                    // This is shown only when the client flag is set and the data has arrived.
                    // Both sub-charts then read from the same object.
                    if(objServer.GetActiveClient().bParliamentDashboard && objServer.objParliamentV2DashData!=null)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(Graphs.getParliamentV2Table(m_activity,objServer.objParliamentV2DashData));
                        objServer.arReports.add(new CReport(layout,181000));

                        UniversalBarChartData tmpData = objServer.objParliamentV2DashData.nonConfirmancesData;
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(tmpData.strTitle,false,0));
                        layout1.addView(Graphs.getBarCharView(m_activity,tmpData));
                        objServer.arReports.add(new CReport(layout1, tmpData.ReportType));

                        tmpData = objServer.objParliamentV2DashData.AverageScoresData;
                        LinearLayout layout2 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout2.setOrientation(LinearLayout.VERTICAL);
                        layout2.setLayoutParams(laySurveys2);
                        layout2.addView(GetChartHeader(tmpData.strTitle,false,0));
                        // Average scores are drawn as horizontal bars, unlike the non-conformances
                        // chart above them.
                        layout2.addView(Graphs.getHorisontalBarCharView(m_activity,tmpData));
                        objServer.arReports.add(new CReport(layout2, tmpData.ReportType));


                    }

                    //config - custom-average-per-location-location-dash
                    if(objServer.GetActiveClient().mapClientConfig.containsKey("custom-average-per-location-location-dash"))
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        layout.addView(GetChartHeader("",false,0));

                        LinearLayout.LayoutParams layButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        LinearLayout laySeekArt = new LinearLayout(m_activity);
                        laySeekArt.setOrientation(LinearLayout.HORIZONTAL);
                        laySeekArt.setLayoutParams(layButton);
                        // A weight sum of 1 with centre gravity places the gauge in the middle of
                        // the row.
                        laySeekArt.setWeightSum(1);
                        laySeekArt.setGravity(Gravity.CENTER);
                        // The gauge value is the server-side cleaning level score, and the gauge
                        // has an empty label.
                        View eletmentView = GetSeekArt(objServer.dbCleaningLevelScore, "");
                        laySeekArt.addView(eletmentView);
                        layout.addView(laySeekArt);

                        objServer.arReports.add(new CReport(layout, 17000));

                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("all_surveys_detailed_results"))
                    {
                        // Each chart is added only when its own data is present, so this
                        // configuration can yield zero, one or two reports.
                        if(SurveysReportCount != null) {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(SurveysReportCount.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,SurveysReportCount);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,SurveysReportCount.ReportType));
                        }

                        if(SurveysReportAvg != null) {
                            LinearLayout layout1 = new LinearLayout(m_activity);
                            LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout1.setOrientation(LinearLayout.VERTICAL);
                            layout1.setLayoutParams(laySurveys1);
                            layout1.addView(GetChartHeader(SurveysReportAvg.strTitle,false,0));
                            View SurveysView1 = Graphs.getBarCharView(m_activity,SurveysReportAvg);
                            layout1.addView(SurveysView1);
                            objServer.arReports.add(new CReport(layout1,SurveysReportAvg.ReportType));
                        }

                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("number_of_audits_all_objects")  && NumberOfAuditsAllReport != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(NumberOfAuditsAllReport.strTitle,false,0));
                        View SurveysView1 = Graphs.getBarCharView(m_activity,NumberOfAuditsAllReport);
                        layout1.addView(SurveysView1);
                        // When both 51000/52000 charts are missing, this report is inserted two
                        // places from the end rather than appended. With ten reports it goes to
                        // index 8, ahead of the last two. The list must hold at least two reports,
                        // or add throws into the catch below.
                        if(RepData5_1 == null && RepData5_2 == null)
                        {
                            objServer.arReports.add(objServer.arReports.size() - 2,new CReport(layout1,NumberOfAuditsAllReport.ReportType));
                        }
                        else {
                            objServer.arReports.add(new CReport(layout1, NumberOfAuditsAllReport.ReportType));
                        }
                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_of_audits_all_objects")  && AverageScoreAllReport != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(AverageScoreAllReport.strTitle,false,0));
                        View SurveysView1 = Graphs.getBarCharView(m_activity,AverageScoreAllReport);
                        layout1.addView(SurveysView1);
                        // This uses the same placement rule as the number-of-audits report above.
                        // If both are added, this one lands directly after it, still two places
                        // from the end.
                        if(RepData5_1 == null && RepData5_2 == null)
                        {
                            objServer.arReports.add(objServer.arReports.size() - 2,new CReport(layout1,AverageScoreAllReport.ReportType));
                        }
                        else {
                            objServer.arReports.add(new CReport(layout1, AverageScoreAllReport.ReportType));
                        }
                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("average_score_by_weeks_all_objects")  && objServer.amazonTable1Data != null)
                    {
                        LinearLayout layout = new LinearLayout(m_activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(laySurveys);
                        // Unlike the other headers, this title is a fixed English string, not a
                        // resource.
                        layout.addView(GetChartHeader("Average scores per week",false,0));
                        layout.addView(Graphs.getAmazonPerWeekTable(m_activity, objServer.amazonTable1Data));
                        objServer.arReports.add(new CReport(layout, 21000));
                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("failed_audit_questions_table") && AmazonFailedQuestions != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(AmazonFailedQuestions.strTitle,false,0));
                        layout1.addView(Graphs.getTable(m_activity,AmazonFailedQuestions,true));
                        objServer.arReports.add(new CReport(layout1, AmazonFailedQuestions.ReportType));
                    }

                    if(objServer.GetActiveClient().mapClientConfig.containsKey("consecutive_question_fails_table") && AmazonConsecutiveQuestions != null)
                    {
                        LinearLayout layout1 = new LinearLayout(m_activity);
                        LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        layout1.setOrientation(LinearLayout.VERTICAL);
                        layout1.setLayoutParams(laySurveys1);
                        layout1.addView(GetChartHeader(AmazonConsecutiveQuestions.strTitle,false,0));
                        layout1.addView(Graphs.getTable(m_activity,AmazonConsecutiveQuestions,true));
                        objServer.arReports.add(new CReport(layout1, AmazonConsecutiveQuestions.ReportType));
                    }
                }

            }
            else if (operation == 14 && m_bResult)
            {
                // Operation 14 builds the managers dashboard. Its reports are always added, in
                // this fixed order, without first clearing arReports.
                LinearLayout layout = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(laySurveys);
                layout.addView(GetChartHeader(Globals.activity.getString(R.string.Audits),false,0));

                layout.addView(Graphs.GetManagerAudits(
                        objServer.objManagersDashboardData.Red,
                        objServer.objManagersDashboardData.Yellow,
                        objServer.objManagersDashboardData.Green));
                objServer.arReports.add(new CReport(layout, 12000));

                LinearLayout layout1 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout1.setOrientation(LinearLayout.VERTICAL);
                layout1.setLayoutParams(laySurveys1);
                layout1.addView(Graphs.GetManagerPie(
                        objServer.objManagersDashboardData.RedPercent,
                        objServer.objManagersDashboardData.YellowPercent,
                        objServer.objManagersDashboardData.GreenPercent));
                objServer.arReports.add(new CReport(layout1, 13000));

                LinearLayout layout2 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout2.setOrientation(LinearLayout.VERTICAL);
                layout2.setLayoutParams(laySurveys2);

                // By default the total counts every customer in the data. Any Customer filter
                // selection other than index 0 counts as a single customer.
                int nCustomersNumber = objServer.objManagersDashboardData.Customers.size();
                if (objServer.DoesFilterExists("Customer")) {
                    if (objServer.GetFilterByName("Customer").nSelectedIndex != 0) {
                        nCustomersNumber = 1;
                    }
                }

                layout2.addView(Graphs.GetManagerTotals(
                        objServer.objManagersDashboardData.Audits,
                        nCustomersNumber,
                        objServer.objManagersDashboardData.Lowest,
                        objServer.objManagersDashboardData.Highest,
                        objServer.objManagersDashboardData.Average));
                // This uses the same type 12000 as the audits counts above. Two reports share
                // 12000, and two share 14000 below.
                objServer.arReports.add(new CReport(layout2, 12000));


                LinearLayout layout3 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout3.setOrientation(LinearLayout.VERTICAL);
                layout3.setLayoutParams(laySurveys3);
                layout3.addView(GetChartHeader(Globals.activity.getString(R.string.Bottom5),false,Globals.activity.getResources().getColor(R.color.DarkPurple)));

                layout3.addView(Graphs.GetManagerBarBottom(
                        objServer.objManagersDashboardData.Customers,
                        objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(layout3, 14000));


                LinearLayout layout4 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout4.setOrientation(LinearLayout.VERTICAL);
                layout4.setLayoutParams(laySurveys4);
                layout4.addView(GetChartHeader(Globals.activity.getString(R.string.Top5),false,Globals.activity.getResources().getColor(R.color.ManPink)));

                layout4.addView(Graphs.GetManagerBarTop(
                        objServer.objManagersDashboardData.Customers,
                        objServer.objManagersDashboardData.CustomersScore));
                objServer.arReports.add(new CReport(layout4, 14000));


                LinearLayout layout5 = new LinearLayout(m_activity);
                LinearLayout.LayoutParams laySurveys5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout5.setOrientation(LinearLayout.VERTICAL);
                layout5.setLayoutParams(laySurveys5);
                layout5.addView(GetChartHeader(Globals.activity.getString(R.string.MainIssues),false,Globals.activity.getResources().getColor(R.color.DarkPurple)));

                layout5.addView(Graphs.GetManagerMainIssues(
                        objServer.objManagersDashboardData.Top5Questions));
                objServer.arReports.add(new CReport(layout5, 15000));

                // The performance chart is optional and the only one checked for null in this
                // dashboard.
                if(objServer.objManagersDashboardData.objPerformance !=null ) {
                    LinearLayout layout6 = new LinearLayout(m_activity);
                    LinearLayout.LayoutParams laySurveys6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layout6.setOrientation(LinearLayout.VERTICAL);
                    layout6.setLayoutParams(laySurveys6);
                    layout6.addView(GetChartHeader(objServer.objManagersDashboardData.objPerformance.strTitle,false,0));
                    layout6.addView(Graphs.getXYView(m_activity,objServer.objManagersDashboardData.objPerformance.arYValues,objServer.objManagersDashboardData.objPerformance.seriesTitle,objServer.objManagersDashboardData.objPerformance.arXLabels,"",0));
                    objServer.arReports.add(new CReport(layout6, 16000));
                }

            }

            // Sent only when nothing above threw. After an exception, the handler gets no message,
            // but the dialog is still dismissed below.
            m_hndMain.sendMessage(msgBack);
        }
        catch(Exception ex)
        {
            // Any exception while building views is only logged. Reports added before the failure
            // stay in arReports.
            ex.printStackTrace();
        }
        // This runs on every path except the loyds_subdash_1 early return, which dismisses the
        // dialog itself.
        pdia.dismiss();
    }

}
