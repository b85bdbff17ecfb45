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
import com.brilarix.adapter.BaseGalleryAdapter;

/**
 * Picks one entry of a list of texts (degrees, incomes, marriages, ...) on a gallery. The callback
 * gets the index into the given array.
 */
public class DegreePickerDialog extends Dialog {

	private Context mContext;
	private String mName;
	private String[] mItems;
	private DegreePickerCallback mCallback;

	private Gallery mGallery;
	private BaseGalleryAdapter mAdapter;

	public interface DegreePickerCallback {
		public void select(int index);
	}

	public DegreePickerDialog(Context context, String name, String[] items, DegreePickerCallback callback) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mName = name;
		this.mItems = items;
		this.mCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_numeric_dialog);

		((TextView) findViewById(R.id.name)).setText(mName);

		mGallery = (Gallery) findViewById(R.id.wheel);
		mAdapter = new BaseGalleryAdapter(mContext);
		mAdapter.setData(mItems);
		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.setSelectItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		((Button) findViewById(R.id.bt_commit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
	 * Only usable after show(). An index outside the list (an unset value) leaves the first entry
	 * selected.
	 */
	public void setDefault(int index) {
		if (index >= 0 && index < mAdapter.getCount()) {
			mGallery.setSelection(index);
			mAdapter.setSelectItem(index);
		}
	}

	/**
	 * Reads the gallery directly, so the result is the entry shown even if no selection event has
	 * arrived yet.
	 */
	private void update() {
		int index = mGallery.getSelectedItemPosition();
		if (mCallback != null && index >= 0) {
			mCallback.select(index);
		}
	}
}
