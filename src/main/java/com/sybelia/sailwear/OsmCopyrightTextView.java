package com.sybelia.sailwear;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OsmCopyrightTextView extends AppCompatTextView {
	public OsmCopyrightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        configure();
	}

    private void configure()
    {
        setId(R.id.osm_copyright);
        setText(R.string.osm_copyright);
        // GONE takes no layout space until the visibility is changed.
        setVisibility(GONE);
        setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
        setBackgroundColor(Color.TRANSPARENT);        
        // LinkMovementMethod makes any links in the text respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
