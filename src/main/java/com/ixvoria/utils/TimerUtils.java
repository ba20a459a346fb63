/*
 * Schedules one-shot and repeating callbacks on a shared pool of java.util.Timer objects and
 * tracks each scheduled Task by key in tasks. Every public start method turns its arguments into a
 * first run time and an optional period, then calls the private startTimer. That method picks a
 * timer, schedules the task, cancels any task already held under the key and records the new one.
 * All reads and writes of tasks and timers happen under the tasks lock.
 */
package com.ixvoria.utils;

import com.ixvoria.base.bean.ErrorMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TimerUtils {
	private static Logger logger = Logger.getLogger(TimerUtils.class);
	private static final Map<Object, Task> tasks = new HashMap<Object, TimerUtils.Task>();
	private static List<Timer> timers = new ArrayList<>();
	private static int MAX_TIMER_COUNT = 20;
	/**
	 * Round-robin cursor into timers; getNextTimer wraps it before each read, so list removals
	 * never push it out of range.
	 */
	private static int timerIndex = 0;

	public static class Task extends TimerTask {
		private TimerHandler handler;
		private Object[] paras;
		private Object key;
		private Long period;

		public Task(Long period, TimerHandler handler, Object key, Object... paras) {
			this.period = period;
			this.handler = handler;
			this.key = key;
			this.paras = paras;
		}

		@Override
		public void run() {
			// A one-shot task drops its entry before the handler runs, and only while the map
			// still holds this task, so a newer task under the same key stays; repeating tasks
			// stay until stopTimer.
			if (period == null) {
				synchronized (tasks) {
					tasks.remove(key, this);
				}
			}
			if (handler != null) {
				// Handler exceptions are caught so they do not end the Timer thread, which would
				// stop every other task on that timer.
				try {
					handler.handle(key, paras);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public interface TimerHandler {
		void handle(Object key, Object... paras);
	}

	public static void stopTimer(Object key) {
		synchronized (tasks) {
			if (tasks.containsKey(key)) {
				tasks.remove(key).cancel();
				logger.info("stopped timer for key:" + key);
			} else {
				logger.info("stop time but key does not exist:" + key);
			}
		}
	}

	public static void startTimer(int diffMs, TimerHandler handler, Object key, Object... paras) throws ErrorMessage {
		startTimer(true, StringUtils.getDiffDate(new Date(), Calendar.MILLISECOND, diffMs), null, handler, key, paras);
	}

	public static void startTimer(Date executeTime, TimerHandler handler, Object key, Object... paras)
			throws ErrorMessage {
		startTimer(true, executeTime, null, handler, key, paras);
	}

	public static void startCycleTimer(Date firstTime, Long period, TimerHandler handler, Object key, Object... paras)
			throws ErrorMessage {
		startTimer(true, firstTime, period, handler, key, paras);
	}

	public static void startCycleTimer(int diffMs, Long period, TimerHandler handler, Object key, Object... paras)
			throws ErrorMessage {
		startTimer(true, StringUtils.getDiffDate(new Date(), Calendar.MILLISECOND, diffMs), period, handler, key, paras);
	}

	public static void startTimer(boolean reuseTimer, int diffMs, TimerHandler handler, Object key, Object... paras)
			throws ErrorMessage {
		startTimer(reuseTimer, StringUtils.getDiffDate(new Date(), Calendar.MILLISECOND, diffMs), null, handler, key,
				paras);
	}

	public static void startTimer(boolean reuseTimer, Date executeTime, TimerHandler handler, Object key,
			Object... paras) throws ErrorMessage {
		startTimer(reuseTimer, executeTime, null, handler, key, paras);
	}

	public static void startCycleTimer(boolean reuseTimer, Date firstTime, Long period, TimerHandler handler,
			Object key, Object... paras) throws ErrorMessage {
		startTimer(reuseTimer, firstTime, period, handler, key, paras);
	}

	public static void startCycleTimer(boolean reuseTimer, int diffMs, Long period, TimerHandler handler, Object key,
			Object... paras) throws ErrorMessage {
		startTimer(reuseTimer, StringUtils.getDiffDate(new Date(), Calendar.MILLISECOND, diffMs), period, handler, key,
				paras);
	}

	private static Timer getNextTimer() {
		timerIndex = timerIndex % timers.size();
		return timers.get(timerIndex++);
	}

	private static void startTimer(boolean reuseTimer, Date firstTime, Long period, TimerHandler handler, Object key,
			Object... paras) throws ErrorMessage {
		if (key == null) {
			key = UUID.randomUUID();
		}
		Task task = new Task(period, handler, key, paras);
		synchronized (tasks) {
			int tryCount = 0;
			while (true) {
				// 找一个定时器，因为timer关闭了就不能用了
				// 尽量不要timer太多，如果超过一定数量就得共享
				Timer currentTimer;
				// With reuseTimer false, non-daemon timers are added until MAX_TIMER_COUNT exist
				// and are then shared round-robin; with reuseTimer true, a daemon timer is created
				// only when the list is empty.
				if (!reuseTimer) {
					if (timers.size() < MAX_TIMER_COUNT) {
						currentTimer = new Timer(false);
						timers.add(currentTimer);
					} else {
						currentTimer = getNextTimer();
					}
				} else {
					if (timers.isEmpty()) {
						timers.add(new Timer(true));
					}
					currentTimer = getNextTimer();
				}
				try {
					if (period != null) {
						currentTimer.scheduleAtFixedRate(task, firstTime, period);
					} else {
						currentTimer.schedule(task, firstTime);
					}
				} catch (Exception e) {
					// 尝试重新开一个
					tryCount++;
					// Scheduling on a cancelled timer throws, so that timer is dropped and the
					// loop tries another; the 21st failure is rethrown.
					timers.remove(currentTimer);
					if (tryCount > MAX_TIMER_COUNT) {
						throw e;
					} else {
						continue;
					}
				}
				// The old task under the key is cancelled only after the new one is scheduled.
				Task oldTask = tasks.remove(key);
				if (oldTask != null) {
					oldTask.cancel();
				}
				tasks.put(key, task);
				break;
			}
		}
		logger.info("started timer for key:" + key + " run time:" + firstTime.toString());
	}

}
