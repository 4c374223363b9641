package callemex.devices.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callemex.devices.R;

/**
 * Седьмая страница вводного экрана. При её выборе вводный экран уходит в настройки.
 */
public class Preview7PageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the ViewPager attaches the view; attaching it here as well
        // throws IllegalStateException.
        return inflater.inflate(R.layout.fragment_preview7, container, false);
    }
}
