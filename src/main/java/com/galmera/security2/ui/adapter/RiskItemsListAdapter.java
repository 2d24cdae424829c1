/*
 * Presents a scan summary as an expandable list of five fixed groups: malware, high, middle and
 * low risk apps, then risky settings. The group index picks both the title and description set up
 * in initData and the summary list that supplies the children. Index 4, like any index above 3,
 * maps to settingRisks. App children show icon, name and, for packages the shared APPCacheManager
 * marks as viruses, the virus description. Setting children are integer ids whose texts come from
 * the summary. Expansion is tracked locally through the expand and collapse callbacks.
 */
package com.galmera.security2.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.rpc.security.model.VirusItem;
import com.galmera.security2.R;
import com.galmera.security2.data.ScanSummeryInfo;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class RiskItemsListAdapter extends BaseExpandableListAdapter {

	private Context _ctx = null;

	/**
	 * Read on every bind and never copied, so changes to its lists appear when the list view next
	 * redraws.
	 */
	private ScanSummeryInfo _summary;

	/**
	 * String resource ids for group titles and descriptions. Position in each list is the group
	 * index, so both lists must keep the same order as the index branches in getChild and
	 * getGroupView.
	 */
	private List<Integer> _groupList = null;
	private List<Integer> _groupDescList = null;

	/**
	 * One expanded flag per group, indexed like _groupList. It must hold as many entries as there
	 * are groups, or the expand callbacks and getGroupView throw IndexOutOfBoundsException.
	 */
	private List<Boolean> _isExpanded;
	
	public RiskItemsListAdapter(Context context, ScanSummeryInfo summary) {
		_ctx = context;
		_groupList = new ArrayList<Integer>();
		_groupDescList = new ArrayList<Integer>();
		_summary = summary;
		_isExpanded = new ArrayList<Boolean>();
		initData();
	}

	/**
	 * Adds five entries to each list in the same order. Adding a group means extending all three
	 * lists and every index branch.
	 */
	private void initData() {
		_groupList.add(R.string.malware);
		_groupList.add(R.string.high_risk);
		_groupList.add(R.string.middle_risk);
		_groupList.add(R.string.low_risk);
		_groupList.add(R.string.settings_risk);

		_groupDescList.add(R.string.malware_desc);
		_groupDescList.add(R.string.high_risk_desc);
		_groupDescList.add(R.string.middle_risk_desc);
		_groupDescList.add(R.string.low_risk_desc);
		_groupDescList.add(R.string.settings_risk_desc);

		_isExpanded.add(false);
		_isExpanded.add(false);
		_isExpanded.add(false);
		_isExpanded.add(false);
		_isExpanded.add(false);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Returns a SuperAppInfo for groups 0 to 3 and an Integer setting id for any other index, so
	 * callers must cast by group; for example, getChild(4, 0) is the first entry of settingRisks.
	 */
	@Override
	public Object getChild(int groupIndex, int childIndex) {
		return groupIndex==0?_summary.malware.get(childIndex):(groupIndex==1?_summary.highRisks.get(childIndex):(groupIndex==2?_summary.middleRisks.get(childIndex):(groupIndex==3?_summary.lowRisks.get(childIndex):_summary.settingRisks.get(childIndex))));
	}

	/**
	 * Ids are only positions within a group, so the same id repeats across groups; hasStableIds
	 * returns false to match.
	 */
	@Override
	public long getChildId(int groupIndex, int childIndex) {
		return childIndex;
	}

	@Override
	public View getChildView(int groupIndex, int childIndex, boolean arg2,
			View convertView, ViewGroup parent) {
		
		// app stays null only in the settings group. That null selects the setting layout below,
		// with actionId carrying the setting id.
		SuperAppInfo app = null;
		int actionId = 0;
		
		if(groupIndex == 0) {
			app = _summary.malware.get(childIndex); 
		}else if(groupIndex == 1) {
			app = _summary.highRisks.get(childIndex);
		}else if(groupIndex == 2) {
			app = _summary.middleRisks.get(childIndex);
		}else if(groupIndex == 3) {
			app = _summary.lowRisks.get(childIndex);
		}else {
			 actionId = _summary.settingRisks.get(childIndex);
		}
		
		ChildViewHolder holder;
        // Rows are inflated once and then reused; the holder kept in the tag saves repeated
        // findViewById calls.
        if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.risk_items_child_row, null);
			holder = new ChildViewHolder();
			holder.nameView =  (TextView) convertView.findViewById(R.id.title);
			holder.descView = (TextView) convertView.findViewById(R.id.desc);
			holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        
        // Setting rows hide the icon but keep its space and always show the description. Both
        // paths set every visibility because a recycled view may come from the other kind of row.
        if(app == null) {
        	holder.iconView.setVisibility(View.INVISIBLE);
        	holder.descView.setVisibility(View.VISIBLE);
        	holder.nameView.setText( _summary.getRiskSettingsTitle(actionId));
        	holder.descView.setText(_summary.getRiskSettingsDesc(actionId));
        } else {
        	
        	// A virus match in the shared cache shows its description. With no match, or with an
        	// empty description, the description line is removed with GONE.
        	boolean isVirus = APPCacheManager.INSTANCE.isVirus(app.packageName);
        	if(isVirus) {
        		VirusItem virusItem = APPCacheManager.INSTANCE.getVirusByPackageName(app.packageName);
        		String virusDesc = virusItem.getDesc();
        		if(StringUtil.isNotEmpty(virusDesc)) {
        			holder.descView.setVisibility(View.VISIBLE);
        			holder.descView.setText(virusDesc);
        		}else {
        			holder.descView.setVisibility(View.GONE);
        		}
        	}else {
        		holder.descView.setVisibility(View.GONE);
        	}
        	holder.iconView.setVisibility(View.VISIBLE);
        	if(app.bitmap != null) {
        	   holder.iconView.setImageBitmap(app.bitmap);
        	} else {
        	   // Clears the image so a recycled row does not keep another app's icon.
        	   holder.iconView.setImageDrawable(null);
        	}
           holder.nameView.setText(app.name);
        }
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupIndex) {
		return groupIndex==0?_summary.malware.size():(groupIndex==1?_summary.highRisks.size():(groupIndex==2?_summary.middleRisks.size():(groupIndex==3?_summary.lowRisks.size():_summary.settingRisks.size())));
	}

	@Override
	public Object getGroup(int groupIndex) {
		return _groupList.get(groupIndex);
	}

	@Override
	public int getGroupCount() {
		return _groupList.size();
	}

	@Override
	public long getGroupId(int groupIndex) {
		return groupIndex;
	}

	private int getColor(int resId) {
		return _ctx.getResources().getColor(resId);
	}
	
	@Override
	public View getGroupView(int groupIndex, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.risk_items_group_row, null);
			holder = new GroupViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.descView = (TextView) convertView.findViewById(R.id.desc);
			holder.statusIconView = (ImageView) convertView.findViewById(R.id.status_icon);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		
		// The group's child count is appended to the title. For example, three malware
		// entries give "<malware label> (3)".
		int childCount = 0;
		// A group with children gets a warning colour and icon. Malware uses the dangerous pair,
		// high risk and settings use the suspicion pair, and middle and low risk use the safe
		// colour with the low-risk icon. Empty groups get black text and the safe icon.
		if(groupIndex == 0) {
			childCount = _summary.malware.size();
			if(childCount > 0){
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.nameView.setTextColor(getColor(R.color.dangerous));
				holder.statusIconView.setImageResource(R.drawable.dangerous);
			}else {
				holder.nameView.setTextColor(Color.BLACK);
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.statusIconView.setImageResource(R.drawable.safe);
			}
			
		}else if(groupIndex == 1) {
			childCount = _summary.highRisks.size();
			if(childCount > 0) {
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.nameView.setTextColor(getColor(R.color.suspision));
				holder.statusIconView.setImageResource(R.drawable.suspision);
			}else {
				holder.nameView.setTextColor(Color.BLACK);
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.statusIconView.setImageResource(R.drawable.safe);
			}
			
		}else if(groupIndex == 2) {
			childCount = _summary.middleRisks.size();
			if(childCount >0) {
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.nameView.setTextColor(getColor(R.color.safe));
				holder.statusIconView.setImageResource(R.drawable.low_risk);
			} else {
				holder.nameView.setTextColor(Color.BLACK);
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.statusIconView.setImageResource(R.drawable.safe);
			}
		}else if(groupIndex == 3) {
			childCount = _summary.lowRisks.size();
			if(childCount > 0) {
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.nameView.setTextColor(getColor(R.color.safe));
				holder.statusIconView.setImageResource(R.drawable.low_risk);
			}else {
				holder.nameView.setTextColor(Color.BLACK);
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.statusIconView.setImageResource(R.drawable.safe);
			}
		}else {
			childCount = _summary.settingRisks.size();
			if(childCount > 0) {
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.nameView.setTextColor(getColor(R.color.suspision));
				holder.statusIconView.setImageResource(R.drawable.suspision);
			}else {
				holder.nameView.setTextColor(Color.BLACK);
				holder.statusIconView.setVisibility(View.VISIBLE);
				holder.statusIconView.setImageResource(R.drawable.safe);
			}
		}
		
		holder.nameView
				.setText(_ctx.getString(_groupList.get(groupIndex)) +" ("+childCount+")");
		// setText with an int treats it as a string resource id, so the description id is resolved
		// here.
		holder.descView.setText(_groupDescList.get(groupIndex));
		
		if(groupIndex == 0) {
			childCount = _summary.malware.size();
		}else if(groupIndex == 1) {
			childCount = _summary.highRisks.size();
		}else if(groupIndex == 2) {
			childCount = _summary.middleRisks.size();
		}else if(groupIndex == 3) {
			childCount = _summary.lowRisks.size();
		}else {
			childCount = _summary.settingRisks.size();
		}
		
		// The description shows only for groups this adapter recorded as expanded; the isExpanded
		// argument is not read.
		if(_isExpanded.get(groupIndex)) {
			holder.descView.setVisibility(View.VISIBLE);
		}else {
			holder.descView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * Always reports non-empty, because the five groups are shown even when none has children.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * The list calls this when a group closes. getGroupView reads the flag on the next redraw.
	 */
	@Override
	public void onGroupCollapsed(int groupIndex) {
		_isExpanded.set(groupIndex, false);
	}

	@Override
	public void onGroupExpanded(int groupIndex) {
		_isExpanded.set(groupIndex, true);
	}

	private static final class GroupViewHolder {
		TextView nameView;
		ImageView statusIconView;
		TextView descView;
	}

	private static final class ChildViewHolder {
		TextView nameView;
		ImageView iconView;
		TextView descView;
	}
}
