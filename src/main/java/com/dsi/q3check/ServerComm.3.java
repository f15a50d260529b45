package com.dsi.q3check;
import android.os.AsyncTask;
import com.dsi.q3check.DataModels.ManagersDashboardData;
import com.dsi.q3check.custom.TwoWayHashmap;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerComm extends AsyncTask<String, Integer, Void>
{
	public	boolean				m_bResult						=		false;						//	Server Logic result
    private String              m_strResult                     =       "";                         //	Error description
    private Exception           m_exLastException               =       null;                       //  Last exception (if any) caught
    ServerManager               objServer                       ;
	int                         nMonth                          =       0;
	public		String			strObjectType					=		"";
	public		String			strAuditTypes					=		"";

    private void GetUsersForTask()
    {
        try
        {
            MultipartEntityBuilder objMultipartEntityBuilder = MultipartEntityBuilder.create();
            objMultipartEntityBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");
            objMultipartEntityBuilder.addTextBody("ObjectID", objServer.GetActiveObject().nId + "");
            objMultipartEntityBuilder.addTextBody("UserID", objServer.nUserId + "");

            JSONObject  objReply = DoHttpPostEx(CommonURLs.URL_GET_OBJECT_USERS, objMultipartEntityBuilder);

            if(objReply == null)
                return;

            // The map is assigned before parsing, so a missing "Data" array or a bad row leaves an
            // empty or partly filled map.
            objServer.mapUsersForTask = new TwoWayHashmap<Integer, String>();
            JSONArray   objData = objReply.getJSONArray("Data");

            for(int i = 0; i < objData.length(); i++)
            {
                objServer.mapUsersForTask.put(objData.getJSONObject(i).getInt("ID"), objData.getJSONObject(i).getString("Name"));
            }
        }
        catch(Exception ex)
        {
            // On any failure the message and exception are kept for the caller and the result is
            // cleared.
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        // Only reached when a reply arrived and every row was parsed.
        m_bResult = true;
    }

    private void GetNotCompletedLocations()
    {
        try
        {
            MultipartEntityBuilder objMultipartEntityBuilder = MultipartEntityBuilder.create();
            objMultipartEntityBuilder.addTextBody("CustomerID", objServer.GetActiveClient().nId + "");


            // ObjectType is left out of the request when the server's object type is "Total".
            if(!"Total".equals(objServer.strObjectType))
            {
                objMultipartEntityBuilder.addTextBody("ObjectType", strObjectType);
            }
            objMultipartEntityBuilder.addTextBody("JointFilter", strAuditTypes);
            objMultipartEntityBuilder.addTextBody("Month", nMonth + "");
            // Month and JointFilter are already sent above
            for(int i = 0; i < objServer.filters.size(); i++)
            {
                    // Other filters are sent only when their selected index is not 0 or they are
                    // flagged always present.
                    if(
                           objServer.filters.get(i).strFilterName.compareTo("Month") != 0 &&
                           objServer.filters.get(i).strFilterName.compareTo("JointFilter") != 0)
                        if(objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
            {
                objMultipartEntityBuilder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue());
            }
            }


            JSONObject  objReply = DoHttpPostEx(CommonURLs.URL_GET_NOT_COMPLETED_LOCATIONS, objMultipartEntityBuilder);

            // A null reply returns without touching m_bResult, so it keeps its earlier value
            // (false at first), and the previous map stays in place.
            if(objReply == null)
                return;

            // The map is assigned before parsing, so an exception below leaves objServer holding
            // an empty or partly filled map.
            objServer.mapNotCompletedLocations = new LinkedHashMap<>();
            JSONArray   objData = objReply.getJSONArray("Data");

            for(int i = 0; i < objData.length(); i++)
            {
                // The row index is prefixed to each name so that rows with the same Name stay
                // separate keys, e.g. row 2 "Lobby" becomes "2Lobby"; the LinkedHashMap keeps the
                // server's order.
                objServer.mapNotCompletedLocations.put(i + objData.getJSONObject(i).getString("Name"), objData.getJSONObject(i).getString("Value"));
            }
        }
        catch(Exception ex)
        {
            m_strResult = ex.getMessage();
            m_exLastException = ex;
            m_bResult = false;
            return;
        }

        m_bResult = true;
    }

	private void GetManagersReports()
	{
		try
		{
			MultipartEntityBuilder objMultipartEntityBuilder = MultipartEntityBuilder.create();
			Charset utf8Charset = Charset.forName("utf-8");
			ContentType utf8ContentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), utf8Charset);

			for(int i = 0; i < objServer.filters.size(); i++)
			{
				// A filter is posted only when its selected index is not 0 or it is flagged always
				// present.
				if(objServer.filters.get(i).nSelectedIndex != 0 || objServer.filters.get(i).bAlwaysPresent)
                {
                    objMultipartEntityBuilder.addTextBody(objServer.filters.get(i).GetFilterNamer(), objServer.filters.get(i).GetFilterValue());
                }
			}

			// Call server
			JSONObject objReply = DoHttpPostEx(CommonURLs.URL_GET_MANGERS_REPORTS, objMultipartEntityBuilder);

			if(objReply == null)
				return;

			objServer.objManagersDashboardData = new ManagersDashboardData(objReply.getJSONObject("Data"));
		}
		catch(Exception ex)
		{
			m_strResult = ex.getMessage();
			m_exLastException = ex;
			m_bResult = false;
			return;
		}

		m_bResult = true;
	}
}
