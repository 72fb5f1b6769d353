/*
 * Wraps a file server's web API for an Android activity: one login step finds the server address,
 * learns each API's path and version range and signs in, and later tasks list, create, rename,
 * delete, copy, move and download files. All tasks share the static session (address, sid, cookie)
 * and the static apiInfoCache that only a successful LoginTask fills, so login has to run first;
 * before that, every lookup falls back to auth.cgi at version 1. Each task extends BackgroundTask:
 * subscribe does the network work off the UI thread and emits ProgressUpdate values, then onResult
 * reports through ResultCallback.onTaskResult with a fixed request number such as 901 or 903, a
 * result code and a Bundle. Result code 1 means success, -1 a server error whose code sits in
 * errorCode, -2 an empty reply or unreachable server, and -3 a user cancel.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;

import app.model.ConnectionInfo;
import app.model.FileHolder;
import app.model.SynologyData;
import app.ui.dialog2.LoadingDialog;
import app.ui.dialog2.ProgressDialogHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.brisazo.dsfile.BuildConfig;
import com.brisazo.dsfile.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.ObservableEmitter;

public class ApiClient {
	
	public static final String LOG_TAG = "ApiClient";
	public static boolean licensed;
	/**
	 * Set by every ApiClient constructor from the WebView default user agent, then sent on every
	 * request the tasks make.
	 */
	public static String userAgent;
	/**
	 * Shared by all tasks: login() replaces it with a copy of the account data, LoginTask fills
	 * address, sid and cookie, and every later task builds its URL and Cookie header from it.
	 */
	public static SynologyData session = new SynologyData();
	/**
	 * The first name leads the comma-joined query that LoginTask sends. Every name here must be
	 * present in the reply's data object, because the parsing loop reads each one's path and
	 * versions; a missing entry throws, and the login then ends with error code 599.
	 */
	public static final String[] API_NAMES = new String[] {"SYNO.API.Auth", "SYNO.FileStation.List",
			"SYNO.FileStation.CreateFolder", "SYNO.FileStation.Rename", "SYNO.FileStation.CopyMove",
			"SYNO.FileStation.Delete", "SYNO.FileStation.Download", "SYNO.FileStation.Upload"};
	/**
	 * Keyed by API name. label holds the CGI path, extra the maxVersion and value the minVersion,
	 * as stored by LoginTask.
	 */
	public static final HashMap<String, ConnectionInfo> apiInfoCache = new HashMap<String, ConnectionInfo>();
	/**
	 * Handed to each task when it is built, so it must be assigned before login or copyOrMove is
	 * called; assigning it later does not reach tasks already started.
	 */
	public ResultCallback listener;

	public final Activity activity;
	/**
	 * The activity is also used by the tasks for dialogs and strings; the user agent is static, so
	 * the most recently built client sets it for every task.
	 */
	public ApiClient(Activity activity) {
		this.activity = activity;
		userAgent = WebSettings.getDefaultUserAgent(activity.getApplicationContext());
	}

	/**
	 * Copies the account data into a new session first, so LoginTask always starts from fresh data
	 * and never changes the caller's object.
	 */
	public void login(SynologyData info) {
		session = new SynologyData(info);
		new LoginTask(activity, listener).execute();
	}
	
	/**
	 * overwrite is passed through as CopyMoveTask's overwriteMode (1 means true, 0 means false,
	 * anything else sends no overwrite parameter). isCut chooses a move instead of a copy.
	 */
	public void copyOrMove(ArrayList<FileHolder> fileItems, String dstPath, int overwrite, boolean isCut) {
		new CopyMoveTask(activity, fileItems, dstPath, overwrite, isCut, listener).execute();
	}

	/* 파일 경로를 hex로 인코딩하여 다운로드 URL 생성 */
	public static String buildDownloadUrl(FileHolder item) {
		// The file name appears in the path part only for display. The server finds the file
		// through dlink, which carries absolutePath in hex.
		String baseUrl = session.address + "/fbdownload/" + item.fileName;
		String path = item.absolutePath;
		StringBuilder url = new StringBuilder(baseUrl).append("?dlink=\"");
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		// getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
		// names become several bytes, each written as two hex digits.
		byte[] bytes = path.getBytes();
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		// The shift keeps the sign of a negative byte, but masking with 0xf still leaves the right
		// nibble: byte 0xC3 is -61, -61 >> 4 is -4, and -4 & 0xf is 12, which gives 'c'. The path
		// "/a" (bytes 0x2f 0x61) becomes "2f61".
		for (byte value : bytes) {
			hex.append(hexDigits[value >> 4 & 0xf]);
			hex.append(hexDigits[value & 0xf]);
		}
		// Uri.encode leaves the listed characters as they are and percent-encodes everything else,
		// so the double quotes around the dlink and _sid values are sent as %22 while '&', '=' and
		// '?' keep their meaning.
		return Uri.encode(url.append(hex.toString()).append("\"&_sid=\"").append(session.sid).append("\"&mode=open")
				.toString(), "@#&=*+-_.,:!?()/~'%");
	}

	/**
	 * Returns the cached entry when LoginTask stored one. Otherwise it returns a new entry
	 * pointing at auth.cgi with versions "1", so a task run before login still builds a URL
	 * instead of failing on null.
	 */
	public static ConnectionInfo getApiInfo(String apiName) {
		ConnectionInfo apiInfo = apiInfoCache.get(apiName);
		if (apiInfo == null) {
			apiInfo = new ConnectionInfo();
			apiInfo.value = "1";
			apiInfo.extra = "1";
			apiInfo.label = "auth.cgi";
		}
		return apiInfo;
	}
	
	// Background Task
	public static class LoginTask extends BackgroundTask {
		/**
		 * Turns the account address into session.address, queries the API table, signs in and
		 * collects the session cookie. onResult reports request 901 with the account, sid and
		 * cookie on success.
		 */
		public LoginTask(Activity activity, ResultCallback callback) {
			super(activity, callback);
		}
		
		/**
		 * Created in onPreExecute and dismissed in onResult; onResult dismisses it only if the
		 * activity is still alive.
		 */
		public LoadingDialog progressDialog;
		/**
		 * Written on the worker thread by subscribe and read by onResult; it stays empty on
		 * success and is "599" when an exception ends the login.
		 */
		public String errorCode;
		/**
		 * Holds the URL of the request in progress, so the crash log can show which of the two
		 * steps failed.
		 */
		public String apiUrl;
		
		@Override
		public void onPreExecute() {
			Activity activity = activityRef.get();
			progressDialog = new LoadingDialog(activity);
			String message = getString(R.string.login_dialog);
			progressDialog.messageView.setText(message);
			// Disposing the subscription stops further emissions, so onResult never runs for this
			// login, and the callback gets code -3 instead. If the subscription is already
			// disposed, nothing is reported.
			progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.e(LOG_TAG, "mWaitDialog:onCancel");
					Activity currentActivity = activityRef.get();
					if(currentActivity == null || currentActivity.isFinishing()) return;
					if (subscription!=null && !subscription.isDisposed()) {
						subscription.dispose();
						callback.onTaskResult(901, -3, null);
					}
				}
			};
			progressDialog.dialog.show();
		}
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			// Clears the previous session values before any network step, so a failed login never
			// leaves an older sid or cookie behind.
			session.address = "";
			session.cookie = "";
			session.sid = "";
			errorCode = "";
			String address = session.accountData.address;
			// The scheme is written first; the host part is appended later by whichever branch
			// handles the address.
			if (session.accountData.https) {
				session.address = "https://";
			}
			else {
				session.address = "http://";
			}
			
			// A value without a dot is handled as a relay server ID and not as a host name. For
			// example, an ID with no dots takes this branch, while any dotted name or IP takes the
			// direct branch below.
			if (!address.contains(".")) {
				/* QuickConnect */
				boolean https = session.accountData.https;
				Context context = activityRef.get().getApplicationContext();
				// choose the QuickConnect server by network country, or by locale when unknown
				boolean inChina = false;
				// If the context or the telephony service is missing, inChina stays false and the
				// global lookup server is used.
				if (context != null) {
					TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephony != null) {
						String countryIso = telephony.getNetworkCountryIso();
						if (!TextUtils.isEmpty(countryIso)) {
							// The network country code wins when it is known. Otherwise the
							// locale's three-letter country code is compared with "CHN".
							inChina = "cn".equalsIgnoreCase(countryIso);
						}
						else {
							try {
								// getLocales is available only from API 24 (N); older releases
								// read the deprecated single locale field instead.
								inChina = "CHN".equalsIgnoreCase((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
										? context.getResources().getConfiguration().getLocales().get(0)
										: context.getResources().getConfiguration().locale).getISO3Country());
							}
							catch (Exception e) {
								inChina = false;
							}
						}
					}
				}
				// Only the lookup server's domain depends on the country check; the request body
				// and the parsing are the same for both.
				String serverUrl = inChina ? "https://global.quickconnect.cn/Serv.php"
						: "https://global.quickconnect.to/Serv.php";
				// A one-element JSON array asking for the server's info. The id switches to the
				// https variant when the account uses HTTPS, and serverID is the ID the user
				// typed.
				String request = "[{\"version\":1,\"command\":\"get_server_info\",\"stop_when_error\":false,\"stop_when_success\":false,\"id\":\""
						+ (https ? "dsm_portal_https" : "dsm_portal") + "\",\"serverID\":\"" + address
						+ "\",\"is_gofile\":false}]";
				ArrayList<String> hosts = new ArrayList<String>();
				String scheme = "http://";
				String host = null;
				try {
					// The lookup is a POST with a JSON body. An IOException while writing the body
					// is rethrown as a RequestException, which the outer catch logs, leaving host
					// null.
					FileCopyTask task = new FileCopyTask(FileCopyTask.encodeUrl(FileCopyTask.buildUrl(serverUrl)), "POST");
					task.trustAllCertificates();
					task.acceptAllHostnames();
					task.setUserAgent(userAgent);
					task.setTimeout(10000);
					FileCopyTask jsonTask = task.setContentType("application/json", null);
					try {
						jsonTask.openOutput();
						jsonTask.output.write(request);
					}
					catch (IOException e) {
						throw new FileCopyTask.RequestException(e);
					}
					String result = jsonTask.readBody();
					// An empty or null body skips candidate collection, so host stays null and the
					// login is reported as unreachable (-2).
					if (result != null && result.length() != 0) {
						/* 서버의 내부/외부 주소 목록 수집 */
						JsonArray servers = JsonParser.parseString(result).getAsJsonArray();
						// Each server entry adds its LAN interface IPs with the internal port,
						// then its external IP with the external port. One server with two
						// interfaces gives three candidates, and the LAN ones are tried first.
						for (int i = 0; i < servers.size(); i++) {
							JsonObject server = servers.get(i).getAsJsonObject();
							JsonObject service = server.getAsJsonObject("service");
							String port = service.get("port").getAsString();
							String extPort = service.get("ext_port").getAsString();
							JsonObject serverInfo = server.getAsJsonObject("server");
							String externalIp = serverInfo.getAsJsonObject("external").get("ip").getAsString();
							for (JsonElement iface : serverInfo.get("interface").getAsJsonArray()) {
								hosts.add(iface.getAsJsonObject().get("ip").getAsString() + ":" + port);
							}
							hosts.add(externalIp + ":" + extPort);
						}
						if (https) {
							scheme = "https://";
						}
						/* 응답하는 첫 번째 주소 사용 */
						for (String candidate : hosts) {
							// Candidates are probed one at a time in list order, each with a
							// 5-second timeout, so when none answers the total wait grows with the
							// number of candidates.
							String pingUrl = scheme + candidate + "/webman/pingpong.cgi?action=cors&quickconnect=true";
							boolean reachable;
							try {
								FileCopyTask ping = FileCopyTask.open(pingUrl, true);
								ping.trustAllCertificates();
								ping.acceptAllHostnames();
								ping.setUserAgent(userAgent);
								ping.setTimeout(5000);
								String pong = ping.readBody();
								if (pong != null && pong.length() != 0) {
									// A candidate counts only when its JSON reply has success
									// true. An empty reply, a false flag or any exception moves on
									// to the next candidate.
									reachable = JsonParser.parseString(pong).getAsJsonObject().get("success").getAsBoolean();
								}
								else {
									reachable = false;
								}
							}
							catch (Exception e) {
								Log.e(LOG_TAG, "pingpong: " + e.getMessage());
								reachable = false;
							}
							if (reachable) {
								host = candidate;
								break;
							}
						}
					}
				}
				catch (Exception e) {
					Log.e(LOG_TAG, "quickConnect: " + e.getMessage());
				}
				// no address of the ID answered: the login fails as unreachable
				if (host == null) {
					// The same -2 code as an empty reply, so onResult shows the timeout message.
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				// The chosen candidate already carries its port, so no default port is added.
				session.address += host;
			}
			else {
				/* DDNS */
				if (address.contains(":")) {
					// An address that already has a colon is taken to include its port and is used
					// as typed.
					session.address += session.accountData.address;
				}
				else {
					if (session.accountData.https) {
						session.address += session.accountData.address + ":5001";
					}
					else {
						session.address += session.accountData.address + ":5000";
					}
				}
			}
			
			// check subscriber
			if (isCancelled(subscriber)) return;
			
			try {
				Map<String, String> param = new HashMap<String, String>();
				
				/* get infomation of apis */
				apiUrl = session.address + "/webapi/query.cgi";
				// Joins all names with commas, for example "SYNO.API.Auth,SYNO.FileStation.List,…"
				// with no trailing comma.
				StringBuilder apiQuery = new StringBuilder(API_NAMES[0]);
				for (int i=1; i<API_NAMES.length; ++i) {
					apiQuery.append(",").append(API_NAMES[i]);
				}
				param.clear();
				param.put("api", "SYNO.API.Info");
				param.put("version", "1");
				param.put("method", "query");
				param.put("query", apiQuery.toString());
				// The task is set up first and read later; the cancel check in between lets a
				// dispose during setup stop the work before the request goes out.
				FileCopyTask task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.setTimeout(10000);
				task.setParams(param);
				// check subscriber
				if (isCancelled(subscriber)) return;
				String result = task.readBody();
				// An empty reply is reported as -2, the timeout message, not as a server error.
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				// Any reply without a success field, or one that is not JSON, throws here and ends
				// in the catch with code 599.
				JsonObject root = JsonParser.parseString(result).getAsJsonObject();
				boolean success = root.get("success").getAsBoolean();
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					errorCode = error.get("code").getAsString();
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
				
				/* 정상이면 data에서 api 정보를 파싱하여 apiInfoCache에 저장. */
				JsonObject ret = root.getAsJsonObject("data");
				// Overwrites any entries left from an earlier login, so the cache always matches
				// the server last logged in to.
				for (String name: API_NAMES) {
					JsonObject val = ret.getAsJsonObject(name);
					ConnectionInfo apiInfo = new ConnectionInfo();
					apiInfo.label = val.get("path").getAsString();
					apiInfo.extra = val.get("maxVersion").getAsString();	/* topVersion */
					apiInfo.value = val.get("minVersion").getAsString();	/* minVersion */
					apiInfoCache.put(name, apiInfo);
				}
				// Now that the cache is filled, this returns the server's real Auth path and
				// versions instead of the fallback.
				ConnectionInfo apiInfo = getApiInfo("SYNO.API.Auth");
				apiUrl = session.address + "/webapi/" + apiInfo.label;
				
				/* 로그인 */
				param.clear();
				param.put("api", "SYNO.API.Auth");
				// Sign-in uses the highest Auth version the server reports (extra), while
				// CopyMoveStatusTask later uses the lowest (value).
				param.put("version", apiInfo.extra);
				param.put("method", "login");
				param.put("account", session.accountData.account);
				param.put("passwd", session.accountData.password);
				param.put("session", "FileStation");
				param.put("format", "cookie");
				String otpCode = session.otpCode;
				// The one-time code is sent only when that version is 3 or higher and a code was
				// entered. parseInt throws if the server sent a non-numeric version, which ends
				// the login with 599.
				if (Integer.parseInt(apiInfo.extra) >= 3
				&&	(otpCode != null && !otpCode.equals(""))) {
					param.put("otp_code", otpCode);
				}
				// A second task on the same local variable; the cookie headers below are read from
				// this sign-in request.
				task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.setTimeout(10000);
				task.setParams(param);
				// check subscriber
				if (isCancelled(subscriber)) return;
				result = task.readBody();
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				root = JsonParser.parseString(result).getAsJsonObject();
				success = root.get("success").getAsBoolean();
				// A rejected sign-in keeps the server's code in errorCode, for example "400",
				// which onResult maps to its message.
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					errorCode = error.get("code").getAsString();
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
				ret = root.getAsJsonObject("data");
				// The sid is taken from the JSON body; the cookie string is built separately from
				// the reply headers.
				session.sid = ret.get("sid").getAsString();
				
				/* 응답 헤더의 Set-Cookie로 쿠키 생성 */
				task.send();
				
				// When there is no Set-Cookie header, the shared empty array makes the loop below
				// do nothing and the cookie becomes an empty string.
				Map<String, List<String>> headersMap = task.getConnection().getHeaderFields();
				String[] cookieList = FileCopyTask.NO_COOKIES;
				if (headersMap != null && !headersMap.isEmpty()) {
					List<String> cookies = headersMap.get("Set-Cookie");
					if (cookies != null && !cookies.isEmpty()) {
						cookieList = cookies.toArray(new String[cookies.size()]);
					}
				}
				StringBuilder cookies = new StringBuilder();
				// Keeps only the name=value part up to and including the first ';', and only the
				// first cookie of each name. Headers "id=a; path=/" and "id=b; path=/" give "
				// id=a;". The leading space makes the " name=" check match whole names only.
				for (String cookie: cookieList) {
					String cookieName = cookie.substring(0, cookie.indexOf("="));
					if (!cookies.toString().contains(" "+cookieName+"=")) {
						cookies.append(" ").append(cookie.substring(0, cookie.indexOf(";")+1));
					}
				}
				
				// trim drops the leading space that the first appended cookie brought.
				session.cookie = cookies.toString().trim();
			}
			catch (Exception e) {
				// An exception caused by a dispose is only logged; nothing is emitted, because the
				// cancel listener already reported -3.
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "LoginTask Error: RESULT_CANCEL");
				}
				else {
					// Other failures are recorded to Crashlytics together with the URL in use, and
					// the emitter ends with an error instead of a result code.
					errorCode = "599";
					/* Crashlytics에 로그와 예외 기록 */
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					String message = apiUrl+", "+e.getMessage();
					crashlytics.log(message);
					crashlytics.recordException(e);
					Log.e(LOG_TAG, "LoginTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			// Reached only after sid and cookie were both set, since every failure path above
			// returns early.
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		/**
		 * Runs only while the activity is alive. For -2, it shows a toast and sends no callback;
		 * for -1 and success, it calls back with request 901.
		 */
		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			progressDialog.dialog.dismiss();
			
			int resultCode = result.code;
			if (resultCode == -2) {
				ToastUtils.showCenteredToast(activity, getString(R.string.LOGIN_ERR_TIMEOUT));
			}
			else if (resultCode == -1) {
				// Assumes errorCode is numeric; only the -1 path reaches here, and on that path
				// errorCode holds the server's "code" value.
				int errcd = Integer.parseInt(errorCode);
				final int errStringId;
				switch (errcd) {
				case 400:
					errStringId = R.string.LOGIN_ERR_400; break;
				case 401:
					errStringId = R.string.LOGIN_ERR_401; break;
				case 402:
					errStringId = R.string.LOGIN_ERR_402; break;
				case 403:
					errStringId = R.string.LOGIN_ERR_403; break;
				case 404:
					errStringId = R.string.LOGIN_ERR_404; break;
				default:
					errStringId = R.string.LOGIN_ERR_ETC;
					break;
				}
				String errstr = getString(errStringId);
				Bundle bundle = new Bundle();
				bundle.putInt("errcode", errcd);
				bundle.putString("errmsg", errstr);
				// The numeric code and the message go back together, so the caller can show the
				// message without looking it up again.
				callback.onTaskResult(901, resultCode, bundle);
			}
			else {
				// Reached for code 1, the only other code subscribe emits. The caller receives the
				// values it needs to restore the session.
				Bundle bundle = new Bundle();
				bundle.putParcelable("account", session.accountData);
				bundle.putString("sid", session.sid);
				bundle.putString("cookie", session.cookie);
				callback.onTaskResult(901, resultCode, bundle);
			}
		}
		
		@Override
		public void onProgress(Integer progress) {
			// not use
		}
	};

	/**
	 * Ends the server session with the shared cookie and reports request 902. It also shows a
	 * toast for every result, including success.
	 */
	public static class LogoutTask extends BackgroundTask {
		public LogoutTask(Activity activity, ResultCallback callback) {
			super(activity, callback);
		}
		
		public LoadingDialog progressDialog;
		public String errorCode;
		
		@Override
		public void onPreExecute() {
			Activity activity = activityRef.get();
			progressDialog = new LoadingDialog(activity);
			String message = getString(R.string.logout_dialog);
			progressDialog.messageView.setText(message);
			// On cancel, it disposes the work, shows a cancel toast and reports -3 for request
			// 902; onResult then never runs.
			progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity currentActivity = activityRef.get();
					if(currentActivity == null || currentActivity.isFinishing()) return;
					if (subscription!=null && !subscription.isDisposed()) {
						subscription.dispose();
						ToastUtils.showCenteredToast(currentActivity, getString(R.string.logout_cancel));
						callback.onTaskResult(902, -3, null);
					}
				}
			};
			progressDialog.dialog.show();
		}
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			errorCode = "";
			try {
				// Relies on the Auth path cached by LoginTask; without a login, the fallback
				// auth.cgi entry is used.
				ConnectionInfo apiInfo = getApiInfo("SYNO.API.Auth");
				String apiUrl = session.address + "/webapi/" + apiInfo.label;
				
				Map<String, String> param = new HashMap<String, String>();
				param.clear();
				param.put("api", "SYNO.API.Auth");
				param.put("version", apiInfo.extra);
				param.put("method", "logout");
				param.put("session", "FileStation");
				FileCopyTask task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				// Logout is sent with the cookie from the LoginTask; the sid is not added as a
				// parameter here.
				task.getConnection().setRequestProperty("Cookie", session.cookie); // !!
				// A shorter 5-second timeout than the other requests.
				task.setTimeout(5000);
				task.setParams(param);
				
				// check subscriber
				if (isCancelled(subscriber)) return;
				String result = task.readBody();
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}

				JsonObject root = JsonParser.parseString(result).getAsJsonObject();
				boolean success = root.get("success").getAsBoolean();
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					errorCode = error.get("code").getAsString();
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
			}
			catch (Exception e) {
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "LogoutTask Error: RESULT_CANCEL");
				}
				else {
					errorCode = "599";
					Log.e(LOG_TAG, "LogoutTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			progressDialog.dialog.dismiss();
			
			int resultCode = result.code;
			final String errmsg;
			// Every branch sets errmsg, so the toast always shows; only the message text depends
			// on the code.
			if (resultCode == -2) {
				errmsg = getString(R.string.LOGIN_ERR_TIMEOUT); 
			}
			else if (resultCode == -1) {
				if (errorCode.equals("400")) errmsg = getString(R.string.LOGIN_ERR_400);
				else if (errorCode.equals("401")) errmsg = getString(R.string.LOGIN_ERR_401);
				else if (errorCode.equals("402")) errmsg = getString(R.string.LOGIN_ERR_402);
				else if (errorCode.equals("403")) errmsg = getString(R.string.LOGIN_ERR_403);
				else if (errorCode.equals("404")) errmsg = getString(R.string.LOGIN_ERR_404);
				else errmsg = getString(R.string.LOGIN_ERR_ETC);
			}
			else {
				errmsg = getString(R.string.logout_success);
			}
			ToastUtils.showCenteredToast(activity, errmsg);
			// No Bundle is sent; the caller learns only the result code for request 902.
			callback.onTaskResult(902, resultCode, null);
		}
		
		@Override
		public void onProgress(Integer progress) {
			// not use
		}
	};

	/**
	 * Lists one folder, or the shared folders when the path is "/", and reports request 903 with
	 * the path and either the items or the error code.
	 */
	public static class ListFolderTask extends BackgroundTask {
		/**
		 * isFilelist set to true limits the result to folders. Only the folder's path is kept, not
		 * the FileHolder itself.
		 */
		public ListFolderTask(Activity activity, FileHolder folderItem, boolean isFilelist, ResultCallback callback) {
			super(activity, callback);
			this.isFilelist = isFilelist;
			this.folderPath = folderItem.absolutePath;
			this.items = new ArrayList<FileHolder>(); 
		}
		
		public boolean isFilelist;
		public ArrayList<FileHolder> items;
		public String folderPath;
		public String errorCode;
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			
			String shareKey = "files";
			boolean isShare = false;
			// The root path cannot be listed as a folder: it switches to list_share and to the
			// "shares" key of the reply instead of "files".
			if (folderPath.equals("/")) {
				isShare = true;
				shareKey = "shares";
			}
			
			errorCode = "";
			try {
				ConnectionInfo apiInfo = getApiInfo("SYNO.FileStation.List");
				String apiUrl = session.address + "/webapi/" + apiInfo.label;
				
				Map<String, String> param = new HashMap<String, String>();
				String path = "";
				String arg = "";
				// Version 1 takes plain escaped text and a comma list, and later versions take
				// JSON values. For the path /a, "1" sends "/a" quoted by escapePath and
				// "size,time"; for later versions, the quoted "/a" and ["size","time"].
				if (apiInfo.extra.equals("1")) {
					path = escapePath(folderPath);
					arg = "size,time";
				}
				else {
					path = toJsonString(folderPath);
					arg = "[\"size\",\"time\"]";
				}
				
				param.clear();
				param.put("api", "SYNO.FileStation.List");
				param.put("version", apiInfo.extra);
				// list_share needs no folder_path or additional values, so they are sent only for
				// a normal list.
				if (isShare) {
					param.put("method", "list_share");
				}
				else {
					param.put("method", "list");
					param.put("folder_path", path);
					param.put("additional", arg);
				}
				
				FileCopyTask task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.getConnection().setRequestProperty("Cookie", session.cookie); // !!
				task.setTimeout(10000);
				task.setParams(param);
				
				// check subscriber
				if (isCancelled(subscriber)) return;
				String result = task.readBody();
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				
				JsonObject root = JsonParser.parseString(result).getAsJsonObject();
				boolean success = root.get("success").getAsBoolean();
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					errorCode = error.get("code").getAsString();
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
				
				/* 정상이면 data에서 공유폴더 정보를 파싱. */
				JsonObject ret = root.getAsJsonObject("data");
				// A missing key makes get return null and the call throw, which ends in code 599
				// and not in an empty list.
				JsonArray files = ret.get(shareKey).getAsJsonArray();
				// Clearing first means a task object that is run again never keeps stale entries.
				items.clear();
				if (!files.isJsonNull()) {
					for (JsonElement val : files) {
						JsonObject folder = val.getAsJsonObject();
						// isFilelist일 경우 폴더 리스트만 조회.
						if (isFilelist && !folder.get("isdir").getAsBoolean()) {
							// Files are skipped here when only folders were asked for; every kept
							// entry is turned into a FileHolder from its JSON object.
							continue;
						}
						FileHolder fileItem = new FileHolder(folder);
						items.add(fileItem);
					}
				}
			}
			catch (Exception e) {
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "LogoutTask Error: RESULT_CANCEL");
				}
				else {
					errorCode = "599";
					Log.e(LOG_TAG, "GetFileListTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}

		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			
			int resultCode = result.code;
			Bundle bundle = new Bundle();
			bundle.putString("filepath", folderPath);
			// The list is attached only for success; every other code gets errcode, which is empty
			// for -2.
			if (resultCode == 1) {
				bundle.putParcelableArrayList("filelist", items);
			}
			else {
				bundle.putString("errcode", errorCode);
			}
			callback.onTaskResult(903, resultCode, bundle);
		}
		
		@Override public void onProgress(Integer progress) {}
		@Override public void onPreExecute() {}
	};

	/**
	 * Splits the new folder's full path at the last '/' into the parent path and the name, creates
	 * the folder there, and reports request 906 with the parent path.
	 */
	public static class CreateFolderTask extends BackgroundTask {
		public CreateFolderTask(Activity activity, FileHolder folderItem, ResultCallback callback) {
			super(activity, callback);
			this.folderPath = folderItem.absolutePath;
		}
	
		public String folderPath;
		public String errorCode;
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			
			errorCode = "";
			try {
				ConnectionInfo apiInfo = getApiInfo("SYNO.FileStation.CreateFolder");
				String apiUrl = session.address + "/webapi/" + apiInfo.label;
	
				Map<String, String> param = new HashMap<String, String>();
				// A path with no '/' has no parent to split off, so it is reported as -2, the same
				// code as an empty reply.
				int index = folderPath.lastIndexOf("/");
				if (index < 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				// For /docs/new, the parent is /docs and the name is new; for /new, the parent is
				// the empty string.
				String path = folderPath.substring(0, index);
				String name = folderPath.substring(index+1);
				
				param.clear();
				param.put("api", "SYNO.FileStation.CreateFolder");
				param.put("version", apiInfo.extra);
				param.put("method", "create");
				String v2;
				// v2 is reused: it first holds the encoded parent path, then the encoded name that
				// goes into "name".
				if (apiInfo.extra.equals("1")) {
					v2 = escapePath(path);
					param.put("folder_path", v2);
					v2 = escapePath(name);
				}
				else {
					v2 = toJsonString(path);
					param.put("folder_path", v2);
					v2 = toJsonString(name);
				}
				param.put("name", v2);
	
				FileCopyTask task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.getConnection().setRequestProperty("Cookie", session.cookie); // !!
				task.setTimeout(10000);
				task.setParams(param);
				
				// check subscriber
				if (isCancelled(subscriber)) return;
				String result = task.readBody();
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				
				JsonObject root = JsonParser.parseString(result).getAsJsonObject();
				boolean success = root.get("success").getAsBoolean();
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					int code = error.get("code").getAsInt();
					// For code 1100, the more specific code is the first entry of the error's
					// errors array, and that one is stored instead.
					if (code==1100) {
						errorCode = error.getAsJsonArray("errors").get(0).getAsJsonObject().get("code").getAsString();
					}
					else {
						errorCode = Integer.toString(code);
					}
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
			}
			catch (Exception e) {
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "LogoutTask Error: RESULT_CANCEL");
				}
				else {
					errorCode = "599";
					Log.e(LOG_TAG, "CreateFolderTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			
			int resultCode = result.code;
			Bundle bundle = new Bundle();
			// The parent of the new folder goes back, so the caller can refresh the folder that
			// now contains it.
			bundle.putString("filepath", StorageFileUtils.getParentPath(folderPath));
			if (resultCode == -1) {
				bundle.putString("errcode", errorCode);
			}
			callback.onTaskResult(906, resultCode, bundle);
		}
		
		@Override public void onProgress(Integer progress) {}
		@Override public void onPreExecute() {}
	}

	/**
	 * Renames one item to newName inside the same folder and reports request 905 with the parent
	 * path and the new name.
	 */
	public static class RenameTask extends BackgroundTask {
		public RenameTask(Activity activity, FileHolder item, String newName, ResultCallback callback) {
			super(activity, callback);
			this.oldPath = item.absolutePath;
			this.newName = newName;
		}
		
		public String oldPath;
		public String newName;
		public String errorCode;
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			
			errorCode = "";
			try {
				ConnectionInfo apiInfo = getApiInfo("SYNO.FileStation.Rename");
				String apiUrl = session.address + "/webapi/" + apiInfo.label;
	
				Map<String, String> param = new HashMap<String, String>();
				param.clear();
				param.put("api", "SYNO.FileStation.Rename");
				param.put("version", apiInfo.extra);
				param.put("method", "rename");
				
				String path = oldPath;
				String name = newName;
				// Both the path and the new name follow the same version rule as the folder list:
				// escaped text for "1" and JSON strings otherwise.
				if (apiInfo.extra.equals("1")) {
					param.put("path", escapePath(path));
					param.put("name", escapePath(name));
				}
				else {
					param.put("path", toJsonString(path));
					param.put("name", toJsonString(name));
				}
	
				FileCopyTask task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.getConnection().setRequestProperty("Cookie", session.cookie); // !!
				task.setTimeout(10000);
				task.setParams(param);
				
				// check subscriber
				if (isCancelled(subscriber)) return;
				String result = task.readBody();
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				
				JsonObject root = JsonParser.parseString(result).getAsJsonObject();
				boolean success = root.get("success").getAsBoolean();
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					int code = error.get("code").getAsInt();
					errorCode = Integer.toString(code);
					// errorCode first gets the top-level code; for 1200 it is replaced by the
					// first detail code in errors.
					if (code==1200) {
						errorCode = error.getAsJsonArray("errors").get(0).getAsJsonObject().get("code").getAsString();
					}
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
			}
			catch (Exception e) {
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "RenameTask Error: RESULT_CANCEL");
				}
				else {
					errorCode = "599";
					Log.e(LOG_TAG, "RenameTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		@Override public void onPreExecute() {}

		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			
			int resultCode = result.code;
			Bundle bundle = new Bundle();
			// The parent of the old path is sent because the renamed item stays in that folder.
			bundle.putString("filepath", StorageFileUtils.getParentPath(oldPath));
			bundle.putString("filename", newName);
			if (resultCode == -1) {
				bundle.putString("errcode", errorCode);
			}
			callback.onTaskResult(905, resultCode, bundle);
		}
		
		@Override public void onProgress(Integer progress) {}
	}
	
	/**
	 * Deletes the checked items, recursively, in one request and reports request 904 with the
	 * parent folder of the first item.
	 */
	public static class DeleteTask extends BackgroundTask {
		public DeleteTask(Activity activity, ArrayList<FileHolder> items, ResultCallback callback) {
			super(activity, callback);
			this.fileItems = items;
			// items must hold at least one entry, or get(0) throws while the task is being built.
			// The first item's path gives the folder that is reported back.
			this.sourcePath = items.get(0).absolutePath;
		}
		
		public String sourcePath;
		public ArrayList<FileHolder> fileItems;
		public String errorCode;
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			
			errorCode = "";
			try {
				ConnectionInfo apiInfo = getApiInfo("SYNO.FileStation.Delete");
				String apiUrl = session.address + "/webapi/" + apiInfo.label;
	
				Map<String, String> param = new HashMap<String, String>();
				param.clear();
				param.put("api", "SYNO.FileStation.Delete");
				param.put("version", apiInfo.extra);
				param.put("method", "delete");
				
				// This local path list is separate from the sourcePath field, which keeps the
				// first item's path for onResult.
				String sourcePath = "";
				// Version 1 joins the escaped paths with commas and leaves a trailing comma; two
				// checked items /a and /b give "\"/a\",\"/b\",". Later versions send a JSON array
				// such as ["/a","/b"].
				if (apiInfo.extra.equals("1")) {
					StringBuilder arg = new StringBuilder();
					for (FileHolder item : fileItems) {
						if (item.checked) arg.append(escapePath(item.absolutePath)).append(",");
					}
					sourcePath = arg.toString();
				}
				else {
					ArrayList<String> paths = new ArrayList<String>();
					for (FileHolder item : fileItems) {
						if (item.checked) paths.add(item.absolutePath);
					}
					sourcePath = new Gson().toJson(paths);
				}
				param.put("path", sourcePath);
				// Always sent as true, so folders are removed together with their contents.
				param.put("recursive", "true");
	
				FileCopyTask task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.getConnection().setRequestProperty("Cookie", session.cookie); // !!
				task.setTimeout(10000);
				task.setParams(param);
				
				// check subscriber
				if (isCancelled(subscriber)) return;
				String result = task.readBody();
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				
				JsonObject root = JsonParser.parseString(result).getAsJsonObject();
				boolean success = root.get("success").getAsBoolean();
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					int code = error.get("code").getAsInt();
					errorCode = Integer.toString(code);
					// For 900, the first detail code from errors replaces the top-level code.
					if (code==900) {
						errorCode = error.getAsJsonArray("errors").get(0).getAsJsonObject().get("code").getAsString();
					}
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
			}
			catch (Exception e) {
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "LogoutTask Error: RESULT_CANCEL");
				}
				else {
					errorCode = "599";
					Log.e(LOG_TAG, "RenameTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			
			int resultCode = result.code;
			Bundle bundle = new Bundle();
			// The field, taken from the first item in the constructor, is what decides the folder
			// reported back.
			bundle.putString("filepath", StorageFileUtils.getParentPath(sourcePath));
			if (resultCode == -1) {
				bundle.putString("errcode", errorCode);
			}
			callback.onTaskResult(904, resultCode, bundle);
		}
		
		@Override public void onPreExecute() {}
		@Override public void onProgress(Integer progress) {}
	};

	/**
	 * Starts a background copy or move of the checked items on the server and returns the server's
	 * task id; CopyMoveStatusTask then polls that id for progress.
	 */
	public static class CopyMoveTask extends BackgroundTask {

		public CopyMoveTask(Activity activity, ArrayList<FileHolder> items, String dstPath, int overwrite, boolean isCut, ResultCallback callback) {
			super(activity, callback);
			this.fileItems = items;
			// As in DeleteTask, items must not be empty, and the first item's path stands for the
			// source folder.
			this.sourcePath = items.get(0).absolutePath;
			this.destinationPath = dstPath;
			this.overwriteMode = overwrite;
			this.removeSource = isCut;
		}
		
		public String sourcePath;
		public String destinationPath;
		public String errorCode;
		public String taskId;
		public int overwriteMode;
		public boolean removeSource;
		public ArrayList<FileHolder> fileItems;
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			
			errorCode = "";
			try {
				ConnectionInfo apiInfo = getApiInfo("SYNO.FileStation.CopyMove");
				String apiUrl = session.address + "/webapi/" + apiInfo.label;
	
				Map<String, String> param = new HashMap<String, String>();
				String source = "";
				String destination = "";
				// The source list follows the same rules as DeleteTask; the destination is one
				// escaped path or one JSON string.
				if (apiInfo.extra.equals("1")) {
					StringBuilder arg = new StringBuilder();
					for (FileHolder item : fileItems) {
						if (item.checked) arg.append(escapePath(item.absolutePath)).append(",");
					}
					source = arg.toString();
					destination = escapePath(destinationPath);
				}
				else {
					ArrayList<String> paths = new ArrayList<String>();
					for (FileHolder item : fileItems) {
						if (item.checked) paths.add(item.absolutePath);
					}
					source = new Gson().toJson(paths);
					destination = toJsonString(destinationPath);
				}
				
				param.clear();
				param.put("api", "SYNO.FileStation.CopyMove");
				param.put("version", apiInfo.extra);
				param.put("method", "start");
				param.put("path", source);
				param.put("dest_folder_path", destination);
				// Only 1 and 0 send an overwrite value; any other mode leaves it out, so the
				// server's default applies.
				if (overwriteMode==1) {
					param.put("overwrite", "true");
				}
				else if (overwriteMode==0) {
					param.put("overwrite", "false");
				}
				// remove_src true makes the operation a move, and onResult then reports 908
				// instead of 907.
				param.put("remove_src", removeSource ? "true" : "false");
	
				FileCopyTask task = FileCopyTask.open(apiUrl, true);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.getConnection().setRequestProperty("Cookie", session.cookie); // !!
				task.setTimeout(10000);
				task.setParams(param);
				
				// check subscriber
				if (isCancelled(subscriber)) return;
				String result = task.readBody();
				if (result == null || result.length() == 0) {
					subscriber.onNext(new ProgressUpdate(-1, -2));
					subscriber.onComplete();
					return;
				}
				
				JsonObject root = JsonParser.parseString(result).getAsJsonObject();
				boolean success = root.get("success").getAsBoolean();
				if (!success) {
					JsonObject error = root.getAsJsonObject("error");
					int code = error.get("code").getAsInt();
					// Codes 1000 and 1001 are not treated as plain failures: they give result code
					// 2 with the first detail code, and onResult sends the file list and
					// destination back so the caller can start the request again.
					if (code==1000 || code==1001) {
						errorCode = error.getAsJsonArray("errors").get(0).getAsJsonObject().get("code").getAsString();
						subscriber.onNext(new ProgressUpdate(-1, 2));
						subscriber.onComplete();
						return;
					}
					errorCode = Integer.toString(code);
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
				
				// The id is kept for onResult; without it, the progress polling has nothing to ask
				// about.
				taskId = root.getAsJsonObject("data").get("taskid").getAsString();
			}
			catch (Exception e) {
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "LogoutTask Error: RESULT_CANCEL");
				}
				else {
					errorCode = "599";
					Log.e(LOG_TAG, "CopyMoveTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			
			Bundle bundle = new Bundle();
			int resultCode = result.code;
			// On success, the source folder and the task id are returned, ready for a
			// CopyMoveStatusTask.
			if (resultCode == 1) {
				bundle.putString("filepath", StorageFileUtils.getParentPath(sourcePath));
				bundle.putString("taskid", taskId);
			}
			else if (resultCode == 2) {
				// The same list the task was given, checked flags included, so a second
				// CopyMoveTask can be built from it.
				ArrayList<FileHolder> copyMoveMisc = fileItems;
				bundle.putParcelableArrayList("filelist", copyMoveMisc);
				bundle.putString("dstpath", destinationPath);
			}
			else if (resultCode == -1) {
				bundle.putString("errcode", errorCode);
			}
			
			// The request number tells copy (907) from move (908), so the caller knows which
			// operation finished.
			int resultNo = removeSource ? 908 : 907;
			callback.onTaskResult(resultNo, resultCode, bundle);
		}
		
		@Override public void onPreExecute() {}
		@Override public void onProgress(Integer progress) {}
	}

	/**
	 * Polls the server every 2 seconds for the state of a copy or move task, shows the percentage
	 * and the current file name in a dialog, and reports 909 for a copy or 910 for a move.
	 */
	public static class CopyMoveStatusTask extends BackgroundTask {
		public CopyMoveStatusTask(Activity activity, String taskId, boolean isMove, ResultCallback callback) {
			super(activity, callback);
			this.taskId = taskId;
			this.moveMode = isMove;
		}
		
		public ProgressDialogHelper progressDialog;
		public String errorCode;
		public String taskId;
		public boolean moveMode;
		/**
		 * Static, so onProgress can read the name that subscribe set on the worker thread; it is
		 * reset at the start of each run.
		 */
		public static String lastProcessingPath;
		
		@Override public void onPreExecute() {
			Activity activity = activityRef.get();
			progressDialog = new ProgressDialogHelper(activity);
			String title = activity.getString(moveMode ? R.string.menu_move : R.string.menu_copy);
			progressDialog.dialog.setTitle(title);
			progressDialog.dialog.setMessage("");
			// On cancel, the polling loop stops and the callback gets -3 with an empty Bundle; the
			// copy or move on the server is not stopped by this task.
			progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity currentActivity = activityRef.get();
					if(currentActivity == null || currentActivity.isFinishing()) return;
					if (subscription!=null && !subscription.isDisposed()) {
						subscription.dispose();
						Bundle b = new Bundle();
						int resultNo = 909;
						if (moveMode) resultNo = 910;
						callback.onTaskResult(resultNo, -3, b);
					}
				}
			};
			progressDialog.dialog.show();
		}
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			lastProcessingPath = "";
			errorCode = "";
			try {
				// The loop exits by returning on finish, empty reply or cancel, by breaking on a
				// server error, or by throwing.
				while (true) {
					ConnectionInfo apiInfo = getApiInfo("SYNO.FileStation.CopyMove");
					String apiUrl = session.address + "/webapi/" + apiInfo.label;
	
					Map<String, String> param = new HashMap<String, String>();
					param.clear();
					param.put("api", "SYNO.FileStation.CopyMove");
					// Status queries use the lowest supported version (value), while CopyMoveTask
					// started the work with the highest.
					param.put("version", apiInfo.value);
					param.put("method", "status");
					param.put("taskid", taskId);
	
					FileCopyTask task = FileCopyTask.open(apiUrl, true);
					task.trustAllCertificates();
					task.acceptAllHostnames();
					task.setUserAgent(userAgent);
					task.getConnection().setRequestProperty("Cookie", session.cookie); // !!
					task.setTimeout(10000);
					task.setParams(param);
					
					// check subscriber
					if (isCancelled(subscriber)) return;
					String result = task.readBody();
					if (result == null || result.length() == 0) {
						subscriber.onNext(new ProgressUpdate(-1, -2));
						subscriber.onComplete();
						return;
					}
					
					JsonObject root = JsonParser.parseString(result).getAsJsonObject();
					boolean success = root.get("success").getAsBoolean();
					// A failed status reply breaks out of the loop; the block after the catch then
					// reports -1 with this code.
					if (!success) {
						JsonObject error = root.getAsJsonObject("error");
						errorCode = Integer.toString(error.get("code").getAsInt());
						break;
					}
					
					// A null data object gives no progress update this round, and the loop simply
					// waits and asks again.
					JsonElement element = root.get("data");
					if (!(element instanceof JsonNull)) {
						JsonObject ret = element.getAsJsonObject();
						boolean finished = ret.get("finished").getAsBoolean();
						double value = ret.get("progress").getAsDouble();
						// The server reports a fraction: 0.427 becomes 42. A negative value sends
						// a 0 update with code 3 instead of a percentage.
						int progress = (int)(value*100);
						
						String processingPath = ret.get("processing_path").getAsString();
						processingPath = StorageFileUtils.getFileName(processingPath);
						// Only the file-name part is compared, so the dialog text changes once per
						// new file; the 999 marker tells onProgress to show the name instead of a
						// percentage.
						if (!processingPath.equals("") && !processingPath.equals(lastProcessingPath)) {
							lastProcessingPath = processingPath;
							subscriber.onNext(new ProgressUpdate(999, 3));
						}
						ProgressUpdate progressUpdate;
						if (progress < 0) {
							progressUpdate = new ProgressUpdate(0, 3);
						}
						else {
							progressUpdate = new ProgressUpdate(progress, 0);
						}
						subscriber.onNext(progressUpdate);
						
						// The final progress update is sent before the success code, so the dialog
						// shows the last percentage before onResult dismisses it.
						if (finished) {
							subscriber.onNext(new ProgressUpdate(-1, 1));
							subscriber.onComplete();
							return;
						}
					}
					// Fixes the polling rate at one status request about every 2 seconds, plus the
					// request time.
					Thread.sleep(2000);
					// check subscriber
					if (isCancelled(subscriber)) return;
				}
			}
			catch (Exception e) {
				// After a dispose, the exception is only logged, because the cancel listener has
				// already reported.
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "LogoutTask Error: RESULT_CANCEL");
				}
				else {
					errorCode = "599";
					Log.e(LOG_TAG, "CopyMoveStatusTask Error: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
			}
			
			// only execute when not cancelled nor success
			if (!isCancelled(subscriber)) {
				// Reached after a server error breaks the loop, or after an exception, while the
				// subscription is still live; both cases report -1.
				subscriber.onNext(new ProgressUpdate(-1, -1));
				subscriber.onComplete();
			}
		}
		
		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			progressDialog.dialog.dismiss();
			
			Bundle bundle = new Bundle();
			int resultCode = result.code;
			if (resultCode == -1) {
				bundle.putString("errcode", errorCode);
			}
			
			int resultNo = 909;
			if (moveMode) resultNo = 910;
			callback.onTaskResult(resultNo, resultCode, bundle);
		}
		
		/**
		 * 999 is the marker for a new file name; every other value is shown as a percentage.
		 */
		@Override public void onProgress(Integer progress) {
			if (progress == 999) {
				progressDialog.setMessage(lastProcessingPath);
			}
			else {
				progressDialog.setProgress(progress);
			}
		}
	}

	/**
	 * Downloads the given subtitle files one after another into the Download folder of primary
	 * storage, then starts the supplied player intent with their local URIs and names.
	 */
	public static class DownloadSubtitleTask extends BackgroundTask {
		public DownloadSubtitleTask(Activity activity, Intent intent, ArrayList<FileHolder> items, ResultCallback callback) {
			super(activity, callback);
			this.launchIntent = intent;
			this.fileItems = items;
		}

		public ProgressDialogHelper progressDialog;
		public Intent launchIntent;
		/**
		 * Static, so onProgress can read the text set by subscribe; it holds the current file's
		 * name and a download label.
		 */
		public static String progressText;
		public ArrayList<FileHolder> fileItems;
		/**
		 * Filled in the same order as subtitleNames, so entry i of each array belongs to the same
		 * file.
		 */
		public ArrayList<Parcelable> subtitleUris = new ArrayList<Parcelable>();
		public ArrayList<String> subtitleNames = new ArrayList<String>();
		
		@Override
		public void onPreExecute() {
			Activity activity = activityRef.get();
			progressDialog = new ProgressDialogHelper(activity);
			progressDialog.setMessage(getString(R.string.download_file));
			progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity currentActivity = activityRef.get();
					if(currentActivity == null || currentActivity.isFinishing()) return;
					if (subscription!=null && !subscription.isDisposed()) {
						subscription.dispose();
						ToastUtils.showCenteredToast(currentActivity, getString(R.string.download_canceled));
					}
				}
			};
			progressDialog.dialog.show();
		}
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			// All files go to one fixed folder on primary storage; the folder is not created here.
			String dirPath = StorageFileUtils.getPrimaryStorageRoot(activityRef.get())+"/Download";
			File tempFile;
			File tempDir = new File(dirPath);
			for (int fi = 0; fi < fileItems.size(); fi++) {
				FileHolder fileItem = fileItems.get(fi);
				progressText = fileItem.fileName+"\n"+getString(R.string.download_file);
				subscriber.onNext(new ProgressUpdate(999, 3));
				try {
					// Files are named by position, such as subtitle0.srt and subtitle1.srt, so a
					// new run overwrites the files of the last one.
					tempFile = new File(tempDir, "subtitle"+fi+"."+fileItem.extension);
					if (tempFile.isFile()) tempFile.delete();
					
					FileCopyTask task = FileCopyTask.open(buildDownloadUrl(fileItem), false);
					task.trustAllCertificates();
					task.acceptAllHostnames();
					task.setUserAgent(userAgent);
					task.setTimeout(10000);
					// No cookie header is set: the sid travels inside the URL that
					// buildDownloadUrl built.
					HttpURLConnection connection = task.getConnection();
					// 서버 접속 시도
					connection.connect();
					// check subscriber
					if (isCancelled(subscriber)) return;
					int fileLength = connection.getContentLength();
					// A file the server reports as empty is skipped and gets no URI or name in the
					// lists.
					if (fileLength == 0) continue;
					
					// 다운로드한 파일을 읽기 위한 InputStream 생성(읽기전용)
					InputStream inputStream = connection.getInputStream();
					InputStream input = new BufferedInputStream(inputStream, 8192);
					// 파일을 저장하기 위한 OutputStream 생성(쓰기전용)
					OutputStream output = new FileOutputStream(tempFile);
					
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					int prev = -1;
					while((count = input.read(data)) != -1) {
						// check subscriber
						if (isCancelled(subscriber)) break;
						// increase total count
						total += count;
						// The percentage uses long math to avoid overflow on big files: 512 of
						// 2048 bytes gives 25. An update is sent only when the whole percent
						// changes.
						int value = (int)(100L*total/fileLength);
						if (value != prev) {
							// 다운로드한 크기를 가지고 진행률 계산해 그래프 처리한다.
							subscriber.onNext(new ProgressUpdate(value, 3));
							prev = value;
						}
						output.write(data, 0, count);
					}
					// A final 100 is sent after the loop, even when the last chunk already reached
					// 100.
					subscriber.onNext(new ProgressUpdate(100, 3));
					
					// 파일을 만들기 위해 사용했던 Stream 종료
					output.flush();
					output.close();
					input.close();
					// The URI and name are added only after the file is closed, so each listed URI
					// points at a complete write.
					subtitleUris.add(Uri.fromFile(tempFile));
					subtitleNames.add(fileItem.fileName);
				}
				catch (Exception e) {
					// A real failure ends the whole run with an error, so later files are not
					// fetched. After a dispose, the exception is logged and the loop goes on with
					// the next file.
					if (!isCancelled(subscriber)) {
						Log.e(LOG_TAG, "DownloadSubtitleTask Error: "+e.getMessage());
						subscriber.onError(new Throwable());
						return;
					}
					Log.e(LOG_TAG, "DownloadSubtitleTask Error: RESULT_CANCEL");
				}
			}
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		@Override
		public void onResult(ProgressUpdate result) {
			progressDialog.dialog.dismiss();
			
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			// The URIs and names go in as arrays in matching order, along with a flag, under the
			// keys the player intent reads.
			launchIntent.putExtra("secure_uri", true);
			launchIntent.putExtra("subs", subtitleUris.toArray(new Uri[subtitleUris.size()]));
			launchIntent.putExtra("subs.name", subtitleNames.toArray(new String[subtitleNames.size()]));
			try {
				// The request number for the player's result; if no app handles the intent, the
				// exception becomes a toast.
				int LAUNCH_EXTERNAL_PLAYER = 924;
				activity.startActivityForResult(launchIntent, LAUNCH_EXTERNAL_PLAYER);
			}
			catch (Exception e) {
				ToastUtils.showCenteredToast(activity, getString(R.string.launch_no_app));
			}
		}
		
		@Override
		public void onProgress(Integer progress) {
			// 999 is the marker for a new file name; every other value is a percentage.
			if (progress == 999) {
				progressDialog.setMessage(progressText);
			}
			else {
				progressDialog.setProgress(progress);
			}
		}
	}

	/**
	 * Downloads one package file to a cache folder and, once complete, opens the system installer
	 * on it.
	 */
	public static class DownloadPackageTask extends BackgroundTask {
		public DownloadPackageTask(Activity activity, FileHolder item, ResultCallback callback) {
			super(activity, callback);
			this.fileItem = item;
		}

		public ProgressDialogHelper progressDialog;
		public FileHolder fileItem;
		/**
		 * Set only after the whole download finishes without error, so onResult can tell a
		 * finished file by this field being non-null.
		 */
		public File downloadedFile;

		@Override
		public void onPreExecute() {
			Activity activity = activityRef.get();
			progressDialog = new ProgressDialogHelper(activity);
			progressDialog.setMessage(activity.getResources().getString(R.string.download_package));
			progressDialog.cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Activity currentActivity = activityRef.get();
					if(currentActivity == null || currentActivity.isFinishing()) return;
					if (subscription!=null && !subscription.isDisposed()) {
						subscription.dispose();
						ToastUtils.showCenteredToast(currentActivity, getString(R.string.download_canceled));
					}
				}
			};
			progressDialog.dialog.show();
		}
		
		@Override
		public void subscribe(ObservableEmitter<ProgressUpdate> subscriber) {
			Activity activity = activityRef.get();
			File apkFile;
			String downloadUrl = buildDownloadUrl(fileItem);
			try {
				/* 캐시 디렉터리에 APK 저장. */
				File tempDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? activity.getCacheDir() : activity.getExternalCacheDir();
				// A fixed name, so any earlier package download is deleted and replaced.
				apkFile = new File(tempDir, "download.apk");
				if (apkFile.isFile()) apkFile.delete();
				
				FileCopyTask task = FileCopyTask.open(downloadUrl, false);
				task.trustAllCertificates();
				task.acceptAllHostnames();
				task.setUserAgent(userAgent);
				task.setTimeout(10000);
				HttpURLConnection connection = task.getConnection();
				// 서버 접속 시도
				connection.connect();
				// check subscriber
				if (isCancelled(subscriber)) return;
				int fileLength = connection.getContentLength();
				// A zero or unknown length (-1) is treated as a failure before anything is
				// written, since the percentage needs the total size.
				if (fileLength <= 0) {
					subscriber.onNext(new ProgressUpdate(-1, -1));
					subscriber.onComplete();
					return;
				}
				
				// 다운로드한 파일을 읽기 위한 InputStream 생성(읽기전용)
				InputStream inputStream = connection.getInputStream();
				InputStream input = new BufferedInputStream(inputStream, 8192);
				// 파일을 저장하기 위한 OutputStream 생성(쓰기전용)
				OutputStream output = new FileOutputStream(apkFile);
				
				// A larger 8 KB buffer than the subtitle download, which reads 1 KB per chunk.
				byte data[] = new byte[8192];
				long total = 0;
				int count;
				int prev = -1;
				while((count = input.read(data)) != -1) {
					// check subscriber
					if (isCancelled(subscriber)) break;
					// increase total count
					total += count;
					// The same percentage math as the subtitle download: 8192 of 81920 bytes gives
					// 10.
					int value = (int)(100L*total/fileLength);
					if (value != prev) {
						// 다운로드한 크기를 가지고 진행률 계산해 그래프 처리한다.
						ProgressUpdate progressUpdate = new ProgressUpdate(value, 3);
						subscriber.onNext(progressUpdate);
						prev = value;
					}
					output.write(data, 0, count);
				}
				ProgressUpdate progressUpdate = new ProgressUpdate(100, 3);
				subscriber.onNext(progressUpdate);
				
				// 파일을 만들기 위해 사용했던 Stream 종료
				output.flush();
				output.close();
				input.close();
			}
			catch (Exception e) {
				if (isCancelled(subscriber)) {
					Log.e(LOG_TAG, "DownloadPackageTask Error: RESULT_CANCEL");
				}
				else {
					Log.e(LOG_TAG, "DownloadPackageTask err: " + e.getMessage());
					subscriber.onError(new Throwable());
				}
				return;
			}
			// Reached only when no exception occurred; a length failure returned earlier, so
			// downloadedFile stays null then.
			downloadedFile = apkFile;
			subscriber.onNext(new ProgressUpdate(-1, 1));
			subscriber.onComplete();
		}
		
		@Override
		public void onResult(ProgressUpdate result) {
			Activity activity = activityRef.get();
			if(activity == null || activity.isFinishing()) return;
			progressDialog.dialog.dismiss();
			
			// A null file covers the length failure; onResult then shows a toast and calls no
			// callback.
			if (downloadedFile==null) {
				ToastUtils.showCenteredToast(activity, getString(R.string.download_fail));
				return;
			}

			try {
				Intent launchIntent = new Intent(Intent.ACTION_VIEW);
				// From API 24, file URIs cannot be passed to other apps, so a FileProvider content
				// URI is used, with read permission granted through the intent flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri contentUri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID+".provider", downloadedFile);
					launchIntent.setDataAndType(
							contentUri,
							"application/vnd.android.package-archive");
					launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					launchIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
					// From API 28, read access is also granted directly to the package-installer
					// package for the content URI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						activity.grantUriPermission("com.google.android.packageinstaller", contentUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
				else {
					// Before API 24, the file URI is passed directly; the file lies in the
					// external cache there, so the installer can read it.
					launchIntent.setDataAndType(
							Uri.fromFile(downloadedFile),
							"application/vnd.android.package-archive");
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
				}
		        activity.startActivity(launchIntent);
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "DownloadPackageTask: "+e.getMessage());
			}
		}
		
		@Override
		public void onProgress(Integer progress) {
			// Negative values, such as the -1 sent with a result code, do not move the bar.
			if (progress>=0) {
				progressDialog.setProgress(progress);
			}
		}
	};

	/**
	 * Returns one of two forms: if the text has a backslash or a comma, they are escaped and the
	 * text stays unquoted, so "a,b" becomes a\,b; otherwise the text is returned as a quoted JSON
	 * string, so /a becomes "/a".
	 */
	public static String escapePath(String path) {
		/*
		 * - 백슬러시(\)를 두개(\\)로 처리해야 함.
		 * - 쉼표(,)는 백슬러시를 붙여서(\,)로 처리해야 한다.
		 */
		if (path.contains("\\") || path.contains(",")) {
			// Backslashes are doubled before commas are escaped, so the backslash added before
			// each comma is not doubled again.
			path = path.replace("\\", "\\\\").replace(",", "\\,");
		}
		else {
			path = toJsonString(path);
		}
		return path;
	}
	
	/**
	 * Gson adds the surrounding quotes and escapes quotes and control characters, so "/a" is sent
	 * with its quotes.
	 */
	public static String toJsonString(String path) {
		return new Gson().toJson(path);
	}
	
	/**
	 * Turns a numeric error code into a localized message. Some codes share a message, and any
	 * unlisted code gets the general system error text.
	 */
	public static String getErrorMessage(Context context, String errorCode) {
		// A non-numeric code, such as an empty string, throws NumberFormatException here.
		int errcd = Integer.parseInt(errorCode);
		int errStringId;
		switch (errcd) {
		case 105: errStringId = R.string.error_noprivilege; break;
		case 403: errStringId = R.string.error_invalid_user_group; break;
		case 404: errStringId = R.string.error_invalid_user_group; break;
		case 405: errStringId = R.string.error_invalid_user_group; break;
		case 406: errStringId = R.string.error_testjoin; break;
		case 407: errStringId = R.string.error_privilege_not_enough; break;
		case 408: errStringId = R.string.error_no_path; break;
		case 409: errStringId = R.string.error_privilege_not_enough; break;
		case 410: errStringId = R.string.conn_rv_fail; break;
		case 411: errStringId = R.string.error_fs_ro; break;
		case 412: errStringId = R.string.error_long_path; break;
		case 413: errStringId = R.string.error_encryption_long_path; break;
		case 414: errStringId = R.string.error_file_exist; break;
		case 415: errStringId = R.string.error_quota_not_enough; break;
		case 416: errStringId = R.string.error_space_not_enough; break;
		case 417: errStringId = R.string.error_io; break;
		case 418: errStringId = R.string.error_reserved_name; break;
		case 421: errStringId = R.string.error_folder_busy; break;
		case 800: errStringId = R.string.same_favorite_path; break;
		case 801: errStringId = R.string.same_favorite_name; break;
		case 802: errStringId = R.string.over_limit; break;
		case 900: errStringId = R.string.delete_error_rmdir; break;
		case 1002: errStringId = R.string.error_privilege_not_enough; break;
		case 1004: errStringId = R.string.error_overwrite_fail; break;
		case 1005: errStringId = R.string.error_select_conflict; break;
		case 1006: errStringId = R.string.mvcp_filename_illegal; break;
		case 1007: errStringId = R.string.mvcp_file_too_big; break;
		case 1101: errStringId = R.string.error_too_many_folder; break;
		case 1301: errStringId = R.string.compress_error_long_name; break;
		case 1401: errStringId = R.string.error_invalid_archive; break;
		case 1402: errStringId = R.string.error_invalid_archive_data; break;
		case 1403: errStringId = R.string.error_password; break;
		case 2001: errStringId = R.string.over_account_limit; break;
		default: errStringId = R.string.error_error_system; break;
		}
		return context.getResources().getString(errStringId);
	}
	
	/**
	 * Rejects names starting with "._", the names "." and "..", and any name with '/' or ':'; for
	 * example, "._x" and "a:b" return true, while "a.b" returns false.
	 */
	public static boolean isInvalidFileName(String name) {
		if (name.startsWith("._") ||
			name.equals(".") ||
			name.equals("..") ||
			name.contains("/") ||
			name.contains(":")) {
			return true;
		}
		return false;
	}

}
