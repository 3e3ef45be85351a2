package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

/**
 * This is the JMS/MQ version of <i>kxyMessage</i>. It handles copying JMS/MQ messages
 * between queues, parsing JMS/MQ messages using MDR field descriptions and
 * serializing/deserializing JMS/MQ messages to and from XML.
 * 
 * @see kxyMessage
 */
public class kxyJMSMessage extends kxyMessage {

	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJMSMessage");

	public Message m_message;
	public boolean m_valid;
	public String m_bodyType;
	public String m_writeFormat;
	public String m_exception;
	public KxmField m_jmsProperties;

	public static String[] m_invalidProperties = { "NULL", "TRUE", "FALSE",
			"NOT", "AND", "OR", "BETWEEN", "LIKE", "IN", "IS", "ESCAPE" };

	public kxyJMSMessage(String format, String MDR) throws kxyException {
		super(format, MDR);
		if (m_Ras1.isOn())
			m_Ras1.EntryConstructor(this, "(String, String)");
		setJMSDefaults();
		if (m_Ras1.isOn())
			m_Ras1.ExitConstructor("(String, String)");
	}

	public kxyJMSMessage() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.EntryConstructor(this);
		setJMSDefaults();
		if (m_Ras1.isOn())
			m_Ras1.ExitConstructor();
	}

	public kxyJMSMessage(Message message, Hashtable filter) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.EntryConstructor(this, "(Message, Hashtable)");
		try {
			parseMessageFromQueue(message, filter);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitConstructor("(Message, Hashtable)");
	}

	/**
	 * Transforms a JMS/MQ message into a MDR compliant XML and copies all records
	 * content to a temporary file and sets all references and properties from such
	 * record (message).
	 * 
	 * @param message
	 *            A JMS/MQ message.
	 * @exception kxyException
	 *                When an error occurs writing to a temporary file or executing
	 *                this task.
	 */
	public void parseMessageFromQueue(Message message, Hashtable filter)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("parseMessageFromQueue");
		try {
			m_filters = (KxmMessage) filter.get("FilterDict");
			m_variants = (KxmMessage) filter.get("VariantDict");
			setJMSDefaults();
			if (message instanceof BytesMessage)
				initFrom((BytesMessage) message, filter);
			else if (message instanceof TextMessage)
				initFrom((TextMessage) message, filter);
			else if (message instanceof StreamMessage)
				initFrom((StreamMessage) message, filter);
			else if (message instanceof MapMessage)
				initFrom((MapMessage) message, filter);
			else if (message instanceof ObjectMessage)
				initFrom((ObjectMessage) message, filter);
			else {
				if (kxyServer.m_trace) {
					kxyServer.m_stderr.println("Unsupported message type: "
							+ message.getClass().getName());
				}
				m_valid = false;
			}
			if (m_message != null)
				m_message.clearBody();
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("parseMessageFromQueue");
	}

	/**
	 * Set up defaults for instantiating of class.
	 */
	public void setJMSDefaults() {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setJMSDefaults");
		m_message = null;
		m_valid = true;
		m_jmsProperties = null;
		m_bodyType = null;
		m_writeFormat = "";
		m_exception = null;
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setJMSDefaults");
	}

	/**
	 * This method is used for creating copies of a <i>kxyJMSMessage</i> object
	 * 
	 * @param queue
	 *            Queue object to which object will belong.
	 * @return new kxyJMSMessage object.
	 * @exception kxyException
	 *                If an exception occurs creating a new JMS/MQ message or when
	 *                the object being copied have an exception.
	 */
	public kxyMessage copy(kxyIQueue queue) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("copy");
		QueueSession qSession = ((kxyJMSQueue) queue).m_queueSession;
		kxyJMSMessage m = null;
		try {
			if (m_exception != null)
				throw kxyException.format(m_exception);
			m = new kxyJMSMessage();
			m.set(this);
			m.m_writeFormat = m_writeFormat;
			if (m_message != null) {
				if (m_message instanceof BytesMessage)
					m.m_message = qSession.createBytesMessage();
				else if (m_message instanceof StreamMessage)
					m.m_message = qSession.createStreamMessage();
				else if (m_message instanceof MapMessage)
					m.m_message = qSession.createMapMessage();
				else if (m_message instanceof TextMessage)
					m.m_message = qSession.createTextMessage();
				else if (m_message instanceof ObjectMessage)
					m.m_message = qSession.createObjectMessage();
				updateControl(m);
				setJMSProperties(m.m_message);
				m.copyPartialMessage(this, (kxyQueue) queue);
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("copy", m);
		return (m);
	}

	/**
	 * This method loads <i>kxyJMSMessage</i> from a JMS/MQ <i>StreamMessage</i>
	 * Object.
	 * 
	 * @param message
	 *            A Stream JMS/MQ message.
	 * @param filter
	 *            Parsing parameters for this message.
	 * @exception kxyException
	 *                When fails to load and <b>stand alone</b> message.
	 */
	public void initFrom(StreamMessage message, Hashtable filter)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("initFrom(StreamMessage, Hashtable)");
		m_message = message;
		m_bodyType = "Stream";
		/*
		 * It is a stand alone message, so load it up and return.
		 */
		try {
			((StreamMessage) m_message).reset();
			String format;
			if ((format = message.getStringProperty("format")) == null)
				format = "";
			m_format = format.trim();
			m_mdrMessage = kxyXML.createXml("Message");
			m_mdrMessage.set(parseStreamMessage(message).getField("doc()"));
			m_length = m_mdrMessage.write().length;
			m_kxyType = "STANDALONE";
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("initFrom(StreamMessage, Hashtable)");
	}

	/**
	 * This method loads <i>kxyJMSMessage</i> from a JMS/MQ <i>MapMessage</i>
	 * Object.
	 * 
	 * @param message
	 *            A Map JMS/MQ message.
	 * @param filter
	 *            Parsing parameters for this message.
	 * @exception kxyException
	 *                When fails to load and <b>stand alone</b> message.
	 */
	public void initFrom(MapMessage message, Hashtable filter)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("initFrom(MapMessage, Hashtable)");
		m_message = message;
		m_bodyType = "Map";
		/*
		 * It is a stand alone message, so load it up and return.
		 */
		try {
			String format;
			if ((format = message.getStringProperty("format")) == null)
				format = "";
			m_format = format.trim();
			m_mdrMessage = kxyXML.createXml("Message");
			m_mdrMessage.set(parseMapMessage(message).getField("doc()"));
			m_length = m_mdrMessage.write().length;
			m_kxyType = "STANDALONE";
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("initFrom(MapMessage, Hashtable)");
	}

	/**
	 * This method loads <i>kxyJMSMessage</i> from a JMS/MQ <i>TextMessage</i>
	 * Object.
	 * 
	 * @param message
	 *            A Text JMS/MQ message.
	 * @param filter
	 *            Parsing parameters, including the queue and the MDR to use.
	 * @exception kxyException
	 *                When fails to create new message.
	 */
	public void initFrom(TextMessage message, Hashtable filter)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("initFrom(TextMessage, String)");
		m_message = message;
		m_bodyType = "Text";
		try {
			kxyQueue q = (kxyQueue) filter.get("Queue");
			String format;
			if ((format = message.getStringProperty("format")) == null)
				format = "";
			m_format = format.trim();
			byte[] buffer;
			if ((format = message.getText()) == null)
				buffer = new byte[0];
			else {
				buffer = message.getText().getBytes("UTF-8");
				m_textData = trimBuffer(message.getText(), q);
			}
			m_length = buffer.length;
			parseMessage(q, (String) filter.get("MDR"), buffer);
			// if the message was not completely loaded, write the data to the temporary file
			if (!m_isComplete) {
				m_fileOffset = kxySession.writeMessage(q.m_tempFile, buffer);
				m_fileLength = buffer.length;
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("initFrom(TextMessage, String)");
	}

	/**
	 * This method loads <i>kxyJMSMessage</i> from a JMS/MQ <i>BytesMessage</i>
	 * Object.
	 * 
	 * @param message
	 *            A Bytes JMS/MQ message.
	 * @param filter
	 *            Parsing parameters, including the queue and the MDR to use.
	 * @exception kxyException
	 *                When fails to create new message.
	 */
	public void initFrom(BytesMessage message, Hashtable filter)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("initFrom(BytesMessage, String)");
		m_message = message;
		m_bodyType = "Bytes";
		try {
			kxyQueue q = (kxyQueue) filter.get("Queue");
			int length;
			int offset = 0;
			((BytesMessage) m_message).reset();
			m_originalLength = 0;
			try {
				// count the bytes until the end of the message is reached
				while (true) {
					((BytesMessage) m_message).readByte();
					m_originalLength++;
				}
			} catch (MessageEOFException eof) {
				((BytesMessage) m_message).reset();
				String MDR = (String) filter.get("MDR");
				String str;
				if ((str = (String) filter.get("Bytes")) != null)
					length = Integer.parseInt(str);
				else
					length = m_originalLength;
				if ((str = (String) filter.get("Offset")) != null) {
					offset = Integer.parseInt(str);
					for (int i = 0; i < offset; i++)
						((BytesMessage) m_message).readByte();
					if (filter.get("Bytes") == null) length -= offset;
				}
				byte[] buffer;
				buffer = kxyEdit.allocByteBuffer(length);
				m_length = buffer.length;
				m_remainingLength = m_originalLength - m_length - offset;
				String format;
				if ((format = m_message.getStringProperty("format")) == null)
					format = "";
				m_format = format.trim();
				((BytesMessage) m_message).readBytes(buffer);
				parseMessage(q, MDR, buffer);
				// if the message was not completely loaded, write the data to the temporary file
				if (!m_isComplete) {
					m_fileOffset = kxySession.writeMessage(q.m_tempFile,
							buffer);
					m_fileLength = buffer.length;
				}
			} catch (Throwable th) {
				throw kxyException.fill(th);
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("initFrom(BytesMessage, Hashtable)");
	}

	/**
	 * This method loads <i>kxyJMSMessage</i> from a JMS/MQ <i>ObjectMessage</i>
	 * carrying a Serializable object.
	 * 
	 * @param message
	 *            A Object JMS/MQ message.
	 * @param filter
	 *            Parsing parameters, including the queue and the MDR to use.
	 * @exception kxyException
	 *                When fails to parse the message.
	 */
	public void initFrom(ObjectMessage message, Hashtable filter)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("initFrom(ObjectMessage, String)");
		Object object = null;
		m_message = message;
		m_bodyType = "Object";
		try {
			kxyQueue q = (kxyQueue) filter.get("Queue");
			String MDR = (String) filter.get("MDR");
			try {
				object = message.getObject();
			} catch (Throwable th) {
				kxyException.trace(th);
				m_exception = "KXY_ERR_OPERATION";
				object = null;
			}
			if (m_exception != null)
				object = null;
			byte[] buffer;
			buffer = kxyEdit.getSerializedObject((Serializable) object);
			m_originalLength = m_length = buffer.length;
			m_remainingLength = 0;
			m_format = "";
			parseMessage(q, MDR, buffer);
			// if the message was not completely loaded, write the data to the temporary file
			if (!m_isComplete) {
				m_fileOffset = kxySession.writeMessage(q.m_tempFile, buffer);
				m_fileLength = buffer.length;
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("initFrom(ObjectMessage, Hashtable)");
	}

	/**
	 * This method generates a MDR compliant <i>KxmMessage</i> from JMS/MQ
	 * <i>StreamMessage</i> object.
	 * 
	 * @param message
	 *            The StreamMessage to be read until its end.
	 * @return <i>KxmMessage</i> created from <b>message</b>.
	 * @exception kxyException
	 *                When fails to execute this method.
	 */
	public static KxmMessage parseStreamMessage(StreamMessage message)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("parseStreamMessage");
		KxmMessage m = null;
		int i = 0;
		try {
			m = kxyXML.createXml("Message");
			while (true) {
				Object record = message.readObject();
				KxmField root = m.getField("Value").at(i++);
				KxmField attr = root.getField("@Type");
				if (record instanceof Boolean) {
					attr.set("Boolean");
					root.set("" + record);
				} else if (record instanceof Byte) {
					attr.set("Byte");
					root.set("" + record);
				} else if (record instanceof byte[]) {
					attr.set("byte[]");
					root.set(kxyEdit.toHexa((byte[]) record));
				} else if (record instanceof Character) {
					attr.set("Character");
					root.set("" + record);
				} else if (record instanceof Double) {
					attr.set("Double");
					root.set("" + record);
				} else if (record instanceof Float) {
					attr.set("Float");
					root.set("" + record);
				} else if (record instanceof Integer) {
					attr.set("Integer");
					root.set("" + record);
				} else if (record instanceof Long) {
					attr.set("Long");
					root.set("" + record);
				} else if (record instanceof Short) {
					attr.set("Short");
					root.set("" + record);
				} else if (record instanceof String) {
					attr.set("String");
					root.set("" + record);
				} else
					throw kxyException.format("KXY_ERR_TYPE", record.getClass()
							.getName());
			}
		} catch (MessageEOFException eof) {
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("parseStreamMessage", m);
		return (m);
	}

	/**
	 * This method generates a MDR compliant <i>KxmMessage</i> from JMS/MQ
	 * <i>MapMessage</i> object.
	 * 
	 * @param message
	 *            The MapMessage to be read.
	 * @return <i>KxmMessage</i> created from <b>message</b>.
	 * @exception kxyException
	 *                When fails to execute this method.
	 */
	public static KxmMessage parseMapMessage(MapMessage message)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("parseMapMessage");
		KxmMessage m = null;
		Enumeration names = null;
		try {
			m = kxyXML.createXml("Message");
			names = message.getMapNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				Object record = message.getObject(name);
				KxmField root = m.getField(name);
				KxmField attr = root.getField("@Type");
				if (record instanceof Boolean) {
					attr.set("Boolean");
					root.set("" + record);
				} else if (record instanceof Byte) {
					attr.set("Byte");
					root.set("" + record);
				} else if (record instanceof byte[]) {
					attr.set("byte[]");
					root.set(kxyEdit.toHexa((byte[]) record));
				} else if (record instanceof Character) {
					attr.set("Character");
					root.set("" + record);
				} else if (record instanceof Double) {
					attr.set("Double");
					root.set("" + record);
				} else if (record instanceof Float) {
					attr.set("Float");
					root.set("" + record);
				} else if (record instanceof Integer) {
					attr.set("Integer");
					root.set("" + record);
				} else if (record instanceof Long) {
					attr.set("Long");
					root.set("" + record);
				} else if (record instanceof Short) {
					attr.set("Short");
					root.set("" + record);
				} else if (record instanceof String) {
					attr.set("String");
					root.set("" + record);
				} else
					throw kxyException.format("KXY_ERR_TYPE", record.getClass()
							.getName());
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("parseMapMessage", m);
		return (m);
	}

	/**
	 * This method reads from the next location from the last position read in BytesMessage
	 * format.
	 * 
	 * @param properties
	 *            Properties for this kxyJMSMessage.
	 * @exception kxyException
	 *                When fails to execute this method.
	 */
	public void readNext(Hashtable properties) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("readNext");
		int length;
		int offset = 0;
		try {
			kxyQueue q = (kxyQueue) properties.get("Queue");
			String MDR = (String) properties.get("MDR");
			String str;
			if ((str = (String) properties.get("Bytes")) != null)
				length = Integer.parseInt(str);
			else
				length = m_remainingLength;
			if ((str = (String) properties.get("Offset")) != null) {
				offset = Integer.parseInt(str);
				((BytesMessage) m_message).reset();
				for (int i = 0; i < offset; i++)
					((BytesMessage) m_message).readByte();
			}
			byte[] buffer;
			buffer = kxyEdit.allocByteBuffer(length);
			m_length = buffer.length;
			if (offset == 0 && m_remainingLength != 0)
				m_remainingLength -= m_length;
			else
				m_remainingLength = m_originalLength - m_length - offset;
			((BytesMessage) m_message).readBytes(buffer);
			parseMessage(q, MDR, buffer);
			// if the message was not completely loaded, write the whole data to the temporary file
			if (!m_isComplete && m_fileLength == 0) {
				byte[] fileData = new byte[m_originalLength];
				((BytesMessage) m_message).reset();
				((BytesMessage) m_message).readBytes(fileData);
				m_fileOffset = kxySession.writeMessage(q.m_tempFile, fileData);
				m_fileLength = fileData.length;
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("readNext");
	}

	/**
	 * This method write <i>this</i> message a Java Message object based on the
	 * message type being sent.
	 * 
	 * @param message
	 *            A JMS/MQ message
	 * @param ctx
	 *            A directory service or cluster context, where the messages, queues
	 *            and topics can be created or found.
	 * @param queue
	 *            A queue object to which the message will be written.
	 * @exception kxyException
	 *                When fails to write to the queue.
	 */
	public void write(Message message, Context ctx, kxyQueue queue)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("write");
		try {
			/*
			 * Set the properties on a new message and write the body based on
			 * the message type.
			 */
			if (m_message != message) {
				m_message = message;
				setMessageProperties(ctx);
				decodeJMSProperties();
				message.setStringProperty("format", m_writeFormat);
			}
			if (message instanceof StreamMessage)
				writeStream((StreamMessage) message, ctx);
			else if (message instanceof MapMessage)
				writeMap((MapMessage) message, ctx);
			else if (message instanceof BytesMessage)
				writeBytes((BytesMessage) message, ctx, queue);
			else if (message instanceof TextMessage)
				writeText((TextMessage) message, ctx, queue);
			else if (message instanceof ObjectMessage)
				writeObject((ObjectMessage) message, ctx, queue);
			else
				throw kxyException.format("KXY_ERR_TYPE", message
						.getClass().getName());
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("write");
	}

	/**
	 * This method writes <i>this</i> message to a StreamMessage object.
	 * 
	 * @param m
	 *            A StreamMessage to which <i>this</i> will be written.
	 * @param ctx
	 *            A directory service or cluster context, where the messages, queues
	 *            and topics can be created or found.
	 * @exception kxyException
	 *                When fails to write the message.
	 */
	public void writeStream(StreamMessage m, Context ctx) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("writeStream");
		String type;
		try {
			KxmField record = m_mdrMessage.getField("Value");
			for (int i = 0, tot = record.getArrayLen(); i < tot; i++) {
				KxmField root = record.at(i);
				type = root.getField("@Type").getString();
				if (type.equals("Boolean"))
					m.writeBoolean(Boolean.valueOf(root.getString())
							.booleanValue());
				else if (type.equals("Byte"))
					m.writeByte(Byte.parseByte(root.getString()));
				else if (type.equals("byte[]"))
					m.writeBytes(kxyEdit.fromHexa(root.getString()));
				else if (type.equals("Character"))
					m.writeChar(root.getString().charAt(0));
				else if (type.equals("Double"))
					m.writeDouble(Double.parseDouble(root.getString()));
				else if (type.equals("Float"))
					m.writeFloat(Float.parseFloat(root.getString()));
				else if (type.equals("Integer"))
					m.writeInt(Integer.parseInt(root.getString()));
				else if (type.equals("Long"))
					m.writeLong(Long.parseLong(root.getString()));
				else if (type.equals("Short"))
					m.writeShort(Short.parseShort(root.getString()));
				else if (type.equals("String"))
					m.writeString(root.getString());
				else {
					if (kxyServer.m_trace) {
						kxyServer.m_stderr.println("Unsupported type: " + type);
					}
				}
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("writeStream");
	}

	/**
	 * This method writes <i>this</i> message to a MapMessage object.
	 * 
	 * @param m
	 *            A MapMessage to which <i>this</i> will be written.
	 * @param ctx
	 *            A directory service or cluster context, where the messages, queues
	 *            and topics can be created or found.
	 * @exception kxyException
	 *                When fails to write the message.
	 */
	public void writeMap(MapMessage m, Context ctx) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("writeMap");
		try {
			KxmField doc = m_mdrMessage;
			for (int i = 0, tot = doc.getNumOfFields(); i < tot; i++) {
				KxmField root = doc.getField(i);
				String field = root.getName();
				if (!field.equalsIgnoreCase("@kxyJMSType")) {
					String type = root.getField("@Type").getString();
					String string = root.getString();
					if (type.equals("Boolean"))
						m.setBoolean(field, (Boolean.valueOf(string))
								.booleanValue());
					else if (type.equals("Byte"))
						m.setByte(field, Byte.parseByte(string));
					else if (type.equals("byte[]"))
						m.setBytes(field, kxyEdit.fromHexa(string));
					else if (type.equals("Character"))
						m.setChar(field, string.charAt(0));
					else if (type.equals("Double"))
						m.setDouble(field, Double.parseDouble(string));
					else if (type.equals("Float"))
						m.setFloat(field, Float.parseFloat(string));
					else if (type.equals("Integer"))
						m.setInt(field, Integer.parseInt(string));
					else if (type.equals("Long"))
						m.setLong(field, Long.parseLong(string));
					else if (type.equals("Short"))
						m.setShort(field, Short.parseShort(string));
					else if (type.equals("String"))
						m.setString(field, string);
					else {
						if (kxyServer.m_trace)
							kxyServer.m_stderr
									.println("Unsupported type: " + type);
					}
				}
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("writeMap");
	}

	/**
	 * This method writes <i>this</i> message to a BytesMessage object.
	 * 
	 * @param m
	 *            A BytesMessage to which <i>this</i> will be written.
	 * @param ctx
	 *            A directory service or cluster context, where the messages, queues
	 *            and topics can be created or found.
	 * @param queue
	 *            A queue object to which the message will be written.
	 * @exception kxyException
	 *                When fails to write the message.
	 */
	public void writeBytes(BytesMessage m, Context ctx, kxyQueue queue)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("writeBytes");
		try {
			m.writeBytes(getMessageData(queue));
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("writeBytes");
	}

	/**
	 * This method writes <i>this</i> message to a ObjectMessage object..
	 * 
	 * @param m
	 *            A ObjectMessage to which <i>this</i> will be written.
	 * @param ctx
	 *            A directory service or cluster context, where the messages, queues
	 *            and topics can be created or found.
	 * @param queue
	 *            A queue object to which the message will be written.
	 * @exception kxyException
	 *                When fails to write the message.
	 */
	public void writeObject(ObjectMessage m, Context ctx, kxyQueue queue)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("writeObject");
		try {
			Object object = kxyEdit.getSerializedObject(getMessageData(queue));
			if (object == null && m_exception != null)
				throw kxyException.format(m_exception);
			m.setObject((Serializable) object);
			m_exception = null;
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("writeObject");
	}

	/**
	 * This method writes <i>this</i> message to a TextMessage object.
	 * 
	 * @param m
	 *            A TextMessage to which <i>this</i> will be written.
	 * @param ctx
	 *            A directory service or cluster context, where the messages, queues
	 *            and topics can be created or found.
	 * @param queue
	 *            A queue object to which the message will be written.
	 * @exception kxyException
	 *                When fails to write the message.
	 */
	public void writeText(TextMessage m, Context ctx, kxyQueue queue)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("writeText");
		try {
			byte[] b = getMessageData(queue);
			if (m_textData == null)
				m.setText(new String(b, "UTF-8"));
			else
				m.setText(m_textData);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("writeText");
	}

	/**
	 * This method encodes this message, its headers and JMS/MQ properties into
	 * XML.
	 * 
	 * @param includeHeader
	 *            Defines if the header should be included in the XML or not.
	 * @param headers
	 *            A vector containing which headers should be get from JMS/MQ
	 *            message.
	 * @param queue
	 *            The queue object to which the message belongs to.
	 * @return a vector of hashtables containing headers and body data from the XML.
	 * @exception kxyException
	 *                When some fails to execute the encoding of the messages.
	 */
	public Vector encodeXML(boolean includeHeader, Vector headers, kxyQueue queue)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("encodeXML");
		Vector v = null;
		boolean jmsHeaders = true;
		try {
			Hashtable h;
			if (includeHeader) {
				if (headers == null || headers.size() == 0)
					h = getProperties();
				else {
					h = getHeaderProperties(headers);
					if (h.size() == 1)
						jmsHeaders = false;
				}
				h.put("format", m_format);
				m_writeFormat = m_format;
			} else
				h = new Hashtable();
			h.put("env", kxyXML.m_jmsHeaders);
			// if we are not sending any header, do not generate the message
			if (jmsHeaders)
				v = encodeMessage(h, encodeJMSProperties(), includeHeader, queue);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("encodeXML", v);
		return (v);
	}

	/**
	 * This method creates and returns a JMS/MQ kxyMessage object.
	 * 
	 * @param newFormat
	 *            The format of the new message.
	 * @param MDR
	 *            Which MDR to be used.
	 * @return An instance of kxyJMSMessage class.
	 * @exception kxyException
	 *                When unable to create new kxyJMSMessage object.
	 */
	public kxyMessage newMessage(String newFormat, String MDR)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("newMessage");
		kxyJMSMessage message = null;
		try {
			message = new kxyJMSMessage(newFormat, MDR);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("newMessage", message);
		return (message);
	}

	/**
	 * This method creates and returns a kxyJMSMessage object based on information
	 * passed in the XML.
	 * 
	 * @param xmlV
	 *            A vector of hashtable containing message infomation parsed from XML.
	 * @param MDR
	 *            Which MDR to be used.
	 * @return An instance of kxyJMSMessage class.
	 * @exception kxyException
	 *                When fails to parse the XML and/or create a kxyJMSMessage
	 *                object.
	 */
	public static kxyJMSMessage decodeXML(Vector xmlV, String MDR, kxyQueue queue)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("decodeXML");
		Hashtable h;
		kxyJMSMessage message = null;
		KxmField field = null;
		h = (Hashtable) xmlV.get(0);
		Hashtable properties = (Hashtable) h.get("Header");
		Object error = null;
		Object format = null;
		KxmField body = null;
		KxmField hexa = null;
		try {
			String str;
			int index;
			if ((str = (String) properties.get("pFormat")) != null
					&& str.trim().length() != 0) {
				// a leading ':' means the format is prefixed by the MDR name
				if (str.startsWith(":")) {
					if ((index = str.lastIndexOf(":")) == 0) {
						MDR = "";
						str = str.substring(1);
					} else {
						MDR = str.substring(1, index);
						str = str.substring(index + 1);
					}
				}
			} else
				str = (String) properties.get("format");
			KxmField var;
			if ((str == null || str.equals(""))
					&& (field = (KxmField) h.get("Properties")) != null
					&& !field.isEmpty()
					&& !(var = field.getField("format")).isEmpty())
				str = var.getString();
			message = new kxyJMSMessage(str, MDR);
			if ((message.m_writeFormat = (String) properties.get("format")) == null)
				message.m_writeFormat = "";
			message.m_properties = properties;
			body = (KxmField) h.get("Body");
			hexa = (KxmField) h.get("Hexa");
			message.m_jmsProperties = (KxmField) h.get("Properties");
			message.m_bodyType = (String) properties.get("BodyType");
			/*
			 * Let's check for stand alone (Map or Stream) messages.
			 */
			if (message.m_bodyType != null
					&& (message.m_bodyType.equalsIgnoreCase("Stream") || message.m_bodyType
							.equalsIgnoreCase("Map"))) {
				message.m_mdrMessage = kxyXML.createXml("Message");
				message.m_mdrMessage.set(body);
				setHeaderValues(properties, hexa, message);
			}
			/*
			 * If this is NOT a stand alone message, get the message data and offset.
			 */
			if (message.m_bodyType == null
					|| !(message.m_bodyType.equalsIgnoreCase("Stream") || message.m_bodyType
							.equalsIgnoreCase("Map")))
				kxyMessage.decodeMessage(properties, body, hexa, MDR, message,
						queue);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("decodeXML", message);
		return (message);
	}

	/**
	 * This method updates information that is in the control record (ex. target, ID,
	 * type, etc); based on the values of a given message.
	 * 
	 * @param obj
	 *            A kxyMessage whose data will be copied into this message.
	 * @param padChar
	 *            The pad character to be used.
	 * @param queue
	 *            The queue object where the message belongs.
	 * @exception kxyException
	 */
	public void updateControl(kxyMessage obj, String padChar, kxyQueue queue)
			throws kxyException {
		super.updateControl(obj, padChar, queue);
		if (m_Ras1.isOn())
			m_Ras1.Entry("updateControl(kxyMessage, String)");
		kxyJMSMessage message = (kxyJMSMessage) obj;
		Message jmsMsg = ((kxyJMSMessage) obj).m_message;
		try {
			updateColumns(message, queue);
			/*
			 * Copy the JMS/MQ properties.
			 */
			if (message != null && jmsMsg != null) {
				try {
					m_message.setJMSMessageID(jmsMsg.getJMSMessageID());
				} catch (Throwable th) {
				}
				try {
					m_message.setJMSCorrelationID(jmsMsg.getJMSCorrelationID());
				} catch (Throwable th) {
				}
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("updateControl(kxyMessage, String)");
	}

	/**
	 * This method updates information that is in the control record (ex. target, ID,
	 * type, etc); based on the values of a given message.
	 * 
	 * @param message
	 *            A kxyJMSMessage to which this message data will be copied.
	 * @exception kxyException
	 */
	public void updateControl(kxyJMSMessage message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("updateControl(kxyJMSMessage)");
		try {
			/*
			 * Copy the JMS/MQ control data.
			 */
			if (m_message != null) {
				try {
					message.m_message.setJMSCorrelationID(m_message.getJMSCorrelationID());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSDeliveryMode(m_message.getJMSDeliveryMode());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSExpiration(m_message.getJMSExpiration());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSPriority(m_message.getJMSPriority());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSRedelivered(m_message.getJMSRedelivered());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSTimestamp(m_message.getJMSTimestamp());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSType(m_message.getJMSType());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSDestination(m_message.getJMSDestination());
				} catch (Throwable th) {
				}
				try {
					message.m_message.setJMSReplyTo(m_message.getJMSReplyTo());
				} catch (Throwable th) {
				}
				if (m_jmsProperties != null) {
					message.m_jmsProperties = kxyXML.createXml("Message");
					message.m_jmsProperties.set(m_jmsProperties);
				}
				message.m_bodyType = m_bodyType;
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("updateControl(kxyJMSMessage)");
	}

	/**
	 * Return this message JMS/MQ destination header.
	 * 
	 * @param ctx
	 *            A JNDI context object.
	 * @return The Destination object for this message.
	 * @exception kxyException
	 *                If fails to get the JMS/MQ header property.
	 */
	public Destination getJMSDestination(Context ctx) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getJMSDestination");
		Destination d = null;
		try {
			if (m_message != null)
				d = m_message.getJMSDestination();
			else if (m_properties != null && ctx != null
					&& m_properties.get("JMSDestination") != null) {
				if (ctx instanceof InitialDirContext)
					d = (Destination) ctx.lookup("cn="
							+ m_properties.get("JMSDestination"));
				else
					d = (Destination) ctx.lookup(""
							+ m_properties.get("JMSDestination"));
			} else
				throw new Throwable("No such property or invalid type: <JMSDestination>");
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getJMSDestination", d);
		return (d);
	}

	/**
	 * Return this message JMS/MQ replyTo header.
	 * 
	 * @param ctx
	 *            A JNDI context object.
	 * @return The Destination object for the JMS/MQ property.
	 * @exception kxyException
	 *                If fails to get the JMS/MQ header property.
	 */
	public Destination getJMSReplyTo(Context ctx) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getJMSReplyTo");
		Destination d = null;
		try {
			if (m_message != null)
				d = m_message.getJMSReplyTo();
			else if (m_properties != null && ctx != null
					&& m_properties.get("JMSReplyTo") != null) {
				if (ctx instanceof InitialDirContext)
					d = (Destination) ctx.lookup("cn="
							+ m_properties.get("JMSReplyTo"));
				else
					d = (Destination) ctx.lookup(""
							+ m_properties.get("JMSReplyTo"));
			} else
				throw new Throwable("No such property or invalid type: <JMSReplyTo>");
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getJMSReplyTo", d);
		return (d);
	}

	/**
	 * This method set JMS/MQ properties on the object message based on this object
	 * properties.
	 * 
	 * @param ctx
	 *            A JNDI context object.
	 * @exception kxyException
	 *                When fails to set the JMS/MQ properties.
	 */
	public void setMessageProperties(Context ctx) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setMessageProperties");
		if (m_message != null) {
			try {
				for (Enumeration e = m_properties.keys(); e
						.hasMoreElements();) {
					String key = (String) e.nextElement();
					String value;
					if (key.equals("JMSCorrelationID")) {
						value = (String) m_properties.get("JMSCorrelationID");
						m_message.setJMSCorrelationID(value);
					} else if (key.equals("JMSDeliveryMode")) {
						value = (String) m_properties.get("JMSDeliveryMode");
						m_message.setJMSDeliveryMode(Integer.parseInt(value));
					} else if (key.equals("JMSExpiration")) {
						value = (String) m_properties.get("JMSExpiration");
						m_message.setJMSExpiration(Long.parseLong(value));
					} else if (key.equals("JMSMessageID")) {
						value = (String) m_properties.get("JMSMessageID");
						m_message.setJMSMessageID(value);
					} else if (key.equals("JMSPriority")) {
						value = (String) m_properties.get("JMSPriority");
						m_message.setJMSPriority(Integer.parseInt(value));
					} else if (key.equals("JMSRedelivered")) {
						value = (String) m_properties.get("JMSRedelivered");
						m_message.setJMSRedelivered(Boolean.valueOf(value));
					} else if (key.equals("JMSTimestamp")) {
						value = (String) m_properties.get("JMSTimestamp");
						m_message.setJMSTimestamp(Long.parseLong(value));
					} else if (key.equals("JMSType")) {
						value = (String) m_properties.get("JMSType");
						m_message.setJMSType(value);
					} else if (key.equals("JMSDestination"))
						m_message.setJMSDestination(getJMSDestination(ctx));
					else if (key.equals("JMSReplyTo"))
						m_message.setJMSReplyTo(getJMSReplyTo(ctx));
				}
			} catch (Throwable th) {
				throw kxyException.fill(th);
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setMessageProperties");
	}

	/**
	 * This method returns the standard JMS/MQ properties for this object.
	 * 
	 * @return A Hashtable of properties for this object.
	 */
	public Hashtable getProperties() {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getProperties");
		Hashtable p = new Hashtable();
		// a message of a remote queue has no JMS message: its header is the one it was decoded from
		if (m_message == null && m_properties != null)
			p.putAll(m_properties);
		if (m_message != null) {
			p.put("BodyType", m_bodyType);
			try {
				p.put("JMSDestination",
						m_message.getJMSDestination() == null ? "" : ""
								+ m_message.getJMSDestination());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSReplyTo", m_message.getJMSReplyTo() == null ? ""
						: "" + m_message.getJMSReplyTo());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSCorrelationID",
						m_message.getJMSCorrelationID() == null ? ""
								: ""
										+ m_message.getJMSCorrelationID());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSDeliveryMode", "" + m_message.getJMSDeliveryMode());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSExpiration", "" + m_message.getJMSExpiration());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSMessageID", m_message.getJMSMessageID() == null ? ""
						: "" + m_message.getJMSMessageID());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSPriority", "" + m_message.getJMSPriority());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSRedelivered", "" + m_message.getJMSRedelivered());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSTimestamp", "" + m_message.getJMSTimestamp());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSType", m_message.getJMSType() == null ? ""
						: "" + m_message.getJMSType());
			} catch (Throwable th) {
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getProperties", p);
		return (p);
	}

	/**
	 * This method returns the message properties and the standard JMS/MQ headers
	 * for this object.
	 * 
	 * @return A Hashtable of properties for this object.
	 * @exception kxyException
	 *                When fails to get the JMS/MQ properties for this message.
	 */
	public Hashtable getJMSProperties() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getJMSProperties");
		Hashtable p = new Hashtable();
		Object value;
		if (m_message != null) {
			try {
				for (Enumeration e = m_message.getPropertyNames(); e
						.hasMoreElements();) {
					String key = (String) e.nextElement();
					// null values are marked with a Class placeholder
					if ((value = m_message.getObjectProperty(key)) == null)
						value = Class.forName("java.lang.Object");
					p.put(key, value);
				}
			} catch (Throwable th) {
			}
			try {
				Object object;
				if ((object = m_message.getJMSDestination()) != null)
					p.put("JMSDestination", object);
			} catch (Throwable th) {
			}
			try {
				Object object;
				if ((object = m_message.getJMSReplyTo()) != null)
					p.put("JMSReplyTo", object);
			} catch (Throwable th) {
			}
			try {
				p.put("JMSCorrelationID", m_message.getJMSCorrelationID());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSDeliveryMode", new Integer(m_message.getJMSDeliveryMode()));
			} catch (Throwable th) {
			}
			try {
				p.put("JMSExpiration", new Long(m_message.getJMSExpiration()));
			} catch (Throwable th) {
			}
			try {
				p.put("JMSMessageID", m_message.getJMSMessageID());
			} catch (Throwable th) {
			}
			try {
				p.put("JMSPriority", new Integer(m_message.getJMSPriority()));
			} catch (Throwable th) {
			}
			try {
				p.put("JMSRedelivered", new Boolean(m_message.getJMSRedelivered()));
			} catch (Throwable th) {
			}
			try {
				p.put("JMSTimestamp", new Long(m_message.getJMSTimestamp()));
			} catch (Throwable th) {
			}
			try {
				p.put("JMSType", m_message.getJMSType());
			} catch (Throwable th) {
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getJMSProperties", p);
		return (p);
	}

	/**
	 * This method encodes into XML format the JMS/MQ properties for this message.
	 * 
	 * @return A KxmMessage of properties encoded in a MDR format, or null if there
	 *         are none.
	 * @exception kxyException
	 *                When fails to encode into XML format the JMS/MQ properties for
	 *                this message.
	 */
	public KxmMessage encodeJMSProperties() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("encodeJMSProperties");
		KxmMessage doc = null;
		Vector keys = new Vector();
		if (m_message != null) {
			try {
				doc = kxyXML.createXml("Message");
				for (Enumeration e = m_message.getPropertyNames(); e
						.hasMoreElements();) {
					String key = (String) e.nextElement();
					if (!key.equals("format"))
						keys.add(key);
				}
				kxyEdit.sort(keys);
				while (keys.size() > 0) {
					String key = (String) keys.remove(0);
					Object record = m_message.getObjectProperty(key);
					KxmField root = doc.getField(key);
					KxmField attr = root.getField("@Type");
					if (record == null)
						attr.set("Null");
					else if (record instanceof Boolean) {
						attr.set("Boolean");
						root.set("" + record);
					} else if (record instanceof Byte) {
						attr.set("Byte");
						root.set("" + record);
					} else if (record instanceof Double) {
						attr.set("Double");
						root.set("" + record);
					} else if (record instanceof Float) {
						attr.set("Float");
						root.set("" + record);
					} else if (record instanceof Integer) {
						attr.set("Integer");
						root.set("" + record);
					} else if (record instanceof Long) {
						attr.set("Long");
						root.set("" + record);
					} else if (record instanceof Short) {
						attr.set("Short");
						root.set("" + record);
					} else if (record instanceof String) {
						attr.set("String");
						root.set("" + record);
					} else
						throw kxyException.format("KXY_ERR_TYPE", record.getClass()
								.getName());
				}
				if (doc.isEmpty())
					doc = null;
			} catch (Throwable th) {
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("encodeJMSProperties", doc);
		return (doc);
	}

	/**
	 * This method decodes from XML format the JMS/MQ properties into the JMS/MQ
	 * message of this object.
	 * 
	 * @exception kxyException
	 *                When fails to decode from XML format the JMS/MQ properties for
	 *                this message.
	 */
	public void decodeJMSProperties() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("decodeJMSProperties");
		String string = null;
		boolean value = false;
		if (m_message != null && m_jmsProperties != null) {
			try {
				for (int i = 0, tot = m_jmsProperties.getNumOfFields(); i < tot; i++) {
					KxmField root = m_jmsProperties.getField(i);
					String name = root.getName();
					String type = root.getField("@Type").getString();
					if (!type.equals("Null"))
						string = root.getString();
					if (!validPropertyName(name))
						throw kxyException.format("KXY_ERR_JMS_PROPERTY", name);
					try {
						if (type.equals("Boolean"))
							m_message.setBooleanProperty(name,
									Boolean.valueOf(string).booleanValue());
						else if (type.equals("Byte"))
							m_message
									.setByteProperty(name, Byte.parseByte(string));
						else if (type.equals("Double"))
							m_message.setDoubleProperty(name,
									Double.parseDouble(string));
						else if (type.equals("Float"))
							m_message
									.setFloatProperty(name, Float.parseFloat(string));
						else if (type.equals("Integer"))
							m_message.setIntProperty(name, Integer.parseInt(string));
						else if (type.equals("Long"))
							m_message
									.setLongProperty(name, Long.parseLong(string));
						else if (type.equals("Short"))
							m_message.setShortProperty(name, Short.parseShort(string));
						else if (type.equals("String"))
							m_message.setStringProperty(name, string);
						else if (type.equals("Null"))
							m_message.setObjectProperty(name, null);
						else
							throw kxyException.format("KXY_ERR_TYPE", type);
					} catch (Throwable th) {
						// failures on JMS prefixed properties are ignored
						if (!name.startsWith("JMS"))
							throw kxyException.fill(th);
					}
				}
			} catch (Throwable th) {
				throw kxyException.fill(th);
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("decodeJMSProperties");
	}

	/**
	 * This method set the JMS/MQ properties on the Message object.
	 * 
	 * @param m
	 *            An instance of the Message object.
	 * @param h
	 *            List of properties to be set.
	 * @param handles
	 *            List of header names to be set, or null for all. The delivery
	 *            mode and priority are the JMS defaults unless they are set.
	 * @exception kxyException
	 *                When fails to set the JMS/MQ properties.
	 */
	public static void setJMSProperties(Message m, Hashtable h, Vector handles)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setJMSProperties");
		if (m != null) {
			try {
				m.setJMSDeliveryMode(Message.DEFAULT_DELIVERY_MODE);
				m.setJMSPriority(Message.DEFAULT_PRIORITY);
				for (Enumeration e = h.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					if (key.equals("JMSDestination")
							&& (handles == null || handles
									.contains("JMSDestination"))) {
						m.setJMSDestination((Destination) h.get(key));
					} else if (key.equals("JMSReplyTo")
							&& (handles == null || handles
									.contains("JMSReplyTo"))) {
						m.setJMSReplyTo((Destination) h.get(key));
					} else if (key.equals("JMSCorrelationID")
							&& (handles == null || handles
									.contains("JMSCorrelationID"))) {
						m.setJMSCorrelationID((String) h.get(key));
					} else if (key.equals("JMSDeliveryMode")
							&& (handles == null || handles
									.contains("JMSDeliveryMode"))) {
						m.setJMSDeliveryMode(((Integer) h.get(key)).intValue());
					} else if (key.equals("JMSExpiration")
							&& (handles == null || handles
									.contains("JMSExpiration"))) {
						m.setJMSExpiration(((Long) h.get(key)).longValue());
					} else if (key.equals("JMSMessageID")
							&& (handles == null || handles
									.contains("JMSMessageID"))) {
						m.setJMSMessageID((String) h.get(key));
					} else if (key.equals("JMSPriority")
							&& (handles == null || handles
									.contains("JMSPriority"))) {
						m.setJMSPriority(((Integer) h.get(key)).intValue());
					} else if (key.equals("JMSRedelivered")
							&& (handles == null || handles
									.contains("JMSRedelivered"))) {
						m.setJMSRedelivered(((Boolean) h.get(key)).booleanValue());
					} else if (key.equals("JMSTimestamp")
							&& (handles == null || handles
									.contains("JMSTimestamp"))) {
						m.setJMSTimestamp(((Long) h.get(key)).longValue());
					} else if (key.equals("JMSType")
							&& (handles == null || handles.contains("JMSType"))) {
						m.setJMSType((String) h.get(key));
					} else {
						try {
							Object value = h.get(key);
							// a Class placeholder stands for a null value
							if (value instanceof Class)
								m.setObjectProperty(key, null);
							else
								m.setObjectProperty(key, value);
						} catch (Throwable th) {
						}
					}
				}
			} catch (Throwable th) {
				throw kxyException.fill(th);
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setJMSProperties");
	}

	/**
	 * This method set the JMS/MQ properties on the Message object.
	 * 
	 * @param message
	 *            A Message object where the parameters are to be set.
	 * @exception kxyException
	 *                When fails to set the JMS/MQ properties on the JMS/MQ Message
	 *                object.
	 */
	public void setJMSProperties(Message message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setJMSProperties");
		if (m_message != null) {
			try {
				for (Enumeration e = m_message.getPropertyNames(); e
						.hasMoreElements();) {
					String key = (String) e.nextElement();
					try {
						message.setObjectProperty(key, m_message.getObjectProperty(key));
					} catch (Throwable th) {
					}
				}
			} catch (Throwable th) {
				throw kxyException.fill(th);
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setJMSProperties");
	}

	/**
	 * This method is used for obtainig one or more Header records.
	 * 
	 * @param handles
	 *            A vector containing which headers should be get from JMS/MQ
	 *            message.
	 * @return Selected header values as an Hashtable.
	 */
	public Hashtable getHeaderProperties(Vector handles) {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getHeaderProperties");
		Hashtable p = new Hashtable();
		if (m_message != null) {
			p.put("BodyType", m_bodyType);
			if (handles.contains("JMSDestination")) {
				try {
					p.put("JMSDestination", ""
							+ m_message.getJMSDestination());
				} catch (Throwable th) {
					p.put("JMSDestination", "");
				}
			}
			if (handles.contains("JMSReplyTo")) {
				try {
					p.put("JMSReplyTo", ""
							+ m_message.getJMSReplyTo());
				} catch (Throwable th) {
					p.put("JMSReplyTo", "");
				}
			}
			if (handles.contains("JMSCorrelationID")) {
				try {
					p.put("JMSCorrelationID", m_message.getJMSCorrelationID());
				} catch (Throwable th) {
					p.put("JMSCorrelationID", "");
				}
			}
			if (handles.contains("JMSDeliveryMode")) {
				try {
					p.put("JMSDeliveryMode", ""
							+ m_message.getJMSDeliveryMode());
				} catch (Throwable th) {
					p.put("JMSDeliveryMode", "");
				}
			}
			if (handles.contains("JMSExpiration")) {
				try {
					p.put("JMSExpiration", ""
							+ m_message.getJMSExpiration());
				} catch (Throwable th) {
					p.put("JMSExpiration", "");
				}
			}
			if (handles.contains("JMSMessageID")) {
				try {
					p.put("JMSMessageID", m_message.getJMSMessageID());
				} catch (Throwable th) {
					p.put("JMSMessageID", "");
				}
			}
			if (handles.contains("JMSPriority")) {
				try {
					p.put("JMSPriority", ""
							+ m_message.getJMSPriority());
				} catch (Throwable th) {
					p.put("JMSPriority", "");
				}
			}
			if (handles.contains("JMSRedelivered")) {
				try {
					p.put("JMSRedelivered", ""
							+ m_message.getJMSRedelivered());
				} catch (Throwable th) {
					p.put("JMSRedelivered", "");
				}
			}
			if (handles.contains("JMSTimestamp")) {
				try {
					p.put("JMSTimestamp", ""
							+ m_message.getJMSTimestamp());
				} catch (Throwable th) {
					p.put("JMSTimestamp", "");
				}
			}
			if (handles.contains("JMSType")) {
				try {
					p.put("JMSType", ""
							+ m_message.getJMSType());
				} catch (Throwable th) {
					p.put("JMSType", "");
				}
			}
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getHeaderProperties", p);
		return (p);
	}

	/**
	 * This method gets all the necessary data from this message in order to
	 * rebuild it later with <i>loadedObject</i>.
	 * 
	 * @return A Hashtable with the format, properties, type and data of the message.
	 * @exception kxyException
	 *                When there is no message or its type is not supported.
	 */
	public Hashtable unloadedObject() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("unloadedObject");
		Hashtable data = new Hashtable();
		try {
			if (m_message == null)
				throw kxyException.format("KXY_ERR_NULL");
			else {
				data.put("format", m_format);
				data.put("properties", getJMSProperties());
				if (m_message instanceof BytesMessage) {
					data.put("Type", "BytesMessage");
					data.put("data", getBytesData());
				} else if (m_message instanceof TextMessage) {
					data.put("Type", "TextMessage");
					String str;
					if ((str = ((TextMessage) m_message).getText()) == null)
						str = "";
					data.put("data", str);
				} else if (m_message instanceof StreamMessage) {
					data.put("Type", "StreamMessage");
					data.put("data", getStreamData());
				} else if (m_message instanceof MapMessage) {
					data.put("Type", "MapMessage");
					data.put("data", getMapData());
				} else {
					throw kxyException.format("KXY_ERR_TYPE");
				}
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("unloadedObject", data);
		return (data);
	}

	/**
	 * This method returns the whole body of this BytesMessage.
	 * 
	 * @exception kxyException
	 *                When fails to read the message.
	 */
	public byte[] getBytesData() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getBytesData");
		int length = 0;
		byte[] data = null;
		try {
			((BytesMessage) m_message).reset();
			try {
				while (true) {
					((BytesMessage) m_message).readByte();
					length++;
				}
			} catch (MessageEOFException eof) {
				data = new byte[length];
				((BytesMessage) m_message).reset();
				((BytesMessage) m_message).readBytes(data);
			} catch (Throwable th) {
				throw kxyException.fill(th);
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getBytesData", data);
		return (data);
	}

	/**
	 * This method returns all the values of this StreamMessage.
	 * 
	 * @exception kxyException
	 *                When fails to read the message.
	 */
	public Vector getStreamData() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getStreamData");
		Vector v = new Vector();
		try {
			((StreamMessage) m_message).reset();
			try {
				while (true) {
					v.add(((StreamMessage) m_message).readObject());
				}
			} catch (MessageEOFException eof) {
			} catch (Throwable th) {
				throw kxyException.fill(th);
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getStreamData", v);
		return (v);
	}

	/**
	 * This method returns all the entries of this MapMessage.
	 * 
	 * @exception kxyException
	 *                When fails to read the message.
	 */
	public Hashtable getMapData() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getMapData");
		Hashtable t = new Hashtable();
		try {
			Enumeration names;
			for (names = ((MapMessage) m_message).getMapNames(); names.hasMoreElements();) {
				String key = (String) names.nextElement();
				t.put(key, ((MapMessage) m_message).getObject(key));
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getMapData", t);
		return (t);
	}

	/**
	 * This method creates a JMS/MQ message from the data produced by
	 * <i>unloadedObject</i>.
	 * 
	 * @param data
	 *            Data for the new JMS/MQ object message.
	 * @param session
	 *            The session used to create the message.
	 * @param handles
	 *            List of header names to be set, or null for all.
	 * @exception kxyException
	 *                When fails to create the new JMS/MQ object message.
	 */
	public static Message loadedObject(Hashtable data, QueueSession session,
			Vector handles) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("loadedObject");
		Message m = null;
		try {
			String type = (String) data.get("Type");
			if (type.equals("BytesMessage"))
				m = loadedBytesData((byte[]) data.get("data"), session);
			else if (type.equals("TextMessage")) {
				m = session.createTextMessage();
				((TextMessage) m).setText((String) data.get("data"));
			} else if (type.equals("StreamMessage"))
				m = loadedStreamData((Vector) data.get("data"), session);
			else if (type.equals("MapMessage"))
				m = loadedMapData((Hashtable) data.get("data"), session);
			setJMSProperties(m, (Hashtable) data.get("properties"), handles);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("loadedObject", m);
		return (m);
	}

	/**
	 * This method creates a BytesMessage holding the given data.
	 * 
	 * @param data
	 *            Data for the new JMS/MQ object message.
	 * @exception kxyException
	 *                When fails to create the new JMS/MQ object message.
	 */
	public static Message loadedBytesData(byte[] data, QueueSession session)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("loadedBytesData");
		BytesMessage m = null;
		try {
			m = session.createBytesMessage();
			m.writeBytes(data);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("loadedBytesData", m);
		return (m);
	}

	/**
	 * This method creates a StreamMessage holding the given values.
	 * 
	 * @param data
	 *            Data for the new JMS/MQ object message.
	 * @exception kxyException
	 *                When fails to create the new JMS/MQ object message.
	 */
	public static Message loadedStreamData(Vector data, QueueSession session)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("loadedStreamData");
		StreamMessage m = null;
		try {
			m = session.createStreamMessage();
			for (int i = 0; i < data.size(); i++) {
				m.writeObject(data.get(i));
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("loadedStreamData", m);
		return (m);
	}

	/**
	 * This method creates a MapMessage holding the given entries.
	 * 
	 * @param data
	 *            Data for the new JMS/MQ object message.
	 * @exception kxyException
	 *                When fails to create the new JMS/MQ object message.
	 */
	public static Message loadedMapData(Hashtable data, QueueSession session)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("loadedMapData");
		MapMessage m = null;
		try {
			m = session.createMapMessage();
			Enumeration keys = data.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				m.setObject(key, data.get(key));
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("loadedMapData", m);
		return (m);
	}

	/**
	 * This method compares the body type of the kxyJMSMessage with the input
	 * <b>bodyType</b> and returns true if they are equals.
	 * 
	 * @param bodyType
	 *            String containing the bodyType to test for equality.
	 * @return A boolean that defines the result of the test, true if equal and false
	 *         in any other cases.
	 * @exception kxyException
	 *                When this method fails to compare the values.
	 */
	public boolean hasBodyType(String bodyType) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("hasBodyType");
		boolean result = false;
		try {
			if (m_bodyType != null)
				result = m_bodyType.equalsIgnoreCase(bodyType);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitBoolean("hasBodyType", result);
		return (result);
	}

	/**
	 * This method gets the header values for the current message.
	 * 
	 * @return A String value.
	 * @exception kxyException
	 *                When fails to get the values.
	 */
	public String getHeaderValue(String handle) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getHeaderValue");
		String value = null;
		Vector v = new Vector();
		try {
			v.add(handle);
			Hashtable h = getHeaderProperties(v);
			value = (String) h.get(handle);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitString("getHeaderValue", value);
		return (value);
	}

	/**
	 * This method sets the header values for the current message.
	 * 
	 * @param handle
	 *            A handle to the object property for a JMS/MQ message.
	 * @param value
	 *            The value to be set.
	 * @exception kxyException
	 *                When fails to set the values.
	 */
	public void setHeaderValue(String handle, String value)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setHeaderValue");
		try {
			if (m_properties == null)
				m_properties = new Hashtable();
			m_properties.put(handle, value);
			setMessageProperties(null);
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setHeaderValue");
	}

	/**
	 * This method copies the specified headers values from this message into the given
	 * <b>message</b>.
	 * 
	 * @param message
	 *            Target of the copy of properites.
	 * @exception kxyException
	 *                When fails to set the values.
	 */
	public void copyHeaderProperties(Message message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("copyHeaderProperties");
		try {
			if (m_message != null) {
				message.setJMSCorrelationID(m_message.getJMSCorrelationID());
				message.setJMSReplyTo(m_message.getJMSReplyTo());
				message.setJMSType(m_message.getJMSType());
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("copyHeaderProperties");
	}

	/**
	 * This method resets all defaults and parses the current JMS/MQ message again
	 * for the given queue.
	 * 
	 * @param queue
	 *            The kxyQueue object to which the message belongs.
	 * @exception kxyException
	 *                When an error occurs parsing the message.
	 */
	public void fromQueue(kxyQueue queue) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("fromQueue");
		Message message = m_message;
		boolean isNew = m_isNew;
		byte[] originalData = m_originalData;
		int offset = m_dataOffset;
		int length = m_dataLength;
		try {
			queue.peekMDRFormats();
			setDefaults();
			m_isNew = isNew;
			setJMSDefaults();
			Hashtable filter = new Hashtable();
			filter.put("FilterDict", kxyDS.getFilters(new Hashtable()));
			filter.put("VariantDict", kxyDS.getVariants(new Hashtable()));
			filter.put("Queue", queue);
			if (queue.m_MDR != null)
				filter.put("MDR", queue.m_MDR);
			parseMessageFromQueue(message, filter);
			if (originalData != null && m_mdrMessage == null) {
				entireMessage(queue);
				m_originalData = null;
				m_dataOffset = offset;
				m_dataLength = length;
				entireColumn();
				trimBuffer(queue);
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("fromQueue");
	}

	/**
	 * This method takes a JMS property value and checks if it is a valid message
	 * property name.
	 * 
	 * @param propertyName
	 *            the property name to be checked.
	 * @return true if it is valid.
	 * @exception kxyException
	 *                When fails to check the property name.
	 */
	public static boolean validPropertyName(String propertyName)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("validPropertyName");
		boolean valid = true;
		try {
			// check if this property is an invalid one
			for (int i = 0; i < m_invalidProperties.length; i++) {
				if (m_invalidProperties[i].equals(propertyName)) {
					valid = false;
					break;
				}
			}
		} catch (Throwable th) {
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitBoolean("validPropertyName", valid);
		return (valid);
	}

	/**
	 * This method tests if this object holds a JMS/MQ message.
	 * 
	 * @return true if there is a JMS/MQ message.
	 * @exception kxyException
	 *                When fails to execute this method.
	 */
	public boolean isQueueMessage() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("isQueueMessage");
		boolean result = false;
		result = m_message != null;
		if (m_Ras1.isOn())
			m_Ras1.ExitBoolean("isQueueMessage", result);
		return (result);
	}

	/**
	 * This method read the whole record (message) when swapped to disk and sets all
	 * the variables with the entire message.
	 * 
	 * @exception kxyException
	 *                When an error occurs reading the temporary file.
	 */
	public void entireMessage(kxyQueue queue) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("entireMessage");
		try {
			if (!m_isComplete || m_originalData != null) {
				m_isComplete = true;
				m_length = m_originalLength;
				m_remainingLength = 0;
				File tf;
				if (m_duplicate)
					tf = queue.m_backend.m_session.m_tempFile;
				else
					tf = queue.m_tempFile;
				m_data = kxySession.readMessage(tf, m_fileOffset, m_fileLength);
				if (m_message instanceof TextMessage)
					m_textData = new String(m_data, "UTF-8");
			}
			m_originalData = null;
		} catch (Throwable th) {
			kxyException.trace(th);
			throw kxyException.fill(th);
		}
		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("entireMessage");
	}
}
