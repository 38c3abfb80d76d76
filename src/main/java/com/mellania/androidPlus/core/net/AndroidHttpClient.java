/*
 * Wraps an Apache DefaultHttpClient behind the HttpClient interface and gives it a fixed user
 * agent, 5-second connect and read timeouts, an APN proxy on mobile networks, and a request
 * interceptor at position 0 that refuses requests made on the main looper thread. The synchronous
 * execute overloads forward straight to the wrapped client. The beginExecute overloads run the
 * same calls on PriorityAsyncTask.THREAD_POOL_EXECUTOR and pass the result, or null after an
 * IOException, to an optional callback in onPostExecute. The response handlers turn an HTTP 200
 * response into decoded text, a byte array or a file on disk, and getContent, getArray and
 * downloadFile turn their IOExceptions into empty results. Every factory call builds a new wrapper
 * around a new DefaultHttpClient, and the getters and setters change that client for all later
 * requests.
 */
package com.mellania.androidPlus.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.mellania.androidPlus.core.io.IOUtils;
import com.mellania.androidPlus.core.os.AsyncCallback;
import com.mellania.androidPlus.core.os.PriorityAsyncTask;
import com.mellania.androidPlus.core.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;

/**
 * 封装{@link org.apache.http.client.HttpClient}，简化http通信操作，并预设应用最常用的参数值，
 * 避免重复配置Http连接参数；禁止在这个类中使用系统提供的{@link android.net.http.AndroidHttpClient}。
 * 
 */
public class AndroidHttpClient implements HttpClient {
	private static final String TAG = "AndroidHttpClient";
	/**
	 * Charset used by CONTENT_HANDLER to decode the body when the Content-Type header gives no
	 * charset, and to decode the text it searches for a meta or XML encoding declaration.
	 */
	private static final String DEFAULT_PAGE_CHARSET = "gbk";
	/**
	 * init sets this as the user agent parameter, so every request from every instance sends it
	 * unless the params are later replaced.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android;) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	/**
	 * Every HttpClient operation is delegated to this client; the field is final, so the setters
	 * below change this one object rather than swapping it out.
	 */
	private final DefaultHttpClient mHttpClient;
	/**
	 * Held so prepareProxy can query the network state again after construction.
	 */
	private final Context mContext;

