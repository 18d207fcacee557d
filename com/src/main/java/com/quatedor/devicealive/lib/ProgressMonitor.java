package com.quatedor.devicealive.lib;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.LinkedHashSet;

/**
 * A progress dialog on the activity while packages download: it says which package and how far,
 * and closes when the last package it tracks completes.
 */
public class ProgressMonitor
{
	private static ProgressMonitor _inst;

	private Context mCtx;
	private ProgressDialog mDialog;
	private LinkedHashSet<String> mPackages = new LinkedHashSet<String>();

	private ProgressMonitor(Context ctx) {
		mCtx = ctx;
	}

	public static ProgressMonitor getProgressMonitor(Context ctx) {
		if (_inst == null || _inst.mCtx != ctx) {
			_inst = new ProgressMonitor(ctx);
		}
		return _inst;
	}

	public void trackProgress(String pkg, int index, int max) {
		mPackages.add(pkg);
		if (mDialog == null) {
			mDialog = new ProgressDialog(mCtx);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setCancelable(false);
			mDialog.setTitle("Downloading");
		}
		mDialog.setMessage("Package " + pkg + ": file " + (index + 1) + " of " + max);
		mDialog.setMax(max);
		mDialog.setProgress(index);
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void complete(String pkg) {
		mPackages.remove(pkg);
		if (mPackages.isEmpty() && mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
