/*
 * Backs the folder list with one row per Mp3FolderInfo and tracks each row's check in a boolean
 * array parallel to the folder list. It also provides section keys for fast scrolling. The
 * constructor maps each folder name's first character, through Util.getChosung, to the first row
 * with that key, then sorts the keys into sections. It restores checks by matching the saved
 * "brbzzzi"-separated paths against each folder path. A row tap flips that row's flag, recolors
 * the row and calls the host activity's save(), so the context passed in must be a
 * ZZZIFolderListActivity.
 */
package kr.dorsania.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kr.dorsania.R;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.model.Mp3FolderInfo;

public class ZZZIFolderListAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Indexed like folders. It is handed out by reference through getCheckedFolder, so the
	 * activity reads live values.
	 */
	private boolean[] checkedFolders = null;
	/**
	 * A single field that getView reassigns on each call.
	 */
	private ViewHolder holder = null;
	private ArrayList<Mp3FolderInfo> folders;
	/**
	 * Maps each section key to the lowest row position whose folder name gives that key.
	 */
	private HashMap<String, Integer> sectionIndexMap = new HashMap<String, Integer>();
	private String[] sections = null;

	public ZZZIFolderListAdapter(Context context,
								 ArrayList<Mp3FolderInfo> folders) {
		super();
		this.context = context;
		this.folders = folders;
		this.inflater = LayoutInflater.from(context);
		checkedFolders = new boolean[this.folders.size()];
		// The loop walks backwards so that earlier positions overwrite later ones. If rows 0 and 1
		// give the same key, that key ends up mapped to 0.
		for (int index = this.folders.size() - 1; index >= 0; index--) {
			String key = this.folders.get(index).getFolderName();
			sectionIndexMap.put(Util.getChosung(key.substring(0, 1)), index);
		}
		Iterator<String> iter = sectionIndexMap.keySet().iterator();
		List<String> filesIndexList = new ArrayList<String>();
		while (iter.hasNext()) {
			String key = iter.next();
			// Null keys are left out of the sections.
			if(key != null) {
				filesIndexList.add(key);
			}
		}
		// sections stays null when no keys were collected.
		if (filesIndexList.size() > 0) {
			Collections.sort(filesIndexList);

			sections = new String[filesIndexList.size()];
			filesIndexList.toArray(sections);

			for (int i = 0; i < this.folders.size(); i++) {
				checkedFolders[i] = false;
			}

			// Reads the value written by the activity's save(): folder paths joined by "brbzzzi".
			String savePath = PreferenceUtil.getInstance().getString(context, "zzzi_global_setting_music_folder", "");
			if (savePath != null && !savePath.equals("")) {
				String [] paths = savePath.split("brbzzzi");
				// A folder is checked only when its path exactly equals one saved path, including
				// the trailing slash.
				for (int i = 0; i < this.folders.size(); i++) {
					for (int j = 0; j < paths.length; j++)
						if (this.folders.get(i).getFolderPath().equals(paths[j])) {
							checkedFolders[i] = true;
							break;
						}

				}

			}
		}
	}

	public int getCount() {
		return folders.size();
	}

	public Mp3FolderInfo getItem(int index) {
		return folders.get(index);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are inflated and looked up only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.zzzi_folder_list_row,
					parent, false);
			holder.layoutRow = (LinearLayout) convertView.findViewById(R.id.layout_row);
			holder.folderName = (TextView) convertView .findViewById(R.id.folder_name);
			holder.fileNames = (TextView) convertView .findViewById(R.id.file_names);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();


		// A new listener is attached on each bind because a recycled row can show a different
		// position; it holds this row's TextViews.
		holder.layoutRow.setOnClickListener( new FolderClickListener(position, holder.folderName, holder.fileNames));

		// Checked rows use the folder_cancel color, and all other rows use the default text color.
		if ( checkedFolders[position] ) {
			holder.folderName.setTextColor(context.getResources().getColor(R.color.folder_cancel));
			holder.fileNames.setTextColor(context.getResources().getColor(R.color.folder_cancel));
		}
		else {
			holder.folderName.setTextColor(context.getResources().getColor(R.color.default_text_color));
			holder.fileNames.setTextColor(context.getResources().getColor(R.color.default_text_color));
		}

		// The row shows the last path segment plus the file count, so "/sdcard/Music/" with 3
		// files shows "Music (3)". The path "/" splits to an empty array and shows "Folder (n)".
		String [] pathToks = folders.get(position).getFolderPath().split("/");
		String folderName = "Folder";
		if ( pathToks.length >= 1 )
			folderName = pathToks[pathToks.length-1];
		holder.folderName.setText(folderName + " (" + folders.get(position).getCount() + ")");
		holder.fileNames.setText( folders.get(position).getFileNames() );

		return convertView;
	}

	class FolderClickListener implements View.OnClickListener {
		private int position = -1;
		private TextView folderName = null;
		private TextView fileNames = null;

		public FolderClickListener(int position, TextView folderName, TextView fileNames) {
			 this.position = position;
			 this.folderName = folderName;
			 this.fileNames = fileNames;
		}

		@Override
		public void onClick(View v) {
			// Flips the flag and recolors only this row's views. It then calls the activity's
			// save(), so every tap is stored at once.
			checkedFolders[this.position] = ! checkedFolders[this.position];
			if ( checkedFolders[this.position] ) {
				this.folderName.setTextColor(context.getResources().getColor(R.color.folder_cancel));
				this.fileNames.setTextColor(context.getResources().getColor(R.color.folder_cancel));
			}
			else {
				this.folderName.setTextColor(context.getResources().getColor(R.color.default_text_color));
				this.fileNames.setTextColor(context.getResources().getColor(R.color.default_text_color));
			}
			((ZZZIFolderListActivity)context).save();
		}

	}

	static class ViewHolder {
		LinearLayout layoutRow;
		TextView folderName;
		TextView fileNames;
	}

	public boolean[] getCheckedFolder() {
		return checkedFolders;
	}

	/**
	 * Goes from the section index to its key in sections, then to the first row with that key
	 * through sectionIndexMap.
	 */
	@Override
	public int getPositionForSection(int section) {
		String letter = sections[section];

		return sectionIndexMap.get(letter).intValue();
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * Clears every check and redraws the list. Nothing is saved here; the caller writes the
	 * preferences itself.
	 */
	public void reset() {
		if(folders != null && folders.size() > 0) {
			for(int i = 0; i < folders.size(); i++) {
				checkedFolders[i] = false;
			}
			notifyDataSetChanged();
		}
	}

}
