/*
 * Static helpers wrap calls on a generic BaseClient (create, modify, delete, page queries and
 * single fetches), optionally attach the current token from BaseService, and turn failures into an
 * ErrorMessage. Varargs overloads go through getPara, which turns alternating key/value arguments
 * into a new map, skipping null values and converting collections to JSON and dates to ISO
 * strings. create and modify then URL-encode that map into a form body with encodeBody, while page
 * queries pass the map as is. Errors go through getFeignExeceptionMessage, which reuses an
 * ErrorMessage, parses one out of a FeignException message, or builds a default. It also builds
 * template message parameters for mini programs.
 */
package com.ixvoria.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvoria.base.bean.BaseBean;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.PageBean;
import com.ixvoria.base.bean.account.MiniProgramDataBean;
import com.ixvoria.base.client.BaseClient;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.service.BaseService;

import feign.FeignException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtils {

    public static final Logger logger = LoggerFactory.getLogger(ClientUtils.class);
    /**
     * Shared with BeanUtils; in this class it only parses error bodies in
     * getFeignExeceptionMessage.
     */
    public static ObjectMapper objMap = BeanUtils.objMap;
    /**
     * Page size sent when every row is wanted; getAll reads a single page, so rows past this count
     * are not returned.
     */
    private static final int AllSize = 100000;

    public static <T extends BaseBean> T create(BaseClient<T> client, Map<String, Object> paras) throws ErrorMessage {
        return create(false, client, paras);
    }

    public static <T extends BaseBean> T createWithAuth(BaseClient<T> client, Map<String, Object> paras) throws ErrorMessage {
        return create(true, client, paras);
    }

    /**
     * encodeBody runs before the try, so its own ErrorMessage reaches the caller directly, while
     * any exception from the client is converted by getFeignExeceptionMessage.
     */
    public static <T extends BaseBean> T create(boolean useAuth, BaseClient<T> client, Map<String, Object> paras) throws ErrorMessage {
        logger.info("create with para:" + StringUtils.objToJson(paras));
        String para = encodeBody(paras);
        try {
            if (useAuth) {
				// The token is read at call time, so it belongs to whatever request context
				// BaseService reports then.
				return client.createWithAuth(BaseService.getCurrentToken(), para);
			}
			return client.create(para);
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e);
        }
    }

    /**
     * Arguments alternate key and value, e.g. create(client, "name", "a", "age", 3) sends name=a
     * and age=3 in HashMap order. An odd count throws before any request.
     */
    public static <T extends BaseBean> T create(BaseClient<T> client, Object... paras) throws ErrorMessage {
        return create(false, client, getPara(paras));
    }

    public static <T extends BaseBean> T createWithAuth(BaseClient<T> client, Object... paras) throws ErrorMessage {
        return create(true, client, getPara(paras));
    }

    public static <T extends BaseBean> T modify(BaseClient<T> client, Long id, Map<String, Object> paras) throws ErrorMessage {
        return modify(false, client, id, paras);
    }

    public static <T extends BaseBean> T modifyWithAuth(BaseClient<T> client, Long id, Map<String, Object> paras) throws ErrorMessage {
        return modify(true, client, id, paras);
    }

    /**
     * Same flow as create, with the id passed to the client next to the encoded body.
     */
    public static <T extends BaseBean> T modify(boolean useAuth, BaseClient<T> client, Long id, Map<String, Object> paras) throws ErrorMessage {
        logger.info(String.format("modify %d with para:%s", id, StringUtils.objToJson(paras)));
        String para = encodeBody(paras);
        try {
            if (useAuth) {
				return client.modifyWithAuth(BaseService.getCurrentToken(), id, para);
			}
			return client.modify(id, para);
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e);
        }
    }

    public static <T extends BaseBean> T modifyWithAuth(BaseClient<T> client, Long id, Object... paras) throws ErrorMessage {
        return modify(true, client, id, getPara(paras));
    }

    public static <T extends BaseBean> T modify(BaseClient<T> client, Long id, Object... paras) throws ErrorMessage {
        return modify(false, client, id, getPara(paras));
    }

    /**
     * A null entity, or one whose isNew() is true, is created; otherwise it is modified by its id.
     * Neither path adds the auth token.
     */
    public static <T extends BaseBean> T createOrModify(BaseClient<T> client, T entity, Object... paras) throws ErrorMessage {
        if (entity != null && !entity.isNew()) {
			return modify(client, entity.getId(), paras);
		}
		return create(client, paras);

    }

    /**
     * Unlike the other fetchers this never throws: an id rejected by isValidId, or any client
     * exception, gives null, and the exception's stack trace is printed.
     */
    public static <T extends BaseBean> T getOne(BaseClient<T> client, Long id) {
        if (!ValidateUtils.isValidId(id)) {
			return null;
		}
        try {
            return client.getOne(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T extends BaseBean> T delete(BaseClient<T> client, Long id) throws ErrorMessage {
        return delete(false, client, id);
    }

    public static <T extends BaseBean> T deleteWithAuth(BaseClient<T> client, Long id) throws ErrorMessage {
        return delete(true, client, id);
    }

    public static <T extends BaseBean> T delete(boolean useAuth, BaseClient<T> client, Long id) throws ErrorMessage {
        // The id is checked before any client call.
        ValidateUtils.assertValidId(id);
        try {
            if (useAuth) {
				return client.deleteWithAuth(BaseService.getCurrentToken(), id);
			}
			return client.delete(id);
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e);
        }
    }


    /**
     * The map from getPara goes to getPage unencoded, unlike the body of create and modify.
     */
    public static <T extends BaseBean> PageBean<T> getPage(BaseClient<T> client, Object... paras) throws ErrorMessage {
        try {
            return client.getPage(getPara(paras));
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e);
        }
    }

    public static <T extends BaseBean> List<T> getAll(BaseClient<T> client, Object... paras) throws ErrorMessage {
        return getAll(client, getPara(paras));
    }

    /**
     * getPageAllPara copies paras into a new map, so the caller's map is not changed by the added
     * page size.
     */
    public static <T extends BaseBean> List<T> getAll(BaseClient<T> client, Map<String, Object> paras) throws ErrorMessage {
        try {
            PageBean<T> data = client.getPage(getPageAllPara(paras));
            return data.getData();
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e);
        }
    }

    public static <T extends BaseBean> PageBean<T> getPage(BaseClient<T> client, Map<String, Object> paras) throws ErrorMessage {
        try {
            return client.getPage(paras);
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e);
        }
    }

    public static <T extends BaseBean> long getCount(BaseClient<T> client, Map<String, Object> paras) throws ErrorMessage {
        try {
            // This writes into the caller's own map, so the caller sees SIZE set to 1 afterwards;
            // one row is enough because only the total is read.
            paras.put(Constants.SIZE, 1);
            return client.getPage(paras).getTotal();
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e);
        }
    }

    public static <T extends BaseBean> T getFirstOne(BaseClient<T> client, Object... paras) throws ErrorMessage {
        return getFirstOne(client, getPara(paras));
    }

    /**
     * Returns the first row of the page that paras describe, or null when isDataEmpty reports no
     * data.
     */
    public static <T extends BaseBean> T getFirstOne(BaseClient<T> client, Map<String, Object> paras) throws ErrorMessage {
        try {
            PageBean<T> entities = client.getPage(paras);
            if (entities.isDataEmpty()) {
				return null;
			}
			return entities.getData().get(0);
        } catch (Exception e) {
            throw getFeignExeceptionMessage(e, ErrorMessage.ERR_INTERNAL_PROCESS);
        }
    }

    /**
     * Copies the arguments and appends SIZE and AllSize as the last pair, e.g. ("status", 1)
     * becomes ("status", 1, SIZE, 100000). getPara lets later pairs overwrite earlier ones, so
     * this size replaces any SIZE the caller gave.
     */
    public static Map<String, Object> getPageAllPara(Object... paras) throws ErrorMessage {
        int pageParaLen = paras.length + 2;
        Object[] pageParas = new Object[pageParaLen];
        for (int i = 0; i < pageParaLen; i++) {
            if (i == pageParaLen - 2) {
				pageParas[i] = Constants.SIZE;
			} else if (i == pageParaLen - 1) {
				pageParas[i] = ClientUtils.AllSize;
			} else {
				pageParas[i] = paras[i];
			}
        }
        return getPara(null, pageParas);
    }

    public static Map<String, Object> getPageAllPara(Map<String, Object> paras) throws ErrorMessage {
        // SIZE is applied after paras is copied, so it also overrides a SIZE already in paras.
        return ClientUtils.getPara(paras, Constants.SIZE, ClientUtils.AllSize);
    }

    public static Map<String, Object> getPara(Object... paras) throws ErrorMessage {
        return getPara(null, paras);
    }

    /**
     * Returns the pairs as a URL-encoded form string; getParaJson returns the same map as JSON.
     */
    public static String getParaStr(Object... paras) throws ErrorMessage {
        return encodeBody(getPara(null, paras));
    }

    public static String getParaJson(Object... paras) throws ErrorMessage {
        return StringUtils.objToJson(getPara(null, paras));
    }

    public static String getParaStr(Map<String, Object> exists, Object... paras) throws ErrorMessage {
        return encodeBody(getPara(exists, paras));
    }

    public static String getParaJson(Map<String, Object> exists, Object... paras) throws ErrorMessage {
        return StringUtils.objToJson(getPara(exists, paras));
    }

    /**
     * Null or empty input gives null, not an empty list; ids keep iteration order and duplicates
     * are kept.
     */
    public static <T extends BaseBean> List<Long> getIds(Collection<T> beans) {
        if (beans == null || beans.isEmpty()) {
			return null;
		}
		List<Long> ids = new ArrayList<>();
        for (T bean : beans) {
            ids.add(bean.getId());
        }
        return ids;
    }

    /**
     * prePara is copied first, so a key given again in paras replaces its value in the result;
     * prePara itself is not modified.
     */
    public static Map<String, Object> getPara(Map<String, Object> prePara, Object... paras) throws ErrorMessage {
        Map<String, Object> para = new HashMap<>();
        if (prePara != null) {
			para.putAll(prePara);
		}
		// e.g. ("a", 1, "b") has three items and is rejected.
		if (paras.length % 2 != 0) {
			throw new ErrorMessage(ErrorMessage.ERR_INTERNAL_PROCESS, "para length is not even!");
		}
		for (int i = 0; i < paras.length; i = i + 2) {
            Object value = paras[i + 1];
            // A null value is skipped rather than stored, so a key copied from prePara keeps its
            // old value.
            if (value == null) {
                logger.info("do not add null value to para for key:" + paras[i]);
            } else {
                // Collections become JSON text and dates become ISO date-time strings; other
                // values are stored as given.
                if (value instanceof Collection) {
                    value = StringUtils.objToJson(value);
                }
                if (value instanceof Date) {
                    value = StringUtils.getIsoDateTimeString((Date) value);
                }
                para.put(paras[i].toString(), value);
            }
        }
        return para;
    }

    /**
     * Splits a form string such as "a=1&b=2" into string values without URL-decoding. Each pair
     * must split into exactly two parts: "a", "a=b=c" and "a=" (String.split drops the trailing
     * empty part) all throw ERR_INVALID_PARA naming the pair.
     */
    public static Map<String, Object> getPara(Map<String, Object> prePara, String formParas) throws ErrorMessage {
        Map<String, Object> para = new HashMap<>();
        if (prePara != null) {
			para.putAll(prePara);
		}
		if (!StringUtils.isEmpty(formParas)) {
			String[] pairs = formParas.split("&");
			for (String pair : pairs) {
				String[] keyValue = pair.split("=");
				if (keyValue.length != 2) {
					throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, pair);
				}
				para.put(keyValue[0], keyValue[1]);
			}
		}
		return para;
    }

    /**
     * Joins the entries as key=value separated by &, in map iteration order, each side URL-encoded
     * as UTF-8 (a space becomes "+"). An empty map gives "". Values are turned into text with
     * toString().
     */
    public static String encodeBody(Map<String, Object> paras) throws ErrorMessage {
        String body = "";
        for (Map.Entry<String, Object> entry : paras.entrySet()) {
            try {
                //若不是第一个元素，加&，若是第一个元素，不加
                if (!body.isEmpty()) {
					body += "&";
				}
				body += URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, paras.toString());
            }
        }
        return body;
    }

    /**
     * Tries each client in turn and returns the first non-null result; an exception from a client
     * only moves on to the next one, and null comes back when none finds the id.
     */
    public static BaseBean getOne(Long id, BaseClient<?>... clients) {
        for (BaseClient<?> baseClient : clients) {
            try {
                BaseBean bean = baseClient.getOne(id);
                if (bean == null) {
					continue;
				}
				return bean;
            } catch (Exception e) {
                // try the next client
            }
        }
        return null;
    }

    /**
     * A non-empty list is stored as JSON, an empty list as the literal "[]", and null leaves the
     * map unchanged. The same map is changed and returned.
     */
    public static Map<String, Object> addIdInPara(Map<String, Object> paras, String para, List<Long> ids) {
        if (!ValidateUtils.isEmpty(ids)) {
            try {
                paras.put(para, StringUtils.objToJson(ids));
            } catch (ErrorMessage e) {
                e.printStackTrace();
            }
        } else if (ids != null && ids.isEmpty()) {
            paras.put(para, "[]");
        }
        return paras;
    }

    public static ErrorMessage getFeignExeceptionMessage(Exception e) {
        return getFeignExeceptionMessage(e, ErrorMessage.ERR_INTERNAL_PROCESS, "");
    }

    public static ErrorMessage getFeignExeceptionMessage(Exception e, int defaultErrorCode) {
        return getFeignExeceptionMessage(e, defaultErrorCode, "");
    }

    /**
     * Checks in order: an ErrorMessage is returned unchanged; a FeignException whose message
     * contains "content:" has the text after it parsed as an ErrorMessage; anything else, or a
     * failed parse, gives a new ErrorMessage with the default code and message.
     */
    public static ErrorMessage getFeignExeceptionMessage(Exception e, int defaultErrorCode, String defaultErrorMessage) {
        if (e instanceof ErrorMessage) {
			return (ErrorMessage) e;
		}
		if (e instanceof FeignException) {
            FeignException he = (FeignException) e;
            if (he.getMessage() != null) {
                String causeStr = he.getMessage();
                String KEY = "content:";
                if (causeStr.contains(KEY)) {
                    try {
                        // e.g. a message ending in content:{...} yields the text from just after
                        // the first "content:" to the end.
                        String result = causeStr.substring(causeStr.indexOf(KEY) + KEY.length());
                        return objMap.readerFor(ErrorMessage.class).readValue(result);
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }

                }
            }
        }
        return new ErrorMessage(defaultErrorCode, defaultErrorMessage);
    }

    /**
     * fill the beans with the entities fetched by their ids
     *
     * @param property eg. userId or user, both correspond to the userId property
     * @return the fetched entities
     * @throws ErrorMessage
     */
    public static <T extends BaseBean> List<T> fillBeansWithId(List<?> beans, BaseClient<T> client, String property,
                                                               Map<String, Object> paras) throws ErrorMessage {
        // Empty or null beans return a new empty list with no request made.
        if (ValidateUtils.isEmpty(beans)) {
			return new ArrayList<>();
		}
		String idKey = "Id";
        // Drops a trailing "Id", so "userId" and "user" both give property "user" and id key
        // "userId".
        property = property.endsWith(idKey) ? property.substring(0, property.length() - idKey.length()) : property;
        String propertyId = property + "Id";
        try {
            List<Long> ids = BeanUtils.getLongProperty(beans, propertyId);
            // All ids go in one request as an idIn JSON list, merged over the caller's paras, and
            // the page size comes from getAll.
            Map<String, Object> realParas = ClientUtils.getPara(paras, "idIn", StringUtils.objToJson(ids));
            List<T> fills = ClientUtils.getAll(client, realParas);
            // Each bean with a non-null id receives every fetched entity whose id equals it; this
            // compares every bean with every fetched row.
            for (Object bean : beans) {
                Long id = BeanUtils.getLongProperty(bean, propertyId);
                if (id != null) {
                    for (BaseBean fill : fills) {
                        if (fill.getId().equals(id)) {
                            BeanUtils.setProperty(bean, property, fill);
                        }
                    }
                }
            }
            return fills;
        } catch (Exception e) {
            // Any failure here, including an ErrorMessage from getAll, is wrapped in a new
            // ErrorMessage.
            throw new ErrorMessage(e);
        }
    }

    /**
     * Values are named keyword1, keyword2 and so on in argument order and stored as a JSON list
     * under "data", replacing any earlier "data". A null map is replaced by a new one.
     */
    public static Map<String, Object> addMiniProgramDataPara(Map<String, Object> paras, String... values) {
        if (paras == null) {
			paras = new HashMap<>();
		}
		List<MiniProgramDataBean> dataBeans = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            dataBeans.add(new MiniProgramDataBean(String.format("keyword%d", (i + 1)), values[i]));
        }
        paras.put("data", StringUtils.objToJson(dataBeans));
        return paras;
    }

    public static Map<String, Object> getMiniProgramPara(String openId, String templateId, String formId,
                                                         String page, String emphasisKeyword, String... values) {
        // The three ids must be non-empty; page and emphasisKeyword are added only when they are
        // non-empty.
        ValidateUtils.assertNotEmpty(openId, templateId, formId);
        Map<String, Object> paras = ClientUtils.getPara("openId", openId, "templateId", templateId, "formId", formId);
        if (!StringUtils.isEmpty(page)) {
			paras.put("page", page);
		}
		if (!StringUtils.isEmpty(emphasisKeyword)) {
			paras.put("emphasisKeyword", emphasisKeyword);
		}
		paras = ClientUtils.addMiniProgramDataPara(paras, values);
        return paras;
    }

}
