package com.velralio.client;

import android.net.Uri;

import ch.boye.httpclientandroidlib.entity.mime.content.InputStreamBody;

import com.velralio.model.LoginModel;
import com.velralio.model.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Connections to the service at Model.serverUrl, with the session. The server's own certificate
 * is trusted only when the user accepted it for that URL (Model.acceptCertFromUrl).
 */
public class NetworkUtilities {
	private static final String BOUNDARY = "----VelralioBoundary7MA4YWxkTrZu0gW";

	/** What a download reports to, and asks whether to go on. */
	public interface DownloadListener {
		boolean isCancelled();

		void onProgress(long percent);
	}

	/** Opens url, or the path on the server when it starts with "/", adding the session for the server. */
	public static HttpURLConnection openConnection(String url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		if (url.startsWith("/")) {
			url = Model.serverUrl + url;
		}
		boolean ownServer = Model.serverUrl != null && url.startsWith(Model.serverUrl);
		HttpURLConnection connection = (HttpURLConnection) new URL(withSession(url)).openConnection();
		if (ownServer && connection instanceof HttpsURLConnection && Model.serverUrl.equals(Model.acceptCertFromUrl)) {
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		}
		return connection;
	}

	/** The url with the session added when it points at the server. */
	public static String withSession(String url) {
		String session = LoginModel.getLoginModel().getSession();
		if (session != null && Model.serverUrl != null && url.startsWith(Model.serverUrl)) {
			url += (url.contains("?") ? "&" : "?") + "session=" + session;
		}
		return url;
	}

	public static JSONObject getJson(String path) throws Exception {
		HttpURLConnection connection = openConnection(path);
		try {
			return new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/** POSTs the name/value pairs as a form and returns the JSON answer. */
	public static JSONObject postForm(String path, String... namesAndValues) throws Exception {
		Uri.Builder form = new Uri.Builder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.appendQueryParameter(namesAndValues[i], namesAndValues[i + 1]);
		}
		HttpURLConnection connection = openConnection(path);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try {
			connection.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
			return new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/** POSTs the file as multipart form data into the folder and returns the answer stream. */
	public static InputStream uploadFile(String rcid, String folderId, String label, boolean unique, InputStreamBody body)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		HttpURLConnection connection = openConnection("/api/upload");
		connection.setDoOutput(true);
		connection.setChunkedStreamingMode(8192);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = connection.getOutputStream();
		StringBuilder head = new StringBuilder();
		String[] fields = { "rcid", rcid, "folderId", folderId, "label", label, "unique", Boolean.toString(unique) };
		for (int i = rcid == null ? 2 : 0; i < fields.length; i += 2) {
			head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
				.append(body.getFilename()).append("\"\r\nContent-Type: ").append(body.getMimeType()).append("\r\n\r\n");
		out.write(head.toString().getBytes("UTF-8"));
		body.writeTo(out);
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		return connection.getInputStream();
	}

	/**
	 * Downloads url into target, reporting the percentage done; a cancel or an error leaves no
	 * target and returns false.
	 */
	public static boolean download(String url, File target, DownloadListener listener) {
		File part = new File(target.getPath() + ".part");
		try {
			HttpURLConnection connection = openConnection(url);
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = FileUtils.openOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) != -1;) {
					if (listener.isCancelled()) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					if (length > 0) {
						listener.onProgress(done * 100 / length);
					}
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
			FileUtils.deleteQuietly(target);
			FileUtils.moveFile(part, target);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			FileUtils.deleteQuietly(part);
		}
	}
}
