/*
 * Feeds an expandable list from a list of header titles and a map from each title to its list of
 * child strings. Group and child rows are found by position through that pair, so each header
 * needs an entry in the map. Child rows get a gold, silver, bronze or plain rounded background
 * from the nObjType of a server object, which is looked up by position through Globals.activity.
 * The activity's current page and server data must therefore line up with the row positions.
 * UpdateData and UpdateChildData swap in new collections and notify the list.
 */
package com.dsi.q3check.custom.GUI;

import URLS.URLS_2;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dsi.q3check.Globals;
import com.dsi.q3check.MainActivity;
import com.dsi.q3check.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter  implements Filterable {

	private Context _context;
	private List<String> _listDataHeader; // header titles
	// child data in format of header title, child title
	private HashMap<String, List<String>> _listDataChild;
	private Filter myFilter;

	/**
	 * Keeps the given list and map references themselves, so later changes to those collections
	 * appear once the list is notified.
	 */
	public ExpandableListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<String>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	/**
	 * Replaces only the child map and keeps the headers, so the new map must be keyed by the same
	 * titles. The changed and the invalidated notifications are both sent.
	 */
	public void UpdateChildData(HashMap<String, List<String>> listChildData)
	{
		this._listDataChild = listChildData;
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	public void UpdateData(List<String> listDataHeader, HashMap<String, List<String>> listChildData)
	{
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	
	/**
	 * Two lookups: the header title at groupPosition, then that title's list at childPosition. A
	 * title with no map entry ends in a NullPointerException here.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	/**
	 * Ids are plain positions and are unique only inside one group, matching hasStableIds
	 * returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {


		final String childText = (String) getChild(groupPosition, childPosition);
		// Inflates list_item only when no recycled row is offered. A recycled row is reused as is,
		// with gravity, text, background and size set again below.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item,
					null);
		}

		TextView txtListChild = (TextView) convertView
				.findViewById(R.id.lblListItem);
		
		txtListChild.setGravity(Gravity.LEFT);
		
		txtListChild.setText(childText);
		
		// Only the CitAudit system type recolours the child text; other types keep the colour from
		// the layout.
		if (Globals.GetSystemType() == Globals.eSystemTypes.CitAudit)
		{
			txtListChild.setTextColor(Globals.activity.getResources().getColor(R.color.GroupTextColor));
		}
		// If a lookup throws, the row gets the plain rounded corner, not the background a recycled
		// row already had.
		try
		{
		// On the audits page, or on the dashboard while audits are listed, the child position
		// picks an audit, and its nObjectId leads to the object. Elsewhere the object is found
		// directly by group and child position. In both cases nObjType 1, 2 and 3 give gold,
		// silver and bronze, and any other value gives the plain corner.
		if (Globals.activity.CurrPage == MainActivity.Pages.PAGE_VIEW_AUDITS ||
					(Globals.activity.CurrPage == MainActivity.Pages.PAGE_DASHBOARD && Globals.activity.isAuditsListed) ||
						Globals.activity.CurrPage == MainActivity.Pages.PAGE_VIEW_AUDITS)
		{
			if (Globals.activity.objServer.GetObjectByID(Globals.activity.objServer.GetAuditByChildIndex(childPosition).nObjectId).nObjType == 1)
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_gold));
			else if (Globals.activity.objServer.GetObjectByID(Globals.activity.objServer.GetAuditByChildIndex(childPosition).nObjectId).nObjType == 2)
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_silver));
			else if (Globals.activity.objServer.GetObjectByID(Globals.activity.objServer.GetAuditByChildIndex(childPosition).nObjectId).nObjType == 3)
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_bronze));
			else
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
		}
		else
		{
			if (Globals.activity.objServer.GetObjectByChildIndex(groupPosition,childPosition).nObjType == 1)
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_gold));
			else if (Globals.activity.objServer.GetObjectByChildIndex(groupPosition,childPosition).nObjType == 2)
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_silver));
			else if (Globals.activity.objServer.GetObjectByChildIndex(groupPosition,childPosition).nObjType == 3)
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_bronze));
			else
				txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
		}
		}
		catch(Exception e)
		{
			txtListChild.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
		}
		txtListChild.setTextSize(Globals.txtSizeLarge);
		return convertView;
	}

	/**
	 * Any failure, such as a position past the header list or a title missing from the map, is
	 * printed and reported as zero children. The group then shows no children.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		
		try
		{
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}


	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		// Group rows are inflated from list_group only when not recycled. Each time, they get
		// centred text, the typeface URLS_2 returns for true, the large text size and the group
		// text colour.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group,
					null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		
		lblListHeader.setGravity(Gravity.CENTER);
		
		lblListHeader.setTypeface(URLS_2.GetTypeFace(Globals.activity.getBaseContext(),true));
		lblListHeader.setText(headerTitle);
		
		lblListHeader.setTextSize(Globals.txtSizeLarge);
		
		lblListHeader.setTextColor(Globals.activity.getResources().getColor(R.color.GroupTextColor));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}



	@Override
	public Filter getFilter() {
		return myFilter;
	}

}
