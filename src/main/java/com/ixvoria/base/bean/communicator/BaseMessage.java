/*
 * Base for binary device messages. Each instance holds a prefix string of two characters per frame
 * byte, checks whether a Netty buffer starts with those bytes, and takes a process-wide sequence
 * number the first time it is asked. Static helpers copy a buffer's written bytes and compute or
 * compare Modbus CRCs and additive checksums over a range trimmed at both ends, optionally
 * byte-swapping the 16-bit CRC. Subclasses supply the Codec encode and decode. The prefix comes in
 * through the constructor or setter and drives both canDecode and getPrefixAndDeviceInfoLength.
 */
package com.ixvoria.base.bean.communicator;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.CrcUtils;
import com.ixvoria.utils.MathUtils;

import io.netty.buffer.ByteBuf;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseMessage
        implements Codec {

    /**
     * Shared counter behind getInternalSequence: each message's first call takes the current value
     * and advances it, starting from 1.
     */
    public static Long internalMessageSequence = 1L;

    /**
     * Built from getClass() per instance, so the logger is named after the concrete subclass.
     */
    @JsonIgnore
    protected Logger logger = Logger.getLogger(getClass());

    //iot's plugin,if it use plugin to handle message,here it will tell the caller's ip/port
    @JsonIgnore
    private InetSocketAddress socketAddr;

    private Long internalSequence;

    //if need response
    private boolean needAck = true;

    private Long deviceId;

    private String messagePrefix;

    public BaseMessage(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    public boolean canDecode(ByteBuf buffer) {
        String prefix = getMessagePrefix();
        if (StringUtils.isEmpty(prefix))
            return false;
        int index = buffer.readerIndex();
        // Needs one byte more than the prefix occupies, so a 4-character prefix needs at least 3
        // readable bytes.
        if (buffer.readableBytes() < prefix.length() / 2 + 1)
            return false;
        try {
            String starter = BeanUtils.readBcdString(buffer, prefix.length() / 2);
            // Rewinds after the peek so that, on a match, decode still reads the frame from its
            // first byte.
            buffer.readerIndex(index);
            return (starter.equals(prefix));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @JsonIgnore
    public int getPrefixAndDeviceInfoLength(ByteBuf buffer) {
        String prefix = getMessagePrefix();
        if (StringUtils.isEmpty(prefix))
            return 0;
        // A 4-character prefix gives 2. No prefix gives 0.
        return prefix.length() / 2;
    }

    public Long getInternalSequence() {
        // Assigned once per message, so repeated calls return the same number; a value already set
        // through setInternalSequence is kept as is.
        if (internalSequence == null) {
            // lock on the class, the counter object itself is replaced on every increment
            synchronized (BaseMessage.class) {
                internalSequence = internalMessageSequence++;
            }
        }
        return internalSequence;
    }

    /**
     * @param deviceId 设备id，16进制字符串 (12位值示例 FF FF FF FF FF 13)
     * @param startByte 截取的起始字符位置，从0开始
     * @param byteNum 截取的字符数
     * @return 按16进制解析的子设备id，参数无效时返回-1
     */
    public static int getSubDeviceId(String deviceId, int startByte, int byteNum) {
        if (StringUtils.isEmpty(deviceId) || deviceId.length() < startByte + byteNum) {
            return -1;

        }
        // Example: "FFFFFFFFFF13" with startByte 10 and byteNum 2 parses "13" as hex and returns
        // 19; a non-hex character makes parseInt throw NumberFormatException.
        return Integer.parseInt(deviceId.substring(startByte, startByte + byteNum), 16);
    }


    @JsonIgnore
    public static byte[] getBufData(ByteBuf buf) {
        // Copies bytes 0 up to writerIndex whatever the readerIndex is; an empty buffer yields
        // null, which the checksum helpers turn into 0.
        if (buf.writerIndex() == 0)
            return null;
        byte[] bytes = new byte[buf.writerIndex()];
        buf.getBytes(0, bytes);
        return bytes;
    }

    @JsonIgnore
    public static int getModbusCrc(ByteBuf buf, int prefLength, int subLength) {
        return getModbusCrc(buf, false, prefLength, subLength);
    }


    /**
     * @param reverse    swap the two bytes of the calculated crc
     */
    public static int getModbusCrc(ByteBuf buf, boolean reverse, int prefLength, int subLength) {
        int crc = 0;
        byte[] bytes = getBufData(buf);
        if (bytes != null) {
            // Hands CrcUtils prefLength as the start and bytes.length minus subLength as the
            // bound, so both trims count from the ends of the written data.
            crc = CrcUtils.calcModbusCrc(bytes, prefLength, bytes.length - subLength);
            if (reverse) {
                // Swaps the low two bytes, so 0x1234 becomes 0x3412; any bits above 16 are
                // dropped.
                crc = ((crc & 0x00FF) << 8) | ((crc & 0xFF00) >> 8);
            }
        }
        return crc;
    }

    /**
     * @param reverse    recvCrc need reverse?
     */
    @JsonIgnore
    public static boolean isCrcCorrect(int recvCrc, boolean reverse, ByteBuf buf, int prefLength, int subLength) {
        // The swap is applied to the computed CRC, not to recvCrc, which is compared exactly as
        // passed.
        int calcCrc = getModbusCrc(buf, reverse, prefLength, subLength);
        return (calcCrc == recvCrc);
    }

    public static void assertCrcIsCorrect(int recvCrc, boolean reverse, ByteBuf buf, int prefLength, int subLength) throws ErrorMessage {
        int calcCrc = getModbusCrc(buf, reverse, prefLength, subLength);
        // Same comparison as isCrcCorrect, but a mismatch throws ErrorMessage carrying both values
        // instead of returning false.
        if (calcCrc != recvCrc)
            throw new ErrorMessage("received crc:" + recvCrc + " != calcCrc:" + calcCrc);
    }

    @JsonIgnore
    public static boolean isCrcCorrect(int recvCrc, boolean reverse, int calcCrc) {
        // Here the caller already has the computed CRC, so only the optional swap and the
        // comparison remain.
        if (reverse) {
            calcCrc = ((calcCrc & 0x00FF) << 8) | ((calcCrc & 0xFF00) >> 8);
        }
        return (calcCrc == recvCrc);
    }

    @JsonIgnore
    public static int swapCrc(int crc, boolean reverse) {
        if (reverse) {
            crc = ((crc & 0x00FF) << 8) | ((crc & 0xFF00) >> 8);
        }
        return crc;
    }

    /**
     * 根据key获取相关描述
     */
    @JsonIgnore
    public static String getNameFromMap(Map<Integer, String> descMap, int key) {
        // A null map and a missing key both fall back to the same default string.
        if (descMap == null)
            return "未知";
        String desc = descMap.get(key);
        if (desc == null)
            return "未知";
        return desc;
    }

    /**
     * 计算累加值
     *
     * @param prefLength 计算的头起始位置，从0开始
     * @param subLength  计算的尾偏移位置，尾偏移字节数
     */
    @JsonIgnore
    public static int getSumCrc(ByteBuf buf, int prefLength, int subLength) {
        int crc = 0;
        byte[] bytes = getBufData(buf);
        if (bytes != null) {
            // Adds up the bytes over the same trimmed range the CRC helpers use; an empty buffer
            // gives 0.
            crc = MathUtils.sum(bytes, prefLength, bytes.length - subLength);
        }
        return crc;
    }


    public Logger getLogger() {
        return logger;
    }

    public InetSocketAddress getSocketAddr() {
        return socketAddr;
    }

    public boolean isNeedAck() {
        return needAck;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public String getMessagePrefix() {
        return messagePrefix;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setSocketAddr(InetSocketAddress socketAddr) {
        this.socketAddr = socketAddr;
    }

    public void setInternalSequence(Long internalSequence) {
        this.internalSequence = internalSequence;
    }

    public void setNeedAck(boolean needAck) {
        this.needAck = needAck;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setMessagePrefix(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }
}
