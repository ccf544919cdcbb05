/*
 * Shows a modal "please wait" dialog that closes itself after a countdown of one-second ticks. A
 * one-thread executor calls updateTimer off the UI thread, and at zero it stops the executor and
 * dismisses on the UI thread. With a listener, the cancel button or back key dismisses the dialog
 * and then calls the listener; without one, the button area is hidden and the dialog cannot be
 * cancelled. On dismissal the director is resumed and touch dispatch re-enabled on the GL thread.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsanex.android.island.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BlockWindow extends WindowDialog
{
	/**
	 * Ticks left before the dialog closes itself; with the first tick after one second, closing
	 * comes after about seven seconds.
	 */
	private int mTimer = 7;
	private ScheduledThreadPoolExecutor  mExecutor;
    private BlockWindow.Params mParams;

    public interface OnClickListener
    {
        public void onClick();
    }

    public BlockWindow(OnClickListener listener, String text)
    {
        // Params must be set first because createLandScapeDialog reads them.
        mParams = new BlockWindow.Params(listener, text);
        createDialog();
    }

    private class Params
    {
        public OnClickListener listener;
        public String text;

        public Params(OnClickListener listener, String text)
        {
            this.listener = listener;
            this.text = text;
        }
    }

    @Override
    public boolean canPortrait()
    {
        return true;
    }

    // Counts down once per second and closes the window when the counter reaches zero
    public void updateTimer()
    {
        // Once the executor field is cleared, late ticks do nothing.
        if(mExecutor == null)
            return;

        mTimer--;
        // Clamped so extra ticks before shutdown stay at zero; starting from 7, the seventh tick
        // reaches 0.
        mTimer = Math.max(mTimer, 0);
        if(mTimer == 0)
        {
            // Shutdown and dismissal run on the UI thread, and any exception there is printed
            // rather than thrown.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        mDialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
	@Override
	public void createPortraitDialog()
	{
		createLandScapeDialog();
	}

	@Override
	public void createLandScapeDialog()
	{
        final OnClickListener cancelListener = mParams.listener;
        final String text = mParams.text;

        dialog().setContentView(R.layout.block_view);

        Button cancelButton = (Button)dialog().findViewById(R.id.but_cancel);

        // Without a listener the button area is hidden and back-key cancel is turned off, so only
        // the timer closes the dialog.
        if(cancelListener != null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    if(cancelListener != null)
                        cancelListener.onClick();
                }
            });
        }
        else
        {
            View lay = dialog().findViewById(R.id.buttonLayout2);
            lay.setVisibility(View.INVISIBLE);
            dialog().setCancelable(false);
        }

        // Back-key cancel follows the same path as the cancel button: dismiss first, then notify.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dismiss();
                if(cancelListener != null)
                    cancelListener.onClick();
            }
        });
		
		dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				// Resuming the director and re-enabling touch events runs on the GL thread; the
				// executor is stopped here too, so a dialog closed early stops ticking.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						CCDirector.sharedDirector().resume();
						CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);		
					}
				});
				
	            try
	            {
	                if(mExecutor != null)
	                    mExecutor.shutdownNow();
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
						
				discard();
			}
		});
		
		dialog().setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				appear();
			}
		});
		
        // The single-thread executor calls updateTimer directly on its worker thread, once per
        // second after a one-second delay.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                updateTimer();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        // A null text keeps the layout's own title.
        if(text != null)
            setText(text);
		
		dialog().show();		
	}

    public void setCancelVisible(int visibility)
    {
        Button cancelButton = (Button)dialog().findViewById(R.id.but_cancel);
        cancelButton.setVisibility(visibility);
    }
    public void setText(String text_)
    {
        TextView title = (TextView)dialog().findViewById(R.id.title);
        title.setText(text_);
    }

    public void dismiss()
    {
        // Dismissal triggers the dismiss listener's cleanup above.
        dialog().dismiss();
    }
	
}
