/*
 * Writes and reads the XML backup format for SMS threads. To write, createXMLFile opens the file
 * and the root tag, insertRecord is called once per message, and closeXMLFile must end the
 * document. To read, readXML uses this object as the SAX handler: element text gathers in _sb,
 * fills _currentSMS, and each closing record tag inserts the message into the private database.
 * The first new record of a parse creates the thread that later records join.
 */
package com.galmera.security2.strongbox.sms;

import android.util.Xml;

import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.sms.data.SmsMessageItem;
import com.galmera.security2.strongbox.sms.data.SmsThreadItem;
import com.galmera.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class StrongBoxSMSXML extends DefaultHandler {
	/**
	 * Created once per document and reused for every record, so any field missing from a record
	 * keeps the previous record's value.
	 */
	protected SmsMessageItem _currentSMS;

	protected FileOutputStream _fileos;
	protected XmlSerializer _serializer;

	/**
	 * True until a record is inserted during a parse; readXML sets it back afterward so the next
	 * file gets its own thread.
	 */
	private boolean _needCreateSmsThread = true;

	/**
	 * Stays -1 if thread creation fails, and then every record of that parse is dropped.
	 */
	public long tid = -1;

	protected boolean _isOverwrite;
	
    protected String _dir = XMLStrongBoxUtil.DEFAULT_SECURITY_SMS_BACKUP_DIRECTORY;

	protected StringBuffer _sb;

	public void createXMLFile(String number) throws IOException {
		// The number becomes the file name, so an empty one is refused.
		if(StringUtil.isEmpty(number)){
			throw new IOException("number can not be null");
		}
		
		_fileos = XMLStrongBoxUtil.getDestination(_dir, number + XMLStrongBoxUtil.SECURITY_SMS_XML_EXT);
		_serializer = Xml.newSerializer();
		_serializer.setOutput(_fileos, "UTF-8");
		_serializer.startDocument(null, Boolean.valueOf(true));
		_serializer.setFeature(
				"http://xmlpull.org/v1/doc/features.html#indent-output", true);
		_serializer.startTag(null, "root");
	}

	public void insertRecord(SmsMessageItem sms) throws IOException {
		_serializer.startTag(null, "record");
		_serializer.startTag(null, "address");
		_serializer.text(sms.address);
		_serializer.endTag(null, "address");
		
		_serializer.startTag(null, "date");
		_serializer.text("" + sms.date);
		_serializer.endTag(null, "date");
		
		_serializer.startTag(null, "read");
		_serializer.text("" + sms.read);
		_serializer.endTag(null, "read");

		// A null body is written as an empty element, which reads back as "".
		String body = sms.body;
		if (body == null) {
			body = "";
		}

		_serializer.startTag(null, "body");
		_serializer.text(body);
		_serializer.endTag(null, "body");

		_serializer.startTag(null, "type");
		_serializer.text("" + sms.type);
		_serializer.endTag(null, "type");

		_serializer.endTag(null, "record");
	}

	public void closeXMLFile() throws IOException {
		_serializer.endTag(null, "root");
		_serializer.endDocument();
		_serializer.flush();
		_fileos.close();
	}

	/**
	 * The canonical check stops a number holding ".." or separators from deleting outside _dir.
	 * The trailing separator keeps a sibling such as "sms2" from passing as inside "sms".
	 */
	public void deleteXMLFile(String number) throws IOException {
		File file = new File(_dir, number
				+ XMLStrongBoxUtil.SECURITY_SMS_XML_EXT);
		String base = new File(_dir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("invalid number: " + number);
		}
		if (file.exists()) {
			file.delete();
		}
	}

	public void readXML(boolean isOverwrite, String filePath)
			throws ParserConfigurationException, SAXException, IOException {
		_isOverwrite = isOverwrite;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlreader = parser.getXMLReader();
		try {
			xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the parser does not support turning these features off
		}
		xmlreader.setContentHandler(this);
		FileInputStream source = XMLStrongBoxUtil.getSource(filePath);
		try {
			InputSource is = new InputSource(source);
			xmlreader.parse(is);
		} finally {
			source.close();
		}
		// Not reached when parse throws, so the flag keeps its value after a failed read.
		_needCreateSmsThread = true;
	}

	@Override
	public void startDocument() throws SAXException {
		_currentSMS = new SmsMessageItem();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Reset at every start tag, record included, so the text seen at an end tag is only what
		// followed the last start tag.
		_sb = new StringBuffer("");
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// localName is compared, which namespace awareness at 510 makes available. Non-numeric
		// date, read or type text throws NumberFormatException out of parse.
		if (localName.equals("address")) {
			_currentSMS.address = _sb.toString();
		} else if (localName.equals("date")) {
			_currentSMS.date = Long.parseLong(_sb.toString());
		} else if (localName.equals("read")) {
			_currentSMS.read = Integer.parseInt(_sb.toString());
		} else if (localName.equals("body")) {
			_currentSMS.body = _sb.toString();
		} else if (localName.equals("type")) {
			_currentSMS.type = Integer.parseInt(_sb.toString());
		} else if (localName.equals("record")) {
			insertSms(_currentSMS);
		}
	}

	/**
	 * Records whose date is already stored are skipped before any thread exists. Example: if the
	 * first of 3 records exists, the thread is built from the second record's date, address and
	 * body.
	 */
	private void insertSms(SmsMessageItem currentSMS) {
		if (PrivateMediaDBHelper.isSmsMessageItemExist(currentSMS.date)) {
			return;
		}

		if (_needCreateSmsThread) {
			_needCreateSmsThread = false;
			SmsThreadItem item = new SmsThreadItem(currentSMS.date, 0,
					currentSMS.address, currentSMS.body);
			tid = PrivateMediaDBHelper.addSmsThreadItem(item);
		}

		if (tid != -1) {
			currentSMS.threadId = tid;
			PrivateMediaDBHelper.addSmsMessageItem(currentSMS);
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		_sb.append(ch, start, length);
	}

}
