/*
 * Turns swipe gestures on the reader into actions. Horizontal swipes change chapter after stopping
 * speech in mode 1, but only while the matching next or previous button is enabled, so swiping is
 * limited at the same boundaries as the buttons. Vertical swipes set the reader's force-scroll
 * flag and animate the ad layout shown or hidden over 300 ms.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.Context;
import android.view.View;

import util.SwipeGestureDetector;

class SwipeGestureListener extends SwipeGestureDetector {

    final LibradoReban reader;

    SwipeGestureListener(LibradoReban reader, Context context) {

        super(context);

        this.reader = reader;

    }

    @Override
    public void onSwipeLeft() {
        // A left swipe acts like pressing next, and the disabled button blocks it on the last
        // chapter.
        if (LibradoReban.nextChapterButtonOf(reader).isEnabled()) {
            reader.stopSpeech(1);
            LibradoReban.changeChapter(reader, "next");
        }
    }

    @Override
    public void onSwipeRight() {
        if (LibradoReban.prevChapterButtonOf(reader).isEnabled()) {
            reader.stopSpeech(1);
            LibradoReban.changeChapter(reader, "prev");
        }

    }

    @Override
    public void onSwipeDown() {

        // The flag is set before the animation starts; a downward swipe shows the ad layout.
        LibradoReban.setForceScroll(reader, true);
        reader.utils.animateVisibility(LibradoReban.adLayoutOf(reader),
                View.VISIBLE, 300);

    }

    @Override
    public void onSwipeUp() {

        // An upward swipe hides the ad layout with GONE, so it stops taking up layout space.
        LibradoReban.setForceScroll(reader, true);
        reader.utils.animateVisibility(LibradoReban.adLayoutOf(reader),
                View.GONE, 300);

    }
}
