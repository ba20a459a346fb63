/*
 * Sets up socket-channel pipelines through BaseProtocolInitalizer, passing the handler, decoder
 * and encoder lists through unchanged and turning on only the TCP encoder and TCP decoder, with
 * both UDP ones off, so each stream connection gets the TCP codec pair.
 */
package com.ixvoria.base.communicator.netty;

import io.netty.channel.socket.SocketChannel;

import java.util.List;

public class NettyTcpProtocolInitalizer extends BaseProtocolInitalizer<SocketChannel> {

    public NettyTcpProtocolInitalizer(
            List<BaseServerHandler<?>> serverHandlers,
            List<BaseMessageDecoder<?>> messageDecoders,
            List<BaseMessageEncoder<?>> messageEncoders) {
        super(serverHandlers, messageDecoders, messageEncoders);
    }

    @Override
    protected boolean addUdpEncoder() {
        return false;
    }

    @Override
    protected boolean addTcpEncoder() {
        return true;
    }

    @Override
    protected boolean addUdpDecoder() {
        return false;
    }

    @Override
    protected boolean addTcpDecoder() {
        return true;
    }

}
