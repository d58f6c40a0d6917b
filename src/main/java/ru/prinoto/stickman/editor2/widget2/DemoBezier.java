/*
 * Shows a one-off demo: it inflates the demo_bezier layout, sets the explanation text's typeface,
 * colours the confirm button with the theme colour and plays a frame animation built from an XML
 * drawable.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansatro.animation2.R;

import theme.AccentColor;

import com.lansatro.commons.utils.Fonts;

public class DemoBezier extends RelativeLayout {

  public DemoBezier(Context context, AttributeSet attrs) {
	super(context, attrs);
	
	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	inflater.inflate(R.layout.demo_bezier, this, true);
	
	Button ok = (Button) findViewById(R.id.got_it);
	ImageView demoImage = (ImageView) findViewById(R.id.demo_show);

        TextView explain = (TextView) findViewById(R.id.explain);
        explain.setTypeface(Fonts.getTypeface(1));

	ok.setBackgroundColor(AccentColor.color);
	
	// Any failure in parsing or casting the drawable is only logged, and the image is left without
	// a drawable.
	try (XmlResourceParser parser = getResources().getXml(R.drawable.demo_bez)) {
	    AnimationDrawable ad = (AnimationDrawable) Drawable.createFromXml(getResources(), parser);
	    demoImage.setImageDrawable(ad);
	    
	    // AnimationDrawable does not start by itself, so it is started here after it has been
	    // attached to the view.
	    ad.start();
	} catch (Exception e) {
	  e.printStackTrace();
	}
  }
}
