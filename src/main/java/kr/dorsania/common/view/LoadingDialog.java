/*
 * Dialog that shows the loading_dialog layout, by default in the TranslucentDialog style, with the
 * content set already at construction.
 */
package kr.dorsania.common.view;

import android.app.Dialog;
import android.content.Context;

import kr.dorsania.R;

/**
 * 로딩화면
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		this(context, R.style.TranslucentDialog);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.loading_dialog);
	}
}
