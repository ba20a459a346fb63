/*
 * Starts a TCP or UDP server when the Spring bean is created and closes it when the bean is
 * destroyed. A subclass supplies the settings through getConfig and the pipeline setup through
 * getInitializer. start reads both, builds a bootstrap for the configured mode and blocks until
 * the port is bound. The bootstrap is kept so stop can close the server channel and shut down the
 * event loop groups it holds.
 */
package com.ixvoria.base.communicator.netty;

import com.ixvoria.base.bean.communicator.CommunicatorConfigBean;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public abstract class BaseNettyServer {
    /**
     * Any mode other than this value is served as UDP, since getBootstrap and getBossGroup test
     * only for it. The mode must be non-null for an enabled config.
     */
    public static final String MODE_TCP = "tcp";
    public static final String MODE_UDP = "udp";

    public static final int DEFAULT_TCP_PORT = 8898;
    public static final int DEFAULT_UDP_PORT = 8900;

    protected Logger logger = Logger.getLogger(getClass());

    private CommunicatorConfigBean config;
    private BaseProtocolInitalizer initializer;

    /**
     * Set only after a successful bind. stop uses the null check to skip closing when binding
     * failed or never ran.
     */
    private ChannelFuture serverChannelFuture;
    private AbstractBootstrap bootstrap;

    /**
     * Returns a new bean with the passed bean's property values copied by Spring's BeanUtils, so
     * changes to the copy leave the original untouched. Nested objects are shared, not copied.
     */
    protected CommunicatorConfigBean copyConfig(CommunicatorConfigBean config) {
        CommunicatorConfigBean copy = new CommunicatorConfigBean();
        BeanUtils.copyProperties(config, copy);
        return copy;
    }

    /**
     * Called once by start. A disabled result leaves the server unstarted.
     */
    public abstract CommunicatorConfigBean getConfig();

    public abstract BaseProtocolInitalizer getInitializer(CommunicatorConfigBean config);

    /**
     * Binding blocks until the port is bound, so a bind failure stops bean creation, after the
     * event loop groups are shut down.
     */
    @PostConstruct
    private void start() throws Exception {
        config = getConfig();
        if (config.isEnabled()) {
            logger.info("Starting server at " + getBindAddress());

            // Must be assigned before getBootstrap runs, because the bootstrap stores this field
            // as its channel handler.
            initializer = getInitializer(config);
            bootstrap = getBootstrap();
            try {
                serverChannelFuture = bootstrap.bind(getBindAddress()).sync();
            } catch (Exception e) {
                stop();
                throw e;
            }
            logger.info("Starting server succeed");
        } else {
            logger.info("Do not start server at port:" + config.getPort());
        }
    }

    /**
     * Closes the server channel, then shuts down the event loop groups created in getBootstrap.
     */
    @PreDestroy
    public void stop() throws Exception {
        if (serverChannelFuture != null) {
            // Waits until the server channel has closed before the groups are shut down. The
            // shutdowns themselves are not awaited, so stop can return while their threads are
            // still finishing.
            serverChannelFuture.channel().close().sync();
        }
        if (bootstrap != null) {
            bootstrap.config().group().shutdownGracefully();
            if (bootstrap instanceof ServerBootstrap) {
                ((ServerBootstrap) bootstrap).config().childGroup().shutdownGracefully();
            }
        }
    }

    public AbstractBootstrap getBootstrap() {
        // For TCP, a boss group of bossCount threads accepts connections and a worker group of
        // workerCount threads serves them. The initializer runs for each accepted channel, while
        // the LoggingHandler logs events of the listening channel.
        if (config.getMode().equals(MODE_TCP)) {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(getBossGroup(), getWorkerGroup())
                    .handler(new LoggingHandler(LogLevel.INFO));
            bootstrap.channel(NioServerSocketChannel.class);
            bootstrap.childHandler(initializer);
            Map<ChannelOption<?>, Object> channelOptions = getChannelOptions();
            Set<ChannelOption<?>> keySet = channelOptions.keySet();
            // These options apply to the listening channel, not to accepted ones; the only one set
            // is SO_BACKLOG from the config.
            for (ChannelOption option : keySet) {
                bootstrap.option(option, channelOptions.get(option));
            }
            return bootstrap;
        } else {
            // UDP has one datagram channel, so one group of Netty's default size serves it, and
            // the initializer sets up that channel's pipeline directly.
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(getBossGroup())
                    .channel(NioDatagramChannel.class)
                    .handler(initializer);
            return bootstrap;
        }
    }

    /**
     * Each call creates a new group. getBootstrap calls it once per bootstrap, and stop shuts the
     * group down.
     */
    private NioEventLoopGroup getBossGroup() {
        if (config.getMode().equals(MODE_TCP)) {
            return new NioEventLoopGroup(config.getBossCount());
        } else {
            return new NioEventLoopGroup();
        }
    }

    private NioEventLoopGroup getWorkerGroup() {
        return new NioEventLoopGroup(config.getWorkerCount());
    }

    private Map<ChannelOption<?>, Object> getChannelOptions() {
        Map<ChannelOption<?>, Object> options = new HashMap<>();
        options.put(ChannelOption.SO_BACKLOG, config.getBacklog());

        return options;
    }

    /**
     * Binds the port on the wildcard address, so every local interface accepts traffic.
     */
    private InetSocketAddress getBindAddress() {
        return new InetSocketAddress(config.getPort());
    }

    public Logger getLogger() {
        return logger;
    }

    public BaseProtocolInitalizer getInitializer() {
        return initializer;
    }

    public ChannelFuture getServerChannelFuture() {
        return serverChannelFuture;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setConfig(CommunicatorConfigBean config) {
        this.config = config;
    }

    public void setInitializer(BaseProtocolInitalizer initializer) {
        this.initializer = initializer;
    }

    public void setServerChannelFuture(ChannelFuture serverChannelFuture) {
        this.serverChannelFuture = serverChannelFuture;
    }
}
