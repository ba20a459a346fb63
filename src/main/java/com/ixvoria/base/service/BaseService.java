/*
 * Generic JPA service base that a subclass binds to one entity type through getRepository and the
 * class's type argument, providing save, find, delete, count and paging on top of that repository.
 * Queries arrive as flat parameter maps whose keys carry operator suffixes (Like, In,
 * GreaterEqual, IC and others) and _OR_/_AND_ joins; getSpecByProperties turns them into a
 * Criteria predicate using reflective field lookup and string-to-type conversion, and hides rows
 * flagged deleted unless a deleted key is given. Writes pass through overridable hooks and, when
 * requested, an access check that server-scoped OAuth2 tokens and the admin role skip. Parameter
 * maps are applied to entities in a fixed order: checkAndSetIds resolves foreign ids and removes
 * them from the map, processEntity validates and copies the remaining keys against MetaData rules,
 * and save persists the result. Static helpers read typed parameters and the caller's token, user,
 * roles and address.
 */
package com.ixvoria.base.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ixvoria.base.annotation.MetaData;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.PageEntity;
import com.ixvoria.base.bean.account.BaseAccountBean;
import com.ixvoria.base.bean.account.RoleBean;
import com.ixvoria.base.bean.account.TokenPayloadBean;
import com.ixvoria.base.client.account.UserClient;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.BaseEntity;
import com.ixvoria.base.entity.SuperiorEntity;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.ValidateUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.ElementCollection;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OptimisticLockException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * T is the managed entity type; getEntityClass reads it back from the concrete subclass's generic
 * declaration, so a subclass must bind T to a real class rather than leave it open.
 */
