/*
 * Lists the .png and .jpg files of one folder in a grid, newest first, and lets the user open a
 * photo or delete a selection of them. onCreate builds the image fetcher, and onCreateView starts
 * a background scan that fills the static Utils.fileList before bindGridView attaches the adapter,
 * title, click handler and multi-choice handler. Deleting removes files from disk and from that
 * same shared list, so the list and the adapter must be changed together. The static helpers below
 * also list photos, subfolders or all entries of a folder for other callers.
 */
package com.obtelin.photoexplorer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Fragment showing the downloaded photos of a folder in a grid.
 */
public class DownloadImageFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Argument keys read back in onCreateView and onAttach; newInstance is the place that sets all
     * of them.
     */
    public static final String ARG_PARENT_TITLE = "parenttitle";
    public static final String ARG_TITLE = "title";
    public static final String ARG_FOLDER = "folderpath";
    public static final String ARG_DISPLAYTYPE = "displaytype";
    
    /**
     * Only DISPLAYTYPE_ALL starts a folder scan in onCreateView; DISPLAYTYPE_RECENT and any other
     * value leave the grid without an adapter.
     */
    public static final int DISPLAYTYPE_RECENT = 1;
    public static final int DISPLAYTYPE_ALL = 2;
   
    private ImageFetcher mImageFetcher;
    GridView gridview;
	/**
	 * Static, so every instance shares the listener most recently taken from MainActivity in
	 * onAttach.
	 */
	static  TabbedContentFragment.TabbedContentListChangeListener mTabbedContentListChangeListener;
	GridViewImageAdapterPath mAdapter;
	/**
	 * Kept as a field so onDestroy can still close it if the scan task has not finished.
	 */
	MyProgressDialog progress;
	
	NotificationCompat.Builder mBuilder;
	NotificationManager mNotifyManager;
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DownloadImageFragment newInstance(int sectionNumber,
    		int DisplayType,String Folder,String title,String parentTitle) {
    	// The values go into the arguments Bundle rather than fields, so they are still there when
    	// the system recreates the fragment.
    	DownloadImageFragment fragment = new DownloadImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putInt(ARG_DISPLAYTYPE, DisplayType);
        args.putString(ARG_FOLDER,Folder);
        args.putString(ARG_TITLE,title);
        args.putString(ARG_PARENT_TITLE,parentTitle);
        
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		MainActivity activity  = ((MainActivity)getActivity());
    	
		// Clears full-screen mode and shows the action bar again, so the grid always appears with
		// the normal window chrome.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  		
 		activity.restoreActionBar();
 		activity.getSupportActionBar().show();
 		activity.supportInvalidateOptionsMenu();
    }
    
    public DownloadImageFragment() {
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The thumbnail size is used for both width and height, so decoded images are sized for
		// square cells.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),false,true);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		
		int imageThumbSize =getResources().getDimensionPixelSize(R.dimen.gv_image_size_download);
		mImageFetcher = new ImageFetcher(getActivity(), imageThumbSize,imageThumbSize,false);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.setLoadingImage(R.drawable.ic_loading);

		// The cache is registered through the activity's fragment manager, so it must be set up
		// here before onCreateView starts any loading.
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(R.layout.download_fragment_grid, container, false);
    	
    	Bundle args = getArguments();
    	
        if(args!=null)
        {
        	
        	int displayType = args.getInt(ARG_DISPLAYTYPE);
        	String folderPath = args.getString(ARG_FOLDER);
        	String title = args.getString(ARG_TITLE);
        	String parentTitle = args.getString(ARG_PARENT_TITLE);
        	
        	if(title!=null)
        	{
	        	TextView lblTitle =(TextView) rootView.findViewById(R.id.lblTitle);
	        	// The label reads as "parent>title", for example "Camera>Today"; a null
	        	// parentTitle shows as "null>Today".
	        	lblTitle.setText(parentTitle +">"+title);
        	}
        	

        	gridview = (GridView) rootView.findViewById(R.id.gridview);
        	gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					// Pause fetcher to ensure smoother scrolling when flinging
					if(scrollState == SCROLL_STATE_FLING)
					{
				        // On a fling, loading pauses only when Utils.hasHoneycomb() returns false;
				        // every other scroll state resumes it.
				        if (!Utils.hasHoneycomb())
				            mImageFetcher.setPauseWork(true);
					}
					else
					{
						mImageFetcher.setPauseWork(false);
					}					
				}
				
				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});
        	
        	switch(displayType){
        		case DISPLAYTYPE_ALL:        			
        			
        			// The scan runs off the UI thread; the grid is bound only after it finishes,
        			// in onPostExecute.
        			new LoadFileObjectTask().execute(folderPath);
        			
            		break;
        		 		        			
        		default:
        		break;
        	}
        }
       
        return rootView;
    }
 
    private void bindGridView()
    {
    	// The task can finish after the fragment has left its activity, so binding is skipped when
    	// getActivity() is null.
    	if(Utils.fileList!=null && getActivity()!=null)
    	{
	    	mAdapter= new GridViewImageAdapterPath(getActivity(),mImageFetcher);	
			gridview.setAdapter(mAdapter);
					
			
			
			if(mAdapter!=null && mAdapter.listSize>0)
			{
				InfoDialog _dg = new InfoDialog();
				// The hint dialog appears only when the list has items and the
				// "PREF_USER_LEARNED_GRID_SEL" flag has not been recorded yet.
				if(!_dg.hasLearned("PREF_USER_LEARNED_GRID_SEL",getActivity()))
				{
					_dg.show(getFragmentManager(), "info");					
				}
			}

			
			MainActivity act = (MainActivity) getActivity();
		
			if(act!=null)
			{
				ActionBar actionBar = act.getSupportActionBar();
				// The action bar title shows the photo count, for example "Downloads (12)" when
				// the adapter reports 12 items.
				act.mTitle = getString(R.string.title_sel_downloads)+" ("+mAdapter.listSize+")";
				actionBar.setTitle(act.mTitle);
			}
			

			// Click event for single grid item
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					
					if(mTabbedContentListChangeListener!=null)
					{
						// Only the tapped position is sent; the receiver must read the same
						// Utils.fileList to find which file it means.
						mTabbedContentListChangeListener.onTabbedContentListChangeListener(MainActivity.SEL_TYPE_DOWNLOADS_PHOTO_VIEW,"", "", "", position);		
					}
				}
			});
			
			gridview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				// nr counts checked items by following the check callbacks, and it drives the
				// "photo"/"photos" title.
				private int nr = 0;
			
				private boolean isSelectAll = false;
			
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					mAdapter.clearSelection();
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					nr = 0;
					isSelectAll = false;
					getActivity().getMenuInflater().inflate(R.menu.downloaded_list_photo_menu, menu);
					return true;
				}

				@Override
				public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
					int id = item.getItemId();
					if (id == R.id.action_delete) {
						
						final ConfirmDialog confirm = new ConfirmDialog();
						// ConfirmDialog cannot be cancelled, so the user has to pick a button;
						// only the positive one deletes anything.
						confirm.setMessage(getResources().getString(R.string.confirm_delete_list),"Yes","Cancel");
						confirm.setOnClickListener(new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
					        	switch(which)
					        	{
						        	case DialogInterface.BUTTON_POSITIVE:
						        		
						        		// After the delete, the selection is cleared and the
						        		// action mode ends, which also runs onDestroyActionMode.
						        		deleteFile();
						        		mAdapter.clearSelection();

										mode.finish();
						        		break;
					        	}
							}
						});
						
						confirm.show(getFragmentManager(), "delete");
						
						
					} else if (id == R.id.action_selall) {
						// Select-all resets nr and then checks or unchecks each item, so the check
						// callbacks bring nr back to the new count. The first press checks all
						// items and the second unchecks them.
						nr = 0;
						for (int i = 0; i < Utils.fileList.size(); i++) {
							gridview.setItemChecked(i, !isSelectAll);
						}
						isSelectAll = !isSelectAll; // switch
					}
					return true;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode,
						int position, long id, boolean checked) {
					if (checked) {
						nr++;
						mAdapter.setNewSelection(position, checked);
					} else {
						nr--;
						mAdapter.removeSelection(position);
					}
					if (nr > 1) {
						// For example, three checked items give "3 photos" and one gives "1
						// photo".
						mode.setTitle(nr + " photos");
					} else {
						mode.setTitle(nr + " photo");
					}
					
				}
			});
    	}
    }
    
    
    public void deleteFile()
    {
    	if(Utils.fileList!=null)
    	{
    		Object[] arrObj = mAdapter.getCurrentCheckedPosition().toArray();
    		
    		// This turns the adapter's checked positions into an Integer array so they can be
    		// sorted numerically.
    		Integer[] values = Arrays.copyOf(arrObj, arrObj.length, Integer[].class);
    		
    		if(values!=null)
    		{
    			Arrays.sort(values);
    					

    			int count=0;
    			// Positions are handled from highest to lowest, so removing an item never moves
    			// one still waiting. With positions {2, 5}, index 5 goes first and index 2 still
    			// points at the same file.
    			for(int i = values.length-1;i >=0;i--)
    			{
    				int key = values[i];
    				FileObject obj = Utils.fileList.get(key);
    				if(obj!=null)
    				{
					    File file = new File(obj.Path);
					    if(file!=null)
					    {
						    if(file.delete())
						    {
						        // An entry leaves the list only when its file was really deleted,
						        // so the count in the toast covers only successful deletes.
						        Utils.fileList.remove(obj);
						        count++;
						    }
					    }
    				}
    			}

    			Toast.makeText(getActivity(), count +" Photo(s) have been deleted", Toast.LENGTH_SHORT).show();
    			mAdapter.notifyDataSetChanged();
    		}
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
        // The listener is copied from the activity at attach time, before any click can happen.
        mTabbedContentListChangeListener = ((MainActivity) activity).mContentChangeListener;
    }

    
    @Override
    public void onResume() {
        super.onResume();        
        // Lets the fetcher run again after onPause told it to exit early, and refreshes the grid
        // in case the list changed while the fragment was in the background.
        mImageFetcher.setExitTasksEarly(false);
        if(mAdapter!=null)
        {
            mAdapter.notifyDataSetChanged();        	
        }
    }
    
   @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        // Pending image work is told to stop and the cache is flushed while the fragment is not
        // visible.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
        // Closes the progress dialog if the fragment is destroyed while the scan is still running.
        if (progress != null) progress.dismiss();
    }
 
 
    public static void   getFilesObject(String dir)
    {    	
    	// The shared list is replaced with a new empty one before scanning, so a path that is not
    	// a folder leaves it empty rather than stale.
    	Utils.fileList = new ArrayList<FileObject>();
    	
		FileObject obj = null;    	 
        File directory = new File(dir);
        	
        if(directory!=null && directory.isDirectory())
        {
        	
        	FilenameFilter _filter = new FilenameFilter() {		
				@Override
				public boolean accept(File dir, String name) {
					// The extension check ignores case, so "A.JPG" and "b.png" both pass, while
					// ".jpeg" does not.
					name = name.toLowerCase(Locale.ENGLISH);
					return name.endsWith(".png") || name.endsWith(".jpg");
				}
			};

	        
            File[] _list = directory.listFiles(_filter);
	                                                           
            if(_list!=null && _list.length>0)
            {
            	// Newest files first
            	Arrays.sort(_list,new Comparator<File>() {
        			public int compare(File f1, File f2) {
        				// Compares f2 with f1 to sort newest first; files modified at 200 and 100
        				// come out in the order 200, 100.
        				return Long.valueOf(f2.lastModified()).compareTo(	f1.lastModified());
        			}
        		});
            	
                for(File file: _list)
                {
                	obj = new FileObject();
                	// Only Path is set here; Name and Count stay at their defaults for grid
                	// entries.
                	obj.Path = file.getPath();  
                	Utils.fileList.add(obj);
                }
	                    
            }
	    	 
        	 
        }
        
    }
    
    class LoadFileObjectTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background step, so the progress dialog is up
			// before the scan begins.
			progress = MyProgressDialog.show(getActivity());
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Fills the shared list as a side effect; the result is always true and onPostExecute
			// ignores it.
			getFilesObject(params[0]);
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progress.dismiss();
			bindGridView();
		}
    	
		
    }
    
	/**
	 * A single type used both for photo entries (Path only) and for folder entries with Name and
	 * Count.
	 */
	static class FileObject{
		String Path;
		String Name;	
		int Count;
	}
	
	/**
	 * Returns null when dir is not a folder; File.listFiles can also return null on an I/O error,
	 * so callers must check for it.
	 */
	public static File[] getPhotoFiles(String dir)
	{
		File[] _list=null;
        File directory = new File(dir);
        	
        if(directory!=null && directory.isDirectory())
        {
        	
        	FilenameFilter _filter = new FilenameFilter() {		
				@Override
				public boolean accept(File dir, String name) {
					name = name.toLowerCase(Locale.ENGLISH);
					return name.endsWith(".png") || name.endsWith(".jpg");
				}
			};
         	_list = directory.listFiles(_filter);
        }        
        return _list;
	}
	
	public static File[] getSubDir(String dir)
	{
		File[] _list=null;
        File directory = new File(dir);
        	
        if(directory!=null && directory.isDirectory())
        {
        	FileFilter _filterDir = new FileFilter() {							
				
				@Override
				public boolean accept(File pathname) {
					 return pathname.isDirectory();
				}
			};
			
         	_list = directory.listFiles(_filterDir);
        }        
        return _list;
	}
	/**
	 * No filter is applied, so the result holds files and subfolders alike.
	 */
	public static File[] getFilesAll(String dir)
	{
		File[] _list = null;
        File directory = new File(dir);
        	
        if(directory!=null && directory.isDirectory())
        {         	
            _list = directory.listFiles();                                      
        }        
        return _list;
	}
	
    /**
     * Gives one entry for each subfolder, where Count is the number of .png/.jpg files directly
     * inside it. The list is empty, not null, when there are no subfolders.
     */
    public static ArrayList<FileObject>  getSubDirAlbum(String dir)
    {
    	ArrayList<FileObject> fileList = new ArrayList<FileObject>();
        	
		File[] _list = getSubDir(dir);
        if(_list!=null)
        {
        	FilenameFilter _filter = new FilenameFilter() {		
				@Override
				public boolean accept(File dir, String name) {
					name = name.toLowerCase(Locale.ENGLISH);
					return name.endsWith(".png") || name.endsWith(".jpg");
				}
			};
							
            for(File file: _list)
            {
            	FileObject obj = new FileObject();
            	
            	obj.Path = file.getPath();
            	obj.Name = file.getName();
            	
            	String[] arr = file.list(_filter);
            	
            	obj.Count = (arr!=null) ? arr.length : 0;            	
            	
            	fileList.add(obj);
            }
                        	 
        }
        
        return fileList;
    }
    
    /**
     * Gives one entry for each subfolder, where Count is the number of folders directly inside it.
     * The list is empty, not null, when there are none.
     */
    public static ArrayList<FileObject>  getSubDirObject(String dir)
    {
    	ArrayList<FileObject> fileList = new ArrayList<FileObject>();
        	
		File[] _list = getSubDir(dir);
        if(_list!=null)
        {
        	FileFilter _filter = new FileFilter() {	
				
				@Override
				public boolean accept(File pathname) {		
							
					return pathname.isDirectory();
				}
			};
				            
            for(File file: _list)
            {
            	FileObject obj = new FileObject();
            	
            	obj.Path = file.getPath();
            	obj.Name = file.getName();
            	
            	File[] arr = file.listFiles(_filter);
            	
            	obj.Count = (arr!=null) ? arr.length : 0;            	
            	
            	fileList.add(obj);
            }
                        	 
        }
        
        return fileList;
    }
    
	public static File[] getRecentFiles(Resources res)
	{
		return null;
	}
    
}
