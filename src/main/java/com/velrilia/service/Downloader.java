/*
 * Downloads one course video for an id by splitting stored byte ranges across MyThread workers,
 * which write into localfile and save their progress through Dao after every chunk. The
 * constructor loads or creates the range records, starts a one-second refresh timer and asks
 * RequestManager for the video URL. The response handler stores the metadata and the URL, then
 * startDownload runs DownloadTask, which reloads the records and calls download to start the
 * threads. Instances coordinate through the shared StaticData.downloaders list: they put each
 * other into WAIT, and a pause or a finish resumes the next waiting one. A finished file is copied
 * to the SD folder by saveFile.
 */
package com.velrilia.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.Dao;
import com.velrilia.data.StaticData;
import com.velrilia.entity.CourseTinyEntity;
import com.velrilia.entity.DownloadInfo;
import com.velrilia.entity.LoadInfo;
import com.velrilia.util.FileUtils;
import com.velrilia.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"HandlerLeak","ShowToast","TrulyRandom","SdCardPath"})//单个下载器
public class Downloader {

	private String urlstr="";// 下载的地址
	private String localfile;// 保存路径
	private int threadcount;// 线程数
	private int fileSize = 0;// 文件大小
	// 下载器状态
	private static final int INIT = 1;// 初始状态
	private static final int DOWNLOADING = 2;// 下载中
	private static final int PAUSE = 3;// 暂停状态
	private static final int WAIT= 4;// 等待状态
	private static final int UPDATA= 5;// 更新状态
	private static final int FINISH= 6;// 完成状态
	private static final int ERROR= 7;// 错误状态
	// Volatile because worker threads read it inside their read loop while pause, waits and updata
	// set it from other threads.
	private volatile int state = INIT;
	private long sdSize = -1;// 存储卡大小
	// 获取存储卡的目录
	private static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/fit/";
	private List<DownloadInfo> infos;// 存放下载信息类的集合
	// Counts one-second timer ticks in refStart and is set back to 0 after each 10000-tick
	// refresh.
	int count = 0;
	Timer refTimer;
	private RequestManager mRequestManager;
	private Context context;private CourseTinyEntity tiny;private Dao dao;private String id;
	
	public String getId() {return id;}

	public int getStatu() {return state;}

	// Worker that fetches one byte range into localfile. threadId and startPos are not kept; the
	// write position is compeleteSize, so a resumed range continues where its saved progress
	// stopped.
	public class MyThread extends Thread {
		private int endPos;private int compeleteSize;private String ids ; 
		private String urlstr;

		/**
		 * @param threadId 线程id
		 * @param startPos 开始点
		 * @param endPos  结束点
		 * @param compeleteSize  完成度
		 * @param urlstr  下载地址
		 */
		public MyThread(int threadId, int startPos, int endPos,int compeleteSize, String urlstr,String id) {
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.ids = id;
			this.urlstr=urlstr;
		}

