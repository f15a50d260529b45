package com.dsi.q3check;

import android.app.Activity;
import android.os.AsyncTask;
import com.dsi.q3check.custom.DashboardFilter;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task that loads dashboard filter data from the server into objServer. Each Get method
 * catches its own exceptions, so one failed request leaves the other filters unaffected.
 */
public class ServerComm extends AsyncTask<String, Integer, Void> {


    public boolean m_bResult = false;
    private Exception m_exLastException = null;
    private String m_strResult = "";
    ServerManager objServer;
    private Activity m_activity;



    private void GetCustomerRegions(){
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_REGIONS, builder);
            if(jsonResponse == null) return;

            ArrayList<String> arValues = new ArrayList<>();
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for(int i = 0; i < jArr.length(); i++){
                String s = jArr.getString( i );
                arValues.add(s);
            }

            // The region filter is added only when the server returned at least one region. The
            // heading is placed at index 0, ahead of the real values.
            if(arValues.size() > 0){
                // new filter for region
                arValues.add(0, "--- " + m_activity.getString(R.string.RegionAndDivision) + " ---");

                DashboardFilter filter = new DashboardFilter(objServer, "Region", "", false, 0);
                filter.SetValues(arValues);
                filter.isStringValueType = true;
                // Changing the region clears these dependent filters, whose values come from the
                // region choice.
                filter.arFiltersToReset.add("ObjectType");
                filter.arFiltersToReset.add("auditorFilter");
                filter.arFiltersToReset.add("auditorLocationFilter");

                objServer.filters.add(filter);
            }

        }
        catch(Exception ex){
            objServer.mapROMsFilter = null;
        }
    }

    private void GetSurveys(){
        try {

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_CUSTOMER_SURVEYS, builder);

            if(jsonResponse == null) return;

            TwoWayHashmap<Integer, String> hmValues = new TwoWayHashmap<>();
            int i = 0;
            // Key -1 is the "All" entry, added before the server's surveys.
            hmValues.put(-1, "All");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for(i = 0; i < jArr.length(); i++){
                hmValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Name"));
            }

            ArrayList<DashboardFilter> filters = new ArrayList<>();

            DashboardFilter filter = new DashboardFilter(objServer, "SelectedSurvey", "", false, 0);
            filter.SetValues(hmValues);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            filters.add(filter);

            objServer.mapReportFilters.put(18000, filters);

        } catch(Exception ex){
        }
    }

    private void GetLoydsManagers() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            builder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_MANAGERS_FILTER, builder);

            if (jsonResponse == null) return;

            TwoWayHashmap<Integer, String> arValues = new TwoWayHashmap<>();
            // Key 0 holds the heading entry, shown before any real manager.
            arValues.put(0, "--- Managers ---");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (int i = 0; i < jArr.length(); i++) {
                arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("UserID")), jArr.getJSONObject(i).getString("user"));
            }

            // An existing filter is reused so its place in objServer.filters is kept. Only a newly
            // created one gets the reset rule and is added, which avoids a duplicate entry.
            DashboardFilter filter = objServer.GetFilterByName("ManagerFilter");
            if(filter == null)
                filter = new DashboardFilter(objServer, "ManagerFilter", "", false, 0);

            filter.SetValues(arValues);
            filter.isStringValueType = false;
            // This is still null only when the filter was created just above.
            if(objServer.GetFilterByName("ManagerFilter") == null){
                filter.arFiltersToReset.add("ManagerLocationsFilter");
                objServer.filters.add(filter);
            }

        }catch(Exception ex){
        }
    }

    private void GetLoydsManagerLocations() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            builder.addTextBody("Line", objServer.GetFilterValueByName("ManagerLineFilter"));
            // Sends the current ManagerFilter selection, so locations follow whichever manager is
            // selected at call time.
            builder.addTextBody("UserID", objServer.GetFilterValueByName("ManagerFilter"));
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_MANAGER_LOCATIONS_FILTER, builder);

            if (jsonResponse == null) return;

            TwoWayHashmap<Integer, String> arValues = new TwoWayHashmap<>();
            arValues.put(0, "--- Manager Locations ---");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (int i = 0; i < jArr.length(); i++) {
                arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Value"));
            }

            DashboardFilter filter = objServer.GetFilterByName("ManagerLocationsFilter");
            if(filter == null)
                filter = new DashboardFilter(objServer, "ManagerLocationsFilter", "", false, 0);

            filter.SetValues(arValues);
            filter.isStringValueType = false;

            if (objServer.GetFilterByName("ManagerLocationsFilter") == null)
                objServer.filters.add(filter);

        }catch(Exception ex){
        }
    }

    private void GetObjectQuestions() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Only the first object's questions are requested. An empty arObjects throws here and
            // the catch leaves no question filters.
            builder.addTextBody("ObjectID", "" + objServer.GetActiveClient().arObjects[0].nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_QUESTIONS, builder);

            if (jsonResponse == null) return;

            TwoWayHashmap<Integer, String> arValues = new TwoWayHashmap<>();
            int i = 0;
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (i = 0; i < jArr.length(); i++) {
                // Only questions whose group ID is listed in arGroupIdsDashFilter are kept for
                // this dashboard.
                if (objServer.GetActiveClient().bNetworkRailDashboard) {
                    int nid = Integer.parseInt(jArr.getJSONObject(i).getString("QuestionGroupID"));
                    for (int j = 0; j < objServer.GetActiveClient().arGroupIdsDashFilter.length; j++) {
                        if (nid == objServer.GetActiveClient().arGroupIdsDashFilter[j])
                            arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Text"));
                    }
                } else {
                    arValues.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Text"));
                }

            }

            List<String> arMonths = new ArrayList<>();
            List<String> arYears = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            int nYear = cal.get(Calendar.YEAR);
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


            // The map is created on first use here. An existing list under the same key is
            // replaced below.
            if (objServer.mapReportFilters == null)
                objServer.mapReportFilters = new HashMap<Integer, ArrayList<DashboardFilter>>();

            ArrayList<DashboardFilter> filters = new ArrayList<DashboardFilter>();

            DashboardFilter filter = new DashboardFilter(Globals.activity.objServer, "FromMonth", "", true, 1);
            filter.SetValues(arMonths);
            filter.bAlwaysPresent = true;
            // Calendar.MONTH is zero-based, matching the arMonths order. In March it is 2, which
            // selects Month3.
            int nCurrentMonth = cal.get(Calendar.MONTH);
            filter.SetDefaultSelected(nCurrentMonth);
            filters.add(filter);

            filter = new DashboardFilter(Globals.activity.objServer, "ToMonth", "", true, 1);
            filter.SetValues(arMonths);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(nCurrentMonth);
            filters.add(filter);

            filter = new DashboardFilter(objServer, "QuestionID", "", false, 0);
            filter.SetValues(arValues);
            filter.bAlwaysPresent = true;
            filter.SetDefaultSelected(0);
            filters.add(filter);

            objServer.mapReportFilters.put(11000, filters);

        } catch (Exception ex) {

        }
    }

    private void GetLocationsByROM() {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
            builder.addTextBody("RomID", objServer.GetFilterValueByName("auditorFilter"));
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_ROMS_LOCATIONS_FILTER, builder);

            if (jsonResponse == null) return;
            // The map is replaced before parsing. A parse failure is caught below and leaves it
            // null rather than half filled.
            objServer.mapROMLocationsFilter = new TwoWayHashmap<Integer, String>();
            objServer.mapROMLocationsFilter.put(0, "--- Branch Name ---");
            JSONArray jArr = jsonResponse.getJSONArray("Data");
            for (int i = 0; i < jArr.length(); i++) {
                objServer.mapROMLocationsFilter.put(Integer.parseInt(jArr.getJSONObject(i).getString("ID")), jArr.getJSONObject(i).getString("Value"));
            }

            if (objServer.mapROMLocationsFilter != null) {
                if (objServer.DoesFilterExists("auditorLocationFilter")) {
                    // An existing filter only gets new values, keeping its position and its reset
                    // links.
                    objServer.filters.get(objServer.GetFilterPosition("auditorLocationFilter")).SetValues(objServer.mapROMLocationsFilter);
                } else {
                    DashboardFilter filter = new DashboardFilter(objServer, "auditorLocationFilter", "", false, 0);
                    filter.SetValues(objServer.mapROMLocationsFilter);
                    filter.isStringValueType = false;
                    objServer.filters.add(filter);
                }
            }
        } catch (Exception ex) {
            objServer.mapROMLocationsFilter = null;
        }
    }

    private void GetDatePeriods() {
        try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.addTextBody("CustomerID", "" + objServer.GetActiveClient().nId);
                JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_DATE_PERIODS, builder);
                if(jsonResponse == null) return;

                objServer.arDatePeriods = new ArrayList<>();
                JSONArray jArr = jsonResponse.getJSONArray("Data");
                        for(int i = 0; i < jArr.length(); i++){
                        DatePeriodInfo oInfo = new DatePeriodInfo();
                        oInfo.strBeginDate =  jArr.getJSONObject(i).getString("BeginDate");
                        oInfo.strEndDate = jArr.getJSONObject(i).getString("EndDate");
                        oInfo.strName = jArr.getJSONObject(i).getString("Name");
                        oInfo.nId = jArr.getJSONObject(i).getInt("ID");
                        objServer.arDatePeriods.add(oInfo);
                        // Set inside the loop, so an empty Data array leaves the flag unchanged.
                        objServer.bHaveDatePeriods = true;
                    }

                // -1 means no period has been chosen yet, so a refresh keeps an existing choice.
                // With a single period it becomes 0 without checking dates.
                if(objServer.nDatePeriod == -1) {
                    objServer.nDatePeriod = 0;
                    if (objServer.arDatePeriods.size() > 1) {
                        // select the period that contains the current date
                        Date dateNow = Calendar.getInstance().getTime();
                        for (int i = 0; i < objServer.arDatePeriods.size(); i++) {
                            Date startDate = ConvertToDate(objServer.arDatePeriods.get(i).strBeginDate);
                            Date endDate = ConvertToDate(objServer.arDatePeriods.get(i).strEndDate);

                            // Both bounds are strict and ConvertToDate gives midnight. Any moment
                            // after midnight on the end day is not before the end, so that day
                            // matches no period and the default 0 stays.
                            if (dateNow.after(startDate) && dateNow.before(endDate)) {
                                objServer.nDatePeriod = i;
                                break;
                            }
                        }
                    }
                }

                if(objServer.arDatePeriods.size() > 0){
                    DashboardFilter filter = new DashboardFilter(objServer, "DatePeriodID", m_activity.getString(R.string.DashMonth), false, 0);
                    TwoWayHashmap<Integer, String> hmValues = new TwoWayHashmap<>();
                    for(int i = 0; i < objServer.arDatePeriods.size(); i++){
                        hmValues.put(objServer.arDatePeriods.get(i).nId, objServer.arDatePeriods.get(i).strName);
                    }
                    filter.SetValues(hmValues);
                    filter.bAlwaysPresent = true;
                    // This is the position in arDatePeriods chosen above, not a period ID.
                    filter.SetDefaultSelected(objServer.nDatePeriod);
                    // The period filter goes first in the list and replaces the separate Month and
                    // Year filters.
                    objServer.filters.add(0, filter);
                    objServer.filters.remove(objServer.GetFilterByName("Month"));
                    objServer.filters.remove(objServer.GetFilterByName("Year"));
                }
            } catch (Exception e) {
                // Any parse or request failure marks date periods as unavailable.
                objServer.bHaveDatePeriods = false;
            }
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat state. An unparsable string yields
     * the current time, which makes the containment test above fail for that period.
     */
    private Date ConvertToDate(String strDate){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Only this method reports an outcome. m_bResult becomes true only after the URL is stored; a
     * null response returns early and leaves m_bResult, m_strResult and m_exLastException as they
     * were.
     */
    private void GetPdf(){
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addTextBody("AuditID", "" + objServer.GetActiveAudit(false).nId);
            JSONObject jsonResponse = DoHttpPostEx(CommonURLs.URL_GET_VODAFONE_PDF, builder);
            if(jsonResponse == null) return;


            // Data is read as a plain string and stored for later use.
            objServer.strVodafonePdfUrl = jsonResponse.getString("Data");

        }
        catch(Exception ex){
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }
}
