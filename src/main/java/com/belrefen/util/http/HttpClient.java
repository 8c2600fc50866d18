/*
 * Wraps HttpURLConnection for GET, form or multipart POST, and file download. Timeouts, params,
 * headers and the body writer are set through chained setters, kept in fields and reused for every
 * request. Each request opens the shared connection, reads a 200 response fully into bytes and
 * then closes. Any other status gives null bytes or "" text without throwing. For multipart posts,
 * postBytes opens outputStream and the BodyWriter then calls writeFilePart or writeFormField on
 * that same stream, so those methods work only during that call.
 */
package com.belrefen.util.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

public class HttpClient {

	private int connectTimeout = 10000; // 10秒

	private int readTimeout = 10000; // 10秒

	private String charset = "UTF-8";

	/**
	 * For GET these go into the query string; for POST they form the urlencoded body or one
	 * multipart field each.
	 */
	private Map<String, String> params;

	private Map<String, String> cookies;

	private Map<String, String> headers;

	/**
	 * A new UUID for each postBytes call; the part writers use the current value.
	 */
	private String boundary;

	private BodyWriter bodyWriter;

	private OutputStream outputStream;

	private HttpURLConnection connection;

	private int responseCode;

	private String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.80 Safari/537.36";

	/**
	 * Cleared at the start of every request and polled by the read and write loops.
	 */
	private boolean cancelled = false;

	private boolean debug = false;

	/**
	 * 请求文本（字符串）
	 * 
	 * @param url url地址
	 * @return String 请求的返回内容，请求失败返回空字符串
	 * @throws IOException
	 */
	public final String getText(String url) throws IOException {
		byte[] bytes = getBytes(url);
		return bytes == null ? "" : new String(bytes, charset);
	}

	/**
	 * 请求字节数据
	 * 
	 * @param url url地址
	 * @return byte[] 请求的返回内容，请求失败返回null
	 * @throws IOException 
	 */
	public final byte[] getBytes(String url) throws IOException {
		cancelled = false;
		// Params are appended to the URL.
		url = buildUrl(url, params);
		if (debug) {
			System.out.println(url);
		}
		openConnection(url);
		connection.setRequestMethod("GET");
		connection.setDefaultUseCaches(true);
		connection.connect();

		responseCode = connection.getResponseCode();

		byte[] responseBytes = null;

		// The body of a non-200 response is never read.
		if (responseCode == HttpURLConnection.HTTP_OK) {// 连接成功
			InputStream is = connection.getInputStream();
			responseBytes = readStream(is);
			is.close();
		}
		closeConnection();
		return responseBytes;
	}

	/**
	 * 请求文本（字符串）
	 * 
	 * @param url url地址
	 * @return String 请求的返回内容，请求失败返回空字符串
	 * @throws IOException 
	 */
	public final String postText(String url) throws IOException {
		byte[] bytes = postBytes(url);
		return bytes == null ? "" : new String(bytes, charset);
	}

	/**
	 * 请求字节数据
	 * 
	 * @param url 请求URL地址
	 * @return byte[] 请求的返回内容，请求失败返回null
	 * @throws IOException 
	 */
	public final byte[] postBytes(String url) throws IOException {
		cancelled = false;
		boundary = UUID.randomUUID().toString();

		if (debug) {
			System.out.println("multipartBoundary = " + boundary);
		}

		openConnection(url);

		connection.setRequestMethod("POST");
		connection.setDefaultUseCaches(false);
		connection.setDoOutput(true);

		if (bodyWriter == null) {// 非文件上传
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			outputStream = connection.getOutputStream();

			// Example: {a=" x y "} becomes "a=x+y", because values are trimmed and URL-encoded.
			String paramStr = buildQueryString(params);

			if (!TextUtils.isEmpty(paramStr)) {
				outputStream.write(paramStr.getBytes());
			}

		} else {// 文件上传
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			outputStream = connection.getOutputStream();

			// Each non-empty key becomes its own part, written before the body writer's parts.
			if (params != null) {
				for (String field : params.keySet()) {
					if (!TextUtils.isEmpty(field)) {
						writeFormField(field, params.get(field));
					}
				}
			}

			// A cancel during field writing skips the body writer, but the closing delimiter is
			// still written.
			if (!cancelled) {
				bodyWriter.writeBody();
			}
			outputStream.write(("\r\n--" + boundary + "--\r\n").getBytes());
			outputStream.flush();
			outputStream.close();
		}

		responseCode = connection.getResponseCode();
		byte[] responseBytes = null;

		if (responseCode == HttpURLConnection.HTTP_OK) {// 连接成功
			InputStream is = connection.getInputStream();
			responseBytes = readStream(is);
			is.close();
		}
		closeConnection();
		return responseBytes;
	}

