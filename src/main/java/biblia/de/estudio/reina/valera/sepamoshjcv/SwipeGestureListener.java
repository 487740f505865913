package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.Context;
import android.view.View;

import util.SwipeGestureDetector;

class SwipeGestureListener extends SwipeGestureDetector {

    final LibradoReban this$0;

    SwipeGestureListener(LibradoReban this$0, Context context) {

        super(context);

        this.this$0 = this$0;

    }

    @Override
    public void onSwipeLeft() {
        // A swipe navigates only when the matching button is enabled, so swipes respect the same
        // chapter bounds as the buttons.
        if (LibradoReban.nextChapterButtonOf(this$0).isEnabled()) {
            this$0.stopSpeech(1);
            LibradoReban.changeChapter(this$0, "next");
        }
    }

    @Override
    public void onSwipeRight() {
        if (LibradoReban.prevChapterButtonOf(this$0).isEnabled()) {
            this$0.stopSpeech(1);
            LibradoReban.changeChapter(this$0, "prev");
        }

    }

    @Override
    public void onSwipeDown() {

        // The flag is set before the ad layout is shown, and the fade takes 300 ms.
        LibradoReban.setForceScroll(this$0, true);
        this$0.utils.animateVisibility(LibradoReban.adLayoutOf(this$0),
                View.VISIBLE, 300);

    }

    @Override
    public void onSwipeUp() {

        // The flag is set before the ad layout is hidden, and the fade takes 300 ms.
        LibradoReban.setForceScroll(this$0, true);
        this$0.utils.animateVisibility(LibradoReban.adLayoutOf(this$0),
                View.GONE, 300);

    }
}
