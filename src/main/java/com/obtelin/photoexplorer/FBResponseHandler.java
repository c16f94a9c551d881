/*
 * Turns Graph API responses into DataObject entries and returns the request for the next page.
 * Each method appends what it parses to the caller's list, then returns
 * getRequestForPagedResults(NEXT). The caller can run that request and pass its response back to
 * the same method to page through all results. A null return means an error response, no JSON
 * body, a parse failure or no further page.
 */
package com.obtelin.photoexplorer;

import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.GraphResponse.PagingDirection;
import com.obtelin.photoexplorer.TabbedContentFragment.DataObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBResponseHandler
{
	/**
	 * JSON field names read from each Graph item and its nested objects.
	 */
	public static final String ALBUMS = "albums";
	public static final String PICTURE = "picture";
	public static final String IMAGES = "images";
	public static final String SOURCE = "source";
	public static final String URL = "url";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String COUNT = "count";
	public static final String DATA = "data";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	
	/**
	 * Each item needs id, name and picture.data.url. If one is missing, getJSONObject or get
	 * throws JSONException, which ends the loop. Entries already added stay in the list, but
	 * reqNext stays null and paging stops.
	 */
	public static GraphRequest constructPageList(GraphResponse response, ArrayList<DataObject> _list)
	{
		if (_list == null)
			_list = new ArrayList<DataObject>();
		GraphRequest reqNext = null;
		if (response.getError() ==  null) 
		{
			JSONObject graphObject = response.getJSONObject();
			if (graphObject != null)
			{
				try 
				{
					JSONArray array = graphObject.getJSONArray(DATA);
					int arrayLength = array.length();
					for (int i=0;i<arrayLength; i++)
					{
						JSONObject obj = (JSONObject) array.get(i);
						DataObject entity = new DataObject();
						entity.ID = obj.get(ID).toString();
						entity.Title = obj.get(NAME).toString();
						
						JSONObject objCover = obj.getJSONObject(PICTURE).getJSONObject(DATA);
						if (objCover != null)
							entity.URL = objCover.get(URL).toString();
						_list.add(entity);
					}
					// The next-page request is only taken after every item has parsed.
					reqNext = response.getRequestForPagedResults(PagingDirection.NEXT);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return reqNext;
	}
	
	/**
	 * Parses like constructPageList and also logs the whole response.
	 */
	public static GraphRequest constructFriendList(GraphResponse response, ArrayList<DataObject> _list)
	{
		if (_list == null)
			_list = new ArrayList<DataObject>();
		GraphRequest reqNext = null;
		if (response.getError() ==  null) 
		{
			Log.d("Graph_INFO", response.toString());
			JSONObject graphObject = response.getJSONObject();
			if (graphObject != null)
			{
				try 
				{
					JSONArray array = graphObject.getJSONArray(DATA);
					int arrayLength = array.length();
					for (int i=0;i<arrayLength; i++)
					{
						JSONObject obj = (JSONObject) array.get(i);
						DataObject entity = new DataObject();
						entity.ID = obj.get(ID).toString();
						entity.Title = obj.get(NAME).toString();
						
						JSONObject objCover = obj.getJSONObject(PICTURE).getJSONObject(DATA);
						if (objCover != null)
							entity.URL = objCover.get(URL).toString();
						_list.add(entity);
					}
					reqNext = response.getRequestForPagedResults(PagingDirection.NEXT);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return reqNext;
	}
	
	/**
	 * Needs only id and name. count is optional, and without it entity.count keeps its default.
	 */
	public static GraphRequest constructAlbumList(GraphResponse response, ArrayList<DataObject> _list)
	{
		if (_list == null)
			_list = new ArrayList<DataObject>();
		GraphRequest reqNext = null;
		if (response.getError() ==  null) 
		{
			JSONObject graphObject = response.getJSONObject();
			if (graphObject != null)
			{
				try 
				{
					JSONArray array = graphObject.getJSONArray(DATA);
					int arrayLength = array.length();
					for (int i=0;i<arrayLength; i++)
					{
						JSONObject obj = (JSONObject) array.get(i);
						DataObject entity = new DataObject();
						entity.ID = obj.get(ID).toString();
						entity.Title = obj.get(NAME).toString();
						if (obj.has(COUNT))
							entity.count = obj.getInt(COUNT);
						_list.add(entity);
					}
					reqNext = response.getRequestForPagedResults(PagingDirection.NEXT);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return reqNext;
	}
	
	/**
	 * Only id is required; name, picture, source and width are read when present.
	 */
	public static GraphRequest constructAlbumPhotoList(GraphResponse response, ArrayList<DataObject> _list)
	{
		if (_list == null)
			_list = new ArrayList<DataObject>();
		GraphRequest reqNext = null;
		if (response.getError() ==  null) 
		{
			JSONObject graphObject = response.getJSONObject();
			if (graphObject != null)
			{
				try 
				{
					JSONArray array = graphObject.getJSONArray(DATA);
					int arrayLength = array.length();
					for (int i=0;i<arrayLength; i++)
					{
						int sourceWidth = 0;
						JSONObject obj = (JSONObject) array.get(i);
						DataObject entity = new DataObject();
						entity.ID = obj.get(ID).toString();
						if (obj.has(NAME))
							entity.Title = obj.getString(NAME);
						if (obj.has(PICTURE))
							entity.URL = obj.get(PICTURE).toString();
						if (obj.has(SOURCE))
						{
							// source starts as both the normal and the medium URL.
							entity.Image_URL_Normal = obj.get(SOURCE).toString();
							entity.Image_URL_Medium = entity.Image_URL_Normal;
						}
						// Without a width, sourceWidth stays 0, so any later images entry replaces
						// the medium URL.
						if (obj.has(WIDTH))
							sourceWidth = obj.getInt(WIDTH);
						// A photo without "images" keeps source as its medium URL and has no high one.
						JSONArray arrImages = obj.optJSONArray(IMAGES);
						if (arrImages != null)
						{
							int arrImagesLength = arrImages.length();
							for (int i1=0;i1<arrImagesLength; i1++)
							{
								JSONObject objImage = (JSONObject) arrImages.get(i1);
								// Entries lacking width or source are skipped. If the first entry
								// is skipped, no high URL is set, because only index 0 sets it.
								if (objImage.has(WIDTH) && objImage.has(SOURCE))
								{
									// The first entry sets the high URL. Each later entry wider
									// than the source overwrites the medium URL, so the last such
									// entry wins. With source width 480 and image widths 2048,
									// 960, 720, 320, high is the 2048 entry and medium the 720
									// entry.
									if (i1 == 0)
									{
										if (Utils.isEmpty(entity.Image_URL_High))
											entity.Image_URL_High = objImage.get(SOURCE).toString();
									}
									else
									{
										int width = objImage.getInt(WIDTH);
										if (width > sourceWidth)
										{
											entity.Image_URL_Medium = objImage.get(SOURCE).toString();										
										}
									}
								}
							}
						}
						_list.add(entity);
					}
					reqNext = response.getRequestForPagedResults(PagingDirection.NEXT);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return reqNext;
	}
	
}
