/*
 * Declares a Feign client for a tracking service. Three POST calls create, update and delete a
 * named entity. One GET lists entities filtered by name, and one GET returns a page of processed
 * track points as raw text. Every call carries the access key and service id in the query string,
 * so callers pass both on each call.
 */
package com.ixvoria.base.client.baidu.map;

import com.ixvoria.base.bean.baidu.map.BaiduMapYingYanBaseResult;
import com.ixvoria.base.bean.baidu.map.BaiduMapYingYanEntityListResult;

import feign.Param;
import feign.RequestLine;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "baidumap", url = "http://yingyan.baidu.com/api/v3")
public interface BaiduMapYingYanClient {
    /**
     * The time bounds are long values expanded into the query, and page and size pick one page.
     * The fixed flags ask for processed output with denoising and map matching.
     */
    @RequestLine("GET /track/gettrack?ak={key}&service_id={serviceId}&entity_name={entityName}&start_time={startTime}&end_time={endTime}&is_processed=1&process_option=need_denoise=1,need_mapmatch=1&page_index={page}&page_size={size}")
    String getTracks(@Param("key") String key, @Param("serviceId") String serviceId, @Param("entityName") String entityName, @Param("startTime") long startTime, @Param("endTime") long endTime, @Param("page") int page, @Param("size") int size);

    @RequestLine("POST /entity/add?ak={key}&service_id={serviceId}&entity_name={entityName}")
    BaiduMapYingYanBaseResult createEntity(@Param("key") String key, @Param("serviceId") String serviceId, @Param("entityName") String entityName);

    @RequestLine("POST /entity/update?ak={key}&service_id={serviceId}&entity_name={entityName}")
    BaiduMapYingYanBaseResult modifyEntity(@Param("key") String key, @Param("serviceId") String serviceId, @Param("entityName") String entityName);

    @RequestLine("POST /entity/delete?ak={key}&service_id={serviceId}&entity_name={entityName}")
    BaiduMapYingYanBaseResult deleteEntity(@Param("key") String key, @Param("serviceId") String serviceId, @Param("entityName") String entityName);

    /**
     * The entity name follows the filter prefix, so a single name narrows the list to that one
     * entity.
     */
    @RequestLine("GET /entity/list?ak={key}&service_id={serviceId}&filter=entity_names:{entityName}")
    BaiduMapYingYanEntityListResult getEntities(@Param("key") String key, @Param("serviceId") String serviceId, @Param("entityName") String entityName);
}
