/*
 * Serves Authority rows over REST at /authorities by mapping each HTTP method onto the generic
 * helpers of BaseController, which work through the AuthorityService that getService returns. Each
 * CRUD endpoint requires the ACC:AUT authority with the matching action letter, and the writing
 * endpoints run in a transaction.
 */
package com.ixvoria.example;

import com.ixvoria.base.controller.BaseController;
import com.ixvoria.base.entity.account.Authority;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.base.service.account.AuthorityService;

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

@RestController
@RequestMapping(value = "/authorities", produces = "application/json;charset=UTF-8")
public class AuthorityController extends BaseController<Authority> {

    @Autowired
    private AuthorityService service;

    @Override
    protected BaseService<Authority> getService() {
        return service;
    }

    @PreAuthorize("hasAuthority('ACC:AUT:R')")
    @RequestMapping(method = RequestMethod.GET)
    public String list(HttpServletResponse rsp, @RequestParam Map<String, Object> paras) {
        // Every query parameter goes into the filter map, so names must follow the property and
        // suffix rules that AuthorityCrudTest exercises; unknown names are refused with code 11.
        return getList(rsp, paras);
    }

    @PreAuthorize("hasAuthority('ACC:AUT:R')")
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public String one(HttpServletResponse rsp, @PathVariable Long id, @RequestParam Map<String, Object> paras) {
        return getOne(rsp, id, paras);
    }

    @PreAuthorize("hasAuthority('ACC:AUT:C')")
    @Transactional
    @RequestMapping(method = RequestMethod.POST)
    public String create(HttpServletResponse rsp, @RequestParam Map<String, Object> paras) {
        // A null id makes this a create, and the tests expect 201 with the new row as the body.
        return processAndSave(rsp, paras, null);
    }

    @PreAuthorize("hasAuthority('ACC:AUT:U')")
    @Transactional
    @RequestMapping(value = "/{id}", method = RequestMethod.PUT)
    public String modify(HttpServletResponse rsp, @PathVariable Long id, @RequestParam Map<String, Object> paras) {
        // The row with this id is loaded and the form fields are applied to it; an unknown id
        // gives 400 with code 16.
        return processAndSave(rsp, paras, id);
    }

    @PreAuthorize("hasAuthority('ACC:AUT:D')")
    @Transactional
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public String delete(HttpServletResponse rsp, @PathVariable Long id) {
        // The row is only marked deleted, so deleting it again returns 404.
        return deleteOne(rsp, id);
    }

    /**
     * The endpoint that AuthorityClient.register calls: stores the authorities of a JSON list.
     */
    @PreAuthorize("isAuthenticated()")
    @Transactional
    @RequestMapping(value = "/register", method = RequestMethod.POST)
    public String register(HttpServletResponse rsp, @RequestParam("authorities") String authorities) {
        // Needs a signed-in caller but no ACC:AUT authority; the service's result is written as
        // the JSON body.
        return getObjStr(rsp, service.register(authorities));
    }
}
