package com.ralbefen.common.net;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
	private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

	/**
	 * Reads the whole response body into one string. Once StringUtil.isUTF8 accepts a chunk, the
	 * body is decoded as UTF-8, else in the platform default charset. It is decoded once at the end,
	 * so a character split between two reads stays whole.
	 */
	public static String getUrlContent(String url) throws IOException {
		URL target = new URL(url);
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		BufferedInputStream in = new BufferedInputStream(target.openStream());
		byte[] buffer = new byte[8192];
		String charset = null;

		try {
			// read returns -1 only at end of stream. Only the cnt bytes read in this pass are checked.
			for (int cnt = -1; (cnt = in.read(buffer)) > -1;) {
				// The charset is decided at most once and is never reset.
				if (charset == null && StringUtil.isUTF8(Arrays.copyOf(buffer, cnt))) {
					charset = "UTF-8";
				}

				content.write(buffer, 0, cnt);
			}
		} finally {
			IOUtil.closeQuietly(in);
		}
		return charset != null ? content.toString(charset) : content.toString();
	}

	/**
	 * Each call opens and closes its own client. A response with no entity yields "" rather than
	 * null.
	 */
	public static String sendGetRequest(String url) throws IOException {
		try (
				CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(new HttpGet(url));) {
			HttpEntity entity = response.getEntity();

			return entity != null ? EntityUtils.toString(entity) : "";
		}
	}

	public static String sendPostRequest(String url, List<NameValuePair> nameValuePairs) throws IOException {
		HttpPost post = new HttpPost(url);
		// Form fields are sent URL-encoded as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		try (
				CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post);) {
			HttpEntity entity = response.getEntity();

			return entity != null ? EntityUtils.toString(entity) : "";
		}
	}

}
