/*
 * Lists running processes held in memory, each row showing icon, label, memory in MB and a
 * checkbox. Check state lives in a map keyed by package name that the caller supplies, and every
 * change is mirrored into TaskManager through addPackageNames and removePackageNames. TaskManager
 * also serves as the context for inflating rows and loading strings. Rows are appended with
 * addTask or replaced all at once with setTasks.
 */
package com.galmera.security2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.TaskManager;
import com.galmera.security2.data.ProcessInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskListAdapter extends BaseAdapter {
	private List<ProcessInfo> _tasks;
	private TaskManager _taskManager;
	/**
	 * Its entries decide each checkbox state and must stay in step with the package names held by
	 * TaskManager.
	 */
	private Map<String, Boolean> _mapCheckBoxStatus = null;

	public TaskListAdapter(TaskManager taskManager, Map<String, Boolean> mapCheckBoxStatus) {
		_taskManager = taskManager;
		_tasks = new ArrayList<ProcessInfo>();
		_mapCheckBoxStatus = mapCheckBoxStatus;
	}

	public void addTask(ProcessInfo info) {
		_tasks.add(info);
	}
	
	public ProcessInfo getTask(int position) {
		return _tasks.get(position);
	}
	
	/**
	 * Replaces the list reference itself, so later addTask calls add to the caller's list. Rows
	 * change only after notifyDataSetChanged is called.
	 */
	public void setTasks(List<ProcessInfo> infos) {
		_tasks = infos;
	}

	@Override
	public int getCount() {
		return _tasks.size();
	}

	@Override
	public Object getItem(int arg0) {
		return _tasks.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Ids are positions, so they change whenever the list changes.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ProcessInfo info = _tasks.get(position);
		ViewHolder holder;
        if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) _taskManager
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.task_list_row, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.infoView = (TextView) convertView.findViewById(R.id.info);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.iconView.setImageBitmap(info.getBitmap());
        holder.nameView.setText(info.getLabelName());
        // For example, 45 MB gives "<memory label>: 45MB".
        String memoryInfo = _taskManager.getString(R.string.memory)+": "+info.getMemoryInMB()+"MB";
        holder.infoView.setText(memoryInfo);
        final String packageName = info.getPackageName();
        // Defaults for a package not yet in the map: non-service processes start checked and are
        // added to TaskManager; services start unchecked. TaskManager's ScanTask applies the same
        // defaults as each process is listed, so rows never bound are in the map too.
        if (!_mapCheckBoxStatus.containsKey(packageName)) {
			_mapCheckBoxStatus.put(packageName, !info.getIsService());
			if(!info.getIsService()) {
				_taskManager.addPackageNames(info.getPackageName());
			}
		}
		boolean isChecked = _mapCheckBoxStatus.get(packageName);
		holder.checkBox.setChecked(isChecked);
		// The listener is rebound on each call so a recycled checkbox acts on the package it now
		// shows. A click flips the stored value, then adds the package to TaskManager or removes
		// it to match.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean toggle = !_mapCheckBoxStatus.get(packageName);
				_mapCheckBoxStatus.put(packageName, toggle);
				if (toggle) {
					_taskManager.addPackageNames(packageName);
				} else {
					_taskManager.removePackageNames(packageName);
				}
			}
		});
        	return convertView;
	}
	
	private static final class ViewHolder {
		TextView nameView;
		TextView infoView;
		ImageView iconView;
		CheckBox checkBox;
	}
	
	/**
	 * Only forwards to BaseAdapter, which makes attached views call getCount and getView again.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
}
