package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AppIntro's AppIntro: shows the added slides one at a time above a bar with Skip,
 * Next and Done. Skip and Done call the activity's callbacks with the slide shown; Next moves on
 * and reports the change. Done replaces Next on the last slide. The status bar is hidden unless
 * showStatusBar(true).
 */
public class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private FrameLayout container;
    private Button skip;
    private Button next;
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        skip = button("Skip", v -> onSkipPressed(slides.get(current)));
        next = button("Next", v -> showSlide(current + 1));
        done = button("Done", v -> onDonePressed(slides.get(current)));
        LinearLayout bar = new LinearLayout(this);
        bar.addView(skip);
        bar.addView(next);
        bar.addView(done);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        screen.addView(bar);
        setContentView(screen);
    }

    private Button button(String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    public void addSlide(Fragment slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            showSlide(0);
        } else {
            updateButtons();
        }
    }

    private void showSlide(int index) {
        Fragment old = slides.get(current);
        current = index;
        getFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commit();
        updateButtons();
        if (old != slides.get(index)) {
            onSlideChanged(old, slides.get(index));
        }
    }

    private void updateButtons() {
        boolean last = current == slides.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void showSkipButton(boolean show) {
        skip.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }
}
