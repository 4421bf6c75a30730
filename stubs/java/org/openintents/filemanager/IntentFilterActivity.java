// Stand-in for OI File Manager's IntentFilterActivity (not served by any registry).
package org.openintents.filemanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/** Lists the files of external storage; a tapped folder is listed in turn, a tapped file is returned (RESULT_OK, its Uri). */
public class IntentFilterActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
	private ListView list;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setOnItemClickListener(this);
		setContentView(list);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File folder) {
		files = folder.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = files[i].getName();
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = files[position];
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
