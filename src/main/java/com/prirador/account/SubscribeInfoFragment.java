/*
 * Builds the subscription info popup from two string resources. The first is parsed as HTML, and
 * each link in it is replaced by a ClickableSpan over the same range, so the link target is
 * handled in the app instead of being opened as a URL. The second gets the description of the
 * product returned by findPurchase(null), or "---" when there is none, formatted into it.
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

import com.obnomex.p4pnext.billing.Product;

public class SubscribeInfoFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.subscribe_popup, container, false);

        // descr1
        TextView tv = (TextView) rootView.findViewById(R.id.subscribeDescr1);
        CharSequence text = Html.fromHtml(getString(R.string.settSubscribeDescription1));
        SpannableStringBuilder spannedText = new SpannableStringBuilder(text);

        // Each URLSpan is swapped for a ClickableSpan with the same start, end and flags. Only the
        // targets "login" and "contact" do anything: they tag the TextView with the target so
        // layoutClick can tell the links apart, since both clicks come from the same view.
        URLSpan[] spans = spannedText.getSpans(0, text.length(), URLSpan.class);
        for(URLSpan span : spans) {

            int start = spannedText.getSpanStart(span);
            int end = spannedText.getSpanEnd(span);
            int flags = spannedText.getSpanFlags(span);
            final String url = span.getURL();

            ClickableSpan spCl = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if(url.equals("login")) {
                        widget.setTag("login");
                        getGeActivity().layoutClick(widget);
                    } else if(url.equals("contact")) {
                        widget.setTag("contact");
                        getGeActivity().layoutClick(widget);
                    }
                }
            };

            spannedText.setSpan(spCl, start, end, flags);
            spannedText.removeSpan(span);
        }
        tv.setText(spannedText, TextView.BufferType.SPANNABLE);
        tv.setLinksClickable(true);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());


        // descr2
        tv = (TextView) rootView.findViewById(R.id.subscribeDescr2);
        // insert product description
        Product product = GeApp.getInstance().findPurchase(null);
        String productDescr = product == null ? "---" : product.getDescription();
        tv.setText(String.format(getString(R.string.settSubscribeDescription2), productDescr));

        return rootView;
    }


}
