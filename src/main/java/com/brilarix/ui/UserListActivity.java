package com.brilarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brilarix.R;
import com.brilarix.ui.Fragment.UserListFragment;

/**
 * 用户列表：喜欢我的、我喜欢的、粉丝、关注、访客、赞过的人、向我打招呼的人。<br/>
 * Hosts one UserListFragment for the category the intent names ("category", and "stateId" for the
 * likes of a state or subject, "admin" for the notices the list clears).
 */
public class UserListActivity extends BaseFragmentActivity {

	/** The list categories UserListFragment knows. */
	public static final int FAVORITORS = 1, FAVORITES = 2, FOLLOWERS = 3, FOLLOWS = 4, VISITORS = 5,
			ZAN_ME = 6, ZAN_STATE = 11, HI_ME = 12, ZAN_SUBJECT = 13;

	/** Greetings to me arrive as admin 100 messages of the system session 0. */
	private static final int ADMIN_HI = 100;

	/** Opens the list of one category (1 to 6). */
	public static void startMe(Context ctx, int category) {
		ctx.startActivity(intent(ctx, category));
	}

	/** 向我打招呼的人 */
	public static void startHiMe(Context ctx) {
		Intent i = intent(ctx, HI_ME);
		i.putExtra("admin", ADMIN_HI);
		ctx.startActivity(i);
	}

	/** 赞过这条动态的人 */
	public static void startZanState(Context ctx, String stateId) {
		Intent i = intent(ctx, ZAN_STATE);
		i.putExtra("stateId", stateId);
		ctx.startActivity(i);
	}

	/** 赞过这个主题的人 */
	public static void startZanSubject(Context ctx, String subjectId) {
		Intent i = intent(ctx, ZAN_SUBJECT);
		i.putExtra("stateId", subjectId);
		ctx.startActivity(i);
	}

	private static Intent intent(Context ctx, int category) {
		Intent i = new Intent(ctx, UserListActivity.class);
		i.putExtra("category", category);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_user_list);
		int category = getIntent().getIntExtra("category", 0);
		((TextView) findViewById(R.id.name)).setText(title(category));
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Fragment f = new UserListFragment();
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.users_fragment, f).commit();
		}
	}

	private static String title(int category) {
		switch (category) {
		case FAVORITORS:
			return "喜欢我的";
		case FAVORITES:
			return "我喜欢的";
		case FOLLOWERS:
			return "我的粉丝";
		case FOLLOWS:
			return "我的关注";
		case VISITORS:
			return "最近访客";
		case ZAN_ME:
			return "赞过我的";
		case HI_ME:
			return "向我打招呼的人";
		default:
			return "赞过的人";
		}
	}
}
