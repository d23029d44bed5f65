package com.quavaren.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses an XML response with an item handler and builds the result from it. When the network
 * fails and a stale cache entry exists, the error carries the result parsed from that entry.
 */
public abstract class XmlRequest<T> extends Request<T> {
    private final XmlItemHandler _handler;
    private final Response.Listener<T> _listener;

    public XmlRequest(int method, String url, XmlItemHandler handler,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
    }

    /**
     * Builds the result from the handler after it has read the response.
     */
    protected abstract T createFromXmlHandler(XmlItemHandler handler);

    private synchronized T parse(byte[] data) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new ByteArrayInputStream(data)), _handler);
        return createFromXmlHandler(_handler);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(parse(response.data), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        Cache.Entry entry = getCacheEntry();
        if (entry != null && entry.data != null) {
            try {
                return new VolleyErrorWithCachedResponse(parse(entry.data), volleyError);
            } catch (Exception e) {
                // The stale entry cannot be read either: report the network error.
            }
        }
        return volleyError;
    }

    @Override
    protected void deliverResponse(T response) {
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }
}
