/*
 * Manages Authority rows through AuthorityRepository, which getRepository hands to BaseService.
 * findByAuthority looks one row up by its string, and register upserts a JSON list of authorities,
 * returning the saved rows in list order.
 */
package com.ixvoria.base.service.account;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.account.AuthorityBean;
import com.ixvoria.base.entity.account.Authority;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.repository.account.AuthorityRepository;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AuthorityService extends BaseService<Authority> {

    @Autowired
    private AuthorityRepository repository;

    @Override
    protected BaseRepository<Authority> getRepository() {
        return repository;
    }

    public Authority findByAuthority(String authority) {
        // Builds a single filter of authority equal to the given value and takes one match;
        // register treats a null result as no such authority.
        return findOneByProperties(ClientUtils.getPara("authority", authority));
    }

    /**
     * Stores the authorities of a JSON list of {authority, description}: a known authority gets
     * the new description, when one is given; an unknown one is created.
     */
    public List<Authority> register(String json) throws ErrorMessage {
        List<AuthorityBean> beans;
        try {
            // objMap comes from BaseService; JSON that is not a list of objects fails here, before
            // any row is touched.
            beans = objMap.readValue(json, new TypeReference<List<AuthorityBean>>() {
            });
        } catch (IOException e) {
            // A parse failure becomes ERR_PARSE_JSON with the parser's message, so nothing is
            // saved when the JSON is bad.
            throw new ErrorMessage(ErrorMessage.ERR_PARSE_JSON, e.getMessage());
        }
        List<Authority> saved = new ArrayList<>();
        for (AuthorityBean bean : beans) {
            // An entry without an authority string is skipped and not returned; for
            // [{authority:A},{description:x}] only A is saved.
            if (StringUtils.isEmpty(bean.getAuthority())) {
                continue;
            }
            Authority authority = findByAuthority(bean.getAuthority());
            if (authority == null) {
                authority = new Authority();
                authority.setAuthority(bean.getAuthority());
            }
            // An empty or missing description keeps the stored one, so registering ACC:ROL:C again
            // without a description does not clear it.
            if (!StringUtils.isEmpty(bean.getDescription())) {
                authority.setDescription(bean.getDescription());
            }
            // Each entry is saved as soon as it is handled, and the row that save returns is the
            // one collected.
            saved.add(save(authority));
        }
        return saved;
    }
}
