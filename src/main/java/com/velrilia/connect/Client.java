/*
 * Sends form POSTs through Apache HttpClient. Each call builds a new client with its own
 * single-connection manager and closes it at the end. Cookies persist between calls in the shared
 * StaticData.mCookieStore. Passing bool true replaces that store, so the old session's cookies are
 * not sent. A status other than 200 and I/O failures become ConnectDefeatedException with a type
 * code. The type parameter is not read.
 */
package com.velrilia.connect;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import com.velrilia.data.StaticData;
import com.velrilia.exception.ConnectDefeatedException;

/**
 * 网络请求：POST 到服务器，会话保存在 StaticData.mCookieStore
 */
public class Client {

	/**
	 * In milliseconds, so 15 s, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * @param type 2 = POST (the only form RequestManager sends)
	 * @param bool true for the login requests: their reply opens a new cookie session
	 */
	public String run(String url, Map<String, Object> datas, int type, boolean bool)
			throws ConnectDefeatedException {
		// The class lock stops two threads from both replacing the store at once. Sending the
		// request and reading cookies happen outside the lock.
		synchronized (Client.class) {
			if (bool || StaticData.mCookieStore == null) {
				StaticData.mCookieStore = new BasicCookieStore();
			}
		}
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT).setCookieSpec(CookieSpecs.STANDARD).build();
		// Plain http only: httpclient's SSL socket factory can't start beside the old
		// org.apache.http.conn.ssl classes that Android itself carries.
		BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// Cookies that the server sets are stored in the shared store, so later calls send them.
		CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager)
				.setDefaultRequestConfig(config).setDefaultCookieStore(StaticData.mCookieStore).build();
		HttpPost post = new HttpPost(url);
		// a null map sends an empty POST
		if (datas != null) {
			post.setEntity(RequestManager.createPostParams(datas));
		}
		try {
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check, so it is consumed even when the call then
			// fails. A reply with no entity gives "".
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// Any status other than exactly 200 fails, including other 2xx codes.
			if (status != 200) {
				throw new ConnectDefeatedException(ConnectDefeatedException.TYPE_ERROR_RESPONSE);
			}
			return body;
		} catch (UnknownHostException e) {
			// UnknownHostException and NoRouteToHostException are subclasses of IOException, so
			// they must be caught before it to be reported as internet errors.
			throw new ConnectDefeatedException(e, ConnectDefeatedException.TYPE_ERROR_INTENET);
		} catch (NoRouteToHostException e) {
			throw new ConnectDefeatedException(e, ConnectDefeatedException.TYPE_ERROR_INTENET);
		} catch (IOException e) {
			throw new ConnectDefeatedException(e, ConnectDefeatedException.TYPE_ERROR_REQUEST);
		} finally {
			try {
				// Closing shuts the per-call connection manager. A failure to close is ignored, so
				// it cannot replace the result or the exception.
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * True only when a store exists and holds at least one cookie.
	 */
	public static boolean hasCookieStore() {
		CookieStore store = StaticData.mCookieStore;
		return store != null && !store.getCookies().isEmpty();
	}

	/**
	 * After this, the next run makes a new empty store.
	 */
	public static void clearCookieStore() {
		if (StaticData.mCookieStore != null) {
			StaticData.mCookieStore.clear();
		}
		StaticData.mCookieStore = null;
	}
}
