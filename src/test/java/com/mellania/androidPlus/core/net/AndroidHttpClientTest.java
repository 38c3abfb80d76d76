/*
 * Exercises AndroidHttpClient against a JDK HttpServer bound to an ephemeral loopback port. The
 * server's handler records every request into received and answers from pages by path, so tests
 * set up pages, make calls, then check the recorded requests. Blocking calls go through offMain
 * because the client refuses to execute on the test thread, which is the main looper's thread;
 * asynchronous calls are driven by idleUntil, which runs the callbacks they post.
 */
package com.mellania.androidPlus.core.net;

import static com.mellania.androidPlus.core.MainLooper.idleUntil;
import static com.mellania.androidPlus.core.MainLooper.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mellania.androidPlus.core.os.AsyncCallback;
import com.mellania.androidPlus.core.os.ConcurrentIntentService;
import com.mellania.androidPlus.core.os.IntentBuilder;
import com.mellania.androidPlus.core.os.ResultClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidHttpClientTest {
	/**
	 * A numeric loopback address, used both to bind the server and to build URLs, so no host name
	 * lookup is involved.
	 */
	private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

	/** A page the server answers with: status, Content-Type (null for none) and body. */
	private static final class Page {
		final int status;
		final String type;
		final byte[] body;

		Page(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** What the server received: request line URI, User-Agent and body. */
	private static final class Received {
		/**
		 * body is decoded as ISO-8859-1, one character per byte, so form bodies compare exactly
		 * with the percent-encoded strings built in the tests.
		 */
		final String uri, userAgent, body;

		Received(String uri, String userAgent, String body) {
			this.uri = uri;
			this.userAgent = userAgent;
			this.body = body;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();
	private final List<Received> received = new CopyOnWriteArrayList<Received>();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url reads it back from the server.
		server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
		server.createContext("/", exchange -> {
			// The request body is drained before answering so a posted form arrives whole.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			// Recorded before the response is sent, so by the time a client call returns, its
			// request is already in received.
			received.add(new Received(exchange.getRequestURI().toString(),
					exchange.getRequestHeaders().getFirst("User-Agent"), body.toString("ISO-8859-1")));
			// Lookup uses the path alone, ignoring any query; unknown paths answer 404 with a
			// one-byte body.
			Page page = pages.getOrDefault(exchange.getRequestURI().getPath(), new Page(404, "text/plain", new byte[1]));
			if (page.type != null) {
				exchange.getResponseHeaders().set("Content-Type", page.type);
			}
			// The length is the body size, sent as Content-Length; a length of 0 would switch the
			// exchange to chunked encoding, which the /chunked context below relies on.
			exchange.sendResponseHeaders(page.status, page.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page.body);
			}
		});
		// Without an executor the server handles exchanges on its own dispatcher thread; the
		// cached pool lets concurrent requests be served at once.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		pages.put("/ok", new Page(200, "text/plain", "ok".getBytes("UTF-8")));
	}

	@After
	public void stopServer() {
		server.stop(0);
		// The proxy test sets these properties; clearing them keeps later tests in the same JVM
		// off the proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private String url(String path) {
		return "http://" + HOST + ":" + server.getAddress().getPort() + path;
	}

	/**
	 * Installs a connected network of the given type into the shadowed ConnectivityManager, which
	 * is what NetworkUtil.getNetworkType reads.
	 */
	private void setActiveNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void executeSendsThePresetUserAgentAndRefusesTheMainThread() throws Exception {
		final AndroidHttpClient client = AndroidHttpClient.getInstance(context);
		// The first request runs off the main thread; consuming the entity releases the
		// connection.
		int status = offMain(() -> {
			HttpResponse response = client.execute(new HttpGet(url("/ok")));
			EntityUtils.consume(response.getEntity());
			return response.getStatusLine().getStatusCode();
		});
		assertEquals(200, status);
		assertTrue(received.get(0).userAgent.startsWith("Mozilla/5.0 (Linux; U; Android;)"));

		try {
			client.execute(new HttpGet(url("/ok")));
			fail();
		} catch (RuntimeException expected) {
			assertEquals("This thread forbids HTTP requests", expected.getMessage());
		}
		// Still one request: the refused call never reached the server.
		assertEquals(1, received.size());
	}

	@Test
	public void getContentTakesTheCharsetFromHeaderMetaXmlOrGbk() throws Exception {
		// This body carries its charset only in a meta tag, so header parsing alone cannot decode
		// it.
		String text = "<meta charset=utf-8>价格：100元";
		pages.put("/header", new Page(200, "text/plain; charset=utf-8", "价格".getBytes("UTF-8")));
		pages.put("/meta", new Page(200, "text/html", text.getBytes("UTF-8")));
		pages.put("/xml", new Page(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><p>价格</p>".getBytes("UTF-8")));
		// These bytes are GBK-encoded with no charset anywhere, so the test expects GBK as the
		// fallback decoding.
		pages.put("/gbk", new Page(200, "text/plain", "价格".getBytes("GBK")));
		// A non-text type and, below, an unknown path both give an empty string rather than null.
		pages.put("/png", new Page(200, "image/png", new byte[] { 1 }));
		final AndroidHttpClient client = AndroidHttpClient.getInstance(context);
		List<String> contents = offMain(() -> {
			List<String> results = new ArrayList<String>();
			for (String path : new String[] { "/header", "/meta", "/xml", "/gbk", "/png", "/missing" }) {
				results.add(client.getContent(new HttpGet(url(path))));
			}
			return results;
		});
		assertEquals(Arrays.asList("价格", text, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><p>价格</p>", "价格", "", ""),
				contents);
	}

	@Test
	public void getArrayAndDownloadFileTakeTheBodyOnlyFrom200() throws Exception {
		// The body mixes 0 with (byte) 255, which is -1 as a Java byte, so a copy that confused a
		// data byte with end of stream would truncate it.
		final byte[] body = { 0, 1, 2, (byte) 255 };
		pages.put("/bin", new Page(200, "application/octet-stream", body));
		// The parent folders new/folder do not exist yet, so downloadFile must create them.
		final File file = new File(folder.getRoot(), "new/folder/file.bin");
		final File missing = new File(folder.getRoot(), "missing.bin");
		// This more specific context takes /chunked requests from the catch-all handler, so they
		// are not recorded; length 0 makes the server send the body chunked, with no
		// Content-Length.
		server.createContext("/chunked", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		final AndroidHttpClient client = AndroidHttpClient.getInstance(context);
		offMain(() -> {
			assertArrayEquals(body, client.getArray(new HttpGet(url("/bin"))));
			assertEquals(0, client.getArray(new HttpGet(url("/missing"))).length);
			assertTrue(client.downloadFile(new HttpGet(url("/bin")), file));
			// A failed download returns false and, as checked below, leaves no file behind.
			assertFalse(client.downloadFile(new HttpGet(url("/missing")), missing));
			assertTrue(client.downloadFile(new HttpGet(url("/chunked")), file));
			return null;
		});
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertFalse(missing.exists());
	}

	@Test
	public void getHttpPostEncodesTheFormInTheNamedCharset() throws Exception {
		final AndroidHttpClient client = AndroidHttpClient.getInstance(context);
		final List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "价格"),
				new BasicNameValuePair("q", "a b"));
		offMain(() -> {
			// Without a charset argument the form is encoded as UTF-8, as the first assertion
			// shows; the second call names gbk.
			client.getContent(client.getHttpPost(url("/ok"), form));
			client.getContent(client.getHttpPost(url("/ok"), form, "gbk"));
			return null;
		});
		// Indices 0 and 1 follow call order because both posts run one after another on one
		// thread.
		assertEquals("name=" + URLEncoder.encode("价格", "UTF-8") + "&q=a+b", received.get(0).body);
		assertEquals("name=" + URLEncoder.encode("价格", "GBK") + "&q=a+b", received.get(1).body);
	}

	@Test
	public void beginExecuteCallsBackOnTheMainThread() throws Exception {
		final AndroidHttpClient client = AndroidHttpClient.getThreadSafeInstance(context);
		final Thread main = Thread.currentThread();
		// failed starts non-null, so only a callback delivering null lets the wait below finish.
		final AtomicReference<Object> page = new AtomicReference<Object>(), response = new AtomicReference<Object>(),
				failed = new AtomicReference<Object>("not called");
		client.beginExecute(new HttpGet(url("/ok")), AndroidHttpClient.CONTENT_HANDLER, (AsyncCallback<String>) result -> {
			assertSame(main, Thread.currentThread());
			page.set(result);
		});
		client.beginExecute(new HttpHost(HOST, server.getAddress().getPort()), new HttpGet("/ok"),
				(AsyncCallback<HttpResponse>) response::set);
		int closedPort;
		// Binding and closing a socket on an ephemeral port leaves a port with no listener, so
		// this request fails to connect.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		client.beginExecute(new HttpGet("http://" + HOST + ":" + closedPort + "/"), AndroidHttpClient.CONTENT_HANDLER,
				(AsyncCallback<String>) failed::set);
		idleUntil(() -> page.get() != null && response.get() != null && failed.get() == null);
		assertEquals("ok", page.get());
		assertEquals(200, ((HttpResponse) response.get()).getStatusLine().getStatusCode());

		// Without a callback the response is released: two pooled connections serve three calls.
		AndroidHttpClient pooled = AndroidHttpClient.getThreadSafeInstance(context);
		for (int i = 0; i < 3; i++) {
			pooled.beginExecute(new HttpGet(url("/ok")));
		}
		// Five requests reach the server: the two earlier successful ones plus these three; the
		// connection that failed never arrives.
		idleUntil(() -> received.size() == 5);
	}

	@Test
	public void threadSafeInstanceServesConcurrentRequests() throws Exception {
		final AndroidHttpClient client = AndroidHttpClient.getThreadSafeInstance(context);
		ExecutorService executor = Executors.newFixedThreadPool(5);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int i = 0; i < 5; i++) {
			results.add(executor.submit(() -> client.getContent(new HttpGet(url("/ok")))));
		}
		for (Future<String> result : results) {
			assertEquals("ok", result.get());
		}
		executor.shutdown();
	}

	@Test
	public void prepareProxyRoutesThroughTheMobileProxyOnly() throws Exception {
		// Android's Proxy reads its default host and port from these system properties; here they
		// name the test server.
		System.setProperty("http.proxyHost", HOST);
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		setActiveNetwork(ConnectivityManager.TYPE_WIFI);
		assertNull(AndroidHttpClient.getInstance(context).getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));

		setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
		final AndroidHttpClient client = AndroidHttpClient.getInstance(context);
		// The host name cannot resolve, so this only succeeds through the proxy; the server sees
		// the absolute URI in the request line, as a proxy would.
		assertEquals("ok", offMain(() -> client.getContent(new HttpGet("http://wap.example.invalid/ok"))));
		assertEquals("http://wap.example.invalid/ok", received.get(0).uri);
	}

	/** The README's example. */
	public static class PageService extends ConcurrentIntentService {
		public static final int ACTION_FETCH = 1;

		public PageService() {
			super("PageService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			// Intents with any other action are ignored and get no reply.
			if (IntentBuilder.getAction(intent) == ACTION_FETCH) {
				AndroidHttpClient client = AndroidHttpClient.getInstance(this);
				Bundle data = new Bundle();
				// The blocking getContent call works here because the service handles intents off
				// the main thread.
				data.putString("page", client.getContent(new HttpGet(intent.getStringExtra("url"))));
				IntentBuilder.getResultClient(intent).send(ACTION_FETCH, data);
			}
		}
	}

	@Test
	public void readmeExampleFetchesAPageThroughTheService() throws Exception {
		final AtomicReference<String> page = new AtomicReference<String>();
		ResultClient receiver = new ResultClient(new Handler(Looper.getMainLooper()), new int[] { PageService.ACTION_FETCH }) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				page.set(resultData.getString("page"));
			}
		};
		Intent intent = new IntentBuilder(context, PageService.class, PageService.ACTION_FETCH)
				.appendReceiver(receiver).build();
		intent.putExtra("url", url("/ok"));
		Robolectric.buildService(PageService.class, intent).create().startCommand(0, 1);
		idleUntil(() -> page.get() != null);
		assertEquals("ok", page.get());
	}
}
