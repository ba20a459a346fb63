/*
 * Generic Feign contract for REST resources whose bean extends BaseBean; paths are relative to the
 * base URL of the extending @FeignClient, and each operation has a plain form and a WithAuth form
 * copying auth verbatim into the Authorization header.
 */
package com.ixvoria.base.client;

import com.ixvoria.base.bean.BaseBean;
import com.ixvoria.base.bean.PageBean;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.Map;

public interface BaseClient<T extends BaseBean> {

    @RequestLine("GET /{id}")
    T getOne(@Param("id") Long id);

    @RequestLine("GET /{id}")
    @Headers("Authorization: {auth}")
    T getOneWithAuth(@Param("auth") String auth, @Param("id") Long id);

    /**
     * An empty path targets the base URL itself; every map entry becomes a query parameter.
     */
    @RequestLine("GET ")
    PageBean<T> getPage(@QueryMap Map<String, Object> params);

    @RequestLine("GET ")
    @Headers("Authorization: {auth}")
    PageBean<T> getPageWithAuth(@Param("auth") String auth, @QueryMap Map<String, Object> params);

    /**
     * para is sent as the raw body, so callers supply it already form-urlencoded, e.g.
     * name=a&code=b.
     */
    @RequestLine("POST ")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{para}")
    T create(@Param("para") String para);

    @RequestLine("POST ")
    @Headers( {"Authorization: {auth}", "Content-Type: application/x-www-form-urlencoded"} )
    @Body("{para}")
    T createWithAuth(@Param("auth") String auth, @Param("para") String para);

    @RequestLine("PUT /{id}")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{para}")
    T modify(@Param("id") Long id, @Param("para") String para);

    @RequestLine("PUT /{id}")
    @Headers( {"Authorization: {auth}", "Content-Type: application/x-www-form-urlencoded"} )
    @Body("{para}")
    T modifyWithAuth(@Param("auth") String auth, @Param("id") Long id, @Param("para") String para);

    @RequestLine("DELETE /{id}")
    T delete(@Param("id") Long id);

    @RequestLine("DELETE /{id}")
    @Headers("Authorization: {auth}")
    T deleteWithAuth(@Param("auth") String auth, @Param("id") Long id);

}
