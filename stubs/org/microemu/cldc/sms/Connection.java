// Stand-in for the SMS centre: MicroEmulator's sms:// connection, which appends each sent text message as a line "address: text" to the file named by city.sms.file / CITY_SMS_FILE.
// Like a real SMS centre, it refuses (IOException) a message whose address holds no phone number: digits, an optional leading +.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection
{
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		return this;
	}

	public Message newMessage(String type)
	{
		return new TextSms(null);
	}

	public Message newMessage(String type, String address)
	{
		return new TextSms(address);
	}

	public int numberOfSegments(Message msg)
	{
		return 1;
	}

	public Message receive() throws IOException
	{
		throw new IOException("no incoming SMS");
	}

	public void send(Message msg) throws IOException
	{
		String file = System.getProperty("city.sms.file");
		if(null == file) file = System.getenv("CITY_SMS_FILE");
		if(null == file) throw new IOException("neither city.sms.file nor CITY_SMS_FILE is set");
		if(null == msg.getAddress() || !msg.getAddress().matches("sms://\\+?[0-9]+")) throw new IOException("no phone number: " + msg.getAddress());
		Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		try
		{
			w.write(msg.getAddress() + ": " + ((TextSms)msg).getPayloadText() + "\n");
		}
		finally
		{
			w.close();
		}
	}

	public void setMessageListener(MessageListener l)
	{
	}

	public void close()
	{
	}
}
