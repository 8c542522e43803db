/*
 * Drives a press-and-hold voice recording button. Touches on the button start and stop a shared
 * MediaRecordManager, and a centered popup shows the preparing, volume, elapsed-time, countdown,
 * cancel, too-short and too-long states. The manager reports back through the OnRecordListener
 * callbacks here, which update the popup and pass results to the optional outer OnRecordListener.
 * Volume updates and the one-second tick run as posts on the supplied Handler. Call onCreate
 * first, then onResume to register for manager callbacks; onPause unregisters and resets, and
 * onDestroy closes the recorder.
 */
package com.garbenor.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.im.messageprocessor.VoiceMessageNormalPlayProcessor;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.mediarecord.AsyncMediaRecorder;

public class RecordViewHelper implements View.OnTouchListener,MediaRecordManager.OnRecordListener{		
	
	/**
	 * Recording limit in one-second ticks; mRecordTime counts down from it, and at zero the popup
	 * switches to the too-long state.
	 */
	public static final int RECORDLIMITEDTIME = 60;
	private OnRecordListener mOnRecordListener;
	private TextView mTimeTextView;
	private ImageView mImageViewRecordPromt;
	/**
	 * mRecordTime drives the countdown digits and mRecordTimeFromZero the elapsed label; both are
	 * reset on release and in onPause.
	 */
	private int mRecordTime = RECORDLIMITEDTIME, mRecordTimeFromZero = 0;
	private PopupWindow mPopupWindowRecordPrompt;
	private TextView mTalkingStatus;
	/**
	 * mCancel is set while the finger is over the prompt image, so onStoped drops the file instead
	 * of reporting it. mIsAddEventListener keeps this object registered with the manager at most
	 * once.
	 */
	private boolean mCancel,mIsAddEventListener;
    private AnimationDrawable prmtAnimationBG;
    private RelativeLayout talkLongImage;
    private RelativeLayout talkCancelRL;
    private RelativeLayout mTalkingRL;// 话筒震动条
    private MediaRecordManager mMediaRecordManager;
    private ProgressBar mProgressBarRecordPrepare;
    private Button mImageButtonPressTalk;
    /**
     * mNeedStop is true from a started press until the first stop, so processStopRecord calls
     * stopRecord once per press. mRecordSuccess gates move handling and onStoped.
     */
    private boolean mNeedStop,mRecordSuccess;
    private TextView mTalkingTime,mTalkLimitText;
    private Handler mHandler;
    private boolean isMove;// 手指是不是移动话筒区域
    /**
     * Time of the last release, used to reject a new press within 1000 ms.
     */
    private long lastClickTime;
    
    private Context context;
    
