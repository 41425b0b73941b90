/*
 * Stores and reads string values by key in the private SharedPreferences file "users", which the
 * receivers and the download service use to share settings such as the USB path, the play state
 * and the track name.
 */
package com.quariza.yjfjp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 数据库操作类
 * 
 */

public class DbHelper {
	private Context context;

	public DbHelper(Context _Context) {
		context = _Context;
	}

	// 存储到SharedPreference
	public void SaveData(String name, String value) {
		try {
			SharedPreferences userInfos = context.getSharedPreferences("users",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userInfos.edit();
			editor.putString(name, value);
			editor.commit();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Returns "" both when the key is absent and when reading throws, so callers cannot tell the
	 * two apart.
	 */
	public String GetData(String name) {
		String value = "";
		try{
			SharedPreferences userInfo = context.getSharedPreferences("users", Context.MODE_PRIVATE);
			value = userInfo.getString(name, "");
		}catch(Exception ex)
		{
		}
		return value;
	}
}