	/**
	 * 设置连接超时，小于3000将会设为3000
	 * 
	 * @param connectTimeout
	 */
	public final HttpClient setConnectTimeout(int connectTimeout) {
		// Example: 1000 becomes 3000.
		this.connectTimeout = connectTimeout < 3000 ? 3000 : connectTimeout;
		return this;
	}

	/**
	 * 设置读取超时，小于3000将会设为3000
	 * 
	 * @param readTimeout
	 */
	public final HttpClient setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout < 3000 ? 3000 : readTimeout;
		return this;
	}

	/**
	 * 设置请求参数集合
	 * 
	 * @param params
	 */
	public final HttpClient setParams(Map<String, String> params) {
		this.params = params;
		return this;
	}

	public final HttpClient setHeaders(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}

	/**
	 * 设置文件上传器
	 * 
	 * @param bodyWriter
	 */
	public final HttpClient setBodyWriter(BodyWriter bodyWriter) {
		this.bodyWriter = bodyWriter;
		return this;
	}

	/**
	 * 尝试取消连接
	 */
	public final void cancel() {
		// This is only a flag. It takes effect between reads or before writeBody and does not
		// interrupt a blocking connect or read.
		cancelled = true;
	}

	public final void writeFormField(String field, String value)
			throws IOException {
		// A null or empty value is sent as an empty part.
		if (TextUtils.isEmpty(value)) {
			value = "";
		}
		StringBuilder sb = new StringBuilder();
		// Every part starts with CRLF, which also ends the content of the part before it.
		sb.append("\r\n").append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data;name=\"").append(field)
				.append("\"").append("\r\n").append("\r\n").append(value);

		outputStream.write(sb.toString().getBytes());
	}

	public final void writeFilePart(String field, String fileName, byte[] data)
			throws IOException {
		if (data == null) {
			throw new IllegalArgumentException("byte can not be null");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n").append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data;name=\"").append(field)
				.append("\";filename=\"").append(fileName).append("\"")
				.append("\r\n").append("Content-Type: application/octet-stream")
				.append("\r\n").append("\r\n");

		outputStream.write(sb.toString().getBytes());
		outputStream.write(data);
	}

	private void openConnection(String url) throws IOException {
		URL sendUrl = new URL(url);
		connection = (HttpURLConnection) sendUrl.openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);

		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Accept-Charset", charset);
		connection.setRequestProperty("Charset", charset);
		connection.setRequestProperty("User-Agent", userAgent);
		if (headers != null) {
			// Only these header names are copied. Other keys in the map are ignored, and the
			// session id is sent only when present.
			connection.setRequestProperty("version", headers.get("version"));
			connection.setRequestProperty("projectid",
					headers.get("projectid"));
			connection.setRequestProperty("source", headers.get("source"));
			connection.setRequestProperty("x-time-stamp",
					headers.get("x-time-stamp"));
			connection.setRequestProperty("x-access-token",
					headers.get("x-access-token"));
			if (headers.containsKey("x-access-session-id")) {
				connection.setRequestProperty("x-access-session-id",
						headers.get("x-access-session-id"));
			}
		}
		if (cookies != null) {
			String cookieStr = "";
			try {
				cookieStr = buildCookieHeader();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If building fails, an empty Cookie header is sent.
			connection.setRequestProperty("Cookie", cookieStr);
		}
	}

	private String buildCookieHeader() throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		if (cookies == null) {
			return sb.toString();
		}
		String cookieEncode;
		for (String key : cookies.keySet()) {
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			// 对Cookie的值进行URL编码
			String cookieValue = cookies.get(key);
			if (cookieValue == null) {
				cookieEncode = "";
			} else {
				// Only values are trimmed and encoded, keys are not. Example: " a b " gives
				// "k=a+b;", and each pair keeps its trailing semicolon.
				cookieEncode = URLEncoder.encode(cookieValue.trim(), charset);
			}
			sb.append(key).append('=').append(cookieEncode).append(';');

		}

		return sb.toString();
	}

	private String buildUrl(String url, Map<String, String> params)
			throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer(url);
		if (!TextUtils.isEmpty(url)) {
			if (url.contains("?")) {
				sb.append("&");
			} else {
				sb.append("?");
			}
		}

		String paramStr = buildQueryString(params);

		sb.append(paramStr);

		return sb.toString();
	}

	private String buildQueryString(Map<String, String> params)
			throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		if (params == null) {
			return sb.toString();
		}
		// Pair order follows the map's iteration order.
		for (String key : params.keySet()) {
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			String value = params.get(key);

			if (value == null) {
				value = "";
			} else {
				value = URLEncoder.encode(value.trim(), charset);
			}
			sb.append(key).append("=").append(value).append("&");
		}

		String paramStr = sb.toString();

		// Drops the separator left after the last pair.
		if (paramStr.endsWith("&")) {
			paramStr = paramStr.substring(0, paramStr.length() - 1);
		}
		return paramStr;
	}

	private byte[] readStream(InputStream is) throws IOException {
		if (is != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// A cancel ends the loop early, and the bytes read so far are returned.
			while (!cancelled && (len = is.read(buffer, 0, 8192)) > 0) {
				bos.write(buffer, 0, len);
			}
			byte[] responseBytes = bos.toByteArray();
			bos.close();
			return responseBytes;
		}
		return null;
	}

	/**
	 * Errors are swallowed and both fields are nulled so the next request starts fresh.
	 */
	private void closeConnection() {
		try {
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only for a 200 response read to the end without cancel. It builds its own
	 * connection, so headers, cookies, params and the user agent are not sent.
	 */
	public boolean download(String url, File outFile, DownloadListener listener) {
		cancelled = false;
		if (listener != null) {
			listener.onStart();
		}
		boolean result = false;
		try {
			URL fileUrl = new URL(url);
			connection = (HttpURLConnection) fileUrl.openConnection();
			connection.setRequestMethod("GET");
			// Asking for no compression keeps the content length equal to the bytes read, which
			// progress relies on.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setDefaultUseCaches(true);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.connect();
			responseCode = connection.getResponseCode();

			// -1 when the server sends no length.
			long totalByte = connection.getContentLength();
			if (responseCode == HttpURLConnection.HTTP_OK) {// 连接成功
				if (outFile.exists()) {
					outFile.delete();
				}

				byte[] buffer = new byte[8192];
				int len = 0;
				long downloadSize = 0;

				try (FileOutputStream out = new FileOutputStream(outFile);
						InputStream inputStream = connection.getInputStream()) {
					while (!cancelled && (len = inputStream.read(buffer, 0, 8192)) > 0) {
						out.write(buffer, 0, len);
						downloadSize += len;
						if (listener != null) {
							listener.onProgress(downloadSize, totalByte);
						}
					}
					out.flush();
				}
			} else {
				if (listener != null) {
					listener.onError(new Exception("Network response code error and response code is " + responseCode));
				}
				return false;
			}
			// A cancel leaves the partial file in place here; FileDownloader deletes it.
			if (cancelled) {
				if (listener != null) {
					listener.onCancelled();
				}
			} else {
				if (listener != null) {
					listener.onCompleted();
				}
			}
			result = !cancelled;
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(e);
			}
		} finally {
			closeConnection();
		}
		return result;
	}

	/**
	 * 请求数据流
	 */
	public interface BodyWriter {
		/**
		 * Implementations write their parts through writeFilePart or writeFormField.
		 */
		void writeBody() throws IOException;
	}

	/**
	 * Every method is called on the thread running download.
	 */
	public interface DownloadListener {

		void onStart();

		void onProgress(long current, long total);

		void onCompleted();

		void onCancelled();

		void onError(Exception e);
	}
}
