/*
 * Shared constant values used across the program: request-parameter keys and a default size for
 * paging and sorting, fixed values for test accounts, admin names, millisecond durations, and
 * integer codes for resource type, gender, statistics period and restriction type. Every field is
 * a static final compile-time constant, so the values are inlined into the classes that read them.
 */
package com.ixvoria.base.config;

public class Constants {

    public static final String COMMON_PROJECT_NAME = "common";

    public static final String SORT = "sort";
    public static final String START = "start";
    public static final int SIZE_DEFAULT = 10;
    public static final String SIZE = "size";
    public static final String ORDER_DESC = "desc";
    public static final String ORDER_ASC = "asc";
    public static final String ORDER = "order";

    public static final String TestNamePref = "TEST";
    public static final String TestPhonePref = "123456";
    /**
     * Six-digit prefix plus five underscores, 11 characters in all; under SQL LIKE rules each
     * underscore matches exactly one character.
     */
    public static final String TestPhonePattern = TestPhonePref + "_____";
    /**
     * Same 11-character length as the pattern above: the prefix followed by five digits.
     */
    public static final String TestPhoneStart = TestPhonePref + "78901";

    public static final String TestAuthName = TestNamePref + "_AUTH";

    public static final String TestPwd = "123456";
    public static final String TestValidateCode = "123456";

    public static final String ADMIN_ROLE_NAME = "admin";
    public static final String ADMIN_NAME = "admin";
    public static final String ADMIN_USERNAME = "admin";

    /**
     * The L suffix makes the whole chain long arithmetic; ONE_DAY works out to 24 × 60 × 60 × 1000
     * = 86,400,000 ms.
     */
    public static final long ONE_MINUTE = 60 * 1000L;
    public static final long ONE_HOUR = 60 * ONE_MINUTE;
    public static final long ONE_DAY = 24 * ONE_HOUR;

    public static final int RESOURCE_TYPE_IMAGE = 1;
    public static final int RESOURCE_TYPE_VIDEO = 2;
    public static final int RESOURCE_TYPE_AUDIO = 3;
    /**
     * Other is 9 rather than 4, so codes 4 to 8 are left unassigned.
     */
    public static final int RESOURCE_TYPE_OTHER = 9;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_OTHER = 3;

    public static final int STATISTICS_DURATION_TYPE_DAY = 1;
    public static final int STATISTICS_DURATION_TYPE_MONTH = 2;
    public static final int STATISTICS_DURATION_TYPE_YEAR = 3;
    /**
     * Week takes code 4 although it is listed after year, so the codes do not follow period
     * length.
     */
    public static final int STATISTICS_DURATION_TYPE_WEEK = 4;

    public static final int RESTRICT_TYPE_LOGIN = 1;
    public static final int RESTRICT_TYPE_REST_PWD = 2;
    public static final int RESTRICT_TYPE_RESERVED = 10;

    public static final int MAX_SAVE_RETRY = 3;

    public static final int[] REGION_CODE_NUMBERS = {2, 2, 2, 3, 3, 3};

    public static final int COMMUNICATION_CONNECT_TIMEOUT = 5000;

    public static final int HTML_ABSTRACT_MAXLENGTH = 100;
    public static final int PUSH_TITLE_MAX_LEN = 10;
    public static final int PUSH_CONTENT_MAX_LEN = 20;

    public static final String NO_AUTH_VALUE = "LW-NA";

}
