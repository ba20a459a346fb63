/*
 * Feign client for the account service's token endpoint; both methods post to /token with a fixed
 * Basic Authorization header and send params only as query parameters.
 */
package com.ixvoria.base.client.account;

import com.ixvoria.base.bean.account.Oauth2TokenBean;

import feign.Headers;
import feign.QueryMap;
import feign.RequestLine;

import java.util.Map;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name="account", url="http://${ixvoria.client.account-addr}:${ixvoria.client.account-port}/api/account/oauth")
public interface OauthClient {

	@RequestLine("POST /token")
	@Headers("Authorization: Basic YnJvd3Nlcjo=")
	Oauth2TokenBean getToken(@QueryMap Map<String, Object> params);

	/**
	 * Same request as getToken; only the params differ.
	 */
	@RequestLine("POST /token")
	@Headers("Authorization: Basic YnJvd3Nlcjo=")
	Oauth2TokenBean refreshToken(@QueryMap Map<String, Object> params);

}
