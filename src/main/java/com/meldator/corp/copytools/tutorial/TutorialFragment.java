/*
 * Builds one tutorial page from its position. Page 0 inflates a static intro layout; every other
 * page fills a title, a body text and a WebView, each chosen by position. newInstance stores the
 * position in the arguments, and getPosition reads it lazily and caches it in the field.
 */
package com.meldator.corp.copytools.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.meldator.corp.easycopyplus.R;

public class TutorialFragment extends Fragment {
    private Integer position = null;

    public TutorialFragment() {
        super();
        // The instance is kept across configuration changes, so the cached position survives with
        // it.
        setRetainInstance(true);
    }

    public static TutorialFragment newInstance(int position) {
        TutorialFragment fragment = new TutorialFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("POSITION", position);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Falls back to 0, the intro page, when no arguments were set; that fallback is not cached.
     */
    private int getPosition() {
        if (position != null) {
            return position;
        } else {
            Bundle arguments = getArguments();
            if (arguments != null) {
                position = arguments.getInt("POSITION", 0);
                return position;
            } else {
                return 0;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        if (getPosition() == 0) {
            view = inflater.inflate(R.layout.tutorial_fragment_intro, container, false);
        } else {
            view = inflater.inflate(R.layout.tutorial_fragment, container, false);

            TextView titleTV = (TextView) view.findViewById(R.id.title);
            // For position 2 this looks up the string resources tutorial_title_3 and
            // tutorial_text_3, because the resource names count from 1.
            titleTV.setText(getLocalizedStringId("tutorial_title"));

            TextView textTV = (TextView) view.findViewById(R.id.text);
            textTV.setText(getLocalizedStringId("tutorial_text"));

            WebView webView = (WebView) view.findViewById(R.id.webview);
            webView.setBackgroundColor(getResources().getColor(R.color.popupBackground));
            webView.getSettings().setJavaScriptEnabled(true);
            // Asset names use the zero-based position directly, so position 2 loads
            // tutorial_page_2.html while its texts end in _3.
            webView.loadUrl("file:///android_asset/tutorial_page_" + getPosition() + ".html");
        }

        return view;
    }

    /**
     * Resolves the id by name at run time; getIdentifier returns 0 when no such string resource
     * exists.
     */
    private int getLocalizedStringId(String baseResName) {
        return getActivity().getResources().getIdentifier(baseResName + "_" + (getPosition() + 1),
                "string", getActivity().getPackageName());
    }
}
