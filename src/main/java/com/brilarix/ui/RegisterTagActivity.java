/*
 * Lets the user pick between one and six tags from a three-column grid and returns the choice to
 * the caller as a bit value. An intent with "matchLabelBit" switches to match labels, built for 1
 * minus the user's gender; otherwise "systemLabelBit" seeds the user's own labels. The grid is set
 * up only after the first layout pass, when the container width is known. At that point the
 * adapter is created, initData turns the seeded value into selected positions, and each click
 * flips both that position list and the Tag bit 1L << position. Next puts the Tag's current value
 * under "tag" with RESULT_OK.
 */
package com.brilarix.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.Tag;
import com.brilarix.utils.Utils;
import com.brilarix.view.GridViewInScrollView;

import java.util.ArrayList;

/**
 * 标签
 */
public class RegisterTagActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = RegisterTagActivity.class.getSimpleName();
	
	private ImageView mBack;
	private GridViewInScrollView mGridView;
	private TextView mNumberTv;
	private TagsAdapter mTagsAdapter;

	/**
	 * Holds the selection as bits, with a tag's grid position as its bit index, so position 3 is
	 * 1L << 3 = 8.
	 */
	private Tag mTag;
	/**
	 * Selected grid positions, kept in step with mTag's bits; the adapter holds this same list
	 * object through onSelect.
	 */
	private ArrayList<Integer> mTagSelected;
	private Button mNext;
	private long mLabel;
	private TextView mTagCataTv;
	/**
	 * True when the screen edits match labels rather than the user's own labels.
	 */
	private boolean bMatchTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_tags);

		if(getIntent().hasExtra("matchLabelBit")){
			bMatchTag = true;
			// A gender of 0 builds the tag set for 1, and a gender of 1 builds it for 0.
			mTag = new Tag(1-JApi.sharedAPI().getMyGender());
			mLabel = getIntent().getLongExtra("matchLabelBit", 0);
		}else{
			bMatchTag = false;
			mTag = new Tag(JApi.sharedAPI().getMyGender());
			mLabel = getIntent().getLongExtra("systemLabelBit", 0);
		}
		// The value defaults to 0 when the chosen extra is missing.
		mTag.setCurrTagValue(mLabel);

		initView();
	}

	/**
	 * Must run after the adapter exists, since it ends by handing the selection list to it.
	 */
	private void initData() {
		if(bMatchTag){
			String TA="她";
			if (JApi.sharedAPI().getMyGender()==0){
				TA="他";
			}
			mNumberTv.setText("我的"+TA+"是个(最多可选6个，最少选1个)");
			mTagCataTv.setText("择偶标签");
		}else{
			mNumberTv.setText("我的标签：(最多可选6个，最少选1个)");
			mTagCataTv.setText("个人标签");
		}
		int[] indice = mTag.getTagIndice();
		mTagSelected = new ArrayList<Integer>();
		for (int i = 0; i < indice.length; i++) {
			int arrIndex = indice[i];
			// Negative entries and indices without a tag value are skipped.
			if(arrIndex >= 0 && mTag.getTagValue(arrIndex) != null) {
				mTagSelected.add(arrIndex);
			}
		}
		mTagsAdapter.onSelect(mTagSelected);
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		final LinearLayout lo = (LinearLayout) findViewById(R.id.match_tag_text);
		// The column width depends on the container's measured width, which is 0 before layout, so
		// grid setup waits for the first global layout.
		lo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed at once so setup runs only once; otherwise each layout pass would build
				// a new adapter and reset the selection.
				lo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int mTotalPhotoWidth = lo.getWidth();
				int column = 3;
				int pixels = Utils.dipToPixels(RegisterTagActivity.this, 5);
				// Two 5dp gaps are taken off before dividing by three; for example, a 1080px
				// container at 3x density gives (1080 - 30) / 3 = 350px.
				int width = (mTotalPhotoWidth - pixels * 2) / column;

				mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				mGridView.setBackgroundColor(Color.TRANSPARENT);
				mGridView.setCacheColorHint(0);
				mGridView.setColumnWidth(width);
				mTagsAdapter = new TagsAdapter(RegisterTagActivity.this, width);
				mGridView.setAdapter(mTagsAdapter);
				initData();
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						TextView tagView = (TextView) view;
						if(!mTagSelected.contains(position)) {	//当前标签尚未选取
							// The cap of six is checked against the Tag's own count, not against
							// the list size.
							if(mTag.getTagNumber() < 6) {	//最多选6项
								tagView.setBackgroundResource(R.drawable.brilarix_tag_down_bg);
								tagView.setTextColor(Color.parseColor("#ffffff"));
								mTagSelected.add(position);
								// The clicked position is the bit index, matching how the adapter
								// lays tags out by index.
								long x = 1L << position;
								mTag.addTag(x);
								Log.d(TAG, mTag.getCurrTagValue() + "");
							} else {
								Toast.makeText(RegisterTagActivity.this , "最多选择六项", Toast.LENGTH_SHORT).show();
							}
						} else {	//当前标签已被选取，则取消
							// The minimum of one is checked only when Next is pressed, not here.
							if(mTag.getTagNumber() > 0){
								tagView.setBackgroundResource(R.drawable.brilarix_tag_up_bg);
								tagView.setTextColor(Color.parseColor("#737373"));
								// Removing through indexOf deletes the element equal to position;
								// remove(position) would treat the int as a list index.
								mTagSelected.remove(mTagSelected.indexOf(position));
								long x = 1L << position;
								mTag.minusTag(x);
								Log.v(TAG, mTag.getCurrTagValue() + "");
							}
						}
						// Rebinding the list keeps later getView calls, such as on scroll, drawing
						// the current state.
						mTagsAdapter.onSelect(mTagSelected);
					}
				});
			}
		});
		// These lookups run before the first layout callback, so the fields are set by the time it
		// uses them.
		mGridView = (GridViewInScrollView) findViewById(R.id.gridview);
		mNumberTv = (TextView) findViewById(R.id.number);
		mTagCataTv = (TextView)findViewById(R.id.tag_cata);

		mNext = (Button) findViewById(R.id.brilarix_reg3_next);
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTag.getTagNumber() == 0) {
					Toast.makeText(RegisterTagActivity.this, "请至少选择一个标签", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("tag", mTag.getCurrTagValue());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Takes each tag name from mTag by position and colours it by whether that position is in the
	 * shared selection list.
	 */
	public class TagsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Integer> mSelectedIndice;

		public TagsAdapter(Context context, int width) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void onSelect(ArrayList<Integer> indice){
			mSelectedIndice = indice;
		}

		@Override
		public int getCount() {
			return mTag.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mTag.getTagAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled views keep the previous row's colours, so both branches below set the
			// background and the text colour.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.brilarix_adapter_tag,
						null);
				holder = new ViewHolder();
				holder.tag = (TextView) convertView.findViewById(R.id.tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String tagname = mTag.getTagAt(position);
			holder.tag.setText(tagname);
			if(mSelectedIndice.contains(position)) {
				holder.tag.setBackgroundResource(R.drawable.brilarix_tag_down_bg);
				holder.tag.setTextColor(Color.parseColor("#ffffff"));
			} else {
				holder.tag.setBackgroundResource(R.drawable.brilarix_tag_up_bg);
				holder.tag.setTextColor(Color.parseColor("#737373"));				
			}
			return convertView;
		}

		class ViewHolder {
			TextView tag;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			// Finishing without setResult leaves the caller with RESULT_CANCELED and no tag value.
			finish();
			break;
		default:
			break;
		}
	}

}
