/*
 * Checks a server for a newer app version and, if the user agrees, downloads and installs the APK.
 * update() checks the network and then starts ReadJSONFeedTask4Update, whose reply is URL-decoded
 * and parsed by getServerVersion into the version fields. The update dialog appears only when
 * newVerCode is above the installed code. Accepting it leads to downAppFile, which streams the
 * file to external storage on a worker thread and reports through sendMsg codes to handlerProcess.
 * When the download ends, haveDownLoad posts an install prompt. Both Handlers bind to the
 * constructing thread's Looper, so the object must be built on the UI thread.
 */
package com.welrevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rt.utils.CommonUtils;
import com.rt.utils.Config;
import com.rt.utils.httpclient.HttpClientPostSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateAppActivity {
	 /**
	  * Created only in showProgressBar; the handler cases and haveDownLoad use it, so they rely on
	  * that call having come first.
	  */
	 private ProgressDialog pBar; 

		private static final String TAG = "Update"; 
		/**
		 * Shared base URL: the version check appends appVersion and the download appends appName.
		 */
		private String downPath  = "http://" +Config.ip+ Config.appPath;  
		private String appName = Config.appName; 
		private String appVersion = Config.appVersionName; 
		/**
		 * Filled by getServerVersion; set to -1 when the server's fields cannot be read.
		 */
		private int newVerCode = 0; 
	    private  String newVerName = ""; 
	    private  String title = ""; 
	    private  String content = ""; 
		/**
		 * Used to run the install prompt on the UI thread after the worker thread finishes.
		 */
		private Handler handler = new Handler(); 
	    /**
	     * Written by the download thread and read by handlerProcess to drive the bar.
	     */
	    private int downLoadFileSize = 0;
	    private int fileSize = 0;
	    private Activity activity=null;
	    private CommonUtils comUtils;
	    
	    /**
	     * Codes: -1 closes the bar and shows an error toast, 0 sets the bar's maximum, 1 sets its
	     * progress and 2 shows a done toast.
	     */
	    private Handler handlerProcess = new Handler(){
	    	  public void handleMessage(Message msg) {
	    		  if(!Thread.currentThread().isInterrupted()){
	    			  switch(msg.what){
	    			  case -1:
	    				  pBar.cancel();
	    				  comUtils.showLong("下载出错，请确认sd卡是否正常后，重新尝试！");
	    				  break;
	    			  case 0:
	    				  // If the server sends no length, getContentLength is negative and that
	    				  // value becomes the maximum.
	    				  pBar.setMax(fileSize);
	    				  break;
	    			  case 1:
	    				  pBar.setProgress(downLoadFileSize);
	    				  break;
	    			  case 2:
	    				  comUtils.showShort("下载完成");
	    			  }
	    		  }
	    		  super.handleMessage(msg);
	    	  }
	      };
	    
	public UpdateAppActivity(Activity activity){
		this.activity=activity;
		comUtils= new CommonUtils(this.activity);
	}
	
	private void fileTest(){
		try{
			FileOutputStream fileOutputStream = activity.openFileOutput("ydcard.txt", Context.MODE_PRIVATE);
			fileOutputStream.write("== filecontent222222222222 ==".getBytes());
			fileOutputStream.close();
			
			FileInputStream   inputSteam   =   activity.openFileInput("ydcard.txt");
			byte[]   bb   =   new   byte[1024];   
			inputSteam.read(bb); 
			inputSteam.close();
		     comUtils.showLong(new    String(bb));
		     File file = new File("/data/data/com.rt.main/files/ydcard.txt");
		     
		     Log.d("update", file.getAbsoluteFile()+" ;file.exists():"+file.exists());
		     comUtils.showShort("tes11t");
		}
		catch(Exception e){
			Log.e("update", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Any exception is only printed, and without a network nothing happens and nothing is shown.
	 */
	public void update(){
		try {
			if(isNetworkAvailable(activity)){
				checkToUpdate();
			}

		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * True only when an active network exists and reports itself available; any exception leaves
	 * it false.
	 */
	private static boolean isNetworkAvailable(Context context) {  
	  boolean available = false;
	  try {  
			  ConnectivityManager cm = (ConnectivityManager)  
	          context.getSystemService(Context.CONNECTIVITY_SERVICE);  
			
			  NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();  
			
			  if (null != netWorkInfo) {  
			      if (netWorkInfo.isAvailable()) {  
			        available = true;  
			      }  
			  }  

  } catch (Exception e) {  
    
    	e.printStackTrace();  
  } 
    
  return available;  
} 
	
  /** 
   * 检查服务器软件版本 
   */  
  private void checkToUpdate() throws PackageManager.NameNotFoundException {  
    	// Passes null properties, and the URL is downPath followed by appVersion.
    	new ReadJSONFeedTask4Update(null).execute(downPath+appVersion);
  }  
    
  /** 
   * 询问是否从服务器更新软件 
   * @throws PackageManager.NameNotFoundException 
   */  
  private void showUpdateDialog() throws PackageManager.NameNotFoundException {  
	    // The message lists the current version, the new version, the server content when it is
	    // non-empty, and then the question.
	    StringBuffer sb = new StringBuffer();  
	    sb.append("当前版本：");  
	        sb.append(CurrentVersion.getVerName(activity));  
	        sb.append("\n");  
	    sb.append("新版本号："); 
	        sb.append(newVerName);  
	        sb.append("\n"); 
	        if(content!=null && !content.equals("")){
		        sb.append(content);  
		        sb.append("\n"); 
	        }
	    sb.append("是否更新？");  
	      Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(sb.toString())
	    // 更新  
	    .setPositiveButton("更新", new DialogInterface.OnClickListener() {  
	     @Override  
	     public void onClick(DialogInterface dialog, int which) {  
	      // 显示下载对话框  
	      showProgressBar();  
	     }
	    }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {  
	     @Override  
	     public void onClick(DialogInterface dialog, int which) {  
	     }  
	    }).create();// 创建  
	      // 显示对话框  
	      dialog.setCancelable(false); 
	      dialog.show();   
  } 
  
  protected void showProgressBar() {
		pBar = new ProgressDialog(activity);  
	  pBar.setTitle("正在下载");  
	  pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
	  pBar.setCanceledOnTouchOutside(false);  
	  // The bar's maximum is set later, when message 0 arrives from the download thread.
	  downAppFile(downPath+appName);  
	}  
  
  
/**
 * Reads only the first object of a JSON array. An empty array still returns true but leaves the
 * fields unchanged. A missing field or a non-numeric verCode sets code -1 and returns false. Text
 * that is not an array returns false.
 */
private boolean getServerVersion(String newVerJSON) { 
	 boolean b=false;	   

		try {
			  JSONArray jsonArray = new JSONArray(newVerJSON);  
		      if(jsonArray.length() > 0){  
		          JSONObject obj = jsonArray.getJSONObject(0);  
		          try {
					newVerCode = Integer.parseInt(obj.getString("verCode"));  
			        newVerName = obj.getString("verName");
			        title = obj.getString("title");
			        content = obj.getString("content");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage()); 
					newVerCode = -1;  
		            newVerName = "";
		            return b;
				}
		      }
		      b=true;

		} catch (Exception e) {
			
			Log.e(TAG, e.getMessage());
		} 
		
		return b;
  
  }  
    
  
protected void downAppFile(final String path) {  
   // The bar is shown on the calling thread before the worker starts, and each call makes a new
   // DefaultHttpClient.
   pBar.show();  

   new Thread() {  
    public void run() {  
	    
     HttpClient client = new DefaultHttpClient();  
     HttpGet get = new HttpGet(path);  
     HttpResponse response;  
     InputStream is = null;  
     FileOutputStream fileOutputStream = null;  
     try {  
    	 response = client.execute(get);
      // Any status other than 200 reports -1 and stops before a file is created.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {  
       sendMsg(-1);
       return;
      }  
      HttpEntity entity = response.getEntity();  
      Log.isLoggable("DownTag", (int) entity.getContentLength());  

      is = entity.getContent();  
      if (is == null) {  
       throw new RuntimeException("isStream is null");  
      }  
      // The length is cast to int, so it must fit in int range.
      fileSize = (int) entity.getContentLength();
      sendMsg(0);
      // The file is written only when external storage is mounted; otherwise the code reports -1
      // and closes the stream.
      if (Environment.getExternalStorageState().equals(  
        Environment.MEDIA_MOUNTED)) {  
       File file = new File(  
         Environment.getExternalStorageDirectory(), appName);  

       if (file.exists()) {  
		Log.d("update", "delete ok");
	    file.delete();
       }  

       fileOutputStream = new FileOutputStream(file);  
      }else {  
       sendMsg(-1);
       is.close();
       return;
      }  

      Log.d("update", "" + Environment.getExternalStorageState());  
      Log.d("update", "" + Environment.getExternalStorageDirectory());  
      
      byte[] buf = new byte[1024];  
      int ch = -1; 
      
    
     
      // Copies in 1024-byte chunks until read returns 0 or -1, sending one progress message per
      // chunk; reads of 1024, 1024 and 952 bytes give progress 1024, 2048 and 3000.
      while ((ch = is.read(buf)) > 0) {  
       fileOutputStream.write(buf, 0, ch);  
       downLoadFileSize += ch;
       sendMsg(1);

      }  
      fileOutputStream.flush();  
      is.close();  
      fileOutputStream.close();  

      // Called only after both streams are closed, so the install prompt refers to a complete
      // file.
      haveDownLoad();  

     } catch (ClientProtocolException e) {  
    	 
    	 Log.e("ERROR", e.getLocalizedMessage());
    	 sendMsg(-1);
      e.printStackTrace();  
     } catch (IOException e) {  
    	 
    	 Log.e("ERROR", e.getLocalizedMessage()); 
    	 sendMsg(-1);
      e.printStackTrace();  
     } finally {  
      // Covers the early return and exception paths that skip the normal closes.
      try {  
       if (fileOutputStream != null) fileOutputStream.close();  
       if (is != null) is.close();  
      } catch (IOException e) {  
       e.printStackTrace();  
      }  
     }  
    }  
   }.start();  
  }  

  /** 
   * 发出Message给Handler 
   * */  
  private void sendMsg(int flag)  
  {  
         // Sent from the worker thread; handleMessage runs on the Looper handlerProcess was
         // created with.
         Message msg = new Message();  
         msg.what = flag;  
         handlerProcess.sendMessage(msg);  
  }  


/** 
   * 结束进度条，安装更新文件 
   */  
  protected void haveDownLoad() {  

   // Posted to the UI-thread handler because dialogs cannot be built on the download thread.
   handler.post(new Runnable()  
   {
    @Override  
    public void run() {  
     pBar.cancel();  
     Dialog installDialog = new AlertDialog.Builder(activity).setTitle("下载完成").setMessage("是否安装新的应用")  
       .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
        @Override  
        public void onClick(DialogInterface dialog, int which) {  
         installNewApk();  
         // finish() only asks for the activity to close, so the preference write after it still
         // runs.
         UpdateAppActivity.this.activity.finish();
         
     		SharedPreferences appPrefs = 		       
     		activity.getSharedPreferences("com.rt.main_preferences",Context.MODE_PRIVATE); 	 
     		SharedPreferences.Editor prefsEditor =  appPrefs.edit();
     		prefsEditor.putString("isFirstRun", "true");
     		// commit writes synchronously, storing isFirstRun as the string "true".
     		prefsEditor.commit();
        }  
       }).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
        @Override  
        public void onClick(DialogInterface dialog, int which) {  
        }  
       }).create();

     installDialog.setCancelable(false); 
     installDialog.show();

    }  
   });  
  }  

  /** 
   * 安装apk文件 
   */  
  protected void installNewApk() {  
  
   try {
		  
	   Intent intent = new Intent(Intent.ACTION_VIEW);
	   // Points at the same external-storage path that downAppFile wrote, with the APK MIME type,
	   // so the system installer opens it.
	   intent.setDataAndType(Uri.fromFile(new File(Environment  
         .getExternalStorageDirectory(), appName)),  
         "application/vnd.android.package-archive");  
	   activity.startActivity(intent);  
	   
   } catch (Exception e) {
	   Log. e ("update", "" + e.getLocalizedMessage());
	   comUtils.showLong("安装出错，请稍后重新尝试！");
   } 
  }  
  
	/**
	 * Fetches the version reply in doInBackground; onPostExecute then runs on the UI thread, where
	 * showing the dialog is allowed.
	 */
	private class ReadJSONFeedTask4Update extends AsyncTask<String, Void, String> {
    private  Properties pdata ;
    public ReadJSONFeedTask4Update(Properties pdata){
		this.pdata=pdata;
	}
    protected String doInBackground(String... urls) {
    	HttpClientPostSession hcPost=new HttpClientPostSession();
    	// Only the first URL is used.
    	String result=hcPost.postPage(urls[0], pdata);
        
        return result;
        
    }   
    protected void onPostExecute(String result) {

        
        try{
        	// A null or malformed reply throws here and is only logged, so no dialog appears.
        	String s = URLDecoder.decode(result, "utf-8");
    		boolean checkServerVersion = getServerVersion(s); 
			    if(checkServerVersion == true){
			      int currentCode = CurrentVersion.getVerCode(activity);
			      // For example, server verCode 12 against installed 11 shows the dialog, while
			      // equal codes do nothing.
			      if(newVerCode > currentCode){
			       showUpdateDialog();
			      }
			    }
        }catch (Exception e){
        	Log. v ("update", e.getMessage());
        }

          
 }
}
}
