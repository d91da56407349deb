/*
 * Shows a welcome message given as HTML and turns its links into in-app actions. newInstance
 * stores the text in the fragment's arguments and onCreate reads it back, so the fragment must be
 * built through newInstance. Arguments survive recreation, which is why onSaveInstanceState adds
 * nothing. onCreateView swaps each link for a ClickableSpan that tags the tapped view "login" or
 * "contact" and passes it to the activity's layoutClick; other hrefs do nothing.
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

public class WelcomeFragment extends BaseFragment {
    private String message;

    public static WelcomeFragment newInstance(String text) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was created without newInstance, and this line
        // would then throw.
        message = getArguments().getString("text");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.welcome_popup, container, false);
        TextView msgView = (TextView) root.findViewById(R.id.welcomeMsg);
        CharSequence html = Html.fromHtml(message);
        SpannableStringBuilder stripper = new SpannableStringBuilder(html);
        URLSpan[] urls = stripper.getSpans(0, html.length(), URLSpan.class);
        for (URLSpan span : urls) {
            int start = stripper.getSpanStart(span);
            int end = stripper.getSpanEnd(span);
            int flags = stripper.getSpanFlags(span);
            final String url = span.getURL();
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (url.equals("login")) {
                        view.setTag("login");
                        getGeActivity().layoutClick(view);
                    } else if (url.equals("contact")) {
                        view.setTag("contact");
                        getGeActivity().layoutClick(view);
                    }
                }
            };
            // The new span takes the link's exact range and flags, and the URLSpan is removed so a
            // tap is not also handled as a browser link.
            stripper.setSpan(clickableSpan, start, end, flags);
            stripper.removeSpan(span);
        }
        msgView.setText(stripper, TextView.BufferType.SPANNABLE);
        msgView.setLinksClickable(true);
        // Without LinkMovementMethod the spans would not receive taps.
        msgView.setMovementMethod(LinkMovementMethod.getInstance());

        return root;
    }
}
