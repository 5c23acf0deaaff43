/*
 * Request that parses the response body with a SAX parser driven by a PVXMLHandler from the
 * subclass, and returns whatever that handler collected. Parser-setup and SAX errors become
 * PVParsingResultException, while read errors stay IOExceptions for execute to wrap.
 */
package com.welviria.httpclient.request;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;

import com.welviria.httpclient.exception.PVParsingResultException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class PVXMLRequest<T> extends PVHttpBaseRequest<T> {

	public PVXMLRequest(String url, String methodType) {
		super(url, methodType);
	}

	@Override
	protected PVResponseHandler<T> createResponseHandler() {
		return new PVResponseHandler<T>() {

			public T handleResponse(HttpResponse response) throws PVParsingResultException, IOException {
				HttpEntity entity;
				T result = null;
				if (response == null)
					return result;

				entity = response.getEntity();
				InputStream inStream = entity.getContent();
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				// Disable external entity resolution where the parser supports it
				try {
					parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				} catch (SAXException e) {
					// feature not supported by this parser
				}
				// Asked for each response handled; a null handler skips parsing entirely and the
				// result is null.
				PVXMLHandler responseHandler = getXMLResponseHandler();
				if (responseHandler != null) {
					SAXParser parser;
					try {
						parser = parserFactory.newSAXParser();
						// Parsing runs through callbacks into the handler, which builds its result
						// as elements arrive, and the whole stream is read here.
						parser.parse(inStream, responseHandler);
					}catch (ParserConfigurationException e) {
						throw new PVParsingResultException("", e);
					} catch (SAXException e) {
						throw new PVParsingResultException("", e);
					} 
					// Read only after parse returns normally, so a handler left partly filled by
					// an error is never returned.
					result = responseHandler.getResult();
				}

				return result;
			}
		};
	}

	protected abstract PVXMLHandler getXMLResponseHandler();

	/**
	 * An inner, non-static class, so it shares the request's T and must be created from a request
	 * instance.
	 */
	public abstract class PVXMLHandler extends DefaultHandler {

		public abstract T getResult();
	}

}
