/*
 * Static helpers for playback and account prompts: classifying a URL as local by its scheme,
 * writing or removing playlist text files in the app cache directory, showing a plain alert,
 * checking that a path exists, and a login/register prompt. The file helpers never throw; a
 * failure shows up only as a false result or as a file left in place. Both login/register actions
 * set Config.needTurn before starting the next screen, then record the calling activity with
 * Config.
 */
package com.velrilia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.config.Config;
import com.velrilia.view.ToRLDialog;

import java.io.File;
import java.io.FileOutputStream;

public class Util {
	public static boolean isUrlLocalFile(String url){
		return getPathScheme(url) == null || "file".equals(getPathScheme(url));
	}
	public static String getPathScheme(String url){
		return Uri.parse(url).getScheme();
	}
	
	/**
	 * Writes only while external storage reports MEDIA_MOUNTED, even though the target is the
	 * cache directory. It returns true only after both the write and the close succeed, and false
	 * on unmounted storage or any exception. Bytes use the platform default charset.
	 */
	public static boolean saveM3U8(String str,String saveFile,Context context){
		boolean result = false;
		try {
		    String sdcardState = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
		        File cacheDir = context.getCacheDir();
		        File m3u8File = new File(cacheDir.getPath(), saveFile);
		        FileOutputStream fos = new FileOutputStream(m3u8File);
		        try {
		            fos.write(str.getBytes());
		        } finally {
		            fos.close();
		        }
		        result = true;
		    }
		} catch (Exception ex) {

		}
		return result;
	}
	
	public static final void showResultDialog(Context context, String msg,String title) {
		if (msg != null) {
		    // Each comma becomes a line break, so "a,b" shows as two lines; a null msg shows no
		    // dialog at all.
		    String  rmsg = msg.replace(",","\n");
		    Log.d("Util", rmsg);
		    new AlertDialog.Builder(context).setTitle(title)
		    .setMessage(rmsg)
		    .setNegativeButton("知道了", null)
		    .create().show();
		}
	}
	
	public static boolean fileIsExists(String strFile) {
		boolean result = false;
		try {
		    File f = new File(strFile);
		    if (f.exists()) {
		        result = true;
		    }
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 
	 * @Title: deletFile
	 * @Description: 删除本地已播放过的清晰度或流畅清晰度的M3U8文件
	 * @param context
	 */
	public static void deletFile(Context context){
		try {
			File cacheDir = context.getCacheDir();
			// Only these two fixed names are removed; any other file saved through saveM3U8 stays
			// in the cache.
			File fitLowFile = new File(cacheDir.getPath() + "/fit_low.m3u8");
			if(fitLowFile.exists()){
				fitLowFile.delete();
			}
			File fitHeightFile = new File(cacheDir.getPath() + "/fit_height.m3u8");
			if(fitHeightFile.exists()){
				fitHeightFile.delete();
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * 
	 * @Title: showLogDialog
	 * @Description: 显示登录注册弹框
	 * @param context
	 */
	public static void showLogDialog(final Activity context){
		ToRLDialog dialog = new ToRLDialog(context);
		dialog.setMsgView("10s注册，继续下一步。");
		dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
			
			@Override
			public void onLogin() {
				// The flag is set before the activity starts, and this activity is registered with
				// Config afterwards; the register listener below keeps the same order.
				Config.needTurn = true;
				Intent intent=new Intent(context,LoginActivity.class);
				context.startActivity(intent);
				Config.addActivity(context);
			}
		});
		dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
			
			@Override
			public void onRegister() {
				Config.needTurn = true;
				Intent intent=new Intent(context,RegisterActivity.class);
				context.startActivity(intent);
				Config.addActivity(context);
			}
		});
		dialog.show();
	}
}
