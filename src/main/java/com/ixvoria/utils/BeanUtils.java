/*
 * Static helpers shared across the program: a JSON mapper with a fixed date format, id and
 * collection helpers, JavaBean property access through Apache Commons BeanUtils, and binary codecs
 * over Netty ByteBuf. The codecs cover dates, little-endian numbers, fixed-length strings, hex
 * byte strings and a checksum, plus paging conversion for Spring Data. The ByteBuf readers advance
 * the reader index, so they must be called in the order the fields appear in a message;
 * getCheckSum alone reads at an absolute position. Property getters wrap reflection failures in
 * ErrorMessage, and the list variants skip elements that fail. The class extends Spring's
 * BeanUtils, so Spring's static helpers are reachable through this name too.
 */
package com.ixvoria.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixvoria.base.bean.BaseBean;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.account.TokenPayloadBean;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.BaseEntity;
import com.ixvoria.base.entity.SuperiorEntity;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Adler32;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.codec.binary.Base64;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * 类型转换工具类
 *
 */
public class BeanUtils extends org.springframework.beans.BeanUtils {
    //json转换全局变量
    public static ObjectMapper objMap = new LwObjectMapper();

    /**
     * 重写jackson-ObjectMapper，日期按GMT+8时区以ISO-8601格式输出，不使用时间戳
     *
     */
    public static class LwObjectMapper extends ObjectMapper {
        private static final long serialVersionUID = -6822732969970098942L;

        public LwObjectMapper() {
            // setDateFormat applies to reading as well as writing, so dates parsed by objMap are
            // also expected in this pattern and zone.
            DateFormat dateFormat = new SimpleDateFormat(StringUtils.ISO_DATE_TIME_FORMAT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            this.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
            this.setDateFormat(dateFormat);
        }
    }

