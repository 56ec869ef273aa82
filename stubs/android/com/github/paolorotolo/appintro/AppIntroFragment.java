package com.github.paolorotolo.appintro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for AppIntro's AppIntroFragment: a slide with a title, an optional image and a
 * description on a background colour.
 */
public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(CharSequence title, String titleTypeface, CharSequence description,
                                               String descTypeface, int imageDrawable, int bgColor,
                                               int titleColor, int descColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putString("title_typeface", titleTypeface);
        args.putCharSequence("desc", description);
        args.putString("desc_typeface", descTypeface);
        args.putInt("drawable", imageDrawable);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descColor);
        AppIntroFragment slide = new AppIntroFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout slide = new LinearLayout(getActivity());
        slide.setOrientation(LinearLayout.VERTICAL);
        slide.setGravity(Gravity.CENTER);
        slide.setBackgroundColor(args.getInt("bg_color"));
        slide.addView(text(args.getCharSequence("title"), args.getString("title_typeface"), args.getInt("title_color"), 24));
        if (args.getInt("drawable") != 0) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(args.getInt("drawable"));
            slide.addView(image);
        }
        slide.addView(text(args.getCharSequence("desc"), args.getString("desc_typeface"), args.getInt("desc_color"), 16));
        return slide;
    }

    private TextView text(CharSequence text, String typefacePath, int color, int sizeSp) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        try {
            // The typeface is a font file among the app's assets; without it the default stays.
            view.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), typefacePath));
        } catch (RuntimeException e) {
            view.setTypeface(Typeface.DEFAULT);
        }
        return view;
    }
}
