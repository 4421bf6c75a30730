/*
 * On each view creation, makes the subclass's view, takes the ContainerModel of the folder named
 * in the arguments, observes it and starts a LoadModelTask. Each model notice is posted to the
 * view. If the activity is still there, the notice passes the loaded viewer context to showFolder,
 * or shows a failure toast. Observing ends with the view. Subclasses supply createView and
 * showFolder and build their arguments through withArguments.
 */
package com.velralio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.velralio.R;
import com.velralio.client.json.ItemDefinition;
import com.velralio.client.json.ViewerContext;
import com.velralio.model.ContainerModel;
import com.velralio.model.InterfaceModel;
import com.velralio.model.MediaModel;
import com.velralio.model.Model;
import com.velralio.tasks.IOpenEditFragment;
import com.velralio.tasks.LoadModelTask;
import com.velralio.tasks.OpenEditLoaderThread;

import java.util.Observable;
import java.util.Observer;

/** A viewer of a folder's documents (its viewer context): loads the folder and shows it on each change. */
public abstract class ViewerFragmentBase extends SherlockFragment implements Observer {
	private ContainerModel containerModel;
	private View view;

	/**
	 * The keys here are the ones getParentId and the subclasses read back.
	 */
	protected static <T extends ViewerFragmentBase> T withArguments(T fragment, String viewerContextId, String selectedId) {
		Bundle args = new Bundle();
		args.putString("viewerContextId", viewerContextId);
		args.putString("viewerSelectedId", selectedId);
		fragment.setArguments(args);
		return fragment;
	}

	protected abstract View createView();

	protected abstract void showFolder(ViewerContext folder);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// createView runs before the load starts, so update's view.post and showFolder find the
		// view and the subclass's widgets.
		view = createView();
		containerModel = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), getParentId());
		// Observes before execute, so no notice from this load is missed.
		containerModel.addObserver(this);
		new LoadModelTask(containerModel).execute();
		return view;
	}

	@Override
	public void onDestroyView() {
		containerModel.deleteObserver(this);
		super.onDestroyView();
	}

	public void update(Observable observable, Object data) {
		// The observer may be told on another thread; post moves the work to the UI thread.
		view.post(new Runnable() {
			public void run() {
				// A notice that arrives after the activity left, or while it is finishing, is
				// dropped.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				if (containerModel.getModelResultType() == Model.ModelResultType.SUCCESS) {
					showFolder(containerModel.getViewerContext());
				} else {
					Toast.makeText(getActivity(), R.string.info_loading_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** The folder shown. */
	public String getParentId() {
		return getArguments().getString("viewerContextId");
	}

	/** Downloads the item with progress; the activity then offers it to another app. */
	protected void openInOtherApp(ItemDefinition item) {
		IOpenEditFragment activity = (IOpenEditFragment) getActivity();
		OpenEditLoaderThread thread = new OpenEditLoaderThread(getActivity(), activity, new MediaModel(item.getId(), getParentId(),
				item.getLabel(), item.getMimeType()), InterfaceModel.getInterfaceModel().getContentsUrl(item.getId()));
		// The activity keeps the thread so that cancelling its progress dialog can stop it; the
		// dialog is shown before the thread starts reporting.
		activity.setOpenEditThread(thread);
		activity.onShowProgressDialog();
		thread.start();
	}
}
