/*
 * View helpers: dp-to-pixel conversion using AppConfig.screenDensity, and a reflective switch for
 * the status bar dark-mode flag on windows that expose MIUI's extra-flag API. Also a capture of a
 * view's drawing cache as a bitmap, and writing a bitmap to a file in the format its extension
 * names.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.Window;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UiUtil {
	
	//转化为px
	public static int dpToPx(float dp){
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. density
        // 2.75 and 10 dp give 27.5 + 0.5 = 28.
        return (int) (dp * AppConfig.screenDensity + 0.5f);
    }
	
	/**
	 * 设置miui状态栏深色模式
	 * @return true:设置成功；false:设置失败
	 */
	public static boolean setStatusBarDarkMode(Activity activity, boolean isDarkMode) {
		if (activity != null) {
			Window window = activity.getWindow();
			Class<? extends Window> clazz = activity.getWindow().getClass();
			try {
				int darkModeFlag = 0;
				// On systems without this class, field or setExtraFlags method, reflection throws
				// and the method returns false.
				Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");

				darkModeFlag = field.getInt(layoutParams);

				Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);

				// Dark mode passes the flag as both arguments, light mode passes 0 and the flag.
				if (isDarkMode)
					extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
				else
					extraFlagField.invoke(window, 0, darkModeFlag);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
	}
	
	/**
	 * Measures the view at exactly AppConfig.screenWidth with unbounded height, then returns its
	 * drawing cache. The bitmap stays owned by the view, and caching stays enabled.
	 */
	public static Bitmap captureView(final View view) {  
	    final Rect outRect = new Rect();  
	    view.getWindowVisibleDisplayFrame(outRect);  
	    view.setDrawingCacheEnabled(true);  
	    view.measure(MeasureSpec.makeMeasureSpec(AppConfig.screenWidth, MeasureSpec.EXACTLY),  
	            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));  
	    view.buildDrawingCache();  
	    return view.getDrawingCache();  
	}

    
	/**
	 * path must end with a separator because the file name is appended directly, e.g. "/a/b/" +
	 * "x.png". Missing directories are created, and an existing file is deleted first.
	 */
	public static void saveBitmap(String path, String fileName, Bitmap bitmap){
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(path + fileName);
		if (file.exists()) {
			file.delete();
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The extension is matched case-insensitively: png is written at quality 100, jpg or
			// jpeg at 75. Any other extension, or a name ending in ".", leaves the newly created
			// file empty.
			if (fileName != null && !"".equals(fileName)) {
				int index = fileName.lastIndexOf(".");
				if (index != -1 && index + 1 < fileName.length()) {
					String ext = fileName.substring(index + 1).toLowerCase();
					if ("png".equals(ext)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}else if ("jpg".equals(ext) || "jpeg".equals(ext)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
					}
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
