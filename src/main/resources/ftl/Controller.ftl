package ${controller_package};

import ${entity_class_full_name};
import ${service_class_full_name};
import com.ixvoria.base.controller.BaseController;
import com.ixvoria.base.service.BaseService;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ${entity_desc}
 */
@RestController
@RequestMapping(value = "/${entity_class_name_uncapitalize}", produces = "application/json;charset=UTF-8")
public class ${controller_class_name} extends BaseController<${entity_class_name}> {

    @Autowired
    private ${service_class_name} service;

    @Override
    protected BaseService<${entity_class_name}> getService() {
        return service;
    }

    @PreAuthorize("hasAuthority('${auth_service}:${auth_entity}:R')")
    @RequestMapping(method = RequestMethod.GET)
    public String list(HttpServletResponse rsp, @RequestParam Map<String, Object> paras) {
        return getList(rsp, paras);
    }

    @PreAuthorize("hasAuthority('${auth_service}:${auth_entity}:R')")
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public String one(HttpServletResponse rsp, @PathVariable Long id, @RequestParam Map<String, Object> paras) {
        return getOne(rsp, id, paras);
    }

    @PreAuthorize("hasAuthority('${auth_service}:${auth_entity}:C')")
    @Transactional
    @RequestMapping(method = RequestMethod.POST)
    public String create(HttpServletResponse rsp, @RequestParam Map<String, Object> paras) {
        return processAndSave(rsp, paras, null);
    }

    @PreAuthorize("hasAuthority('${auth_service}:${auth_entity}:U')")
    @Transactional
    @RequestMapping(value = "/{id}", method = RequestMethod.PUT)
    public String modify(HttpServletResponse rsp, @PathVariable Long id, @RequestParam Map<String, Object> paras) {
        return processAndSave(rsp, paras, id);
    }

    @PreAuthorize("hasAuthority('${auth_service}:${auth_entity}:D')")
    @Transactional
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public String delete(HttpServletResponse rsp, @PathVariable Long id) {
        return deleteOne(rsp, id);
    }
}
