/*
 * Lazily creates one shared instance whose readText reads a whole local file decoded as GBK.
 */
package com.quavatra.base.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * 读取本地文本文件（每日一言的文字为gbk编码）
 */
public class TextFileHelper {

	private static TextFileHelper instance;

	public static TextFileHelper getInstance() {
		if (instance == null) {
			instance = new TextFileHelper();
		}
		return instance;
	}

	/**
	 * 按行读出并连成一段，读取失败时返回空串
	 */
	public String readText(String path) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "gbk"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so lines are joined with nothing between them:
				// "ab" and "cd" become "abcd".
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// reader stays null when opening the file threw, so only a stream that was
				// actually opened is closed.
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
