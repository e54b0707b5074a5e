/*
 * Keeps at most one loading dialog in a lazily created shared instance, replacing any previous one
 * on each show. It also builds alert dialogs through a reflective lookup of a Builder that takes a
 * theme. The confirm dialog has a single button and no further action.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import java.lang.reflect.Constructor;

public class FNDialog
{
	private ProgressDialog loadingDialog = null;
	private static FNDialog instance = null;
	
	/**
	 * Created on the first call and returned on every later call.
	 */
	public static FNDialog getInstance()
	{
		if(instance == null)
		{
			instance = new FNDialog();
		}
		return instance;
	}
	
	public void showLoadingDialog(final Activity activity, final String msg)
	{
		showLoadingDialog(activity, msg, null);
	}
	
	/**
	 * Hides any current dialog first, so only one loading dialog is held. It is cancelable only
	 * when a cancel listener is given.
	 */
	public void showLoadingDialog(final Activity activity, final String msg, DialogInterface.OnCancelListener cancelListener)
	{
		hideLoadingDialog();
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(msg);
        loadingDialog.show();
        if(cancelListener == null)
        {
        	loadingDialog.setCancelable(false);
        }
        else
        {
	        loadingDialog.setCancelable(true);
	        loadingDialog.setOnCancelListener(cancelListener);
        }
	}
	
	/**
	 * 更新loading框的文字
	 * @param msg
	 */
	public void updateLoadingDialog(Activity activity, String msg)
	{
		// With no dialog held, a new non-cancelable one is shown with this message.
		if(loadingDialog == null)
		{
			showLoadingDialog(activity, msg);
		}
		else
		{
			loadingDialog.setMessage(msg);
		}
	}
	
	/**
	 * 隐藏loading框
	 */
	public void hideLoadingDialog()
	{
	    if(loadingDialog != null)
	    {
	        if(loadingDialog.isShowing())
	        {
	            loadingDialog.dismiss();
	        }
	        loadingDialog = null;
	    }
	}
	
	/**
	 * On API 11 and above, scans AlertDialog's nested classes for one whose name ends with
	 * "Builder" and calls its (Context, int) constructor with theme 5. Any reflection failure, or
	 * an older API, falls back to new AlertDialog.Builder(context).
	 */
	public static AlertDialog.Builder getDialogBuilder(Context context)
	{
		int THEME_DEVICE_DEFAULT_LIGHT = 5;
		AlertDialog.Builder builder = null;
		if(Build.VERSION.SDK_INT >= 11) 
		{
    		try 
    		{
    			Class<?> cls[] = AlertDialog.class.getDeclaredClasses();
    			for(Class<?> cls_child : cls) 
    			{
					if(cls_child.getName().endsWith("Builder")) 
					{
						Constructor<?> ctor = cls_child.getConstructor(Context.class, int.class);
						builder = (AlertDialog.Builder)ctor.newInstance(context, THEME_DEVICE_DEFAULT_LIGHT);
						break;
					}
				}
			} 
    		catch (Exception e)
    		{
				builder = null;
			}		
		}

		if(builder == null)
        	builder = new AlertDialog.Builder(context);
		
		return builder;
	}
	
	
	public static void showConfirmDialog(Context context, CharSequence title, CharSequence message, CharSequence btnText)
	{
        AlertDialog.Builder builder = getDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The listener does nothing; clicking the button just closes the dialog.
        builder.setPositiveButton(btnText, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
        builder.create().show();
     }
}
