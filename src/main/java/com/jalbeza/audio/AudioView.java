/*
 * A horizontal control bar for one Bible chapter's audio: it plays, pauses, stops, seeks,
 * downloads, deletes and shares the chapter's mp3. buildView must run after construction, because
 * every handler finds its child buttons by id in the layout it inflates. The public fields (book,
 * chapter, bible code, file name and path, download URL, verse times) are set by the caller and
 * read at click time. Playback goes through the shared AudioPlayer singleton and AudioPlayService
 * intents. Downloads go through the service or the TaskRunner singleton, and state changes are
 * announced by local broadcasts with action "com.jalbeza.audio".
 */
package com.jalbeza.audio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.TaskRunner;
import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileFilter;

public class AudioView extends LinearLayout implements View.OnClickListener {

    /**
     * Layout choice passed to buildView; BibleConfig.AUDIO_TYPE_TTS selects the speech layout, any
     * other value the mp3 player layout.
     */
    private int audioType;
    /**
     * Offset sent as startPlayTime on every play request; verseEndPlayTime is sent only in verse
     * repeat mode.
     */
    public int verseStartPlayTime;
    public int verseEndPlayTime;
    /**
     * Handed to TaskRunner in downloadChapter so the runner reports progress for this view's
     * downloads.
     */
    public DownloadListener downloadListener;
    public int chapterId;
    public int bookId;
    public String fileName;
    /**
     * Directory checked by the download button click; the menu, delete and share paths use
     * AudioLink.getLocalFilePath instead.
     */
    public String filePath;
    public String downloadUrl;
    public String bibleCode;


 public int getAudioType() {
return audioType;
}

