// Replaces the FAImageView library (a frame-animation ImageView), which can't be had here: own
// code written from what Home_Class needs of it.
package kr.pe.burt.android.lib.faimageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class FAImageView extends ImageView {
    private final ArrayList<Drawable> frames = new ArrayList<>();
    private int interval;
    private boolean loop;
    private int index;

    // Shows the next frame, then comes back after interval ms; after the last frame it starts
    // over when looping, and else stays on that frame.
    private final Runnable showNextFrame = new Runnable() {
        @Override
        public void run() {
            if (index == frames.size()) {
                if (!loop || frames.isEmpty()) {
                    return;
                }
                index = 0;
            }
            setImageDrawable(frames.get(index++));
            postDelayed(this, interval);
        }
    };

    public FAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void addImageFrame(Drawable frame) {
        frames.add(frame);
    }

    public void startAnimation() {
        stopAnimation();
        index = 0;
        showNextFrame.run();
    }

    public void stopAnimation() {
        removeCallbacks(showNextFrame);
    }

    public void reset() {
        stopAnimation();
        frames.clear();
    }
}
