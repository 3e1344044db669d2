/*
 * Inflates the gallery layout and binds its TextView to the text LiveData of a GalleryViewModel
 * scoped to this fragment. Each onCreateView adds a new observer tied to that view's lifecycle, so
 * the text follows the model for as long as the view exists.
 */
package com.ixmeria.pr.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.ixmeria.pr.R;

/**
 * Shows GalleryViewModel's text.
 */
public class GalleryFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gallery, container, false);
        final TextView texto = view.findViewById(R.id.text_gallery);
        // NewInstanceFactory builds the model with its no-argument constructor. Scoping it to this
        // fragment keeps one instance across recreations of the fragment's view.
        GalleryViewModel galleryViewModel = new ViewModelProvider(this,
                new ViewModelProvider.NewInstanceFactory()).get(GalleryViewModel.class);
        // Because the observer is tied to the view's lifecycle, it is removed when the view is
        // destroyed, even if the fragment itself stays alive.
        galleryViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            public void onChanged(String s) {
                texto.setText(s);
            }
        });
        return view;
    }
}
