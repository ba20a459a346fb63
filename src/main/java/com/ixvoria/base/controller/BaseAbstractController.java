/*
 * Base for web controllers that turns results and errors into JSON strings for the HTTP response.
 * A catch-all exception handler walks an exception's cause chain, maps the first known exception
 * type onto an ErrorMessage code and prints that error's JSON. The getObjStr overloads can set a
 * status, run preReturn on entities (alone, in a List or in a PageEntity's data) and serialize
 * with a Jackson view that defaults to Detail. The getErrStr overloads all end in one method that
 * sets the status and returns the ErrorMessage's JSON, using 403 for ERR_NO_AUTHORITY and 400
 * otherwise. The remaining static helpers pass parameter reading and checks on to BaseService.
 */
package com.ixvoria.base.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.PageEntity;
import com.ixvoria.base.entity.BaseEntity;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.JsonViews;
import com.ixvoria.utils.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

public abstract class BaseAbstractController {

    /**
     * getClass() is resolved at run time, so log lines carry the concrete subclass's name rather
     * than this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected static final ObjectMapper objMap = BeanUtils.objMap;

    /**
     * Spring calls this for any Exception raised by a handler in this controller hierarchy; the
     * status is fixed at 400 for every case, including authority errors, and the body is printed
     * straight to the response writer instead of being returned.
     */
    @ExceptionHandler(value = Exception.class)
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public void handleError(HttpServletRequest req, HttpServletResponse rsp, Exception ex) {
        logger.error("Request: " + req.getRequestURL() + " raised " + ex);
        ex.printStackTrace();
        ErrorMessage errorMessage = null;
        Throwable cause = ex;
        // The loop overwrites this on every step, so when no known type matches it ends up holding
        // the message of the deepest cause in the chain.
        String messageStr = ex.getMessage();
        while (cause != null) {
            messageStr = cause.getMessage();
            if (cause instanceof MissingServletRequestParameterException) {
                // The parameter name is cut from the top-level message between the two markers;
                // for "Required String parameter 'id' is not present", index lands just past
                // "parameter '" (11 characters later) and the substring is "id".
                String message = ex.getMessage();
                String START = "parameter \'", END = "\' is not present";
                int index = message.indexOf(START) + START.length();
                int indexEnd = message.indexOf(END);
                String para = message.substring(index, indexEnd);
                errorMessage = new ErrorMessage(ErrorMessage.ERR_PARA_IS_REQUIRED, para);
                break;
            } else if (cause instanceof ErrorMessage) {
                errorMessage = (ErrorMessage) cause;
                break;
            } else if (cause instanceof MethodArgumentTypeMismatchException) {
                errorMessage = new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, cause.getMessage());
                break;
            } else if (cause instanceof AccessDeniedException) {
                errorMessage = new ErrorMessage(ErrorMessage.ERR_NO_AUTHORITY);
                break;
            }
            // The walk stops at the first match or when getCause returns null, so the outermost
            // recognised exception wins.
            cause = cause.getCause();
        }
        if (errorMessage == null) {
            // Nothing in the chain was recognised, so the error falls back to an internal-process
            // code carrying the deepest message.
            errorMessage = new ErrorMessage(ErrorMessage.ERR_INTERNAL_PROCESS, messageStr);
        }
        try {
            // The encoding is set before getWriter is called; under the servlet API, setting it
            // afterwards has no effect on the writer, and non-ASCII text would not be sent as
            // UTF-8.
            rsp.setCharacterEncoding("UTF-8");
            rsp.getWriter().print(errorMessage.getJsonError());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overloads that take a status set it first; if serialization then fails, the final overload
     * replaces that status with 500.
     */
    public static String getObjStr(HttpServletResponse rsp, int rspCode, Object obj) {
        rsp.setStatus(rspCode);
        return getObjStr(rsp, obj);
    }

    public static String getObjStr(HttpServletResponse rsp, int rspCode, Object obj, Class<?> jsonViewClass) {
        rsp.setStatus(rspCode);
        return getObjStr(rsp, obj, jsonViewClass);
    }

    public static String getObjStr(HttpServletResponse rsp, Object obj) {
        return getObjStr(rsp, obj, JsonViews.Detail.class);
    }

    /**
     * Strings are returned as they are, without JSON quoting, and an ErrorMessage is rendered
     * through its own getJsonError; otherwise preReturn runs on every BaseEntity about to be
     * serialized, skipping non-entity list items and a PageEntity whose data is null.
     */
    public static String getObjStr(HttpServletResponse rsp, Object obj, Class<?> jsonViewClass) {
        try {
            if (obj instanceof String) return (String) obj;
            if (obj instanceof ErrorMessage) return ((ErrorMessage) obj).getJsonError();
            if (obj instanceof BaseEntity) {
                ((BaseEntity) obj).preReturn();
            } else if (obj instanceof List) {
                for (Object listObj : (List) obj) {
                    if (listObj instanceof BaseEntity) {
                        ((BaseEntity) listObj).preReturn();
                    }
                }
            } else if (obj instanceof PageEntity) {
                List data = ((PageEntity) obj).getData();
                if (data != null) {
                    for (Object listObj : data) {
                        if (listObj instanceof BaseEntity) {
                            ((BaseEntity) listObj).preReturn();
                        }
                    }
                }
            }
            return StringUtils.objToJson(jsonViewClass, obj);
        } catch (Exception e) {
            // Any failure yields status 500 and a JSON parse error; if even that cannot be
            // serialized, a fixed literal JSON string is returned so the caller always gets a
            // body.
            rsp.setStatus(500);
            e.printStackTrace();
            try {
                return StringUtils.objToJson(new ErrorMessage(ErrorMessage.ERR_PARSE_JSON, null));
            } catch (ErrorMessage errorMessage) {
                errorMessage.printStackTrace();
                return "{\"statusCode\": 1, \"errorMessage\":\"解析错误\"}";
            }
        }
    }

    /**
     * Overloads without a status use 400.
     */
    public static String getErrStr(HttpServletResponse rsp, int errCode) {
        return getErrStr(rsp, 400, errCode, null);
    }

    public static String getErrStr(HttpServletResponse rsp, int rspCode, int errCode) {
        return getErrStr(rsp, rspCode, errCode, null);
    }

    public static String getErrStr(HttpServletResponse rsp, int errCode, String errorStr) {
        return getErrStr(rsp, 400, errCode, errorStr);
    }

    /**
     * Any exception other than an ErrorMessage is wrapped through the ErrorMessage constructor;
     * the status is 403 only when the resulting code is ERR_NO_AUTHORITY, otherwise 400.
     */
    public static String getErrStr(HttpServletResponse rsp, Exception exception) {
        ErrorMessage errorMessage = null;
        if (exception instanceof ErrorMessage) {
            errorMessage = (ErrorMessage) exception;
        } else {
            errorMessage = new ErrorMessage(exception);
        }
        return getErrStr(rsp, errorMessage.getStatusCode() == ErrorMessage.ERR_NO_AUTHORITY ? 403 : 400, errorMessage);
    }

    /**
     * @param errorMessage 错误信息
     */
    public static String getErrStr(HttpServletResponse rsp, ErrorMessage errorMessage) {
        return getErrStr(rsp, errorMessage.getStatusCode() == ErrorMessage.ERR_NO_AUTHORITY ? 403 : 400, errorMessage);
    }

    /**
     * 处理来自openfeign的异常
     */
    public static String getExceptionErrStr(HttpServletResponse rsp, Exception e) {
        // ClientUtils turns the exception into an ErrorMessage, passing ERR_INTERNAL_PROCESS as
        // the default code; the status then follows the same 403/400 rule.
        return getErrStr(rsp, ClientUtils.getFeignExeceptionMessage(e, ErrorMessage.ERR_INTERNAL_PROCESS));
    }

    /**
     * 处理来自openfeign的异常
     *
     * @param defaultErrorCode 默认异常错误码
     */
    public static String getExceptionErrStr(HttpServletResponse rsp, Exception e, int defaultErrorCode) {
        return getErrStr(rsp, ClientUtils.getFeignExeceptionMessage(e, defaultErrorCode));
    }

    /**
     * 处理来自openfeign的异常
     *
     * @param defaultErrorCode 默认异常错误码
     */
    public static String getFeignErrStr(HttpServletResponse rsp, Exception e, int defaultErrorCode, String defaultErrorMessage) {
        return getErrStr(rsp, ClientUtils.getFeignExeceptionMessage(e, defaultErrorCode, defaultErrorMessage));
    }

    /**
     * Every getErrStr path ends here: the status is set on the response, but the JSON is only
     * returned, so the caller must send it as the body.
     */
    public static String getErrStr(HttpServletResponse rsp, int rspCode, ErrorMessage errorMessage) {
        rsp.setStatus(rspCode);
        return errorMessage.getJsonError();
    }

    /**
     * Maps the "view" entry onto a JsonViews class, and unrecognised values keep defaultView; the
     * key is removed whether or not it matched, so paras must be mutable. Example: {view: "full",
     * name: "x"} returns Full and leaves {name: "x"}.
     */
    public static Class getView(Map<String, Object> paras, Class defaultView) {
        Class view = defaultView;
        if (paras.containsKey("view")) {
            switch (paras.get("view").toString()) {
                case "list":
                    view = JsonViews.List.class;
                    break;
                case "detail":
                    view = JsonViews.Detail.class;
                    break;
                case "full":
                    view = JsonViews.Full.class;
                    break;
                case "fusion_list":
                    view = JsonViews.FusionList.class;
                    break;
                case "fusion_detail":
                    view = JsonViews.FusionDetail.class;
                    break;
            }
            paras.remove("view");
        }
        return view;
    }

    /**
     * errorStr may be null, as the shorter overloads pass.
     */
    public static String getErrStr(HttpServletResponse rsp, int rspCode, int errCode, String errorStr) {
        ErrorMessage errMsg = new ErrorMessage(errCode, errorStr);
        return getErrStr(rsp, rspCode, errMsg);
    }

    /**
     * These static helpers only forward to the BaseService methods of the same name, so the
     * parsing, defaults and errors are those of that class.
     */
    public static ErrorMessage checkRequiredParaExist(Map<String, Object> paras, String... required) {
        return BaseService.checkRequiredParaExist(paras, required);
    }

    public static void assertRequiredParaExist(Map<String, Object> paras, String... required) throws ErrorMessage {
        BaseService.assertRequiredParaExist(paras, required);
    }

    public static Integer getIntPara(Map<String, Object> paras, String paraName, Integer defaultValue) {
        return BaseService.getIntPara(paras, paraName, defaultValue);
    }

    public static Integer getIntPara(Map<String, Object> paras, String paraName) {
        return BaseService.getIntPara(paras, paraName);
    }

    public static Date getDatePara(Map<String, Object> paras, String paraName, Date defaultValue) {
        return BaseService.getDatePara(paras, paraName, defaultValue);
    }

    public static Boolean getBoolPara(Map<String, Object> paras, String paraName) {
        return BaseService.getBoolPara(paras, paraName);
    }

    public static Boolean getBoolPara(Map<String, Object> paras, String paraName, Boolean defaultValue) {
        return BaseService.getBoolPara(paras, paraName, defaultValue);
    }

    public static Date getDatePara(Map<String, Object> paras, String paraName) {
        return BaseService.getDatePara(paras, paraName);
    }

    public static String getStringPara(Map<String, Object> paras, String paraName, String defaultValue) {
        return BaseService.getStringPara(paras, paraName, defaultValue);
    }

    public static String getStringPara(Map<String, Object> paras, String paraName) {
        return BaseService.getStringPara(paras, paraName);
    }

    public static Float getFloatPara(Map<String, Object> paras, String paraName, Float defaultValue) {
        return BaseService.getFloatPara(paras, paraName, defaultValue);
    }

    public static Float getFloatPara(Map<String, Object> paras, String paraName) {
        return BaseService.getFloatPara(paras, paraName);
    }

    public static Long getLongPara(Map<String, Object> paras, String paraName) {
        return BaseService.getLongPara(paras, paraName);
    }

    public static Long getLongPara(Map<String, Object> paras, String paraName, Long defaultValue) {
        return BaseService.getLongPara(paras, paraName, defaultValue);
    }

    public static Double getDoublePara(Map<String, Object> paras, String paraName, Double defaultValue) {
        return BaseService.getDoublePara(paras, paraName, defaultValue);
    }

    public static Double getDoublePara(Map<String, Object> paras, String paraName) {
        return BaseService.getDoublePara(paras, paraName);
    }

    public static List<Long> getIdListPara(Map<String, Object> paras, String paraName) {
        return BaseService.getIdListPara(paras, paraName);
    }

}
