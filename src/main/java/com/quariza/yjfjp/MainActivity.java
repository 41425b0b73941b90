/*
 * Runs a full-screen WebView front end for a remote portal, driven mostly by remote-control keys,
 * and controls background music through broadcasts. onCreate sets up the window and WebView and
 * registers the USB media receiver. It then loads either a bundled connecting page or the portal
 * through onLoadSys, may resume music from a stored USB path, and starts a network poll every 1.5
 * s. Every key goes through onKeyDown, which handles back (press twice to exit), menu (one of two
 * menus, chosen by whether the login page is showing) and digit keys, which it types into the
 * page's playName field with injected JavaScript. Stored values such as the user id, the playing
 * flag and the music name live in DbHelper, and two handlers bring download progress and menu or
 * music results back to the UI thread.
 */
package com.quariza.yjfjp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends Activity {
	
	/**
	 * Set by the constructor so other classes can reach the current instance through
	 * getMainActivity; each new instance overwrites it.
	 */
	private static MainActivity mainActivity = null;
	
	/**
	 * Double-press-back flag: the first back press sets it and exitHandler clears it 2000 ms
	 * later.
	 */
	private static boolean isExit = false;
	/**
	 * Both dialogs are created in onCreate; downLoadProgressHandler uses downLoadDialog directly,
	 * so it must not receive messages before onCreate has run.
	 */
	private static ProgressDialog myProgressDialog = null;//进度条
	private static ProgressDialog downLoadDialog = null;//下载进度条
	
	/**
	 * Static and created in onCreate; onLoadSys recreates it if it is still null when its runnable
	 * runs.
	 */
	private static DbHelper dbHelper = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private USBReceiver usbReceiver = new USBReceiver();
	
	/**
	 * 下载进度条
	 */
	public static Handler downLoadProgressHandler = new Handler(){
		// SHOW_DOWNPROG puts msg.obj (the item name) in the message and fixes the maximum at 100,
		// so the Integer in each UPDATE_DOWNPROG is read as a percentage from 0 to 100; an obj of
		// any other type throws ClassCastException. Any unknown what closes the dialog, just as
		// CLOSE_DOWNPROG does.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case DownLoadService.SHOW_DOWNPROG:
					downLoadDialog.setMessage("正在下载："+msg.obj);
					downLoadDialog.setMax(100);
					downLoadDialog.show();
					break;
				case DownLoadService.UPDATE_DOWNPROG:
					downLoadDialog.setProgress((Integer)msg.obj);
					break;
				case DownLoadService.CLOSE_DOWNPROG:
					downLoadDialog.dismiss();
					break;
				default:
					downLoadDialog.dismiss();
					break;
			}
		};
	};
	
	private WebView myWebView = null;
	private String nowUrl = "";
	private WebSettings webSettings = null;
	
	/**
	 * The onClick handlers switch on these label strings, so a label and its case string must
	 * match exactly or the item does nothing.
	 */
	private String[] menu1 =  new String[]{"刷新","登陆","设置字体大小","背景音乐","取消"};
	private String[] menu2 =  new String[]{"输入用户名","刷新","开始登陆","取消"};	
	
	/**
	 * Each label is mapped to a WebSettings.TextSize value by matching its text in the font-size
	 * dialog.
	 */
	public String[] textSizes = new String[]{"超大号字体","大号字体","普通字体","小号字体","超小号字体"};
	
	/**
	 * Values for msg.what in handlerShowToastHandler; the music-list dialog sends DOWNLOAD_MUSIC
	 * and STARTDOWN_MUSIC, and the music thread sends SHOW_MUSICLIST.
	 */
	private static final int ISUPDATE_INFO = 0, //检查版本是否更新
	NOUPDATE_INFO = 1, //检查版本没有更新
	DOWNLOAD_MUSIC = 2,//开始音乐下载
	STARTDOWN_MUSIC = 3,//弹出下载提示
	SHOW_MUSICLIST = 4;//显示音乐列表
	
	public MainActivity() {
		// Registers this instance in the static field as soon as the framework constructs it.
		mainActivity = MainActivity.this;
	}
	
	public static MainActivity getMainActivity(){
		return mainActivity;
	}
		 
		 
		@SuppressLint("HandlerLeak")
		Handler exitHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Clears the flag 2000 ms after the first back press, so a second press after that
				// window only shows the toast again.
				isExit = false;
			}
		}; 

		
		/**
		 * 退出程序
		 */
		private void exit(){
			// First press: show the hint and schedule the reset. Second press within 2 s:
			// broadcast STOPMUSIC so the player stops, then end the process with System.exit,
			// which skips onPause and onDestroy.
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
				exitHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("com.quariza.STOPMUSIC");
				sendBroadcast(intent);
				System.exit(0);
			}
		}
		
		/**
		 * Window flags and features are set before setContentView. After the WebView and dialogs
		 * are set up, the first page is chosen from the network state, music may resume, and the
		 * network poll starts.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			// 设置全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// requestWindowFeature must be called before setContentView, or the framework throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); 
	        setContentView(R.layout.mainactivity);
	        //键盘弹出的时候不顶出布局
	        AndroidBug5497Workaround.assistActivity(this);
	        // Media mount and removal broadcasts carry a file: data URI, so the filter needs the
	        // "file" scheme to match them at all.
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
	        intentFilter.addDataScheme("file");
	        // Passing READ_EXTERNAL_STORAGE as the broadcast permission means only senders that
	        // hold it reach usbReceiver.
	        registerReceiver(usbReceiver, intentFilter,android.Manifest.permission.READ_EXTERNAL_STORAGE, null);
	        myWebView =  findViewById(R.id.myWebView);  
	        //滚动条覆盖在内容之上
	        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  
	         // 设置WebView 透明  
	        myWebView.setBackgroundColor(Color.TRANSPARENT); 
	        // 设置WebView 背景色的透明度 
	        myWebView.getBackground().setAlpha(9);  
	        // Kept in a field so the font-size menu can change the text size later.
	        webSettings = myWebView.getSettings();
	        webSettings.setAllowContentAccess(true);//启用或禁用内容URL访问
	        webSettings.setAllowFileAccess(true); //启用或禁用File URL访问
	        webSettings.setJavaScriptEnabled(true);//启用或禁用JavaScript
	        webSettings.setAllowFileAccess(true);//设置允许访问文件数据
	        webSettings.setDomStorageEnabled(true);//启用或禁用DOM存储API
	        //允许加载网络图片
	        webSettings.setBlockNetworkImage(false); 
	        //设置加载进来的页面自适应手机屏幕  
	        webSettings.setUseWideViewPort(true); 
	        webSettings.setLoadWithOverviewMode(true); 
	        webSettings.setDatabaseEnabled(true);//启用或禁用数据库
	        webSettings.setGeolocationEnabled(true);//启用或禁用模块定位
	        webSettings.setAppCacheEnabled(true);
	        webSettings.setAllowFileAccess(true); // 设置可以访问文件
	        webSettings.setSupportMultipleWindows(true); //支持多窗口	
	        String appCacheDir = this.getDir("cache", Context.MODE_PRIVATE).getPath();
	        webSettings.setAppCachePath(appCacheDir); // 设置应用缓存路径  
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 设置可以自动打开窗口
	        webSettings.setSupportZoom(true); // 设置支持缩放 
	        webSettings.setBuiltInZoomControls(true); //能够缩放
	        webSettings.setDisplayZoomControls(true);  
	        //默认缓存模式
	        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);  
	        
	        // Must exist before any WebViewClient callback or onLoadSys reads stored values.
	        dbHelper = new DbHelper(this);
	        
	         //载入缓冲框
	        myProgressDialog = new ProgressDialog(this);
			myProgressDialog.setTitle("Loading");
			myProgressDialog.setMessage("正在从服务器获取资源");
				
			//设置开始下载的dialog
			downLoadDialog = new ProgressDialog(this);
			downLoadDialog.setTitle("下载进度");
			downLoadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
	        
	         // Only copies page console output to logcat, once at info level and once at error
	         // level, then defers to the default behaviour.
	         myWebView.setWebChromeClient(new WebChromeClient(){
				 @Override  
				 public boolean onConsoleMessage(ConsoleMessage consoleMessage) {  
					 Log.i("ConsoleMessage->Web", consoleMessage.message());
					 Log.e("Console", consoleMessage.toString());
				     return super.onConsoleMessage(consoleMessage);
				 } 
				 
	       });
	        
	        myWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Before each navigation, reads the cookies for the target URL and stores the
					// value of the "id" cookie as uname1. For example, "a=1; id=12345" splits into
					// "a=1" and "id=12345", and "12345" is saved. contains("id") is only a quick
					// filter; startsWith("id=") decides.
					CookieManager cookieManager = CookieManager.getInstance();
					String cookieStr = cookieManager.getCookie(url);
					if(cookieStr != null && cookieStr.contains("id")){
						for(String c : cookieStr.split(";\\s*")){
							if(c.startsWith("id=")) dbHelper.SaveData("uname1",c.substring(3));
						}
					}
		            return super.shouldOverrideUrlLoading(view, url);
		        }
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// Recording the URL here is what lets onLoadSys and the poll tell a local
					// placeholder page from a loaded portal page.
					nowUrl = url;
					myProgressDialog.dismiss();
					// On the login page, focuses the playName input through JavaScript, then asks
					// for the soft keyboard 1000 ms later.
					if(url.indexOf("index.html")!=-1){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								myWebView.loadUrl("javascript:(function(){" + "var username = document.getElementById('playName').focus();})()");
							}
						});
						view.postDelayed(new Runnable() {
										
				     		@Override
							public void run() {
								Log.e("PostDelay","延迟弹出");
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					            imm.showSoftInput(myWebView, 0);  
						        }
				    	    }, 1000);
					}	
				}
				
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// Shown at every page start and dismissed in onPageFinished, so each load
					// shows the loading dialog.
					myProgressDialog.show();
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Replaces the failed load with the bundled error page; posting it makes the
					// load run after this callback returns. The menu's refresh item looks for
					// error.html to decide to reload the portal.
					myWebView.post(new Runnable() {
						@Override
						public void run() {
							myWebView.loadUrl("file:///android_asset/web/error.html");
						}
					});
					Toast.makeText(MainActivity.this, errorCode+"--"+description, Toast.LENGTH_LONG).show();
				}
	        });
	        
	       
	        
	        // With no network the bundled connecting page is shown, and the poll calls onLoadSys
	        // once a connection is reported; otherwise the portal loads now.
	        int mstate = NetUtil.getNetWorkState(this);
			if(mstate == NetUtil.mNETWORK_NONE){
					myWebView.loadUrl("file:///android_asset/web/connecting.html");
			}else{
				onLoadSys();
			}
	        
			// Resumes music only when isPlaying is "true" and the stored USB folder still exists.
			// It rescans that folder for mp3 files, publishes them as musicList and broadcasts
			// DOWNLOADMUSIC. If the folder is missing, both stored values are cleared so later
			// starts don't try it again.
			if(!TextUtils.isEmpty(dbHelper.GetData("isPlaying")) && "true".equals(dbHelper.GetData("isPlaying"))){
				//继续播放音乐
				String usbPath = dbHelper.GetData("usbPath");
				File  folder= new File(usbPath);
				if(!TextUtils.isEmpty(usbPath) && folder.exists()){
					USBReceiver.GetFiles(usbPath, "mp3", false);
					USBReceiver.musicList = USBReceiver.lstFile;
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("com.quariza.DOWNLOADMUSIC");				
					sendBroadcast(intent);
				}else{
					dbHelper.SaveData("isPlaying", "false");
					dbHelper.SaveData("usbPath", "");
				}
			}
			
			// Removing pending callbacks before posting keeps at most one poll queued on this
			// handler.
			netCheckHandler.removeCallbacks(netCheckRunnable);
			netCheckHandler.postDelayed(netCheckRunnable, 1000);	
			
	    }
		
		/**
		 * 所有按键先交给onKeyDown处理，未处理的按键交给页面
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Every key event goes to onKeyDown first. Key-up events return false there and reach
			// the normal dispatch, and consumed key-downs never reach the WebView, so login-page
			// digits are typed by script instead.
			return onKeyDown(event.getKeyCode(), event) || super.dispatchKeyEvent(event);
		}

		/**
		 * 菜单键、返回键及数字键处理
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Stays false unless a branch consumes the key; a false result lets dispatchKeyEvent
			// pass the event on.
			boolean isReturn = false;
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				switch(keyCode){
					case KeyEvent.KEYCODE_BACK:
						isReturn = true;
						exit();
						break;
					case KeyEvent.KEYCODE_MENU:
						isReturn = true;
						// String.valueOf turns a null URL into "null", so this check works before
						// the first page has loaded; the login page gets menu2 and every other
						// page gets menu1.
						if(String.valueOf(myWebView.getUrl()).indexOf("index.html")!=-1){
							new AlertDialog.Builder(this).setTitle("菜单")
						    .setItems(menu2, new DialogInterface.OnClickListener() { 
			                    public void onClick(DialogInterface dialog, int which) { 
			                        switch (menu2[which]){ 
			                        // Focuses the username field and asks for the keyboard at
			                        // once, without the 1000 ms delay used after page load.
			                        case "输入用户名": 
			                        	runOnUiThread(new Runnable() {
											@Override
											public void run() {
												myWebView.loadUrl("javascript:(function(){" + "var username = document.getElementById('playName').focus();})()");
											}
										});
			                        	
			                        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
							            imm.showSoftInput(myWebView, 0);  
			                            break; 
			                        case "刷新": 
			                            // Checked with FuncHelper.ping first; when offline, only a
			                            // toast is shown and the page is left as it is.
			                            if(FuncHelper.ping()){
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													myWebView.loadUrl("https://www.portal.example/index.html");
												}
											});
										}else{
											Toast.makeText(MainActivity.this, "无法访问外部网络，请检查网络链接", Toast.LENGTH_LONG).show();
										}
			                            break;
			                        case "开始登陆":
			                        	runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Calls the page's playPage() only if the login page
												// is still showing when the runnable runs.
												if(myWebView.getUrl().indexOf("index.html")!=-1){
													myWebView.loadUrl("javascript:(function(){" + "playPage();})()");
												}
											}
										});
			                        default: 
			                            break;  
			                        } 
			                    }  
			                }).show();
							
					    	 
						}else{
						    new AlertDialog.Builder(this).setTitle("菜单")
							    .setItems(menu1, new DialogInterface.OnClickListener() { 
				                    public void onClick(DialogInterface dialog, int which) { 
				                        switch (menu1[which]){ 
				                        case "刷新": 
				                            if(FuncHelper.ping()){
				                            	// Reloading the error page would only reload the
				                            	// local file, so from there it goes to the player
				                            	// page with the stored id, or to the login page if
				                            	// no id is stored.
				                            	if(myWebView.getUrl().indexOf("error.html")!= -1){
				                            		if(!TextUtils.isEmpty(dbHelper.GetData("uname1"))){
				                            			myWebView.loadUrl("https://www.portal.example/player.html?id="+dbHelper.GetData("uname1"));
				                            		}else{
				                            			myWebView.loadUrl("https://www.portal.example/index.html");
				                            		}
				                            	}else
					                            	myWebView.reload();
											}else{
												Toast.makeText(MainActivity.this, "无法访问外部网络，请检查网络链接", Toast.LENGTH_LONG).show();
											}
				                            break;
				                        case "登陆":
				                        	if(FuncHelper.ping()){
				                        		runOnUiThread(new Runnable() {
													@Override
													public void run() {
														myWebView.loadUrl("https://www.portal.example/index.html");
													}
												});
											}else{
												Toast.makeText(MainActivity.this, "无法访问外部网络，请检查网络链接", Toast.LENGTH_LONG).show();
											}
				                        	break;
				                        case "设置字体大小":
				                        	new AlertDialog.Builder(MainActivity.this).setTitle("设置字体大小")
								                .setItems(textSizes, new DialogInterface.OnClickListener() { 
								                    public void onClick(DialogInterface dialog, int which) { 
								                        switch (textSizes[which]){ 
								                        case "超大号字体": 
								                            // Each choice sets a WebSettings.TextSize value on
								                            // the stored settings; the null check covers the
								                            // case where onCreate has not assigned them.
								                            if(webSettings!=null){
								                            	webSettings.setTextSize(WebSettings.TextSize.LARGEST);
								                            }
								                            break;
								                        case "大号字体":
								                        	 if(webSettings!=null){
									                            	webSettings.setTextSize(WebSettings.TextSize.LARGER);
									                            }
								                        	break;
								                        case "普通字体":
								                        	 if(webSettings!=null){
									                            	webSettings.setTextSize(WebSettings.TextSize.NORMAL);
									                            }
								                        	break;
								                        case "小号字体":
								                        	 if(webSettings!=null){
									                            	webSettings.setTextSize(WebSettings.TextSize.SMALLER);
									                            }
								                        	break;
								                        case "超小号字体":
								                        	 if(webSettings!=null){
									                            	webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
									                            }
								                        	break;
								                        default:
															break; 
								                        } 
								                    }  
								                }).show();
				                        	break;
				                        case "背景音乐":
				                        	if(!FuncHelper.ping()){
				                        		Toast.makeText(MainActivity.this, "无法访问外部网络，请检查网络链接", Toast.LENGTH_LONG).show();
				                        	}else{
				                        		//下载播放列表并展示
				                        		new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														String urlString = "https://www.music.example/hotel/dl/music.html";
														Document doc = Jsoup.parse(new URL(urlString).openStream(), "gbk", urlString);
														String jsonString = doc.body().text();
														if(!TextUtils.isEmpty(jsonString)){
															ArrayList<MusicModel> model = GetMusicList.parseMusicModel(jsonString);
															if(model!= null){
																//弹出框显示此次音乐清单
																String[] musiclists = new String[model.size()+1];
																for(int i=0;i<model.size();i++){
																	musiclists[i] = model.get(i).mName;
																}
																musiclists[model.size()] = "无";
																Message msgMusic = new Message();
																msgMusic.what = SHOW_MUSICLIST;
																msgMusic.obj = musiclists;
																handlerShowToastHandler.sendMessage(msgMusic);
															}
														}
													} catch (Exception e) {
													}
												}
											}).start();
				                        		
				                        	}
				                        	break;
				                        case "取消":
				                        	break;
				                        default: 
				                            break;  
				                        } 
				                    }  
				                }).show();
						}
					    break;
					case KeyEvent.KEYCODE_0:
					case KeyEvent.KEYCODE_1:
					case KeyEvent.KEYCODE_2:
					case KeyEvent.KEYCODE_3:
					case KeyEvent.KEYCODE_4:
					case KeyEvent.KEYCODE_5:
					case KeyEvent.KEYCODE_6:
					case KeyEvent.KEYCODE_7:
					case KeyEvent.KEYCODE_8:
					case KeyEvent.KEYCODE_9:
					case KeyEvent.KEYCODE_PERIOD:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_DEL:
					// Digits, period, centre and delete are taken over only on the login page; on
					// other pages they go to the Activity's default handling.
					if(String.valueOf(myWebView.getUrl()).indexOf("index.html")!= -1){
						switch(keyCode){
							case KeyEvent.KEYCODE_0:
								isReturn = true;
								// Each digit key appends its character to playName's value, so
								// pressing 1 then 2 gives "12".
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='0';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
							case KeyEvent.KEYCODE_1: 
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='1';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
							case KeyEvent.KEYCODE_2:
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
											String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
											+ "txt.value+='2';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
							case KeyEvent.KEYCODE_3: 
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='3';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
								
							case KeyEvent.KEYCODE_4:
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='4';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
								
							case KeyEvent.KEYCODE_5:
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='5';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;	
								
							case KeyEvent.KEYCODE_6: 
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='6';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
								
							case KeyEvent.KEYCODE_7: 
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='7';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
								
							case KeyEvent.KEYCODE_8:
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='8';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
								
							case KeyEvent.KEYCODE_9: 
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='9';})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
								
							case KeyEvent.KEYCODE_PERIOD: 
								isReturn = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName');"
												+ "txt.value+='.';})()";
										myWebView.loadUrl(jsString);
									}
								});
		
								break;
								
							// The centre key submits the login by calling the page's playPage().
							case KeyEvent.KEYCODE_DPAD_CENTER:
								isReturn = true;
								//调用页面的playPage()开始登陆
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										myWebView.loadUrl("javascript:(function(){" + "playPage();})()");
									}
								});
								break;
								
							case KeyEvent.KEYCODE_DEL: 
								isReturn = true;
								// Removes the last character; on an empty value, substr(0,-1)
								// returns an empty string, so nothing breaks.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String jsString = "javascript:(function(){" + "var txt=document.getElementById('playName'); "
												+ "txt.value=txt.value.substr(0,txt.value.length-1);})()";
										myWebView.loadUrl(jsString);
									}
								});
								break;
					  }
					}else{
						// If the default handling does not consume the key, dispatchKeyEvent
						// passes it on, so the WebView still gets these keys on other pages.
						isReturn = super.onKeyDown(keyCode, event);
					}
					break;
					default:
						isReturn = super.onKeyDown(keyCode, event);
						break;
				}
			}
				
			return isReturn;
		}
		
		@Override
		protected void onPause() {
			// Leaving the foreground stops the music; onResume sends DOWNLOADMUSIC, the same
			// action onCreate uses to resume playback.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("com.quariza.STOPMUSIC");
			sendBroadcast(intent);
			super.onPause();
		}
		
		@Override
		protected void onResume() {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("com.quariza.DOWNLOADMUSIC");
			sendBroadcast(intent);
			super.onResume();
		}
		
		@Override
		protected void onDestroy() {
			// Unregisters the receiver registered in onCreate and stops the poll, which would
			// otherwise keep reposting itself and keep a reference to this activity.
			unregisterReceiver(usbReceiver);
			netCheckHandler.removeCallbacks(netCheckRunnable);
			super.onDestroy();
		}
		
		public void onLoadSys(){
			myWebView.post(new Runnable() {
				@Override
				public void run() {
					if(dbHelper==null){
						dbHelper = new DbHelper(MainActivity.getMainActivity());
					}
					if(TextUtils.isEmpty(nowUrl) || nowUrl.contains("file:///")){
						if(!TextUtils.isEmpty(dbHelper.GetData("uname1"))){
							myWebView.loadUrl("https://www.portal.example/player.html?id="+dbHelper.GetData("uname1"));
						}else{
							myWebView.loadUrl("https://www.portal.example/index.html");
						}
					}
				}
			});
		}
		
		
		/**
		 * Created with the UI thread's looper because the activity field is initialized on that
		 * thread, so the poll runs on the UI thread.
		 */
		private Handler netCheckHandler = new Handler();
		private Runnable netCheckRunnable = new Runnable() {
			@Override
			public void run() {
				// -2 marks a state as already handled. A NONE state is set to -2, so later polls
				// skip it until another value is written. Any other state calls onLoadSys on every
				// tick, which does nothing once a portal page is showing.
				if(FuncHelper.mNETWORKSTATE!= -2){
					switch(FuncHelper.mNETWORKSTATE){
					case NetUtil.mNETWORK_NONE:
						//断网状态
						myWebView.post(new Runnable() {
							@Override
							public void run() {
								FuncHelper.mNETWORKSTATE = -2;
							}
						});
						break;
					default:
						//联网刷新
						onLoadSys();
						break;
					}
				}
				// Reschedules itself whatever the state, so the poll runs until onDestroy removes
				// it.
				netCheckHandler.postDelayed(this, 1500);//每隔1.5秒检测一下网络
			}
		};
			
		/**
		 * 版本提示、音乐下载及音乐列表的消息处理
		 */
		@SuppressWarnings("deprecation")
		@SuppressLint({"ShowToast", "HandlerLeak"})
		Handler handlerShowToastHandler = new Handler() {
			// Runs on the UI thread, so the music thread and the list dialog can show dialogs and
			// toasts through it.
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				    case ISUPDATE_INFO:
						new AlertDialog.Builder(MainActivity.this).setTitle("版本升级提示") 
						.setMessage("服务器又新版本，请进入官方网站下载最新版本") 	
						.setPositiveButton("知道了", null).show(); 
						break;
					case NOUPDATE_INFO:
						Toast.makeText(MainActivity.this, "已经是最新版本了", Toast.LENGTH_LONG).show();
						break;
					case STARTDOWN_MUSIC:
						Toast.makeText(MainActivity.this, "开始下载音乐："+msg.obj, Toast.LENGTH_LONG).show();
						break;
					case DOWNLOAD_MUSIC:
						// Stops current playback and clears the stored playing state before
						// starting DownLoadService with the chosen URL in the "downUrl" extra;
						// nothing happens if dbHelper is null.
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction("com.quariza.STOPMUSIC");
						MainActivity.this.sendBroadcast(intent);
						if(dbHelper!=null){
							dbHelper.SaveData("isPlaying", "false");
							dbHelper.SaveData("musicName","");
							String url = (String)msg.obj;
							Intent intentDow = new Intent(MainActivity.this, DownLoadService.class);
							intentDow.putExtra("downUrl", url);
							MainActivity.this.startService(intentDow);
						}
						break;
					case SHOW_MUSICLIST:
						// The array built by the music thread, whose last entry is "none"; the
						// title shows the stored music name when there is one.
						final String[] musicStr = (String[])msg.obj;
						String musicName = dbHelper.GetData("musicName");
						String title = "选择音乐";
						if(!TextUtils.isEmpty(musicName)){
							title = "当前播放:"+musicName;
						}
						 new AlertDialog.Builder(MainActivity.this).setTitle(title) 
						 .setItems(musicStr,new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 String musicName = musicStr[which];
								 if(!TextUtils.isEmpty(musicName) && musicName!="无"){
									 // URLEncoder.encode(String) is the deprecated form that uses
									 // the platform default charset, which is why the handler
									 // carries SuppressWarnings("deprecation"); spaces become '+',
									 // so "a b.mp3" becomes "a+b.mp3". Both messages go to the
									 // same handler in order, so the download starts before the
									 // toast is shown.
									 String urlString = "http://www.music.example/hotel/dl/"+URLEncoder.encode(musicName);
									 Message msgDownload = new Message();
									 msgDownload.what = DOWNLOAD_MUSIC;
									 msgDownload.obj = urlString;
									 handlerShowToastHandler.sendMessage(msgDownload);
									 Message msgStartDown = new Message();
									 msgStartDown.what = STARTDOWN_MUSIC;
									 msgStartDown.obj = musicName;
									 handlerShowToastHandler.sendMessage(msgStartDown);
								 }
								 // The "none" entry stops the player and clears the stored playing
								 // state, so nothing resumes on the next start.
								 if("无".equals(musicName)){
									 //告诉service停止播放音乐
									 Intent intent = new Intent();
									 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									 intent.setAction("com.quariza.STOPMUSIC");
									 sendBroadcast(intent);
									 dbHelper.SaveData("isPlaying", "false");
									 dbHelper.SaveData("musicName","");
								 }
							 }
							 }).show();
						break;
				}
			}

		};
		
		
	
}
