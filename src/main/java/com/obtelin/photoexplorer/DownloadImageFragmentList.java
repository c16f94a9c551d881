/*
 * Lists the downloaded folders under one path, either objects or albums, and lets the user open or
 * delete them. newInstance packs the path, titles and level into the arguments. onAttach reports
 * the section to the activity and stores its change listener in a static field that every instance
 * shares. onCreateView shows the title and starts FileLoadTask, whose onPostExecute calls
 * bindGridView to build mAdapter and attach the click and multi-select handlers. Deletions read
 * the adapter's checked positions, delete on a background thread, then remove the deleted entries
 * from the adapter's lists on the UI thread.
 */
package com.obtelin.photoexplorer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtelin.photoexplorer.DownloadImageFragment.FileObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DownloadImageFragmentList extends Fragment {
	
	/**
	 * Argument keys written by newInstance and read back in onCreateView and onAttach.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";
	public static final String ARG_FOLDER = "folderpath";
	public static final String ARG_TITLE = "title";
	public static final String ARG_PARENT_TITLE = "parenttitle";
	public static final String ARG_FOLDER_LEVEL = "folderlevel";
	
	/**
	 * The level decides what FileLoadTask lists and what clicks and deletes do. Level 1 lists
	 * objects and deletes them recursively. Level 2 lists albums and deletes their photo files.
	 * Any other value loads like level 1 but gets no multi-select.
	 */
	public static final int FOLDER_LEVEL_OBJECT = 1;
	public static final int FOLDER_LEVEL_ALBUM = 2;
	
	String mTitle;
	String mParentTitle;
	int mFolderLevel;
	
	/**
	 * Static, so all instances share one listener; each onAttach overwrites it with the attaching
	 * activity's listener.
	 */
	static TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;
	
	/**
	 * Built only in bindGridView after loading ends, so it is null until then; the search callback
	 * and onResume check for that.
	 */
	ListViewImageAdapterFolder mAdapter;
	/**
	 * Shown in FileLoadTask.onPreExecute and dismissed when loading ends or in onDestroy.
	 */
	MyProgressDialog progress;
	ListView listview;
	
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	
	 /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DownloadImageFragmentList newInstance(int sectionNumber, int folderLevel, String Folder, String title, String parentTitle) 
    {
        DownloadImageFragmentList fragment = new DownloadImageFragmentList();	
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(ARG_FOLDER_LEVEL, folderLevel);
        args.putString(ARG_FOLDER, Folder);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PARENT_TITLE, parentTitle);
        // Arguments must be set before the fragment attaches, because onAttach reads the section
        // number from them without a null check.
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		MainActivity activity = ((MainActivity)getActivity());
		// Leaves full-screen mode and shows the action bar again, so the list has normal window
		// chrome even if an earlier screen hid it.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.restoreActionBar();
        activity.getSupportActionBar().show();
        
        // When the activity reports a back navigation, its options menu is rebuilt.
        if (activity.isFromBack)
        {
	        //refresh options menu
	        activity.supportInvalidateOptionsMenu();
        }
        
		if (activity != null)
		{
			// Each query goes to the adapter, which filters and redraws. Queries that arrive
			// before the list has loaded are dropped because mAdapter is still null.
			activity.setOnSearchListener(0, new MainActivity.SearchListener()
			{
				@Override
				public boolean onSearch(String text) 
				{	
					if (mAdapter != null)
					{
						mAdapter.setSearchText(text);
						mAdapter.notifyDataSetChanged();
					}
					return true;
				}
			});
		}
		 
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.d("OptionMenu", "onCreateOptionsMenu_placeholder");
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		// The view is returned empty at once; bindGridView fills it when FileLoadTask finishes.
		View rootView = inflater.inflate(R.layout.fragment_list_placement, container, false);
		Bundle args = getArguments();
		if (args != null)
		{
			mFolderLevel = args.getInt(ARG_FOLDER_LEVEL);
			String folderPath = args.getString(ARG_FOLDER);
			mTitle = args.getString(ARG_TITLE);
			mParentTitle = args.getString(ARG_PARENT_TITLE);
			// The label reads parent/title, so parent "Trip" and title "Day1" give "Trip/Day1".
			// With no parent it shows just the title, and with no title it keeps the layout's
			// text.
			if (!Utils.isEmpty(mTitle))
			{
				TextView lblTitle = (TextView) rootView.findViewById(R.id.lblTitle);
				if (!Utils.isEmpty(mParentTitle))
					lblTitle.setText(mParentTitle + "/" + mTitle);
				else
					lblTitle.setText(mTitle);
			}
			
			// listview must be set before the task starts, since bindGridView uses it.
			listview = (ListView) rootView.findViewById(R.id.lvList);
			// The task reads its folder from mPath, so mPath must be set before execute.
			FileLoadTask _task = new FileLoadTask();
			_task.mPath = folderPath;
			_task.execute();
		}
		return rootView;
	}
	
	/**
	 * Runs on the UI thread from FileLoadTask.onPostExecute. If the list is null or the fragment
	 * has been detached, nothing is bound and no handlers are set.
	 */
	private void bindGridView(ArrayList<DownloadImageFragment.FileObject> _list)
	{
		if (_list != null && getActivity() != null)
		{
			mAdapter = new ListViewImageAdapterFolder(getActivity(), _list, mFolderLevel);
			listview.setAdapter(mAdapter);
			int listCount = _list.size();
			// The info dialog appears only for a non-empty list, and only until that preference
			// key records it as learned.
			if (listCount > 0)
			{
				InfoDialog _dg = new InfoDialog();
				if (!_dg.hasLearned("PREF_USER_LEARNED_SEL_DOWN_ALBUM", getActivity()))
					_dg.show(getFragmentManager(), "info");
			}
			
			MainActivity act = (MainActivity) getActivity();
			if (act != null)
			{
				ActionBar actionBar = act.getSupportActionBar();
				// For three folders the title reads "<downloads title> (3)".
				act.mTitle = getString(R.string.title_sel_downloads) + " (" + listCount + ")";
				actionBar.setTitle(act.mTitle);
			}
			
			// Multi-select with a contextual action mode is turned on only for the two known
			// levels.
			if (mFolderLevel == FOLDER_LEVEL_ALBUM || mFolderLevel == FOLDER_LEVEL_OBJECT)
				listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
				{
					// Clicks are forwarded only once a listener has been captured in onAttach. An
					// album opens its photos, and an object its albums. Each row view must carry id
					// and title tags.
					if(mTabbedContentListChangeListener != null)
					{
						((MainActivity)getActivity()).onSearchReset();
						// An album opens with the photo type and any other level with the
						// downloads type. Both pass the row's id and title along with this
						// screen's title and level.
						if (mFolderLevel == FOLDER_LEVEL_ALBUM)
							mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_DOWNLOADS_PHOTO,
									v.getTag(R.string.tag_key_id).toString(), v.getTag(R.string.tag_key_title).toString(), mTitle, mFolderLevel);
						else
							mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_DOWNLOADS,
								v.getTag(R.string.tag_key_id).toString(), v.getTag(R.string.tag_key_title).toString(), mTitle, mFolderLevel);
					}
				}
			});
			
			// Runs the contextual action bar. nr counts checked rows for the title, and
			// isSelectAll makes Select all alternate between checking and unchecking every row.
			listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
			{
				private int nr = 0;
				private boolean isSelectAll = false;
				
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
				{
					return true;
				}
				
				@Override
				public void onDestroyActionMode(ActionMode mode) 
				{
					// Drops the adapter's record of selected rows when the action mode ends.
					mAdapter.clearSelection();
				}
				
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) 
				{
					// Both counters start over for each new action mode.
					nr = 0;
					isSelectAll = false;
					MenuInflater inflater = getActivity().getMenuInflater();
					inflater.inflate(R.menu.downloaded_list_photo_menu, menu);
					return true;
				}
				
				@Override
				public boolean onActionItemClicked(final ActionMode mode, MenuItem item) 
				{
					int id = item.getItemId();
					if (id == R.id.action_delete)
					{
						// Deletion runs only after confirmation; any other button does nothing and
						// leaves the mode open.
						ConfirmDialog confirm = new ConfirmDialog();
						confirm.setMessage(getResources().getString(R.string.confirm_delete_album_list), "Yes", "Cancel");
						confirm.setOnClickListener(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								switch (which) 
								{
						        case DialogInterface.BUTTON_POSITIVE:
						        	// The level picks the delete routine. Both read the adapter's
						        	// checked positions when called, so they must run before
						        	// clearSelection below.
						        	if (mFolderLevel == FOLDER_LEVEL_ALBUM)
						        		deleteAlbum();
						        	else if (mFolderLevel == FOLDER_LEVEL_OBJECT)
						        		deleteObject();
						        	mAdapter.clearSelection();
									mode.finish();
						            break;
								}				
							}
						});					
						confirm.show(getFragmentManager(), "delete");
					}
					else if (id == R.id.action_selall)
					{
						// nr is reset because each setItemChecked call reports back through
						// onItemCheckedStateChanged, which counts again.
						nr = 0;
						// During a search only the filtered rows are toggled, matching what the
						// list shows.
						if (mAdapter.isSearch)
						{
							for (int i = 0; i < mAdapter._listSearch.size(); i++) 
							{
								listview.setItemChecked(i, !isSelectAll);
							}
						}
						else
						{
							for (int i = 0; i < mAdapter._list.size(); i++) 
							{
								listview.setItemChecked(i, !isSelectAll);
							}
						}
						isSelectAll = !isSelectAll;
					}
					return true;
				}
				@Override
				public void onItemCheckedStateChanged(ActionMode mode,
						int position, long id, boolean checked) 
				{
					// The count and the adapter's selection follow every check change, and the
					// title reads "1 item" or, for example, "3 items".
					if (checked)
					{
						nr++;
						mAdapter.setNewSelection(position, checked);
					}
					else 
					{
						nr--;
						mAdapter.removeSelection(position);
					}
					if(nr > 1)
						mode.setTitle(nr + " items");
					else
						mode.setTitle(nr + " item");
				}
			});
		}
	}
	
	/**
	 * Deletes each checked album folder, first its photo files and then the folder itself. The
	 * checked positions are copied into an Integer array for the background task.
	 */
	public void deleteAlbum()
	{
		if (mAdapter != null && mAdapter._list != null)
		{
			Object[] arrObj = mAdapter.getCurrentCheckedPosition().toArray();
			Integer[] values = Arrays.copyOf(arrObj, arrObj.length, Integer[].class);
			new AsyncTask<Integer[], Void, Integer>()
			{
				ArrayList<FileObject> deleted = new ArrayList<FileObject>();

				@Override
				protected Integer doInBackground(Integer[]... params) 
				{
					if (params == null)
						return 0;
					Integer[] values = params[0];
					if (values == null)
						return 0;
					Arrays.sort(values);
					int count = 0;
					for (int i=values.length - 1; i>=0 ; i--)
					{
						int key = values[i];
						FileObject obj;
						// During a search, positions index the filtered list; otherwise they index
						// the full list.
						if (mAdapter.isSearch)
							obj = mAdapter._listSearch.get(key);
						else
							obj = mAdapter._list.get(key);
						if (obj != null)
						{
							File[] fileL = DownloadImageFragment.getPhotoFiles(obj.Path);
							for (File fl: fileL)
							{
								fl.delete();
							}
							
							// Deleting a folder only works once it is empty. If any photo file
							// could not be removed, the album is neither counted nor taken off the
							// list.
							File album = new File(obj.Path);
				            if (album != null)
				            {
				                boolean deletedAlbum = album.delete();
				                if (deletedAlbum)
				                {
				                	// The lists are changed in onPostExecute, on the UI thread
				                	// that lays out the list.
				                	deleted.add(obj);
				                	count++;
				                }
				             }
						}					
					}
					return count;
				}
				
				@Override
				protected void onPostExecute(Integer result) 
				{
					super.onPostExecute(result);
					// The toast shows how many albums were removed, not how many were selected,
					// while the screen is still there.
					if (getActivity() != null)
						Toast.makeText(getActivity(), 
								result + " album(s) have been deleted", Toast.LENGTH_SHORT).show();
					// The object is dropped from both the filtered list and the full list.
					mAdapter._list.removeAll(deleted);
					if (mAdapter.isSearch)
						mAdapter._listSearch.removeAll(deleted);
					mAdapter.notifyDataSetChanged();
				}
			}.execute(values);
		}
	}
	
	/**
	 * Works like deleteAlbum, but deletes each object's albums recursively before the object
	 * folder.
	 */
	public void deleteObject()
	{
		if (mAdapter != null && mAdapter._list != null)
		{
			Object[] arrObj = mAdapter.getCurrentCheckedPosition().toArray();
			Integer[] values = Arrays.copyOf(arrObj, arrObj.length, Integer[].class);
			try{
				new deleteObjectTask().execute(values);
			}
			catch(Exception e){}
		}
	}
	/**
	 * Gathers the entries it deleted on the worker thread and removes them from the adapter's
	 * lists in onPostExecute on the UI thread. Its result is the number of object folders removed.
	 */
	private class deleteObjectTask extends AsyncTask<Integer[], Void, Integer>
	{
		ArrayList<FileObject> deleted = new ArrayList<FileObject>();

		@Override
		protected Integer doInBackground(Integer[]... params) 
		{
			if (params == null)
				return 0;
			Integer[] values = params[0];
			if (values == null)
				return 0;
			Arrays.sort(values);
			int count = 0;
			for (int i=values.length - 1; i>=0 ; i--)
			{
				int key = values[i];
				FileObject obj;
				if (mAdapter.isSearch)
					obj = mAdapter._listSearch.get(key);
				else
					obj = mAdapter._list.get(key);
				if (obj != null)
				{
					// Each child of the object folder is deleted with all of its contents.
					File[] albums = DownloadImageFragment.getFilesAll(obj.Path);
					for (File album :albums) 
					{
						DeleteRecursive(album);
					}
					
					File object = new File(obj.Path);
		            if (object != null)
		            {
		                // The object counts as deleted only if its own folder goes, which needs
		                // every child to be gone.
		                boolean deletedAlbum = object.delete();
		                if (deletedAlbum)
		                {
		                	deleted.add(obj);
		                	count++;
		                }
		            }
				}					
			}
			return count;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			if (getActivity() != null)
				Toast.makeText(getActivity(), 
						result + " item(s) have been deleted", Toast.LENGTH_SHORT).show();
			mAdapter._list.removeAll(deleted);
			if (mAdapter.isSearch)
				mAdapter._listSearch.removeAll(deleted);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Works depth-first, deleting children before their directory because a directory can only be
	 * deleted once empty. For a/b/c.jpg it deletes c.jpg, then b, then a.
	 */
	void DeleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory())
	    {
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);
	    }
	    fileOrDirectory.delete();
	}
	
	/**
	 * If the path exists, starts rm -r on it as a separate process and returns without waiting for
	 * the process to finish.
	 */
	public static void deleteFilesRunTime(String path)
	{
		File file = new File(path);
		if (file.exists())
		{
			// path passed as a single argument so spaces or leading dashes are not split into options
			String[] deleteCmd = {"rm", "-r", path};
			Runtime runtime = Runtime.getRuntime();
			try 
			{
				runtime.exec(deleteCmd);
			} 
			catch (IOException e) {}
		}
	}
	
	/**
	 * Loads the folder list off the UI thread with a progress dialog around it. Its parameters are
	 * unused; the folder comes from mPath.
	 */
	class  FileLoadTask extends AsyncTask<Integer, Void, ArrayList<FileObject>> 
	{
		String mPath;
		public FileLoadTask()
		{
			mPath = "";
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			progress =  MyProgressDialog.show(getActivity());
		}
		
		@Override
		protected ArrayList<FileObject> doInBackground(Integer... params) 
		{
			// Level 2 lists albums; level 1 and every other level list objects.
			if (mFolderLevel == FOLDER_LEVEL_ALBUM)
				return DownloadImageFragment.getSubDirAlbum(mPath);
			else if (mFolderLevel == FOLDER_LEVEL_OBJECT)
				return DownloadImageFragment.getSubDirObject(mPath);
			else
				return DownloadImageFragment.getSubDirObject(mPath);
		}
		@Override
		protected void onPostExecute(ArrayList<FileObject> result) 
		{
			super.onPostExecute(result);
			// The dialog is dismissed before binding; bindGridView does nothing with a null
			// result.
			progress.dismiss();
			bindGridView(result);
		}
	}
	
	/**
	 * Reports this screen's section to the activity and refreshes the shared static listener.
	 * Arguments must already be set, as newInstance does.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(
				getArguments().getInt(ARG_SECTION_NUMBER));
		mTabbedContentListChangeListener = ((MainActivity) activity).mContentChangeListener;
	}
	
	/**
	 * Redraws a loaded list when the fragment comes back into view; before the first load there is
	 * nothing to redraw.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * Dismisses the progress dialog if the fragment is destroyed while loading.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (progress != null) progress.dismiss();
	}
}
