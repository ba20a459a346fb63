/*
 * Turns incoming byte frames into messages of the type T named by the subclass, relying on T's own
 * canDecode and decode. A frame that T does not claim is handed unchanged to the next handler, so
 * several decoders can share one pipeline. With cacheDecode on, a frame that fails to decode is
 * copied into cacheMessages under a key and joined with the next frame carrying the same key. A
 * timer drops a partial frame if nothing completes it in time. getUdpDecoder reuses the same logic
 * for datagram channels and stamps each message with the packet sender.
 */
package com.ixvoria.base.communicator.netty;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.communicator.BaseMessage;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.NetUtils;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.TimerUtils;
import com.ixvoria.utils.ValidateUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.bytes.ByteArrayDecoder;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@ChannelHandler.Sharable
@Component
public abstract class BaseMessageDecoder<T extends BaseMessage> extends ByteArrayDecoder {
    protected Logger logger = Logger.getLogger(getClass());
    /**
     * A new T is created for every frame, so T needs an accessible no-argument constructor.
     */
    private Class<T> entityClass;
    private ByteOrder byteOrder;

    /**
     * Off by default. When on, frames that fail to decode are held so a later fragment can
     * complete them.
     */
    private boolean cacheDecode = false;
    /**
     * When true, the cache key is the hex text of the first getPrefixAndDeviceInfoLength bytes of
     * the frame. When false, the key is the sender's address-and-port text passed in by decode.
     */
    private boolean cacheDecodeExcludePrefix = true;
    /**
     * Passed to TimerUtils.startTimer as how long a stored fragment waits for its next part.
     */
    private int cacheTime = 1000;

    /**
     * Holds one partial frame: its copied bytes, to which later fragments are appended, and the
     * time it was stored.
     */
    private class CacheMessage {
        private Date time;
        private ByteBuf buff;

        public Date getTime() {
            return time;
        }

        public ByteBuf getBuff() {
            return buff;
        }

        public void setTime(Date time) {
            this.time = time;
        }

        public void setBuff(ByteBuf buff) {
            this.buff = buff;
        }
    }

    /**
     * A ConcurrentHashMap because one Sharable instance can serve many channels at once, and the
     * timer handler removes entries too.
     */
    Map<String, CacheMessage> cacheMessages = new ConcurrentHashMap<>();

    public BaseMessageDecoder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * Resolves T from this class through BeanUtils.getTypedClass on first use and keeps the result
     * for later calls.
     */
    public Class<T> getEntityClass() {
        if (entityClass == null) {
            entityClass = (Class<T>) BeanUtils.getTypedClass(getClass());
        }
        return entityClass;
    }

    /**
     * Fires when cacheTime elapses without a completing fragment and discards the partial message,
     * releasing its copied bytes once a merge in progress on it has ended.
     */
    private TimerUtils.TimerHandler timerHandler = new TimerUtils.TimerHandler() {
        @Override
        public void handle(Object key, Object... paras) {
            // The entry is removed before its buffer is released, so a fragment arriving now finds
            // no entry and starts a new one instead of writing into a freed buffer.
            CacheMessage cached = cacheMessages.remove(key);
            if (cached != null) {
                synchronized (cached) {
                    cached.getBuff().release();
                }
            }
            logger.info("remove cache timer for key:" + key);
        }
    };

