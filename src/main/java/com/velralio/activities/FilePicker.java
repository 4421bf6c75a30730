/*
 * Extends the OpenIntents file-picking activity and attaches a passcode fragment to it. The
 * fragment is looked up by tag first, so a recreated activity does not gain a second one.
 */
package com.velralio.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velralio.fragments.PasscodeBaseFragment;

import org.openintents.filemanager.IntentFilterActivity;

public class FilePicker extends IntentFilterActivity
{
    @Override
    protected void onCreate( final Bundle savedInstance )
    {
        super.onCreate( savedInstance );
        FragmentManager fm = getSupportFragmentManager();
        // Did we already add the passcode fragment?
        if( fm.findFragmentByTag( PasscodeBaseFragment.TAG ) == null )
        {
            // Add passcode fragment
            fm.beginTransaction().add( new PasscodeBaseFragment(), PasscodeBaseFragment.TAG ).commit();
        }
    }
}
