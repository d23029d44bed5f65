package com.talvetix.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Helpers for styled text.
 */
public class RichTextUtils {

    /**
     * Returns a copy of the text in which every span of the given class is replaced by the span
     * the converter makes from it, over the same range and with the same flags.
     */
    public static <A, B> Spanned replaceAll(Spanned original, Class<A> sourceType, SpanConverter<A, B> converter) {
        SpannableStringBuilder result = new SpannableStringBuilder(original);
        A[] spans = result.getSpans(0, result.length(), sourceType);

        for (A span : spans) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }

        return result;
    }

    public interface SpanConverter<A, B> {
        B convert(A span);
    }

    /**
     * A link span that hands taps to a listener instead of opening the URL.
     */
    public static class CustomUrlSpan extends URLSpan {
        private final OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            super(url);
            _listener = listener;
        }

        @Override
        public void onClick(View widget) {
            _listener.onClick(widget, getURL());
        }

        public interface OnCustomUrlSpanClickListener {
            void onClick(View v, String link);
        }
    }

    public static class CustomUrlSpanConverter implements SpanConverter<URLSpan, CustomUrlSpan> {
        private final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }

        @Override
        public CustomUrlSpan convert(URLSpan span) {
            return new CustomUrlSpan(span.getURL(), _listener);
        }
    }
}