    /**
     * Throws ErrorMessage with ERR_NOT_SUPPORTED when T does not claim the frame and no entry
     * exists under cacheKey. Throws ErrorMessage with the failure text when decoding fails. A
     * newly stored first fragment is reported the same way, because decoded stays false.
     */
    private T decode(ByteBuf buff, InetSocketAddress address, String cacheKey) throws Exception {
        T message = getEntityClass().newInstance();
        // T reads through this view of buff in the configured byte order.
        ByteBuf orderedBuf = buff.order(byteOrder);
        if (canDecode(orderedBuf) || cacheMessages.containsKey(cacheKey)) {
            boolean decoded = true;
            try {
                decodeBuff(message, address, orderedBuf);
            } catch (Exception e) {
                // Rewinds to byte 0 after the partial read, so the copy below takes the whole
                // frame.
                orderedBuf.setIndex(0, orderedBuf.writerIndex());
                decoded = false;

                if (cacheDecode) {
                    int length = 0;
                    String key = null;
                    if (cacheDecodeExcludePrefix) {
                        // Example: with a prefix length of 6 in a 20-byte frame, the key is the
                        // hex of bytes 0 to 5. A negative length, or one beyond the frame, leaves
                        // the key null, and the frame is reported as failed.
                        length = message.getPrefixAndDeviceInfoLength(buff);
                        if (length >= 0 && length <= buff.writerIndex()) {
                            byte[] keyBytes = new byte[length];
                            buff.getBytes(0, keyBytes, 0, length);
                            key = StringUtils.byteArrayToHexString(keyBytes);
                        }
                    } else {
                        key = cacheKey;
                    }
                    CacheMessage cached = key == null ? null : cacheMessages.get(key);
                    if (key == null) {
                        decoded = false;
                    } else if (cached != null) {
                        ByteBuf cacheBuff = cached.getBuff();
                        synchronized (cached) {
                            // Appends only what follows the key bytes: with length 6 and a 20-byte
                            // fragment, bytes 6 to 19 (14 bytes) go on the end. With the prefix
                            // option off, length stays 0 and the whole fragment is appended. The
                            // joined frame is then reread from its start.
                            cacheBuff.writeBytes(buff, length, buff.writerIndex() - length);
                            cacheBuff.readerIndex(0);
                            try {
                                decodeBuff(message, address, cacheBuff);
                                decoded = true;

                                // A successful merge removes the entry, releases its copy and
                                // stops its timer, so the handler never removes a later entry.
                                if (cacheMessages.remove(key, cached)) {
                                    cacheBuff.release();
                                }
                                TimerUtils.stopTimer(key);
                            } catch (Exception ex) {
                                // A failed merge keeps the entry and its timer, so the next
                                // fragment is appended as well, and this newer exception is the
                                // one reported.
                                e = ex;
                            }
                        }
                    } else {
                        // Copies the bytes because buff is released by Netty after this call
                        // returns; the copy keeps the decoder's byte order for the joined frame.
                        ByteBuf cacheBuf = buff.copy().order(byteOrder);
                        CacheMessage cacheMessage = new CacheMessage();
                        cacheMessage.setTime(new Date());
                        cacheMessage.setBuff(cacheBuf);
                        cacheMessages.put(key, cacheMessage);
                        // Stores the fragment and starts its expiry timer. This frame still ends
                        // in the failure below; its message only appears once a later fragment
                        // completes it.
                        TimerUtils.startTimer(cacheTime, timerHandler, key);
                    }
                }

                if (!decoded) {
                    orderedBuf.readerIndex(0);
                    throw new ErrorMessage(e.toString());
                }
            }
        } else {
            // ERR_NOT_SUPPORTED tells the caller this frame belongs to another decoder.
            throw new ErrorMessage(ErrorMessage.ERR_NOT_SUPPORTED);
        }
        return message;
    }

    /**
     * Both decode paths go through here, so a joined frame gets the same decoding and address as a
     * single one.
     */
    private void decodeBuff(T message, InetSocketAddress address, ByteBuf buff) throws Exception {
        message.decode(buff);
        message.setSocketAddr(address);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buff, List<Object> out) throws Exception {
        // For TCP, the channel's remote address becomes the message address and, as ip-and-port
        // text, the cache key when the prefix option is off.
        InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
        try {
            T message = decode(buff, address, NetUtils.getIpAddressAndPort(address));
            out.add(message);
        } catch (ErrorMessage e) {
            // not a message this decoder handles, pass it on unchanged
            if (e.getStatusCode() == ErrorMessage.ERR_NOT_SUPPORTED) {
                // retain offsets the release the parent decoder performs after this method
                // returns, so the next handler receives a live buffer.
                buff.retain();
                ctx.fireChannelRead(buff);
            } else {
                // Any other failure drops the frame: nothing is added to out and the error is only
                // logged.
                buff.readerIndex(0);
                logger.error("Decode message failed:" + e.toString());
            }
        }
    }

    /**
     * Copies the array into a heap buffer so the ByteBuf check can run on it.
     */
    public boolean canDecode(byte[] bytes) {
        ByteBuf buff = Unpooled.buffer(bytes.length);
        buff.writeBytes(bytes);
        return canDecode(buff);
    }

    /**
     * Builds a throwaway T only to ask whether it claims the frame. A reflection failure counts as
     * not claimed.
     */
    public boolean canDecode(ByteBuf buff) {
        try {
            T message = getEntityClass().newInstance();
            buff = buff.order(byteOrder);
            return message.canDecode(buff);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    public MessageToMessageDecoder<DatagramPacket> getUdpDecoder() {
        return new MessageToMessageDecoder<DatagramPacket>() {
            @Override
            protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out) throws Exception {
                // Packets T does not claim skip decoding and go on whole, retained for the same
                // reason as in decode.
                if (canDecode(msg.content())) {
                    BaseMessageDecoder.this.decode(ctx, msg.content(), out);
                    if (!ValidateUtils.isEmpty(out)) {
                        for (Object outObj : out) {
                            // Replaces the address with the packet sender, which the UDP encoder
                            // later uses as the reply destination.
                            if (outObj instanceof BaseMessage) {
                                ((BaseMessage) outObj).setSocketAddr(msg.sender());
                            }
                        }
                    }
                } else {
                    msg.retain();
                    ctx.fireChannelRead(msg);
                }
            }
        };
    }

    public boolean isCacheDecode() {
        return cacheDecode;
    }

    public void setCacheDecode(boolean cacheDecode) {
        this.cacheDecode = cacheDecode;
    }

    public int getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }

    public boolean isCacheDecodeExcludePrefix() {
        return cacheDecodeExcludePrefix;
    }

    public void setCacheDecodeExcludePrefix(boolean cacheDecodeExcludePrefix) {
        this.cacheDecodeExcludePrefix = cacheDecodeExcludePrefix;
    }
}
