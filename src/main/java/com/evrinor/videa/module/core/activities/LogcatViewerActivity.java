/*
 * Shows the device's logcat output full screen in landscape, reading it on a background looper
 * thread. onStart posts one reading task to that thread. The task runs logcat as a child process,
 * shows what is already available, hides the progress bar, then appends new lines in batches about
 * once a second, keeping the text view at roughly the last 50000 characters. onStop drops pending
 * tasks and interrupts the thread, which ends the task when it next sleeps, and onDestroy quits
 * the thread, so one thread serves every start and stop cycle in between.
 */
package com.evrinor.videa.module.core.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrinor.support.Logger;
import com.evrinor.support.async.LooperThread;
import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.ui.base.BaseActivity;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.AppResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The LogcatViewerActivity is an Activity that displays the logcat log output.
 */
public final class LogcatViewerActivity extends BaseActivity
{
	/* *********************************************************************************************
	 * INSTANCE MEMBERS
	 * ********************************************************************************************/
	
	private TextView logView;
	private ColorableProgressBar progressBar;

	/**
	 * Single background thread that runs the logcat reading task. It is created in onCreate, used
	 * by each onStart and onStop, and quit only in onDestroy.
	 */
	private LooperThread logThread;
	
	/* *********************************************************************************************
	 * INITIALIZATION
	 * ********************************************************************************************/
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(AppResources.Layouts.activity_logcat);
		
		this.logView = (TextView)this.findViewById(AppResources.Ids.logcat);
		this.progressBar = (ColorableProgressBar)findViewById(AppResources.Ids.logcat_progress);
		this.progressBar.setColor(0xFFFFFFFF);	// white
		
		// Created once per activity instance. startLogcat and stopLogcat only post to it and
		// interrupt it, so it must exist before the first onStart.
		this.logThread = new LooperThread();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Paired with stopLogcat in onStop, so the log is read only while the activity is started
		// and a fresh reading task begins each time it returns.
		this.startLogcat();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@SuppressLint("InlinedApi")
	@Override
	protected void onResume() 
	{
		super.onResume();
		
        // Applied on every resume rather than once in onCreate, so full-screen mode is set again
        // each time the activity comes back. Immersive sticky exists only from KitKat, so older
        // releases get 0 for that bit and keep the other flags.
        this.getWindow().getDecorView().setSystemUiVisibility
        (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION	|	// Hide nav bar
            View.SYSTEM_UI_FLAG_FULLSCREEN		|	// Hide status bar
            (
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ?
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    :
                0
            )												| // Keep them hidden going forward
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE				| // Keep a stable layout
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION		| // Allow layout to take up hidden space
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // Allow layout to take up hidden space
        );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Must follow every onStart, otherwise the reading task keeps polling logcat in the
		// background after the activity is hidden.
		this.stopLogcat();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// quitSafely lets the looper handle messages already queued, such as the one stopLogcat
		// posts to clear the interrupt flag, before the thread ends.
		this.logThread.quitSafely();
	}

	/* *********************************************************************************************
	 * INSTANCE METHODS
	 * ********************************************************************************************/
	
