/*
 * Decides whether to ask the update server for a newer resource package, then either downloads and
 * verifies it on a background thread or applies an update that an earlier run had downloaded. go
 * picks the path. If checkUpdate allows it, go saves a timestamp and starts CheckUpdateThread,
 * which sends a signed request, parses the JSON reply and passes it to onCompleting and then
 * downloadUpdates. Otherwise go applies any saved update JSON and continues. The step hands
 * control on through activity.next(), which is called from go, from the thread's error path, or
 * inside the download flow. The activity and the progress dialog are shared between the worker
 * thread and the UI thread.
 */
package com.garsavio.shell.steps;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.garsavio.shell.ShellActivity;
import com.garsavio.shell.utils.DirManager;
import com.garsavio.shell.utils.Kits;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

//更新
public class UpdateStep implements Step {
	
	/**
	 * Set by go. The thread and the dialog helpers all read it, so go must run before any other
	 * method.
	 */
	private ShellActivity mActivity;
	/**
	 * Created lazily on the UI thread, and only for forced updates. Every access is posted through
	 * runOnUiThread.
	 */
	private ProgressDialog mDialog;
	
	@Override
	public void go(final ShellActivity activity) {
		mActivity = activity;
		// True means ask the server now. False means the last check is too recent.
		boolean check = checkUpdate(activity);
		Log.i("geeks_mainupdate", "check:" + check);
		if (check) {
			// The timestamp is written before the request starts, so a failed request still counts
			// toward the check interval.
			saveCheckPoint(activity);
			new CheckUpdateThread().start();
		} else {
			// Not empty only when an earlier non-forced download finished and saved its JSON.
			// replaceUpdate then records that version and deletes the file.
			String getjson = getUpdateJSON();
			Log.i("geeks_mainupdate", "getJson:" + getjson);
			if (!TextUtils.isEmpty(getjson)) {
				replaceUpdate(getjson);
			}
			activity.next();
		}
	}
	
