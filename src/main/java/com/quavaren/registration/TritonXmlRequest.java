/*
 * Sends a Triton API call with an optional XML body. Volley then parses the answer off the main
 * thread with a namespace-aware SAX parser that feeds the caller's handler. The handler itself is
 * the result, so the listener reads whatever it collected.
 */
package com.quavaren.registration;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Sends a Triton API request and parses the XML answer, namespace aware, into the given handler.
 */
public class TritonXmlRequest extends Request<DefaultHandler> {

	private final String _body;
	private final DefaultHandler _handler;
	private final Response.Listener<DefaultHandler> _listener;

	public TritonXmlRequest(int method, String url, String body,
			DefaultHandler handler, Response.Listener<DefaultHandler> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		_body = body;
		_handler = handler;
		_listener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "application/xml; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		try {
			// A null body sends no payload; every Java platform supports UTF-8, so the catch is
			// not reached in practice.
			return _body == null ? null : _body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<DefaultHandler> parseNetworkResponse(
			NetworkResponse response) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// The handler is filled in place, so the instance passed to the constructor is the one
			// the listener receives.
			factory.newSAXParser().parse(
					new ByteArrayInputStream(response.data), _handler);
			// Cache headers come from the HTTP response, so Volley caches the answer as the server
			// allows.
			return Response.success(_handler,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any failure, malformed XML included, becomes a ParseError for the error listener.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(DefaultHandler response) {
		_listener.onResponse(response);
	}
}
