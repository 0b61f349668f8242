/*
 * Builds the list once in onCreate and keeps the resolved apps in a field that both the adapter
 * and the click handler index. Row 0 is the fixed entry, and row n maps to mApps.get(n - 1). Every
 * click finishes the activity, and only row 0 sets a result.
 */
package com.ixdalio.flashlight;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Share chooser for the text in the "text" extra. The first row is Facebook: picking it returns
 * RESULT_OK and the caller posts the text. The other rows are the apps that take a plain text
 * ACTION_SEND: picking one sends it the text.
 */
public class Launcher extends ListActivity {

	private String mText;
	private List<ResolveInfo> mApps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_launcher);

		mText = getIntent().getStringExtra("text");
		final PackageManager pm = getPackageManager();
		// Apps are matched on the ACTION_SEND action and the text/plain type of shareIntent().
		// With no matching app, the list holds only the fixed first row.
		mApps = pm.queryIntentActivities(shareIntent(), 0);

		setListAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				// One extra row is added for the fixed entry: with two apps the list shows three
				// rows.
				return mApps.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				// Row 0 has no ResolveInfo, so it yields null. Row 3 yields mApps.get(2).
				return position == 0 ? null : mApps.get(position - 1);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one. Both branches below set the icon
				// and the label, so a reused row never keeps an earlier row's content.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.row, parent, false);
				ImageView icon = (ImageView) row.findViewById(R.id.icon);
				TextView label = (TextView) row.findViewById(R.id.label);
				if (position == 0) {
					icon.setImageResource(R.drawable.facebook_icon);
					label.setText("Facebook");
				} else {
					ResolveInfo app = mApps.get(position - 1);
					icon.setImageDrawable(app.loadIcon(pm));
					label.setText(app.loadLabel(pm));
				}
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			// Only the first row sets a result. The other rows leave the activity's default,
			// RESULT_CANCELED.
			setResult(RESULT_OK);
		} else {
			ActivityInfo app = mApps.get(position - 1).activityInfo;
			Intent it = shareIntent();
			// Names the chosen activity by package and class, so the text goes straight to it
			// without another resolution.
			it.setClassName(app.packageName, app.name);
			startActivity(it);
		}
		// Runs for every row, after the result is set or the app is started.
		finish();
	}

	private Intent shareIntent() {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_TEXT, mText);
		return it;
	}
}
