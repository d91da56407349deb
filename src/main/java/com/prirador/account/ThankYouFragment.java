/*
 * Shows the thank-you popup, whose HTML message has its links rewritten into in-app clicks.
 */
package com.prirador.account;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Thank-you popup with a link to the web registration
 */
public class ThankYouFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.thankyou_popup, container, false);

        TextView tv = (TextView) rootView.findViewById(R.id.thankyouMsg);
        CharSequence text = Html.fromHtml(getString(R.string.thankyouMsg));
        SpannableStringBuilder spannedText = new SpannableStringBuilder(text);

        // Every URLSpan is replaced by a ClickableSpan over the same range and flags. Only the
        // target "webregistration" acts: it tags the TextView with that target and passes the view
        // to the activity's layoutClick, so the link never opens as a URL.
        URLSpan[] spans = spannedText.getSpans(0, text.length(), URLSpan.class);
        for(URLSpan span : spans) {

            int start = spannedText.getSpanStart(span);
            int end = spannedText.getSpanEnd(span);
            int flags = spannedText.getSpanFlags(span);
            final String url = span.getURL();

            ClickableSpan spCl = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if(url.equals("webregistration")) {
                        widget.setTag("webregistration");
                        getGeActivity().layoutClick(widget);
                    }
                }
            };

            spannedText.setSpan(spCl, start, end, flags);
            spannedText.removeSpan(span);
        }
        tv.setText(spannedText, TextView.BufferType.SPANNABLE);
        tv.setLinksClickable(true);
        // LinkMovementMethod is what delivers taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());


        return rootView;
    }
}
