package com.velralio.dialog.fragments;

import android.support.v4.app.DialogFragment;

public class TransferQueueFragment extends DialogFragment {
}
