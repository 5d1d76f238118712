/*
 * Parses a JSON description of camera formats. It keeps the index, type and default of the first
 * format and its list of preview sizes, which the getters read after parseJsonFormat has run.
 */
package com.norretro.usbcamera.util;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatParser {

	protected static final String TAG = "FormatParse";

	private int index;
	private int type;
	private int def;
	public class PreviewSize{
		public int width ;
		public int height;
	}

	ArrayList<PreviewSize> mPreviewSizes = new ArrayList<PreviewSize>();


	/**
	 * @return the mPreviewSizes
	 */
	public ArrayList<PreviewSize> getmPreviewSizes() {
		return mPreviewSizes;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the def
	 */
	public int getDef() {
		return def;
	}

	/**
	 * Reads only the first entry of the "formats" array. Each "size" string splits on "x", so
	 * "640x480" gives width 640 and height 480. A JSONException is only printed and leaves the
	 * earlier values in place.
	 */
	public void  parseJsonFormat(String jsonString) {
		try {
			JSONObject mJsonObject = new JSONObject(jsonString);
			Log.d("FormatParse", "JsonString:" + jsonString);
			JSONArray mArray = mJsonObject.getJSONArray("formats");

			index = mArray.getJSONObject(0).getInt("index");
			type  = mArray.getJSONObject(0).getInt("type");
			def = mArray.getJSONObject(0).getInt("default");
			JSONArray mSizeArray = mArray.getJSONObject(0).getJSONArray("size");
			// The list is cleared only after the three header fields have parsed, so a parse that
			// fails before this point keeps the previous sizes.
			mPreviewSizes.clear();
			for(int i=0;i < mSizeArray.length();i++){

				PreviewSize mSize = new PreviewSize();
				String[] strs = mSizeArray.getString(i).split("x");
				mSize.width = Integer.parseInt(strs[0]);
				mSize.height = Integer.parseInt(strs[1]);
				mPreviewSizes.add(mSize);
				Log.d("FormatParse", "width:" + mSize.width + "  height:" +mSize.height);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
