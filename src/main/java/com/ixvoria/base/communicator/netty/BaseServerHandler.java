/*
 * Netty inbound handler, shared across channels, that keeps one ChannelInfo per device id in
 * linkMap, sends server-initiated messages to each device one at a time, and resends those that
 * need an ack until they are acked or run out of retries. channelRead0 resolves the device id,
 * first from the remote address of a known context and then from the subclass. It refreshes that
 * device's context, contact time and address, writes the subclass's reply, and matches the
 * incoming message against the message awaiting its ack, which releases the next queued one. A
 * cycle timer started in init drops devices that have been silent past the timeout, and
 * channelInactive drops the device whose context closed; both paths stop that device's resend
 * timers. All per-device lists are changed only while holding a lock on that device's ChannelInfo.
 */
package com.ixvoria.base.communicator.netty;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.communicator.BaseMessage;
import com.ixvoria.base.bean.communicator.CommunicatorConfigBean;
import com.ixvoria.base.config.Constants;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.TimerUtils;
import com.ixvoria.utils.TimerUtils.TimerHandler;
import com.ixvoria.utils.ValidateUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;

/**
 * Sharable lets one instance sit in many pipelines, so linkMap holds the devices of every
 * connection that uses this handler.
 */
@ChannelHandler.Sharable
public abstract class BaseServerHandler<T extends BaseMessage> extends SimpleChannelInboundHandler<T> {
	protected Logger logger = Logger.getLogger(getClass());
	protected ObjectMapper objMap = BeanUtils.objMap;

	/**
	 * Keyed by device id and read from Netty threads and timer threads, hence the concurrent map;
	 * entries are added in channelRead0 and removed in checkChannel and channelInactive.
	 */
	private Map<Long, ChannelInfo> linkMap = new ConcurrentHashMap<>();
	private CommunicatorConfigBean config;
	/**
	 * When true, checkChannel calls handleDeviceOnline even when no device is linked.
	 */
	private boolean handleEmptyDeviceOnline = false;

	/**
	 * Per-device state: the context and address used for sends, the sent messages awaiting an ack,
	 * and the FIFO queue of messages waiting to be sent. Both send paths write a new message only
	 * when messagesInfo is empty, so it holds at most one entry.
	 */
	public class ChannelInfo {
		private Date lastContactTime;
		@JsonIgnore
		private ChannelHandlerContext context;
		private Long deviceId;
		private List<SentMessageInfo> messagesInfo = new ArrayList<>();
		private List<BaseMessage> sendingMessages = new ArrayList<>();
		private InetSocketAddress lastRemoteAddr;

		public Date getLastContactTime() {
			return lastContactTime;
		}

		public ChannelHandlerContext getContext() {
			return context;
		}

		public Long getDeviceId() {
			return deviceId;
		}

		public List<SentMessageInfo> getMessagesInfo() {
			return messagesInfo;
		}

		public List<BaseMessage> getSendingMessages() {
			return sendingMessages;
		}

		public InetSocketAddress getLastRemoteAddr() {
			return lastRemoteAddr;
		}

		public void setLastContactTime(Date lastContactTime) {
			this.lastContactTime = lastContactTime;
		}

		public void setContext(ChannelHandlerContext context) {
			this.context = context;
		}

		public void setDeviceId(Long deviceId) {
			this.deviceId = deviceId;
		}

		public void setMessagesInfo(List<SentMessageInfo> messagesInfo) {
			this.messagesInfo = messagesInfo;
		}

		public void setSendingMessages(List<BaseMessage> sendingMessages) {
			this.sendingMessages = sendingMessages;
		}

		public void setLastRemoteAddr(InetSocketAddress lastRemoteAddr) {
			this.lastRemoteAddr = lastRemoteAddr;
		}

	}

	/**
	 * One written message awaiting its ack; it is passed to timerHandler as the first timer
	 * parameter and counts the resends done so far.
	 */
	public class SentMessageInfo {
		private BaseMessage message;
		private Date sentTime;
		private Date resentTime;
		@JsonIgnore
		private ChannelInfo channelInfo;
		private int resentCount;

		public BaseMessage getMessage() {
			return message;
		}

		public Date getSentTime() {
			return sentTime;
		}

		public Date getResentTime() {
			return resentTime;
		}

		public ChannelInfo getChannelInfo() {
			return channelInfo;
		}

		public int getResentCount() {
			return resentCount;
		}

		public void setMessage(BaseMessage message) {
			this.message = message;
		}

