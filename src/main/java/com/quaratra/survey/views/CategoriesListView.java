/*
 * Shows a padded list of question categories with no dividers and the current choice highlighted.
 * Construction builds the rows once from the shared QuestionModel, adds a popular entry at the
 * front and a custom-questions entry at the end, and hands the rows to an inner ArrayAdapter. The
 * selection is held as a position in that list, and setting it triggers a redraw so the adapter
 * paints the yellow background and the check icon on the matching row.
 */
package com.quaratra.survey.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.quaratra.survey.R;
import com.quaratra.survey.model.QuestionModel;
import com.quaratra.survey.utils.StringFormatter;

import java.util.ArrayList;
import java.util.List;

public class CategoriesListView extends ListView {
	
	private static final String TAG = "CategoriesListView";
	private static final boolean DEBUG = false;
	private static final int paddingAmount = 8;
	
	private CategoriesAdapter mAdapter;
	
	/**
	 * Holds a position in the adapter's list, not in the model's categories, and -1 matches no
	 * row, so nothing is highlighted.
	 */
	private int mSelectedCategory = -1;
	
	public CategoriesListView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		loadCategories(context);
	}

	public CategoriesListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadCategories(context);
	}

	public CategoriesListView(final Context context) {
		super(context);
		loadCategories(context);
	}
	
	private void loadCategories(final Context context) {
		setDividerHeight(0);
		setDivider(null);
		setBackgroundResource(R.drawable.dialog_bg);
		setPadding(paddingAmount, paddingAmount, paddingAmount, paddingAmount);
		
		final QuestionModel model = QuestionModel.getSharedInstance(context);
		// The categories are copied so that the two extra entries are not added to the model's own
		// list.
		final List<CharSequence> categories = new ArrayList<CharSequence>(model.getCategories());
		
		// Popular sits at position 0, which shifts the model categories to 1..n and puts custom
		// questions at n + 1; for example, with three categories, custom questions is position 4.
		categories.add(0, Html.fromHtml(context.getString(R.string.popular)));

		categories.add(Html.fromHtml(context.getString(R.string.custom_questions)));
		mAdapter = new CategoriesAdapter(context, R.layout.list_item_categories, 
				android.R.id.text1, categories);
		setAdapter(mAdapter);
	}
	
	public int getSelectedCategory() {
		return mSelectedCategory;
	}
	
	public void setSelectedCategory(final int selectedCategory) {
		mSelectedCategory = selectedCategory;
		// Rebinds the visible rows so the old row loses the highlight and the new one gains it.
		mAdapter.notifyDataSetChanged();
	}

	private class CategoriesAdapter extends ArrayAdapter<CharSequence> {
		private static final String TAG = "CategoriesAdapter";

		public CategoriesAdapter(Context context, int resource,
				int textViewResourceId, List<CharSequence> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			// The row layout must contain android.R.id.icon and checkIconImageView, because both
			// are used without a null check.
			if (view != null) {
				final ImageView icon = (ImageView) view
						.findViewById(android.R.id.icon);
				final View checkIcon = view
						.findViewById(R.id.checkIconImageView);
				icon.setImageResource(StringFormatter
						.getCharacterResourceIdForPosition(position));

				view.setBackgroundResource((getSelectedCategory() == position) ? R.drawable.list_yellow_bg
						: R.drawable.list_categories_bg);

				checkIcon.setVisibility((getSelectedCategory() == position) ? View.VISIBLE
						: View.GONE);
			}
			return view;
		}

	}

	
}
