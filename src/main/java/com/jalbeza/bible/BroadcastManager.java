/*
 * Turns local broadcasts about audio playback, downloads, saved notes and billing into UI changes
 * on the main activity. One shared receiver is kept, and getInstance rebinds it to the activity
 * and verse manager it is given. registerReceiver has to run before any broadcast can arrive. For
 * the audio action, the "status" extra names a method of this class taking (Context, Intent),
 * which onReceive hands to Util.invokeDeclaredMethod, so these method names must match what
 * senders put in "status". Most handlers find the audio panel tagged "audio_view_" plus the bible
 * code and compare its book and chapter with the event's before changing its controls.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class BroadcastManager extends BroadcastReceiver
{
	/**
	 * Static, so the same receiver stays in the process while activities come and go; that is why
	 * getInstance overwrites its references.
	 */
	private static BroadcastManager instance;
	private MainNewActivity mainActivity;
	private VerseManager verseManager;
	/**
	 * Lets registerReceiver skip registration when this receiver is already registered with
	 * LocalBroadcastManager.
	 */
	private AtomicBoolean isRegistered = new AtomicBoolean(false);

	private BroadcastManager(MainNewActivity mainActivity,VerseManager verseManager)
	{
		this.mainActivity = mainActivity;
        this.verseManager = verseManager;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The references are
	 * replaced on every call, not just the first, so handlers always act on the activity and verse
	 * manager passed most recently.
	 */
	public synchronized static BroadcastManager getInstance(MainNewActivity mainActivity,VerseManager verseManager)
	{
		if (instance == null)
		{
			instance = new BroadcastManager(mainActivity,verseManager);
		}
		instance.mainActivity = mainActivity;
		instance.verseManager = verseManager;
		return instance;
	}

	public void registerReceiver(Context context)
	{
		if (!isRegistered.get())
		{
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			IntentFilter filter = new IntentFilter();
			// Only these three actions reach onReceive; a new status-driven handler needs no new
			// action here but must be broadcast under "com.jalbeza.audio".
			filter.addAction("com.jalbeza.audio");
            filter.addAction("note");
            filter.addAction("com.jalbeza.billing");
			broadcastManager.registerReceiver(this, filter);
			isRegistered.set(true);
		}
	}

	public void unRegisterReceiver(Context context)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		// Clearing the flag afterwards lets a later registerReceiver call register again.
		broadcastManager.unregisterReceiver(instance);
		isRegistered.set(false);
	}
	
	//处理broadcastManager广播消息	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
        // "note" and "com.jalbeza.billing" are handled directly; every other registered action, i.e.
        // "com.jalbeza.audio", is routed by its "status" extra.
        if(action.equals("note")){
            verseManager.afterSaveNote(intent);
            return;
        }else if(action.equals("com.jalbeza.billing")){
            onBilling(context,intent);
            return;
        }

        // A missing status, or one naming no matching method, fails inside the try and ends in the
        // catch below.
        String status = intent.getStringExtra("status");
		
		// A handler is matched only if it declares exactly these parameter types in this order.
		Class[] paramTypes = new Class[] { Context.class,Intent.class };
		
		try
		{			
			Util.invokeDeclaredMethod(this, status, paramTypes, new Object[] { context,intent});
		}
		catch (Exception e)
		{
			// Any failure is logged with its stack trace and also shown as a long Snackbar holding
			// the status and the exception class, for example the error text, then ":onAudioStop",
			// then the exception class name and message.
			String error = status + ":" +e.getMessage();
			Log.e("jalbeza",error,e);
			error = context.getResources().getString(R.string.error)+ ":" + status + " " + e.getClass().getName() +  ":" + e.getMessage();
			Snackbar.make(Util.getActivityRootView(mainActivity), error, Snackbar.LENGTH_LONG).show();
		}		
	}

	/**
	 * Removes the fragment tagged "adFragmentTag" when one is attached; if none is found, nothing
	 * happens.
	 */
	void onBilling(Context context, Intent intent){
        FragmentManager supportFragmentManager = mainActivity.getSupportFragmentManager();

        Fragment adFragment = supportFragmentManager.findFragmentByTag("adFragmentTag");
        if(adFragment!=null){
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.remove(adFragment);
            fragmentTransaction.commit();
        }
    }
	
	void onError(Context context, Intent intent)
	{
		final String errorMessage = intent.getStringExtra("errorMessage");
		// The message is shown on the UI thread against the main_frame view.
		mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				View rootView = mainActivity.findViewById(R.id.main_frame);
				Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG).show();
				
			}
			
		});
	}
	
	void onScrollToVerse(Context context, Intent intent)
	{
        // The default of 0 makes a missing verseId fail the check below.
        int verseIndex = intent.getIntExtra("verseId", 0);

        if(verseIndex<=0){//invalid, return directly;
            return;
        }

        String bibleCode = intent.getStringExtra("bibleCode");
		VerseManager.scrollToVerse(context, bibleCode, verseIndex);
	}
	
	void onSelectChapter(Context context, Intent intent)
	{
		int bookId = intent.getIntExtra("bookId",0);
		int chapterId = intent.getIntExtra("chapterId",0);
		
		// A zero book or chapter, as from missing extras, falls back to the chapter last stored in
		// VerseManager, or to book 1 chapter 1 if none is stored. For example, bookId 0 and
		// chapterId 5 with 3/2 stored opens book 3 chapter 2, and the 5 is dropped.
		if(bookId==0||chapterId==0)
		{
			if(VerseManager.bookId != 0 && VerseManager.chapterId != 0)
			{
				bookId=VerseManager.bookId;
				chapterId=VerseManager.chapterId;
			}
			else
			{
				bookId=1;
				chapterId=1;
			}
		}
		
		// The navigation drawer is closed before the chapter is switched.
		DrawerLayout drawerLayout = mainActivity.findViewById(R.id.drawer);
		drawerLayout.closeDrawer(Gravity.START);		
		VerseManager.selectChapter(context, bookId, chapterId);
	}
	
	public void onDownloadStatus(Context context, Intent intent)
	{
        // The "param" array holds the TaskRunner status at index 0; index 1 holds the progress int
        // for DOWNLOAD_PROGRESS and the Throwable for DOWNLOAD_ERROR.
        Object[] param = (Object[]) intent.getSerializableExtra("param");
        int status = (int)param[0];

        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");

        View verticalLayout = mainActivity.findViewById(R.id.audioLayout);
        String tag = "audio_view_" + bibleCode;
        AudioView audioView = verticalLayout.findViewWithTag(tag);

        // With no panel for this bible code, or no download button in it, the event is dropped.
        if (audioView == null){ return; }

        DownloadButton download = audioView.findViewById(R.id.audioDownload);
        if (download==null){ return; }
		
		switch(status)
		{
			case TaskRunner.DOWNLOAD_START:
			{
                // startDownload runs only when the panel shows the chapter being fetched, but the
                // spinner starts for any chapter.
                if ((bookId == audioView.bookId) && (chapterId == audioView.chapterId)){
                    download.startDownload();// Double confirm and show download.
                }
				download.startSpin();			
				break;
			}
			case TaskRunner.DOWNLOAD_PROGRESS:
			{
				if ((bookId == audioView.bookId) && (chapterId == audioView.chapterId))// check if same book and chapter
				{
					int progress = (int)param[1];
					download.setDownloadProgress(progress);
					break;
				}
				// Progress for some other chapter only keeps the spinner going, e.g. chapter 4 of
				// a batch downloading while the panel shows chapter 3.
				download.startSpin();
				break;
			}
			case TaskRunner.DOWNLOAD_ERROR:
			{
				Throwable e = (Throwable)param[1];
                String error = mainActivity.getResources().getString(R.string.download_error)+ ":" + e.getMessage();
                Snackbar.make(Util.getActivityRootView(mainActivity), error, Snackbar.LENGTH_SHORT).show();
				// The button is reset whichever chapter failed.
				download.reset();
				break;
			}
			case TaskRunner.DOWNLOAD_SUCCESS:
			{	
				if ((bookId == audioView.bookId) && (chapterId == audioView.chapterId)){
					download.setDownloadSuccess();
				}

                // The Snackbar appears for every finished chapter, naming the book through
                // AudioLink and the chapter number.
                String content = AudioLink.getBookNameByBookId(bibleCode,bookId) + " "
                        + (chapterId) + " " + mainActivity.getResources().getString(R.string.download_success);
                Snackbar.make(Util.getActivityRootView(mainActivity), content, Snackbar.LENGTH_SHORT).show();
				break;
			}			
			case TaskRunner.DOWNLOAD_FILE_EXIST:
			{
				download.stopSpin();
                String content = mainActivity.getResources().getString(R.string.file_has_downloaded);//file has downloaded
                Snackbar.make(Util.getActivityRootView(mainActivity), content, Snackbar.LENGTH_SHORT).show();
				break;
			}
			case TaskRunner.DOWNLOAD_FINISH:
			{	
				// The spinner stops on every finish, while the summary Snackbar waits for the
				// counter check below.
				download.stopSpin();
				if(TaskRunner.getInstance().downloadIndex.get()<=0)//tasks are all finished
				{
                    String content = mainActivity.getResources().getString(R.string.batch_download_toast);
                    Snackbar.make(Util.getActivityRootView(mainActivity), content, Snackbar.LENGTH_SHORT).show();
				}
				break;
			}					
		}
		
	}
	
	public void onAudioCompletion(Context context, Intent intent)
	{
		// Shows the play icon without a spinner.
		audioButtonShow(true,false);

        SharedPreferences preferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean hasPaid = preferences.getBoolean("billing",false);
        boolean serverEraseAds = preferences.getBoolean("server_erase_ads",false);
        // The interstitial is shown only when neither the purchase flag nor the server flag is
        // set. The ad class is named by a string, so this class has no compile-time reference to
        // it.
        if (!hasPaid && !serverEraseAds){
            Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[]{Activity.class,Boolean.class}, new Object[]{mainActivity,false});
        }

        // Go to next chapter after finishing playing current chapter.
        boolean isRepeat = preferences.getBoolean("audio_repeat",false);
        // The chapter switch also needs the verse web view to exist. Book and chapter come from
        // the intent, and a zero in either skips the switch.
        if (mainActivity.findViewById(R.id.verse_web_view)!=null && !isRepeat){
            String currentAudioBibleCode = intent.getStringExtra("bibleCode");
            int bookId = intent.getIntExtra("bookId",0);
			int chapterId = intent.getIntExtra("chapterId",0);
			if(bookId>0&&chapterId>0) {
                VerseManager.selectChapter(context, bookId, chapterId);
            }
        }
	}	
	
	public void onAudioStart(Context context, Intent intent)
	{	
		try
		{
			// The two VerseManager indices go back to -1 when a track starts. The button shows
			// pause with a spinner until onAudioStartPlay stops the spinner.
			VerseManager.lastAudioIndex = -1;
			VerseManager.lastAudioSecondIndex = -1;
			audioButtonShow(false,true);
		}
		catch(Throwable e)
		{
			Log.e("jalbeza","onAudioStart error:" + e.getMessage(),e);
		}
	}
	
	public void onAudioPause(Context context, Intent intent)
	{
		audioButtonShow(true,false);		
	}	
	
	public void onAudioStartPlay(Context context, Intent intent)
	{
		audioButtonShow(false,false);
	}	
	
	public void onBufferProgress(Context context, Intent intent)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		// Book, chapter and bible code come from the player's parameters, not the intent. The
		// buffer percent goes to the secondary progress only when the panel shows that chapter.
		int bookId = (int)player.getParam("bookId");
		int chapterId = (int)player.getParam("chapterId");
		String bibleCode = (String)player.getParam("bibleCode");
		int percent = intent.getIntExtra("percent",0);

		View verticalLayout = mainActivity.findViewById(R.id.audioLayout);
		String tag = "audio_view_" + bibleCode;
		AudioView audioView = verticalLayout.findViewWithTag(tag);

		if (audioView != null)
		{
			if (bookId == audioView.bookId && chapterId == audioView.chapterId){
				SeekBar seekBar = audioView.findViewById(R.id.music_progress);
				seekBar.setSecondaryProgress(percent);
			}
		}
	}

	/**
	 * The button state is applied on the UI thread because broadcasts may come from the player
	 * while it works.
	 */
	void audioButtonShow(boolean isPlay,boolean waitDownload){

		// isPlay chooses the play icon (true) or the pause icon (false), and waitDownload turns
		// the spinner on or off. Completion and pause pass (true, false), start passes (false,
		// true) and start-play passes (false, false).
		mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try
				{
					AudioPlayer player = AudioPlayer.getInstance();
					String bibleCode = (String)player.getParam("bibleCode");
					View verticalLayout = mainActivity.findViewById(R.id.audioLayout);
					String tag = "audio_view_" + bibleCode;
					AudioView audioView = verticalLayout.findViewWithTag(tag);

					if (audioView != null){
						AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
						if (isPlay){
							audioButton.showPlay();
						}else{
							audioButton.showPause();
						}

						if (waitDownload){
							audioButton.startSpin();
						}else{
							audioButton.stopSpin();
						}
					}
				}catch(Throwable e)
				{
					Log.e("jalbeza","audioButtonShow:" + e.getMessage(),e);
				}
			}

		});
	}
	
	public void onAudioError(Context context, Intent intent)
	{
		final String errorMessage = intent.getStringExtra("errorMessage");		
		mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// The button goes back to play before the error Snackbar is shown.
				audioButtonShow(true,false);
				
				View rootView = mainActivity.findViewById(R.id.main_frame);
				Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_LONG).show();
				
			}
			
		});
	}
	
	void onDestroyApp(Context context, Intent intent)
	{		
		mainActivity.finish();
	}
	
	void onSpeakStop(Context context, Intent intent)
	{
		// Speech stop is handled exactly like an audio stop.
		onAudioStop(context, intent);
	}
	
	public void onAudioStop(Context context, Intent intent)
	{
		final String code = intent.getStringExtra("bibleCode");
		// A missing "pause" extra counts as false, which shows the play icon.
		final boolean showPause = intent.getBooleanExtra("pause",false);
		
		mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try
				{
					View verticalLayout = mainActivity.findViewById(R.id.audioLayout);
					String tag = "audio_view_" + code;
					AudioView audioView = verticalLayout.findViewWithTag(tag);

					if (audioView != null){
						AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
						if(showPause){
							audioButton.showPause();
						}else{
							audioButton.showPlay();
						}
					}
				}catch(Throwable e)
				{
					Log.e("jalbeza","onAudioStop:" + e.getMessage(),e);
				}
			}
			
		});		
	}
	
	public void onAudioProgress(Context context, Intent intent)
	{
		final int currentPosition = intent.getIntExtra("currentPosition", 0);
		final int duration = intent.getIntExtra("duration", 0);
		
		mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try
				{
					opAudioProgress(currentPosition,duration);
				}
				catch(Exception e)
				{
					Log.e("jalbeza","Audio progress:"+ e.getMessage(),e);
				}
				
			}
			
		});
		
	}
	
	void opAudioProgress(int currentPosition,int duration)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		// Nothing is updated while the player is not playing.
		if(!player.isPlaying())return;
		
		int bookId = (int)player.getParam("bookId");
		int chapterId = (int)player.getParam("chapterId");
		String bibleCode = (String)player.getParam("bibleCode");
		View verticalLayout = mainActivity.findViewById(R.id.audioLayout);
		String tag = "audio_view_" + bibleCode;
		AudioView audioView = verticalLayout.findViewWithTag(tag);

		if (audioView == null){ return; }

		AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
		// The pause icon is shown even when the panel shows another chapter.
		audioButton.showPause();

		SeekBar seekBar = audioView.findViewById(R.id.music_progress);
		TextView musicDuration = audioView.findViewById(R.id.music_duration);
		
		if (bookId == audioView.bookId && chapterId == audioView.chapterId){
			if (!seekBar.isPressed() && seekBar.getMax() > 0 
					&& duration > 0){
				// With max 100, position 90000 ms and duration 180000 ms, progress is
				// 100*90000/180000 = 50 and the text reads "1:30/3:0". Seconds are not
				// zero-padded, and minutes wrap at 60: 3700000 ms reads as 1:40.
				seekBar.setProgress(seekBar.getMax()* currentPosition / duration);
				int endMinute = duration / 60000 % 60;
				int endSecond = duration / 1000 % 60;
				StringBuilder sb = new StringBuilder();
				sb.append(currentPosition / 60000 % 60).append(":");
				sb.append(currentPosition / 1000 % 60).append("/");
				sb.append(endMinute).append(":");
				sb.append(endSecond);
				musicDuration.setText(sb.toString());
			}
		}else{
			// For another chapter, the bar is zeroed unless the user is dragging it, and the time
			// text is cleared.
			if (!seekBar.isPressed() && seekBar.getMax() > 0){
				seekBar.setProgress(0);
			}
			musicDuration.setText("");
		}	
		
		if (bookId == audioView.bookId && chapterId == audioView.chapterId){
			if(bibleCode!=null){
                // Only the chapter shown in the panel passes its position on to the verse manager.
                verseManager.processAudioProgress(currentPosition,bibleCode);
            }
		}
	}

	void onClickPaidVersion(Context context, Intent intent){
		// The click is handled by the activity's clickAdFree.
		mainActivity.clickAdFree();
	}
}
