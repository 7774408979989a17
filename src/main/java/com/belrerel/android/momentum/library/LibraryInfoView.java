/*
 * A LinearLayout that fills two optional child text views with HTML from string resources. It
 * turns their links into clickable spans that report the URL to a listener instead of following
 * it. After inflation, each child that is present gets a LinkMovementMethod and its converted
 * text. When a link is clicked, the span reads the listener at that moment, so a listener set
 * after inflation still receives clicks.
 */
package com.belrerel.android.momentum.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrerel.android.momentum.R;

public class LibraryInfoView extends LinearLayout {

    /**
     * Remains null if the inflated layout has no child with this id.
     */
    private TextView _signInTextView;

    private TextView _learnMoreTextView;

    /**
     * May be null; clicks on links are then ignored.
     */
    private OnLinkClickListener _onLinkClickListener;

    /**
     * Interface definition for a callback to be invoked when a link in this
     * view is clicked.
     */
    public interface OnLinkClickListener {
        /**
         * Called when a link view has been clicked.
         */
        void onClick(String url);
    }

    public LibraryInfoView(Context context) {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        _onLinkClickListener = onLinkClickListener;
    }

    @Override
    protected void onFinishInflate() {
        String htmlText;

        _signInTextView = (TextView) findViewById(R.id.sign_in_text_view);
        // A missing child is skipped rather than treated as an error.
        if (_signInTextView != null) {
            // Without a LinkMovementMethod, the clickable spans would not receive touches.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            
            // Set the content from the string resource
            htmlText = getResources().getString(R.string.info_sign_in);
            setTextViewHTML(_signInTextView, htmlText);
        }

        _learnMoreTextView = (TextView) findViewById(R.id.learn_more_text_view);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Set the content from the string resource
            htmlText = getResources().getString(R.string.info_learn_more);
            setTextViewHTML(_learnMoreTextView, htmlText);
        }
    }

    /**
     * Takes a TextView and converts its content from HTML to display links
     * correctly
     */
    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every link span across the whole converted text so each one can be replaced.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    /**
     * Replaces a URL span with a clickable span that notifies the listener
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        // The original span's range and flags are copied so that the replacement covers exactly
        // the same text and behaves the same way when text is edited.
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (_onLinkClickListener != null) {
                    // Passes the URL from the original span, which was captured when the
                    // replacement was built.
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Links keep the standard link styling but are drawn without an underline.
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The original URL span is removed so that only the replacement reacts to a tap and the
        // link is not also opened in the default way.
        strBuilder.removeSpan(span);
    }

}
