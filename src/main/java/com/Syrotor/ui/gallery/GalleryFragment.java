/*
 * Shows a text view that follows the log LiveData of a GalleryViewModel scoped to this fragment,
 * and each emitted value reaches the view through a BindingObserver built with code 0.
 */
package com.Syrotor.ui.gallery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.Syrotor.Hubble.R;

import app.gallery.BindingObserver;
import app.gallery.GalleryViewModel;

public class GalleryFragment extends Fragment {

    public GalleryViewModel viewModel;

    public GalleryFragment() {
        // Every instance logs once under the tag Test when it is constructed.
        Log.i("Test", "test");
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel = (GalleryViewModel) new ViewModelProvider((ViewModelStoreOwner) this).get(GalleryViewModel.class);
        View root = inflater.inflate(R.layout.fragment_gallery, container, false);
        final TextView textView = root.findViewById(R.id.text_gallery);
        // Tying the observer to the view lifecycle stops updates once the view is destroyed, and a
        // recreated view observes afresh.
        viewModel.log.observe(getViewLifecycleOwner(), new BindingObserver(textView, 0));
        return root;
    }
}
