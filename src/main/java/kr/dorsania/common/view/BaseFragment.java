/*
 * Base fragment that, once its activity exists, caches that activity in mContext, stores the
 * subclass's class name in TAG and reports it to ZZZIApplication.sendGAScreen.
 */
package kr.dorsania.common.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import kr.dorsania.ZZZIApplication;

public class BaseFragment extends Fragment {
    protected String TAG = null;
    protected FragmentActivity mContext = null;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // TAG and mContext stay null until this callback runs.
        mContext = this.getActivity();
        TAG = this.getClass().getName();
        ZZZIApplication app = (ZZZIApplication) getActivity().getApplication();
        app.sendGAScreen(TAG);
    }
}
