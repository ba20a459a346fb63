/*
 * Registers a service's permissions and configuration with remote account services when the Spring
 * context starts. initialize first scans controller classes for PreAuthorize expressions, turns
 * each extracted authority string into a described AuthorityBean and posts them through
 * AuthorityClient. It then stamps every configured ConfigBean with the service name, posts them
 * through ConfigClient, and finally merges subclass error messages into the shared ErrorMessage
 * map. A failed post does not stop startup: it is retried on one daemon Timer shared by both
 * steps, so a timer created by either step makes the other log its attempts as retries.
 */
package com.ixvoria.base.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvoria.base.bean.ConfigBean;
import com.ixvoria.base.bean.ConfigsBean;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.account.AuthorityBean;
import com.ixvoria.base.client.account.AuthorityClient;
import com.ixvoria.base.client.account.ConfigClient;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.ValidateUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
@Configuration
@EnableConfigurationProperties(ConfigsBean.class)
public abstract class BaseInit
{
    protected final Logger logger=LoggerFactory.getLogger(this.getClass());
    protected ObjectMapper objMap = BeanUtils.objMap;

    /**
     * Delays in milliseconds as Timer.schedule expects: 30 s for authorities, 20 s for configs.
     */
    final public static int RETRY_AUTH_DELAY = 30000;
    final public static int RETRY_CONFIG_DELAY = 20000;

    @Autowired
    private AuthorityClient authorityClient;
    @Autowired
    private ConfigClient configClient;

    /**
     * Created on the first failure and reused afterwards; its presence is also what switches the
     * log lines to the retry wording.
     */
    private Timer timer;
    
    @Autowired
    public ConfigsBean configs;

    @PostConstruct
    public void initialize() throws Exception
    {
        // A registration failure only schedules a retry, so the config step and the message merge
        // still run afterwards.
        initAuthorities();
        initConfigs();

        Map<Integer, String> message = getExtendErrorMessage();
        // A subclass may return null to add nothing; otherwise its codes overwrite existing
        // entries with the same key.
        if (message != null)
        {
            ErrorMessage.errMsgMap.putAll(message);
        }
    }

