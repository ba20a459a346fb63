/*
 * Declares a Feign client for the region endpoints, whose host and port come from properties
 * (defaulting to the gateway host), with calls inherited from BaseClient typed to RegionBean.
 */
package com.ixvoria.base.client.region;

import com.ixvoria.base.bean.region.RegionBean;
import com.ixvoria.base.client.BaseClient;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "region", url = "http://${ixvoria.client.region-addr:gateway}:${ixvoria.client.region-port:5013}/api/region/regions")
public interface RegionClient extends BaseClient<RegionBean> {
}
