/*
 * Base list fragment that, once its activity exists, caches it in mContext, stores the subclass's
 * class name in TAG and reports it to ZZZIApplication.sendGAScreen.
 */
package kr.dorsania.common.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import kr.dorsania.ZZZIApplication;

public class BaseListFragment extends ListFragment {
    protected String TAG = null;
    protected FragmentActivity mContext = null;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = this.getActivity();
        TAG = this.getClass().getName();
        // The cast requires the app's Application class to be ZZZIApplication.
        ZZZIApplication app = (ZZZIApplication) getActivity().getApplication();
        app.sendGAScreen(TAG);
    }

}
