package com.velralio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.velralio.R;
import com.velralio.activities.DocumentViewerIndexActivity;
import com.velralio.client.json.ItemDefinition;
import com.velralio.model.ContainerModel;
import com.velralio.model.InterfaceModel;
import com.velralio.model.MediaModel;
import com.velralio.model.Model;
import com.velralio.tasks.LoadModelTask;
import com.velralio.tasks.OpenEditLoaderThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** A grid of a folder's documents; a tap downloads one and offers it to another app. */
public class DocumentViewerIndexFragment extends SherlockFragment implements Observer, AdapterView.OnItemClickListener {
	private final List<ItemDefinition> items = new ArrayList<ItemDefinition>();
	private ContainerModel containerModel;
	private GridView grid;

	public static DocumentViewerIndexFragment newInstance(String viewerContextId, String selectedId) {
		DocumentViewerIndexFragment fragment = new DocumentViewerIndexFragment();
		Bundle args = new Bundle();
		args.putString("viewerContextId", viewerContextId);
		args.putString("viewerSelectedId", selectedId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		grid = new GridView(getActivity());
		grid.setNumColumns(3);
		grid.setOnItemClickListener(this);
		containerModel = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), getArguments().getString("viewerContextId"));
		containerModel.addObserver(this);
		new LoadModelTask(containerModel).execute();
		return grid;
	}

	@Override
	public void onDestroyView() {
		containerModel.deleteObserver(this);
		super.onDestroyView();
	}

	public void update(Observable observable, Object data) {
		grid.post(new Runnable() {
			public void run() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					showFolder();
				}
			}
		});
	}

	private void showFolder() {
		if (containerModel.getModelResultType() != Model.ModelResultType.SUCCESS) {
			Toast.makeText(getActivity(), R.string.info_loading_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		items.clear();
		List<String> labels = new ArrayList<String>();
		int selected = 0;
		for (ItemDefinition item : containerModel.getViewerContext().getItems()) {
			if (!item.isFolder()) {
				if (item.getId().equals(getArguments().getString("viewerSelectedId"))) {
					selected = items.size();
				}
				items.add(item);
				labels.add(item.getLabel());
			}
		}
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
		grid.setSelection(selected);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ItemDefinition item = items.get(position);
		DocumentViewerIndexActivity activity = (DocumentViewerIndexActivity) getActivity();
		OpenEditLoaderThread thread = new OpenEditLoaderThread(activity, activity, new MediaModel(item.getId(), item.getParentId(),
				item.getLabel(), item.getMimeType()), InterfaceModel.getInterfaceModel().getContentsUrl(item.getId()));
		activity.setOpenEditThread(thread);
		activity.onShowProgressDialog();
		thread.start();
	}

	/** Transfers, settings and logout, which the activity handles. */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.viewer, menu);
	}
}
