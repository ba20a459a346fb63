/*
 * Feign contract for arbitrary HTTP calls: the client has no base URL, so each method takes the
 * whole target address as url and returns the response body as a plain string.
 */
package com.ixvoria.base.client;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.Map;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "simple", url = "")
public interface SimpleClient {

	@RequestLine("GET {url}")
	String get(@Param("url") String url, @QueryMap Map<String, Object> params);

	@RequestLine("POST {url}")
	@Body("{para}")
	@Headers( "Content-Type: {contentType}")
	String post(@Param("url") String url, @Param("contentType") String contentType, @Param("para") String para);

	/**
	 * Unlike the three-argument post, sends the body without setting a Content-Type header.
	 */
	@RequestLine("POST {url}")
	@Body("{para}")
	String post(@Param("url") String url, @Param("para") String para);

	@RequestLine("PUT {url}")
	@Body("{para}")
	@Headers( "Content-Type: {contentType}")
	String put(@Param("url") String url, @Param("contentType") String contentType, @Param("para") String para);

	@RequestLine("PUT {url}")
	@Body("{para}")
	String put(@Param("url") String url, @Param("para") String para);

	/**
	 * This DELETE also carries a body.
	 */
	@RequestLine("DELETE {url}")
	@Body("{para}")
	String delete(@Param("url") String url, @Param("para") String para);

}
