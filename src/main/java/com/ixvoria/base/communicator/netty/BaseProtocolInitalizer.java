/*
 * Builds the pipeline of each new channel from the decoder, encoder and handler lists given at
 * construction. The subclass's four flags choose whether each decoder and encoder goes in as
 * itself for TCP, as its datagram wrapper for UDP, or both. The same decoder, encoder and handler
 * objects are added to every channel's pipeline, which Netty allows only for handlers marked
 * Sharable.
 */
package com.ixvoria.base.communicator.netty;

import com.ixvoria.utils.ValidateUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.List;

@ChannelHandler.Sharable
public abstract class BaseProtocolInitalizer<T extends Channel> extends ChannelInitializer<T> {
    private List<BaseServerHandler<?>> handlers;
    private List<BaseMessageDecoder<?>> decoders;
    private List<BaseMessageEncoder<?>> encoders;

    protected abstract boolean addUdpEncoder();
    protected abstract boolean addTcpEncoder();
    protected abstract boolean addUdpDecoder();
    protected abstract boolean addTcpDecoder();

    @Override
    protected void initChannel(T ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // Inbound data meets the LoggingHandler, then the decoders in list order, then the
        // handlers. A decoder that does not claim a frame passes it on to the next decoder.
        pipeline.addLast(new LoggingHandler(LogLevel.INFO));
        if (!ValidateUtils.isEmpty(decoders)) {
            for (int i = 0; i < decoders.size(); i++) {
                BaseMessageDecoder<?> decoder = decoders.get(i);
                if (addTcpDecoder()) {
                    pipeline.addLast(decoder);
                }
                if (addUdpDecoder()) {
                    // getUdpDecoder builds a new wrapper on each call, so every channel gets its
                    // own wrapper around the shared decoder.
                    pipeline.addLast(decoder.getUdpDecoder());
                }
            }
        }
        if (!ValidateUtils.isEmpty(encoders)) {
            for (int i = 0; i < encoders.size(); i++) {
                BaseMessageEncoder<?> encoder = encoders.get(i);
                if (addTcpEncoder()) {
                    // Writes from the handlers travel back through the encoders in reverse order
                    // of addition, and each encoder forwards objects that are not exactly its
                    // type.
                    pipeline.addLast(encoder);
                }
                if (addUdpEncoder()) {
                    pipeline.addLast(encoder.getUdpEncoder());
                }
            }
        }
        if (!ValidateUtils.isEmpty(handlers)) {
            for (int i = 0; i < handlers.size(); i++) {
                BaseServerHandler<?> handler = handlers.get(i);
                // Handlers go last, so they receive decoded messages and their writes pass through
                // every encoder.
                pipeline.addLast(handler);
            }
        }
    }

    public BaseProtocolInitalizer(List<BaseServerHandler<?>> handlers,
                                  List<BaseMessageDecoder<?>> decoders,
                                  List<BaseMessageEncoder<?>> encoders) {
        this.handlers = handlers;
        this.decoders = decoders;
        this.encoders = encoders;
    }

    public List<BaseServerHandler<?>> getHandlers() {
        return handlers;
    }
}
