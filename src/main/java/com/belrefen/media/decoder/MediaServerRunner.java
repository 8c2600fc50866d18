package com.belrefen.media.decoder;

import com.belrefen.media.player.PlaySource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地媒体服务：在 127.0.0.1 上提供 HTTP 服务，把加密的媒体边解密边交给 MediaPlayer
 * (地址见 UrlDecoder.decode)。
 * <ul>
 * <li>视频 (PlaySource.videoKey / videoIv 为十六进制的密钥/向量)：Sewise 格式，由 SewiseDecoder 解密；</li>
 * <li>音频 (PlaySource.mediaType == 1)：整个文件为 AES-128-CBC/PKCS5Padding，
 * 密钥 = audioKey (16 个字符)，向量 = audioIv (16 个字符)。</li>
 * </ul>
 * 资源为 http(s) 地址时从网络读取，否则读取本地文件。
 */
public class MediaServerRunner implements Runnable {

	/**
	 * Static, so getPort reports the port of the most recently constructed runner.
	 */
	private static volatile int port;

	protected volatile PlaySource source;

	private ServerSocket server;
	private volatile boolean running;
	private MediaStream stream;

	public MediaServerRunner(PlaySource ps) {
		source = ps;
		try {
			// Port 0 picks a free port; binding to loopback keeps the server off other interfaces;
			// backlog 8.
			server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
			port = server.getLocalPort();
			// If binding fails, running stays false and no thread starts.
			running = true;
			Thread thread = new Thread(this, "MediaServerRunner");
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static int getPort() {
		return port;
	}

	/** 切换播放资源 */
	public void setSource(PlaySource ps) {
		source = ps;
	}

	/** 资源是否为本地文件 */
	protected boolean isLocal(PlaySource ps) {
		// When needsProxy is true, the url is opened as a file path.
		return ps.needsProxy;
	}

	@Override
	public void run() {
		while (running) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						handle(socket);
					}
				}, "MediaServerRunner-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// After shutdown closes the socket, accept throws; that exception is not logged.
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 停止当前资源的读取 (释放播放器时) */
	public synchronized void stop() {
		// Cancelling wakes readers blocked in awaitTotal or read.
		if (stream != null) {
			stream.cancel();
			stream = null;
		}
	}

	/** 关闭服务 */
	public void shutdown() {
		stop();
		// running is cleared before close, so the accept loop exits quietly.
		running = false;
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
		}
	}

	private synchronized MediaStream obtainStream() {
		PlaySource ps = source;
		if (ps == null || ps.sourceUrl == null) {
			return null;
		}
		// The id covers url, media type and keys, so any change to these starts a new decode.
		String id = ps.sourceUrl + "#" + ps.mediaType + "#" + ps.audioKey + ps.audioIv + "#" + ps.videoKey + ps.videoIv;
		// Requests for the same resource share one decode; a failed stream is replaced.
		if (stream != null && id.equals(stream.id) && !stream.failed) {
			return stream;
		}
		if (stream != null) {
			stream.cancel();
		}
		stream = new MediaStream(id, ps.sourceUrl, isLocal(ps), ps.mediaType, ps.audioKey, ps.audioIv, ps.videoKey, ps.videoIv);
		Thread t = new Thread(stream, "MediaServerRunner-decode");
		t.setDaemon(true);
		t.start();
		return stream;
	}

