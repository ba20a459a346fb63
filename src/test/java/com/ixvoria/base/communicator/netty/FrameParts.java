/*
 * Test-side implementations of the netty library's abstract parts. FrameServer builds a TCP or UDP
 * initializer, chosen by the configured mode, from one FrameHandler, a FrameDecoder plus an
 * OtherFrameDecoder, and one FrameEncoder. Messages encode and decode themselves. The decoder and
 * encoder subclasses add only their message type and byte order. The handler echoes requests,
 * ignores answers, matches acks by the high command bit, and records devices whose sends failed in
 * a queue the tests poll.
 */
package com.ixvoria.base.communicator.netty;

import com.ixvoria.base.bean.communicator.BaseMessage;
import com.ixvoria.base.bean.communicator.CommunicatorConfigBean;

import io.netty.buffer.ByteBuf;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A library caller's parts for the tests: a frame of prefix + device id (2 bytes) + command
 * (1 byte) + text length (1 byte) + text + Modbus CRC (low byte first), its decoder, encoder,
 * handler and server. Only the device id follows the byte order. An answer or ack has the
 * command | 0x80.
 */
public class FrameParts {

    /**
     * The default prefix is "aa55". Subclasses pass their own through the protected constructor.
     */
    public static class FrameMessage extends BaseMessage {
        private int command;
        private String text;

        public FrameMessage() {
            this("aa55");
        }

        protected FrameMessage(String prefix) {
            super(prefix);
        }

        public static FrameMessage of(long deviceId, int command, String text) {
            return new FrameMessage().set(deviceId, command, text);
        }

        public FrameMessage set(long deviceId, int command, String text) {
            setDeviceId(deviceId);
            this.command = command;
            this.text = text;
            return this;
        }

        @Override
        public ByteBuf encode(ByteBuf buffer) {
            // The prefix text is read as hex and written high byte first, so "aa55" goes out as
            // 0xAA then 0x55 whatever the buffer's order.
            int prefix = Integer.parseInt(getMessagePrefix(), 16);
            buffer.writeByte(prefix >> 8);
            buffer.writeByte(prefix);
            // writeShort follows the buffer's order and keeps only 16 bits of the id. 0x0102 is 01
            // 02 in big-endian and 02 01 in little-endian.
            buffer.writeShort(getDeviceId().intValue());
            buffer.writeByte(command);
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The length is a single byte, so the text must fit in 255 UTF-8 bytes.
            buffer.writeByte(bytes.length);
            buffer.writeBytes(bytes);
            int crc = getModbusCrc(buffer, 0, 0);
            // The CRC goes out low byte first, then the high byte.
            buffer.writeByte(crc & 0xFF);
            buffer.writeByte(crc >> 8);
            return buffer;
        }

        @Override
        public ByteBuf decode(ByteBuf buffer) {
            // The two prefix bytes are skipped without being checked.
            buffer.skipBytes(2);
            // Read in the buffer's order, as an unsigned value from 0 to 65535.
            setDeviceId((long) buffer.readUnsignedShort());
            command = buffer.readUnsignedByte();
            byte[] bytes = new byte[buffer.readUnsignedByte()];
            buffer.readBytes(bytes);
            text = new String(bytes, StandardCharsets.UTF_8);
            // Rebuilds the CRC from its low-first byte pair.
            int crc = buffer.readUnsignedByte() | buffer.readUnsignedByte() << 8;
            assertCrcIsCorrect(crc, false, buffer, 0, 2);
            return buffer;
        }

        public int getCommand() {
            return command;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The same frame under another prefix, decoded by its own decoder.
     */
    public static class OtherFrameMessage extends FrameMessage {
        public OtherFrameMessage() {
            super("bb66");
        }
    }

    public static class FrameDecoder extends BaseMessageDecoder<FrameMessage> {
        public FrameDecoder(ByteOrder byteOrder) {
            super(byteOrder);
        }
    }

    public static class OtherFrameDecoder extends BaseMessageDecoder<OtherFrameMessage> {
        public OtherFrameDecoder() {
            super(ByteOrder.BIG_ENDIAN);
        }
    }

    public static class FrameEncoder extends BaseMessageEncoder<FrameMessage> {
        public FrameEncoder(ByteOrder byteOrder) {
            super(byteOrder);
        }
    }

    public static class FrameHandler extends BaseServerHandler<FrameMessage> {
        /**
         * Handler callbacks run on netty threads. The blocking queue lets the test wait for them
         * with a timeout.
         */
        final BlockingQueue<Long> failed = new LinkedBlockingQueue<>();

        public FrameHandler(CommunicatorConfigBean config) {
            super(config);
        }

        @Override
        public void handleSendMessgeFailed(Long deviceId, BaseMessage message) {
            failed.add(deviceId);
        }

        @Override
        public void handleDeviceOnline(Set<Long> deviceIds) {
        }

        @Override
        public Long getDeviceId(FrameMessage message) {
            return message.getDeviceId();
        }

        @Override
        public boolean isAckMessage(BaseMessage sentMessage, FrameMessage rspMessage) {
            // A response is the ack when its command is the sent command with 0x80 added. Sent
            // command 5 is acked by 0x85.
            return rspMessage.getCommand() == (((FrameMessage) sentMessage).getCommand() | 0x80);
        }

        @Override
        protected BaseMessage handleMessage(FrameMessage message) {
            // Answers and acks are not replied to, which keeps the two sides from echoing each
            // other forever.
            if (message.getCommand() >= 0x80) {
                return null;
            }
            // Command 1 with text "hi" gives command 0x81 and text "echo:hi".
            return FrameMessage.of(message.getDeviceId(), message.getCommand() | 0x80, "echo:" + message.getText());
        }
    }

    public static class FrameServer extends BaseNettyServer {
        /**
         * These fields are package-private so the tests can read the port, the handler's failure
         * queue and the decoder's cache.
         */
        final CommunicatorConfigBean settings;
        final FrameHandler handler;
        final ByteOrder byteOrder;
        final FrameDecoder decoder;

        public FrameServer(CommunicatorConfigBean settings, ByteOrder byteOrder) {
            this.settings = settings;
            this.handler = new FrameHandler(settings);
            this.byteOrder = byteOrder;
            this.decoder = new FrameDecoder(byteOrder);
        }

        @Override
        public CommunicatorConfigBean getConfig() {
            return settings;
        }

        @Override
        public BaseProtocolInitalizer getInitializer(CommunicatorConfigBean config) {
            // Each call builds new lists and a new OtherFrameDecoder and encoder. The handler and
            // main decoder stay the same instances the tests inspect.
            List<BaseServerHandler<?>> handlers = Collections.<BaseServerHandler<?>>singletonList(handler);
            List<BaseMessageDecoder<?>> decoders = Arrays.<BaseMessageDecoder<?>>asList(decoder, new OtherFrameDecoder());
            List<BaseMessageEncoder<?>> encoders = Collections.<BaseMessageEncoder<?>>singletonList(new FrameEncoder(byteOrder));
            // Any mode other than MODE_TCP gets the UDP initializer.
            if (MODE_TCP.equals(config.getMode())) {
                return new NettyTcpProtocolInitalizer(handlers, decoders, encoders);
            }
            return new NettyUdpProtocolInitalizer(handlers, decoders, encoders);
        }
    }
}
