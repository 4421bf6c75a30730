/*
 * Shows the items of the folder the base loads, leaving out subfolders, as labels in a
 * three-column grid scrolled to the selected item. A tap starts the base's download with progress,
 * and the activity then offers the file to other apps.
 */
package com.velralio.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.actionbarsherlock.view.Menu;
import com.velralio.R;
import com.velralio.client.json.ItemDefinition;
import com.velralio.client.json.ViewerContext;

import java.util.ArrayList;
import java.util.List;

/** A grid of a folder's documents; a tap downloads one and offers it to another app. */
public class DocumentViewerIndexFragment extends ViewerFragmentBase implements AdapterView.OnItemClickListener {
	private final List<ItemDefinition> items = new ArrayList<ItemDefinition>();
	private GridView grid;

	public static DocumentViewerIndexFragment newInstance(String viewerContextId, String selectedId) {
		return withArguments(new DocumentViewerIndexFragment(), viewerContextId, selectedId);
	}

	@Override
	protected View createView() {
		grid = new GridView(getActivity());
		grid.setNumColumns(3);
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	protected void showFolder(ViewerContext folder) {
		// items and labels are filled together and skip folders alike, so one grid position
		// indexes both.
		items.clear();
		List<String> labels = new ArrayList<String>();
		int selected = 0;
		for (ItemDefinition item : folder.getItems()) {
			if (!item.isFolder()) {
				// Always the argument's id, so a reload scrolls back to the item first chosen.
				if (item.getId().equals(getArguments().getString("viewerSelectedId"))) {
					selected = items.size();
				}
				items.add(item);
				labels.add(item.getLabel());
			}
		}
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
		// Scrolls to the chosen item, or to 0 when its id is missing or names a folder.
		grid.setSelection(selected);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts only kept items, the same as items.
		openInOtherApp(items.get(position));
	}

	/** Transfers, settings and logout, which the activity handles. */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.viewer, menu);
	}
}
