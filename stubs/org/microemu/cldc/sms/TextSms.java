// Stand-in for a phone's SMS text message: the address and text the sms:// stand-in Connection writes out.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

class TextSms implements TextMessage
{
	private String m_sAddress;
	private String m_sText;

	TextSms(String address)
	{
		m_sAddress = address;
	}

	public String getAddress()
	{
		return m_sAddress;
	}

	public void setAddress(String address)
	{
		m_sAddress = address;
	}

	public Date getTimestamp()
	{
		// Always null here, even where WMA gives a received message's send time.
		return null;
	}

	public String getPayloadText()
	{
		return m_sText;
	}

	public void setPayloadText(String text)
	{
		m_sText = text;
	}
}
