package com.quariza.yjfjp;

/**
 * 歌曲实体类
 *
 *
 */

public class MusicModel {
	/**
	 * 歌曲名称
	 */
	public String mName;
	/**
	 * 歌曲编号
	 */
	public String mId;
}
