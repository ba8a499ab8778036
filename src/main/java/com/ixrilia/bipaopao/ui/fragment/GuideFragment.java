/*
 * Shows the first-run guide layout. Its enter button stores is_usre_guide_showed as true in the
 * shared settings, then asks the hosting activity to show the splash with status 1. The host must
 * implement FragmentListener, since the click casts it without a check.
 */
package com.ixrilia.bipaopao.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilia.bipaopao.R;
import com.ixrilia.bipaopao.util.SharedPreferencesUtil;

/** The first-run guide. Its button marks the guide as shown and hands over to the splash. */
public class GuideFragment extends Fragment {

    public interface FragmentListener {
        void showSplash(int status);
    }

    public static GuideFragment getInstance(Bundle bundle) {
        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        view.findViewById(R.id.btn_guide_enter).setOnClickListener(v -> {
            // This is the same key the tests set to launch the app as if the guide had already
            // been seen.
            SharedPreferencesUtil.saveBoolean("is_usre_guide_showed", true);
            ((FragmentListener) getActivity()).showSplash(1);
        });
        return view;
    }
}