		public void setSentTime(Date sentTime) {
			this.sentTime = sentTime;
		}

		public void setResentTime(Date resentTime) {
			this.resentTime = resentTime;
		}

		public void setChannelInfo(ChannelInfo channelInfo) {
			this.channelInfo = channelInfo;
		}

		public void setResentCount(int resentCount) {
			this.resentCount = resentCount;
		}

	}

	public BaseServerHandler(CommunicatorConfigBean configBean) {
		config = configBean;
	}

	/**
	 * Hook that init calls with the constructor's config before the check timer is started; the
	 * default does nothing.
	 */
	public void configure(CommunicatorConfigBean configBean) {
	}

	/**
	 * A failure to start the cycle timer is only printed, so the handler then runs without any
	 * timeout checks.
	 */
	@PostConstruct
	private void init() {
		configure(config);
		try {
			TimerUtils.startCycleTimer(new Random().nextInt(60000), Constants.ONE_MINUTE, new TimerHandler() {
				@Override
				public void handle(Object key, Object... paras) {
					checkChannel();
				}
			}, this);
		} catch (ErrorMessage e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from channelRead0 after rspMessage has acked sentMessage, once its resend timer is
	 * stopped and its entry removed; the default does nothing.
	 */
	public void handleSendMessageSucceeded(Long deviceId, BaseMessage sentMessage, T rspMessage) {

	}

	/**
	 * Called from timerHandler when the retries are used up, before the failed message is removed
	 * from the device's list.
	 */
	public abstract void handleSendMessgeFailed(Long deviceId, BaseMessage message);

	/**
	 * Removal of devices that have timed out is done by key after the loop, and the devices still
	 * linked are then reported to handleDeviceOnline.
	 */
	private void checkChannel() {
		showChannelInfo();
		Set<Long> removeKeys = new HashSet<>();
		for (Entry<Long, ChannelInfo> entry : linkMap.entrySet()) {
			// Age is whole seconds compared with a strict greater-than: with a timeout of 120, a
			// device last heard 150 s ago is dropped, and one heard 120.9 s ago (120 after
			// division) stays.
			if (((new Date().getTime() - entry.getValue().getLastContactTime().getTime()) / 1000l) > config
					.getTimeout()) {
				// Only in TCP mode is the stored context closed; in other modes the entry is just
				// forgotten.
				if (config.getMode().equals(BaseNettyServer.MODE_TCP))
					entry.getValue().getContext().close();
				removeKeys.add(entry.getKey());
				logger.info("remove timeout context:" + entry.getKey());
			}
		}
		// Removal is done after the loop; the removed entries' resend timers are stopped.
		for (Long key : removeKeys) {
			clearChannelInfo(linkMap.remove(key));
		}
		Set<Long> deviceIds = new HashSet<>();
		for (Entry<Long, ChannelInfo> entry : linkMap.entrySet()) {
			deviceIds.add(entry.getValue().getDeviceId());
		}
		// An empty set is reported only when handleEmptyDeviceOnline is set.
		if (!deviceIds.isEmpty() || handleEmptyDeviceOnline) {
			handleDeviceOnline(deviceIds);
		}
	}

	public abstract void handleDeviceOnline(Set<Long> deviceIds);

	public void showChannelInfo() {
		for (Entry<Long, ChannelInfo> entry : linkMap.entrySet()) {
			logger.info(String.format("deviceId:%s, lastContactTime:%s", entry.getKey(),
					entry.getValue().getLastContactTime()));
		}
	}

	public Map<Long, ChannelInfo> getLinkMap() {
		return linkMap;
	}

	public CommunicatorConfigBean getConfig() {
		return config;
	}

	public abstract Long getDeviceId(T message);

	public abstract boolean isAckMessage(BaseMessage sentMessage, T rspMessage);

	/**
	 * Finds the device whose stored context has the same "host:port" remote key as the message's
	 * source address; returns null when the message has no address or no context matches.
	 */
	public Long getOnlineDeviceId(T message) {
		if (message.getSocketAddr() != null) {
			String key = getAddressKey(message.getSocketAddr());
			for (Entry<Long, ChannelInfo> entry : linkMap.entrySet()) {
				if (key.equals(getCtxRemoteAddress(entry.getValue().getContext()))) {
					return entry.getValue().getDeviceId();
				}
			}
		}
		return null;
	}

	/**
	 * Sends only the head of the queue and only while nothing awaits an ack, so each call releases
	 * at most one message; the next one follows the next ack or failure.
	 */
	private void sendWaitingMessage(ChannelInfo channelInfo) {
		if (channelInfo != null) {
			synchronized (channelInfo) {
				if (channelInfo.getMessagesInfo().size() == 0 && channelInfo.getSendingMessages().size() > 0) {
					BaseMessage waitingMsg = channelInfo.getSendingMessages().remove(0);
					sendMessage(channelInfo, waitingMsg);
				}
			}
		}
	}

	protected boolean hasWaitingMessage(Long deviceId) {
		ChannelInfo channelInfo = linkMap.get(deviceId);
		if (channelInfo != null)
			return !channelInfo.getSendingMessages().isEmpty();
		return false;
	}

	/**
	 * Returns the live queue rather than a copy, so changes a caller makes alter what is sent
	 * next; null when the device is unknown.
	 */
	protected List<BaseMessage> getSendingMessages(Long deviceId) {
		ChannelInfo channelInfo = linkMap.get(deviceId);
		if (channelInfo != null)
			return channelInfo.getSendingMessages();
		return null;
	}

	 /**
	  * Builds a new list of the messages awaiting an ack; it is empty when the device is unknown
	  * or nothing is pending.
	  */
	 protected List<BaseMessage> getWaitingRspMessages(Long deviceId) {
		List<BaseMessage> msgs = new ArrayList<>();
		ChannelInfo channelInfo = linkMap.get(deviceId);
		if (channelInfo != null && !ValidateUtils.isEmpty(channelInfo.getMessagesInfo())) {
			for (SentMessageInfo info : channelInfo.getMessagesInfo()) {
				msgs.add(info.getMessage());
			}
		}
		return msgs;
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, T msg) throws Exception {
		logger.info(String.format("received message %s: %s", msg.getClass().getSimpleName(),
				StringUtils.objToJson(msg)));
		// The address lookup comes first, so a message from the address of a linked device is
		// given that device's id even when getDeviceId could not find one.
		Long deviceId = getOnlineDeviceId(msg);
		if (deviceId == null)
			deviceId = getDeviceId(msg);
		if (deviceId == null) {
			if (config.getMode().equals(BaseNettyServer.MODE_TCP)) {
				logger.error("unkown hardwareId, close the link");
				ctx.close();
			} else {
				logger.error("unkown hardwareId, ignore the message");
			}
			return;
		}

		msg.setDeviceId(deviceId);
		ChannelInfo channelInfo = linkMap.get(deviceId);
		// The first message from a device creates its entry; each later message replaces the
		// context and address, so sends go to the device's most recent link.
		if (channelInfo == null) {
			channelInfo = new ChannelInfo();
			channelInfo.deviceId = deviceId;
			linkMap.put(deviceId, channelInfo);
		}
		channelInfo.setContext(ctx);
		channelInfo.setLastContactTime(new Date());
		channelInfo.setLastRemoteAddr(msg.getSocketAddr());

		// Returns the reply to write, or null for none.
		BaseMessage rsp = handleMessage(msg);

		if (rsp != null) {
			// an answer goes back to the sender (the target of a UDP answer)
			if (rsp.getSocketAddr() == null)
				rsp.setSocketAddr(msg.getSocketAddr());
			// The reply is written before ack matching, so it leaves ahead of any queued message
			// released below.
			ctx.writeAndFlush(rsp);
			logger.info(String.format("send response message %s: %s", rsp.getClass().getSimpleName(),
					StringUtils.objToJson(rsp)));
		} else {
			logger.info("do not send response message");
		}

		if (channelInfo != null) {
			synchronized (channelInfo) {
				// Only the first sent message that this message acks is removed; its resend timer
				// is stopped by the message's internal sequence, which is the timer key used in
				// startMessageTimer.
				for (int i = 0; i < channelInfo.getMessagesInfo().size(); i++) {
					BaseMessage sentMsg = channelInfo.getMessagesInfo().get(i).getMessage();
					if (isAckMessage(sentMsg, msg)) {
						TimerUtils.stopTimer(sentMsg.getInternalSequence());
						channelInfo.getMessagesInfo().remove(i);
						handleSendMessageSucceeded(channelInfo.getDeviceId(), sentMsg, msg);
						break;
					}
				}
				// Runs whether or not an ack matched; it sends nothing while a message still
				// awaits its ack.
				sendWaitingMessage(channelInfo);
			}
		}

		// With long connections turned off, the link is dropped after every handled message.
		if (!config.isLongConnection()) {
			ctx.disconnect();
		}

		logger.info("process finished");
	}

	protected abstract BaseMessage handleMessage(T message) throws Exception;

	private String getCtxRemoteAddress(ChannelHandlerContext ctx) {
		return getAddressKey(ctx.channel().remoteAddress());
	}

	public String getAddressKey(SocketAddress socketAddr) {
		if (socketAddr instanceof InetSocketAddress) {
			InetSocketAddress inetSocketAddr = (InetSocketAddress) socketAddr;
			if (inetSocketAddr.getAddress() != null) {
				return getAddressKey(inetSocketAddr.getAddress().getHostAddress(), inetSocketAddr.getPort());
			}
		}
		return null;
	}

	public String getAddressKey(String addr, int port) {
		return addr + ":" + port;
	}

	/**
	 * True only while the device has an entry, that is, it has sent a message and has not since
	 * timed out or had its context go inactive.
	 */
	public boolean isDeviceConnected(Long deviceId) {
		return linkMap.containsKey(deviceId);
	}

	/**
	 * With a positive delay, the no-argument ErrorMessage only means the send was scheduled; the
	 * result of the later sendMessage call is discarded.
	 */
	public ErrorMessage sendMessage(Long deviceId, BaseMessage msg, int delay) {
		if (delay > 0) {
			try {
				TimerUtils.startTimer(false, delay, new TimerHandler() {
					@Override
					public void handle(Object key, Object... paras) {
						BaseServerHandler.this.sendMessage(deviceId, msg);
					}
				}, msg);
				return new ErrorMessage();
			} catch (ErrorMessage e) {
				e.printStackTrace();
				return e;
			}
		} else
			return sendMessage(deviceId, msg);
	}

	/**
	 * Returns ERR_DEVICE_OFFLINE when the device has no entry. With a maximum of 10 and 10
	 * messages already queued, the next one is refused with ERR_SENDING_LIST_FULL. Every success
	 * path in this class returns the no-argument ErrorMessage.
	 */
	public ErrorMessage sendMessage(Long deviceId, BaseMessage msg) {
		ChannelInfo channelInfo = linkMap.get(deviceId);
		if (channelInfo == null)
			return new ErrorMessage(ErrorMessage.ERR_DEVICE_OFFLINE);
		synchronized (channelInfo) {
			// While a message awaits its ack, new ones are queued, up to the configured maximum.
			if (channelInfo.getMessagesInfo().size() > 0) {
				if (channelInfo.getSendingMessages().size() >= config.getSendingListMaxSize()) {
					logger.error("sending list is full:" + channelInfo.getSendingMessages().size());
					return new ErrorMessage(ErrorMessage.ERR_SENDING_LIST_FULL);
				}
				channelInfo.getSendingMessages().add(msg);
				try {
					logger.info("add message to sending list:" + StringUtils.objToJson(msg) + "list size:"
							+ channelInfo.getSendingMessages().size());
				} catch (ErrorMessage e) {
					e.printStackTrace();
				}
				return new ErrorMessage();
			} else
				return sendMessage(channelInfo, msg);
		}
	}

	/**
	 * Writes at once without checking the queue; both callers only reach it when nothing awaits an
	 * ack.
	 */
	private ErrorMessage sendMessage(ChannelInfo channelInfo, BaseMessage msg) {
		if (channelInfo == null)
			return new ErrorMessage(ErrorMessage.ERR_DEVICE_OFFLINE);
		synchronized (channelInfo) {
			try {
				logger.info("sendMessage:" + StringUtils.objToJson(msg));
			} catch (ErrorMessage e) {
				e.printStackTrace();
			}
			// The default destination is the address of the device's latest message.
			if (msg.getSocketAddr() == null)
				msg.setSocketAddr(channelInfo.getLastRemoteAddr());

			ChannelFuture future = channelInfo.getContext().writeAndFlush(msg);
			try {
				// Blocks the caller up to 5 s for the write; tracking for ack starts only after a
				// write that succeeded in time.
				if (!future.await(5000) || !future.isSuccess()) {
					return new ErrorMessage(ErrorMessage.ERR_SEND_DATA_TIMEOUT);
				}
				if (msg.isNeedAck()) {
					SentMessageInfo msgInfo = new SentMessageInfo();
					msgInfo.setChannelInfo(channelInfo);
					msgInfo.setMessage(msg);
					msgInfo.setSentTime(new Date());
					msgInfo.setResentCount(0);
					// The timer is started before the entry is added, but both steps run under the
					// ChannelInfo lock that timerHandler also takes, so a resend cannot see the
					// message half-registered.
					startMessageTimer(msgInfo);
					channelInfo.getMessagesInfo().add(msgInfo);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return new ErrorMessage(ErrorMessage.ERR_SEND_DATA_TIMEOUT);
			}
			return new ErrorMessage();
		}
	}

	/**
	 * Shared resend handler. With resendCount 3, it resends on the first three firings (count 1,
	 * 2, 3), and on the fourth it reports failure, so there are four writes in all before
	 * handleSendMessgeFailed runs.
	 */
	private TimerHandler timerHandler = new TimerHandler() {
		@Override
		public void handle(Object key, Object... paras) {
			SentMessageInfo messageInfo = (SentMessageInfo) paras[0];
			synchronized (messageInfo.getChannelInfo()) {
				if (messageInfo.getResentCount() >= config.getResendCount()) {
					handleSendMessgeFailed(messageInfo.getChannelInfo().getDeviceId(), messageInfo.message);
					String messageInfoStr = "";
					try {
						messageInfoStr = StringUtils.objToJson(messageInfo);
					} catch (ErrorMessage e) {
						e.printStackTrace();
					}
					messageInfo.getChannelInfo().getMessagesInfo().remove(messageInfo);
					// close the channel
					if (config.isNoResponseCloseConnection()) {
						logger.error(
								"resend message reached the max resend time, close channel:" + messageInfoStr);
						messageInfo.getChannelInfo().getContext().close();
					} else {
						logger.error(
								"resend message reached the max resend time, do not close channel:" + messageInfoStr);
						// else, send waiting message
						sendWaitingMessage(messageInfo.getChannelInfo());
					}
					return;
				}

				try {
					logger.info("resend message:" + StringUtils.objToJson(messageInfo));
				} catch (ErrorMessage e2) {
					e2.printStackTrace();
				}
				messageInfo.setResentCount(messageInfo.getResentCount() + 1);
				messageInfo.setResentTime(new Date());
				// The timer is restarted before the write, so a write that hangs or fails still
				// counts as a used retry, and the next firing drives the following attempt.
				startMessageTimer(messageInfo);
				ChannelFuture future = messageInfo.getChannelInfo().getContext().writeAndFlush(messageInfo.getMessage());
				try {
					if (!future.await(5000)) {
						logger.error("resend message timeout");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Schedules timerHandler at a time derived from now and resendTimeout in Calendar.SECOND
	 * units, keyed by the message's internal sequence so that stopTimer with that sequence cancels
	 * it.
	 */
	private void startMessageTimer(SentMessageInfo msgInfo) {
		try {
			TimerUtils.startTimer(StringUtils.getDiffDate(new Date(), Calendar.SECOND, config.getResendTimeout()),
					timerHandler, msgInfo.getMessage().getInternalSequence(), msgInfo);
		} catch (ErrorMessage e) {
			e.printStackTrace();
		}
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.info("Channel is active\n");
		super.channelActive(ctx);
	}

	/**
	 * Stops the resend timers of the messages awaiting an ack; queued messages are simply dropped
	 * with the entry. Null is accepted because linkMap.remove returns null for a key already gone.
	 */
	private void clearChannelInfo(ChannelInfo info) {
		if (info != null) {
			info.getMessagesInfo().forEach(message -> {
				TimerUtils.stopTimer(message.getMessage().getInternalSequence());
			});
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info("\nChannel is disconnected");
		super.channelInactive(ctx);

		Long deviceId = null;
		for (Entry<Long, ChannelInfo> entry : linkMap.entrySet()) {
			// Contexts are matched by identity against the one most recently stored per device, so
			// closing an older channel that a device has since replaced leaves that device linked.
			if (entry.getValue().context == ctx) {
				deviceId = entry.getKey();
				break;
			}
		}
		if (deviceId != null) {
			ChannelInfo info = linkMap.remove(deviceId);
			clearChannelInfo(info);
		}
	}

	public boolean isHandleEmptyDeviceOnline() {
		return handleEmptyDeviceOnline;
	}

	/**
	 * Controls whether checkChannel reports an empty device set to handleDeviceOnline.
	 */
	public void setHandleEmptyDeviceOnline(boolean handleEmptyDeviceOnline) {
		this.handleEmptyDeviceOnline = handleEmptyDeviceOnline;
	}

}