		@Override
		public void run() {// 重写run方法
			RandomAccessFile randomAccessFile = null;
			InputStream is = null;
			try {
				URL url = new URL(urlstr);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(5 * 1000);
				connection.setRequestMethod("GET");
				// A positive end sends a Range header starting at the saved progress, so
				// compeleteSize 1000 and endPos 4999 request bytes=1000-4999. An endPos of exactly
				// 0 enters neither branch.
				if(endPos>0){
					connection.setRequestProperty("Range", "bytes="+ compeleteSize + "-" + endPos);//设置请求类型和大小
				}
				// A negative end means the size was unknown when the records were made. The
				// response length becomes the size, and its last index is saved and used as the
				// end, so a length of 5000 gives endPos 4999.
				if(endPos<0){
						fileSize = connection.getContentLength();
						dao.updataSize(fileSize-1,ids);
						endPos = fileSize-1;
				}
				
				LogUtil.d("tag","completesize="+compeleteSize+"endsize="+endPos+"filesize="+fileSize);
				File file = new File(localfile);// 表示要下载的文件
				randomAccessFile = new RandomAccessFile(file, "rwd");
				randomAccessFile.seek(compeleteSize);// 移到文件的指定位置
				is = connection.getInputStream();// 返回下载文件的数据的流
				byte[] buffer = new byte[4096];
				int length = -1;

				while ((length = is.read(buffer)) != -1) {// 当没有数据的时候跳出while循环
					randomAccessFile.write(buffer, 0, length);// 将数据写进本地文件中
					compeleteSize += length;// 完成度为写入的字节数
					// Progress is saved after every write so that a new MyThread built from the
					// Dao records resumes at this offset.
					dao.updataInfos(compeleteSize, ids);

					// The range is complete when the count equals endPos+1, so endPos 4999
					// finishes at 5000 bytes.
					if (compeleteSize == endPos+1) {
						state = FINISH;
						refTimer.cancel();
						dao.updataStatus("encrypt", id);
						
						Intent intent = new Intent("com.velrilia.download.updata");
						intent.putExtra("type", "add");
						intent.putExtra("id",id);
						context.sendBroadcast(intent);
						
						// Hands the slot to the first other unfinished downloader whose last
						// stored record is "wait", then stops scanning.
						if(StaticData.downloaders!=null&&StaticData.downloaders.size()!=0){
							for(int j=0;j<StaticData.downloaders.size();j++){
								Downloader down=StaticData.downloaders.get(j);
								if(dao.lacksFinish(down.getId())){
									List<DownloadInfo> infos=dao.getInfos(down.getId());
									String status="";
									for(DownloadInfo d:infos){
										status=d.getStatus();
									}
									LogUtil.d("status",status);
									if(status.equals("wait")){
										dao.updataStatus("start", down.getId());
										down.reset();down.startDownload();
										break;
									}
								}
							}
						}
						
						saveFile Task=new saveFile();
						Task.execute();
					}

					
					// Checked after every chunk, so pause, waits and updata take effect within one
					// read. Progress is already saved, which lets a later download resume through
					// Range.
					if (state == PAUSE||state==WAIT||state==UPDATA) {
						connection.disconnect();//关闭流
						return;
					}
				}
			} catch (FileNotFoundException e) {
				
			  // State is left unchanged here, unlike in the general catch, so download() can start
			  // threads again without reset.
			  dao.updataStatus("error", ids);
				
			} catch (Exception e) {
				e.printStackTrace();
				// ERROR keeps download() from starting threads until reset sets the state back to
				// INIT.
				state = ERROR;
				dao.updataStatus("error", ids);
			} finally {
				try { if (is != null) is.close(); } catch (Exception e) {}
				try { if (randomAccessFile != null) randomAccessFile.close(); } catch (Exception e) {}
			}
		}
	}