	/**
	 * Writes the current time as an 8-byte long, which checkUpdate reads back with readLong.
	 * Errors are only printed.
	 */
	private void saveCheckPoint(Context context) {
		DataOutputStream out = null;
		try {
			String path = DirManager.getInstance().getInternalAbsolutePath("/config/checkupdate");
			File file = new File(path);
			File temp = file.getParentFile();
			if (!temp.exists()) {
				temp.mkdirs();
			}
			out = new DataOutputStream(new FileOutputStream(file));
			out.writeLong(System.currentTimeMillis());
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns "" if the lookup throws. The caller sends a null result as the text "null".
	 */
	private String getMacAddress() {
		String mac = "";
		try {
			WifiManager wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			mac = info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}

	/**
	 * Returns only the query string with "&key=<hash>" appended, and the caller adds "?". If URI
	 * parsing or hashing throws, the unsigned parameters are returned unchanged.
	 */
	public static String createGetURL(String url, String paramString) {
		try {
			//签名：md5(md5(host+path) + md5(参数+盐))
			URI uri = new URI(url);
			String str = Kits.getMd5(uri.getHost() + uri.getPath(), "UTF-8");
			String str2 = Kits.getMd5(paramString + "YOUR_SIGN_SALT", "UTF-8");
			str = Kits.getMd5(str + str2, "UTF-8");
			paramString = paramString + "&key=" + str;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return paramString;
	}
	
	/**
	 * Downloads only when the server version is strictly greater and a url is given. For example,
	 * server 5 against local 5 just calls next. Anything thrown reaches CheckUpdateThread, which
	 * then calls next.
	 */
	public void onCompleting(Context context, int version, String url, String md5, boolean forceUpdate, String json) throws Throwable {
		if (version > Kits.getVersion(context)) {
			Log.i("geeks_mainupdate", "version low");
			if (!TextUtils.isEmpty(url)) {
				downloadUpdates(context, version, url, md5, forceUpdate, json);
			} else {
				mActivity.next();
			}
		} else {
			mActivity.next();
		}
	}
	
	/**
	 * 下载更新文件
	 */
	private void downloadUpdates(Context context, int version, String url, String md5,
			boolean forceUpdate, String json) throws Throwable {
		// file is the final ".../<version>/update" path and temp is the ".../updatetemp" path.
		// nextCalled records whether next already ran, so a later error is swallowed instead of
		// rethrown, because the thread's catch would call next again.
		File file = null;
		File temp = null;
		FileOutputStream out = null;
		InputStream in = null;
		boolean nextCalled = false;
		try {
			//检测是否已经有版本文件，有则只是修改写入版本号
			DirManager dm = DirManager.getInstance();
			// For example, channel "abc" and version 12 give "/res/abc/12/update", which
			// DirManager resolves to an absolute path.
			String path = dm.getAbsolutePath("/res/" + Kits.getChannel(mActivity) + "/" + version + "/update");
			file = new File(path);
			if (file.exists()) {
				Log.i("geeks_mainupdate", "version file exists");
				// An existing file whose MD5 matches needs no download. Only the version and MD5
				// are recorded.
				boolean inMd5 = Kits.checkMD5(path, md5);
				Log.i("geeks_mainupdate", "check md5:" + inMd5);
				if (inMd5) {
					Log.i("geeks_mainupdate", "local have");
					Kits.writeVersion(mActivity, version);
					Kits.writeMD5(mActivity, md5);
					mActivity.next();
					return;
				}
			}
			//强制更新才显示更新对话框
			if (!forceUpdate) {
				// A non-forced update lets the activity continue at once, while the download goes
				// on silently on this background thread.
				mActivity.next();
				nextCalled = true;
			} else {
				showDialog();
			}
			Log.i("geeks_mainupdate", "download");
			//临时文件
			String tempPath = dm.getAbsolutePath("/res/" + Kits.getChannel(mActivity) + "/" + version + "/updatetemp");
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			// getContentLength is -1 when the length is unknown. In that case total > 0 fails and
			// no progress is shown.
			final long total = (long)conn.getContentLength(); 
			temp = new File(tempPath);
			File parent = temp.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			in = conn.getInputStream();
			out = new FileOutputStream(temp);
			byte[] b = new byte[1024];
			int len;
			long cur = 0;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
				if (forceUpdate && total > 0) {
					cur += len;
					// For example, cur 512000 of total 1024000 gives 50.
					int pro = (int)(((double)cur / total) * 100);
					showProgress(pro);
				}
			}
			if (forceUpdate) {
				dismissDialog();
			}
		} catch (Throwable t) {
			if (forceUpdate) {
				dismissDialog();
			}
			// Rethrows only if next has not run yet, so CheckUpdateThread's catch calls next
			// exactly once for this failure.
			if (!nextCalled) {
				throw t;
			}
			t.printStackTrace();
			// Returning here skips verification, because the temp file may be partial.
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after the finally block has closed the streams, so checkMD5 reads the complete
		// file.
		try {
			if (temp != null && temp.exists()) {
				boolean downloadMd5 = Kits.checkMD5(temp.getAbsolutePath(), md5);
				Log.i("geeks_mainupdate", "download md5:" + downloadMd5);
				// On a mismatch the temp file is deleted. A forced update calls next here. A
				// non-forced one already called it.
				if (!downloadMd5) {
					temp.delete();
					if (forceUpdate) {
						mActivity.next();
					}
					return;
				}
				// A forced update records the version and MD5 at once. A non-forced one saves the
				// JSON, which a later run that skips the server check applies through
				// replaceUpdate.
				temp.renameTo(file);
				if (forceUpdate) {
					Kits.writeVersion(mActivity, version);
					Kits.writeMD5(mActivity, md5);
				} else {
					saveUpdateJSON(json);
				}
			}
		} catch (Throwable t) {
			throw t;
		}
		//强制更新下载完成后再调用一次next
		if (forceUpdate) {
			mActivity.next();
		}
	}
	
	/**
	 * Overwrites the whole file with the UTF-8 JSON, which getUpdateJSON reads back.
	 */
	private void saveUpdateJSON(String json) {
		FileOutputStream out = null;
		try {
			String path = DirManager.getInstance().getInternalAbsolutePath("/config/updatejson");
			File file = new File(path);
			File temp = file.getParentFile();
			if (!temp.exists()) {
				temp.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(json.getBytes("UTF-8"));
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * If "version" or "md5" is missing, the JSON methods throw before the delete. The file then
	 * stays, and a later throttled run tries again.
	 */
	private void replaceUpdate(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			int version = obj.getInt("version");
			String md5 = obj.getString("md5");
			Kits.writeVersion(mActivity, version);
			Kits.writeMD5(mActivity, md5);
			String path = DirManager.getInstance().getInternalAbsolutePath("/config/updatejson");
			File file = new File(path);
			file.delete();
			Log.i("geeks_mainupdate", "replace");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns "" when the file is missing, because FileInputStream throws, or when reading fails.
	 */
	private String getUpdateJSON() {
		InputStream is = null;
		String json = "";
		try {
			String path = DirManager.getInstance().getInternalAbsolutePath("/config/updatejson");
			is = new FileInputStream(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Kits.in2Out(is, baos);
			byte[] data = baos.toByteArray();
			json = new String(data, "UTF-8");
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return json;
	}
	
	/**
	 * True when the forced-update flag is set, when no checkpoint file exists, or when the elapsed
	 * time is at least the limit. A read failure returns false and skips the check.
	 */
	private boolean checkUpdate(Context context) {
		if (Kits.isForceUpdate(context)) {
			return true;
		}
		String path = DirManager.getInstance().getInternalAbsolutePath("/config/checkupdate");
		File file = new File(path);
		if (file == null || !file.exists()) {
			return true;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			long lastCheckUpdateTime = in.readLong();
			long time = System.currentTimeMillis();
			// For example, with a limit of 86400000 ms and a last check 2 hours ago, this returns
			// false.
			if (time - lastCheckUpdateTime < Kits.getLimitCheckUpdateTime(context))
				return false;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Runs the network request off the main thread, which Android requires. It ends in
	 * onCompleting on success or in next on any error.
	 */
	private class CheckUpdateThread extends Thread {

		@Override
		public void run() {
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				String channel = Kits.getChannel(mActivity);
				int baseversion = Kits.getBaseVersion(mActivity);
				int currentVersion = Kits.getVersion(mActivity);
				String mac = getMacAddress();
				// The parameter order matters, because the signature is hashed over this exact
				// string. A null MAC or channel is sent as the literal "null".
				String urlcontent = "mac=" + URLEncoder.encode(mac == null ? "null" : mac, "UTF-8")
						+ "&baseversion=" + baseversion + "&version=" + currentVersion
						+ "&channel=" + URLEncoder.encode(channel == null ? "null" : channel, "UTF-8")
						+ "&appid=" + Kits.getAppid(mActivity);
				String httpurl = "https://api.example:8173/vv/game/sdkupdate";
				//附带签名key的请求参数
				String httpurlkey = createGetURL(httpurl, urlcontent);
				httpurl += "?" + httpurlkey;
				Log.i("geeks_mainupdate", "update url:" + httpurl);
				conn = (HttpURLConnection)new URL(httpurl).openConnection();
				// Connecting may take up to 8 s and each read up to 12 s before a timeout
				// exception sends control to the catch.
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(12000);
				is = new BufferedInputStream(conn.getInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] temp = new byte[1024 * 4];
				int len = -1;
				while((len = is.read(temp)) != -1) {
					baos.write(temp, 0, len);
				}
				byte[] data = baos.toByteArray();
				String json = new String(data, "UTF-8");
				Log.i("geeks_mainupdate", "content:" + json);
				JSONObject obj = new JSONObject(json);
				int version = obj.getInt("version");
				String url = obj.getString("url");
				String md5 = obj.getString("md5");
				// optBoolean yields false when "force" is absent. The flag is persisted before the
				// download begins.
				boolean forceUpdate = obj.optBoolean("force");
				if (forceUpdate)
					Kits.writeForceUpdate(mActivity);
				onCompleting(mActivity, version, url, md5, forceUpdate, json);
				//onCompleting负责调用next，只有出错时才在这里调用
				return;
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only through the catch, because the try block returns after onCompleting.
			mActivity.next();
		}
		
	}
	
	/**
	 * Posted to the UI thread because the caller is the worker thread. The dialog is reused if it
	 * exists and shown only if it is hidden.
	 */
	private void showDialog() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mDialog == null) {
					mDialog = new ProgressDialog(mActivity);
					mDialog.setMessage("正在更新：0%");
					mDialog.setTitle("提示");
					mDialog.setIndeterminate(false);
				}
				if (mDialog != null && !mDialog.isShowing()) {
					mDialog.show();
				}
			}
			
		});
	}
	
	private void dismissDialog() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
			
		});
	}
	
	/**
	 * The message and the bar show the same percentage, on a fixed maximum of 100.
	 */
	private void showProgress(final int progress) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mDialog != null) {
					mDialog.setMessage("正在更新：" + progress + "%");
					mDialog.setMax(100);
					mDialog.setProgress(progress);
				}
			}
			
		});
	}

}