    /**
     * 获取集合大小，空值时返回为0
     *
     */
    public static int getSize(final Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * 由Token解析用户数据
     * 
     * @param token
     * @param clazz
     *            TokenPayloadBean的子类
     * @return 解析失败时返回null
     */
    public static <T extends TokenPayloadBean> T parseToken(String token, Class<T> clazz) {
        // Expects three dot-separated parts and decodes only the middle one, e.g. a.b.c decodes b.
        // split drops trailing empty parts, so "a.b." counts as two and gives null. Commons Base64
        // accepts both the standard and URL-safe alphabets. token must not be null.
        String[] tokenStrs = token.split("\\.");
        if (tokenStrs.length != 3)
            return null;
        try {
            // A payload that isn't valid JSON for clazz throws a Jackson exception, an IOException
            // subtype, so it also yields null.
            return objMap.readerFor(clazz).readValue(Base64.decodeBase64(tokenStrs[1]));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 获取对象队列的ID列表
     * 
     * @param entities
     *            实体类队列{@link com.ixvoria.base.entity.BaseEntity BaseEntity}长整形ID队列
     * @return 实体类ID列表
     */
    public static <T extends BaseEntity> List<Long> getEntityIds(Collection<T> entities) {
        // A null collection gives an empty list, never null; a null entry inside the collection
        // throws NullPointerException.
        List<Long> ids = new ArrayList<Long>();

        if (entities != null) {
            for (T entity : entities) {
                ids.add(entity.getId());
            }
        }
        return ids;
    }

    /**
     * 获取对象队列的ID列表
     * 
     * @param entities
     *            实体类队列{@link com.ixvoria.base.bean.BaseBean BaseBean}长整形ID队列
     * @return 实体类ID列表
     */
    public static <T extends BaseBean> List<Long> getBeanIds(Collection<T> entities) {
        // Same rules as getEntityIds, for BaseBean collections.
        List<Long> ids = new ArrayList<Long>();

        if (entities != null) {
            for (T entity : entities) {
                ids.add(entity.getId());
            }
        }
        return ids;
    }

    /**
     * 获取实体类的ID
     * 
     * @param entity
     *            实体类{@link com.ixvoria.base.entity.BaseEntity BaseEntity}
     * @return 实体类ID，实体为空时返回null
     */
    public static <T extends BaseEntity> Long getId(T entity) {
        return entity != null ? entity.getId() : null;
    }

    /**
     * 通过json数组字符串获取数字列表
     * 
     * @param jsonArrayStr
     *            json格式使用数字队列的字符串，例如”[1,2,3]“
     * @return 数字列表，解析失败时返回空列表
     */
    public static List<Long> getIdsFromStr(String jsonArrayStr) {
        // An empty input returns a new empty list without parsing; malformed JSON is printed and
        // also yields an empty list, so callers cannot tell the two cases apart.
        if (StringUtils.isEmpty(jsonArrayStr)) {
            return new ArrayList<Long>();
        }
        try {
            return objMap.readerFor(new TypeReference<List<Long>>() {
            }).readValue(jsonArrayStr);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Long>();
        }
    }

    /**
     * 将时间转换为字节数据 共6Byte， {秒，分，时，日，月，年}， 本函数使用GMT+08时间
     * 
     * @param date
     *            要转换的Date
     * @return 转换后的字节数组
     */
    public static byte[] dateToBytes(Date date) {
        byte[] bytes = new byte[6];
        // Fields are taken in GMT+8 whatever the JVM's default zone. Month is stored 1-based and
        // year modulo 100, so 14:05:09 on the 3rd of March becomes {9, 5, 14, 3, 3, two-digit
        // year}.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        calendar.setTime(date);
        bytes[0] = (byte) calendar.get(Calendar.SECOND);
        bytes[1] = (byte) calendar.get(Calendar.MINUTE);
        bytes[2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        bytes[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        bytes[4] = (byte) (calendar.get(Calendar.MONTH) + 1);
        // bytesToDate adds 2000 back, so a round trip holds only for years 2000 through 2099.
        bytes[5] = (byte) (calendar.get(Calendar.YEAR) % 100);
        return bytes;
    }

    /**
     * 将字节数据转换为时间 共6Byte， {秒，分，时，日，月，年}， 本函数使用GMT+08时间
     * 
     * @param buffer
     *            要转换的字节队列
     * @return 转换后的Date时间
     * @throws Exception
     *             如果转换失败
     */
    public static Date bytesToDate(ByteBuf buffer) throws Exception {
        // getInstance starts at the current time, but every field down to milliseconds is
        // overwritten, so the result depends only on the six bytes. Calendar is lenient by
        // default: out-of-range bytes roll over instead of failing, e.g. a month byte of 13
        // becomes January of the next year. Fewer than six readable bytes make readUnsignedByte
        // throw.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        calendar.set(Calendar.SECOND, buffer.readUnsignedByte());
        calendar.set(Calendar.MINUTE, buffer.readUnsignedByte());
        calendar.set(Calendar.HOUR_OF_DAY, buffer.readUnsignedByte());
        calendar.set(Calendar.DAY_OF_MONTH, buffer.readUnsignedByte());
        calendar.set(Calendar.MONTH, buffer.readUnsignedByte() - 1);
        calendar.set(Calendar.YEAR, 2000 + buffer.readUnsignedByte());
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 将数字转换为字节数据
     * 
     * @param value
     *            要转换的数字
     * @param length
     *            字节长度
     * @return 转换后的字节数组
     */
    public static byte[] numToBytes(long value, int length) {
        // Little-endian: byte i holds bits 8i to 8i+7, e.g. 0x1234 with length 3 gives {0x34,
        // 0x12, 0x00}; higher bytes past length are dropped, so length 1 gives {0x34}.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) ((value >> (8 * i)) & 0xff);
        }
        return bytes;
    }

    /**
     * 将字节数据转换为数字
     * 
     * @param buffer
     *            字节缓冲区队列
     * @param length
     *            字节长度
     * @return 字节链转为的数字
     */
    @SuppressWarnings("unchecked")
    public static <T> T bytesToNum(ByteBuf buffer, int length) {
        return (T) bytesToNum(buffer, length, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 将字节数据转换为数字
     * 
     * @param buffer
     *            字节缓冲区队列
     * @param length
     *            字节长度
     * @param order
     *            大小字节序
     * @return 字节链转为的数字
     */
    @SuppressWarnings("unchecked")
    public static <T> T bytesToNum(ByteBuf buffer, int length, ByteOrder order) {
        // The result is always a Long cast to T, so the caller must take it as Long or a
        // supertype; assigning it to Integer throws ClassCastException at that assignment.
        // Example: bytes 0x34 0x12 with length 2 give 0x1234 little-endian and 0x3412 big-endian.
        Long value = 0l;
        for (int i = 0; i < length; i++) {
            value = value | ((long) buffer.readUnsignedByte() << ((order == ByteOrder.LITTLE_ENDIAN ? i : (length - 1 - i)) * 8));
        }
        return (T) value;
    }

    /**
     * 将字符串转换为字节数据
     * 
     * @param value
     *            要转换的字符串
     * @param length
     *            字节数组长度，可以短于字符串
     * @return 转换后的字节数组
     */
    public static byte[] stringToBytes(String value, int length) throws Exception {
        return stringToBytes(value, length, "UTF-8");
    }

    /**
     * 将字符串转换为字节数据
     * 
     * @param value
     *            要转换的字符串
     * @param length
     *            字节数组长度，可以短于字符串
     * @param charset
     *            字符串编码
     * @return 转换后的字节数组
     */
    public static byte[] stringToBytes(String value, int length, String charset) throws Exception {
        return stringToBytes(value, length, false, charset);
    }

    /**
     * 将字符串转换为字节数据，如果不足固定长度则补0
     * 
     * @param value
     *            要转换的字符串
     * @param length
     *            字节数组长度，可以短于字符串
     * @param fixedLength
     *            是否固定长度，多余或不足长度数值都需要补零至固定长度
     * @param charset
     *            字符串编码
     * @return 转换后的字节数组
     */
    public static byte[] stringToBytes(String value, int length, boolean fixedLength, String charset) throws Exception {
        byte[] valueBytes = value.getBytes(charset);
        // If length is 0 or less, the full encoding is returned. Otherwise fixedLength pads with
        // zeros or truncates to exactly length, while non-fixed only truncates. E.g. "abc" with
        // length 5 gives {a,b,c,0,0} fixed and {a,b,c} non-fixed; length 2 gives {a,b} either way.
        // Truncation counts bytes, so it can cut a multi-byte UTF-8 character.
        if (length > 0) {
            int realLength = fixedLength ? length : Math.min(valueBytes.length, length);
            byte[] bytes = new byte[realLength];
            for (int i = 0; i < realLength; i++) {
                bytes[i] = i >= valueBytes.length ? 0 : valueBytes[i];
            }
            return bytes;
        } else {
            return valueBytes;
        }
    }

    /**
     * 将字节数据转换为字符串
     * 
     * @param buffer
     *            字节缓冲区队列
     * @param length
     *            读取的字节长度
     * @return 转换后的字符串
     */
    public static String bytesToString(ByteBuf buffer, int length) throws Exception {
        return bytesToString(buffer, length, "UTF-8");
    }

    /**
     * 将字节数据转换为字符串
     * 
     * @param buffer
     *            字节缓冲区队列
     * @param length
     *            读取的字节长度
     * @param charset
     *            字符串编码
     * @return 转换后的字符串
     */
    public static String bytesToString(ByteBuf buffer, int length, String charset) throws Exception {
        // Reads exactly length bytes, advancing the reader index; length 0 or less reads nothing.
        // Zero padding written by stringToBytes is kept as NUL characters in the result.
        if (length > 0) {
            byte[] bytes = new byte[length];
            buffer.readBytes(bytes);
            return new String(bytes, charset);
        } else {
            return "";
        }
    }

    /**
     * 将字节数据转换为浮点数
     * 
     * @param buffer
     *            字节序列
     * @return 转换后的浮点数
     */
    public static float bytesToFloat(ByteBuf buffer) throws Exception {
        // readInt takes four bytes big-endian, Netty's order, unlike bytesToNum's little-endian
        // default, and the bits are reinterpreted as an IEEE 754 float.
        return Float.intBitsToFloat(buffer.readInt());
    }

    /**
     * 将字节数据转换为浮点数
     * 
     * @param buffer
     *            字节序列
     * @param digitalNum
     *            浮点数位数
     * @return 转换后的浮点数
     */
    public static float bytesToFloat(ByteBuf buffer, int digitalNum) throws Exception {
        return MathUtils.round(Float.intBitsToFloat(buffer.readInt()), digitalNum);
    }

    /**
     * 计算8位校验码
     * 
     * @param buf
     *            数据缓冲区
     * @param start
     *            起始位置
     * @param length
     *            整体长度
     * @return 校验码
     */
    public static int getCheckSum(ByteBuf buf, int start, int length) {
        // getBytes copies from the absolute index start without moving the reader index, and start
        // plus length must lie within the buffer. The result is the low byte of the Adler-32 value
        // minus one, with 0 wrapping to 0xff: a low byte of 0x10 gives 0x0f, and 0x00 gives 0xff.
        Adler32 checkSum = new Adler32();
        byte[] data = new byte[length];
        buf.getBytes(start, data);
        checkSum.update(data);
        int result = (int) (checkSum.getValue() & 0xff);
        return result == 0 ? 0xff : result - 1;
    }

    /**
     * 根据后台队列信息获取JPA队列信息
     * 
     * @param pageBean
     *            后台queryObject
     * @return JPA查询分页对象
     */
    public static Pageable getJpaPageable(com.ixvoria.base.bean.Pageable<?> pageBean) {
        // pageBean's start becomes PageRequest's page index and its size the page size. Descending
        // is chosen when the lower-cased order equals Constants.ORDER_DESC and ascending
        // otherwise; a null order throws NullPointerException.
        return new PageRequest(pageBean.getStart(), pageBean.getSize(),
                (pageBean.getOrder().toLowerCase().equals(Constants.ORDER_DESC) ? Sort.Direction.DESC : Sort.Direction.ASC),
                pageBean.getSort());
    }

    /**
     * 获取分页信息
     * 
     * @param <T>
     *            返回对象类型
     * @param paras
     *            输入参数，分页信息将被去除
     * @param pageBean
     *            后台queryObject
     */
    public static <T> void fillPageInfo(Map<String, Object> paras, com.ixvoria.base.bean.Pageable<T> pageBean) {

        // Paging keys are removed from paras as they are read, so afterwards paras holds only the
        // other entries. Defaults are Constants.SIZE_DEFAULT, start 0, sort "id" and
        // Constants.ORDER_ASC. A size below 1 becomes 1, e.g. "0" gives 1, while start is not
        // clamped. A non-numeric size or start throws NumberFormatException after its key is
        // already removed.
        int size = Constants.SIZE_DEFAULT;
        if (paras.containsKey(Constants.SIZE))
            size = Math.max(1, Integer.parseInt(paras.remove(Constants.SIZE).toString()));

        int start = 0;
        if (paras.containsKey(Constants.START))
            start = Integer.parseInt(paras.remove(Constants.START).toString());

        String sortStr = null;

        if (paras.containsKey(Constants.SORT))
            sortStr = paras.remove(Constants.SORT).toString();
        else
            sortStr = "id";

        String orderStr = Constants.ORDER_ASC;

        if (paras.containsKey(Constants.ORDER))
            orderStr = paras.remove(Constants.ORDER).toString();

        pageBean.setOrder(orderStr);
        pageBean.setStart(start);
        pageBean.setSize(size);
        pageBean.setSort(sortStr);
    }

    /**
     * 求多个集合的交集，空集合将被忽略；全部为空时返回null
     */
    @SafeVarargs
    public static <M> List<M> getIntersection(Collection<M>... collects) {
        // The first non-null collection is copied and each later one is applied with retainAll, so
        // the order follows that first collection and its duplicates survive: [1,2,2,3] and
        // [2,3,4] give [2,2,3]. Only null arguments are skipped; an empty non-null one empties the
        // result, which is then returned at once.
        List<M> result = null;
        for (Collection<M> collect : collects) {
            if (collect != null) {
                if (result == null) {
                    result = new ArrayList<M>();
                    result.addAll(collect);
                } else {
                    if (result.size() == 0)
                        return result;
                    result.retainAll(collect);
                }
            }
        }
        return result;
    }

    /**
     * 将参数组成列表，数组类型的参数会被展开一层
     */
    @SuppressWarnings("unchecked")
    public static <M> List<M> getList(M... objects) {
        // A null varargs array gives an empty list, and arrays are unpacked one level only, e.g.
        // getList(1, new Integer[]{2,3}, null) gives [1,2,3,null]. A primitive array such as int[]
        // fails the cast to an object array with ClassCastException.
        List<M> list = new ArrayList<M>();
        if (objects != null)
            for (M obj : objects) {
                if (obj != null && obj.getClass().isArray()) {
                    for (M subObj : (M[]) obj)
                        list.add(subObj);
                } else {
                    list.add(obj);
                }
            }
        return list;
    }

    /**
     * 将带有队列参数的队列展开，形成一个单一的队列
     * 
     * @param objects
     *            队列
     * @return 展开后的数组
     */
    public static Object[] getArray(Object... objects) {
        // objects is passed as the varargs array itself, so its elements are flattened:
        // getArray(1, new Object[]{2,3}) gives {1,2,3}.
        List<Object> list = getList(objects);
        return list.toArray();
    }

    /**
     * 从所有对象中提取名称为property属性的列表
     *
     * @param data
     *            对象JavaBean列表
     * @param property
     *            属性名称
     * @return 对应的属性列表
     */
    public static List<Float> getFloatProperty(Iterable<?> data, String property) {
        // Elements whose property is null are skipped, and any element whose read or parse fails
        // is printed and skipped. The result can therefore be shorter than data, with positions
        // that need not line up. data must not be null.
        List<Float> properties = new ArrayList<Float>();
        for (Object one : data) {
            try {
                String valueStr = getProperty(one, property);
                if (valueStr != null)
                    properties.add(Float.parseFloat(valueStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * 从所有对象中提取名称为property属性的列表
     *
     * @param data
     *            对象JavaBean列表
     * @param property
     *            属性名称
     * @return 对应的属性列表
     */
    public static List<Double> getDoubleProperty(Iterable<?> data, String property) {
        // Same skipping rules as the Float list variant.
        List<Double> properties = new ArrayList<Double>();
        for (Object one : data) {
            try {
                String valueStr = getProperty(one, property);
                if (valueStr != null)
                    properties.add(Double.parseDouble(valueStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * 从所有对象中提取名称为property属性的列表
     *
     * @param data
     *            对象JavaBean列表
     * @param property
     *            属性名称
     * @return 对应的属性列表
     */
    public static List<Integer> getIntProperty(Iterable<?> data, String property) {
        // Same skipping rules as the Float list variant; a value like "1.5" is not an integer and
        // is skipped.
        List<Integer> properties = new ArrayList<Integer>();
        for (Object one : data) {
            try {
                String valueStr = getProperty(one, property);
                if (valueStr != null)
                    properties.add(Integer.parseInt(valueStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * 从对象中提取名称为property属性的int数值
     *
     * @param data
     *            对象JavaBean
     * @param property
     *            属性名称
     * @return 对应的属性值
     */
    public static Integer getIntProperty(Object data, String property) {
        // Only ErrorMessage from the property read becomes null; a value that isn't a valid
        // integer throws NumberFormatException to the caller. The value first passes through
        // commons BeanUtils' string conversion.
        try {
            String valueStr = getProperty(data, property);
            if (valueStr == null)
                return null;
            return Integer.parseInt(valueStr);
        } catch (ErrorMessage e) {
            return null;
        }
    }

    /**
     * 从对象中提取名称为property属性的float数值
     *
     * @param data
     *            对象JavaBean
     * @param property
     *            属性名称
     * @return 对应的属性值
     */
    public static Float getFloatProperty(Object data, String property) {
        // As in getIntProperty, a missing value gives null but an unparsable one throws
        // NumberFormatException.
        try {
            String valueStr = getProperty(data, property);
            if (valueStr == null)
                return null;
            return Float.parseFloat(valueStr);
        } catch (ErrorMessage e) {
            return null;
        }
    }

    /**
     * 从对象中提取名称为property属性的double数值
     *
     * @param data
     *            对象JavaBean
     * @param property
     *            属性名称
     * @return 对应的属性值
     */
    public static Double getDoubleProperty(Object data, String property) {
        // As in getIntProperty, a missing value gives null but an unparsable one throws
        // NumberFormatException.
        try {
            String valueStr = getProperty(data, property);
            if (valueStr == null)
                return null;
            return Double.parseDouble(valueStr);
        } catch (ErrorMessage e) {
            return null;
        }
    }

    /**
     * 从对象中提取名称为property属性的long数值
     *
     * @param data
     *            对象JavaBean
     * @param property
     *            属性名称
     * @return 对应的属性值
     */
    public static Long getLongProperty(Object data, String property) {
        // As in getIntProperty, a missing value gives null but an unparsable one throws
        // NumberFormatException.
        try {
            String valueStr = getProperty(data, property);
            if (valueStr == null)
                return null;
            return Long.parseLong(valueStr);
        } catch (ErrorMessage e) {
            return null;
        }
    }

    /**
     * 获取所有子孙辈（递归）节点
     *
     * @param bean
     *            父节点
     * @return 所有子孙辈（递归）的孩子节点
     */
    public static <T extends SuperiorEntity> List<T> getAllDescendants(T bean) {
        // Depth-first pre-order: each child is followed by all its descendants before its next
        // sibling. For example, A with children B and C, where B has child D, gives [B, D, C].
        // bean must not be null.
        List<T> descendants = new ArrayList<T>();
        List<T> children = bean.getChildren();
        if (ValidateUtils.isEmpty(children))
            return descendants;
        for (T child : children) {
            descendants.add(child);
            descendants.addAll(getAllDescendants(child));
        }
        return descendants;
    }

    /**
     * 从所有对象中提取名称为property属性的列表
     *
     * @param data
     *            对象JavaBean列表
     * @param property
     *            属性名称
     * @return 对应的属性列表
     */
    public static List<Long> getLongProperty(Iterable<?> data, String property) {
        // Same skipping rules as the Float list variant.
        List<Long> properties = new ArrayList<Long>();
        for (Object one : data) {
            try {
                String valueStr = getProperty(one, property);
                if (valueStr != null)
                    properties.add(Long.parseLong(valueStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * 从所有对象中提取名称为property属性的列表
     *
     * @param data
     *            对象JavaBean列表
     * @param property
     *            属性名称
     * @return 对应的属性列表
     */
    public static List<String> getStringProperty(Iterable<?> data, String property) {
        // Same skipping rules as the Float list variant, without any parsing step.
        List<String> properties = new ArrayList<String>();
        for (Object one : data) {
            try {
                String valueStr = getProperty(one, property);
                if (valueStr != null)
                    properties.add(valueStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * 从javaBean中获取指定属性的信息
     * 
     * @param <T>
     *            等待转换输出的类型
     * @param bean
     *            JavaBean
     * @param name
     *            属性名称
     * @return 属性值，若对象为空，则返回空值
     * @throws ErrorMessage
     */
    @SuppressWarnings("unchecked")
    public static <T> T getRawProperty(Object bean, String name) throws ErrorMessage {
        if (bean == null)
            return null;
        T value = null;
        try {
            // getNestedProperty returns the property's own object without string conversion and
            // follows dotted paths such as a.b. A null part-way along the path raises commons'
            // NestedNullException, which is not wrapped. The cast to T is unchecked, so a wrong T
            // only fails where the caller uses the value.
            value = (T) BeanUtilsBean.getInstance().getPropertyUtils().getNestedProperty(bean, name);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

            throw new ErrorMessage(e);

        }
        return value;
    }

    /**
     * 从javaBean集合中获取指定属性的信息
     * 
     * @param <T>
     *            等待转换输出的类型
     * @param beans
     *            JavaBean集合
     * @param name
     *            属性名称
     * @return 属性值列表，若集合为空，则返回空列表
     * @throws ErrorMessage
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getRawProperties(Iterable<?> beans, String name) throws ErrorMessage {
        // A null bean contributes a null entry, so the list keeps one entry per bean in iteration
        // order.
        List<T> properties = new ArrayList<T>();
        if (beans == null)
            return properties;
        for (Object bean : beans) {
            properties.add(getRawProperty(bean, name));
        }
        return properties;
    }

    /**
     * 从javaBean中获取指定属性的信息
     * 
     * @param bean
     *            JavaBean
     * @param name
     *            属性名称
     * @return 属性值，若对象为空，则返回空值
     * @throws ErrorMessage
     */
    public static String getProperty(Object bean, String name) throws ErrorMessage {
        if (bean == null)
            return null;
        String value = null;
        try {
            // Unlike getRawProperty, commons BeanUtils converts the value to a String with its
            // registered converters, a null value staying null.
            value = org.apache.commons.beanutils.BeanUtils.getProperty(bean, name);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

            throw new ErrorMessage(e);

        }
        return value;
    }

    /**
     * 将JavaBean中指定属性设置为新值
     * 
     * @param bean
     *            JavaBean
     * @param name
     *            属性名称
     * @param value
     *            属性值
     * @throws ErrorMessage
     */
    public static void setProperty(Object bean, String name, Object value) throws ErrorMessage {
        try {
            // Commons BeanUtils converts value to the property's type before setting it.
            org.apache.commons.beanutils.BeanUtils.setProperty(bean, name, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new ErrorMessage(e);
        }
    }

    /**
     * 将JavaBean中指定属性设置为新值
     * 
     * @param beans
     *            JavaBean队列
     * @param name
     *            属性名称
     * @param value
     *            属性值
     * @throws ErrorMessage
     */
    public static void setProperty(Iterable<Object> beans, String name, Object value) throws ErrorMessage {
        // Stops at the first failing bean; beans earlier in the iteration keep the new value.
        for (Object bean : beans) {
            setProperty(bean, name, value);
        }
    }

    /**
     * 按照指定属性的值将javaBean分组
     * 
     * @param beans
     *            JavaBean集合
     * @param property
     *            属性名称
     * @return 属性值到对应JavaBean列表的映射
     * @throws ErrorMessage
     */
    public static <T, M> Map<T, List<M>> splitByProperty(Iterable<M> beans, String property) throws ErrorMessage {
        // Keys are raw property values, so grouping uses their equals and hashCode, and a null
        // value becomes the null key. Each list keeps iteration order: values x, y, x on b1, b2,
        // b3 give {x: [b1, b3], y: [b2]}.
        Map<T, List<M>> typeMaps = new HashMap<T, List<M>>();
        for (M bean : beans) {
            T key = BeanUtils.getRawProperty(bean, property);
            List<M> beanList = typeMaps.get(key);
            if (beanList == null) {
                beanList = new ArrayList<M>();
                typeMaps.put(key, beanList);
            }
            beanList.add(bean);
        }
        return typeMaps;
    }

    /**
     * 从javaBean集合中获取指定属性的信息，并按照filter进行过滤
     * 
     * @param filters
     *            过滤值集合
     * @param beans
     *            JavaBean列表
     * @param property
     *            属性名称
     * @return 属性值在过滤值中的JavaBean列表；列表或属性名称为空时原样返回
     * @throws ErrorMessage
     */
    public static <T, M> List<M> filterByProperty(Iterable<T> filters, List<M> beans, String property)
            throws ErrorMessage {
        // A null filter set gives an empty list, while an empty bean list or empty property name
        // returns beans itself rather than a copy.
        if (filters == null) {
            return new ArrayList<M>();
        }
        if (ValidateUtils.isEmpty(beans) || StringUtils.isEmpty(property)) {
            return beans;
        }
        // Matches are collected in a HashSet, so a bean matched by several filters appears once,
        // input order is lost, and bean equality decides duplicates. The property is re-read for
        // every filter and bean pair.
        Set<M> filtered = new HashSet<M>();
        for (T filter : filters) {
            for (M bean : beans) {
                T value = BeanUtils.getRawProperty(bean, property);
                // Matching uses equals, so types must agree: a Long 5 property does not match an
                // Integer 5 filter.
                if (value != null && value.equals(filter)) {
                    filtered.add(bean);
                }
            }
        }
        return new ArrayList<M>(filtered);
    }

    /**
     * 添加对象属性，若属性值为空或者属性名称为空，则不添加任何属性
     *
     * @param map
     *            对象属性列表
     * @param key
     *            属性名
     * @param value
     *            属性值
     * @return 返回增加后的属性列表，为了添加多个属性的方便
     * 
     */
    public static Map<String, Object> addIfNotNull(Map<String, Object> map, String key, Object value) {
        // Returns the same map it was given so several additions can be chained.
        if (value != null && !StringUtils.isEmpty(key)) {
            map.put(key, value);
        }
        return map;
    }

    /**
     * 读取BCD格式的字符串，如 00 01 02 03，共读取 length 个字节
     * 
     * @param buf
     *            读取的数据
     * @param length
     *            读取长度
     * @return 读取后的BCD码提取的字符串
     */
    public static String readBcdString(ByteBuf buf, int length) {
        return readBcdString(buf, length, null);
    }

    /**
     * 读取BCD格式的字符串，如 00 01 02 03，共读取 length 个字节
     * 
     * @param buf
     *            读取的数据
     * @param length
     *            读取长度
     * @param separator
     *            各字节之间的间隔符号
     * @return 读取后的BCD码提取的字符串
     */
    public static String readBcdString(ByteBuf buf, int length, String separator) {
        String bcd = "";
        for (int i = 0; i < length; i++) {
            // The separator goes before every byte but the first: bytes 0x12 0x34 with "-" give
            // "12-34". %02x writes each byte as two lower-case hex digits, so 0xAB reads "ab".
            if (!StringUtils.isEmpty(separator) && !bcd.isEmpty()) {
                bcd += separator;
            }
            bcd = bcd + String.format("%02x", buf.readUnsignedByte());
        }
        return bcd;
    }

    /**
     * 读取BCD[]格式的字符串，如 00 01 02 03，从 offset 开始读取 length
     * 字节
     * 
     * @param buf
     *            读取的数据
     * @param offset
     *            起始位置
     * @param length
     *            读取长度
     * @return 读取后的BCD码提取的字符串
     */
    public static String readBcdString(byte[] buf, int offset, int length) {
        String bcd = "";
        // Stops at the end of the array even if offset plus length reaches past it; %02x prints a
        // byte's unsigned value, so -1 gives "ff".
        for (int i = offset; i < offset + length && i < buf.length; i++) {
            bcd = bcd + String.format("%02x", buf[i]);
        }
        return bcd;
    }

    /**
     * 将BCD格式的字符串写入缓冲区，如 "00010203"，最多写入 length 个字节
     * 
     * @param buf
     *            写入的缓冲区
     * @param length
     *            写入长度
     * @param bcdStr
     *            需要保存的字符
     * @return 写入后的缓冲区
     */
    public static ByteBuf writeBcdString(ByteBuf buf, int length, String bcdStr) {
        String charStr;
        // Each pair of characters is parsed as hex into one byte. Writing stops after length bytes
        // or at the last whole pair, so a trailing odd character is ignored: "0001020" with length
        // 4 writes 00 01 02. A non-hex pair throws NumberFormatException, leaving earlier bytes
        // already written.
        for (int i = 0; i < length && i < bcdStr.length() / 2; i++) {
            charStr = bcdStr.substring(i * 2, (i + 1) * 2);
            buf.writeByte(Integer.parseInt(charStr, 16));
        }
        return buf;
    }

    /**
     * 获取带有泛型参数类型的实现类的泛型类型
     * 
     * @param clazz
     * @return 泛型对象类
     */
    public static Class<?> getTypedClass(Class<?> clazz) {
        try {
            // Reads the first type argument of clazz's direct superclass: for X extends Base<Foo>
            // it returns Foo.class. A raw or non-generic superclass gives null. An argument that
            // isn't a plain class, such as a type variable or List<Foo>, fails the cast, which is
            // caught and also gives null.
            Object genericClz = clazz.getGenericSuperclass();
            if (genericClz instanceof ParameterizedType) {
                Type[] types = ((ParameterizedType) genericClz).getActualTypeArguments();
                return (Class<?>) types[0];
            }
            return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
