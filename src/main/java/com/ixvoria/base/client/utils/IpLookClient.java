/*
 * Declares a Feign client that looks up address details for an IP given in query parameters,
 * sending an application code in the Authorization header.
 */
package com.ixvoria.base.client.utils;

import com.ixvoria.base.bean.utils.IpLookResultBean;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.Map;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "account", url = "${ixvoria.client.ip-look-url:https://dm-81.data.aliyun.com/rest/160601/ip/getIpInfo.json}")
public interface IpLookClient {
    /**
     * The empty path sends the call to the configured URL itself, with the map's entries appended
     * as the query string.
     */
    @RequestLine("GET ")
    @Headers("Authorization: APPCODE {appCode}")
    IpLookResultBean getAddress(@Param("appCode") String appCode, @QueryMap Map<String, Object> params);
}
