/*
 * Shows a translucent info dialog with the app version and three icons. Close dismisses it, the
 * Facebook icon opens a browser at the R.string.ZZZI_FACEBOOK string, and the share icon sends a
 * plain-text ACTION_SEND through a chooser.
 */
package kr.dorsania;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kr.dorsania.common.NavigationUtil;
import kr.dorsania.common.Util;

public class ZZZIMenuInfoDialog extends Dialog implements View.OnClickListener {

	private Activity activity = null;

	public ZZZIMenuInfoDialog(Activity activity) {
		super(activity, R.style.TranslucentDialog);
		this.activity = activity;
		setContentView(R.layout.zzzi_menu_info);
		setupViews(activity);
	}

	private void setupViews(Activity activity) {
		// When Util.isNotNull rejects the version, the text view is made INVISIBLE, so it keeps
		// its space in the layout.
		String version = Util.getVersion(this.activity);

		TextView versionText = (TextView) findViewById(R.id.text_version);
		if (Util.isNotNull(version)) {
			versionText.setText(Util.getVersion(this.activity));
		} else {
			versionText.setVisibility(View.INVISIBLE);
		}

		ImageView facebookIcon = (ImageView) findViewById(R.id.img_facebook);
		facebookIcon.setOnClickListener(this);

		ImageView shareIcon = (ImageView) findViewById(R.id.img_share);
		shareIcon.setOnClickListener(this);

		ImageView closeIcon = (ImageView) findViewById(R.id.img_close);
		closeIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_close:
				dismiss();
				break;

			case R.id.img_facebook:
				NavigationUtil.gotoBrowser(activity, activity.getString(R.string.ZZZI_FACEBOOK));
				break;

			case R.id.img_share:
				// A market_type resource of "2" shares the ZZZI_HOME string; any other value
				// shares ZZZI_PLAYSTORE.
				String text = "2".equals(activity.getString(R.string.market_type))
					? activity.getString(R.string.ZZZI_HOME)
					: activity.getString(R.string.ZZZI_PLAYSTORE);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.menu_share_msg));
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				// Wrapping the intent in createChooser makes the system show its app picker
				// instead of reusing a default.
				this.activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.menu_share_title)));
				break;
		}
	}
}
