package com.welvitor.shared.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base fragment that keeps the context it is attached to.
 */
public class WindowFocusListener extends Fragment {
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
