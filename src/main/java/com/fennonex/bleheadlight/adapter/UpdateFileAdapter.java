/*
 * Keeps a list of files for display and lets the user mark one as the update file. The choice is
 * stored under "updatefile_path" in the "bleheadlight" shared preferences. getView rebuilds each
 * row, re-checks the row matching the stored path, and on every toggle writes or clears that path,
 * then sends message 2 to the handler.
 */
package com.fennonex.bleheadlight.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateFileAdapter extends BaseAdapter{
	
	/**
	 * Positions in getView index this list; the mutators below do not call notifyDataSetChanged,
	 * so the caller must after changing it.
	 */
	private List<File> fileList = new ArrayList<File>();
	private Context mcontext;
	private Handler myhander;
	public UpdateFileAdapter(Context context,Handler handler){
		fileList = new ArrayList<File>();
		mcontext = context;
		myhander = handler;
		mInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	private 	LayoutInflater mInflater;
	@Override
	public int getCount() {
	
		return fileList.size();
	}

	@Override
	public File getItem(int position) {
		
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// Ids are positions, so they shift whenever a file is added or removed.
		return position;
	}
	public void Remove_All(){
		if(fileList != null) fileList.clear();
	}
	public void add_File(File file){
		
		fileList.add(file);
		
	}
	public void  Del_file(File file){
		// Removes only the first equal entry; File equality compares path names, so another File
		// with the same path matches.
		fileList.remove(file);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SharedPreferences sharedPreferences = mcontext.getSharedPreferences("bleheadlight",
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		String stored_path = sharedPreferences.getString("updatefile_path", "");
		// A new row is inflated on every call and convertView is ignored, so no listener or
		// checked state carries over.
		View view = mInflater.inflate(R.layout.updatefile_item, null);
		TextView updatefile_title =(TextView) view.findViewById(R.id.file_title);
		final CheckBox check_file_box =(CheckBox) view.findViewById(R.id.check_file_box);
		updatefile_title.setText(fileList.get(position).getName());
		check_file_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					// Checking overwrites any earlier choice; other rows stay drawn as checked
					// until the list redraws.
					editor.putString("updatefile_path", fileList.get(position).getAbsolutePath());
					editor.commit();
					
				}else if (fileList.get(position).getAbsolutePath().equals(sharedPreferences.getString("updatefile_path", ""))){
					
						// Unchecking the row of the stored path clears it; another row's choice stays.
						SharedPreferences.Editor clearEditor = mcontext.getSharedPreferences("bleheadlight",Context.MODE_PRIVATE).edit();
						clearEditor.putString("updatefile_path", "");
						clearEditor.commit();
			
				}
				myhander.sendEmptyMessage(2);
			}
		});
		//回显是否有选中的内容
		
		if (!TextUtils.isEmpty(stored_path)) {
			if (stored_path.equals(fileList.get(position).getAbsolutePath())) {
				
				// The listener is already attached, so if the box starts unchecked this fires it,
				// rewriting the same path and sending message 2 again.
				check_file_box.setChecked(true);
			}
		}
		
		return view;
	}
	

}
