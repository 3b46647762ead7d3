/*
 * Shows a clickable image and forwards each click to one external listener as a click on a
 * placeholder view whose id is bindButtonId, so the listener can handle it by id like a real
 * button.
 */
package com.telvatec.treadmill.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvatec.treadmill.R;

public class ImageFragment extends BaseFragment implements View.OnClickListener{

    private ImageView bg;
    private View button;
    private int bindButtonId=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        // The layout's root view must itself be the ImageView, or this cast fails.
        bg = (ImageView) rootView;
        bg.setOnClickListener(this);
        button = new View(getActivity());
        return rootView;
    }

    public void setImage(int resourceId){
        bg.setImageResource(resourceId);
    }

    public void setBindButtonId(int id){
        bindButtonId = id;
    }

    private android.view.View.OnClickListener mOnClickListener;
    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener=l;
    }

    @Override
    public void onClick(View v) {
        if(mOnClickListener!=null){
            // The id is applied at click time, so a later setBindButtonId takes effect on the next
            // click.
            button.setId(bindButtonId);
            mOnClickListener.onClick(button);
        }
    }
}
