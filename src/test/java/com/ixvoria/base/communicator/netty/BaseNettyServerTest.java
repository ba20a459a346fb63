/*
 * Exercises FrameServer over real loopback sockets. The tests cover TCP and UDP echo answers,
 * frames under a second prefix, event-loop and port release on stop, the send queue with acks,
 * resends and giving up, and reassembly of a frame split across two reads. Each test starts one
 * server through a Spring context. The @After method closes the device socket, then stops the
 * server, then closes the context. The server and device socket are kept in fields so that cleanup
 * still runs when an assertion fails.
 */
package com.ixvoria.base.communicator.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.communicator.CommunicatorConfigBean;
import com.ixvoria.base.communicator.netty.FrameParts.FrameMessage;
import com.ixvoria.base.communicator.netty.FrameParts.FrameServer;
import com.ixvoria.base.communicator.netty.FrameParts.OtherFrameMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class BaseNettyServerTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own context.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private FrameServer server;
    private Socket device;

    /**
     * Send timing and queue size are set to 1, so in these tests one pending send fills the list
     * and an unacknowledged frame is resent once before the send gives up.
     */
    private static CommunicatorConfigBean config(String mode) throws IOException {
        CommunicatorConfigBean config = new CommunicatorConfigBean();
        config.setMode(mode);
        // Binding to port 0 and closing again yields a port that was free a moment before the
        // server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            config.setPort(socket.getLocalPort());
        }
        config.setResendTimeout(1);
        config.setResendCount(1);
        config.setSendingListMaxSize(1);
        return config;
    }

    /**
     * Starts the server as a bean, as the program's context does.
     */
    private FrameServer start(CommunicatorConfigBean config) {
        return start(new FrameServer(config, ByteOrder.BIG_ENDIAN));
    }

    private FrameServer start(FrameServer server) {
        // The field is set before startup so stop can reach the server even if startup fails
        // partway.
        this.server = server;
        context.refresh();
        context.getAutowireCapableBeanFactory().initializeBean(server, "frameServer");
        return server;
    }

    @After
    public void stop() throws Exception {
        if (device != null) {
            device.close();
        }
        server.stop();
        context.close();
    }

    private static byte[] frame(FrameMessage message) {
        return frame(message, ByteOrder.BIG_ENDIAN);
    }

    private static byte[] frame(FrameMessage message, ByteOrder byteOrder) {
        // The message writes into a heap buffer. Only the written bytes are copied out, because
        // the backing array can be longer.
        ByteBuf buffer = message.encode(Unpooled.buffer().order(byteOrder));
        return Arrays.copyOf(buffer.array(), buffer.writerIndex());
    }

    private Socket connect() throws IOException {
        // The read timeout turns a missing answer into an exception instead of a hang. TCP_NODELAY
        // sends each small frame at once.
        device = new Socket(InetAddress.getLoopbackAddress(), server.settings.getPort());
        device.setSoTimeout(5000);
        device.setTcpNoDelay(true);
        return device;
    }

    private static FrameMessage read(Socket socket) throws IOException {
        return read(socket, ByteOrder.BIG_ENDIAN);
    }

    private static FrameMessage read(Socket socket, ByteOrder byteOrder) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[6];
        in.readFully(head);
        // head[5] is the text length. The rest is the text plus the two CRC bytes, so "echo:hi"
        // reads 7 + 2 = 9 more bytes.
        byte[] rest = new byte[(head[5] & 0xFF) + 2];
        in.readFully(rest);
        FrameMessage message = new FrameMessage();
        // The byte order given here affects only the device id. It must match the order the server
        // encoded with.
        message.decode(Unpooled.wrappedBuffer(head, rest).order(byteOrder));
        return message;
    }

    private static void assertFrame(FrameMessage message, int command, String text) {
        assertEquals(command, message.getCommand());
        assertEquals(text, message.getText());
    }

    @Test
    public void tcpServerAnswersItsFramesPassesOtherPrefixesOnAndCloses() throws Exception {
        start(config(BaseNettyServer.MODE_TCP));
        Socket socket = connect();
        // Command 1 is answered with 1 | 0x80 and the text prefixed by "echo:".
        socket.getOutputStream().write(frame(FrameMessage.of(7, 1, "hi")));
        assertFrame(read(socket), 0x81, "echo:hi");
        // The bb66 prefix goes through OtherFrameDecoder, yet the answer comes from the same
        // handler with command 0x82.
        socket.getOutputStream().write(frame(new OtherFrameMessage().set(7, 2, "other")));
        assertFrame(read(socket), 0x82, "echo:other");

        // Both event loop groups are taken before stopping, from the listening channel and from
        // device 7's link. That link exists because device 7 sent a frame.
        EventExecutorGroup boss = server.getServerChannelFuture().channel().eventLoop().parent();
        EventExecutorGroup worker = server.handler.getLinkMap().get(7L).getContext().executor().parent();
        server.stop();
        assertTrue(boss.isShuttingDown());
        assertTrue(worker.isShuttingDown());
        // the listening socket is released once its event loop has deregistered it
        for (long deadline = System.currentTimeMillis() + 3000; ; Thread.sleep(100)) {
            // Polls every 100 ms for up to 3 s until a connection to the old port is refused.
            try {
                new Socket(InetAddress.getLoopbackAddress(), server.settings.getPort()).close();
            } catch (ConnectException expected) {
                break;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("still listening");
            }
        }
    }

    @Test
    public void udpServerAnswersTheSender() throws Exception {
        start(config(BaseNettyServer.MODE_UDP));
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(5000);
            byte[] out = frame(FrameMessage.of(8, 3, "udp"));
            socket.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), server.settings.getPort()));
            // The answer here is 16 bytes: 2 prefix, 2 id, 1 command, 1 length, 8 text and 2 CRC.
            DatagramPacket in = new DatagramPacket(new byte[256], 256);
            socket.receive(in);
            FrameMessage answer = new FrameMessage();
            // A wrapped buffer is big-endian, matching the server's byte order in this test.
            answer.decode(Unpooled.wrappedBuffer(in.getData(), 0, in.getLength()));
            assertFrame(answer, 0x83, "echo:udp");
        }
    }

    @Test
    public void sendsQueuesAcksResendsAndGivesUp() throws Exception {
        start(config(BaseNettyServer.MODE_TCP));
        Socket socket = connect();
        // "hello" makes device 7 known to the handler, so sends to it find an open link. Its
        // answer is read and dropped.
        socket.getOutputStream().write(frame(FrameMessage.of(7, 1, "hello")));
        read(socket);
        // sending waits for the write while it holds the device's lock, which the handling of
        // "hello" takes after its answer: let that handling end first
        Thread.sleep(300);

        // Device 99 never connected, so sending to it reports the device offline.
        assertEquals(ErrorMessage.ERR_DEVICE_OFFLINE, server.handler.sendMessage(99L, FrameMessage.of(99, 5, "a")).getStatusCode());
        // "first" is written at once and is awaited by the test. "queued" then waits in the
        // sending list, and with a maximum size of 1 the next message is refused.
        assertEquals(ErrorMessage.ERR_NONE, server.handler.sendMessage(7L, FrameMessage.of(7, 5, "first")).getStatusCode());
        assertFrame(read(socket), 5, "first");
        assertEquals(ErrorMessage.ERR_NONE, server.handler.sendMessage(7L, FrameMessage.of(7, 6, "queued")).getStatusCode());
        assertEquals(ErrorMessage.ERR_SENDING_LIST_FULL, server.handler.sendMessage(7L, FrameMessage.of(7, 6, "full")).getStatusCode());

        // 0x85 equals 5 | 0x80, so the handler takes this as the ack of "first". Its handleMessage
        // returns null for commands of 0x80 and up, so the ack gets no echo.
        socket.getOutputStream().write(frame(FrameMessage.of(7, 0x85, "ack")));
        // With no ack, "queued" arrives twice: the first send and the single resend.
        assertFrame(read(socket), 6, "queued");
        assertFrame(read(socket), 6, "queued");
        // After the resend the handler reports device 7 through handleSendMessgeFailed. read
        // returning -1 then shows the server closed the connection.
        assertEquals(Long.valueOf(7), server.handler.failed.poll(5, TimeUnit.SECONDS));
        assertEquals(-1, socket.getInputStream().read());
    }

    /**
     * The copy of the first fragment that the decoder keeps.
     */
    private static ByteBuf cachedCopy(BaseMessageDecoder<?> decoder) throws Exception {
        Object cached = decoder.cacheMessages.values().iterator().next();
        Method getBuff = cached.getClass().getDeclaredMethod("getBuff");
        getBuff.setAccessible(true);
        return (ByteBuf) getBuff.invoke(cached);
    }

    @Test
    public void decodesAFrameCutInTwoInTheDecodersByteOrderAndReleasesTheFragment() throws Exception {
        // The little-endian order puts device id 0x0102 on the wire as 02 01. Decoding in the
        // wrong order would give a different id.
        FrameServer server = new FrameServer(config(BaseNettyServer.MODE_TCP), ByteOrder.LITTLE_ENDIAN);
        // Caching is switched on for prefixed frames too. The fragment then waits in the decoder
        // instead of being dropped as incomplete.
        server.decoder.setCacheDecode(true);
        server.decoder.setCacheDecodeExcludePrefix(false);
        server.decoder.setCacheTime(2000);
        start(server);
        Socket socket = connect();
        byte[] whole = frame(FrameMessage.of(0x0102, 4, "fragmented"), ByteOrder.LITTLE_ENDIAN);
        // The whole frame is 18 bytes, so 8 bytes carry the head and only 2 of the 10 text bytes.
        socket.getOutputStream().write(Arrays.copyOfRange(whole, 0, 8));
        socket.getOutputStream().flush();
        // The pause gives the server time to read and cache the fragment before the test looks at
        // the cache.
        Thread.sleep(300);
        ByteBuf joined = cachedCopy(server.decoder);
        socket.getOutputStream().write(Arrays.copyOfRange(whole, 8, whole.length));
        FrameMessage answer = read(socket, ByteOrder.LITTLE_ENDIAN);
        assertEquals(Long.valueOf(0x0102), answer.getDeviceId());
        assertFrame(answer, 0x84, "echo:fragmented");
        // A reference count of 0 shows the cached copy was released once the two parts were
        // joined.
        assertEquals(0, joined.refCnt());

        // a first fragment that nothing completes is dropped when its time is up
        socket.getOutputStream().write(Arrays.copyOfRange(whole, 0, 8));
        // Here the pause again gives the server time to cache the fragment. The loop below then
        // waits up to 5 s for the cache to empty.
        Thread.sleep(300);
        ByteBuf expired = cachedCopy(server.decoder);
        for (long deadline = System.currentTimeMillis() + 5000; !server.decoder.cacheMessages.isEmpty() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
        }
        assertTrue(server.decoder.cacheMessages.isEmpty());
        assertEquals(0, expired.refCnt());
    }
}
