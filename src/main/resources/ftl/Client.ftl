package ${client_package};

import ${bean_class_full_name};
import com.ixvoria.base.client.BaseClient;

import org.springframework.cloud.netflix.feign.FeignClient;

@FeignClient(name = "${service}", url = "http://${r"${"}ixvoria.client.${service}-addr}:${r"${"}ixvoria.client.${service}-port}/api/${service}/${entity_class_name_uncapitalize}")
public interface ${entity_class_name}Client extends BaseClient<${entity_class_name}Bean> {
}
