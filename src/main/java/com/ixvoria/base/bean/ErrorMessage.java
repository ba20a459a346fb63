/*
 * Runtime exception that carries a numeric status code and optional text, and builds a readable
 * message from a static code-to-text table. Every constructor goes through init, which sets the
 * code, the raw text and the addError flag. That flag decides whether the text replaces the table
 * text or is appended to it. getMessage combines these three values, getJsonError wraps the code
 * and resulting message into a JSON object, and isOk tests for the no-error code.
 */
package com.ixvoria.base.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ErrorMessage extends RuntimeException {
    private static final long serialVersionUID = -5663301547046590566L;

    /* Base Succeed Code */
    public static final int ERR_FREE_STYLE = -1;
    public static final int ERR_NONE = 0;
    /* Patameters Errors */
    public static final int ERR_PARSE_JSON = 1;
    public static final int ERR_VALIDATE_CODE_INVALIDE = 2;
    public static final int ERR_USER_EXISTS = 3;
    public static final int ERR_INVALID_MOBILE = 4;
    public static final int ERR_INVALID_VALIDATE_CODE_TYPE = 5;
    public static final int ERR_REACH_THE_MAX_IP_SEND_COUNT = 6;
    public static final int ERR_REACH_THE_MAX_MOBILE_SEND_COUNT = 7;
    public static final int ERR_INVALID_GENDER = 8;
    public static final int ERR_INVALID_USER_TYPE = 9;
    public static final int ERR_INVALID_USER = 10;

    public static final int ERR_INVALID_PARA = 11;
    public static final int ERR_CANNOT_CHANGE_READ_ONLY_PARA = 12;
    public static final int ERR_INTERNAL_PROCESS = 13;
    public static final int ERR_PARA_IS_REQUIRED = 14;
    public static final int ERR_DUPLICATED_PARA_VALUE = 15;
    public static final int ERR_INVALID_ID = 16;
    public static final int ERR_CANNOT_DELETE_WHEN_HAS_BIND_VALUE = 17;
    public static final int ERR_CANNOT_DELETE_PREDEFINED_DATA = 18;
    public static final int ERR_INVALID_PASSWORD = 19;
    public static final int ERR_PASSWORD_FMT_IS_INVALID = 20;
    public static final int ERR_INVALID_REFEREE = 21;
    public static final int ERR_NO_AUTHORITY = 22;
    /* Time Errors */
    public static final int ERR_INVALID_TIME_FORMAT = 23;
    public static final int ERR_START_DATE_IS_AFTER_END_DATE = 24;
    public static final int ERR_LOOP_SUPERIOR = 25;
    public static final int ERR_ACCEPTANCE_STATE_NOT_UNPROCESSED = 26;
    public static final int ERR_DEVICE_OFFLINE = 27;
    public static final int ERR_SEND_DATA_TIMEOUT = 28;
    public static final int ERR_SENTRY_INSPECTION_EXISTS = 29;
    public static final int ERR_INVALID_TIME = 30;
    public static final int ERR_DIRTY_DATA = 31;
    public static final int ERR_NULL_PARA = 32;
    public static final int ERR_RESTRICTED = 33;
    public static final int ERR_NOT_SUPPORTED = 34;
    public static final int ERR_CANNOT_DELETE = 35;
    public static final int ERR_INVALID_IDNUM = 36;
    public static final int ERR_SENDING_LIST_FULL = 37;
    public static final int ERR_SEND_SMS_FAILED = 38;
    public static final int ERR_SEND_VMS_FAILED = 39;
    public static final int ERR_CURRENT_PHONE_VALIDATE_CODE_INVALIDE = 40;
    public static final int ERR_NEW_PHONE_VALIDATE_CODE_INVALIDE = 41;
    /* Other Errors */
    public static final int ERR_EXTERNAL_PROCESS = 42;
    /* The Error Message Map */
    public static Map<Integer, String> errMsgMap = new HashMap<Integer, String>() {
        private static final long serialVersionUID = -6932537638607383673L;

        {
            put(ERR_NONE, "无错误");
            put(ERR_PARSE_JSON, "解析JSON出错");
            put(ERR_VALIDATE_CODE_INVALIDE, "验证码错误");
            put(ERR_USER_EXISTS, "用户已存在");
            put(ERR_INVALID_MOBILE, "手机号码错误");
            put(ERR_INVALID_VALIDATE_CODE_TYPE, "错误的验证码类型");
            put(ERR_REACH_THE_MAX_IP_SEND_COUNT, "达到IP发送验证码上限");
            put(ERR_REACH_THE_MAX_MOBILE_SEND_COUNT, "达到手机号发送验证码上限");
            put(ERR_INVALID_GENDER, "错误的性别");
            put(ERR_INVALID_USER_TYPE, "错误的用户类型");
            put(ERR_INVALID_USER, "用户错误");

            put(ERR_INVALID_PARA, "参数错误");
            put(ERR_CANNOT_CHANGE_READ_ONLY_PARA, "不能修改只读参数");
            put(ERR_INTERNAL_PROCESS, "内部处理错误");
            put(ERR_PARA_IS_REQUIRED, "必需参数不存在");
            put(ERR_DUPLICATED_PARA_VALUE, "参数值已经存在");
            put(ERR_INVALID_ID, "id错误");
            put(ERR_CANNOT_DELETE_WHEN_HAS_BIND_VALUE, "当有绑定数据时不能删除");
            put(ERR_CANNOT_DELETE_PREDEFINED_DATA, "不能删除预定义数据");
            put(ERR_INVALID_PASSWORD, "密码不正确");
            put(ERR_PASSWORD_FMT_IS_INVALID, "密码必须为6-10位的数字＋字母");
            put(ERR_INVALID_REFEREE, "推荐人不正确");
            put(ERR_NO_AUTHORITY, "没有权限");

            put(ERR_INVALID_TIME_FORMAT, "日期格式不正确");
            put(ERR_START_DATE_IS_AFTER_END_DATE, "结束日期在开始日期之前");
            put(ERR_LOOP_SUPERIOR, "上级实例出现循环");
            put(ERR_ACCEPTANCE_STATE_NOT_UNPROCESSED, "无法修改已处理的受理信息");
            put(ERR_DEVICE_OFFLINE, "设备离线");
            put(ERR_SEND_DATA_TIMEOUT, "发送数据超时");
            put(ERR_SENTRY_INSPECTION_EXISTS, "请等待上次查岗结束");
            put(ERR_INVALID_TIME, "时间错误");
            put(ERR_DIRTY_DATA, "不能存储脏数据，请刷新后重试");
            put(ERR_NULL_PARA, "参数不能为空");
            put(ERR_RESTRICTED, "访问次数过多，请稍后重试");
            put(ERR_NOT_SUPPORTED, "不支持的操作");
            put(ERR_CANNOT_DELETE, "不能删除");
            put(ERR_INVALID_IDNUM, "身份证号不正确");
            put(ERR_SENDING_LIST_FULL, "消息队列已满");
            put(ERR_SEND_SMS_FAILED, "发送短消息失败");
            put(ERR_SEND_VMS_FAILED, "发送语音信息失败");
            put(ERR_CURRENT_PHONE_VALIDATE_CODE_INVALIDE, "当前手机号验证码不正确");
            put(ERR_NEW_PHONE_VALIDATE_CODE_INVALIDE, "新手机号验证码不正确");
            put(ERR_EXTERNAL_PROCESS, "外部调用错误");
        }
    };
    /* 错误码 */
    private int statusCode;
    private String message;
    /**
     * When true, the text is merged after the table text for statusCode instead of replacing it.
     */
    private boolean addError;

    public ErrorMessage() {
        init(ERR_NONE, null, false);
    }

    /**
     * Takes the exception's message as the text with addError false, so a non-empty message
     * replaces the table text. A null argument throws NullPointerException.
     */
    public ErrorMessage(Exception e) {
        init(ERR_INTERNAL_PROCESS, e.getMessage(), false);
    }

    public ErrorMessage(int statusCode) {
        init(statusCode, null, false);
    }

    /**
     * This form sets addError to true, so the given text is appended to the table text rather than
     * shown alone.
     */
    public ErrorMessage(int statusCode, String errorMessage) {
        init(statusCode, errorMessage, true);
    }

    /**
     * A free-style error: getMessage returns just this text, or the default text if it is empty.
     */
    public ErrorMessage(String errorMessage) {
        init(ERR_FREE_STYLE, errorMessage, true);
    }

    public ErrorMessage(int statusCode, String errorMessage, boolean addError) {
        init(statusCode, errorMessage, addError);
    }

    public void init(int statusCode, String errorMessage, boolean addError) {
        this.statusCode = statusCode;
        this.message = errorMessage;
        this.addError = addError;
    }

    /**
     * @return the statusCode
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @param statusCode the statusCode to set
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @param errorMessage the message to set
     */
    public void setMessage(String errorMessage) {
        this.message = errorMessage;
    }

    @Override
    public String getMessage() {
        // Non-empty text with addError false is returned unchanged, whatever the code is.
        if (!StringUtils.isEmpty(this.message) && !addError)
            return this.message;
        String retMessage = "未知错误";
        /* Fill Message */
        if (statusCode == ERR_FREE_STYLE) {
            if (!StringUtils.isEmpty(this.message))
                retMessage = "";
        } else {
            if (errMsgMap.containsKey(statusCode))
                retMessage = errMsgMap.get(statusCode);
        }
        /* Merge the Message */
        if (addError && !StringUtils.isEmpty(this.message)) {
            if (!StringUtils.isEmpty(retMessage) && !retMessage.equals(this.message))
                retMessage = retMessage + ":";
            else
                return this.message;
            return retMessage + this.message;
        } else {
            return retMessage;
        }
    }

    /**
     * The error Message in Json format
     */
    @JsonIgnore
    public String getJsonError() {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("statusCode", this.getStatusCode());
        errorMap.put("message", this.getMessage());
        try {
            return com.ixvoria.utils.StringUtils.objToJson(errorMap);
        } catch (ErrorMessage e) {
            e.printStackTrace();
            final String ERR_STR_FORMAT = "{\"statusCode\":%d, \"message\":\"%s\"}";
            return String.format(ERR_STR_FORMAT, getStatusCode(), "Internal process error");
        }
    }

    @JsonIgnore
    public boolean isOk() {
        // Only ERR_NONE counts as success, and the no-argument constructor produces such an
        // instance.
        return statusCode == ERR_NONE;
    }
}