    private void initConfigs()
    {
        // With no configs nothing is sent and no retry is scheduled.
        if(!ValidateUtils.isEmpty(configs.getConfigs())){
            if (timer != null)
            {
                logger.info("retry initConfigs after 20 seconds.");
            }
            else
            {
                logger.info("first initConfigs");
            }
    
            for (ConfigBean config : configs.getConfigs())
            {
                config.setService(getServiceName());
            }
    
            try
            {
                configClient.init(ClientUtils.getParaStr("configs", StringUtils.objToJson(configs.getConfigs())));
                logger.info("initConfigs succeed");
            }
            catch (Exception e)
            {
                logger.error("initConfigs failed, will retry after 20 seconds");
    
                if (timer == null)
                {
                    timer = new Timer(true);
                }
                // Each retry reruns the whole method, re-stamping and re-posting all configs, and
                // reschedules itself until a post succeeds.
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        initConfigs();
                    }
                }, RETRY_CONFIG_DELAY);
            }
        }
        else{
            logger.info("initConfigs has no config, do nothing");
        }
        
    }

    public abstract Map<Integer, String> getExtendErrorMessage();

    protected Set<String> getAuthStrs()
    {

        Set<String> authorities = new HashSet<String>();
        // first is check the annotation "preAuthorize"
        try
        {
            logger.debug("Start to rebuildPrivilageDataFromControllerAnnotation...");

            Set<BeanDefinition> beanDefinitions = new HashSet<>();
            // 可以指定包扫描，即：那些类进入了候选类的集合

            ClassPathScanningCandidateComponentProvider scan =
                new ClassPathScanningCandidateComponentProvider(false);
            // 只扫被Controller注解的Controller类
            scan.addIncludeFilter(new AnnotationTypeFilter(Controller.class));
            // Passing false above turns off the default component filters, so only classes
            // carrying Controller under these packages become candidates.
            String[] packages = {"com.ixvoria"};
            for (String pkg : packages)
            {
                beanDefinitions.addAll(scan.findCandidateComponents(pkg));
            }

            ClassPool pool = ClassPool.getDefault();
            // Adds this class's loader as a lookup path, so the pool can locate the application
            // classes found by the scan.
            pool.insertClassPath(new ClassClassPath(this.getClass()));
            for (BeanDefinition beanDefinition : beanDefinitions)
            {
                // 加载类到运行环境:beanDefinition.getBeanClassName()就是类的权限定名
                String className = beanDefinition.getBeanClassName();
                CtClass cc = pool.get(className);
                // 获取该类的所有方法
                CtMethod[] methods = cc.getMethods();
                for (CtMethod m : methods)
                {
                    // 遍历所有方法 逐个判断方法PreAuthorize注解
                    PreAuthorize rp = (PreAuthorize) m.getAnnotation(PreAuthorize.class);
                    if (rp != null)
                    {
                        // The expression text is parsed into authority strings; the set merges
                        // duplicates across methods and classes.
                        List<String> authStrs = StringUtils.extractAuthorities(rp.value());
                        authorities.addAll(authStrs);
                    }
                }
            }

        }
        catch (Exception e)
        {
            // A scan failure gives no authorities, so no partial set is registered.
            e.printStackTrace();
            authorities.clear();
        }

        return authorities;
    }

    protected void initAuthorities()
    {
        if (timer != null)
        {
            logger.info("retry initAuthorities after 30 seconds.");
        }
        else
        {
            logger.info("first initAuthorities");
        }

        Set<AuthorityBean> authorities = new HashSet<AuthorityBean>();
        Set<String> authStrs = getAuthStrs();
        // An empty result, including one from a failed scan, returns without registering and
        // without scheduling a retry.
        if (ValidateUtils.isEmpty(authStrs))
        {
            return;
        }

        for (String authStr : authStrs)
        {
            AuthorityBean auth = new AuthorityBean();
            auth.setAuthority(authStr);

            // Strings whose module code has no description come back null and are left out of the
            // registration.
            String authDesc = getAuthDescStr(authStr);
            if (StringUtils.isEmpty(authDesc))
            {
                continue;
            }
            auth.setDescription(authDesc);

            authorities.add(auth);
        }

        try
        {
            authorityClient.register(ClientUtils.encodeBody(ClientUtils.getPara("authorities", StringUtils.objToJson(authorities))));
            logger.info("initAuthorities succeed");
        }
        catch (Exception e)
        {
            logger.error("initAuthorities failed, will retry after 30 seconds");

            if (timer == null)
            {
                timer = new Timer(true);
            }
            // A retry reruns the full method, including a fresh classpath scan, and reschedules
            // itself on each failure.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    initAuthorities();
                }
            }, RETRY_AUTH_DELAY);
        }

    }

    protected abstract String getServiceName();

    protected abstract Map<String, String> getAuthDesc();

    protected String getAuthDescStr(String authStr)
    {
        // Builds "service:module:action" and describes only strings with exactly three
        // colon-separated parts. The middle part must be a key of getAuthDesc, or null is
        // returned; the last part maps U, C, R and D to fixed verbs, and any other value is
        // appended as is. Example: service "S", string "x:ROL:R", ROL mapped to "role" gives
        // "S:role:读取"; a string with another number of parts gives just "S:".
        String desc = getServiceName() + ":";
        String[] authStrs = authStr.split(":");
        if (authStrs.length == 3)
        {
            Map<String, String> authMap = getAuthDesc();
            if (!authMap.containsKey(authStrs[1]))
            {
                return null;
            }

            desc += authMap.get(authStrs[1]);
            desc += ":";
            switch (authStrs[2])
            {
                case "U":
                    desc += "修改";
                    break;
                case "C":
                    desc += "创建";
                    break;
                case "R":
                    desc += "读取";
                    break;
                case "D":
                    desc += "删除";
                    break;
                default:
                    desc += authStrs[2];
            }
        }

        return desc;
    }
}
