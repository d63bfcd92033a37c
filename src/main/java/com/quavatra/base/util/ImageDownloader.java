/*
 * Downloads images over HTTP on background tasks and saves them in a per-device picture directory,
 * and also offers a blocking file download that writes to a ".tem" file and renames it when the
 * copy finishes. download() records each URL in the static pendingUrls list so the same URL is not
 * queued twice while in flight. Each task fetches the bytes, saves them, notifies the callback and
 * then releases the URL. The callback is read on the worker thread, so it should be set before
 * download() is called.
 */
package com.quavatra.base.util;

import com.quavatra.base.listener.DownloadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ImageDownloader {
	
	private DownloadCallback callback;
	
	//默认保存的图片路径
    public static String picDir = AppConfig.deviceId + "diary/pic/";
    
    //存放正在下载的地址
    public static ArrayList<String> pendingUrls = new ArrayList<String>();
	
    /**
     * 开始下载
     * @param url
     */
	public void download(String url){
		// pendingUrls is static, so this check spans all instances and keeps one queued task per
		// URL.
		if(!pendingUrls.contains(url)){//添加到正在下载列表
			pendingUrls.add(url);
			TaskExecutor.execute(downloadTask(url));
		}
	}
	
	public void setCallback(DownloadCallback callback){
		this.callback = callback;
	}
	
	private Runnable downloadTask(final String url) { return new Runnable() {
		
		@Override
		public void run() {
			try {
				byte[] data = fetchBytes(url);
				// When fetchBytes returns null, neither callback method is called.
				if(data != null){
					// The file name is the decimal hashCode of the URL string; for example, a hash
					// of -12345 is saved as picDir + "-12345".
					saveBytes(data, String.valueOf(url.hashCode()));
					if(callback != null)
						callback.onSuccess(ImageDownloader.this, "success");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(callback != null)
					callback.onError(ImageDownloader.this, e);
			}
			// This runs after both success and a caught exception, so the same URL can be
			// requested again later.
			pendingUrls.remove(url);//从下载列表中移除
		}
	}; }
	
	//请求数据
	public byte[] fetchBytes(String url) throws Exception{
		URL remoteUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) remoteUrl.openConnection();
		connection.setConnectTimeout(5000);
		connection.setRequestMethod("GET");
		InputStream is = connection.getInputStream();
		// getInputStream is called before the status check, and HttpURLConnection throws there for
		// statuses of 400 and above, so null is returned only for other non-200 codes such as 204.
		int code = connection.getResponseCode();
		if(code == 200){
			return readAll(is);
		}
		return null;
	}
	
	public static byte[] readAll(InputStream is) throws Exception{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// The loop copies 1024-byte chunks until read returns -1; both streams are closed only
		// when no exception occurs.
		while((len = is.read(buffer)) != -1){
			bos.write(buffer, 0, len);
		}
		bos.close();
		is.close();
		return bos.toByteArray();
	}
	
    //保存数据到图片目录，文件名为name
    public void saveBytes(byte[] data, String name) throws IOException{
    	// picDir is rebuilt from AppConfig.deviceId on every save, so a later deviceId value takes
    	// effect.
    	picDir = AppConfig.deviceId + "diary/pic/";
    	File f = new File(picDir);
    	if(!f.exists()){
    		f.mkdirs();
    	}
    	f = new File(picDir + name);
    	// If the file already exists, createNewFile returns false and FileOutputStream then
    	// truncates it.
    	f.createNewFile();
    	FileOutputStream fos = new FileOutputStream(f);
    	fos.write(data);
    	fos.flush();
    	fos.close();
    }
    
    /**
     * 从Url下载文件
     * @param uri URL路径
     * @param savepath 文件保存路径
     * @param filename 保存文件的名称
     * @return 文件下载成功得到true 文件下载失败得到false
     */
    public boolean downloadFile(String uri, String savepath, String filename) {
        URL url = null;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        File file = new File(savepath);
        if (!file.exists()) {
            // mkdir creates only the last path element, and savepath is joined to the file name
            // without a separator.
            file.mkdir();
        }

        try {
            URLConnection uc = url.openConnection();
            uc.setConnectTimeout(5000);
            String savefile = savepath + filename + ".tem";
            // This removes a temp file left over from an earlier attempt.
            this.deleteRecursively(new File(savefile));
            int size = uc.getContentLength();

            InputStream inputStream = uc.getInputStream();
            FileOutputStream fos = new FileOutputStream(new File(savefile));

            byte[] buff = new byte[1204];
            int hasread = 0;
            // A size of -1 (unknown length) reads until end of stream; otherwise reading stops
            // once size bytes have arrived.
            while (size < 0 || hasread < size) {
                int realread = inputStream.read(buff);
                if (realread == -1) {
                    break;
                }
                hasread += realread;
                fos.write(buff, 0, realread);
            }
            fos.close();
            inputStream.close();

            // The result of renameTo is not checked, so true means the bytes were written to the
            // temp file.
            this.rename(savefile, savepath + filename);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
    }
    
    /**
     * A directory's entries are deleted depth-first before the directory itself.
     */
    private void deleteRecursively(File file) {   
    	if(file.exists()){
    		if(file.isFile()){
    			file.delete();
    		}else if(file.isDirectory()){
    			File files[] = file.listFiles();    
    			for (int i = 0; i < files.length; i++) {    
    				this.deleteRecursively(files[i]);    
    			}    
    		}
    		file.delete();    
    	}
    }
    
    private void rename(String oldPath, String newPath) {
    	File file = new File(oldPath);
    	// A missing source, or a source that is a directory, leaves everything unchanged.
    	if (!file.exists() || !file.isFile()) {
    	  return;
    	}
    	File newFile = new File(newPath);
    	file.renameTo(newFile);
    }
}