	/**
	 * Prevent any request from executing in the <b>main thread</b>. It is an error in more than one way to do a
	 * blocking HTTP request in the main loop.
	 */
	private static final HttpRequestInterceptor sThreadCheckInterceptor = new HttpRequestInterceptor() {
		@Override
		public void process(HttpRequest request, HttpContext context) {
			// Prevent the HttpRequest from being sent on the main thread
			if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
				// This is not an IOException, so the catch blocks in getContent, getArray,
				// downloadFile and the background tasks do not turn it into an empty result; it
				// reaches the caller of execute.
				throw new RuntimeException("This thread forbids HTTP requests");
			}
		}
	};

	/**
	 * getInstance(Context) passes null for both arguments, which leaves DefaultHttpClient to
	 * create its own default connection manager and parameters.
	 */
	private AndroidHttpClient(Context ctx, ClientConnectionManager conman, HttpParams params) {
		// Only the application context is kept, never the caller's own Context object.
		mContext = ctx.getApplicationContext();
		mHttpClient = new DefaultHttpClient(conman, params);
		// init runs after the client exists and writes into its params object; when params were
		// passed in, that same caller-owned object receives the user agent, timeouts and proxy,
		// replacing any values it had for those keys.
		init();
	}

	/**
	 * Supplies no connection manager, unlike getThreadSafeInstance, which gives the client a
	 * pooled thread-safe one.
	 */
	public static AndroidHttpClient getInstance(Context ctx) {
		return new AndroidHttpClient(ctx, null, null);
	}

	/**
	 * Builds a ThreadSafeClientConnManager pool capped at 100 connections in total and speaking
	 * HTTP/1.1, so one instance can serve several concurrent beginExecute tasks.
	 */
	public static AndroidHttpClient getThreadSafeInstance(Context ctx) {
		final HttpParams params = new BasicHttpParams();

		ConnManagerParams.setMaxTotalConnections(params, 100);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Only the http scheme on port 80 is registered in this registry.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);

		// The same params object serves both the connection manager and the client, and init then
		// adds the user agent and timeouts to it.
		return new AndroidHttpClient(ctx, connManager, params);
	}

	/**
	 * Even with a caller-supplied manager and params, init still overrides the user agent, both
	 * timeouts and the proxy.
	 */
	public static AndroidHttpClient getInstance(Context ctx, ClientConnectionManager conman, HttpParams params) {
		return new AndroidHttpClient(ctx, conman, params);
	}

	private void init() {
		HttpParams params = mHttpClient.getParams();
		params.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);

		// Both timeouts are in milliseconds: 5000 means a read or a connect that stalls for 5
		// seconds fails with an IOException.
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000); // 设置读数据超时
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000); // 发起连接超时

		prepareProxy();

		// Index 0 puts the thread check ahead of the interceptors DefaultHttpClient registers
		// itself, so a main-thread request fails before any other request processing.
		mHttpClient.addRequestInterceptor(sThreadCheckInterceptor, 0);
	}

	/**
	 * Public so a caller can re-read the network and set the proxy again after connectivity
	 * changes; it writes into the current params object.
	 */
	public void prepareProxy() {
		HttpParams params = mHttpClient.getParams();
		NetworkUtil networkUtil = NetworkUtil.getInstance(mContext);
		// A proxy is set only on the mobile network when an APN proxy exists. Calling this again on
		// another network type never clears a DEFAULT_PROXY that was set earlier.
		if (networkUtil.getNetworkType() == ConnectivityManager.TYPE_MOBILE) { // 判断是否用wap连接
			InetSocketAddress proxy = networkUtil.getAPNProxy();
			if (proxy != null) {
				// The proxy host is the numeric address string from the resolved InetSocketAddress
				// plus its port.
				HttpHost proxyHost = new HttpHost(proxy.getAddress().getHostAddress(), proxy.getPort());
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
			}
		}
	}

	/**
	 * 异步调用接口（{@link execute(HttpHost, HttpRequest)}）。
	 */
	public final void beginExecute(final HttpHost target, final HttpRequest request,
			final AsyncCallback<HttpResponse> callback) throws IOException {
		// Without the cast, null would fit both the HttpContext and the ResponseHandler
		// four-argument overloads.
		beginExecute(target, request, (HttpContext) null, callback);
	}

	/**
	 * 异步调用接口（{@link execute(HttpHost, HttpRequest, HttpContext)}）。
	 */
	public final void beginExecute(final HttpHost target, final HttpRequest request, final HttpContext context,
			final AsyncCallback<HttpResponse> callback) throws IOException {
		// The callback receives null both when execute throws an IOException and in no other case,
		// since execute otherwise returns a response whose entity the callback must consume to
		// free the connection.
		PriorityAsyncTask<Void, Void, HttpResponse> task = new PriorityAsyncTask<Void, Void, HttpResponse>() {
			@Override
			protected HttpResponse doInBackground(Void... params) {
				try {
					return AndroidHttpClient.this.execute(target, request, context);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(HttpResponse result) {
				if (callback != null) {
					callback.run(result);
				}
			}
		};
		// All beginExecute overloads submit to this one shared pool, so several requests started
		// this way can be in flight at the same time.
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 异步调用接口（{@link execute(HttpHost, HttpRequest, ResponseHandler)}）。
	 */
	public <T> void beginExecute(final HttpHost target, final HttpRequest request,
			final ResponseHandler<? extends T> responseHandler, final AsyncCallback<T> callback) throws IOException {
		// The typed responseHandler argument makes this resolve to the five-argument overload,
		// with a null HttpContext.
		beginExecute(target, request, responseHandler, null, callback);
	}

	/**
	 * 异步调用接口（{@link execute(HttpHost, HttpRequest, ResponseHandler, HttpContext)}）。
	 */
	public <T> void beginExecute(final HttpHost target, final HttpRequest request,
			final ResponseHandler<? extends T> responseHandler, final HttpContext context,
			final AsyncCallback<T> callback) throws IOException {
		// The result is whatever the handler returns, or null on IOException, so a handler that
		// can itself return null makes the two cases look alike to the callback.
		PriorityAsyncTask<Void, Void, T> task = new PriorityAsyncTask<Void, Void, T>() {
			@Override
			protected T doInBackground(Void... params) {
				try {
					// With a handler, the wrapped client releases the connection after
					// handleResponse returns, so nothing here needs to consume the entity.
					return AndroidHttpClient.this.execute(target, request, responseHandler, context);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(T result) {
				if (callback != null) {
					callback.run(result);
				}
			}
		};
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 异步调用接口（{@link execute(HttpUriRequest)}）。
	 */
	public final void beginExecute(HttpUriRequest request) throws IOException {
		// Resolves to the (HttpUriRequest, HttpContext) overload with a null context.
		beginExecute(request, null);
	}

	/**
	 * 异步调用接口（{@link execute(HttpUriRequest, HttpContext)}）。
	 */
	public final void beginExecute(final HttpUriRequest request, final HttpContext context) throws IOException {
		PriorityAsyncTask<Void, Void, HttpResponse> task = new PriorityAsyncTask<Void, Void, HttpResponse>() {
			@Override
			protected HttpResponse doInBackground(Void... params) {
				try {
					// This overload takes no callback, so the response produced here is passed to
					// no one; its entity is consumed to release the connection.
					HttpResponse response = AndroidHttpClient.this.execute(request, context);
					EntityUtils.consume(response.getEntity());
					return response;
				} catch (IOException e) {
					return null;
				}
			}
		};
		// No onPostExecute is defined for this task, so neither the response nor a failure is
		// reported anywhere.
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 异步调用接口（{@link execute(HttpUriRequest, ResponseHandler)}）。
	 */
	public final <T> void beginExecute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler,
			final AsyncCallback<T> callback) throws IOException {
		// Passes a null HttpContext to the four-argument overload.
		beginExecute(request, responseHandler, null, callback);
	}

	/**
	 * 异步调用接口（{@link execute(HttpUriRequest, ResponseHandler, HttpContext)}）。
	 */
	public <T> void beginExecute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler,
			final HttpContext context, final AsyncCallback<T> callback) throws IOException {
		// Same pattern as the HttpHost variant: the handler's value, or null on IOException, goes
		// to the optional callback.
		PriorityAsyncTask<Void, Void, T> task = new PriorityAsyncTask<Void, Void, T>() {
			@Override
			protected T doInBackground(Void... params) {
				try {
					return AndroidHttpClient.this.execute(request, responseHandler, context);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(T result) {
				if (callback != null) {
					callback.run(result);
				}
			}
		};
		task.executeOnExecutor(PriorityAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Writes the body of a 200 response to mFile and reports whether the whole body arrived; any
	 * other status returns false without creating or touching the file.
	 */
	public static class DownloadResponseHandler implements ResponseHandler<Boolean> {
		private File mFile;

		public DownloadResponseHandler(File file) {
			mFile = file;
		}

		@Override
		public Boolean handleResponse(HttpResponse response) throws IOException {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// Missing parent directories are created first; the mkdirs result is not checked,
				// so a failure shows up as an IOException from FileOutputStream below.
				if (!mFile.getParentFile().exists()) {
					mFile.getParentFile().mkdirs();
				}
				int hasRead = 0;
				byte[] buf = new byte[8192];
				// getContentLength is -1 when the response carries no Content-Length, which the
				// completeness test below handles separately.
				long size = response.getEntity().getContentLength();
				BufferedOutputStream outputStream = null;
				InputStream inputStream = response.getEntity().getContent();
				try {
					outputStream = new BufferedOutputStream(new FileOutputStream(mFile));

					int len = 0;
					// Thread.interrupted clears the interrupt flag and ends the loop early,
					// leaving len at the last positive count. For example, with Content-Length
					// 20000 and an interrupt after two 8192-byte reads, hasRead is 16384 and the
					// handler returns false.
					while (!Thread.interrupted() && (len = inputStream.read(buf)) != -1) {
						outputStream.write(buf, 0, len);
						hasRead += len;
					}
					// True when the bytes read equal Content-Length, or, with an unknown length
					// (-1), when the body was read to its end.
					if (hasRead == size || (size < 0 && len == -1)) {
						return true;
					} else {
						return false;
					}
				} finally {
					// Only the file stream is closed here; the entity's input stream is left to
					// the client's execute(request, handler), which consumes the entity after the
					// handler returns.
					if (outputStream != null) {
						outputStream.close();
					}
				}
			}
			// A non-200 status gives false; the unread body is again left for the client to
			// consume.
			return false;
		}
	}

	/**
	 * Runs synchronously on the caller's thread through the wrapped client, so the main-thread
	 * check still applies. A failed download can leave a partly written file at savePath.
	 */
	public boolean downloadFile(HttpUriRequest request, File savePath) {
		DownloadResponseHandler downloadResponseHandler = new DownloadResponseHandler(savePath);
		try {
			return mHttpClient.execute(request, downloadResponseHandler);
		} catch (IOException e) {
			// Appending an empty string turns a null exception message into the text "null" before
			// it reaches Log.d.
			Log.d(TAG, e.getMessage() + "");
		}
		return false;
	}

	@Override
	public HttpParams getParams() {
		return mHttpClient.getParams();
	}

	/**
	 * This replaces the whole params object, so the user agent, timeouts and proxy that init set
	 * are lost unless the new params carry them; calling prepareProxy afterwards restores only the
	 * proxy.
	 */
	public void setParams(HttpParams params) {
		mHttpClient.setParams(params);
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return mHttpClient.getConnectionManager();
	}

	public final HttpRequestExecutor getRequestExecutor() {
		return mHttpClient.getRequestExecutor();
	}

	/**
	 * These accessors pass straight through to mHttpClient; each setter changes the shared client
	 * for every later request, including async tasks that have not started yet.
	 */
	public final AuthSchemeRegistry getAuthSchemes() {
		return mHttpClient.getAuthSchemes();
	}

	public void setAuthSchemes(final AuthSchemeRegistry authSchemeRegistry) {
		mHttpClient.setAuthSchemes(authSchemeRegistry);
	}

	public final CookieSpecRegistry getCookieSpecs() {
		return mHttpClient.getCookieSpecs();
	}

	public void setCookieSpecs(final CookieSpecRegistry cookieSpecRegistry) {
		mHttpClient.setCookieSpecs(cookieSpecRegistry);
	}

	public final ConnectionReuseStrategy getConnectionReuseStrategy() {
		return mHttpClient.getConnectionReuseStrategy();
	}

	public void setReuseStrategy(final ConnectionReuseStrategy reuseStrategy) {
		mHttpClient.setReuseStrategy(reuseStrategy);
	}

	public final ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
		return mHttpClient.getConnectionKeepAliveStrategy();
	}

	public void setKeepAliveStrategy(final ConnectionKeepAliveStrategy keepAliveStrategy) {
		mHttpClient.setKeepAliveStrategy(keepAliveStrategy);
	}

	public final HttpRequestRetryHandler getHttpRequestRetryHandler() {
		return mHttpClient.getHttpRequestRetryHandler();
	}

	public void setHttpRequestRetryHandler(final HttpRequestRetryHandler retryHandler) {
		mHttpClient.setHttpRequestRetryHandler(retryHandler);
	}

	public final RedirectHandler getRedirectHandler() {
		return mHttpClient.getRedirectHandler();
	}

	public void setRedirectHandler(final RedirectHandler redirectHandler) {
		mHttpClient.setRedirectHandler(redirectHandler);
	}

	public final AuthenticationHandler getTargetAuthenticationHandler() {
		return mHttpClient.getTargetAuthenticationHandler();
	}

	public void setTargetAuthenticationHandler(final AuthenticationHandler targetAuthHandler) {
		mHttpClient.setTargetAuthenticationHandler(targetAuthHandler);
	}

	public final AuthenticationHandler getProxyAuthenticationHandler() {
		return mHttpClient.getProxyAuthenticationHandler();
	}

	public void setProxyAuthenticationHandler(final AuthenticationHandler proxyAuthHandler) {
		mHttpClient.setProxyAuthenticationHandler(proxyAuthHandler);
	}

	public final CookieStore getCookieStore() {
		return mHttpClient.getCookieStore();
	}

	public void setCookieStore(final CookieStore cookieStore) {
		mHttpClient.setCookieStore(cookieStore);
	}

	public final CredentialsProvider getCredentialsProvider() {
		return mHttpClient.getCredentialsProvider();
	}

	public void setCredentialsProvider(final CredentialsProvider credsProvider) {
		mHttpClient.setCredentialsProvider(credsProvider);
	}

	public final HttpRoutePlanner getRoutePlanner() {
		return mHttpClient.getRoutePlanner();
	}

	public void setRoutePlanner(final HttpRoutePlanner routePlanner) {
		mHttpClient.setRoutePlanner(routePlanner);
	}

	public final UserTokenHandler getUserTokenHandler() {
		return mHttpClient.getUserTokenHandler();
	}

	public void setUserTokenHandler(final UserTokenHandler userTokenHandler) {
		mHttpClient.setUserTokenHandler(userTokenHandler);
	}

	/**
	 * 串行请求接口，如果不使用异步来调用，建议不要直接调用{@link execute}方法执行网络请求
	 */
	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		// The cast picks DefaultHttpClient's HttpContext overload rather than the ResponseHandler
		// one. Without a handler, the caller must consume the returned entity to release the
		// connection.
		return mHttpClient.execute(request, (HttpContext) null);
	}

	public HttpResponse execute(final HttpUriRequest request, final HttpContext context) throws IOException,
			ClientProtocolException {
		return mHttpClient.execute(request, context);
	}

	@Override
	public HttpResponse execute(final HttpHost target, final HttpRequest request) throws IOException,
			ClientProtocolException {
		return mHttpClient.execute(target, request, (HttpContext) null);
	}

	public HttpResponse execute(final HttpHost target, final HttpRequest request, final HttpContext context)
			throws IOException, ClientProtocolException {
		return mHttpClient.execute(target, request, context);
	}

	/**
	 * With a handler, the wrapped client consumes the entity after handleResponse, releasing the
	 * connection even when the handler reads nothing.
	 */
	@Override
	public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return mHttpClient.execute(request, responseHandler, (HttpContext) null);
	}

	@Override
	public <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler,
			final HttpContext context) throws IOException, ClientProtocolException {
		return mHttpClient.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(final HttpHost target, final HttpRequest request,
			final ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		return mHttpClient.execute(target, request, responseHandler, (HttpContext) null);
	}

	@Override
	public <T> T execute(final HttpHost target, final HttpRequest request,
			final ResponseHandler<? extends T> responseHandler, final HttpContext context) throws IOException,
			ClientProtocolException {
		return mHttpClient.execute(target, request, responseHandler, context);
	}

	/**
	 * Without a position, interceptors are appended after the existing ones.
	 */
	public void addResponseInterceptor(final HttpResponseInterceptor itcp) {
		mHttpClient.addResponseInterceptor(itcp);
	}

	public void addResponseInterceptor(final HttpResponseInterceptor itcp, int pos) {
		mHttpClient.addResponseInterceptor(itcp, pos);
	}

	public void addRequestInterceptor(final HttpRequestInterceptor itcp) {
		mHttpClient.addRequestInterceptor(itcp);
	}

	/**
	 * Position 0 places the new interceptor ahead of sThreadCheckInterceptor, so it runs before
	 * the main-thread check.
	 */
	public void addRequestInterceptor(final HttpRequestInterceptor itcp, int pos) {
		mHttpClient.addRequestInterceptor(itcp, pos);
	}

	public HttpResponseInterceptor getResponseInterceptor(int index) {
		return mHttpClient.getResponseInterceptor(index);
	}

	public int getResponseInterceptorCount() {
		return mHttpClient.getResponseInterceptorCount();
	}

	public void clearResponseInterceptors() {
		mHttpClient.clearResponseInterceptors();
	}

	public void removeResponseInterceptorByClass(final Class<? extends HttpResponseInterceptor> clazz) {
		mHttpClient.removeResponseInterceptorByClass(clazz);
	}

	public HttpRequestInterceptor getRequestInterceptor(int index) {
		return mHttpClient.getRequestInterceptor(index);
	}

	public int getRequestInterceptorCount() {
		return mHttpClient.getRequestInterceptorCount();
	}

	/**
	 * This also removes sThreadCheckInterceptor, after which requests on the main thread are no
	 * longer refused.
	 */
	public void clearRequestInterceptors() {
		mHttpClient.clearRequestInterceptors();
	}

	/**
	 * sThreadCheckInterceptor is an anonymous class, so removing interceptors by any named class
	 * leaves it in place.
	 */
	public void removeRequestInterceptorByClass(final Class<? extends HttpRequestInterceptor> clazz) {
		mHttpClient.removeRequestInterceptorByClass(clazz);
	}

	/**
	 * One shared zero-length array is returned for non-200 responses, incomplete reads and
	 * IOExceptions alike, so callers cannot tell those cases from an empty body.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	/**
	 * Returns "" unless the status is 200 and the Content-Type contains "text". It chooses the
	 * charset in this order: the header's charset, then an HTML meta charset or an XML encoding
	 * declaration found in the gbk-decoded text, then gbk itself.
	 */
	public static final ResponseHandler<String> CONTENT_HANDLER = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws IOException {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				Header contentTypeHeader = response.getEntity().getContentType();
				String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
				if (contentType != null && contentType.contains("text")) { // 暂时只获取文本类型的数据
					byte[] content;
					InputStream inputStream = null;
					ByteArrayOutputStream outputStream = null;
					// The lookbehind captures the token after "charset=", so "text/html;
					// charset=utf-8" yields "utf-8".
					String PATTERN_CHARSET = "(?<=charset=)[\\w-]+";
					inputStream = response.getEntity().getContent();
					outputStream = new ByteArrayOutputStream();
					// The whole body is buffered in memory first, so the same bytes can be decoded
					// again once a charset is chosen.
					IOUtils.copy(inputStream, outputStream);
					content = outputStream.toByteArray(); // 尝试用默认编码获取页面内容
					String charset = StringUtil.findString(PATTERN_CHARSET, contentType);// 先从响应信息获取编码
					if (!StringUtil.isNullOrEmpty(charset)) {
						// An unknown charset name makes this throw UnsupportedEncodingException,
						// an IOException, which getContent turns into "".
						return new String(content, charset);
					} else {
						// PATTERN_META matches from "<meta" through the charset name, for example
						// <meta content="text/html; charset=utf-8"; PATTERN_CHARSET is then
						// applied to that match to pull out "utf-8".
						String PATTERN_META = "<meta[^>]*?charset=[\\w-]+";
						// Matches the value of an XML declaration, so encoding="UTF-8" yields
						// "UTF-8".
						String PATTERN_ENCODING = "(?<=encoding=\")[\\w-]+";
						String str = new String(content, DEFAULT_PAGE_CHARSET);
						// 如果没有获取到编码则需要使用前面获取的编码进行解析
						if (contentType.contains("html")) { // 在有些比较旧的网页或手机专用的页面并没有添加&lt;meta&gt;标签
							charset = StringUtil.findString(PATTERN_META, str);
							if (!StringUtil.isNullOrEmpty(charset)) {
								charset = StringUtil.findString(PATTERN_CHARSET, charset);
								if (!StringUtil.isNullOrEmpty(charset)) {
									// The meta tag is searched in the gbk-decoded text, and the
									// found charset is applied to the raw bytes.
									return new String(content, charset);
								}
							}
						} else if (contentType.contains("xml")) {
							charset = StringUtil.findString(PATTERN_ENCODING, str);
							if (!StringUtil.isNullOrEmpty(charset)) {
								return new String(content, charset);
							}
						}
						// Neither a meta tag nor an XML declaration gave a charset, so the
						// gbk-decoded text is returned.
						return str;
					}
				}
			}
			return "";
		}
	};

	/**
	 * Returns the full body of a 200 response when the bytes read equal Content-Length, or when
	 * the length is unknown (-1). For example, a Content-Length of 10000 interrupted after one
	 * 8192-byte read returns the empty array.
	 */
	public static final ResponseHandler<byte[]> ARRAY_HANDLER = new ResponseHandler<byte[]>() {
		@Override
		public byte[] handleResponse(HttpResponse response) throws IOException {
			HttpEntity entity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				InputStream inputStream = null;
				int hasRead = 0;
				byte[] buf = new byte[8192];
				long size = entity.getContentLength();
				inputStream = response.getEntity().getContent();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				int len;
				while (!Thread.interrupted() && (len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
					hasRead += len;
				}
				// Unlike DownloadResponseHandler, an unknown length is accepted here without
				// checking that the stream reached its end, so an interrupted read of such a body
				// returns the bytes read so far.
				return (hasRead == size || size == -1 ? outputStream.toByteArray() : EMPTY_BYTE_ARRAY);
			}
			return EMPTY_BYTE_ARRAY;
		}
	};

	/**
	 * 同步获取http连接响应信息，此页面的代码。
	 */
	public String getContent(final HttpUriRequest request) {
		try {
			// Blocks the calling thread; on the main thread the interceptor's RuntimeException is
			// not caught here.
			return execute(request, CONTENT_HANDLER);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * 同步获取http连接响应信息，此页面的原始二进制内容。
	 */
	public byte[] getArray(final HttpUriRequest request) {
		try {
			// Blocks like getContent; an IOException from the network or the handler becomes the
			// shared empty array.
			return execute(request, ARRAY_HANDLER);
		} catch (IOException e) {
			return EMPTY_BYTE_ARRAY;
		}
	}

	/**
	 * 根据指定输入参数，构造一个都是以"utf-8"编码的Post请求。
	 */
	public HttpPost getHttpPost(String url, List<NameValuePair> formParams) {
		// Delegates with "utf-8" as the form encoding.
		return getHttpPost(url, formParams, "utf-8");
	}

	/**
	 * 根据指定输入参数，构造一个都是以参数指定编码的Post请求。
	 */
	public HttpPost getHttpPost(String url, List<NameValuePair> formParams, String charSet) {
		HttpPost request = new HttpPost(url);
		try {
			// Encodes the pairs as an application/x-www-form-urlencoded body in charSet. If the
			// charset is unsupported, the exception is only logged and the request is returned
			// with no body.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(formParams, charSet);
			request.setEntity(formEntity);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, e.getMessage() + "");
		}
		return request;
	}

}
