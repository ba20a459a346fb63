package ${bean_package};

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

/**
 * ${entity_desc}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ${entity_class_name}Bean extends BaseBean {
}
