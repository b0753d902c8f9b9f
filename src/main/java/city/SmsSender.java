package city;

public class SmsSender extends Thread {
	private static final String S_PREFIX = "JAVA-";
	private static final String S_SMSOK = "SMS отправлено";
	private static final String S_SMSERR = "SMS ошибка";
	private Main main = null;
	private String m_sMessage = null;
	private String m_sAddress = null;

	public SmsSender(Main main, String message, String address) {
		// main must be set before buildMessage, which reads the prefix from it.
		this.main = main;
		m_sMessage = buildMessage(message, address);
		m_sAddress = address;
	}

	public void run() {
		sendSms();
	}

	private void sendSms() {
		String url = "sms://"+m_sAddress;
		javax.wireless.messaging.MessageConnection c = null;
		try {
		    c = (javax.wireless.messaging.MessageConnection)
		          javax.microedition.io.Connector.open(url);
		    sendTextSms(c, url);
			c.close();
			c = null;
		} catch(Throwable ex) {
			main.m_screen.notifyError(S_SMSERR);
			main.m_screen.repaint();
		}

		try {
			if(null != c) c.close();
		} catch(Exception ignore) {}
	}

	private void sendTextSms(javax.wireless.messaging.MessageConnection c, String url)
	    throws Exception {
		javax.wireless.messaging.TextMessage msg =
		   (javax.wireless.messaging.TextMessage)
		   c.newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE, url);
		msg.setPayloadText(m_sMessage);
		c.send(msg);
		main.m_screen.notifyOK(S_SMSOK);
		main.m_screen.repaint();
	}

	private String buildMessage(String message, String address) {
		if(message.startsWith("(")) return message;
		if("4505".equals(address) || "3147".equals(address) ||
		   "1797".equals(address) || "1798".equals(address)) {
			String prefix = main.getSmsPrefix();
			if(null != prefix) {
				int pl = prefix.length();
				int sl = K.I_(message) ? 80 : 160;
				int l = message.length();
				// The prefix is added only if it fits in the segments the message already fills,
				// 80 characters each when K.I_ is true and 160 otherwise. A 150-character message
				// rounds up to 160, so a prefix of up to 10 characters is kept.
				if(l+pl <= (l+sl-1)/sl * sl)
					return prefix + message;
			}
		}
		return message;
	}
}
