/*
 * Turns a JSON response into a list of MusicModel entries and fetches the visible body text of a
 * web page with Jsoup.
 */
package com.quariza.yjfjp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * 获取音乐列表
 * 
 */

public class GetMusicList {

	/**
	 * 提取 歌曲列表
	 * 
	 * @param jsonData
	 * @return
	 */
	public static ArrayList<MusicModel> parseMusicModel(String jsonData) {
		try {
			ArrayList<MusicModel> mDatas = new ArrayList<MusicModel>();
			// Expects input like {"mdata":[{"mname":..,"mid":..}]}. A missing key or a malformed
			// item returns null rather than a partial list, while an empty array gives an empty
			// list.
			JSONArray data = new JSONObject(jsonData).getJSONArray("mdata");
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = (JSONObject) data.get(i);
				MusicModel m = new MusicModel();
				m.mName = item.getString("mname");
				m.mId = item.getString("mid");
				mDatas.add(m);
			}
			return mDatas;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 通过URL获取HTML文件
	 * 
	 * @param linkUrl
	 * @return
	 */
	public static String GetHtml(String linkUrl) {
		try {
			// Returns "" on any connection or parse failure, the same result as a page with no
			// body text.
			return Jsoup.connect(linkUrl).get().body().text();
		} catch (Exception ex) {
			return "";
		}
	}
}
