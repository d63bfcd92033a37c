/*
 * Downloads a per-day zip archive over HTTP, unpacks its entries under the AppConfig.rDeviceId
 * directory, and reports success as the string "0" or failure as "-1". downloadDailyData builds
 * the archive date from getDateString. While unpacking, it also stores the text of each .txt entry
 * and a file URL for each other entry through AppHelper.putTodayString. downloadZip takes the date
 * string from the caller and only unpacks. Both pass every entry name through entryFile, which
 * resolves it against one base directory and rejects any name that lands outside it.
 */
package com.quavatra.bill.module.discovery;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.AppHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DiscoveryDataLoader {

	private static String idListUrl = "http://v3.wufazhuce.com:8000/api/onelist/idlist/";
	private static String singleUrl = "http://v3.wufazhuce.com:8000/api/onelist/4223/0";
	private static String listUrl = "http://v3.wufazhuce.com:8000/api/onelist/";
	/**
	 * Any exception while connecting, reading or writing is printed and becomes "-1". Entries
	 * written before the failure stay on disk. With end false, the archive for today's date is
	 * fetched.
	 */
	public static String downloadDailyData(boolean end){
		byte[] buff = new byte[1024];
		try {
			String daliyZipUrl = "https://cdn.sample.example/"+getDateString(end)+".zip";
			URL url = new URL(daliyZipUrl);
			URLConnection conn = url.openConnection();

			ZipInputStream zipFileInputStream = new ZipInputStream(
					conn.getInputStream());
			ZipEntry entry = null;
			while ((entry = zipFileInputStream.getNextEntry()) != null) {
				// 如果是文件夹的话
				if (entry.isDirectory()) {
					String dirName = entry.getName();
					// Directory entry names end with a slash, so dropping the last character turns
					// "a/b/" into "a/b" before the path check.
					dirName = dirName.substring(0, dirName.length() - 1);
					File folder = entryFile(dirName);
					folder.mkdirs();
				} else {
					// 创建相应的文件路径
					String filePath = AppConfig.rDeviceId + entry.getName();

					File file = entryFile(entry.getName()); // 本地文件
					file.createNewFile();
					FileOutputStream fileoutputStream = new FileOutputStream(
							file);
					int len;
					while ((len = zipFileInputStream.read(buff)) > 0) {
						fileoutputStream.write(buff, 0, len);
					}
					// For each .txt entry, the file just written is read back as GBK and its lines
					// are joined without separators, so "ab" and "cd" on two lines are stored as
					// "abcd" under forward. Any other entry overwrites img_url, so when there are
					// several such entries the last one wins.
					if (filePath.endsWith(".txt")) {
						InputStreamReader inputStreamReader = new InputStreamReader(
								new FileInputStream(file), "gbk");
						BufferedReader bufferedReader = new BufferedReader(
								inputStreamReader);
						String line,all = "";
						while ((line = bufferedReader.readLine()) != null) {
							all += line;
						}
						AppHelper.putTodayString("forward", all);
					} else {
						AppHelper.putTodayString("img_url", "file://"+filePath);
					}

					fileoutputStream.close();
				}
				zipFileInputStream.closeEntry();
			}
			zipFileInputStream.close();
			return "0";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";
	}
	
	/**
	 * Does the same unpacking as downloadDailyData for an explicit yyyyMMdd-style string, without
	 * touching the per-day AppHelper values.
	 */
	public static String downloadZip(String dateTime){
		byte[] buff = new byte[1024];
		try {
			String daliyZipUrl = "https://cdn.sample.example/"+dateTime+".zip";
			URL url = new URL(daliyZipUrl);
			URLConnection conn = url.openConnection();

			ZipInputStream zipFileInputStream = new ZipInputStream(
					conn.getInputStream());
			ZipEntry entry = null;
			while ((entry = zipFileInputStream.getNextEntry()) != null) {
				// 如果是文件夹的话
				if (entry.isDirectory()) {
					String dirName = entry.getName();
					dirName = dirName.substring(0, dirName.length() - 1);
					File folder = entryFile(dirName);
					folder.mkdirs();
				} else {
					// 创建相应的文件路径
					File file = entryFile(entry.getName()); // 本地文件
					file.createNewFile();
					FileOutputStream fileoutputStream = new FileOutputStream(
							file);
					int len;
					while ((len = zipFileInputStream.read(buff)) > 0) {
						fileoutputStream.write(buff, 0, len);
					}

					fileoutputStream.close();
				}
				zipFileInputStream.closeEntry();
			}
			zipFileInputStream.close();
			return "0";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";
	}
	
	/**
	 * Canonical paths resolve ".." and links before the comparison. base is the parent of a dummy
	 * child "x", so for rDeviceId "/sdcard/app/" base is /sdcard/app. A name like "../evil.txt"
	 * resolves outside it and throws IOException, which the callers turn into "-1".
	 */
	private static File entryFile(String name) throws IOException {
		File base = new File(AppConfig.rDeviceId + "x").getCanonicalFile().getParentFile();
		File target = new File(AppConfig.rDeviceId + name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as /sdcard/app2 from matching the base
		// /sdcard/app.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return target;
	}

	/**
	 * @param end true 离现在推后4天的日期；
	 * 		false 现在的日期
	 */
	public static String getDateString(boolean end) {
		// 345600000 ms is 4 × 86,400,000 ms, i.e. four days ahead. Formatting uses the default
		// time zone, and if it throws, a fixed date string is returned instead.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			if (end) {
				return sdf.format(System.currentTimeMillis()+345600000L);
			} else {
				return sdf.format(System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "20170703";
	}
}