	private void handle(Socket socket) {
		try {
			// Idle clients are dropped after 60 s.
			socket.setSoTimeout(60000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String line = reader.readLine();
			if (line == null) {
				return;
			}
			boolean head = line.startsWith("HEAD");
			long start = 0;
			long end = -1;
			boolean ranged = false;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				// e.g. "bytes=100-" gives start 100 and end total-1. A malformed number falls back
				// to the whole file.
				if (colon > 0 && "range".equalsIgnoreCase(line.substring(0, colon).trim())) {
					String v = line.substring(colon + 1).trim();
					if (v.startsWith("bytes=")) {
						String[] se = v.substring(6).split("-", -1);
						try {
							if (se[0].length() > 0) {
								start = Long.parseLong(se[0].trim());
								ranged = true;
							}
							if (se.length > 1 && se[1].trim().length() > 0) {
								end = Long.parseLong(se[1].trim());
								ranged = true;
							}
						} catch (NumberFormatException e) {
							start = 0;
							end = -1;
							ranged = false;
						}
					}
				}
			}
			OutputStream out = socket.getOutputStream();
			MediaStream st = obtainStream();
			// Blocks until the total is known. For audio this happens only after the whole file is
			// decrypted.
			long total = st == null ? -1 : st.awaitTotal();
			if (total < 0) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				out.flush();
				return;
			}
			// e.g. "bytes=100-199" with total 1000 gives 206, Content-Length 100 and Content-Range
			// bytes 100-199/1000.
			if (end < 0 || end >= total) {
				end = total - 1;
			}
			if (ranged && start >= total) {
				out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.flush();
				return;
			}
			long length = end - start + 1;
			StringBuilder sb = new StringBuilder();
			sb.append(ranged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			sb.append("Content-Type: ").append(st.contentType).append("\r\n");
			sb.append("Accept-Ranges: bytes\r\n");
			sb.append("Content-Length: ").append(length).append("\r\n");
			if (ranged) {
				sb.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n");
			}
			sb.append("Connection: close\r\n\r\n");
			out.write(sb.toString().getBytes("ISO-8859-1"));
			// HEAD gets headers only.
			if (!head) {
				byte[] buffer = new byte[16 * 1024];
				long pos = start;
				while (pos <= end) {
					// read blocks until decrypted data reaches pos, and stops early if the stream
					// fails.
					int n = st.read(pos, buffer, (int) Math.min(buffer.length, end - pos + 1));
					if (n <= 0) {
						break;
					}
					out.write(buffer, 0, n);
					pos += n;
				}
			}
			out.flush();
		} catch (IOException e) {
			// 播放器关闭了连接
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 一个资源解密后的数据 (按顺序解密，读取方等待数据到达)
	 */
	private static final class MediaStream implements Runnable, DownloadCallback {
		final String id;
		final String url;
		final boolean local;
		final int mediaType;
		final String audioKey;
		final String audioIv;
		final String videoKey;
		final String videoIv;
		final String contentType;

		/**
		 * The whole decrypted file is held in memory and grows as it is decoded.
		 */
		private byte[] data = new byte[64 * 1024];
		private int size;
		private long total = -1;
		volatile boolean failed;
		private volatile boolean cancelled;
		private boolean done;

		private Downloader downloader;
		private SewiseDecoder decoder;
		private byte[] pending;

		MediaStream(String id, String url, boolean local, int mediaType, String audioKey, String audioIv,
				String videoKey, String videoIv) {
			this.id = id;
			this.url = url;
			this.local = local;
			this.mediaType = mediaType;
			this.audioKey = audioKey;
			this.audioIv = audioIv;
			this.videoKey = videoKey;
			this.videoIv = videoIv;
			// Type 1 is served as audio; every other type is served as video.
			this.contentType = mediaType == 1 ? "audio/mpeg" : "video/mp4";
		}

		@Override
		public void run() {
			try {
				if (mediaType == 1) {
					decodeAudio();
				} else if (videoKey != null && videoIv != null) {
					decodeVideo();
				} else {
					fail();
				}
			} catch (Exception e) {
				e.printStackTrace();
				fail();
			}
		}

		private InputStream openInput() throws IOException {
			if (local) {
				String path = url.startsWith("file://") ? url.substring(7) : url;
				return new FileInputStream(new File(path));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			return conn.getInputStream();
		}

		// 音频：AES-128-CBC，解密完成后才知道总长度
		private void decodeAudio() throws Exception {
			// Key and IV are the UTF-8 bytes of the strings, so 16 ASCII characters give the 16
			// bytes AES-128 requires.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(audioKey.getBytes("UTF-8"), "AES"),
					new IvParameterSpec(audioIv.getBytes("UTF-8")));
			InputStream in = new CipherInputStream(openInput(), cipher);
			try {
				byte[] buffer = new byte[16 * 1024];
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					append(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled decode is marked failed, never done.
			if (cancelled) {
				fail();
			} else {
				synchronized (this) {
					total = size;
					done = true;
					notifyAll();
				}
			}
		}

		// 视频：Sewise 格式，解密后长度不变
		private void decodeVideo() throws Exception {
			decoder = new SewiseDecoder(videoKey, videoIv);
			if (local) {
				File file = new File(url.startsWith("file://") ? url.substring(7) : url);
				// Video length equals file length, so the total is known before decoding and
				// responses can start at once.
				setTotal(file.length());
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[16 * 1024];
					long offset = 0;
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) {
						onDataReceived(buffer, n, offset);
						offset += n;
					}
				} finally {
					in.close();
				}
				onDownloadDone(cancelled ? Downloader.CANCELLED : Downloader.DONE);
			} else {
				downloader = new Downloader(url);
				downloader.connect();
				long len = downloader.getContentLength();
				if (len <= 0 || cancelled) {
					fail();
					return;
				}
				setTotal(len);
				// The whole resource is requested in one range.
				downloader.setRange(0, len - 1);
				downloader.download(this);
			}
		}

		@Override
		public void onDataReceived(byte[] bytes, int length, long offset) {
			if (cancelled) {
				return;
			}
			// Data from offset 0 is buffered until it holds its first 4 bytes (a big-endian
			// length) plus 8 more, or the whole file. E.g. a length of 100 needs 108 bytes.
			if (offset == 0 || pending != null) {
				// 首段需包含文件头和加密块的长度
				int old = pending == null ? 0 : pending.length;
				byte[] all = pending == null ? new byte[length] : Arrays.copyOf(pending, old + length);
				System.arraycopy(bytes, 0, all, old, length);
				pending = all;
				if (all.length < 8) {
					return;
				}
				// Widening with 0xffL keeps a top byte of 0x80 or more from going negative.
				long head = ((all[0] & 0xffL) << 24) | ((all[1] & 0xff) << 16) | ((all[2] & 0xff) << 8) | (all[3] & 0xff);
				if (all.length < head + 8 && all.length < total) {
					return;
				}
				pending = null;
				byte[] out = decoder.decodeBytes(all, all.length, 0);
				append(out, 0, out.length);
			} else {
				// Later chunks are decoded at their file offset and appended in arrival order, so
				// they must arrive in sequence.
				byte[] out = decoder.decodeBytes(bytes, length, offset);
				append(out, 0, out.length);
			}
		}

		@Override
		public void onDownloadDone(short status) {
			synchronized (this) {
				if (status == Downloader.DONE && !cancelled) {
					// The final total is the decoded size.
					total = size;
					done = true;
					notifyAll();
				} else {
					fail();
				}
			}
		}

		private synchronized void setTotal(long len) {
			total = len;
			notifyAll();
		}

		private synchronized void append(byte[] bytes, int off, int len) {
			if (len <= 0) {
				return;
			}
			if (size + len > data.length) {
				data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
			}
			System.arraycopy(bytes, off, data, size, len);
			size += len;
			notifyAll();
		}

		private synchronized void fail() {
			failed = true;
			notifyAll();
		}

		/**
		 * Not synchronized; cancelled is volatile and fail() wakes waiters.
		 */
		void cancel() {
			cancelled = true;
			if (downloader != null) {
				downloader.cancel();
			}
			fail();
		}

		/** 等待总长度，失败时返回 -1 */
		synchronized long awaitTotal() {
			// Timed waits recheck state each second; an interrupt returns -1.
			while (total < 0 && !failed) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					return -1;
				}
			}
			// Returns total even after a failure, if the total was already known.
			return failed && !done && total < 0 ? -1 : total;
		}

		/** 读取 position 处的解密数据，必要时等待；无数据可读时返回 -1 */
		synchronized int read(long position, byte[] buffer, int max) {
			// Waits until data reaches position, the decode ends, or it fails; past the end it
			// then returns -1.
			while (position >= size && !done && !failed) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					return -1;
				}
			}
			if (position >= size) {
				return -1;
			}
			// The position fits in an int because data is a single array.
			int n = (int) Math.min(max, size - position);
			System.arraycopy(data, (int) position, buffer, 0, n);
			return n;
		}
	}
}