    /**
     * Only sets orientation and gravity; no children exist until buildView inflates them.
     */
    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }


    /**
     * Inflates with attachToRoot true, so the layout's views become direct children of this bar
     * and findViewById on this view can reach them.
     */
    public void buildView(int audioType){
        this.audioType = audioType;
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        if(audioType == BibleConfig.AUDIO_TYPE_TTS) {
            mInflater.inflate(R.layout.audio_tts_player, this, true);
            initSpeakView();
        }else {
            mInflater.inflate(R.layout.audio_player, this, true);
            initAudioView(getContext());
        }


    }
    /**
     * Wires the play, stop and download buttons to this view's onClick. A tap on the label opens
     * the same delete/share menu as the download button.
     */
    void initAudioView(final Context context){
        AudioButton play=findViewById(R.id.audioPlay);
        play.setOnClickListener(this);

        AudioButton audioStop=findViewById(R.id.audioStop);
        audioStop.setOnClickListener(this);
        DownloadButton download=findViewById(R.id.audioDownload);
        download.setOnClickListener(this);
        final TextView tv=findViewById(R.id.music_label);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	longClickDownloadButton(context,tv);
            }
        });
        SeekBar seekBar = findViewById(R.id.music_progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The seek bar is shared UI, so the player's stored bible code is compared with
                // this view's before seeking.
                AudioPlayer audioPlayer = AudioPlayer.getInstance();
                String bibleCode = (String) audioPlayer.getParam("bibleCode");

                // only seek while this bible's audio is playing or paused
                if (bibleCode != null && AudioView.this.bibleCode.equalsIgnoreCase(bibleCode)
                        && (audioPlayer.playerStatus == AudioPlayer.STATUS_PLAYING || audioPlayer.playerStatus == AudioPlayer.STATUS_PAUSED)) {
                    // The max > 0 check avoids dividing by zero. The position is passed as a
                    // fraction, e.g. progress 30 of max 120 seeks to 0.25.
                    if(seekBar.getMax() > 0) {
                        audioPlayer.seekTo(1.0 * seekBar.getProgress() / seekBar.getMax());
                    }
                }

            }
        });

    }
    /**
     * Shows nothing unless the chapter's file is already on disk. Otherwise it anchors a modal
     * popup under source, listing the delete_audio_array entries.
     */
    void longClickDownloadButton(final Context context, View source){

        String dstPath = AudioLink.getLocalFilePath(context);
        if(!new File(dstPath, fileName).exists()){
            return ;
        }
        final ListPopupWindow pop=new ListPopupWindow(context);
        final String[]delete_audio_array= context.getResources().getStringArray(R.array.delete_audio_array);
        pop.setAdapter(new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1, delete_audio_array));
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setWidth(Util.dip2px(context,150));
        pop.setAnchorView(source);
        pop.setModal(true);
        pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                pop.dismiss();
                // Positions 0 to 2 are delete choices (all, earlier chapters, current chapter),
                // matching the messages in deleteAudio; any later entry shares the file.
                if(position < 3)
                deleteAudio(context,position);
                else
                    shareAudio(context);
            }
        });
        pop.show();


    }

    /**
     * Asks for confirmation first; only the OK button reaches deleteAudioConfirm, and cancel does
     * nothing.
     */
    void deleteAudio(final Context context,final int pos){
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle(R.string.delete_audio_file);
        String message=pos==0?getResources().getString(R.string.delete_all_audio):pos==1? getResources().getString(R.string.delete_before_audio):
                getResources().getString(R.string.delete_current_audio);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAudioConfirm(context,pos);
            }
        });
        builder.setNegativeButton(android.R.string.cancel,null);
        builder.show();
    }
    /**
     * pos 2 removes only this chapter's file. pos 0 and pos 1 scan the audio directory for names
     * shaped like bible_<book>_<chapter>_... .mp3.
     */
    void deleteAudioConfirm(Context context,final int pos){
        String dstPath = AudioLink.getLocalFilePath(context);
        File dst=new File(dstPath);
        DownloadButton downloadButton= findViewById(R.id.audioDownload);
        if(pos==2) {
            File file = new File(dstPath,this.fileName);
            file.delete();
            downloadButton.reset();
        }else{
            File[] list=dst.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname)
                {
                    // Names not matching the pattern are kept, so other files in the directory
                    // survive every choice.
                    boolean match=pathname.getName().matches("bible_\\d+_\\d+_.*.mp3");
                    if(match ){
                        if(pos==0)return true;
                        if(pos==1){
                            // The extension is cut off and the name is split on underscores, so
                            // index 1 is the book and index 2 the chapter.
                            String[] strings= pathname.getName().substring(0,pathname.getName().lastIndexOf(".")).split("_");
                            int _bookId=Integer.parseInt(strings[1]);
                            int _chapterId=Integer.parseInt(strings[2]);
                            // Only strictly earlier chapters match. With the current chapter at
                            // book 3 chapter 1, bible_2_5_a.mp3 is deleted, while book 3 chapter 1
                            // itself is kept.
                            return _bookId<bookId||(_bookId==bookId&&_chapterId<chapterId);
                        }
                    }
                    return false;
                }
            });
            for(File file:list)
                file.delete();
            // The download button is reset after choices 0 and 2, while choice 1 leaves it as is.
            if(pos==0)
                downloadButton.reset();
        }

    }


    /**
     * Sends the file with an email intent whose title is built from the book name and chapter
     * number. A missing file gives a snackbar instead.
     */
    void shareAudio(Context context){
        String dstPath = AudioLink.getLocalFilePath(context);
        File file=new File(dstPath,this.fileName);
        if(file.exists()){
            String bookName= AudioLink.getBookNameByBookId(bibleCode,this.bookId);
            String title=String.format(context.getResources().getString(R.string.share_audio),bookName,this.chapterId);
            String message=context.getResources().getString(R.string.like_audio_install) +":\n"+ "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                Util.sendEmailWithAttachments(context, null , title,message,uri);
            } else {
                Util.sendEmailWithAttachments(context,null ,title,message,Uri.fromFile(file));
            }
        }else{
            Snackbar.make(AudioView.this,R.string.audio_not_exist, BaseTransientBottomBar.LENGTH_LONG).show();
        }
    }


    /**
     * Without a download URL the chapter has no audio: the play button reverts and a snackbar
     * explains why.
     */
    public void startPlayAudio(int repeatMode){
        if(downloadUrl == null){
            ((AudioButton)findViewById(R.id.audioPlay)).showPlay();
            Snackbar.make(AudioView.this,R.string.no_audio_chapter, BaseTransientBottomBar.LENGTH_LONG).show();
            return ;
        }
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
        intent.setAction("audio");
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("bibleCode", bibleCode);

        // File name and URL are added only when the player is idle, has no URL, or holds a URL
        // that neither equals this URL nor ends with this file name. If this chapter's track is
        // already loaded, they are left out of the intent.
        if(audioPlayer.audioUrl == null || audioPlayer.playerStatus == AudioPlayer.STATUS_IDLE ||
                (!audioPlayer.audioUrl.equalsIgnoreCase(downloadUrl) && !audioPlayer.audioUrl.endsWith(fileName))) {
            intent.putExtra("fileName", fileName);
            intent.putExtra("downloadUrl", downloadUrl);
        }
        intent.putExtra("repeatMode",  repeatMode);
        intent.putExtra("startPlayTime", verseStartPlayTime);
        // An end time is sent only for verse repeat. Other modes play on from the start time.
        if(repeatMode == AudioPlayer.REPEAT_MODE_VERSE)intent.putExtra("endPlayTime", verseEndPlayTime);
        getContext().startService(intent);
    }



    /**
     * Checks the chapter currently shown by this view.
     */
    public boolean canListen(){
        return canListen(bookId,chapterId);
    }
    /**
     * A stored "billing" flag in the "BIBLE" preferences unlocks everything. Otherwise a locked
     * chapter, e.g. book 1 chapter 4, opens the full-version dialog.
     */
    public boolean canListen(int book,int chapter){
        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean billing = sharedPref.getBoolean("billing", false);
        if (billing){
            return true;
        }
        // without the full version only the first three chapters of book 1 are free
        if((book==1 && chapter>3)||book>1)
        {
            AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.get_full_version);
            builder.setMessage(R.string.full_version_desc);
            builder.setPositiveButton(R.string.pro_version,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("com.jalbeza.audio");
                    intent.putExtra("status", "onClickPaidVersion");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            });
            builder.setNeutralButton(R.string.free_play,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The interstitial is called by class name and reflection, so this view
                    // compiles without a direct reference to that class.
                    Util.invokeStaticMethod("showInterstitial",
                            "com.jalbeza.adsmodule.AdFragment",
                            new Class[]{Context.class, Boolean.class},
                            new Object[]{getContext(), true});
                }
            });
            builder.setNegativeButton(android.R.string.cancel ,null);
            builder.show();
            if(!Util.getBoolConfigValue("NO_PAID"))
            Snackbar.make(AudioView.this,R.string.full_version_toast, BaseTransientBottomBar.LENGTH_LONG).show();
            // The dialog is shown either way; the chapter is refused unless the AUDIO_FREE config
            // flag is set.
            if(!Util.getBoolConfigValue("AUDIO_FREE"))
                return false;
        }
        return true;
    }
    /**
     * 下载全章
     * @param book id
     * @param chapter id
     * @param url 下载链接
     * @param fileName 文件名
     */
    public void downloadChapter(int book, int chapter,String url,String fileName){

        if(!canListen(book,chapter))return ;

        TaskRunner taskRunner = TaskRunner.getInstance();
        if(taskRunner.isDownloading.get())
        {
            taskRunner.downloadIndex.set(0);
            taskRunner.cancelTask();
            return ;
        }

        DownloadButton downloadView=findViewById(R.id.audioDownload);
        // downloadIndex counts the chapters left in a batch and is decremented on each call. From
        // 3 it drops to 2 and this chapter downloads; from 1 it drops to 0, the spinner stops and
        // the batch-finished toast shows.
        if (taskRunner.downloadIndex.addAndGet(-1) > 0) {
            // The button is tagged with this view's id, and book, chapter and bible code go into
            // the shared paramMap before the background task starts.
            downloadView.tag=getId();
            taskRunner.downloadListener=downloadListener;
            taskRunner.paramMap.put("bookId",book);
            taskRunner.paramMap.put("chapterId",chapter);
            taskRunner.paramMap.put("bibleCode",bibleCode);
            taskRunner.fileName=fileName;
            taskRunner.filePath=AudioLink.getLocalFilePath(getContext());
            taskRunner.downloadUrl=url;
            taskRunner.doInBackground();
        }else{
            downloadView.stopSpin();
            Snackbar.make(AudioView.this,R.string.batch_download_toast, BaseTransientBottomBar.LENGTH_SHORT).show();
        }

    }
    /**
     * Dispatches on the clicked child's id: stop, play/pause, or download.
     */
    @Override
    public void onClick(View v) {
	AudioPlayer audioPlayer=AudioPlayer.getInstance();
        if(v.getId()==R.id.audioStop)
        {
            AudioButton play= findViewById(R.id.audioPlay);
            play.showPlay();
            audioPlayer.stop();
        }
        else if(v.getId()==R.id.audioPlay)
        {
            AudioButton play=(AudioButton) v;
            // Pausing a playing track also flips the notification button and broadcasts
            // onAudioStop with this bible code.
            if(audioPlayer.playerStatus==AudioPlayer.STATUS_PLAYING){
                audioPlayer.pause();
                MediaNotificationManager.getInstance(false).updatePlayButton(getContext(),true);
                Intent intent = new Intent();
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onAudioStop");
                intent.putExtra("bibleCode",bibleCode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            }else if(audioPlayer.playerStatus==AudioPlayer.STATUS_PREPARE) {
                audioPlayer.stop();
                Intent intent = new Intent();
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onAudioStop");
                intent.putExtra("bibleCode",bibleCode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }else if(audioPlayer.playerStatus==AudioPlayer.STATUS_PAUSED){
                // The paused track's book, chapter and bible come from the player's stored params;
                // they decide whether to resume or start this chapter.
                int pauseBookId=(int) audioPlayer.getParam("bookId");
                int pauseChapterId=(int) audioPlayer.getParam("chapterId");
                String pauseBibleCode = (String)audioPlayer.getParam("bibleCode");
                if(pauseBookId != bookId || pauseChapterId != chapterId ||!bibleCode.equalsIgnoreCase(pauseBibleCode)){
                            // A paused track from another chapter or bible is reset on a separate
                            // thread. After a 150 ms pause the current chapter is started from the
                            // beginning on the UI thread, which shows it or why it can't play.
                            new Thread(){

                                @Override
                                public void run() {
                                    try {
                                        audioPlayer.resetMediaPlayer();
                                        Thread.sleep(150);
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                startPlayAudio(AudioPlayer.REPEAT_MODE_DEFAULT);
                                            }
                                        });

                                    }catch (Throwable e){

                                    }
                                }
                            }.start();

                    }
                    else{
                        // Resuming the same chapter resets the repeat mode to default before play;
                        // the pause icon and spinner show at once.
                        audioPlayer.repeatMode=AudioPlayer.REPEAT_MODE_DEFAULT;
                        audioPlayer.play(getContext());
                        play.showPause();
                        play.startSpin();
                    }
                MediaNotificationManager.getInstance(false).updatePlayButton(getContext(),true);
            }else if(audioPlayer.playerStatus==AudioPlayer.STATUS_IDLE){
                    play.showPause();
                    startPlayAudio(AudioPlayer.REPEAT_MODE_DEFAULT);
                Util.requestPermission(Util.getActivityFromView(v), Manifest.permission.POST_NOTIFICATIONS, 200, 33, 999);
             }

    }
    else if(v.getId()==R.id.audioDownload){

        // Decides between cancelling a running download, opening the menu for a file already
        // saved, or asking the service to download.
        DownloadButton downloadView=(DownloadButton)v;
        TaskRunner taskRunner = TaskRunner.getInstance();
        //如果已经在下载
        if(taskRunner.isDownloading.get()){
            // A second tap while a cancel is under way only shows a toast, so cancelTask is not
            // called twice.
            if(taskRunner.isCancelling.get())
                Snackbar.make(AudioView.this,R.string.cancelling_download_toast, BaseTransientBottomBar.LENGTH_SHORT).show();
            else {
                taskRunner.cancelTask();
                // After cancelling, the button shows success only if a complete mp3 for this
                // chapter is already on disk; otherwise it resets.
                if(new File(filePath,this.fileName).exists() && Util.isMp3File(filePath, this.fileName))
                    downloadView.setDownloadSuccess();
                else downloadView.reset();
            }
        }
        else{

            // A valid mp3 already on disk turns this tap into the delete/share menu instead of a
            // new download.
            if(new File(filePath,this.fileName).exists() && Util.isMp3File(filePath, this.fileName)){
                longClickDownloadButton(getContext(),downloadView);

            }
            else{

                // The service receives only book, chapter and bible code with action "download";
                // it does not get the URL or file name.
                Intent intent = new Intent(getContext().getApplicationContext(), AudioPlayService.class);
                intent.setAction("download");
                intent.putExtra("bookId", bookId);
                intent.putExtra("chapterId", chapterId);
                intent.putExtra("bibleCode", bibleCode);
                getContext().startService(intent);
            }

        }

    }

    }
    void initSpeakView()
    {

    }
}
