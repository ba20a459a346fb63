/*
 * Generic base for REST controllers of one entity type T, whose service a subclass supplies
 * through getService. Its methods carry out the common flows: saving with a create or update limit
 * check, paged and single reads rendered in a chosen JSON view, and deletion of one or several
 * entities, with every result turned into a string by getObjStr or getErrStr. When saving or
 * deleting fails with an ErrorMessage, the current transaction is marked rollback-only so that
 * writes already made in it are discarded. The Fusion variants copy entities into a bean class B
 * by a JSON round trip and let an optional processor work on the beans before they are returned.
 */
package com.ixvoria.base.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixvoria.base.bean.BaseBean;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.PageBean;
import com.ixvoria.base.bean.PageEntity;
import com.ixvoria.base.entity.BaseEntity;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.JsonViews;
import com.ixvoria.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RestController;

@RestController
public abstract class BaseController<T extends BaseEntity> extends BaseAbstractController {

    /**
     * Called afresh at every step; subclasses return the service that handles T.
     */
    protected abstract BaseService<T> getService();

    /**
     * The limit check runs after the entity has been saved, so a failure there throws an
     * ErrorMessage whose save is undone only by the rollback-only marking in the catch; other
     * exception types are not caught here and reach handleError.
     */
    public String processAndSave(HttpServletResponse rsp, Map<String, Object> inParams, long id, Object... idSets) {
        try {
            Map<String, Object> params = ClientUtils.getPara(inParams);
            T entity = getService().processEntityAndSave(params, id, idSets);
            getService().assertNotLimited(entity, BaseService.LimitType.Update);
            return getObjStr(rsp, entity);
        } catch (ErrorMessage errorMessage) {
            errorMessage.printStackTrace();
            BaseService.markTransactionAsRollbackOnly();
            return getErrStr(rsp, errorMessage);
        }
    }

    public String getList(HttpServletResponse rsp, Map<String, Object> paras) {
        try {
            // getView removes "view" from paras before the same map is passed to the page query.
            Class view = getView(paras, JsonViews.List.class);
            return getObjStr(rsp, getService().findPageByProperties(paras, true), view);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whatever its cause, is reported as ERR_INVALID_PARA with status 400.
            return getErrStr(rsp, ErrorMessage.ERR_INVALID_PARA);
        }
    }

    public <B extends BaseBean> String getFusionList(HttpServletResponse rsp, Map<String, Object> paras, Class<B> clazz, FusionListProcessor<B, T> processor) {
        try {
            Class<?> view = getView(paras, JsonViews.List.class);
            PageEntity<T> entities = getService().findPageByProperties(paras, true);
            PageBean<B> beans = new PageBean<>();
            BeanUtils.copyProperties(entities, beans);
            // Data is set to a new list after copyProperties, so whatever was copied into it is
            // replaced and the page holds only B objects.
            beans.setData(new ArrayList<>());
            if (!entities.isDataEmpty()) {
                for (T entity : entities.getData()) {
                    // Each entity is serialized with the default view and read back as B, so B
                    // receives only the fields that JSON carries.
                    beans.getData().add(objMap.readerFor(clazz).readValue(StringUtils.objToJson(entity)));
                }
            }
            if (processor != null) {
                // The processor's return value is ignored, so it has to change beans in place.
                processor.process(beans, entities);
            }
            return getObjStr(rsp, beans, view);
        } catch (Exception e) {
            e.printStackTrace();
            return getErrStr(rsp, e);
        }
    }

    public <B extends BaseBean> String getFusionOne(HttpServletResponse rsp, Long id, Map<String, Object> paras, Class<B> clazz, FusionOneProcessor<B, T> processor) throws ErrorMessage {
        try {
            // Every exception, including a missing id raised by the service, is caught below and
            // reported through getErrStr, so the declared ErrorMessage never escapes.
            T entity = getService().findOne(id, true);
            if (entity == null) return getErrStr(rsp, 404, ErrorMessage.ERR_INVALID_ID);
            Class view = getView(paras, JsonViews.Detail.class);
            B bean = objMap.readerFor(clazz).readValue(StringUtils.objToJson(entity));
            if (processor != null) {
                processor.process(bean, entity);
            }
            return getObjStr(rsp, bean, view);
        } catch (Exception e) {
            return getErrStr(rsp, e);
        }
    }

    public String getOne(HttpServletResponse rsp, Long id, Map<String, Object> paras) {
        // There is no try block, so an exception raised here reaches handleError and is answered
        // with 400.
        T entity = getService().findOne(id, true);
        if (entity == null) return getErrStr(rsp, 404, ErrorMessage.ERR_INVALID_ID);
        Class view = getView(paras, JsonViews.Detail.class);
        return getObjStr(rsp, entity, view);
    }

