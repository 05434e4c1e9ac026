package com.quaratra.survey;

import android.annotation.SuppressLint;
import android.app.ExpandableListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quaratra.survey.model.Announcement;
import com.quaratra.survey.model.AnnouncementModel;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists announcements newest first as expandable groups. Each group's single child is a WebView
 * showing that announcement's link. Data comes from the shared AnnouncementModel, which reports
 * back through announcementsUpdated.
 */
public class AnnouncementsActivity extends ExpandableListActivity implements AnnouncementModel.AnnouncementUpdateCallback {

	/**
	 * Intent extra holding an index into the starred announcements list, not into the full list.
	 * If the extra is missing, or the index is negative or too large, nothing is expanded.
	 */
	public static final String SELECTED_STARRED_INDEX_KEY = "starredIndex"; 
	
	// A negative value means no item is highlighted
	private int mStarredIndex = -1;
	// Holds current webViews
	private ArrayList<View> mWebViews = new ArrayList<View>();
    private static final String dateFormatPattern = "MM.dd";
    // Manages announcements data
    private AnnouncementModel mAnnouncementModel;

    private static final String TAG = "AnnouncementsActivity";
    private static final boolean DEBUG = true;
    private AdView adView;
    private SharedPreferences sprefs = null;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		if (DEBUG) Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcements);
		
		TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        Button homeButton = (Button)findViewById(R.id.homeButton);
        
        
		// The stored density picks the text sizes, and the three branches cover every value. With
		// nothing stored, the XHIGH default gives 22/18 sp; a stored DENSITY_HIGH (240) gives
		// 18/14 sp.
		if(getDPI()>=DisplayMetrics.DENSITY_XHIGH){
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}else if(DisplayMetrics.DENSITY_XHIGH >getDPI() && getDPI()>=DisplayMetrics.DENSITY_HIGH){
			headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		}else if(DisplayMetrics.DENSITY_HIGH >getDPI()){
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
        }
		
		
		
		
		
        homeButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
			 Intent mainMenuIntent = new Intent(AnnouncementsActivity.this, FBSettingActivity.class);
			 // CLEAR_TOP with SINGLE_TOP returns to an existing FBSettingActivity in the task and
			 // finishes the activities above it, instead of stacking a new copy.
			 mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			                startActivity(mainMenuIntent);
                                          overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);                  
			            }
        });
		
		// Get an instance of a class that manages announcements
		mAnnouncementModel = AnnouncementModel.getSharedInstance(this);
		// Request an update for announcements data
		mAnnouncementModel.updateAnnouncements(true, this); 
		// Get selected starred index
		Bundle bundle = getIntent().getExtras();
		// Stays -1 when the extra is absent, which expandPopularAnnouncementAtIndex treats as out
		// of range.
		if (bundle != null) mStarredIndex = bundle.getInt(SELECTED_STARRED_INDEX_KEY, -1);
		
        adView = (AdView)this.findViewById(R.id.ADMobAD);
	}
	
    protected void onResume(){
        Log.e(TAG, "onResume");
        super.onResume();
        AdRequest request = new AdRequest();
        adView.loadAd(request);
    }

	/**
	 * Fills mWebViews with null objects so that list can be enumerated without
	 * error.
	 */
	private void fillEmptyWebViews() {
		if (DEBUG) Log.i(TAG, "fillEmptyWebViews");
		int totalAnnouncements = mAnnouncementModel.getAllAnnouncements().size();
		// Only appends; entries are never removed. For example, 3 cached views and 5 announcements
		// add nulls at positions 3 and 4.
		for (int index = mWebViews.size(); index < totalAnnouncements; index++)
			mWebViews.add(null);
	}
	
	/**
     * Expands the announcement that matches the starred announcement at the
	 * given index. If the index is outside the bounds of the starred
	 * announcements list, nothing is expanded.
	 * @param starredIndex - The index into the starred announcements list
	 */
	private void expandPopularAnnouncementAtIndex(int starredIndex) {
		if (DEBUG) Log.i(TAG, "expandPopularAnnouncementAtIndex");
		// Locals
		List<Announcement> announcements = null;
		List<Announcement> popularAnnouncements = null;
		int indexOfAnnouncement, indexOfGroup;
		Announcement expandedAnnouncement = null;

		popularAnnouncements = mAnnouncementModel.getStarredAnnouncements();
		if (starredIndex >= 0 && starredIndex < popularAnnouncements.size()) {
			expandedAnnouncement = popularAnnouncements.get(starredIndex);

			announcements = mAnnouncementModel.getAllAnnouncements();
			indexOfAnnouncement = announcements.indexOf(expandedAnnouncement);
			// indexOf relies on Announcement equality. An announcement absent from the full list
			// gives -1, and nothing is expanded.
			if (indexOfAnnouncement >= 0) {
				// Converts to the descending group order, the reverse of getAnnouncementIndex.
				// With 5 announcements, index 1 becomes group 3.
				indexOfGroup = announcements.size() - (indexOfAnnouncement + 1);
				getExpandableListView().expandGroup(indexOfGroup);
			}
		}
	}
	
	/**
	 * Groups run in reverse of the model's list. Each group has exactly one child, a cached layout
	 * holding a WebView.
	 */
	private class AnnouncementsAdapter extends BaseExpandableListAdapter {
		

		private int getAnnouncementIndex(int groupPosition) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getAnnouncementIndex");
			// Locals
			int index;
			// The list should be displayed in descending order, so the index of
			// the mAnnouncementModel.getAnnouncements() must be calculated
			// because groupPosition refers to the position of the item in our
			// descending list.
			index = getGroupCount() - (groupPosition + 1);
			return index;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getChild");
			// We are only interested in the complete announcement, and not a
			// child
			return getGroup(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getChildId");
			// We are only interested in the complete announcement, and not a
			// child
			return childPosition;
		}

		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public View getChildView(int groupPosition, int childPosition, 
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getChildView");
			// Locals
			View webViewFromList, layout;
			WebView webView;
			Announcement announcement;

			// mWebViews must already hold an entry for every group, which is why
			// announcementsUpdated pads it before setting the adapter. Otherwise this get throws.
			webViewFromList = mWebViews.get(groupPosition);
			// convertView is ignored. Each position keeps its own inflated layout, so its WebView
			// keeps the loaded page instead of reloading on every expand.
			if (webViewFromList == null) {
				layout = getLayoutInflater().inflate(
						R.layout.layout_announcement_view, parent, false);
				// Add to our array so we don't have to re-inflate again
				mWebViews.set(groupPosition, layout);
				// Obtain announcement to load in webview 
				announcement = (Announcement) getChild(groupPosition,
						childPosition);
				// UI processing
				webView = (WebView) layout.findViewById(R.id.mainWebView);
				// Start pre-loading webview
				webView.setBackgroundColor(AnnouncementsActivity.this.getResources().
						getColor(R.color.announcement_background));
				WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                webView.setWebViewClient(new WebViewClient() {
                     @Override
                     public boolean shouldOverrideUrlLoading(WebView view, String url){
                     	// Links tapped inside an announcement open in another app rather than in
                     	// the WebView. Clearing the component and selector leaves only the
                     	// BROWSABLE view action to resolve.
                     	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                     	intent.addCategory(Intent.CATEGORY_BROWSABLE);
                     	intent.setComponent(null);
                     	intent.setSelector(null);
                     	try {
                     		startActivity(intent);
                     	} catch (ActivityNotFoundException e) {
                     		// No installed app opens this link; the announcement stays as it is
                     	}

                  		// Returning true keeps the WebView on the announcement even when no app
                  		// took the link.
                  		return (true);
                     }
                   });
                webView.loadUrl(announcement.getLink());
			} else {
				layout = webViewFromList;
			}

			return layout;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getChildrenCount");
			/*
			 * This adapter does not have expanded nested items. The child of an
			 * item would be the complete data shown of the announcement
			 * regardless.
			 */
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getGroup");
			return mAnnouncementModel.getAllAnnouncements().get(
					getAnnouncementIndex(groupPosition));
		}

		@Override
		public int getGroupCount() {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getGroupCount");
			return mAnnouncementModel.getAllAnnouncements().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getGroupId");
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-getGroupView");
			// UI processing
			View layout;
			Announcement announcement;
			View iconView;
			TextView tv;
			if (convertView == null) {
				layout = getLayoutInflater().inflate(
						R.layout.expandable_list_item, parent, false);
			} else {
				layout = convertView;
			}

			announcement = (Announcement) getGroup(groupPosition);
			// Format based on resource
			tv = (TextView) (layout.findViewById(android.R.id.text1));
			// Format text
			tv.setText(
					Html.fromHtml(
					getString(
					R.string.announcement_title_format_html, 
					announcement.getTitle(),
					announcement.getTimestamp())));
			
			iconView = layout.findViewById(android.R.id.icon);
			iconView.setSelected(isExpanded);

			return layout;
		}

		@Override
		public boolean hasStableIds() {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-hasStableIds");
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			if (DEBUG) Log.i(TAG, "AnnouncementsAdapter-isChildSelectable");
			// This adapter only displays complete annoucements. There are no
			// nested items, so the default is false
			return false;
		}
	}
	
	private AnnouncementsAdapter mAdapter;

	@Override
	public void announcementsUpdated(boolean success) {
		if (DEBUG) Log.i(TAG, "announcementsUpdated");
		// The callback may arrive off the UI thread, but the list must be touched on it. Order
		// matters here: padding comes before the adapter to avoid out-of-range gets, and the
		// adapter must be set before a group can be expanded.
		this.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			fillEmptyWebViews();
			// Set our data
			mAdapter = new AnnouncementsAdapter();
			setListAdapter(mAdapter);
			expandPopularAnnouncementAtIndex(mStarredIndex);
			}
		});	
	}
    protected void onStop(){
        Log.e(TAG, "onStop");
        super.onStop();
        adView.stopLoading();
    }
	
    @Override
    protected void onDestroy() {
       System.gc();
       adView.destroy();
       super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// super is not called. The activity is left through CLEAR_TOP, which finishes it when
    	// FBSettingActivity is below it in the task.
    	Intent mainMenuIntent = new Intent(this, FBSettingActivity.class);
		mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mainMenuIntent);
    }
   
   
    /**
     * Reads the density saved under "dpi" in the "key_env" preferences and caches the preferences
     * object. Returns DENSITY_XHIGH if nothing was saved.
     */
    private int getDPI(){
        if (sprefs == null) {
            sprefs = getApplicationContext().getSharedPreferences("key_env", Context.MODE_PRIVATE);
        }
        
        return sprefs.getInt("dpi", DisplayMetrics.DENSITY_XHIGH);
    }
}