public abstract class BaseService<T extends BaseEntity> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * One mapper shared by all instances and all subclasses; it parses every JSON array parameter
     * (id lists, _OR_/_AND_ values, In lists, element collections).
     */
    protected static ObjectMapper objMap = BeanUtils.objMap;

    /**
     * Used only by getCurrentPerson to load the caller's account by the user id taken from the
     * token.
     */
    @Autowired
    protected UserClient userClient;

    /**
     * Hook for subclasses: put extra filter entries into paras, using the same key syntax as
     * getSpecByProperties, to restrict what a caller may list. The base version adds nothing.
     */
    protected void addListLimitation(Map<String, Object> paras) {
    }

    /**
     * Merges subclass limitations into the caller's query map. A limitation whose key is already
     * present does not overwrite the caller's value; both go into a composite AND key, while the
     * caller's original key also stays. Example: paras has creatorId=5 and the limitation adds
     * creatorId=7, so the map gains creatorId_AND_creatorId = ["5","7"] and both conditions are
     * ANDed into the query.
     */
    private void mergeListLimitation(Map<String, Object> paras) {
        Map<String, Object> addParas = new HashMap<>();
        addListLimitation(addParas);
        for (Map.Entry<String, Object> set : addParas.entrySet()) {
            if (paras.containsKey(set.getKey())) {
                // The values are stringified before being put into the JSON array because
                // getSpecByProperties reads each array element back as text.
                paras.put(String.format("%s_AND_%s", set.getKey(), set.getKey()), StringUtils.objToJson(Arrays.asList(paras.get(set.getKey()).toString(), set.getValue().toString())));
            } else {
                paras.put(set.getKey(), set.getValue());
            }
        }
    }

    /**
     * The operation passed to isNotLimited, chosen by save (Create or Update from isNew), findOne
     * (Retrieve) and delete (Delete).
     */
    public enum LimitType {
        Create, Retrieve, Update, Delete
    }

    /**
     * Per-entity access rule that subclasses override. Here the switch has no cases, so it always
     * returns true and nothing is limited until a subclass changes it.
     */
    protected boolean isNotLimited(T entity, LimitType type) {
        boolean notLimited = true;
        switch (type) {
        }
        return notLimited;
    }

    /**
     * False when the entity has no creator; the current person id is 0 when there is no token, so
     * a missing token only matches a creator id of 0.
     */
    public boolean isCreatorTheCurrentPerson(T entity) {
        return entity.getCreatorId() != null && entity.getCreatorId().equals(getCurrentPersonId());
    }

    /**
     * Each concrete service supplies the repository for T; every persistence call in this class
     * goes through it.
     */
    protected abstract BaseRepository<T> getRepository();

    /**
     * Lazily resolved cache of T's class, filled on first use by getEntityClass.
     */
    private Class<T> entityClass;

    /**
     * Resolves T once from the subclass's generic superclass through BeanUtils and caches it.
     * getSpecByProperties, getPropertyValue, isPropertyCollection and getEntity all depend on
     * this.
     */
    @SuppressWarnings("unchecked")
    public Class<T> getEntityClass() {
        if (entityClass == null) {
            entityClass = (Class<T>) BeanUtils.getTypedClass(this.getClass());
        }
        return entityClass;
    }

    /**
     * Runs in save just before the repository save of a new entity (one whose isNew is true).
     */
    protected void preInsert(T entity) {
    }

    /**
     * Runs in save just before the repository save of an existing entity.
     */
    protected void preUpdate(T entity) {
    }

    /**
     * Runs after every successful single-entity save, for inserts and updates alike, and only when
     * no superior loop was found.
     */
    protected void postUpdate(T entity) {
    }

    /**
     * Last hook applied to an entity before a find or save method returns it. The collection
     * overloads below call it once per element; it may change the entity or return another
     * instance, but the collection overloads ignore what it returns.
     */
    protected T preReturn(T entity) {
        return entity;
    }

    /**
     * Casting to Iterable picks the element-wise overload instead of recursing into this one; the
     * same list instance is returned.
     */
    protected List<T> preReturn(List<T> list) {
        preReturn((Iterable<T>) list);
        return list;
    }

    protected Set<T> preReturn(Set<T> set) {
        preReturn((Iterable<T>) set);
        return set;
    }

    /**
     * A null iterable is passed through unchanged.
     */
    protected Iterable<T> preReturn(Iterable<T> it) {
        if (it != null) {
            for (T entity : it) {
                preReturn(entity);
            }
        }
        return it;
    }

    /**
     * Runs the hook over the page's content list and returns the same page object.
     */
    private Page<T> preReturn(Page<T> page) {
        preReturn(page.getContent());
        return page;
    }

    /**
     * Saves without the access check.
     */
    public T save(T entity) throws ErrorMessage {
        return save(entity, false);
    }

    /**
     * Single-entity save pipeline: optional access check, then preInsert or preUpdate, repository
     * save, loop check for superior hierarchies, postUpdate, and finally preReturn. isNew is read
     * before the save, since saving normally makes a new entity non-new.
     */
    public T save(T entity, boolean checkLimit) throws ErrorMessage {
        if (isLimited(checkLimit, entity, entity.isNew() ? LimitType.Create : LimitType.Update))
            throw new ErrorMessage(ErrorMessage.ERR_NO_AUTHORITY);
        if (entity.isNew())
            preInsert(entity);
        else
            preUpdate(entity);
        // Both the JPA and the Spring flavour of optimistic-lock failure become ERR_DIRTY_DATA,
        // which the listener overload below watches for to retry.
        try {
            entity = getRepository().save(entity);
        } catch (OptimisticLockException | OptimisticLockingFailureException e) {
            throw new ErrorMessage(ErrorMessage.ERR_DIRTY_DATA);
        }
        // The loop check runs after the repository save, so a loop is detected on the saved graph
        // and reported by throwing ERR_LOOP_SUPERIOR; whether the write is undone depends on the
        // caller's transaction.
        if (entity instanceof SuperiorEntity && isLoopedSuperior((SuperiorEntity) entity)) {
            throw new ErrorMessage(ErrorMessage.ERR_LOOP_SUPERIOR);
        } else {
            postUpdate(entity);
        }
        return preReturn(entity);
    }

    /**
     * Retry loop for concurrent edits. The listener is asked for a fresh entity on each attempt
     * (usually re-read and re-modified) and saved without the access check. Only ERR_DIRTY_DATA
     * triggers another try; other errors propagate at once. A null entity from the listener ends
     * the loop and returns null.
     */
    public T save(PreSaveListener<T> listener) throws ErrorMessage {
        if (listener != null) {
            T entity = null;
            int tryCount = 0;
            // Each dirty failure uses one of Constants.MAX_SAVE_RETRY attempts; once they are all
            // used, ERR_DIRTY_DATA is thrown.
            while (tryCount < Constants.MAX_SAVE_RETRY) {
                entity = listener.getEntity();
                if (entity == null)
                    return null;
                else {
                    try {
                        return save(entity);
                    } catch (ErrorMessage e) {
                        if (e.getStatusCode() == ErrorMessage.ERR_DIRTY_DATA) {
                            tryCount++;
                            logger.info("retry save for dirty data");
                            continue;
                        } else {
                            throw e;
                        }
                    }
                }
            }
            throw new ErrorMessage(ErrorMessage.ERR_DIRTY_DATA);
        } else {
            // A null listener is rejected as a missing parameter, not treated as nothing to save.
            throw new ErrorMessage(ErrorMessage.ERR_NULL_PARA);
        }
    }

    /**
     * Bulk save straight through the repository: no access check, no preInsert, preUpdate or
     * postUpdate, no loop check and no conversion of lock failures; only preReturn runs on the
     * saved entities, which are copied into a new list.
     */
    public List<T> save(Iterable<T> entities) throws ErrorMessage {
        List<T> saved = new ArrayList<>();
        for (T savedEntity : preReturn(getRepository().save(entities))) {
            saved.add(savedEntity);
        }
        return saved;
    }

    /**
     * Loads by id and, if checkLimit is set and the caller is limited for Retrieve, returns null
     * rather than throwing. A null id fails the Assert with IllegalArgumentException. A missing
     * row reaches isNotLimited as null, so overriding rules must cope with a null entity.
     */
    @Transactional(readOnly = true)
    public T findOne(Long id, boolean checkLimit) {
        Assert.notNull(id);
        T entity = getRepository().findOne(id);
        if (isLimited(checkLimit, entity, LimitType.Retrieve))
            return null;
        return preReturn(entity);
    }

    /**
     * Throwing form of the access check; it always checks, unlike the methods that take
     * checkLimit. ErrorMessage is unchecked, so no throws clause is needed.
     */
    public void assertNotLimited(T entity, LimitType type) {
        if (isLimited(true, entity, type))
            throw new ErrorMessage(ErrorMessage.ERR_NO_AUTHORITY);
    }

    /**
     * Throws ERR_INVALID_PARA with message followed by a fixed suffix when str is empty as judged
     * by StringUtils.isEmpty.
     */
    public void assertNotEmpty(String message, String str) {
        if (StringUtils.isEmpty(str)) {
            throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, message + "不能为空");
        }
    }

    /**
     * True only if checking was requested, the token is not server-scoped, the caller lacks the
     * admin role and the subclass rule rejects the entity. The order lets the cheap token checks
     * short-circuit before isNotLimited runs.
     */
    private boolean isLimited(boolean checkLimit, T entity, LimitType type) {
        return checkLimit && !isServerToken() && !isCurrentPersonHasAdminRole() && !isNotLimited(entity, type);
    }

    /**
     * Same gate as isLimited without the per-entity rule; decides whether list queries get
     * addListLimitation's extra filters.
     */
    private boolean needAddLimitation(boolean addLimit) {
        return addLimit && !isServerToken() && !isCurrentPersonHasAdminRole();
    }

    /**
     * Loads by id without the access check.
     */
    @Transactional(readOnly = true)
    public T findOne(Long id) {
        return findOne(id, false);
    }

    /**
     * Varargs form; a null or empty array fails the Assert. Unlike the Iterable overload, this one
     * runs preReturn on the results.
     */
    @Transactional(readOnly = true)
    public Iterable<T> findAll(Long... ids) {
        Assert.isTrue(ids != null && ids.length > 0, "必须提供有效查询主键集合");

        List<Long> idList = new ArrayList<>();
        Collections.addAll(idList, ids);
        return preReturn(findAll(idList));
    }

    /**
     * Copies the repository's results into a new list without running preReturn; ids with no row
     * are simply absent, so the result may be shorter than the input.
     */
    @Transactional(readOnly = true)
    public List<T> findAll(Iterable<Long> ids) {
        List<T> entities = new ArrayList<>();
        Iterable<T> its = getRepository().findAll(ids);
        for (T t : its) {
            entities.add(t);
        }
        return entities;
    }

    /**
     * Accepts a JSON array of numbers such as [3,5,8]; malformed JSON propagates as a Jackson
     * exception.
     */
    @Transactional(readOnly = true)
    public List<T> findAllByJsonArrayIds(String jsonArray) throws Exception {
        List<Long> ids = objMap.readValue(jsonArray, new TypeReference<List<Long>>() {
        });
        return findAll(ids);
    }

    public void delete(T entity) throws ErrorMessage {
        delete(entity, false);
    }

    /**
     * Checks access and isDeleteAble first. Entities with isMarkDelete are soft-deleted: the
     * deleted flag is set and the entity goes through the full save pipeline, hooks included.
     * Others are physically removed. Deleting an already soft-deleted entity does nothing.
     */
    public void delete(T entity, boolean checkLimit) throws ErrorMessage {
        if (isLimited(checkLimit, entity, LimitType.Delete))
            throw new ErrorMessage(ErrorMessage.ERR_NO_AUTHORITY);
        if (!entity.isDeleteAble())
            throw new ErrorMessage(ErrorMessage.ERR_CANNOT_DELETE);
        if (entity.isMarkDelete()) {
            if (!entity.isDeleted()) {
                entity.setDeleted(true);
                save(entity);
            }
        } else {
            getRepository().delete(entity);
        }
    }

    public void delete(Iterable<T> entities) throws ErrorMessage {
        delete(entities, false);
    }

    /**
     * Deletes one entity at a time, so an error on one entity stops the loop and leaves earlier
     * ones already deleted; null is ignored.
     */
    public void delete(Iterable<T> entities, boolean checkLimit) throws ErrorMessage {
        if (entities != null) {
            for (T entity : entities) {
                delete(entity, checkLimit);
            }
        }
    }

    /**
     * Returns every row, soft-deleted ones included, since this goes straight to the repository
     * rather than through getSpecByProperties.
     */
    public Iterable<T> findAll() {
        return preReturn(getRepository().findAll());
    }

    /**
     * Removes all rows through the repository, skipping the access check, isDeleteAble and soft
     * deletion.
     */
    public void deleteAll() throws ErrorMessage {
        getRepository().deleteAll();
    }

    /**
     * Equality query on one key through the map-based search; the key may use any suffix syntax
     * getSpecByProperties accepts. Errors are printed and give an empty list.
     */
    public List<T> findByProperty(String property, Object value) {
        try {
            return findAllByProperties(ClientUtils.getPara(property, value));
        } catch (ErrorMessage e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * With no ids, lists every row; otherwise only the given ids, which the varargs findAll runs
     * through preReturn.
     */
    public List<T> findAllList(Long... ids) {
        List<T> entities = new ArrayList<>();
        Iterable<T> its = null;
        if (ids != null && ids.length > 0) {
            its = findAll(ids);
        } else {
            its = findAll();
        }
        for (T t : its) {
            entities.add(t);
        }
        return entities;
    }

    public PageEntity<T> findPageByProperties(Map<String, Object> propertyValues) throws ErrorMessage {
        return findPageByProperties(propertyValues, false);
    }

    /**
     * Builds a sorted, paged query from the map. Page, size, sort and order are pulled out by
     * BeanUtils.fillPageInfo; every entry of propertyValues, limitations included, is then passed
     * to getSpecByProperties. When limitation applies, the caller's map is changed in place by
     * mergeListLimitation.
     */
    public PageEntity<T> findPageByProperties(Map<String, Object> propertyValues, boolean addLimit) throws ErrorMessage {
        if (needAddLimitation(addLimit)) {
            mergeListLimitation(propertyValues);
        }
        PageEntity<T> pageEntity = getEmptyPageEntity(propertyValues);
        String sortStr = pageEntity.getSort();
        String orderStr = pageEntity.getOrder();

        // If splitting throws, for example because the value is null, the raw value is used as a
        // single entry.
        String[] sorts = null;
        try {
            sorts = sortStr.split(",");
        } catch (Exception e) {
            sorts = new String[]{sortStr};
        }
        String[] orderStrs = null;
        try {
            orderStrs = orderStr.split(",");
        } catch (Exception e) {
            orderStrs = new String[]{orderStr};
        }

        // Pairs each sort field with a direction; when fewer directions than fields are given, the
        // last one is reused. Example: sort "name,id" with order "desc" gives name DESC, id DESC.
        // Sort.Direction.fromString rejects anything other than asc or desc, in any case.
        List<Sort.Order> orders = new ArrayList<>();
        for (int i = 0; i < sorts.length; i++) {
            String orderS;
            if (i >= orderStrs.length) {
                orderS = orderStrs[orderStrs.length - 1];
            } else {
                orderS = orderStrs[i];
            }
            Sort.Order order = new Sort.Order(Sort.Direction.fromString(orderS), sorts[i]);
            orders.add(order);
        }
        Sort sort = new Sort(orders);

        // pageEntity's start is passed as PageRequest's page index, not as a row offset.
        Pageable pageable = new PageRequest(pageEntity.getStart(), pageEntity.getSize(), sort);

        Specification<T> spec = getSpecByProperties(propertyValues);
        return PageEntity.fromPage(preReturn(getRepository().findAll(spec, pageable)));
    }

    /**
     * Returns a PageEntity holding only the paging and sort settings read from the map; it carries
     * no data.
     */
    public PageEntity<T> getEmptyPageEntity(Map<String, Object> propertyValues) {
        PageEntity<T> pageEntity = new PageEntity<>();
        BeanUtils.fillPageInfo(propertyValues, pageEntity);
        return pageEntity;
    }

    /**
     * Converts a query string to the Java type of the entity property it addresses, including
     * suffixed or dotted names that getPropertyClass resolves to the referenced field's type.
     */
    private Object getPropertyValue(String property, String value, boolean ignoreCase) throws Exception {
        return convertValue(getPropertyClass(getEntityClass(), property), value, ignoreCase);
    }

    /**
     * JSON counterpart of convertValue used for In and NotIn list elements. Unlike convertValue it
     * has no Date branch; every type not listed, dates and entity references included, is read as
     * a long.
     */
    private Object getPropertyValue(Class<?> fieldClass, JsonNode value, boolean ignoreCase) throws Exception {
        if (fieldClass == Integer.class || fieldClass == int.class) {
            return value.asInt();
        } else if (fieldClass == String.class) {
            String text = value.asText();
            if (ignoreCase)
                text = text.toLowerCase();
            return text;
        } else if (fieldClass == Boolean.class || fieldClass == boolean.class) {
            return value.asBoolean();
        } else if (fieldClass == Double.class || fieldClass == Float.class || fieldClass == double.class || fieldClass == float.class) {
            return value.asDouble();
        } else if (fieldClass == Long.class || fieldClass == long.class) {
            return value.asLong();
        } else {
            return value.asLong();
        }
    }

    /**
     * For a collection field the declared element type is used, so a List<Long> field converts
     * each element as Long. This assumes the field declares a concrete type argument.
     */
    private Object getPropertyValue(Field field, JsonNode value, boolean ignoreCase) throws Exception {
        Class<?> fieldClass = field.getType();
        if (Collection.class.isAssignableFrom(fieldClass)) {
            Type type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            fieldClass = (Class<?>) type;
        }
        return getPropertyValue(fieldClass, value, ignoreCase);
    }

    private Object getPropertyValue(Field field, String value, boolean ignoreCase) throws Exception {
        Class<?> fieldClass = field.getType();
        return convertValue(fieldClass, value, ignoreCase);
    }

    /**
     * Maps a query string to the column's Java type so the Criteria comparison is type-correct.
     * Strings are lowered when ignoreCase is set; dates are parsed as ISO strings; any other
     * class, enums and entity references included, is parsed as a long. Parse failures throw, and
     * the callers then fall back to getNullPredicate.
     */
    private Object convertValue(Class<?> fieldClass, String value, boolean ignoreCase) throws Exception {
        if (fieldClass == Integer.class || fieldClass == int.class) {
            return Integer.parseInt(value);
        } else if (fieldClass == String.class) {
            if (ignoreCase)
                value = value.toLowerCase();
            return value;
        } else if (fieldClass == Boolean.class || fieldClass == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (fieldClass == Double.class || fieldClass == Float.class || fieldClass == double.class || fieldClass == float.class) {
            return Double.parseDouble(value);
        } else if (fieldClass == Long.class || fieldClass == long.class) {
            return Long.parseLong(value);
        } else if (fieldClass == Date.class) {
            return StringUtils.getDateFromIsoString(value);
        } else {
            return Long.parseLong(value);
        }
    }

    private boolean isPropertyCollection(String property) {
        Field field = getField(getEntityClass(), property);
        if (field == null)
            return false;
        Method getter = getGetterMethod(getEntityClass(), field.getName());
        if (field.getAnnotation(ElementCollection.class) == null &&
                field.getAnnotation(OneToMany.class) == null &&
                field.getAnnotation(ManyToMany.class) == null &&
                (getter == null ||
                        (getter.getAnnotation(ElementCollection.class) == null &&
                                getter.getAnnotation(OneToMany.class) == null &&
                                getter.getAnnotation(ManyToMany.class) == null))) {
            return false;
        }
        return true;
    }

    /**
     * Looks for a no-argument getX, then isX, climbing superclasses for each prefix. Only declared
     * methods are searched, so a public getter inherited from an interface is not found.
     */
    private Method getGetterMethod(Class<?> clazz, String property) {
        String[] prefixes = new String[]{"get", "is"};
        for (String prefix : prefixes) {
            Class<?> checkClazz = clazz;
            String methodName = prefix + StringUtils.capitalize(property);
            while (checkClazz != null) {
                try {
                    return checkClazz.getDeclaredMethod(methodName);
                } catch (Exception e) {
                    checkClazz = checkClazz.getSuperclass();
                }
            }
        }
        return null;
    }

    private <M> Path<M> getPropertyPath(Root<T> root, String property) {
        return getPropertyPath(root, property, JoinType.LEFT);
    }

    /**
     * Resolves a query key to a Criteria path. The key is first mapped to a real field name by
     * getRealProperty; collection fields are joined with joinType, others are read from the root.
     * When the key is longer than the field name, the rest is followed as a reference. Example:
     * ownerId resolves to field owner, the rest is Id, uncapitalized to id, giving the path
     * owner.id.
     */
    private <M> Path<M> getPropertyPath(Root<T> root, String property, JoinType joinType) {
        String realProperty = getRealProperty(getEntityClass(), property);
        Path<M> path = null;
        // Only the collection branch checks for an unknown property; a non-collection unknown
        // property reaches root.get with a null name.
        if (isPropertyCollection(property)) {
            if (StringUtils.isEmpty(realProperty)) {
                return null;
            }
            path = root.join(realProperty, joinType);
        } else {
            path = root.get(realProperty);
        }

        // Reference steps after the field name, such as id from ownerId or name from owner.name;
        // an exact field name needs none.
        if (!realProperty.equals(property)) {
            String refProperty = getRefProperty(property, realProperty);
            try {
                path = path.get(refProperty);
            } catch (IllegalArgumentException e) {
                // Fallbacks when the direct lookup throws IllegalArgumentException. A collection
                // addressed as tagsIds becomes tags with rest ids, which is read as tags.id. A
                // rest ending in Id, such as ownerId on a further reference, becomes owner.id.
                // Otherwise a dotted rest like city.name is walked one segment at a time.
                if (refProperty.equals("ids")) {
                    path = path.get("id");
                } else if (refProperty.endsWith("Id")) {
                    path = path.get(refProperty.substring(0, refProperty.length() - 2)).get("id");
                } else {
                    String[] splites = refProperty.split("\\.");
                    for (String splite : splites) {
                        path = path.get(splite);
                    }
                }
            }
        }
        if (path == null) {
            logger.error("could not find path for property:" + property);
        }
        return path;
    }

    /**
     * Fallback predicate returned whenever a query parameter cannot be parsed or converted: it
     * compares the id path with 0 and replaces the whole predicate built so far.
     */
    private Predicate getNullPredicate(CriteriaBuilder builder, Root<T> root) {
        return builder.equal(getPropertyPath(root, "id"), 0);
    }

    /**
     * Turns a parameter map into a Specification. Each map entry becomes one predicate and all
     * entries are ANDed. A key may join several properties with _OR_ or _AND_, taking a JSON array
     * value with one element per property. Each property name may end with an operator suffix,
     * optionally followed by IC for case-insensitive matching; without a suffix it means equality.
     * The map is read each time the spec runs, so later changes to it change the query.
     */
    public Specification<T> getSpecByProperties(Map<String, Object> inPropertyValues) {
        Specification<T> spec = new Specification<T>() {
            @SuppressWarnings({"hiding", "unchecked", "rawtypes"})
            @Override
            public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder builder) {

                Predicate finalPredicate = null;
                // Unless the caller mentions deleted, soft-deleted rows are excluded by default;
                // this needs every entity type to have a deleted property.
                if (!inPropertyValues.containsKey("deleted")) {
                    Path<Object> expression = getPropertyPath(root, "deleted");
                    finalPredicate = builder.equal(expression, false);
                }
                // Each value is compared as its toString form, so a null value in the map throws
                // here.
                for (Map.Entry<String, Object> entry : inPropertyValues.entrySet()) {
                    String value = entry.getValue().toString();
                    String key = entry.getKey();
                    Map<String, Object> propertyValues = new HashMap<>();
                    String orKey = "_OR_";
                    String andKey = "_AND_";
                    // A key holding both markers is split only on _OR_. Example: name_OR_code with
                    // value ["a","b"] gives name=a OR code=b.
                    if (key.contains(orKey) || key.contains(andKey)) {
                        String splitKey = null;
                        if (key.contains(orKey)) {
                            splitKey = orKey;
                        } else if (key.contains(andKey)) {
                            splitKey = andKey;
                        }

                        // The marker is used as a regex split; neither marker contains regex
                        // metacharacters, so the split is literal.
                        String[] keys = key.split(splitKey);
                        try {
                            JsonNode node = objMap.readTree(value);
                            if (!node.isArray()) {
                                logger.error(String.format("input value(%s) is not json array", value));
                                return getNullPredicate(builder, root);
                            }
                            // The number of properties must equal the array length; ["a"] for
                            // name_OR_code logs an error and yields the fallback predicate.
                            if (keys.length != node.size()) {
                                logger.error(String.format("input key(%s) size(%d) is not the same as value(%s) size(%d)", key, keys.length, value, node.size()));
                                return getNullPredicate(builder, root);
                            }
                            for (int i = 0; i < keys.length; i++) {
                                propertyValues.put(keys[i], node.get(i).asText());
                            }
                        } catch (Exception e) {
                            logger.error(String.format("para is invalide key=%s, value=%s", key, value));
                            return getNullPredicate(builder, root);
                        }
                    } else {
                        propertyValues.put(key, value);
                    }


                    Predicate predicate = null;
                    for (String property : propertyValues.keySet()) {
                        Path<?> expression = null;
                        Predicate subPredicate = null;

                        boolean ignoreCase = false;
                        String ignoreCaseKey = "IC";
                        String notInSuffix = "NotIn";
                        String inSuffix = "In";
                        String notLikeSuffix = "NotLike";
                        String likeSuffix = "Like";
                        String startSuffix = "Start";
                        String notStartSuffix = "NotStart";
                        String endSuffix = "End";
                        String notEndSuffix = "NotEnd";
                        String notEqualSuffix = "NotEqual";
                        String lessEqualSuffix = "LessEqual";
                        String lessThanSuffix = "LessThan";
                        String greaterThanSuffix = "GreaterThan";
                        String greaterEqualSuffix = "GreaterEqual";
                        String nullValue = "null";

                        // The IC marker extends every suffix, so nameLikeIC is matched by LikeIC
                        // with ignoreCase on; the IC check must come before the operator checks
                        // for that reason.
                        if (property.endsWith(ignoreCaseKey)) {
                            ignoreCase = true;

                            notInSuffix += ignoreCaseKey;
                            inSuffix += ignoreCaseKey;
                            notLikeSuffix += ignoreCaseKey;
                            likeSuffix += ignoreCaseKey;
                            startSuffix += ignoreCaseKey;
                            notStartSuffix += ignoreCaseKey;
                            endSuffix += ignoreCaseKey;
                            notEndSuffix += ignoreCaseKey;
                            notEqualSuffix += ignoreCaseKey;
                            lessEqualSuffix += ignoreCaseKey;
                            lessThanSuffix += ignoreCaseKey;
                            greaterThanSuffix += ignoreCaseKey;
                            greaterEqualSuffix += ignoreCaseKey;
                        }

                        // Negated forms are tested before their plain forms because each plain
                        // suffix is also the tail of its negated one: nameNotIn also ends in In.
                        if (property.endsWith(notInSuffix)) {
                            List<Object> values = getPropertyList(property, notInSuffix, propertyValues, ignoreCase);
                            Path<Object> niExpression = getPropertyPath(root, property.substring(0, property.lastIndexOf(notInSuffix)), JoinType.LEFT);

                            subPredicate = builder.not(addIgnoreCase(builder, niExpression, ignoreCase).in(values));
                        } else if (property.endsWith(inSuffix)) {
                            String propName = property.substring(0, property.lastIndexOf(inSuffix));
                            List<Object> values = getPropertyList(property, inSuffix, propertyValues, ignoreCase);
                            // An empty or unparsable array becomes an IN test against
                            // Integer.MIN_VALUE instead of an empty IN list.
                            if (values.size() == 0) {
                                subPredicate = getPropertyPath(root, propName).in(Integer.MIN_VALUE);
                            } else {
                                subPredicate = addIgnoreCase(builder, getPropertyPath(root, propName), ignoreCase).in(values);
                            }
                        } else if (property.endsWith(notLikeSuffix)) {
                            Path<String> notLikeExpression = getPropertyPath(root, property.substring(0, property.lastIndexOf(notLikeSuffix)), JoinType.LEFT);
                            // Like wraps the value in % on both sides, Start appends %, End
                            // prepends %; the value is not escaped, so % or _ inside it act as
                            // wildcards.
                            subPredicate = builder.notLike(addIgnoreCase(builder, notLikeExpression, ignoreCase), ignoreCase("%" + propertyValues.get(property) + "%", ignoreCase));
                        } else if (property.endsWith(likeSuffix)) {
                            Path<String> likeExpression = getPropertyPath(root, property.substring(0, property.lastIndexOf(likeSuffix)));
                            subPredicate = builder.like(addIgnoreCase(builder, likeExpression, ignoreCase), ignoreCase("%" + propertyValues.get(property) + "%", ignoreCase));
                        } else if (property.endsWith(notStartSuffix)) {
                            Path<String> notStart = getPropertyPath(root, property.substring(0, property.lastIndexOf(notStartSuffix)), JoinType.LEFT);
                            subPredicate = builder.notLike(addIgnoreCase(builder, notStart, ignoreCase), ignoreCase(propertyValues.get(property) + "%", ignoreCase));
                        } else if (property.endsWith(startSuffix)) {
                            Path<String> start = getPropertyPath(root, property.substring(0, property.lastIndexOf(startSuffix)), JoinType.LEFT);
                            subPredicate = builder.like(addIgnoreCase(builder, start, ignoreCase), ignoreCase(propertyValues.get(property) + "%", ignoreCase));
                        } else if (property.endsWith(notEndSuffix)) {
                            Path<String> notEnd = getPropertyPath(root, property.substring(0, property.lastIndexOf(notEndSuffix)), JoinType.LEFT);
                            subPredicate = builder.notLike(addIgnoreCase(builder, notEnd, ignoreCase), ignoreCase("%" + propertyValues.get(property), ignoreCase));
                        } else if (property.endsWith(endSuffix)) {
                            Path<String> end = getPropertyPath(root, property.substring(0, property.lastIndexOf(endSuffix)), JoinType.LEFT);
                            subPredicate = builder.like(addIgnoreCase(builder, end, ignoreCase), ignoreCase("%" + propertyValues.get(property), ignoreCase));
                        } else if (property.endsWith(notEqualSuffix)) {
                            String pValue = propertyValues.get(property).toString();
                            Path<Object> neExpression = getPropertyPath(root, property.substring(0, property.lastIndexOf(notEqualSuffix)), JoinType.LEFT);
                            // The literal text null means a null test: fieldNotEqual=null gives IS
                            // NOT NULL, and plain field=null gives IS NULL.
                            if (pValue.equals(nullValue)) {
                                subPredicate = builder.isNotNull(neExpression);
                            } else {
                                try {
                                    subPredicate = builder.notEqual(addIgnoreCase(builder, neExpression, ignoreCase), convertValue(neExpression.getJavaType(), pValue, ignoreCase));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return getNullPredicate(builder, root);
                                }
                            }
                        } else if (property.endsWith(lessEqualSuffix)) {
                            subPredicate = getComparablePredicate(root, builder, "lessThanOrEqualTo", property, lessEqualSuffix, propertyValues, ignoreCase);

                        } else if (property.endsWith(lessThanSuffix)) {
                            subPredicate = getComparablePredicate(root, builder, "lessThan", property, lessThanSuffix, propertyValues, ignoreCase);
                        } else if (property.endsWith(greaterThanSuffix)) {
                            subPredicate = getComparablePredicate(root, builder, "greaterThan", property, greaterThanSuffix, propertyValues, ignoreCase);
                        } else if (property.endsWith(greaterEqualSuffix)) {
                            subPredicate = getComparablePredicate(root, builder, "greaterThanOrEqualTo", property, greaterEqualSuffix, propertyValues, ignoreCase);
                        } else {
                            // deleted=all removes the default soft-delete filter by accepting both
                            // true and false; any other value is compared as a boolean.
                            if (property.equals("deleted")) {
                                if (propertyValues.get("deleted").toString().equals("all")) {
                                    subPredicate = getPropertyPath(root, "deleted").in(Arrays.asList(true, false));
                                } else {
                                    try {
                                        expression = getPropertyPath(root, property);
                                        subPredicate = builder.equal(expression, getPropertyValue(property, propertyValues.get(property).toString(), ignoreCase));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return getNullPredicate(builder, root);
                                    }
                                }
                            } else {
                                // Strips IC from a plain equality key so nameIC compares
                                // lower(name) with the lowered value.
                                String realProperty = ignoreCase ? property.substring(0, property.length() - ignoreCaseKey.length()) : property;
                                Expression<?> realExp = addIgnoreCase(builder, getPropertyPath(root, realProperty), ignoreCase);
                                try {
                                    String pValue = propertyValues.get(property).toString();
                                    if (pValue.equals(nullValue)) {
                                        subPredicate = builder.isNull(realExp);
                                    } else {
                                        subPredicate = builder.equal(realExp, convertValue(realExp.getJavaType(), propertyValues.get(property).toString(), ignoreCase));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return getNullPredicate(builder, root);
                                }
                            }
                        }

                        // Within one entry, sub-predicates from an _OR_ key are ORed and those
                        // from an _AND_ key are ANDed; a plain key yields one sub-predicate and
                        // never reaches the else branch.
                        if (predicate == null) {
                            predicate = subPredicate;
                        } else {
                            if (key.contains(orKey)) {
                                predicate = builder.or(predicate, subPredicate);
                            } else if (key.contains(andKey)) {
                                predicate = builder.and(predicate, subPredicate);
                            }
                        }
                    }
                    // Entries are always combined with AND, including with the default
                    // deleted=false filter.
                    if (finalPredicate == null) {
                        finalPredicate = predicate;
                    } else {
                        finalPredicate = builder.and(finalPredicate, predicate);
                    }
                }
                // Collection joins can repeat a root row once per matching element; distinct
                // removes those repeats.
                query.distinct(true);
                return finalPredicate;
            }

        };
        return spec;
    }

    @SuppressWarnings("unchecked")
    private <M> Expression<M> addIgnoreCase(CriteriaBuilder builder, Path<M> path, boolean ignoreCase) {
        // only a text column is lowered, as its values are
        if (ignoreCase && String.class.equals(path.getJavaType())) {
            return (Expression<M>) builder.lower((Path<String>) path);
        }
        return path;
    }

    /**
     * Lowers the value only when ignoreCase is set; null stays null.
     */
    private String ignoreCase(String str, boolean ignoreCase) {
        return ignoreCase ? str != null ? str.toLowerCase() : str : str;
    }

    /**
     * Shared body of the LessEqual, LessThan, GreaterThan and GreaterEqual operators. The value is
     * converted to the path's Java type, then the CriteriaBuilder method named by
     * builderComparableFunction is invoked with the (Expression, Comparable) signature. Example:
     * ageLessThan=30 on an Integer field gives lessThan(age, 30). A conversion or reflection
     * failure is printed and yields the fallback predicate.
     */
    private Predicate getComparablePredicate(Root<T> root, CriteriaBuilder builder, String builderComparableFunction, String property, String suffix, Map<String, Object> propertyValues, boolean ignoreCase) {
        Object realValue = null;
        String realProperty = property.substring(0, property.lastIndexOf(suffix));
        Path<Object> path = getPropertyPath(root, realProperty);
        try {
            realValue = convertValue(path.getJavaType(), propertyValues.get(property).toString(), ignoreCase);
            // The method name must be one of CriteriaBuilder's comparison methods that takes
            // (Expression, Comparable); any other name fails the lookup and yields the fallback
            // predicate.
            Method method = CriteriaBuilder.class.getDeclaredMethod(builderComparableFunction, Expression.class, Comparable.class);
            return (Predicate) method.invoke(builder, getPropertyPath(root, realProperty), realValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getNullPredicate(builder, root);
    }

    public List<T> findAllByProperties(Map<String, Object> propertyValues) {
        return findAllByProperties(propertyValues, false);
    }

    /**
     * Unpaged search: ClientUtils.getPageAllPara supplies the paging settings and the page's data
     * is returned. Every exception, access and parse errors alike, is printed and gives an empty
     * list.
     */
    public List<T> findAllByProperties(Map<String, Object> propertyValues, boolean addLimit) {
        try {
            return findPageByProperties(ClientUtils.getPageAllPara(propertyValues), addLimit).getData();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Single-row search with optional list limitations merged into the caller's map; the
     * repository's findOne(spec) expects at most one match.
     */
    public T findOneByProperties(Map<String, Object> propertyValues, boolean addLimit) {
        if (needAddLimitation(addLimit)) {
            mergeListLimitation(propertyValues);
        }
        Specification<T> spec = getSpecByProperties(propertyValues);
        return preReturn(getRepository().findOne(spec));
    }

    /**
     * Same query without limitations.
     */
    public T findOneByProperties(Map<String, Object> propertyValues) {
        Specification<T> spec = getSpecByProperties(propertyValues);
        return preReturn(getRepository().findOne(spec));
    }

    /**
     * Fetches a page of size 1 and returns its first entity, or null when nothing matches or the
     * search fails. preReturn runs on the page content and again on the returned entity, so the
     * hook must tolerate a second call.
     */
    public T findFirstByProperty(Map<String, Object> propertyValues) {
        List<T> entities = null;
        try {
            entities = findPageByProperties(ClientUtils.getPara(propertyValues, Constants.SIZE, 1)).getData();
            if (entities.isEmpty())
                return null;
            else
                return preReturn(entities.get(0));
        } catch (ErrorMessage e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts rows matching the map, with the same default soft-delete filter as the searches.
     */
    @Transactional(readOnly = true)
    public long count(Map<String, Object> propertyValues) {
        Specification<T> spec = getSpecByProperties(propertyValues);
        return getRepository().count(spec);
    }

    /**
     * Counts every row, soft-deleted ones included.
     */
    public long count() {
        return getRepository().count();
    }

    /**
     * Reloads the persisted version of an entity by its id; null for a null or unsaved entity.
     */
    @SuppressWarnings("unchecked")
    public T findByEntity(T entity) {
        if (entity != null && entity.getId() != null) {
            return preReturn(findOne(entity.getId()));
        }
        return null;
    }

    /**
     * Returns the row named by an id key, or a fresh instance made with T's no-argument
     * constructor when there is no id key. An unparsable or unknown id gives null, as does a
     * failed construction; exceptions are printed, not thrown.
     */
    public T getEntity(Map<String, Object> params) {
        T entity = null;
        if (params.containsKey("id")) {
            try {
                entity = preReturn(getRepository().findOne(Long.valueOf(params.get("id").toString())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Instantiation needs T to be concrete with an accessible no-argument constructor.
            try {
                entity = getEntityClass().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return entity;
    }

    /**
     * Takes pairs of (service, parameter name), for example userService, "ownerId", tagService,
     * "tagIds", and resolves each through checkAndSetId. An odd count or a non-service in a
     * service slot is ERR_INVALID_PARA. A failing pair is skipped when a later pair uses the same
     * parameter name, so several services can be tried in turn for one parameter.
     */
    @SuppressWarnings("unchecked")
    public <M extends BaseEntity> ErrorMessage checkAndSetIds(Map<String, Object> params, T entity, Object... idSets) {
        if (idSets != null && idSets.length % 2 != 0) {
            return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA);
        } else if (idSets != null && idSets.length > 0) {
            for (int i = 0; i < idSets.length; i += 2) {
                if (idSets[i] instanceof BaseService) {
                    ErrorMessage msg = checkAndSetId(params, entity, (BaseService<M>) idSets[i], idSets[i + 1].toString());
                    if (!msg.isOk()) {
                        // Looks ahead at the remaining pairs' parameter names only; an earlier
                        // pair that already failed for the same name is not considered.
                        boolean hasNext = false;
                        for (int j = i + 2; j < idSets.length; j += 2) {
                            if (idSets[j + 1].toString().equals(idSets[i + 1].toString())) {
                                hasNext = true;
                                break;
                            }
                        }
                        if (!hasNext)
                            return msg;
                    }
                } else {
                    return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA);
                }
            }
        }
        return new ErrorMessage();
    }

    /**
     * Convenience form: wraps one id value in a fresh parameter map before resolving it.
     */
    public <M extends BaseEntity> ErrorMessage checkAndSetId(T obj, BaseService<M> service, String idPara, Object idValue) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(idPara, idValue);
        return checkAndSetId(params, obj, service, idPara);
    }

    /**
     * Resolves each service and parameter pair in the map's iteration order and stops at the first
     * failure.
     */
    public <M extends BaseEntity> ErrorMessage checkAndSetId(Map<String, Object> params, T obj, Map<BaseService<M>, String> servicePara) {
        for (Map.Entry<BaseService<M>, String> entry : servicePara.entrySet()) {
            ErrorMessage msg = checkAndSetId(params, obj, entry.getKey(), entry.getValue());
            if (!msg.isOk())
                return msg;
        }
        return new ErrorMessage();
    }

    /**
     * Turns an id parameter into a value on obj and removes the parameter from params on success.
     * The target field is either named exactly like the parameter, getting the raw id, or named
     * without the Id or Ids suffix, getting the loaded entity or entities. Example: ownerId with
     * value 7 sets owner to the entity service finds with id 7. A missing parameter is a success
     * with no change.
     */
    @SuppressWarnings("unchecked")
    public <M extends BaseEntity> ErrorMessage checkAndSetId(Map<String, Object> params, T obj, BaseService<M> service, String idPara) {
        if (params.containsKey(idPara)) {
            Object idObj = params.get(idPara);
            try {
                String propertyName = null;
                Field idField = null;
                Object value = null;
                // The Ids test is made first because every name ending in Ids does not end in Id;
                // any other name falls through to the Id branch.
                String suffix = idPara.endsWith("Ids") ? "Ids" : "Id";

                Class clazz = obj.getClass();
                // Tries both field names at each class level before moving to the superclass, so a
                // match in a subclass wins over one in a parent.
                while (clazz != null && idField == null) {
                    try {
                        idField = clazz.getDeclaredField(idPara);
                        propertyName = idPara;
                    } catch (Exception e) {
                        String objPropertyName = idPara.substring(0, idPara.lastIndexOf(suffix));
                        try {
                            idField = clazz.getDeclaredField(objPropertyName);
                            propertyName = objPropertyName;
                        } catch (Exception idE) {
                            clazz = clazz.getSuperclass();
                        }
                    }
                }
                if (idField == null) {
                    return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, idPara);
                }
                if (propertyName == null) {
                    return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, idPara);
                }

                // Fields marked not editable in MetaData cannot be set this way, for new entities
                // as well as existing ones.
                MetaData metaData = idField.getAnnotation(MetaData.class);
                if (metaData != null) {
                    if (!metaData.editable())
                        return new ErrorMessage(ErrorMessage.ERR_CANNOT_CHANGE_READ_ONLY_PARA, idPara);
                }
                List<Long> ids = new ArrayList<>();
                // The value must be a JSON array of ids. Every id must match a row through an idIn
                // search, so duplicates or unknown ids make the counts differ and fail. The
                // field's type decides whether the entities are stored as a Set or a List. An
                // empty array leaves the value null, so the field is set to null.
                if (idPara.endsWith("Ids")) {
                    ids = objMap.readValue(idObj.toString(), new TypeReference<List<Long>>() {
                    });
                    if (!ids.isEmpty()) {
                        List<M> entities = service.findAllByProperties(ClientUtils.getPara("idIn", StringUtils.objToJson(ids)));
                        if (entities == null || entities.size() != ids.size()) {
                            return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, idPara);
                        }
                        if (Set.class.isAssignableFrom(idField.getType())) {
                            Set<M> setEntities = new HashSet<>();
                            setEntities.addAll(entities);
                            value = setEntities;
                        } else if (List.class.isAssignableFrom(idField.getType())) {
                            value = entities;
                        } else {
                            return new ErrorMessage(ErrorMessage.ERR_INTERNAL_PROCESS, idPara);
                        }
                    }
                } else if (idPara.endsWith("Id")) {
                    // A non-numeric value throws and is reported by the outer catch as
                    // ERR_INVALID_PARA.
                    Long id = Long.parseLong(idObj.toString());
                    // superiorId=0 is taken as no superior: the parameter is dropped and success
                    // returned without changing the field.
                    if (idPara.equals("superiorId") && id == 0) {
                        params.remove("superiorId");
                        return new ErrorMessage();
                    }
                    // The string identity test is true only when the field was found under the
                    // parameter's own name, since propertyName is then the same String object as
                    // idPara.
                    value = propertyName == idPara ? id : service.findOneByProperties(ClientUtils.getPara("id", id));
                    if (value == null) {
                        return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, idPara);
                    }
                    if (idPara.equals("superiorId") && id.equals(obj.getId())) {
                        logger.error("could not set self as superior:" + id);
                        return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, "superiorId");
                    }
                    ids.add(id);
                }
                // Each collected id is also confirmed through the other service's exists before
                // anything is set.
                for (Long id : ids) {
                    ErrorMessage errMsg = checkIdExist(service, id, idPara);
                    if (!errMsg.isOk())
                        return errMsg;
                }

                // Removing the parameter here keeps processEntity, which runs next in
                // processEntityAndSave, from trying to copy it again.
                try {
                    BeanUtils.setProperty(obj, propertyName, value);
                    params.remove(idPara);
                    return new ErrorMessage();
                } catch (Exception e) {
                    return new ErrorMessage(ErrorMessage.ERR_INTERNAL_PROCESS, idPara);
                }
            } catch (Exception e) {
                return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, idPara);
            }
        }
        return new ErrorMessage();
    }

    /**
     * Existence check through the other service's repository; the failure names the parameter.
     */
    public <M extends BaseEntity> ErrorMessage checkIdExist(BaseService<M> service, Long id, String idPara) {
        if (service.exists(id))
            return new ErrorMessage();
        return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, idPara);
    }


    /**
     * Validates the entity's current values of the named fields with checkFieldValid and stops at
     * the first failure; a failed property read is reported as ERR_INVALID_PARA for that field.
     */
    public ErrorMessage processEntity(T entity, String... fieldNames) {
        for (String field : fieldNames) {
            try {
                ErrorMessage msg = checkFieldValid(field, entity, BeanUtils.getProperty(entity, field));
                if (!msg.isOk()) {
                    return msg;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, field);
            }
        }
        return new ErrorMessage();
    }

    /*
        检查field值是否有效
         */
    private ErrorMessage checkFieldValid(String fieldName, T entity, Object value) {
        // The field is resolved with getField, so suffixed names like ownerId find the owner
        // field. Checks run in order: foreign-id fields are refused, non-editable fields may be
        // set only on new entities, a non-null value must fully match the validValues regex, then
        // the type-specific validator runs. A null value skips both value checks.
        Field field = getField(entity.getClass(), fieldName);
        if (field == null) {
            logger.error("Could not find field:" + fieldName + " in " + entity.getClass().getSimpleName());
            return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, fieldName + "=" + value);
        }
        MetaData metaData = field.getAnnotation(MetaData.class);

        if (metaData != null) {
            // Foreign-id fields must be set by checkAndSetId before this runs; reaching here means
            // the id was left in the parameter map.
            if (metaData.isForeignId()) {
                logger.error("Should process id externally:" + fieldName);

                return new ErrorMessage(ErrorMessage.ERR_INTERNAL_PROCESS, fieldName + "=" + value);
            }
            if (!metaData.editable() && !entity.isNew()) {
                logger.error("Could not modify property:" + fieldName);
                return new ErrorMessage(ErrorMessage.ERR_CANNOT_CHANGE_READ_ONLY_PARA, fieldName + "=" + value);
            }
            if (value != null) {
                String valueStr = value.toString();
                // matches() requires the whole string to match, so a pattern without anchors still
                // constrains the full value.
                Pattern pattern = Pattern.compile(metaData.validValues());
                if (!pattern.matcher(valueStr).matches()) {
                    logger.error("Could not modify property:" + fieldName + " to:" + valueStr + " valid pattern should be:" + metaData.validValues());
                    return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, fieldName + "=" + value);
                }
                boolean valid = true;
                // Types without a case here accept any value that passed the regex.
                switch (metaData.type()) {
                    case TYPE_MOBILE:
                        if (!ValidateUtils.isValidMobile(valueStr)) {
                            valid = false;
                        }
                        break;
                    case TYPE_ID_NUM:
                        if (!ValidateUtils.isValidIdNum(valueStr)) {
                            valid = false;
                        }
                        break;
                    case TYPE_URL:
                        if (!ValidateUtils.isValidUrl(valueStr)) {
                            valid = false;
                        }
                        break;
                    case TYPE_CAR_NUM:
                        if (!ValidateUtils.isValidVehicleNumber(valueStr)) {
                            valid = false;
                        }
                        break;
                    case TYPE_UNIFIED_SOCIAL_CREDIT_CODE:
                        if (!ValidateUtils.isValidUnifiedSocialCreditCode(valueStr)) {
                            valid = false;
                        }
                        break;
                    default:
                        break;
                }
                if (!valid) {
                    return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, fieldName + "=" + value);
                }
            }
        }
        return new ErrorMessage();
    }

    /**
     * Fixed order: ids first, since checkAndSetIds removes the parameters it handles and
     * processEntity would refuse foreign-id fields; then the remaining parameters; then save
     * without the access check. A failure is thrown before anything is saved.
     */
    public T processEntityAndSave(Map<String, Object> params, T entity, Object... idSets) throws ErrorMessage {
        ErrorMessage msg = checkAndSetIds(params, entity, idSets);
        if (!msg.isOk()) {
            throw msg;
        }
        msg = processEntity(params, entity);
        if (!msg.isOk()) {
            throw msg;
        }
        entity = save(entity);
        return entity;
    }

    /**
     * Loads the entity by id first; an unknown id is ERR_INVALID_ID.
     */
    public T processEntityAndSave(Map<String, Object> params, Long id, Object... idSets) throws ErrorMessage {
        T entity = findOne(id);
        if (entity == null) {
            throw new ErrorMessage(ErrorMessage.ERR_INVALID_ID);
        }
        return processEntityAndSave(params, entity, idSets);
    }

    /**
     * Applies and validates params on a loaded entity without saving it, leaving the save to the
     * caller.
     */
    public T processEntity(Map<String, Object> params, Long id) throws ErrorMessage {
        T entity = findOne(id);
        if (entity == null) {
            throw new ErrorMessage(ErrorMessage.ERR_INVALID_ID);
        }
        ErrorMessage msg = processEntity(params, entity);
        if (!msg.isOk()) {
            throw msg;
        }

        return entity;
    }

    /**
     * Copies each parameter onto the entity after validating it, then checks uniqueness and
     * non-null rules on the result. Values are set in the map's iteration order, so a failure can
     * leave the entity partly changed. Any exception becomes ERR_INVALID_PARA naming the key and
     * value being processed.
     */
    public ErrorMessage processEntity(Map<String, Object> params, T entity) {
        String key = "";
        Object value = null;
        try {

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                key = entry.getKey();
                value = entry.getValue();
                // A new entity cannot receive an id from the parameters.
                if (key.equals("id") && entity.isNew()) {
                    logger.error("Could not create" + entity.getClass().getSimpleName() + " with id exists");
                    return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, key);
                }
                ErrorMessage errMsg = checkFieldValid(key, entity, value);
                if (!errMsg.isOk()) {
                    return errMsg;
                }

                Field field = getField(entity.getClass(), key);
                // Date fields take ISO strings; a null value clears the field.
                if (field.getType() == Date.class) {
                    BeanUtils.setProperty(entity, key, value != null ? StringUtils.getDateFromIsoString(value.toString()) : null);
                } else {
                    Method getter = null;
                    try {
                        String methodName = "get" + StringUtils.capitalize(key);
                        getter = entity.getClass().getDeclaredMethod(methodName);
                    } catch (Exception e) {
                    }
                    // Element collections arrive as JSON text and are read into the field's full
                    // generic type, so a List<String> field receives a list of strings. The getter
                    // is looked up only among methods declared on the entity's own class.
                    if (field.getAnnotation(ElementCollection.class) != null || (getter != null && getter.getAnnotation(ElementCollection.class) != null)) {
                        if (Collection.class.isAssignableFrom(field.getType())) {
                            Type type = field.getGenericType();
                            JavaType javaType = TypeFactory.defaultInstance().constructType(type);
                            BeanUtils.setProperty(entity, key, value != null ? objMap.readerFor(javaType).readValue(value.toString()) : null);
                        } else {
                            BeanUtils.setProperty(entity, key, value);
                        }
                    } else {
                        BeanUtils.setProperty(entity, key, value);
                    }
                }
            }
            // Duplicate values are checked before nullability, so a duplicate is reported even
            // when another required field is still null.
            ErrorMessage msg = checkEntityDuplicated(entity);
            if (!msg.isOk()) {
                return msg;
            } else {
                return checkEntityFieldNull(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, key + "=" + value);
        }
    }

    /**
     * Builds an equality query from the non-null values of the given properties and looks for any
     * other row matching all of them. A new entity conflicts with any match; a saved one only with
     * a row of a different id. If every value is null, nothing is checked and false is returned.
     * The search uses the default soft-delete filter, so soft-deleted rows never count.
     */
    private boolean isDuplicated(T entity, String... properties) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Map<String, Object> uniParam = new HashMap<>();
        for (String prop : properties) {
            try {
                Object propertyValue = BeanUtils.getProperty(entity, prop);
                if (propertyValue != null)
                    uniParam.put(prop, propertyValue);
            } catch (ErrorMessage e) {
                e.printStackTrace();
            }
        }
        if (!uniParam.isEmpty()) {
            T duplicatedEntity = findFirstByProperty(uniParam);
            if (duplicatedEntity != null) {
                if (entity.isNew() || !entity.getId().equals(duplicatedEntity.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two rule sets: the class-level uniqueProperties are checked together as one combined key,
     * and each field marked unique is checked alone. A class-level list whose first entry is empty
     * is ignored. Only fields declared on the entity's own class are scanned for unique, not
     * inherited ones.
     */
    public ErrorMessage checkEntityDuplicated(T entity) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        MetaData classMeta = entity.getClass().getAnnotation(MetaData.class);
        if (classMeta != null) {
            String[] uniqueProperties = classMeta.uniqueProperties();
            if (uniqueProperties.length > 0 && uniqueProperties[0].length() > 0) {
                if (isDuplicated(entity, uniqueProperties)) {
                    String names = "";
                    for (String property : uniqueProperties) {
                        if (!names.isEmpty())
                            names += ",";
                        try {
                            names += BeanUtils.getProperty(entity, property).toString();
                        } catch (ErrorMessage e) {
                            e.printStackTrace();
                        }
                    }
                    logger.error("Could not save with duplicated values:" + names);
                    return new ErrorMessage(ErrorMessage.ERR_DUPLICATED_PARA_VALUE, names);
                }
            }
        }
        for (Field field : entity.getClass().getDeclaredFields()) {
            MetaData fieldMeta = field.getAnnotation(MetaData.class);
            if (fieldMeta != null) {
                if (fieldMeta.unique()) {
                    if (isDuplicated(entity, field.getName())) {
                        logger.error("Could not save with duplicated value:" + field.getName());
                        String value = "";
                        try {
                            value = BeanUtils.getProperty(entity, field.getName()).toString();
                        } catch (ErrorMessage e) {
                            e.printStackTrace();
                        }
                        return new ErrorMessage(ErrorMessage.ERR_DUPLICATED_PARA_VALUE, value);
                    }
                }
            }
        }
        return new ErrorMessage();
    }

    /**
     * Returns ERR_NULL_PARA for the first field declared on the entity's own class whose MetaData
     * says not nullable and whose value is null; inherited fields are not scanned.
     */
    public ErrorMessage checkEntityFieldNull(T entity) throws ErrorMessage {
        for (Field field : entity.getClass().getDeclaredFields()) {
            MetaData fieldMeta = field.getAnnotation(MetaData.class);
            if (fieldMeta != null) {
                if (!fieldMeta.nullable()) {
                    if (BeanUtils.getProperty(entity, field.getName()) == null)
                        return new ErrorMessage(ErrorMessage.ERR_NULL_PARA, field.getName());
                }
            }
        }
        return new ErrorMessage();
    }

    /**
     * True for Java primitives, enums, the boxed types, String and Void; getPropertyClass stops at
     * these and does not look inside.
     */
    private boolean isPrimitive(Class<?> clazz) {
        Class<?>[] primitiveClasses = new Class<?>[]{Long.class, Short.class, Integer.class, Byte.class,
                Character.class, Float.class, Double.class, String.class, Boolean.class, Void.class};

        if (clazz.isPrimitive() || clazz.isEnum()) {
            return true;
        }

        for (Class<?> primitive : primitiveClasses) {
            if (primitive.equals(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the Java type of the value a query key compares against. A plain or suffixed key
     * resolves to its field; if that field is a reference, the rest of the key names a field on
     * the referenced class, tried as written and then without a trailing s or es. Example: tagsIds
     * resolves field tags, the element type is taken, the rest Ids becomes ids, and with the s
     * removed the element's id field is found.
     */
    private Class<?> getPropertyClass(Class<?> clazz, String property) {
        Field field = getRealField(clazz, property, true);
        if (field == null)
            return null;
        Class<?> fieldClass = field.getType();
        if (isPrimitive(fieldClass))
            return fieldClass;
        String name = field.getName();
        // Removes the field name prefix, leaving for example Id from ownerId or .city from
        // address.city.
        if (property.startsWith(name))
            property = property.substring(name.length());
        if (property.contains(".")) {
            property = property.substring(property.indexOf(".") + 1, property.length());
        }
        // For collections the declared element type is used; a collection of simple values returns
        // that value type directly.
        if (Collection.class.isAssignableFrom(fieldClass)) {
            Type type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            fieldClass = (Class<?>) type;
            if (isPrimitive(fieldClass))
                return fieldClass;
        }
        property = StringUtils.uncapitalize(property);
        // Every string ends with the empty suffix, so the name as written is tried first.
        String[] suffixes = new String[]{"", "s", "es"};
        for (String suffix : suffixes) {
            if (property.endsWith(suffix)) {
                field = getFieldFromClass(fieldClass, property.substring(0, property.length() - suffix.length()));
                if (field != null) {
                    break;
                }
            }
        }
        return field == null ? null : field.getType();
    }

    /**
     * Maps a query key to a declared field. Dotted keys are walked segment by segment, stepping
     * into element types of collections; with processSubDot false only the first segment's field
     * is returned. Plain keys are tried as written, then with the last Id removed, then with the
     * last Ids removed. Example: ownerId finds no ownerId field, then finds owner.
     */
    private Field getRealField(Class<?> clazz, String property, boolean processSubDot) {
        String[] suffixes = new String[]{"", "Id", "Ids"};
        Field field = null;
        if (property.contains(".")) {
            String[] splites = property.split("\\.");
            Class<?> tempClazz = clazz;
            for (String splite : splites) {
                field = getFieldFromClass(tempClazz, splite);
                if (field != null) {
                    tempClazz = field.getType();
                    if (Collection.class.isAssignableFrom(tempClazz)) {
                        Type type = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                        tempClazz = (Class<?>) type;
                    }
                }
                // Returning after the first segment lets getPropertyPath join the top-level field
                // and follow the rest itself.
                if (!processSubDot) {
                    return field;
                }
            }
        } else {
            // lastIndexOf with an empty suffix returns the full length, and a suffix that is
            // absent gives -1; both cases try the whole name.
            for (String suffix : suffixes) {
                int suffixIndex = property.lastIndexOf(suffix);
                String subProperty = suffixIndex >= 0 ? property.substring(0, suffixIndex) : property;
                field = getFieldFromClass(clazz, subProperty);
                if (field != null) {
                    break;
                }
            }
        }
        return field;
    }

    /**
     * Looks up only the first segment of a dotted key; used for naming and validation rather than
     * deep type resolution.
     */
    public Field getField(Class<?> clazz, String property) {
        return getRealField(clazz, property, false);
    }

    /**
     * Walks up the class hierarchy and returns the first declared field with this exact name, or
     * null.
     */
    private Field getFieldFromClass(Class<?> clazz, String property) {
        Class<?> checkClazz = clazz;
        Field field = null;
        while (checkClazz != null) {
            try {
                field = checkClazz.getDeclaredField(property);
            } catch (Exception e) {
                checkClazz = checkClazz.getSuperclass();
                continue;
            }
            break;
        }
        return field;
    }

    /**
     * Existence check by primary key through the repository; this may include soft-deleted rows.
     */
    public boolean exists(Long id) {
        return getRepository().exists(id);
    }

    /**
     * Membership test by id rather than equals; elements and the entity need non-null ids.
     */
    public <M extends BaseEntity> boolean exists(Collection<M> collection, M entity) {
        for (M m : collection) {
            if (m.getId().equals(entity.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and removes the idIn parameter as a JSON array of ids; returns null when the key is
     * absent, not an empty set.
     */
    public Set<Long> getIdIn(Map<String, Object> paras) throws Exception {

        HashSet<Long> idIn = null;

        if (paras.containsKey("idIn")) {
            idIn = objMap.readerFor(new TypeReference<Set<Long>>() {
            }).readValue(paras.get("idIn").toString());
            paras.remove("idIn");
        }
        return idIn;
    }

    /**
     * Stringifies every value; a null value throws NullPointerException.
     */
    public static Map<String, String> convertParaO2S(Map<String, Object> paras) {
        Map<String, String> newPara = new HashMap<>();
        for (Map.Entry<String, Object> entry : paras.entrySet()) {
            newPara.put(entry.getKey(), entry.getValue().toString());
        }
        return newPara;
    }

    public static Map<String, Object> convertParaS2O(Map<String, String> paras) {
        Map<String, Object> newPara = new HashMap<>();
        for (Map.Entry<String, String> entry : paras.entrySet()) {
            newPara.put(entry.getKey(), entry.getValue());
        }
        return newPara;
    }

    /**
     * Keeps only the first value of each multi-valued key and drops keys with no values.
     */
    public static Map<String, Object> convertParaS2O(LinkedMultiValueMap<String, String> paras) {
        Map<String, Object> newPara = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : paras.entrySet()) {
            if (entry.getValue().size() > 0)
                newPara.put(entry.getKey(), entry.getValue().get(0));
        }
        return newPara;
    }

    public static Set<Long> getIdOrIdIn(LinkedMultiValueMap<String, String> paras, String idPara) throws Exception {
        return getIdOrIdIn(convertParaS2O(paras), idPara);
    }

    /**
     * The In form takes precedence: with both userIdIn and userId present, only userIdIn is read
     * and removed and userId stays in the map. A single id gives a set of one element; null when
     * neither key is present.
     */
    public static Set<Long> getIdOrIdIn(Map<String, Object> paras, String idPara) throws Exception {
        HashSet<Long> idIn = null;

        if (paras.containsKey(idPara + "In")) {
            idIn = objMap.readerFor(new TypeReference<HashSet<Long>>() {
            }).readValue(paras.get(idPara + "In").toString());
            paras.remove(idPara + "In");
        } else if (paras.containsKey(idPara)) {
            idIn = new HashSet<>();
            idIn.add(Long.parseLong(paras.get(idPara).toString()));
            paras.remove(idPara);
        }
        return idIn;
    }

    /**
     * Exact string match against the current authentication's granted authorities; false when
     * there is no authentication.
     */
    public static boolean hasAuthority(String auth) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getAuthorities() != null) {
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                if (authority.getAuthority().equals(auth)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Supplies the entity for each attempt of the retrying save; returning null stops the retries.
     */
    public interface PreSaveListener<M> {
        M getEntity();
    }

    /**
     * Walks the superior chain from entity and reports a loop when a node reappears, compared by
     * equals. Example: A with superior B whose superior is A stops at the second A and returns
     * true. The list makes each step linear, which is quadratic over long chains.
     */
    public <M> boolean isLoopedSuperior(SuperiorEntity<M> entity) {
        SuperiorEntity<M> temp = entity;
        List<SuperiorEntity<M>> superiors = new ArrayList<>();
        while (temp != null) {
            if (superiors.contains(temp)) {
                return true;
            }
            superiors.add(temp);
            temp = temp.getSuperior();
        }
        return false;
    }

    /**
     * Reads a JSON array value for In or NotIn and converts each element to the property's type. A
     * non-array value is logged and gives an empty list; a conversion error is printed and leaves
     * the elements converted so far.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Object> getPropertyList(String property, String suffix, Map<String, Object> propertyValues, boolean ignoreCase) {
        String propName = property.substring(0, property.lastIndexOf(suffix));
        List<Object> values = new ArrayList<>();
        try {
            Class<?> fieldClass = getPropertyClass(getEntityClass(), propName);
            String valueStr = propertyValues.get(property).toString();
            JsonNode jsNode = objMap.readTree(valueStr);
            if (jsNode.isArray()) {
                Iterator<JsonNode> valueNodeIt = jsNode.elements();
                while (valueNodeIt.hasNext()) {
                    JsonNode value = valueNodeIt.next();
                    valueNodeIt.remove();
                    values.add(getPropertyValue(fieldClass, value, ignoreCase));
                }
            } else {
                logger.error("getPropertyList: property:" + property + " is not array type");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * 0 when there is no token, so callers can compare ids without a null check.
     */
    public static Long getCurrentPersonId() {
        TokenPayloadBean payload = getCurrentTokenPayload();
        return payload == null ? 0L : payload.getUser_id();
    }

    /**
     * Decodes the current OAuth2 access token into its payload; null when the request carries no
     * OAuth2 token.
     */
    public static TokenPayloadBean getCurrentTokenPayload() {
        String token = getCurrentToken();
        if (token != null) {
            return BeanUtils.parseToken(token, TokenPayloadBean.class);
        }
        return null;
    }

    /**
     * Returns the raw bearer token value from the OAuth2 authentication details, or null when the
     * authentication carries none.
     */
    public static String getCurrentToken() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            Object details = authentication.getDetails();
            if (details != null && details instanceof OAuth2AuthenticationDetails) {
                return ((OAuth2AuthenticationDetails) details).getTokenValue();
            }
        }
        return null;
    }

    //服务端token
    public static boolean isServerToken() {
        // True when the current OAuth2 request's scope contains "server"; such callers skip the
        // access check and list limitations.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof OAuth2Authentication) {
            OAuth2Request oauthRequest = ((OAuth2Authentication) authentication).getOAuth2Request();
            if (oauthRequest != null) {
                Set<String> scope = oauthRequest.getScope();
                if (scope != null)
                    return scope.contains("server");
            }
        }
        return false;
    }

    /**
     * Direct repository lookup by id list; no preReturn and no soft-delete filter.
     */
    public List<T> findByIds(Collection<Long> ids) {
        return getRepository().findByIdIn(ids);
    }

    /**
     * Returns the declared field name a query key resolves to, such as owner for ownerId; null
     * when none is found.
     */
    private String getRealProperty(Class<?> clazz, String property) {
        Field field = getField(clazz, property);
        if (field == null) {
            logger.error("could not find field for property:" + property);
            return null;
        }
        return field.getName();
    }

    /**
     * The part of the key after the field name, uncapitalized and without a leading dot; null when
     * the key is exactly the field name. Example: ownerId with owner gives id.
     */
    private String getRefProperty(String property, String realProperty) {
        if (StringUtils.isEmpty(realProperty) || property.equals(realProperty)) {
            return null;
        }
        String refProp = StringUtils.uncapitalize(property.substring(realProperty.length()));
        if (refProp.startsWith("."))
            refProp = refProp.substring(1, refProp.length());

        return refProp;
    }

    /**
     * Client address from the first X-FORWARDED-FOR entry if that header is set, otherwise the
     * socket peer address. RequestContextHolder.currentRequestAttributes throws
     * IllegalStateException when called outside a web request.
     */
    public String getRemoteAddr() {
        String remoteAddr = "";
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        if (request != null) {
            remoteAddr = request.getHeader("X-FORWARDED-FOR");
            if (StringUtils.isEmpty(remoteAddr)) {
                remoteAddr = request.getRemoteAddr();
            } else {
                // The header may hold a comma-separated chain of addresses; the first entry is
                // kept without trimming.
                remoteAddr = remoteAddr.split(",")[0];
            }
        }
        return remoteAddr;
    }

    /**
     * Checks only that the keys are present; null or empty values pass. The first missing key is
     * named in the error.
     */
    public static ErrorMessage checkRequiredParaExist(Map<String, Object> paras, String... required) {
        for (String para : required) {
            if (!paras.containsKey(para)) {
                return new ErrorMessage(ErrorMessage.ERR_PARA_IS_REQUIRED, para);
            }
        }
        return new ErrorMessage();
    }

    /**
     * Stricter than the presence check: null values and values whose text is empty also fail.
     */
    public static ErrorMessage checkRequiredParaNotEmpty(Map<String, Object> paras, String... required) {
        for (String para : required) {
            if (!paras.containsKey(para) || paras.get(para) == null || StringUtils.isEmpty(paras.get(para).toString())) {
                return new ErrorMessage(ErrorMessage.ERR_PARA_IS_REQUIRED, para);
            }
        }
        return new ErrorMessage();
    }

    /**
     * Rejects the first key that is present, reporting it as a read-only parameter.
     */
    public static ErrorMessage checkParaNotExist(Map<String, Object> paras, String... notNeeded) {
        for (String para : notNeeded) {
            if (paras.containsKey(para)) {
                return new ErrorMessage(ErrorMessage.ERR_CANNOT_CHANGE_READ_ONLY_PARA, para);
            }
        }
        return new ErrorMessage();
    }

    /**
     * Throwing forms of the three checks above, for callers that do not inspect the returned
     * ErrorMessage.
     */
    public static void assertRequiredParaExist(Map<String, Object> paras, String... required) throws ErrorMessage {
        ErrorMessage msg = checkRequiredParaExist(paras, required);
        if (!msg.isOk())
            throw msg;
    }

    public static void assertParaNotExist(Map<String, Object> paras, String... notAllowed) throws ErrorMessage {
        ErrorMessage msg = checkParaNotExist(paras, notAllowed);
        if (!msg.isOk())
            throw msg;
    }

    public static void assertRequiredParaNotEmpty(Map<String, Object> paras, String... required) throws ErrorMessage {
        ErrorMessage msg = checkRequiredParaNotEmpty(paras, required);
        if (!msg.isOk())
            throw msg;
    }

    /**
     * The typed getters follow one rule: a present key is parsed from its string form, and parse
     * errors propagate; an absent key returns the default, or throws ERR_PARA_IS_REQUIRED when no
     * default is given. A null map counts as every key absent.
     */
    public static Integer getIntPara(Map<String, Object> paras, String paraName, Integer defaultValue) {
        if (paras != null && paras.containsKey(paraName)) {
            return Integer.parseInt(paras.get(paraName).toString());
        } else {
            throwWhenNull(paraName, defaultValue);
            return defaultValue;
        }
    }

    public static Integer getIntPara(Map<String, Object> paras, String paraName) {
        return getIntPara(paras, paraName, null);
    }

    /**
     * Values containing T are parsed as ISO date-times, others as day strings.
     */
    public static Date getDatePara(Map<String, Object> paras, String paraName, Date defaultValue) {
        if (paras != null && paras.containsKey(paraName)) {
            try {
                String value = paras.get(paraName).toString();
                if (value.contains("T")) {
                    return StringUtils.getDateFromIsoString(value);
                } else {
                    return StringUtils.getDateFromDayString(value);
                }
            } catch (ErrorMessage errorMessage) {
                errorMessage.printStackTrace();
                if (defaultValue == null)
                    throw errorMessage;
            }
        } else {
            throwWhenNull(paraName, defaultValue);
            return defaultValue;
        }
        return defaultValue;
    }

    public static Boolean getBoolPara(Map<String, Object> paras, String paraName) {
        return getBoolPara(paras, paraName, null);
    }

    /**
     * Turns a missing parameter with no default into ERR_PARA_IS_REQUIRED.
     */
    private static void throwWhenNull(String paraName, Object value) {
        if (value == null) {
            throw new ErrorMessage(ErrorMessage.ERR_PARA_IS_REQUIRED, paraName);
        }
    }

    /**
     * Boolean.parseBoolean never fails: anything other than a case-insensitive true reads as
     * false.
     */
    public static Boolean getBoolPara(Map<String, Object> paras, String paraName, Boolean defaultValue) {
        if (paras != null && paras.containsKey(paraName)) {
            return Boolean.parseBoolean(paras.get(paraName).toString());
        } else {
            throwWhenNull(paraName, defaultValue);
            return defaultValue;
        }
    }

    public static Date getDatePara(Map<String, Object> paras, String paraName) {
        return getDatePara(paras, paraName, null);
    }

    public static String getStringPara(Map<String, Object> paras, String paraName, String defaultValue) {
        if (paras != null && paras.containsKey(paraName)) {
            return paras.get(paraName).toString();
        } else {
            throwWhenNull(paraName, defaultValue);
            return defaultValue;
        }
    }

    public static String getStringPara(Map<String, Object> paras, String paraName) {
        return getStringPara(paras, paraName, null);
    }

    public static Float getFloatPara(Map<String, Object> paras, String paraName, Float defaultValue) {
        if (paras != null && paras.containsKey(paraName)) {
            return Float.parseFloat(paras.get(paraName).toString());
        } else {
            throwWhenNull(paraName, defaultValue);
            return defaultValue;
        }
    }

    public static Float getFloatPara(Map<String, Object> paras, String paraName) {
        return getFloatPara(paras, paraName, null);
    }

    public static Long getLongPara(Map<String, Object> paras, String paraName) {
        return getLongPara(paras, paraName, null);
    }

    public static Long getLongPara(Map<String, Object> paras, String paraName, Long defaultValue) {
        if (paras != null && paras.containsKey(paraName)) {
            return Long.parseLong(paras.get(paraName).toString());
        } else {
            throwWhenNull(paraName, defaultValue);
            return defaultValue;
        }
    }

    public static Double getDoublePara(Map<String, Object> paras, String paraName, Double defaultValue) {
        if (paras != null && paras.containsKey(paraName)) {
            return Double.parseDouble(paras.get(paraName).toString());
        } else {
            throwWhenNull(paraName, defaultValue);
            return defaultValue;
        }
    }

    public static Double getDoublePara(Map<String, Object> paras, String paraName) {
        return getDoublePara(paras, paraName, null);
    }

    /**
     * Returns null both when the key is absent and when the value is not a JSON array of numbers.
     */
    public static List<Long> getIdListPara(Map<String, Object> paras, String paraName) {
        if (paras != null && paras.containsKey(paraName)) {
            try {
                return objMap.readerFor(new TypeReference<List<Long>>() {
                }).readValue(paras.get(paraName).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Marks the transaction that Spring's transaction interceptor is managing on this thread for
     * rollback; it must run inside such a transaction, or currentTransactionStatus throws.
     */
    public static void markTransactionAsRollbackOnly() {
        TransactionInterceptor.currentTransactionStatus().setRollbackOnly();
    }

    /**
     * Fetches the caller's account through the user client; null for server tokens or when the
     * token has no valid user id.
     */
    public BaseAccountBean getCurrentPerson() throws ErrorMessage {
        BaseAccountBean user = null;
        if (!isServerToken()) {
            Long userId = getCurrentPersonId();
            if (ValidateUtils.isValidId(userId)) {
                return ClientUtils.getOne(userClient, userId);
            }
        }
        return user;
    }

    /**
     * Builds role beans holding only the names listed in the token payload; an empty list without
     * a token.
     */
    public List<RoleBean> getCurrentPersonRoles() throws ErrorMessage {
        List<RoleBean> roles = new ArrayList<>();
        TokenPayloadBean payload = getCurrentTokenPayload();
        if (payload == null)
            return roles;
        List<String> roleStrs = payload.getUser_roles();
        for (String roleStr : roleStrs) {
            RoleBean role = new RoleBean();
            role.setName(roleStr);
            roles.add(role);
        }
        return roles;
    }

    public boolean isCurrentPersonHasAdminRole() throws ErrorMessage {
        return isCurrentPersonHasRole(Constants.ADMIN_ROLE_NAME);
    }

    /**
     * Exact, case-sensitive comparison of role names taken from the token.
     */
    public boolean isCurrentPersonHasRole(String name) throws ErrorMessage {
        List<RoleBean> roles = getCurrentPersonRoles();
        if (roles != null) {
            for (RoleBean role : roles) {
                if (role.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
