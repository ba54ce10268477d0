/*
 * A checkbox preference that behaves like the support-library one, except that each time its row
 * is bound, the title view is allowed to wrap over several lines.
 */
package com.norvotec.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Runs after the superclass binding, so the multi-line setting applies on top of it; a row
	 * layout without android.R.id.title is left as it is.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {

		super.onBindViewHolder(holder);

		// Find the title view.

		TextView view = (TextView) holder.findViewById(android.R.id.title);

		// Let the title wrap over several lines.

		if( view != null ) {

			view.setSingleLine(false);

		}

	}

}
