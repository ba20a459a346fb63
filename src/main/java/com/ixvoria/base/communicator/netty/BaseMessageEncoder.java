/*
 * Encodes messages of type T into bytes in a fixed byte order and lets any other outbound object
 * pass to the next handler. T's own encode writes the bytes. The TCP path copies them into Netty's
 * output buffer, and getUdpEncoder wraps the same bytes in a datagram addressed to the message's
 * socket address.
 */
package com.ixvoria.base.communicator.netty;

import com.ixvoria.base.bean.communicator.BaseMessage;
import com.ixvoria.utils.BeanUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.nio.ByteOrder;
import java.util.List;

@ChannelHandler.Sharable
public abstract class BaseMessageEncoder<T extends BaseMessage> extends MessageToByteEncoder<T> {
    private ByteOrder byteOrder;

    public BaseMessageEncoder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only a message whose class equals T exactly is encoded; a subclass of T, or any other
        // object, is written on unchanged.
        Class<?> type = BeanUtils.getTypedClass(getClass());
        if (msg.getClass().equals(type)) {
            super.write(ctx, msg, promise);
        } else {
            ctx.write(msg, promise);
        }
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, T msg, ByteBuf out) throws Exception {
        ByteBuf buff = Unpooled.buffer().order(byteOrder);
        msg.encode(buff);

        // size the output to the encoded length before copying
        out.capacity(buff.readableBytes());
        // getBytes(0, out) copies as many bytes as out can take, so out's capacity must match: a
        // 12-byte encoding gives out a capacity of 12, and all 12 bytes are copied.
        buff.getBytes(0, out);
    }

    public MessageToMessageEncoder<T> getUdpEncoder() {
        return new MessageToMessageEncoder<T>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, T msg, List<Object> out) throws Exception {
                ByteBuf buff = Unpooled.buffer();
                BaseMessageEncoder.this.encode(ctx, msg, buff);
                // The destination is the address stored on the message, which the UDP decoder sets
                // from the packet sender.
                DatagramPacket packet = new DatagramPacket(buff, msg.getSocketAddr());
                out.add(packet);
            }

            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                // Uses the same exact-class test as the TCP write, so both paths encode the same
                // messages.
                if (msg.getClass().equals(BeanUtils.getTypedClass(BaseMessageEncoder.this.getClass()))) {
                    super.write(ctx, msg, promise);
                } else {
                    ctx.write(msg, promise);
                }
            }
        };
    }
}
