/*
 * Sets up datagram-channel pipelines through BaseProtocolInitalizer, passing the handler, decoder
 * and encoder lists through unchanged and turning on only the UDP encoder and UDP decoder, with
 * both TCP ones off, so datagrams get the UDP codec pair.
 */
package com.ixvoria.base.communicator.netty;

import io.netty.channel.socket.DatagramChannel;

import java.util.List;

public class NettyUdpProtocolInitalizer extends BaseProtocolInitalizer<DatagramChannel> {

    public NettyUdpProtocolInitalizer(
            List<BaseServerHandler<?>> serverHandlers,
            List<BaseMessageDecoder<?>> messageDecoders,
            List<BaseMessageEncoder<?>> messageEncoders) {
        super(serverHandlers, messageDecoders, messageEncoders);
    }

    @Override
    protected boolean addUdpEncoder() {
        return true;
    }

    @Override
    protected boolean addTcpEncoder() {
        return false;
    }

    @Override
    protected boolean addUdpDecoder() {
        return true;
    }

    @Override
    protected boolean addTcpDecoder() {
        return false;
    }

}
