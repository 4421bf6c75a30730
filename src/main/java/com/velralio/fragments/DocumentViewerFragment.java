/*
 * Builds a ViewPager when the base makes its view. Each time the base delivers the folder, it
 * keeps only the images and PDFs in items and gives the pager a new adapter over them, starting on
 * the selected item. items is shared by the page listener, the adapter, the options menu and
 * getCurrentItem, so its order is the page order. Picture pages load on their own threads, from
 * the cache or by a download. The menu is rebuilt on each load and page change so that it fits the
 * item shown.
 */
package com.velralio.fragments;

import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velralio.R;
import com.velralio.activities.DocumentViewerActivity;
import com.velralio.client.NetworkUtilities;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.client.json.ItemDefinition;
import com.velralio.client.json.ViewerContext;
import com.velralio.model.InterfaceModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pictures and PDFs of a folder (its viewer context), one a page, starting at the
 * selected one; a PDF page shows its name. A tap shows the action bar with the item's name.
 */
public class DocumentViewerFragment extends ViewerFragmentBase implements NetworkUtilities.DownloadListener {
	private static final String PDF = "application/pdf";

	/**
	 * Filled only by showFolder, in page order, so a pager position indexes it directly.
	 */
	private final List<ItemDefinition> items = new ArrayList<ItemDefinition>();
	private ViewPager pager;
	private String label;

	public static DocumentViewerFragment newInstance(String viewerContextId, String selectedId) {
		return withArguments(new DocumentViewerFragment(), viewerContextId, selectedId);
	}

	@Override
	protected View createView() {
		pager = new ViewPager(getActivity());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The title follows the page, and the menu is rebuilt because annotate appears
				// only for a PDF.
				getSherlockActivity().getSupportActionBar().setTitle(items.get(position).getLabel());
				getSherlockActivity().supportInvalidateOptionsMenu();
			}
		});
		return pager;
	}

	@Override
	protected void showFolder(ViewerContext folder) {
		label = folder.getLabel();
		// a reload (e.g. after an upload) keeps the item shown
		String selectedId = items.isEmpty() ? getArguments().getString("viewerSelectedId") : getCurrentItem().getId();
		// selectedId is read before the clear, because getCurrentItem needs the old items. On the
		// first load the argument decides; on later loads the page shown decides.
		items.clear();
		// Stays 0, the first page, when the chosen id is not among the kept items, for example
		// when it names a folder or a text file.
		int selected = 0;
		for (ItemDefinition item : folder.getItems()) {
			if (item.getMimeType().startsWith("image/") || item.getMimeType().equals(PDF)) {
				if (item.getId().equals(selectedId)) {
					// items.size() before the add is the index this item gets; for example, the
					// third kept item gets 2.
					selected = items.size();
				}
				items.add(item);
			}
		}
		// A new adapter on each load makes the pager rebuild its pages from the refilled items.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so the key object is the view.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = createPage(items.get(position));
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Set after the adapter, so that the position exists in it.
		pager.setCurrentItem(selected);
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	/** A picture from the cache (downloaded into it first when missing), or a PDF's name. */
	private View createPage(final ItemDefinition item) {
		View page;
		if (item.getMimeType().equals(PDF)) {
			TextView text = new TextView(getActivity());
			text.setGravity(Gravity.CENTER);
			text.setText(item.getLabel());
			page = text;
		} else {
			final ImageView image = new ImageView(getActivity());
			// Cached under "images" by item id, so a picture downloaded once is later read from
			// the file.
			final File file = new CacheFileIdentificator("images", item.getId(), ViewerContext.UrlType.CONTENTS).getFile();
			final String url = InterfaceModel.getInterfaceModel().getContentsUrl(item.getId());
			// Runs off the UI thread because the download blocks; setting the bitmap is posted
			// back to the view's thread.
			new Thread() {
				@Override
				public void run() {
					// The download is tried only when the file is missing; if it returns false,
					// the image stays empty. This fragment is the listener, so isCancelled can end
					// the download once the activity is gone.
					if (file.exists() || NetworkUtilities.download(url, file, DocumentViewerFragment.this)) {
						image.post(new Runnable() {
							public void run() {
								image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
							}
						});
					}
				}
			}.start();
			page = image;
		}
		page.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((DocumentViewerActivity) getActivity()).showActionbar(item.getLabel());
			}
		});
		return page;
	}

	/** The item shown, or null before the folder is loaded. */
	private ItemDefinition getCurrentItem() {
		// A fresh adapter starts at position 0, so once items is filled the pager's position
		// always indexes it.
		return items.isEmpty() ? null : items.get(pager.getCurrentItem());
	}

	/** Transfers, settings and logout; annotate for a PDF and open with for any item shown. */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs whenever the menu is invalidated, which happens on each folder load and page
		// change.
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.viewer, menu);
		ItemDefinition item = getCurrentItem();
		if (item != null) {
			if (item.getMimeType().equals(PDF)) {
				menu.add(Menu.NONE, R.id.menu_annotate, Menu.NONE, R.string.menu_annotate);
			}
			menu.add(Menu.NONE, R.id.menu_open_with, Menu.NONE, R.string.dialog_open_with);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		DocumentViewerActivity activity = (DocumentViewerActivity) getActivity();
		ItemDefinition item = getCurrentItem();
		switch (menuItem.getItemId()) {
		case R.id.menu_annotate:
			// Passes the contents URL with no local file, as not a new scribble, modifiable, with
			// no scanned images and no file to delete; getParentId and label name the folder.
			activity.openPdfFile(InterfaceModel.getInterfaceModel().getContentsUrl(item.getId()), null, item.getLabel(), getParentId(), label,
					item.getId(), item.getRcid(), item.getMimeType(), false, true, null, false);
			return true;
		case R.id.menu_open_with:
			openInOtherApp(item);
			return true;
		default:
			// Other entries, such as transfers, settings and logout, go the default way to the
			// activity.
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/** The folder's name, null before it is loaded. */
	public String getParentLabel() {
		return label;
	}

	/** Stops downloads once the viewer is gone. */
	public boolean isCancelled() {
		// Polled by the running picture downloads: getActivity is null once the fragment is
		// detached.
		return getActivity() == null;
	}

	/**
	 * Download progress of picture pages is not shown.
	 */
	public void onProgress(long percent) {
	}
}