	public Downloader(String localfile,int threadcount,Context context,String id) {
		this.context=context;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.id= id;
		dao = new Dao(context);
		infos = new ArrayList<DownloadInfo>();
		
		// fileSize is still 0 here, so range is 0 and every record gets start 0 and end -1; each
		// thread then reads the size from the server. With fileSize 10000 and three threads, range
		// would be 3333, giving 0-3332, 3333-6665 and 6666-9999, with the last record taking the
		// remainder.
		if (isFirst(id)) {
			int range = fileSize/threadcount;
			for (int i = 0; i < threadcount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i*range, (i + 1)*range- 1, 0,urlstr,id,"start","","","");
				infos.add(info);
			}
			DownloadInfo info = new DownloadInfo(threadcount - 1,(threadcount - 1) * range, fileSize - 1, 0,urlstr,id,"start","","","");
			infos.add(info);
			dao.saveInfos(infos);// 保存到数据库
		} else {
			infos = dao.getInfos(id);
		}
		// refStart and getData create Handlers without a Looper argument, so the constructor must
		// run on a thread that has a Looper, such as the main thread.
		refStart();//启动定时刷新
		getData();//获取数据
		sdSize = FileUtils.getAvailableExternalMemorySize();
		LogUtil.d("size",sdSize+"");
	}

	// If any other downloader is DOWNLOADING or INIT, this one moves itself to WAIT and download()
	// then starts no threads.
	public void startDownload(){//开始下载
		
		
		for(int j=0;j<StaticData.downloaders.size();j++){
			Downloader down=StaticData.downloaders.get(j);
			if(!down.getId().equals(id)){
				if(down.getStatu() == DOWNLOADING||down.getStatu() == INIT){
					waits();
				}
			}
		}
		
		DownloadTask downloadTask=new DownloadTask();
		downloadTask.execute(urlstr,localfile,threadcount+"",id);
		
	}
	// Works like startDownload, except that the other active downloaders are put into WAIT, so
	// this one takes priority.
	public void startDownload1(){//开始下载
		
		
		for(int j=0;j<StaticData.downloaders.size();j++){
			Downloader down=StaticData.downloaders.get(j);
			if(!down.getId().equals(id)){
				if(down.getStatu() == DOWNLOADING||down.getStatu() == INIT){
					down.waits();
				}
			}
		}
		
		DownloadTask downloadTask=new DownloadTask();
		downloadTask.execute(urlstr,localfile,threadcount+"",id);

		
	}
	

	public boolean isdownloading() {//判断是否为下载状态
		return state == DOWNLOADING;
	}

	private boolean isFirst(String id) {//判断是否是第一次
		return dao.lacksInfors(id);
	}

	public void download(){//下载

		// The state guard stops a second call from starting duplicate threads while a download
		// runs, and keeps waiting or failed downloaders idle until reset.
		if (infos != null&&state!=DOWNLOADING&&state!=WAIT&&state!=ERROR) {
			state = DOWNLOADING;
			for (DownloadInfo info : infos) {
				new MyThread(info.getThreadId(), info.getStartPos(),info.getEndPos(), info.getCompeleteSize(),info.getUrl(),id).start();
				LogUtil.d("downloadInfo", "threadId="+info.getThreadId()+"StartPos="+info.getStartPos()+"EndPos="+info.getEndPos()+"CompeleteSize="+ info.getCompeleteSize()+"url="+info.getUrl()+"size="+fileSize+"status="+state);
			}
		}
	}
	
	private void getData(){
		
		// The response JSON must contain data.videoUrlList.oss.low and data.courseTiny. A response
		// code other than 0 changes nothing.
		Handler playHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_VIDEO_URL:
					String response2 = msg.getData().getString("response");
					ResponseManager responseManager2 = new ResponseManager(response2);
					if (responseManager2.getCode() == 0) {
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject o = (JsonObject) parser.parse(response2);
						JsonPrimitive purl =o.getAsJsonObject("data").getAsJsonObject("videoUrlList").getAsJsonObject("oss").getAsJsonPrimitive("low");
						JsonObject tinyObj = o.getAsJsonObject("data").getAsJsonObject("courseTiny");
						tiny = gson.fromJson(tinyObj, CourseTinyEntity.class);
						
						dao.updataName(tiny.getTitle(), id);
						dao.updataImage(tiny.getCoverSmallUrl(), id);
						dao.updataVersion(tiny.getVersion(), id);
						

						// The relative path from the response is appended to the media domain and
						// saved, so later requests use it.
						urlstr=Config.URL_DOMAIN_MEDIA+gson.fromJson(purl, String.class);
						dao.updataUrl(urlstr, id);
						
						// UPDATA comes from the periodic refresh, which stopped the threads, and
						// the fresh URL restarts them. An INIT downloader with a non-empty URL
						// starts here for the first time.
						if (state==UPDATA) {
							startDownload();
						}else if(state==INIT&&urlstr!=null&&urlstr.length()>0){
							reset();
							startDownload();
						}
						
					}
					break;
				}
			}
		};

		if (null == mRequestManager) {
			mRequestManager = new RequestManager(playHandler);
		}
		mRequestManager.getUrl(id);
	
	}
	
	// Cancels any earlier timer so that repeated calls keep only one tick source.
	public void refStart(){
		if(refTimer!=null){
			refTimer.cancel();
			refTimer=null;
		}
		refTimer = new Timer();
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					count++;
					// At 1000 ms per tick, 10000 ticks is about 2.8 hours. A running download is
					// then set to UPDATA so its threads stop before the URL is requested again.
					if(count>=10000){
						if(state==DOWNLOADING){
							updata();
						}
						getData();
						count=0;
					}
					break;
				
				}
			}
		};

		refTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0, 1000);
	}
	// After saving the paused status, resumes the first unfinished downloader in WAIT, resetting
	// it to INIT so that download() accepts it.
	public void pause(){
		state=PAUSE;
		dao.updataStatus("paus", id);
		
		if(StaticData.downloaders==null||StaticData.downloaders.size()==0)return;		
		
		// 启动一个等待中的下载器
		for(int j=0;j<StaticData.downloaders.size();j++){
			Downloader down=StaticData.downloaders.get(j);
			if(dao.lacksFinish(down.getId())){
				if(down.getStatu()==WAIT){
					down.reset();
					dao.updataStatus("start", down.getId());
					down.startDownload();
					break;
				}
				
			}
		}
		
	}
	
	public void reset(){
		state=INIT;
	}
	public void waits(){
		dao.updataStatus("wait", id);
		state=WAIT;
	}
	public void updata(){
		state=UPDATA;
	}


	// Copies the downloaded file to SD_PATH as id_1.mp4 off the main thread. A non-null result
	// means the copy did not complete.
	class saveFile extends
			AsyncTask<String, Integer, String> {

		public saveFile() {}

		@Override
		protected void onPreExecute() {}

		protected String doInBackground(String... params) {
			File fromFile = new File(localfile);
			File toFile = new File(SD_PATH+id+"_"+1+".mp4");
			String result = null;
			try {
				// The copy is made only when the target file does not exist yet. A failed copy is
				// reported to onPostExecute.
				if (!toFile.exists()) {
					// "error" is set before copying and cleared only after FileUtils.saveFile
					// returns, so an exception caught below leaves it set. If the target already
					// exists, result stays null and onPostExecute still deletes the temporary file
					// and records completion.
					result = "error";
					toFile.createNewFile();
					FileUtils.saveFile(fromFile, toFile);
					result = null;
					
				}
			} catch (Exception e) {

			}


			return result;
		}

		@Override
		protected void onPostExecute(String loadInfo) {
			
			// The temporary file is deleted and the finish status is saved after the background
			// copy has succeeded.
			if (loadInfo != null) {
				return;
			}
			File fromFile = new File(localfile);
			if(fromFile.exists()){
				fromFile.delete();
			}

			dao.updataStatus("finish", id);
			dao.saveFinish(id);
			
		}

	}
	
	// Reloads the range records from Dao in the background unless a download is already running,
	// then calls download on the main thread. A null result, which means it was already
	// downloading, starts nothing.
	class DownloadTask extends AsyncTask<String, Integer, LoadInfo> {

		public DownloadTask() {}

		@Override
		protected void onPreExecute() {}

		protected LoadInfo doInBackground(String... params) {
			LoadInfo info = null;
			if (isdownloading()) {
			} else {
				infos = dao.getInfos(id);
				info = new LoadInfo(0, 0, urlstr);
			}

			return info;
		}

		@Override
		protected void onPostExecute(LoadInfo loadInfo) {
			if (loadInfo != null) {
				download();
			}
		}

	}

	public String getUrlstr() {
		return urlstr;
	}

	public void setUrlstr(String urlstr) {
		this.urlstr = urlstr;
	}

	public String getLocalfile() {
		return localfile;
	}

	public void setLocalfile(String localfile) {
		this.localfile = localfile;
	}

	public int getThreadcount() {
		return threadcount;
	}

	public void setThreadcount(int threadcount) {
		this.threadcount = threadcount;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
}
