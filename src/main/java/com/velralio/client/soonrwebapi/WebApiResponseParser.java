package com.velralio.client.soonrwebapi;

import com.velralio.client.NetworkUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Fetches a web API URL and SAX-parses its XML answer into the response. */
public class WebApiResponseParser extends DefaultHandler {
	private final String url;
	private final WebApiResponse response;
	private final StringBuilder text = new StringBuilder();

	public WebApiResponseParser(String url, WebApiResponse response) {
		this.url = url;
		this.response = response;
	}

	public WebApiResponse parse() throws IOException, KeyManagementException, NoSuchAlgorithmException, SAXException {
		HttpURLConnection connection = NetworkUtilities.openConnection(url);
		InputStream in = connection.getInputStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, this);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		} finally {
			in.close();
			connection.disconnect();
		}
		return response;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("message".equals(qName)) {
			response.setMessage(text.toString());
		} else if (text.length() > 0) {
			response.getValues().add(text.toString());
		}
		text.setLength(0);
	}
}
