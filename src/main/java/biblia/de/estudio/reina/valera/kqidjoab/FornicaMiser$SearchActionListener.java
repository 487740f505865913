package biblia.de.estudio.reina.valera.kqidjoab;

import android.view.MenuItem;

import helpers.AnalyticsTracker;

class FornicaMiser$SearchActionListener implements MenuItem.OnActionExpandListener {
   final FornicaMiser activity;

   FornicaMiser$SearchActionListener(FornicaMiser activity) {
      this.activity = activity;
   }

   @Override
   public boolean onMenuItemActionCollapse(MenuItem item) {
      this.activity.isPremium();
      FornicaMiser.setFiltering(this.activity, false);
      // Collapsing search rebuilds the adapter from the current display flags, which drops the
      // filtered results.
      FornicaMiser.setAdapter(this.activity, FornicaMiser.createAdapter(this.activity, FornicaMiser.isShowComments(this.activity), FornicaMiser.isShowNotes(this.activity), FornicaMiser.isShowNumbers(this.activity), FornicaMiser.isShowEarnings(this.activity), FornicaMiser.getComments(this.activity)));
      FornicaMiser.refreshChapters(this.activity);
      item.setVisible(true);
      // With a 0 ms duration the list appears and the empty view hides at once.
      this.activity.uiHelper.setVisibilityAnimated(FornicaMiser.getRecyclerView(this.activity), 0, 0L);
      this.activity.uiHelper.setVisibilityAnimated(FornicaMiser.getEmptyView(this.activity), 8, 0L);
      return true;
   }

   @Override
   public boolean onMenuItemActionExpand(MenuItem item) {
      AnalyticsTracker tracker = this.activity.analytics;
      if (tracker != null) {
         tracker.trackEvent("Chapter", "Click", "Search");
      }

      FornicaMiser.setFiltering(this.activity, true);
      // The item stays hidden while search is expanded and collapse shows it again. Returning true
      // lets the expand proceed.
      item.setVisible(false);
      return true;
   }
}
