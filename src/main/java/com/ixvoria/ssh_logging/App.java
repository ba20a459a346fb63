/*
 * Streams the output of a remote command over SSH into a Swing text area. The Start button asks
 * for a password and sends it by HTTP GET to a credential service. It parses the JSON reply into
 * PwdResult, opens an SSH session and exec channel with those credentials, and runs the script
 * with the password and an optional filter. A background thread reads the command's output line by
 * line and hands each line to the event thread for display. The session, channel and thread fields
 * are set by start and released by stop, and the button's label records which of the two runs
 * next.
 */
package com.ixvoria.ssh_logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.utils.NetUtils;
import com.ixvoria.utils.StringUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class App extends JFrame {
	private static final long serialVersionUID = 176453261353707605L;
	/**
	 * Script path run on the remote host; genCmd appends the password and the optional filter
	 * after it.
	 */
	private static final String CMD = "./communicatorLog.exp ";
	// the credential URL and the SSH server, settings whose defaults are the service's addresses
	private static final String URL = System.getProperty("ssh_logging.url", "https://api.logging-service.example/account/users/logging?pwd=");
	private static final String SERVER_IP = System.getProperty("ssh_logging.server", "203.0.113.15");
	/**
	 * Used only in start to turn the credential service's reply into a PwdResult.
	 */
	private static ObjectMapper objMap = new ObjectMapper();

	private JTextArea textArea;
	private static final String START = "开始";
	private static final String STOP = "停止";
	private JButton buttonStart = new JButton(START);
	private JButton buttonClear = new JButton("清除");
	private JSch jsch = new JSch();
	/**
	 * session, channel and thread are non-null only between a successful start and the next stop,
	 * which nulls each after releasing it.
	 */
	private Session session = null;
	private ChannelExec channel = null;
	private Thread thread = null;

	static {
		// Runs when App is loaded, before main, raising the SLF4J simple logger's default level to
		// error.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
	}

	/**
	 * Without a filter the command is the script plus the password; with one, the filter is
	 * shell-quoted so spaces or quotes in it stay a single argument, e.g. the default filter 4040
	 * is passed as '4040'.
	 */
	public static String genCmd(String pwd, String filter) {
		if (StringUtils.isEmpty(filter))
			return String.format("%s %s", CMD, pwd);
		else
			return String.format("%s %s %s ", CMD, pwd, shellQuote(filter));
	}

	// wraps a value in single quotes so the remote shell treats it as one literal argument
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it: ab'c
		// becomes 'ab'\''c'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Only username and password are read from the credential reply, and unknown keys are ignored
	 * so extra fields in the response don't make parsing fail.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PwdResult {
		private String username;
		private String password;

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}

	/**
	 * Lays out two rows: both buttons side by side on top, and below them the scrolling text area
	 * spanning both columns and taking all extra space through its weights.
	 */
	public App() {
		super("示例设备数据查看");
		textArea = new JTextArea(500, 100);
		textArea.setEditable(false);
		textArea.setLineWrap(true);

		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(10, 10, 10, 10);
		constraints.anchor = GridBagConstraints.WEST;
		add(buttonStart, constraints);

		constraints.gridx = 1;
		add(buttonClear, constraints);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		add(new JScrollPane(textArea), constraints);

		buttonStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The label switches to STOP only when start returns true; an exception is
					// printed and leaves the label unchanged.
					if (START.equals(buttonStart.getText())) {
						if (start()) {
							buttonStart.setText(STOP);
						}
					} else {
						stop();
						buttonStart.setText(START);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		buttonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// Removes the whole document; a reader that is still running keeps appending
					// after the clear.
					textArea.getDocument().remove(0, textArea.getDocument().getLength());
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		});

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(480, 320);
		setLocationRelativeTo(null);
	}

	/**
	 * Each step checks for null, so this also works with nothing open, as start relies on after a
	 * partial failure.
	 */
	private void stop() {
		// the channel is closed first, so that a reader waiting for output ends
		if (channel != null) {
			channel.disconnect();
			channel = null;
		}
		if (session != null) {
			session.disconnect();
			session = null;
		}
		if (thread != null) {
			try {
				// Waits at most one second for the reader to end; the field is cleared even if it
				// is still running.
				thread.join(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			thread = null;
		}
		if (jsch != null) {
			// start creates a new JSch before it is used again, so clearing it here has no effect
			// on the next run.
			jsch = null;
		}
	}

	/**
	 * Returns true only once the reader thread has started. It returns false on cancel, when the
	 * user declines to retry, or on any failure after connecting begins. Exceptions from the
	 * credential request other than ErrorMessage reach the button listener.
	 */
	private boolean start() throws JsonProcessingException, IOException {
		PwdResult result = null;
		// Repeats until the reply carries a non-empty password; cancelling the prompt returns null
		// and leaves at once.
		while (result == null || StringUtils.isEmpty(result.password)) {
			String password = JOptionPane.showInputDialog("请输入动态密码", "");
			if (password == null) {
				return false;
			}
			// Default title of the retry dialog, replaced by the ErrorMessage text when the
			// request reports one.
			String message = "密码不正确";
			try {
				// URL-encoding keeps characters such as & or + in the typed password inside the
				// single query value.
				String resultStr = NetUtils.httpGet(URL + URLEncoder.encode(password, "UTF-8"));
				result = objMap.readerFor(PwdResult.class).readValue(resultStr);
			} catch (ErrorMessage e) {
				message = e.getMessage();
			}
			if (result == null || StringUtils.isEmpty(result.password)) {
				Object[] options = { "是", "否" };
				int choice = JOptionPane.showOptionDialog(null, "密码不正确,是否重新输入?", message, JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				// Option 0 is the first button, the retry; any other choice, including closing the
				// dialog (-1), gives up.
				if (choice != 0) {
					return false;
				}
			}
		}
		try {
			jsch = new JSch();
			session = jsch.getSession(result.username, SERVER_IP, 22);
			session.setPassword(result.password);
			// the server's host key must be in the user's known_hosts
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect();
			channel = (ChannelExec) session.openChannel("exec");
			// The filter is asked for only after the SSH connection is up; its default is 4040,
			// and cancelling passes null to genCmd.
			String filter = JOptionPane.showInputDialog("请输入过滤字符串", "4040");
			channel.setCommand(genCmd(result.password, filter));
			channel.connect();
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (channel != null) {
						try {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(channel.getInputStream(), "UTF-8"));
							// Reading ends when readLine returns null at the end of the stream, or
							// when an exception such as the one caused by stop disconnecting the
							// channel is printed.
							String line = reader.readLine();
							while (line != null) {
								// Copied to a final local so the event-thread task captures this
								// line's value.
								final String text = line;
								// the text area is changed on the event thread only
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										textArea.append(text + "\n");
										Document doc = textArea.getDocument();
										int len = doc.getLength();
										// Keeps the document near 200000 characters by dropping
										// the oldest tenth once it is exceeded, e.g. 210000
										// characters lose the first 21000, leaving 189000.
										if (len > 200000) {
											try {
												doc.remove(0, len / 10);
											} catch (BadLocationException e) {
												e.printStackTrace();
											}
										}
										// Moves the caret to the end so the view stays scrolled to
										// the newest line.
										textArea.setCaretPosition(textArea.getDocument().getLength());
									}
								});
								line = reader.readLine();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			thread.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Releases whatever was opened before the failure so the next start begins with
			// nothing open.
			stop();
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		// The window is built and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new App().setVisible(true);
			}
		});
	}
}
