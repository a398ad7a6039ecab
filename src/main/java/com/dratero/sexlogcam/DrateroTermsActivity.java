/*
 * Shows the terms screen opened from the share screen by joining seven HTML string resources into
 * one text view.
 */
package com.dratero.sexlogcam;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class DrateroTermsActivity extends Activity {

	private TextView textView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dratero_terms);
		textView = (TextView) findViewById(R.id.dratero_terms_text);
		// setText starts with the first part and each append adds the next, so the parts appear in
		// order 1 to 7 with their HTML rendered as styled text.
		textView.setText(Html.fromHtml(getString(R.string.dratero_terms_1)));
		textView.append(Html.fromHtml(getString(R.string.dratero_terms_2)));
		textView.append(Html.fromHtml(getString(R.string.dratero_terms_3)));
		textView.append(Html.fromHtml(getString(R.string.dratero_terms_4)));
		textView.append(Html.fromHtml(getString(R.string.dratero_terms_5)));
		textView.append(Html.fromHtml(getString(R.string.dratero_terms_6)));
		textView.append(Html.fromHtml(getString(R.string.dratero_terms_7)));
		
	}

}
