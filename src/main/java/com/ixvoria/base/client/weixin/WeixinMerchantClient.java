/*
 * Declares a Feign client that posts a caller-built body to place or close an order and returns
 * the reply as unparsed text.
 */
package com.ixvoria.base.client.weixin;

import feign.Body;
import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "weixin", url = "https://api.mch.weixin.qq.com")
public interface WeixinMerchantClient {
    @RequestLine("POST /pay/unifiedorder")
    @Body("{para}")
    String unifiedOrder(@Param("para") String para);
    @RequestLine("POST /pay/closeorder")
    @Body("{para}")
    String closeOrder(@Param("para") String para);
}