	/**
	 * Starts reading the logcat output on the {@link #logThread} and appends it to the log view.
	 */
	private void startLogcat()
	{
		// take the logcat output and start reading
        this.logThread.post(new Runnable()
		{
			// Platform line separator, appended after each line because readLine strips line
			// endings.
			private final String lineSeparator = String.format("%n").intern();

            @Override
            public void run()
            {
                Process logcat = null;
				BufferedReader reader = null;

                try
                {
                    // "-v raw" makes logcat print message text only. The process keeps running and
                    // streaming new entries until it is destroyed in the finally block.
                    logcat = Runtime.getRuntime().exec("logcat -v raw");
                    reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));

                    try
                    {
                    	// first, read everything that is already buffered
                        StringBuilder initialLogOutput = new StringBuilder();

                    	// ready() only reports whether a read would not block, so this loop stops
                    	// at the end of what logcat has produced so far instead of waiting for
                    	// more.
                    	while(reader.ready())
                        {
                            String nextLine = reader.readLine();

                            if(nextLine != null)
                            {
                                initialLogOutput.append(nextLine).append(this.lineSeparator);
                            }
                            else
                            {
                                break;
                            }
                        }

                        // The whole backlog goes to the view in one call, and the progress bar is
                        // hidden only after it, so the spinner stays up during the initial dump.
                        this.appendLog(initialLogOutput.toString());
                        this.hideProgress();

                        StringBuilder outputBuilder = new StringBuilder();

                        // now continually read out new log messages
                        while(true)
                        {
                            // When no input is ready, or readLine returns null, control falls
                            // through to flush the batch and sleep, so each pass updates the text
                            // view at most once.
                            if(reader.ready())
                            {
                                String nextLine = reader.readLine();

                                if(nextLine != null)
                                {
                                    outputBuilder.append(nextLine).append(this.lineSeparator);
                                    // Keeps draining ready lines into the same batch before any UI
                                    // update.
                                    continue;
                                }
                            }

                            if(outputBuilder.length() > 0)
                            {
                                this.appendLog(outputBuilder.toString());
                                outputBuilder.setLength(0);
                            }

                            // The interrupt from stopLogcat usually arrives here, throwing
                            // InterruptedException and leaving this endless loop.
                            Thread.sleep(1000);
                        }
                    }
                    catch(InterruptedException iex)
                    {
                    	// Interruption is the normal way this task ends, so it is logged only at
                    	// debug level.
                    	Logger.debug(LogcatViewerActivity.this.logTag, "Stopped tracking logs", iex);
                    }
                }
                catch(IOException ioex)
                {
                	Logger.warn(LogcatViewerActivity.this.logTag, "Failed to read logs", ioex);
                }
				finally
				{
					// Runs on every exit path, including interruption and read errors, so the
					// reader is closed and the logcat process is destroyed whenever the task ends.
					if(reader != null)
					{
						try
						{
							reader.close();
						}
						catch(IOException ex)
						{
							Logger.warn(LogcatViewerActivity.this.logTag, "Failed to close reader", ex);
						}
					}

					if(logcat != null)
					{
						logcat.destroy();
					}
				}
			}

            // Synchronized on the task object. It reads the current text on the main thread,
            // appends and trims on this thread, then writes the result back on the main thread,
            // waiting each time so the builder is filled before it is used.
            private synchronized void appendLog(String log) throws InterruptedException
            {
            	final ValueHolder<StringBuilder> builderHolder = new ValueHolder<StringBuilder>(null);

                UiThread.runOnMainAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        builderHolder.set(new StringBuilder(logView.getText().toString()));
                    }
                });

                StringBuilder builder = builderHolder.get();
                
                // A builder that is still null after the wait is treated as an interruption, which
                // ends the reading task through the same catch that stopLogcat relies on.
                if(builder == null)
                {
                	throw new InterruptedException("Failed to generate StringBuilder for log output");
                }
                
                builder.append(log);

                // keep only the last 50000 characters, cut at a line break
                int deleteIndex	= builder.length() - 50000;

                // Example: a length of 50120 gives a deleteIndex of 120. If the next newline is at
                // 135, characters 0 to 134 are removed and the text starts at that newline. If
                // there is no newline after 120, indexOf returns -1 and the cut stays at 120.
                if(deleteIndex > 0)
                {
                    builder.delete(0, Math.max(deleteIndex, builder.indexOf("\n", deleteIndex)));
                }

                final StringBuilder finalBuilder = builder;

                UiThread.runOnMainAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        logView.setText(finalBuilder.toString());
                    }
                });
            }

            // Posts without waiting, so reading continues while the bar is being hidden.
            private void hideProgress()
            {
            	LogcatViewerActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LogcatViewerActivity.this.progressBar.setVisibility(View.GONE);
					}
				});
			}
        });
	}
	
	/**
	 * Halts the {@link #logThread}.
	 */
	private void stopLogcat()
	{
		// Drops a reading task that has not started yet. A task that is already running is stopped
		// only by the interrupt on the next line.
		this.logThread.removeCallbacksAndMessages((Object)null);
		// Interrupts the looper's own thread, which is the thread running the task, because the
		// task watches no flag of its own.
		this.logThread.getLooper().getThread().interrupt();
		// Clears the interrupt flag on the looper thread once any reader has ended, so the next
		// reader does not start out interrupted.
		this.logThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				Thread.interrupted();
			}
		});
	}
	
	/* *********************************************************************************************
	 * OVERRIDDEN METHODS
	 * ********************************************************************************************/

	/* (non-Javadoc)
	 * @see com.evrinor.ui.base.BaseActivity#applyOrientation()
	 */
	@Override
	protected void applyOrientation() 
	{
		// Locks the viewer to landscape, in either direction as reported by the sensor.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	/* (non-Javadoc)
	 * @see com.evrinor.ui.base.BaseActivity#isFadeTransitionEnabled()
	 */
	@Override
	protected boolean isFadeTransitionEnabled() 
	{
		// Opts this screen out of the base activity's fade transition.
		return(false);
	}
}
