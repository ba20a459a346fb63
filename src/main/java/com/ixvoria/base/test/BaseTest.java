/*
 * Provides a base for MockMvc tests of one entity's controller: a subclass supplies the
 * controllers, the endpoint path, the user client and an authority prefix, and its create, list,
 * get, modify and delete tests call the protected helpers here. Each entity helper first gets a
 * bearer token for a shared test user whose role is set to the one authority the call needs
 * (prefix plus C, R, U or D). It then sends the request through mockMvc, which has the security
 * filter chain added, and reads the JSON reply into the entity class taken from the subclass's
 * type argument. Search-based helpers list first and act on the first match. Role, authority, user
 * and token setup goes straight to the backing services through clients.
 */
package com.ixvoria.base.test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvoria.base.bean.BaseBean;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.PageBean;
import com.ixvoria.base.bean.account.AuthorityBean;
import com.ixvoria.base.bean.account.BaseAccountBean;
import com.ixvoria.base.bean.account.Oauth2TokenBean;
import com.ixvoria.base.bean.account.RoleBean;
import com.ixvoria.base.bean.account.TokenPayloadBean;
import com.ixvoria.base.client.BaseClient;
import com.ixvoria.base.client.account.AuthorityClient;
import com.ixvoria.base.client.account.OauthClient;
import com.ixvoria.base.client.account.RoleClient;
import com.ixvoria.base.client.account.UserClient;
import com.ixvoria.base.config.Constants;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.ValidateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.mockito.MockitoAnnotations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.MockMvcResultHandlers;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Runs the abstract tests in name order, so the a- to e-prefixed cases run create, list, get one,
 * modify and delete in that order, and later cases can rely on data left by earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class BaseTest<T extends BaseBean> {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Built only by setup when getControllers returns a non-empty array; the instance
     * expectSuccess and expectError overloads, and so every entity helper, use it and need setup
     * to have run first.
     */
    @SuppressWarnings("rawtypes")
	protected MockMvc mockMvc;

    /**
     * Shared mapper from BeanUtils; it is static so the static expectError can also read error
     * bodies with it.
     */
    protected static ObjectMapper objMap = BeanUtils.objMap;

    /**
     * Added as a filter in setup so standalone requests pass through Spring Security, and the
     * bearer tokens built below decide access.
     */
    @Autowired
    private FilterChainProxy springSecurityFilterChain;

    /**
     * Role and authority clients used by createRole and createAuth to find or create the test role
     * and its authorities.
     */
    @Autowired
    private RoleClient roleClient;

    @Autowired
    private AuthorityClient authClient;

    /**
     * Injected user client used by getNextTestPhone and getTestAuthUser; createUser goes through
     * the subclass's getUserClient instead.
     */
    @Autowired
    private UserClient userClient;

    /**
     * Issues password-grant tokens for the test users.
     */
    @Autowired
    private OauthClient oauthClient;

    /**
     * 返回用于创建测试用户的用户服务
     * 
     * @return 用户服务
     */
	public abstract <C extends BaseAccountBean> BaseClient<C> getUserClient();

    /**
     * 添加需要测试的Controller，可以设置多个 <br>
     * 如果返回null，则 {@link #setup()} 不创建 mockMvc
     * 
     * @return 需要测试的Controller，可以设置多个
     */
    public abstract Object[] getControllers();

    /**
     * 返回测试的地址，不包括域名和端口
     * 
     * @return 测试的地址，不包括域名和端口
     */
    public abstract String getUrl();

    /**
     * 初始化 mock 并创建 mockMvc
     */
    public void setup() throws Exception {
        // Runs before getControllers so that fields annotated for Mockito are already set if
        // getControllers uses them.
        MockitoAnnotations.initMocks(this);
        Object[] controllers = getControllers();
        // A null or empty array leaves mockMvc as it was, so only the client-based helpers can be
        // used.
        if (controllers != null && controllers.length > 0) {
            // Standalone setup builds MockMvc around these controller instances without loading a
            // web application context.
            mockMvc = MockMvcBuilders.standaloneSetup(controllers).addFilter(springSecurityFilterChain).build();
        }
    }

    /** 测试创建 */
    @Test
    public abstract void aShouldCreate() throws Exception;

    /** 测试获取列表 */
    @Test
    public abstract void bShouldGetList() throws Exception;

    /** 测试获取单个 */
    @Test
    public abstract void cShouldGetOne() throws Exception;

    /** 测试更新 */
    @Test
    public abstract void dShouldModify() throws Exception;

    /** 测试删除单个 */
    @Test
    public abstract void eShouldDeleteOne() throws Exception;

    /**
     * 权限的前缀，如，BUSINESS:CF:[C R U D] <br>
     * 需要返回BUSINESS:CF <br>
     * 其中 [C R U D]， C:创建 R:读取 U:更新 D:删除
     */
    public abstract String getAuthPrefix();

    /**
     * 创建实体，会进行创建权限的测试
     * 
     * @param paras
     *            paras可以是 map参数 或者 key-value 的形式
     * @return T
     */
    @SuppressWarnings("unchecked")
    protected T create(Object... paras) throws Exception {
        // The token's user has its role set with the prefix plus :C authority, e.g. BUSINESS:CF:C,
        // so the request also checks that this authority is enough to create; paras become request
        // parameters through getParas.
        MvcResult result = expectSuccess(getTokenWithAuth(getAuthPrefix() + ":C"), RequestMethod.POST, getUrl(),
                getParas(paras));
        // 返回对象
        T t = (T) objMap.readerFor(getEntityClass()).readValue(result.getResponse().getContentAsString());
        return t;
    }

    /**
     * 获取当前实体类
     */
    @SuppressWarnings("unchecked")
    protected Class<T> getEntityClass() {
        // Delegates to BeanUtils.getTypedClass with the runtime subclass; the result is used for
        // every JSON read of a single entity.
        return (Class<T>) BeanUtils.getTypedClass(getClass());
    }

    /**
     * 获取列表，使用拥有 <code>[权限前缀 + :R]</code> 权限的用户请求
     * 
     * @param paras
     *            查询条件，可以是 key-value 也可以是 map
     * @return List
     */
    @SuppressWarnings("unchecked")
    protected List<T> getList(Object... paras) throws Exception {
        // Query parameters come from getParas, so a key-value pair or a map filters the list; with
        // no paras the list is unfiltered.
        MvcResult result = expectSuccess(getTokenWithAuth(getAuthPrefix() + ":R"), RequestMethod.GET, getUrl(),
                getParas(paras));

        String content = result.getResponse().getContentAsString();
        // Because T is erased at runtime, this read cannot target the concrete entity class; the
        // loop below re-reads each element of data with getEntityClass() and puts the result back
        // into the page.
        PageBean<T> page = objMap.readerFor(new TypeReference<PageBean<T>>() {}).readValue(content);
        List<T> list = new ArrayList<>();
        // Walks the raw data array node by node; each node is written back to JSON text and bound
        // to the entity class.
        Iterator<JsonNode> it = objMap.readTree(content).get("data").elements();
        while (it != null && it.hasNext()) {
            JsonNode node = it.next();
            String text = node.toString();
            T t = objMap.readValue(text, getEntityClass());
            list.add(t);
        }
        page.setData(list);
        return page.getData();
    }

    /**
     * 修改，会先根据参数获取实体，然后再修改，需要进行 <code>[参数权限前缀 + :U]</code> 的权限测试 <br>
     * 
     * @param searchKey
     *            参数
     * @param searchValue search Value
     * @param paras 其他参数
     * @return 如果修改成功，返回修改后的实体
     */
    protected T modify(String searchKey, Object searchValue, Object... paras) throws Exception {
        T entity = null;
        // 查找要修改的实体
        List<T> list = getList(searchKey, searchValue);
        // Fails when nothing matches the search, so the entity must exist; only the first match,
        // in the order the server returns, is modified by id.
        ValidateUtils.assertNotEmpty(list);
        entity = list.get(0);
        // 返回对象
        return modify(entity.getId(), paras);
    }

    /**
     * 修改，会先获取一个实体，然后再修改<br>
     * paras 第一个参数如果为map，则根据map的第一个kv 获取实体<br>
     * 否则会根据前两个参数为key-value 获取实体
     * @param paras
     *            参数，非 map 参数 或者单个 key-value ，等同于查询条件 也可以是 map
     * @return 修改后的实体
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected T modify(Object... paras) throws Exception {
        T entity = null;
        // An empty call cannot name a search, so it fails with ErrorMessage before any request is
        // sent.
        if(paras.length == 0) {
            throw new ErrorMessage("paras length is 0");
        }
        String searchKey;
        String searchValue;
        Object[] realPara;
        // A leading map supplies the search from its first entry in the map's iteration order, and
        // all arguments after it are the update. Example: ({name=a}, deleted, false) searches
        // name=a and sends deleted=false.
        if(paras[0] instanceof Map) {
            Map.Entry<String, Object> entry = ((Map<String, Object>) paras[0]).entrySet().iterator().next();
            searchKey = entry.getKey();
            searchValue = entry.getValue().toString();
            realPara = new Object[paras.length - 1];
            for(int i = 1; i < paras.length; i++) {
                realPara[i-1] = paras[i];
            }
        } else {
            // Otherwise the first two values are the search key and value and the rest is the
            // update. Example: (name, a, deleted, false) gives the same search and update as the
            // map form.
            searchKey = paras[0].toString();
            searchValue = paras[1].toString();
            realPara = new Object[paras.length - 2];
            for(int i = 2; i < paras.length; i++) {
                realPara[i-2] = paras[i];
            }
        }
        // 查找要修改的实体
        List<T> list = getList(searchKey, searchValue);
        // As in the other search form, no match fails here and only the first match is modified.
        ValidateUtils.assertNotEmpty(list);
        entity = list.get(0);
        // 返回对象
        return modify(entity.getId(), realPara);
    }

    /**
     * 修改，根据id进行修改，会进行权限测试<br>
     * 
     * @param id
     *            id
     * @param paras
     *            paras可以是 map参数 或者 key-value 的形式
     * @return T
     */
    @SuppressWarnings("unchecked")
    protected T modify(Long id, Object... paras) throws Exception {
        // Sends PUT to the url plus /id with a token carrying prefix plus :U and reads the reply
        // body as the updated entity.
        MvcResult result = expectSuccess(getTokenWithAuth(getAuthPrefix() + ":U"), RequestMethod.PUT, getUrl() + "/" + id,
                getParas(paras));
        // 返回对象
        return (T) objMap.readerFor(getEntityClass()).readValue(result.getResponse().getContentAsString());
    }

    /**
     * 返回任意一个实体，不要求实体存在
     * 
     * @return 返回任意一个实体
     */
    protected T getOne() throws Exception {
        // With no paras getParas yields an empty map, so this takes the first entity of an
        // unfiltered list; an empty list gives null instead of a failure.
        List<T> list = getList();
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 根据查询条件返回一个实体，不存在时返回null
     * 
     * @return 返回一个实体
     */
    protected T getOne(String searchKey, Object searchValue) throws Exception {
        // A null searchKey adds no filter, since getParas skips a pair whose key is null, so
        // getOne(null, null) behaves like getOne().
        List<T> list = getList(searchKey, searchValue);
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 根据ID 返回实体，要求实体存在
     * 
     * @param id
     *            id
     * @return 实体
     */
    @SuppressWarnings("unchecked")
    protected T getOne(Long id) throws Exception {
        // 试图获取一个实体
        MvcResult result = expectSuccess(getTokenWithAuth(getAuthPrefix() + ":R"), RequestMethod.GET, getUrl() + "/" + id,
                null);
        // 返回对象
        return (T) objMap.readerFor(getEntityClass()).readValue(result.getResponse().getContentAsString());
    }

    /**
     * 删除任意一个实体，没有实体时返回null
     * 
     * @return 返回被删除的实体
     */
    protected T deleteOne() throws Exception {
        // Both arguments are null, so the (String, Object) overload is chosen over the varargs
        // one; it lists without a filter and deletes the first entity found.
        return deleteOne(null, null);
    }

    /**
     * 根据map参数的第一个kv删除一个实体，没有实体时返回null<br>
     * 参数要可接受的map类型 ，如 {"id":1}
     * 
     * @return 返回被删除的实体
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected T deleteOne(Object... paras) throws Exception {
        String searchKey = null;
        String searchValue = null;
        // Only map arguments are read; when several are given the last one wins and its first
        // entry becomes the search. Non-map arguments are ignored, so with no map the search is
        // unfiltered.
        for (Object para : paras) {
            if (para instanceof Map) {
                Map.Entry<String, Object> entry = ((Map<String, Object>) para).entrySet().iterator().next();
                searchKey = entry.getKey();
                searchValue = entry.getValue().toString();
            }
        }
        return deleteOne(searchKey, searchValue);
    }

    /**
     * 删除一个实体，没有实体时返回null <br>
     * 删除后会将实体的 deleted 恢复为 false
     * 
     * @param searchKey
     *            search key
     * @param searchValue search value
     * @return 返回被删除的实体
     */
    protected T deleteOne(String searchKey, Object searchValue) throws Exception {
        // Null means nothing matched, and then no delete request is sent.
        T entity = getOne(searchKey, searchValue);
        if (entity != null) {
            // Deletes by id with a :D token, then sends deleted=false through modify with a :U
            // token so the record stays usable by later tests; the entity returned is the one read
            // from the delete reply, not the restored one.
            entity = deleteOne(entity.getId());
            // 将对象恢复
            modify(entity.getId(), "deleted", false);
            return entity;
        }
        return null;
    }

    /**
     * 删除一个实体，务必要保证有一个实体存在，不然会抛出异常
     * 
     * @param id
     *            要删除的实体id
     * @return 返回被删除的实体
     */
    @SuppressWarnings("unchecked")
    protected T deleteOne(Long id) throws Exception {
        // 删除实体
        MvcResult result = expectSuccess(getTokenWithAuth(getAuthPrefix() + ":D"), RequestMethod.DELETE,
                getUrl() + "/" + id, null);
        // 返回对象
        return (T) objMap.readerFor(getEntityClass()).readValue(result.getResponse().getContentAsString());
    }

    /**
     * 调用并操作成功的情况，该情况应该返回2xx，否则测试失败 <br>
     * 调用http请求，获取返回结果，返回2xx成功
     * 
     * @param method
     *            http的方法
     * @param url
     *            请求的地址
     * @param params
     *            请求的参数
     * @return 返回的结果
     */
    public MvcResult expectSuccess(RequestMethod method, String url, LinkedMultiValueMap<String, String> params) throws Exception {
        // Sends no Authorization header, so it suits endpoints open to anonymous callers; mockMvc
        // must have been built by setup.
        return expectSuccess(mockMvc, null, method, url, params);
    }

    /**
     * get参数
     * @param paras 参数列表，可以key-value 也可以是 map
     * @return 参数
     */
    @SuppressWarnings("unchecked")
    public LinkedMultiValueMap<String, String> getParas(Object... paras) throws Exception {
        // LinkedMultiValueMap keeps insertion order and allows repeated keys, and every value is
        // stored as its toString(). Example: (name, a, {page=1}) gives name=a, then page=1.
        LinkedMultiValueMap<String, String> paraM = new LinkedMultiValueMap<>();
        // The index moves by 2 for a key-value pair and by 1 for a map, so pairs and maps can be
        // mixed in any order.
        for (int i = 0; paras != null && i < paras.length; ) {
            // A null key drops both itself and the value after it: (null, x, k, v) yields only
            // k=v.
            if(paras[i] == null) {
                // 跳过 key 为 null 的 key-value
                i += 2;
                continue;
            }
            if(paras[i] instanceof Map) {
                Map<String, Object> map = (Map<String, Object>)paras[i];
                for(Map.Entry<String, Object> entry : map.entrySet()) {
                    paraM.add(entry.getKey(), entry.getValue().toString());
                }
                i++;
            } else {
                // A pair whose value is null is also skipped without adding the key.
                if (paras[i] != null && paras[i + 1] != null)
                    paraM.add(paras[i].toString(), paras[i + 1].toString());
                i += 2;
            }
        }
        return paraM;
    }

    /**
     * 调用并操作成功的情况，该情况应该返回2xx，否则测试失败 <br>
     * 调用http请求，获取返回结果，返回2xx成功
     * 
     * @param token
     *            token
     * @param method
     *            http的方法
     * @param url
     *            请求的地址
     * @param params
     *            请求的参数
     * @return 返回的结果
     */
    public MvcResult expectSuccess(String token, RequestMethod method, String url, LinkedMultiValueMap<String, String> params) throws Exception {
        return expectSuccess(mockMvc, token, method, url, params);
    }

    /**
     * Static form used by the instance overloads: builds and performs the request, fails the test
     * unless the status is 2xx, and returns the result so callers can read the body.
     */
    public static MvcResult expectSuccess(MockMvc mvc, String token, RequestMethod method, String url, LinkedMultiValueMap<String, String> params) throws Exception {
        ResultActions resultAction = getResultActions(mvc, token, method, url, params);
        MvcResult result = resultAction.andExpect(MockMvcResultMatchers.status().is2xxSuccessful()).andReturn();
        Assert.assertNotNull(result);
        return result;
    }

    /**
     * Maps the four supported RequestMethod values to MockMvc builders; any other method throws
     * before a request is made. Parameters go in as request parameters, not as a body, and each
     * request and response is printed through MockMvcResultHandlers.
     */
    private static ResultActions getResultActions(MockMvc mvc, String token, RequestMethod method, String url, LinkedMultiValueMap<String, String> params) throws Exception {
        MockHttpServletRequestBuilder builder = null;
        if (method == RequestMethod.PUT) {
            builder = MockMvcRequestBuilders.put(url);
        } else if (method == RequestMethod.GET) {
            builder = MockMvcRequestBuilders.get(url);
        } else if (method == RequestMethod.POST) {
            builder = MockMvcRequestBuilders.post(url);
        } else if (method == RequestMethod.DELETE) {
            builder = MockMvcRequestBuilders.delete(url);
        } else {
            throw new Exception("Unsupported method");
        }
        // Null params, as passed by getOne(Long) and deleteOne(Long), send no parameters.
        if (params != null) {
            builder = builder.params(params);
        }
        ResultActions resultAction = null;
        // Without a token no Authorization header is set; with one, the header takes the OAuth2
        // Bearer form.
        if(token == null) {
            resultAction = mvc.perform(builder.characterEncoding("UTF-8")).andDo(MockMvcResultHandlers.print());
        } else {
            resultAction = mvc.perform(builder.characterEncoding("UTF-8").header("Authorization", "Bearer " + token)).andDo(MockMvcResultHandlers.print());
        }
        return resultAction;
    }

    /**
     * 调用http请求，操作请求报错
     * 
     * @param method
     *            http的方法
     * @param url
     *            请求的地址
     * @param params
     *            请求的参数
     * @return 返回的结果
     */
    public MvcResult expectError(RequestMethod method, String url, LinkedMultiValueMap<String, String> params, Integer errorCode) throws Exception {
        // Without a token these requests take the unauthenticated path through the security
        // filter.
        return expectError(mockMvc, null, method, url, params, errorCode);
    }

    /**
     * 调用http请求，操作请求报错
     * 
     * @param token
     *            token
     * @param method
     *            http的方法
     * @param url
     *            请求的地址
     * @param params
     *            请求的参数
     * @return 返回的结果
     */
    public MvcResult expectError(String token, RequestMethod method, String url, LinkedMultiValueMap<String, String> params, Integer errorCode) throws Exception {
        return expectError(mockMvc, token, method, url, params, errorCode);
    }

    /**
     * 调用http请求，操作请求报错
     * 
     * @param token
     *            token
     * @param method
     *            http的方法
     * @param url
     *            请求的地址
     * @param params
     *            请求的参数
     * @return 返回的结果
     */
    public MvcResult expectError(String token, RequestMethod method, String url, LinkedMultiValueMap<String, String> params) throws Exception {
        // A null errorCode checks only for a 4xx status and skips reading the body.
        return expectError(mockMvc, token, method, url, params, null);
    }

    /**
     * Expects any 4xx status; when errorCode is given, the body is also read as ErrorMessage and
     * its statusCode must equal errorCode, which is compared apart from the HTTP status itself.
     */
    public static MvcResult expectError(MockMvc mvc, String token, RequestMethod method, String url, LinkedMultiValueMap<String, String> params, Integer errorCode) throws Exception {
        ResultActions resultAction = getResultActions(mvc, token, method, url, params);
        MvcResult result = resultAction.andExpect(MockMvcResultMatchers.status().is4xxClientError()).andReturn();
        Assert.assertNotNull(result);
        if(errorCode != null) {
            ErrorMessage errorMessage = objMap.readerFor(ErrorMessage.class).readValue(result.getResponse().getContentAsString());
            Assert.assertNotNull(errorMessage);
            Assert.assertEquals(errorCode.intValue(), errorMessage.getStatusCode());
        }

        return result;
    }

    /**
     * 根据返回的列表，随机返回列表中的一个实体，如果该列表为空，返回null
     * 
     * @param entities
     *            列表
     * @return 实体 或者 null
     */
    protected <M> M getRandom(List<M> entities) {
        // A null or empty list gives null rather than failing.
        if (entities == null || entities.size() == 0)
            return null;
        // A fresh Random per call picks each index from 0 to size - 1 with equal chance; e.g. a
        // list of 3 yields index 0, 1 or 2.
        return entities.get(new Random().nextInt(entities.size()));
    }

    /**
     * 根据返回的列表，随机返回列表中的一个实体，如果该列表为空，返回null
     * 
     * @param entities
     *            列表
     * @return 实体 或者 null
     */
    protected <M> M getRandom(@SuppressWarnings("unchecked") M... entities) {
        // Same rules as the list form; a call with no arguments passes an empty array and so gives
        // null.
        if (entities == null || entities.length == 0)
            return null;
        return entities[new Random().nextInt(entities.length)];
    }

    /**
     * 获取一个服务实体，获取失败返回空
     * 
     * @param client
     *            服务类
     * @param paras
     *            参数
     * @return 结果
     */
    protected <M extends BaseBean> M getOne(BaseClient<M> client, Map<String, Object> paras) {
        // Any exception from the client is printed and turned into null, so callers cannot tell a
        // failed call from an empty result.
        try {
            PageBean<M> page = client.getPage(paras);
            // Only the first entity of the returned page is used.
            if (page.getData() == null || page.getData().isEmpty())
                return null;
            return page.getData().get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取服务的分页结果，获取失败或者没有数据返回空
     * @param client
     *            服务类
     * @param paras
     *            参数
     * @return 结果
     */
    protected <M extends BaseBean> PageBean<M> getPage(BaseClient<M> client, Map<String, Object> paras) {
        try {
            // Same handling as getOne above, but the whole page is returned; an empty page also
            // becomes null.
            PageBean<M> page = client.getPage(paras);
            if (page.getData() == null || page.getData().isEmpty())
                return null;
            return page;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 创建或者修改一个服务，bean 为null的时候创建，否则修改
     * @param client 服务
     * @param bean 实体
     * @param paras 参数
     * @return 实体
     */
    protected <M extends BaseBean> M createOrModify(BaseClient<M> client, M bean, Map<String, Object> paras) throws ErrorMessage  {
        // A non-null bean is updated by its id with paras; a null bean means none was found, so
        // one is created from paras.
        if(bean != null) {
            bean = ClientUtils.modify(client, bean.getId(), paras);
        } else {
            bean = ClientUtils.create(client, paras);
        }
        return bean;
    }

    /**
     * 根据权限获取一个用户的token，权限不存在时会创建，可设置多个权限
     * 
     * @param auths
     *            权限列表
     * @return 用户的token
     */
    protected String getTokenWithAuth(String... auths) throws Exception {
        // Uses the shared test account name and password from Constants, so each call reuses the
        // same user and role.
        return getTokenWithNamePwdAndAuth(Constants.TestAuthName, Constants.TestPwd, auths);
    }

    /**
     * 根据用户名密码和权限获取一个用户的token，权限不存在时会创建，可设置多个权限
     * 
     * @param name
     *            用户名
     * @param password
     *            密码
     * @param auths
     *            权限列表
     * @return 用户的token
     */
    public String getTokenWithNamePwdAndAuth(String name, String password, String... auths) throws Exception {
        // The role is named after the user and set to the given authorities before the user is
        // created or updated with it, so the token is requested after the role change.
        RoleBean role = createRole(name, auths);
        BaseAccountBean user = createUser(name, role);
        // Requests an OAuth2 password grant with scope ui for the user's username and the given
        // password.
        Oauth2TokenBean token = oauthClient.getToken(ClientUtils.getPara("username", user.getUsername(), "password", password, "scope", "ui", "grant_type", "password"));
        return token.getAccess_token();
    }

    /**
     * 根据权限名称，创建（获取）一个权限实体
     * 
     * @param auth
     *            权限名称
     * @return 权限实体
     */
    public AuthorityBean createAuth(String auth) throws Exception {
        // Looks the authority up by name first and creates it, with the name as its description,
        // only when absent, so repeated calls do not duplicate it.
        AuthorityBean authority = ClientUtils.getFirstOne(authClient, "authority", auth);
        if (authority == null)
            authority = ClientUtils.create(authClient, "authority", auth, "description", auth);
        return authority;
    }

    /**
     * get Role by name and auths , if not exist , create it
     * 
     * @param roleName
     *            role name
     * @param auths
     *            ROLE auths
     * @return ROLE
     */
    public RoleBean createRole(String roleName, String... auths) throws Exception {
        // Each authority is fetched or created first and its id collected for the role's
        // authoritiesIds; with no auths the list is empty.
        List<Long> authIds = new ArrayList<>();
        for (String auth : auths) {
            AuthorityBean authority = createAuth(auth);
            authIds.add(authority.getId());
        }
        RoleBean role = ClientUtils.getFirstOne(roleClient, "name", roleName);
        // Updates the found role or creates one when none exists, sending name, description and
        // the id list each time.
        role = ClientUtils.createOrModify(roleClient, role, "name", roleName, "description", roleName, "authoritiesIds", authIds);
        return role;
    }

    /**
     * get user by name and roles, if not exists, create it
     * @param name user name
     * @param role user default role
     * @return user
     */
    protected BaseAccountBean createUser(String name, RoleBean role) throws Exception {
        // A nameLike search, so an existing user whose name contains name may be matched; the
        // first result is used.
        BaseAccountBean user = ClientUtils.getFirstOne(getUserClient(), "nameLike", name);
        // Default phone for a new user when no earlier test phone is found.
        String phone = Constants.TestPhoneStart;
        if (user == null) {
            // For a new user, the highest phone starting with the test prefix is found by sorting
            // on phone in descending order, and the next number is used; e.g. a latest phone of
            // 100 gives 101. The phone must parse as a long.
            BaseAccountBean latestUser = ClientUtils.getFirstOne(getUserClient(), "phoneLike", Constants.TestPhonePref, Constants.SORT, "phone", Constants.ORDER, Constants.ORDER_DESC);
            if(latestUser != null)
                phone = String.valueOf(Long.parseLong(latestUser.getPhone()) + 1);
        } else {
            // An existing user keeps its phone so the update leaves it as it is.
            phone = user.getPhone();
        }

        // rolesIds is sent as a bracketed list string, e.g. role id 7 gives [7]; the user is
        // updated when found, otherwise created.
        user = ClientUtils.createOrModify(getUserClient(), user, "name", name, "phone", phone, "idNum", "123456789012345678", "rolesIds", "[" + role.getId() + "]");
        return user;
    }

    /**
     * 获取一个没有任何权限的用户的token
     * 
     * @param auth
     *            去除的权限
     * @return 用户的token
     */
    protected String getTokenWithoutAuth(String auth) throws Exception {
        return getTokenWithNamePwdWithoutAuth(Constants.TestAuthName, Constants.TestPwd, auth);
    }

    /**
     * 根据用户名密码获取一个没有任何权限的用户的token
     * 
     * @param name
     *            用户名
     * @param pwd
     *            密码
     * @param auth
     *            去除的权限
     * @return 用户的token
     */
    protected String getTokenWithNamePwdWithoutAuth(String name, String pwd, String auth) throws Exception {
        // The role is created or modified with an empty authority list, so the user gets no
        // authorities through this role.
        RoleBean role = createRole(name);
        BaseAccountBean user = createUser(name, role);
        Oauth2TokenBean token = oauthClient.getToken(ClientUtils.getPara("username", user.getUsername(), "password", pwd, "scope", "ui", "grant_type", "password"));
        return token.getAccess_token();
    }

    /**
     * 根据用户名密码获取一个用户的token
     * 
     * @param username
     *            用户名
     * @param pwd
     *            密码
     * @return 用户的token
     */
    protected String getToken(String username, String pwd) throws Exception {
        // Issues a password-grant token for an existing account without creating or changing users
        // or roles.
        Oauth2TokenBean token = oauthClient.getToken(ClientUtils.getPara("username", username, "password", pwd, "scope", "ui", "grant_type", "password"));
        return token.getAccess_token();
    }

    /**
     * 获取用户ID，通过 Token 的 claims
     * 
     * @param token
     *            用户的token
     * @return 用户ID
     */
    protected Long getUserId(String token) {
        // Reads the user_id claim from the token's payload through BeanUtils.parseToken.
        TokenPayloadBean payload = BeanUtils.parseToken(token, TokenPayloadBean.class);
        return payload.getUser_id();
    }

    /**
     * 获取当前日期的 时间戳
     * 
     * @return 当前日期的 时间戳
     */
    protected long getDateNum() {
        // Milliseconds since the epoch, used as a name suffix by getTestDateName.
        Date date = new Date();
        return date.getTime();
    }

    /**
     * 获取一个测试的名字，命名方式为： <code>TEST</code> + 时间戳
     * 
     * @return 名字
     */
    protected String getTestDateName() {
        // Prefix from Constants followed by the current millisecond count, so two calls in the
        // same millisecond give the same name.
        return Constants.TestNamePref + getDateNum();
    }

    /**
     * 获取当前时间的 ISO 格式字符串
     * 
     * @return 当前时间
     */
    protected String getCurrentDateStr() {
        // Formatted by StringUtils.getIsoDateTimeString from the current time.
        return StringUtils.getIsoDateTimeString(new Date());
    }

    /**
     * 获取下一个可用的手机号
     * 
     * @param classType
     *            用户类型
     * @return 紧跟最后一个用户的手机号
     */
    protected String getNextTestPhone(int classType) {
        // Uses the injected UserClient, filtered by classType and sorted by phone descending, and
        // returns the number after the highest phone; with no account of that type the start phone
        // from Constants is returned.
        BaseAccountBean account = ClientUtils.getFirstOne(userClient, ClientUtils.getPara(Constants.ORDER, Constants.ORDER_DESC, Constants.SORT, "phone", "classType", classType));
        if (account == null)
            return Constants.TestPhoneStart;
        return String.valueOf(Long.parseLong(account.getPhone()) + 1);
    }
    
    /**
     * Looks up, by exact name through the injected UserClient, the shared account that
     * getTokenWithAuth and getTokenWithoutAuth create or update.
     */
    protected BaseAccountBean getTestAuthUser() {
        return ClientUtils.getFirstOne(userClient, "name", Constants.TestAuthName);
    }
}
