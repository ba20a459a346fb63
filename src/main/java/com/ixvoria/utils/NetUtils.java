/*
 * Static helpers for two jobs: reading addresses from sockets and Netty channels, and sending HTTP
 * requests with Apache HttpClient. The httpGet, httpPost and httpDelete overloads fill in defaults
 * and pass the work to doHttp. doHttp builds the body entity and the request, applies one timeout
 * to every stage, retries on I/O failure and returns the raw response bytes, which the string
 * variants then decode. addFileDownloadHeads and genContentDisposition set servlet response
 * headers for a file download. No state is kept between calls.
 */
package com.ixvoria.utils;

import com.ixvoria.base.bean.ErrorMessage;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class NetUtils {

	private static Logger logger = Logger.getLogger(NetUtils.class);

	public static final int TIMEOUT_DEFAULT = 5000;
	/**
	 * Counts extra attempts after the first, so the default makes two attempts in all.
	 */
	public static final int RETRY_DEFAULT = 1;
	public static final String CHARSET_DEFAULT = "UTF-8";

	public enum HttpType {
		GET, POST, PUT, DELETE, PATCH;
	}

	public static String getCtxRemoteAddress(ChannelHandlerContext ctx) {
		SocketAddress socketAddr = ctx.channel().remoteAddress();
		return getIpAddressAndPort(socketAddr);
	}

	public static String getIpAddressAndPort(SocketAddress socketAddr) {
		if (socketAddr instanceof InetSocketAddress) {
			InetSocketAddress inetSocketAddr = (InetSocketAddress) socketAddr;
			if (inetSocketAddr.getAddress() != null) {
				String addr = inetSocketAddr.getAddress().getHostAddress();
				addr += ":" + inetSocketAddr.getPort();
				return addr;
			}
		}

		return null;
	}

	public static String getIpAddress(SocketAddress socketAddr) {
		if (socketAddr instanceof InetSocketAddress) {
			InetSocketAddress inetSocketAddr = (InetSocketAddress) socketAddr;
			if (inetSocketAddr.getAddress() != null) {
				return inetSocketAddr.getAddress().getHostAddress();
			}
		}

		return null;
	}

	/**
	 * Unlike the address getters, an unresolved InetSocketAddress still yields its port; 0 marks
	 * any other SocketAddress.
	 */
	public static int getIpPort(SocketAddress socketAddr) {
		if (socketAddr instanceof InetSocketAddress) {
			InetSocketAddress inetSocketAddr = (InetSocketAddress) socketAddr;
			return inetSocketAddr.getPort();
		}
		return 0;
	}

	public static void addFileDownloadHeads(HttpServletResponse rsp, String fileName, String fileType)
			throws UnsupportedEncodingException {
		// fileType becomes the subtype, so "pdf" yields application/pdf.
		rsp.setContentType("application/" + fileType);
		// Lets browser scripts on another origin read these two headers, which carry the file name
		// and size.
		rsp.addHeader("Access-Control-Expose-Headers", "Content-Disposition, Content-Length");
		rsp.addHeader("Content-Disposition", genContentDisposition(fileName));
	}

	public static String genContentDisposition(String fileName) throws UnsupportedEncodingException {
		// The plain filename holds the name's UTF-8 bytes, one ISO-8859-1 char per byte, for
		// clients that read the header as Latin-1; filename* gives the percent-encoded form, e.g.
		// 报表.xlsx becomes %E6%8A%A5%E8%A1%A8.xlsx.
		String value = "attachment; filename=\"" + (new String(fileName.getBytes("UTF-8"), "ISO-8859-1")) + "\"";
		// URLEncoder encodes spaces as "+", which filename* takes literally, so they become "%20".
		value += "; filename*=utf-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		return value;
	}

	public static String httpGet(String url) throws ErrorMessage {
		return httpGet(url, null);
	}

	public static String httpGet(String url, String charset) throws ErrorMessage {
		return httpGet(url, charset, TIMEOUT_DEFAULT, RETRY_DEFAULT);
	}

	public static String httpGet(String url, String charset, int timeout, int retry) throws ErrorMessage {
		return httpGet(url, null, charset, timeout, retry);
	}

	public static String httpGet(String url, Map<String, Object> headers, String charset, int timeout, int retry)
			throws ErrorMessage {
		byte[] bytes = httpGetBytes(url, headers, timeout, retry);
		String data;
		// A null charset decodes with the platform default charset, which is what httpGet(url)
		// uses, while httpPost(url, headers, body) and httpDelete decode as UTF-8.
		if (charset != null) {
			try {
				data = new String(bytes, charset);
			} catch (UnsupportedEncodingException e) {
				throw new ErrorMessage(e);
			}
		} else {
			data = new String(bytes);
		}
		return data;
	}

	public static byte[] httpGetBytes(String url) throws ErrorMessage {
		return httpGetBytes(url, null, TIMEOUT_DEFAULT, RETRY_DEFAULT);
	}

	public static byte[] httpGetBytes(String url, Map<String, Object> headers, int timeout, int retry)
			throws ErrorMessage {
		return doHttp(HttpType.GET, url, headers, null, timeout, retry);
	}

	public static String httpPost(String url, Map<String, Object> headers, Object body) throws ErrorMessage {
		return httpPost(url, CHARSET_DEFAULT, headers, body, TIMEOUT_DEFAULT, RETRY_DEFAULT);
	}

	public static String httpPost(String url, String charset, Map<String, Object> headers, Object body, int timeout,
			int retry) throws ErrorMessage {
		byte[] bytes = httpPostBytes(url, headers, body, timeout, retry);
		String data;
		if (charset != null) {
			try {
				data = new String(bytes, charset);
			} catch (UnsupportedEncodingException e) {
				throw new ErrorMessage(e);
			}
		} else {
			data = new String(bytes);
		}
		return data;
	}

	public static byte[] httpPostBytes(String url, Map<String, Object> headers, Object body, int timeout, int retry)
			throws ErrorMessage {
		return doHttp(HttpType.POST, url, headers, body, timeout, retry);
	}

	public static String httpDelete(String url, Map<String, Object> headers) throws ErrorMessage {
		try {
			return new String(httpDeleteBytes(url, headers, TIMEOUT_DEFAULT, RETRY_DEFAULT), CHARSET_DEFAULT);
		} catch (UnsupportedEncodingException e) {
			throw new ErrorMessage(e);
		}
	}

	public static byte[] httpDeleteBytes(String url, Map<String, Object> headers, int timeout, int retry)
			throws ErrorMessage {
		return doHttp(HttpType.DELETE, url, headers, null, timeout, retry);
	}

	public static byte[] doHttp(HttpType type, String url, Map<String, Object> headers, Object body, int timeout,
			int retry) throws ErrorMessage {
		HttpEntity entity = null;
		// Only POST, PUT and PATCH may carry a body, and this check runs before any client is
		// created.
		if (body != null) {
			if (type != HttpType.POST && type != HttpType.PUT && type != HttpType.PATCH) {
				throw new ErrorMessage(ErrorMessage.ERR_NOT_SUPPORTED,
						"cannot add body for none POST/PUT/PATCH request");
			}
			// String, byte[], File and InputStream bodies are sent as given; any other object goes
			// through StringUtils.objToJson and is sent as a UTF-8 string.
			if (body instanceof String) {
				entity = new StringEntity((String) body, CHARSET_DEFAULT);
			} else if (body instanceof byte[]) {
				entity = new ByteArrayEntity((byte[]) body);
			} else if (body instanceof File) {
				entity = new FileEntity((File) body);
			} else if (body instanceof InputStream) {
				entity = new InputStreamEntity((InputStream) body);
			} else {
				entity = new StringEntity(StringUtils.objToJson(body), CHARSET_DEFAULT);
			}
		}
		HttpRequestBase httpRequest = null;
		switch (type) {
		case GET:
			httpRequest = new HttpGet(url);
			break;
		case POST:
			httpRequest = new HttpPost(url);
			break;
		case PUT:
			httpRequest = new HttpPut(url);
			break;
		case DELETE:
			httpRequest = new HttpDelete(url);
			break;
		case PATCH:
			httpRequest = new HttpPatch(url);
			break;
		default:
			throw new ErrorMessage(ErrorMessage.ERR_NOT_SUPPORTED, "not supported type:" + type.toString());
		}
		// A new client is created per call and is closed on success and after the last failure.
		CloseableHttpClient client = HttpClients.createDefault();
		// The one timeout value, in milliseconds, bounds the connect, the wait for a pooled
		// connection and each socket read.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout).build();
		httpRequest.setConfig(config);
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				// Values are sent via toString, so every header value must be non-null.
				httpRequest.addHeader(entry.getKey(), entry.getValue().toString());
			}
		}
		// The cast holds because a non-null entity is built only for POST, PUT and PATCH, whose
		// request classes all enclose an entity.
		if (entity != null) {
			((HttpEntityEnclosingRequestBase) httpRequest).setEntity(entity);
		}
		// A negative retry still gives one attempt; retry 1 runs 0 and 1. Only IOException leads
		// to another attempt, which reuses the same request object.
		int realRetry = Math.max(0, retry);
		for (int run = 0; run <= realRetry; run++) {
			// 第一次是直接调用，后面是重试
			if (run != 0) {
				logger.info(String.format("retry %d/%d, url:%s", run, realRetry, url));
			}

			// try-with-resources closes the response after its body has been read into memory.
			try (CloseableHttpResponse response = client.execute(httpRequest)) {
				byte[] data = EntityUtils.toByteArray(response.getEntity());
				client.close();
				return data;
			} catch (IOException e) {
				// Earlier failures fall through silently to the next run; only the last one closes
				// the client and is rethrown wrapped in ErrorMessage.
				if (run >= realRetry) {
					HttpClientUtils.closeQuietly(client);
					throw new ErrorMessage(e);
				}
			}
		}

		return null;
	}

}
