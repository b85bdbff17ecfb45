/*
 * Gives QQ SDK callbacks a default behaviour: a completed call is ignored unless a subclass
 * overrides it, and an error or a cancel shows a short toast through the constructor's context.
 */
package com.brilarix;

import android.content.Context;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * QQ 开放接口回调的基类：子类覆盖 onComplete 处理结果；出错和取消时提示用户。
 */
public class BaseUIListener implements IUiListener {

	/**
	 * The toasts need it, and subclasses can reach it too.
	 */
	protected Context mContext;

	public BaseUIListener(Context context) {
		mContext = context;
	}

	@Override
	public void onComplete(Object response) {
	}

	@Override
	public void onError(UiError e) {
		Toast.makeText(mContext, "QQ授权出错", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel() {
		Toast.makeText(mContext, "取消", Toast.LENGTH_SHORT).show();
	}
}
