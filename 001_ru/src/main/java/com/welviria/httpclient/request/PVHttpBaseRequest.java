/*
 * Base for one HTTP call: callers add parameters, files and headers, then execute builds a GET, a
 * form POST, a multipart POST or a SOAP POST from the method type. It sends the request through
 * the given HttpClient, checks the response and passes it to a handler made by the subclass. The
 * handler is created in this constructor, before subclass field initializers run, so handlers must
 * read subclass fields only while handling. cancel may run on another thread; the current request
 * and the cancel flag are volatile, so execute and cancel see each other's writes.
 */
package com.welviria.httpclient.request;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;

import com.welviria.httpclient.PVHttpClientConstants;
import com.welviria.httpclient.PVServerUtils;
import com.welviria.httpclient.exception.PVConnectionException;
import com.welviria.httpclient.exception.PVHttpClientException;
import com.welviria.httpclient.exception.PVServerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class PVHttpBaseRequest<T> {
	private String mUrl;
	private String mMethodType;
	private PVResponseHandler<T> mResponseHandler;
	/**
	 * Set by execute and read by cancel, which aborts whatever request is currently in flight.
	 */
	private volatile HttpUriRequest mHttpRequest;
	private volatile boolean mIsCancelled = false;

	/**
	 * Form, multipart text or query parameters, depending on the method type; for SOAP, only the
	 * first entry's value is sent, as the raw body.
	 */
	protected List<NameValuePair> mRequestParams = new ArrayList<NameValuePair>();
	/**
	 * File parts, sent only for the post_multipart type.
	 */
	protected Map<String, File> mRequestMultiPartParams = new HashMap<String, File>();
	/**
	 * Each header name maps to its values in add order; execute applies them with setHeader, so
	 * only the last value per name stays on the request.
	 */
	private Map<String, List<String>> mRequestHeaders = new HashMap<String, List<String>>();

	protected abstract PVResponseHandler<T> createResponseHandler();

	public PVHttpBaseRequest(String url, String methodType) {
		mUrl = url;
		mMethodType = methodType;
		mResponseHandler = createResponseHandler();
	}

	/**
	 * Returns the handler's result. It returns null when cancel came before sending, or when an
	 * error occurs after cancel. Each call builds a new request object from the current parameters
	 * and headers.
	 */
	public T execute(HttpClient httpClient) throws PVHttpClientException {
		PVHttpClientException error = null;
		try {
			if (mMethodType.equals(PVHttpClientConstants.POST_METHOD)) {
				mHttpRequest = new HttpPost(mUrl);
				((HttpPost) mHttpRequest)
						.setEntity(new UrlEncodedFormEntity(mRequestParams,
								Charset.forName("UTF-8")));
			} else if (mMethodType
					.equals(PVHttpClientConstants.POST_MULTIPART_METHOD)) {
				mHttpRequest = new HttpPost(mUrl);
				// Text parameters are added as UTF-8 string parts first, then each file as a file
				// part; HashMap iteration gives the files no fixed order.
				MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
				for (NameValuePair param : mRequestParams)
					multipartBuilder.addPart(param.getName(), new StringBody(param
							.getValue(), Charset.forName("UTF-8")));
				Set<Entry<String, File>> multiPartParamsSet = mRequestMultiPartParams
						.entrySet();
				for (Entry<String, File> param : multiPartParamsSet) {
					multipartBuilder.addPart(param.getKey(), new FileBody(param.getValue()));
				}
				((HttpPost) mHttpRequest).setEntity(multipartBuilder.build());

			} else if (mMethodType.equals(PVHttpClientConstants.GET_METHOD)) {
				mHttpRequest = new HttpGet(
						PVServerUtils.getUrlWithGetParams(mUrl, mRequestParams));
			} else if (mMethodType.equals(PVHttpClientConstants.SOAP)) {
				mHttpRequest = new HttpPost(mUrl);
				mHttpRequest.setHeader("Content-Type",
						"application/soap+xml;charset=UTF-8");
				// An empty list, or a null first entry, sends an empty body.
				String entityString = "";
				if (mRequestParams.size() > 0 && mRequestParams.get(0) != null)
					entityString = mRequestParams.get(0).getValue();
				((HttpPost) mHttpRequest).setEntity(new StringEntity(
						entityString, Charset.forName("UTF-8")));
			}
			
			Set<Entry<String, List<String>>> headersSet = mRequestHeaders
					.entrySet();
			for (Entry<String, List<String>> entry : headersSet) {
				for (String value : entry.getValue())
					mHttpRequest.setHeader(entry.getKey(), value);
			}

			// Checked after the request is built, so a cancel that arrived during setup skips the
			// network call and falls through to return null.
			if (!mIsCancelled) {
				HttpResponse httpResponse;
				try {
					httpResponse = httpClient.execute(mHttpRequest);
				} catch (IOException e) {
					// Transport failures become PVConnectionException, which the outer catch
					// handles like the other client exceptions.
					throw new PVConnectionException("", e);
				}
				// The base check throws instead of returning false; an override that returns false
				// makes execute return null.
				if (checkResponseValidity(httpResponse)) {
					T result = mResponseHandler.handleResponse(httpResponse);
					return result;
				}
			}
		} catch (PVHttpClientException e) {
			error = e;
		} catch (IOException e) {
			// Wraps IOExceptions from the handler, such as a failed body read, with an empty
			// message.
			error = new PVHttpClientException("", e);
		}
		// Once cancelled, any error is swallowed and null is returned; otherwise the request is
		// aborted before the error is rethrown.
		if (error != null && !mIsCancelled) {
			if (!mHttpRequest.isAborted())
				mHttpRequest.abort();
			throw error;
		}
		return null;
	}

	/**
	 * Hook for subclasses; the base version rejects a null response or entity, so handlers can
	 * call getEntity without a null check.
	 */
	protected boolean checkResponseValidity(HttpResponse httpResponse)
			throws PVServerException {
		if (httpResponse == null || httpResponse.getEntity() == null) {
			throw new PVServerException("response is null");
		}
		return true;
	}

	/**
	 * Sets the flag first, so an execute that has not sent yet skips sending. Aborting a request
	 * that is in flight makes its blocking call fail, and because the flag is already set, execute
	 * then returns null.
	 */
	public void cancel() {
		mIsCancelled = true;
		if (mHttpRequest != null)
			if (!mHttpRequest.isAborted())
				mHttpRequest.abort();

	}

	public boolean isCancelled() {
		return mIsCancelled;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMethodType() {
		return mMethodType;
	}

	protected void setMethodType(String methodType) {
		mMethodType = methodType;
	}

	/**
	 * Turns a checked HttpResponse into the request's result; execute wraps any IOException it
	 * throws.
	 */
	public interface PVResponseHandler<T> {
		public T handleResponse(HttpResponse response)
				throws PVHttpClientException, IOException;
	}
	
	/**
	 * Clears parameters and files but keeps the headers.
	 */
	public void clearAllParams(){
		mRequestParams.clear();
		mRequestMultiPartParams.clear();
	}
	
	/**
	 * A repeated key appends another value instead of replacing the earlier ones.
	 */
	public void addHeader(String key, String value){
		if (!mRequestHeaders.containsKey(key))
			mRequestHeaders.put(key, new ArrayList<String>());
		List<String> values = mRequestHeaders.get(key);
		values.add(value);
	}
	
	public void removeHeaders(String key){
		mRequestHeaders.remove(key);
	}
	
	/**
	 * Copies the map but not its value lists, so changing a returned list changes this request's
	 * headers.
	 */
	public Map<String, List<String>> getAllHeaders(){
		return new HashMap<String, List<String>>(mRequestHeaders);
	}
}
