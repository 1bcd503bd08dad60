/*
 * Runs one HTTPS GET, carrying a code and a pin, on its own thread and passes the async client's
 * callbacks to an optional handler. The constructor builds the client's User-Agent from device and
 * package data and sets a timeout and the service's thread pool. run() then names the thread,
 * prepares a Looper, sends the request through getContacts and loops until the response handler's
 * onFinish quits that Looper. Any reply that carries a status reaches the handler as onContent
 * with the downloaded file, and a failure with status 0 reaches it as onError.
 */
package com.quameto.android.icm.task;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quameto.android.icm.ICMConfig;
import com.quameto.android.icm.ICMService;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class ICMServiceDownloadTask implements Runnable {
	
	/**
	 * Every callback is empty, so a subclass overrides only the events it needs; the task also
	 * accepts a null handler and then calls none of them.
	 */
	public static class ICMServiceDownloadTaskHandler implements ICMServiceTaskHandler {

		public ICMServiceDownloadTaskHandler() {
		}

		@Override
		public void onError(Throwable t) {
		}
		
		public void onContent(int statusCode, File content) {}
		public void onStart() {}
		public void onFinish() {}
		public void onProgress(long bytesWritten, long totalSize) {}
	}
	
	private static final String TAG = "ICMServiceDownloadTask";
	private static final String BASE_URL = "https://cb.service.example";
	private static final String URL_PATH = "/cardbone/platform/gr";
	/**
	 * The eight placeholders are filled in order: manufacturer, device, OS release, model, app
	 * label, version name, version code (the only %d) and library version.
	 */
	private static final String USER_AGENT_FORMAT = "PhonebookPlus v2.1;Android(%s;%si;%s;%s;-1B;-1B);%s v%s(VersionCode,%d;ICMLib,%s)";
	
	private static final String DEFAULT_LABEL = "ICM";
	private static final String DEFAULT_VERSION_NAME = "1.0";
	private static final int DEFAULT_VERSION_CODE = 1;
	
	private String mCode;
	private String mPin;
	private ICMServiceDownloadTaskHandler mICMTaskHandler;
	
	private ICMService mIcmService;
	private final AsyncHttpClient client = new AsyncHttpClient();
	

	/**
	 * The label, version name and code come from the service's own package; an exception anywhere
	 * in that lookup leaves the values not yet read at their defaults.
	 */
	public ICMServiceDownloadTask(ICMService icmService, String code, String pin, ICMServiceDownloadTaskHandler icmServiceTaskHandler) {
		mCode = code;
		mPin = pin;
		mICMTaskHandler = icmServiceTaskHandler;
		mIcmService = icmService;
		
		String applicationName = DEFAULT_LABEL;
		String version = DEFAULT_VERSION_NAME;
		int versionCode = DEFAULT_VERSION_CODE;
		try {
			PackageInfo packageInfo = mIcmService.getPackageManager().getPackageInfo(mIcmService.getPackageName(), 0);
			applicationName = mIcmService.getString(packageInfo.applicationInfo.labelRes);
			version = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			// If we get an error, we'll have defaults
		}
		client.setUserAgent(String.format(USER_AGENT_FORMAT, Build.MANUFACTURER, Build.DEVICE, Build.VERSION.RELEASE, Build.MODEL, applicationName, version, versionCode, ICMConfig.VERSION));
		// 5 * 60 * 1000 = 300000 ms, so one request may wait up to five minutes.
		client.setTimeout(5*60*1000);
		client.setThreadPool(icmService.getThreadPool());
		
	}
	
	/**
	 * Sends the GET with the task's code and pin as query parameters; every outcome reaches
	 * responseHandler, which run() supplies.
	 */
	private void getContacts(FileAsyncHttpResponseHandler responseHandler) {
		// Request parameters
		RequestParams requestParams = new RequestParams();
		requestParams.add("xsl", "1");
		requestParams.add("code", mCode);
		requestParams.add("pin", mPin);
		requestParams.add("j_guid", "YOUR_J_GUID");
		
		try{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before use, and loading with null input creates it empty
			// instead of reading stored entries.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			client.setSSLSocketFactory(sf);
			
        } catch (Exception e) {
        }	

		// The icm.base_url system property points runs and tests at another server.
		client.get(System.getProperty("icm.base_url", BASE_URL)+URL_PATH, requestParams, responseHandler);
	}

	@Override
	public void run() {
		// Looper.prepare runs before the response handler is built so that the handler finds a
		// Looper on this thread to post its callbacks to.
		Thread.currentThread().setName(TAG);
		Looper.prepare();
		// The service is the Context the handler is given for the file it downloads into.
		getContacts(new FileAsyncHttpResponseHandler(mIcmService) {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, File file) {
				Log.i("TextHttpResponseHandler", "onFailure: "+mICMTaskHandler);
				// A server's answer (any status of 300 or more lands here) goes to onContent, which
				// turns its status into the error shown; only a failure with no answer is an error.
				if (mICMTaskHandler != null && statusCode != 0) {
					mICMTaskHandler.onContent(statusCode, file);
				} else if (mICMTaskHandler != null) {
					mICMTaskHandler.onError(t);
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// Success and a failure with a status both call onContent, so the handler must
				// tell them apart by statusCode.
				Log.i("TextHttpResponseHandler", "onSuccess: "+mICMTaskHandler);
				if (mICMTaskHandler != null) {
					mICMTaskHandler.onContent(statusCode, file);
				}
			}
			
			@Override
			public void onStart() {
				Log.i("TextHttpResponseHandler", "onStart: "+mICMTaskHandler);
				if (mICMTaskHandler != null) {
					mICMTaskHandler.onStart();
				}
			}
			
			@Override
			public void onFinish() {
				Log.i("TextHttpResponseHandler", "onFinish: "+mICMTaskHandler);
				if (mICMTaskHandler != null) {
					mICMTaskHandler.onFinish();
				}
				// The request is over: quitting the Looper lets run() return its pool thread.
				Looper.myLooper().quit();
			}
			
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				Log.i("TextHttpResponseHandler", "onFinish: "+bytesWritten+":"+totalSize+":"+mICMTaskHandler);
				if (mICMTaskHandler != null) {
					mICMTaskHandler.onProgress(bytesWritten, totalSize);
				}
			}
		});
		// Blocks here, delivering the callbacks above on this thread, until onFinish quits the
		// Looper.
		Looper.loop();
	}

	// SSL socket factory backed by a TLS context using the platform's default trust managers
	public class MySSLSocketFactory extends SSLSocketFactory {
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        // Null arguments make the context use the default key managers and secure random
	        // source as well.
	        sslContext.init(null, null, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        // Layers TLS over an already connected socket; autoClose decides whether closing the
	        // TLS socket also closes the one beneath it.
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        // Returns an unconnected TLS socket that the caller connects later.
	        return sslContext.getSocketFactory().createSocket();
	    }
	}	
}
