/*
 * Shows a gallery of the whole numbers min..max, each with the unit appended by
 * BaseNumericArrayGalleryAdapter, and passes the chosen number to NumericCallback when the commit
 * button is pressed. onCreate builds the gallery and adapter and wires the buttons, so setDefault
 * and update only work once the dialog has been shown. Gallery position p always stands for the
 * value min + p. Cancel and commit both dismiss the dialog, but only commit reports a value.
 */
package com.brilarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.brilarix.R;
import com.brilarix.adapter.BaseNumericArrayGalleryAdapter;

/**
 * Picks one whole number from min to max inclusive on a gallery, each shown with the unit. The
 * callback gets the number itself, not its position.
 */
public class NumericPickerDialog extends Dialog {

	private Context mContext;
	private String mName;
	/**
	 * Inclusive bounds: position 0 shows min and the last position shows max.
	 */
	private int min;
	private int max;
	private String unit;
	private NumericCallback mCallback;

	/**
	 * Created in onCreate; null until the dialog is first shown.
	 */
	private Gallery mGallery;
	private BaseNumericArrayGalleryAdapter mAdapter;

	public interface NumericCallback {
		public void select(int value);
	}

	public NumericPickerDialog(Context context, String name, int min, int max, String unit, NumericCallback callback) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mName = name;
		this.min = min;
		this.max = max;
		this.unit = unit;
		this.mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_numeric_dialog);

		((TextView) findViewById(R.id.name)).setText(mName);

		mGallery = (Gallery) findViewById(R.id.wheel);
		mAdapter = new BaseNumericArrayGalleryAdapter(mContext, min, max, unit);
		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps the adapter's selected position in step with the gallery after each scroll
				// or tap.
				mAdapter.setSelectItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		((Button) findViewById(R.id.bt_commit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The value is reported before dismiss, while the gallery still holds the
				// selection.
				update();
				dismiss();
			}
		});
		((Button) findViewById(R.id.bt_cancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Only usable after show(). A value outside min..max leaves the gallery on min.
	 */
	public void setDefault(int value) {
		if (value >= min && value <= max) {
			// Converts the value to its position, e.g. min 150 and value 170 give position 20; the
			// adapter is told too, because setSelection alone may not reach it before layout.
			mGallery.setSelection(value - min);
			mAdapter.setSelectItem(value - min);
		}
	}

	private void update() {
		// The gallery reports a negative position when nothing is selected, e.g. with an empty
		// range, and then no callback is made.
		int position = mGallery.getSelectedItemPosition();
		if (mCallback != null && position >= 0) {
			// The adapter's item, not the position, is the reported value, so getItem must return
			// a boxed Integer or this cast fails.
			mCallback.select((Integer) mAdapter.getItem(position));
		}
	}
}
