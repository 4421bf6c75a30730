// Stand-in for OI File Manager's IntentFilterActivity (not served by any registry).
package org.openintents.filemanager;

import android.support.v4.app.FragmentActivity;

public class IntentFilterActivity extends FragmentActivity {
}
