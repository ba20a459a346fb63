/*
 * Declares a Feign client for the resource endpoints, whose host and port come from properties,
 * adding one form-encoded upload call beside what BaseClient supplies.
 */
package com.ixvoria.base.client.resource;

import com.ixvoria.base.bean.resource.ResourceBean;
import com.ixvoria.base.bean.resource.ResourceUrlBean;
import com.ixvoria.base.client.BaseClient;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "resource", url = "http://${ixvoria.client.resource-addr}:${ixvoria.client.resource-port}/api/resource/resources")
public interface ResourceClient extends BaseClient<ResourceBean> {
    /**
     * The caller supplies the whole form-encoded body as one string, which is expanded into the
     * body template. The reply is read as a ResourceUrlBean.
     */
    @RequestLine("POST /put-oss")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{para}")
    ResourceUrlBean putOss(@Param("para") String body);
}