    /**
     * Inflates the prompt into a non-focusable square popup, takes over the button's touches and
     * opens the shared recorder with a volume listener.
     */
    public void onCreate(Context context,Button recordButton,Handler handler){

        View view = LayoutInflater.from(context).inflate(R.layout.recordprompt, null);
        mTalkingRL = (RelativeLayout) view.findViewById(R.id.talking_rl);
        mImageViewRecordPromt = (ImageView)view.findViewById(R.id.imageView);
        mTalkingStatus = (TextView) view.findViewById(R.id.talking_status);
        mTalkingTime = (TextView) view.findViewById(R.id.count_time);
        mTalkLimitText = (TextView) view.findViewById(R.id.talklimited_text);
        mImageViewRecordPromt.setBackgroundResource(R.drawable.animlist_record_voice);
        mTalkLimitText.setText(R.string.talklimited_short);
        mTalkingStatus.setText(R.string.talkingstatus_normal);
        talkLongImage = (RelativeLayout) view.findViewById(R.id.iv_talklong);
        talkCancelRL = (RelativeLayout) view.findViewById(R.id.talk_cancel_rl);
        mProgressBarRecordPrepare = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeTextView = (TextView) view.findViewById(R.id.time_tv);
        
        mImageButtonPressTalk = recordButton;
        mImageButtonPressTalk.setOnTouchListener(this);
        
        
        // Converting 150 dp to pixels keeps the popup the same physical size on any screen
        // density.
        int nSize = SystemUtils.dipToPixel(context, 150);
        mPopupWindowRecordPrompt = new PopupWindow(view,nSize,nSize,false);
        mMediaRecordManager = MediaRecordManager.getInstance(context);
        mMediaRecordManager.open(new AsyncMediaRecorder.OnValueChangedListener() {
			
			@Override
			public void onValueChanged(final double volume) {
				// Each volume value is posted to the handler, so the image change runs on the
				// handler's thread rather than the caller's.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Six steps of about ten units, e.g. a volume of 30 falls in (25, 35] and
						// shows talking_02; anything above 55 shows talking_05.
						if (volume <= 15) {
							mImageViewRecordPromt.setBackgroundResource(R.drawable.talking_00);
						} else if (volume > 15 && volume <= 25) {
							mImageViewRecordPromt.setBackgroundResource(R.drawable.talking_01);
						} else if (volume > 25 && volume <= 35) {
							mImageViewRecordPromt.setBackgroundResource(R.drawable.talking_02);
						} else if (volume > 35 && volume <= 45) {
							mImageViewRecordPromt.setBackgroundResource(R.drawable.talking_03);
						} else if (volume > 45 && volume <= 55) {
							mImageViewRecordPromt.setBackgroundResource(R.drawable.talking_04);
						} else {
							mImageViewRecordPromt.setBackgroundResource(R.drawable.talking_05);
						}
					}
				});
			}
		});

        mHandler = handler;
        mIsAddEventListener = false;
        this.context = context;
    }
    
    /**
     * Closes the recorder, cancels any pending dismiss or tick, and drops the outer listener so no
     * later callback reaches the host.
     */
    public void onDestroy(){
        mMediaRecordManager.close();
        mHandler.removeCallbacks(mRunnableDelayDismissRecordPrompt);
        mHandler.removeCallbacks(mRunnableDelayRecordPrompt);
        mOnRecordListener = null;
    }
    
    /**
     * Treats pausing like a release: stops recording, hides the popup, stops the tick, resets the
     * counters and unregisters from the manager.
     */
    public void onPause(){
    	processStopRecord();
    	mPopupWindowRecordPrompt.dismiss();
    	mHandler.removeCallbacks(mRunnableDelayRecordPrompt);
    	mRecordTime = RECORDLIMITEDTIME;
    	mRecordTimeFromZero = 0;
    	mTalkingTime.setText("0:00");
    	if(mIsAddEventListener){
    		mMediaRecordManager.removeOnRecordListener(this);
    		mIsAddEventListener = false;
    	}
    }
    
    public void onResume(){
    	if(!mIsAddEventListener){
    		mMediaRecordManager.addOnRecordListener(this);
    		mIsAddEventListener = true;
    	}
    }
    
    public void setOnRecordListener(OnRecordListener l){
    	mOnRecordListener = l;
    }
	
	@Override
	public void onStarted(boolean bSuccess) {
		if(bSuccess){
	    	isMove = false;
			// Starts the one-second tick only once the recorder reports a start; it reposts itself
			// and stops only through removeCallbacks on ACTION_UP, onPause or onDestroy.
			mHandler.postDelayed(mRunnableDelayRecordPrompt, 1000);
			setRecordPromptDisplayChild(1);
	        if(!mPopupWindowRecordPrompt.isShowing()){
	        	showPopupWindow();
	        }
	        if(mOnRecordListener != null)
	        	mOnRecordListener.onRecordStarted();
		}else{
			mRecordSuccess = false;
			if(mOnRecordListener != null)
				mOnRecordListener.onRecordFailed(false);
		}
	}

	@Override
	public void onStoped(boolean bBeyondMinTime) {
		mNeedStop = false;
		if(mRecordSuccess)
		{
			if (bBeyondMinTime) {
				mPopupWindowRecordPrompt.dismiss();
				if (mCancel) {
					mCancel = false;
				} else {
					if(mOnRecordListener != null)
						mOnRecordListener.onRecordEnded(mMediaRecordManager.getRecordFilePath());
				}
			} else {
	        	showPopupWindow();
	            mTalkingRL.setVisibility(View.GONE);
	            mTalkLimitText.setText(R.string.talklimited_short);
	            talkLongImage.setVisibility(View.VISIBLE);
	            mHandler.postDelayed(mRunnableDelayDismissRecordPrompt, 500);
	        }
		}
	}

	@Override
	public void onExceedMaxTime() {
        mHandler.postDelayed(mRunnableDelayDismissRecordPrompt, 500);
        mNeedStop = false;
	}
	
	@Override
	public void onInterrupted() {
		processStopRecord();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        int nAction = event.getAction();
        if(nAction == MotionEvent.ACTION_MOVE){
        	if(mRecordSuccess){
	            // Reused buffers avoid an allocation per move event. Adding the button's screen
	            // origin turns the touch point into screen coordinates.
	            int[] location = mLocation;
	            v.getLocationOnScreen(location);
	            float fx = location[0] + event.getX();
	            float fy = location[1] + event.getY();

	            mImageViewRecordPromt.getLocationOnScreen(location);
	            Rect rect = mRect;
	            mImageViewRecordPromt.getGlobalVisibleRect(rect);
	            // Moving the visible rectangle to the image's screen position puts both in screen
	            // coordinates; a finger inside the image means cancel.
	            rect.offsetTo(location[0], location[1]);
	            if (rect.contains((int) fx, (int) fy)) {
	                isMove = true;
	                mTimeTextView.setVisibility(View.GONE);
	                mTalkingRL.setVisibility(View.GONE);
	                talkCancelRL.setVisibility(View.VISIBLE);
	                mCancel = true;
	                mImageButtonPressTalk.setText(R.string.prompt_record_cancel);
	            } else {
	            	isMove = false;
	                // With under 11 seconds left, the countdown digits replace the image, matching
	                // what the tick shows.
	                if (mRecordTime < 11) {
	                    mTimeTextView.setVisibility(View.VISIBLE);
	                	mTimeTextView.setText(String.valueOf(mRecordTime));
	                    mTalkingRL.setVisibility(View.VISIBLE);
	                    mImageViewRecordPromt.setVisibility(View.GONE);
	                    mTalkingTime.setVisibility(View.GONE);
	                    talkCancelRL.setVisibility(View.GONE);
	                } else {
	                    mTalkingRL.setVisibility(View.VISIBLE);
	                    talkCancelRL.setVisibility(View.GONE);
	                }
	                mImageButtonPressTalk.setText(R.string.prompt_record_send);
	                mCancel = false;
	            }
	            // Moves are consumed only while recording; otherwise they fall through to return
	            // false.
	            return true;
        	}
        }else if(nAction == MotionEvent.ACTION_DOWN){
        	// Recording is refused with a toast while a call is in progress.
        	if(GCApplication.isLocalerTalkingPeriod()){
        		ToastManager.getInstance(context.getApplicationContext()).show("通话中，请结束通话后重试");
        	}else{
	            // Any voice message playing is stopped first so playback does not overlap the
	            // recording.
	            if(VoiceMessageNormalPlayProcessor.mIsPlaying){
		        	VoicePlayProcessor.getInstance().stop();
	            	VoiceMessageNormalPlayProcessor.mIsPlaying = false;
	            }
				// Debounce: a release at time t followed by a press at t + 800 ms is rejected with
				// a toast; at t + 1200 ms it proceeds.
				if (System.currentTimeMillis() - lastClickTime > 1000) {
					AsyncMediaRecorder.mDoing = false;
					talkLongImage.setVisibility(View.GONE);
					talkCancelRL.setVisibility(View.GONE);
					mTalkingRL.setVisibility(View.VISIBLE);
					mImageViewRecordPromt.setVisibility(View.VISIBLE);
				    mImageViewRecordPromt.setBackgroundResource(R.drawable.animlist_record_voice);
				    prmtAnimationBG = (AnimationDrawable) mImageViewRecordPromt.getBackground();

				    // The prompt animation plays once per press; mRunnableValue can restart it
				    // from the start.
				    prmtAnimationBG.setOneShot(true);
				    prmtAnimationBG.start();
					mTalkingTime.setVisibility(View.VISIBLE);
					mTalkingStatus.setText(R.string.talkingstatus_normal);
		        	mImageButtonPressTalk.setSelected(true);
		        	mImageButtonPressTalk.setText(R.string.prompt_record_send);
		        	
		        	// A new recording starts only if the popup is not already up. The progress bar
		        	// shows until onStarted switches to the talking layout. If storage is
		        	// unavailable nothing starts and the flags stay unchanged.
		        	if(!mPopupWindowRecordPrompt.isShowing()){
		        		
		        		if(GCApplication.isIMConnectionSuccess()){
		        			if(XApplication.checkExternalStorageAvailable()){
		        				setRecordPromptDisplayChild(0);
				        		showPopupWindow();
		        				mMediaRecordManager.startRecord();
					        	mNeedStop = true;
					        	mRecordSuccess = true;
		        			}
		        		}else{
		        			// With no connection no recording starts and the host is told with
		        			// onRecordFailed(true).
		        			mRecordSuccess = false;
		        			if(mOnRecordListener != null)
		        				mOnRecordListener.onRecordFailed(true);
		        		}
			        	return true;
			        }
				} else {
					// 快速进行录音操作
					ToastManager.getInstance(context).show("请勿频繁操作");
				}
        	}
        }else if(nAction == MotionEvent.ACTION_UP || nAction == MotionEvent.ACTION_CANCEL){
        	// Stops recording, hides the popup, restores the button and counters, cancels the tick
        	// and any pending dismiss, and stamps the release time for the debounce.
        	processStopRecord();
        	
        	mPopupWindowRecordPrompt.dismiss();
        	
            mRecordTime = RECORDLIMITEDTIME;
            mRecordTimeFromZero = 0;
            mTalkingTime.setText("0:00");
            mImageButtonPressTalk.setSelected(false);
            mTimeTextView.setVisibility(View.GONE);
            mImageButtonPressTalk.setText(R.string.prompt_record_presstalk);
            
            mHandler.removeCallbacks(mRunnableDelayRecordPrompt);
        	mHandler.removeCallbacks(mRunnableDelayDismissRecordPrompt);
        	lastClickTime = System.currentTimeMillis();
        }
        return false;
	}
    
    /**
     * 0 shows the preparing progress bar; any other value shows the talking layout.
     */
    private void setRecordPromptDisplayChild(int nWhich){
    	if(nWhich == 0){
            mProgressBarRecordPrepare.setVisibility(View.VISIBLE);
            mTalkingRL.setVisibility(View.GONE);
    	}else{
            mProgressBarRecordPrepare.setVisibility(View.GONE);
            mTalkingRL.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Without a successful start there is nothing to stop, so only the popup is hidden.
     */
    private void processStopRecord(){
		if(mNeedStop){
			setRecordPromptDisplayChild(1);
			if(mRecordSuccess){
				mMediaRecordManager.stopRecord();
			}else{
				mPopupWindowRecordPrompt.dismiss();
			}
			mNeedStop = false;
		}
    }
    
    private void showPopupWindow(){
    	mPopupWindowRecordPrompt.showAtLocation(mImageButtonPressTalk, Gravity.CENTER, 0, 0);
    }

    /**
     * Restarts the one-shot prompt animation from its first frame, stopping it first if it is
     * still running.
     */
    private Runnable mRunnableValue = new Runnable() {
		@Override
        public void run() {
        	
            if (prmtAnimationBG.isRunning()) {
                prmtAnimationBG.stop();
                prmtAnimationBG.setOneShot(true);
                prmtAnimationBG.start();
            } else {
                prmtAnimationBG.setOneShot(true);
                prmtAnimationBG.start();
            }
        }
    };

    /**
     * Delayed dismiss used after the too-short and too-long prompts.
     */
    private Runnable mRunnableDelayDismissRecordPrompt = new Runnable() {

        @Override
        public void run() {
            mPopupWindowRecordPrompt.dismiss();
        }
    };

    /**
     * One-second tick: counts mRecordTime down and mRecordTimeFromZero up, and updates the labels.
     */
    private Runnable mRunnableDelayRecordPrompt = new Runnable() {
        @Override
        public void run() {
            mRecordTime--;
            mRecordTimeFromZero++;
            
            // Pads to two digits, e.g. 5 elapsed seconds show as 0:05 and 12 as 0:12.
            if (mRecordTimeFromZero > 9) {
                mTalkingTime.setText("0:" + mRecordTimeFromZero);
            } else {
                mTalkingTime.setText("0:0" + mRecordTimeFromZero);
            }
            
            mImageViewRecordPromt.setVisibility(View.VISIBLE);
            mTalkingTime.setVisibility(View.VISIBLE);
            
            // E.g. after 50 ticks mRecordTime is 10, so the countdown shows 10. This is skipped
            // while the finger is over the cancel area, so the cancel view stays.
            if (!isMove&&mRecordTime < 11) {
                mTalkingStatus.setText(R.string.talkingstatus_time);
	            mImageViewRecordPromt.setVisibility(View.GONE);
	            mTalkingTime.setVisibility(View.GONE);
                mTimeTextView.setVisibility(View.VISIBLE);
                mTimeTextView.setText(String.valueOf(mRecordTime));
            } else {
                mTimeTextView.setVisibility(View.GONE);
            }
            // At zero the popup shows the too-long message and the animation stops; the recording
            // itself is ended by the manager through onExceedMaxTime.
            if (mRecordTime == 0) {
                mTimeTextView.setVisibility(View.GONE);
                mTalkingRL.setVisibility(View.GONE);
                mTalkLimitText.setText(R.string.talklimited_long);
                talkLongImage.setVisibility(View.VISIBLE);
                mCancel = false;
                if(prmtAnimationBG.isRunning()){
                	prmtAnimationBG.stop();
                }
            }
            mHandler.postDelayed(mRunnableDelayRecordPrompt, 1000);
        }
    };
    
    /**
     * Scratch buffers shared by every move event in onTouch.
     */
    private final int[] mLocation = new int[2];
    private final Rect mRect = new Rect();

	/**
	 * Outer callbacks: onRecordEnded receives the file only for recordings neither cancelled nor
	 * too short; bNeedRemove is true when the connection is down and false when the recorder
	 * failed to start.
	 */
	public static interface OnRecordListener{
		public void onRecordStarted();
		
		/**
		 * 发送录音录音
		 * @param recordPath
		 */
		public void onRecordEnded(String recordPath);
		
		public void onRecordFailed(boolean bNeedRemove);
	}
}
