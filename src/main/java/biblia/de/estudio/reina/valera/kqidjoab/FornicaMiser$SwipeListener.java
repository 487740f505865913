package biblia.de.estudio.reina.valera.kqidjoab;

import android.content.Context;

import helpers.SwipeGestureListener;

/**
 * Maps swipe gestures to chapter navigation and to showing or hiding the loading layout.
 */
class FornicaMiser$SwipeListener extends SwipeGestureListener {
   final FornicaMiser activity;

   FornicaMiser$SwipeListener(FornicaMiser activity, Context context) {
      super(context);
      this.activity = activity;
   }

   @Override
   public void onSwipeDown() {
      FornicaMiser.setNeedsReload(this.activity, true);
      // Swipe down shows the loading layout (0 is View.VISIBLE), swipe up hides it (8 is
      // View.GONE). Both mark the chapter for reload.
      this.activity.uiHelper.setVisibilityAnimated(FornicaMiser.getLoadingLayout(this.activity), 0, 300L);
   }

   @Override
   public void onSwipeLeft() {
      // Navigates only when the arrow icon is enabled, so swiping at the first or last chapter
      // does nothing. Speech stops before the chapter changes.
      if (FornicaMiser.getNextChapterIcon(this.activity).isEnabled()) {
         this.activity.stopSpeaking(1);
         FornicaMiser.navigateChapter(this.activity, "next");
      }

   }

   @Override
   public void onSwipeRight() {
      if (FornicaMiser.getPrevChapterIcon(this.activity).isEnabled()) {
         this.activity.stopSpeaking(1);
         FornicaMiser.navigateChapter(this.activity, "prev");
      }

   }

   @Override
   public void onSwipeUp() {
      FornicaMiser.setNeedsReload(this.activity, true);
      this.activity.uiHelper.setVisibilityAnimated(FornicaMiser.getLoadingLayout(this.activity), 8, 300L);
   }
}
