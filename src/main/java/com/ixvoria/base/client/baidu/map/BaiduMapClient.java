/*
 * Declares a Feign client that sends an address and an access key to the geocoder endpoint and
 * returns the raw JSON response text.
 */
package com.ixvoria.base.client.baidu.map;

import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "baidumap", url = "${ixvoria.client.baidu-map-url:http://api.map.baidu.com}")
public interface BaiduMapClient {
    @RequestLine("GET /geocoder/v2/?output=json&ak={key}&address={address}")
    String geoCode(@Param("key") String key, @Param("address") String addr);
}