    public String processAndSave(HttpServletResponse rsp, Map<String, Object> inParams, T entity, Object... idSets) {
        try {
            Map<String, Object> params = ClientUtils.getPara(inParams);
            boolean created = false;
            // A null entity means creation: the service builds one from params, the Create limit
            // applies and the reply status is 201; an existing entity gets the Update limit and
            // 200.
            if (entity == null) {
                entity = getService().getEntity(params);
                created = true;
            }
            entity = getService().processEntityAndSave(params, entity, idSets);
            getService().assertNotLimited(entity, created ? BaseService.LimitType.Create : BaseService.LimitType.Update);
            return getObjStr(rsp, created ? 201 : 200, entity);
        } catch (ErrorMessage errorMessage) {
            errorMessage.printStackTrace();
            BaseService.markTransactionAsRollbackOnly();
            return getErrStr(rsp, errorMessage);
        }
    }

    public String deleteOne(HttpServletResponse rsp, Long id, String... nullFields) {
        T entity = getService().findOne(id, true);
        // An entity that is already marked deleted is answered with 404, as if it did not exist.
        if (entity == null || entity.isDeleted()) return getErrStr(rsp, 404, ErrorMessage.ERR_INVALID_ID);
        if (!entity.isDeleteAble()) {
            return getErrStr(rsp, ErrorMessage.ERR_CANNOT_DELETE);
        }
        // Listed fields are set to null before deletion; a field that cannot be set stops the
        // request with ERR_INVALID_PARA naming it, and nothing is deleted.
        if (nullFields != null) {
            for (String field : nullFields) {
                try {
                    BeanUtils.setProperty(entity, field, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return getErrStr(rsp, ErrorMessage.ERR_INVALID_PARA, field);
                }
            }
        }
        try {
            getService().delete(entity, true);
        } catch (ErrorMessage errorMessage) {
            errorMessage.printStackTrace();
            BaseService.markTransactionAsRollbackOnly();
            return getErrStr(rsp, errorMessage);
        }
        // The reply is the entity as it stood after deletion.
        return getObjStr(rsp, entity);
    }

    /**
     * idsStr must be a JSON array of longs; duplicates collapse in the set, so "[3,5,5]" becomes
     * {3,5}, and if only 3 exists the reply is 404 listing the missing 5, before anything is
     * deleted.
     */
    public String deleteMultiple(HttpServletResponse rsp, String idsStr, String... nullFields) {
        Set<Long> uniIds = new HashSet<>();
        List<Long> ids;
        try {
            ids = objMap.readerFor(new TypeReference<List<Long>>() {
            }).readValue(idsStr);
        } catch (IOException e1) {
            e1.printStackTrace();
            return getErrStr(rsp, ErrorMessage.ERR_INVALID_PARA, "ids应为JSON Array格式");
        }
        uniIds.addAll(ids);
        // The set is sent as JSON text under the "idIn" key, which the service's property query
        // handles.
        List<T> entities = getService().findAllByProperties(ClientUtils.getPara("idIn", StringUtils.objToJson(uniIds)));
        List<Long> missingIds = new ArrayList<>();
        List<Long> existIds = BeanUtils.getEntityIds(entities);
        if (entities.size() != uniIds.size()) {
            for (Long uniId : uniIds) {
                if (!existIds.contains(uniId)) {
                    missingIds.add(uniId);
                }
            }
        }
        if (!missingIds.isEmpty()) return getErrStr(rsp, 404, ErrorMessage.ERR_INVALID_PARA, "未找到ID:" + missingIds.toString());
        // The no-argument ErrorMessage serves as the success marker: the loop replaces it at the
        // first failure and stops.
        ErrorMessage msg = new ErrorMessage();
        for (T entity : entities) {
            if (entity == null) {
                msg = new ErrorMessage(ErrorMessage.ERR_INVALID_ID);
                break;
            }
            if (!entity.isDeleteAble()) {
                msg = new ErrorMessage(ErrorMessage.ERR_CANNOT_DELETE);
                break;
            }
            if (nullFields != null) {
                // A break here leaves only the field loop; the isOk check after it is what stops
                // the entity loop.
                for (String field : nullFields) {
                    try {
                        BeanUtils.setProperty(entity, field, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, field);
                        break;
                    }
                }
            }
            if (!msg.isOk()) break;
            try {
                getService().delete(entity, true);
            } catch (ErrorMessage errorMessage) {
                errorMessage.printStackTrace();
                msg = errorMessage;
                break;
            }
        }
        // On success the reply lists the ids that were found; on failure, entities deleted earlier
        // in this loop are undone only through the rollback-only marking.
        if (msg.isOk()) {
            return getObjStr(rsp, existIds);
        } else {
            BaseService.markTransactionAsRollbackOnly();
            return getErrStr(rsp, msg);
        }
    }

    /**
     * The fusion methods ignore the value process returns; only changes made to the bean passed in
     * reach the reply.
     */
    public interface FusionOneProcessor<B extends BaseBean, E extends BaseEntity> {
        B process(B bean, E entity) throws ErrorMessage;
    }

    public interface FusionListProcessor<B extends BaseBean, E extends BaseEntity> {
        PageBean<B> process(PageBean<B> bean, PageEntity<E> entity) throws ErrorMessage;
    }

}
