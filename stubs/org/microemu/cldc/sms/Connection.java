/*
 * Fakes an SMS connection: open keeps the name as default recipient; only text messages can be
 * created.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS network: takes the place of MicroEmulator's sms connection, which opens
 * nothing. A text message sent through it is printed: "SMS to <address>: <text>".
 */
public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		final Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new TextMessage() {
			private String address = to;
			private String text;

			public String getAddress() {
				return address;
			}

			public void setAddress(String address) {
				this.address = address;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String text) {
				this.text = text;
			}
		};
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	/**
	 * Throws at once, where the real call blocks until a message arrives.
	 */
	public Message receive() throws IOException {
		throw new IOException("the stand-in receives nothing");
	}

	public void send(Message message) throws IOException {
		if (message.getAddress() == null) {
			throw new IOException("no address");
		}
		System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
