/*
 * Runs a three-stage network check on screen (file, video and work stages), each shown as a row
 * with a status text, a spinner and a result icon. Pressing the start button pushes NET_FILE_TEST,
 * and its result, pass or fail, always leads on to NET_VIDEO_TEST_TURN. That event's first return
 * value either settles the video row directly or starts a WebRTC peer connection, which must
 * connect or yield a relay candidate within five seconds. The video outcome then pushes
 * IM_GetMoments, and its result ends the run. Failures collect as bits in errType, which endTest
 * turns into the final hint text.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class NetTestActivity extends GCBaseActivity implements EventManager.OnEventListener,View.OnClickListener{
	
	private final static boolean TEST_VEDIO = true ;
	
	/**
	 * True from the moment the file stage hands over to the video stage until the first video
	 * outcome is handled or closeInternal runs. It is volatile because the timeout thread and peer
	 * connection callbacks read it through doVedioResult.
	 */
	private volatile boolean isVedioTest = false ;
	/**
	 * True between startTest and endTest. It gates event handling in onEventRunEnd and makes
	 * repeated start clicks during a run do nothing.
	 */
	private volatile boolean isTest = false ;
	
	private TextView fileState ;
	private TextView vedioState ;
	private TextView workState ;
	private TextView testHint ;
	private TextView testErrEnd ;
	private TextView tvHead ;
	private View rlHead ;
	private View linearVedio ;
	private Button startBtn ;
	private ProgressBar fileStateLoad , vedioStateLoad , workStateLoad ;
	private ImageView fileImage, vedioImage , workImage ;
	
	/**
	 * Five-second timeout for the WebRTC video attempt. It is cancelled by any video outcome and
	 * by a new test start.
	 */
	private Timer timer ;
	// bit flags: 1 = file, 2 = video, 4 = work
	private int errType ;
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and clears the activities
	 * above it, instead of stacking a second test screen.
	 */
	public static void launch(Activity activity){
		Intent it = new Intent(activity, NetTestActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_test);
		// Listeners are registered and views are looked up here, before the start button can be
		// pressed.
		init();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Disposes any live peer connection and clears isVedioTest, so late WebRTC callbacks or
		// the timeout find nothing to forward.
		closeInternal();
		AndroidEventManager.getInstance().removeEventListener(EventCode.NET_FILE_TEST, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.NET_VIDEO_TEST_TURN, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.IM_GetMoments, this);
		System.gc();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.net_test_run ;
		baseAttribute.mAddBackButton = true ;
	}
	
	/**
	 * Shows one stage row's state from the type code: 1 means passed (pass icon), 2 means failed
	 * (fail icon), 3 means running (spinner visible, icon hidden) and 4 means waiting (both
	 * hidden). Other codes leave the row unchanged.
	 */
	private void setText(TextView tv , ProgressBar p , ImageView iv , int  type){
		if(1 == type ){
			tv.setText(getString(R.string.net_test_pass));
			tv.setTextColor(getResources().getColor(R.color.net_test_pass));
			iv.setImageResource(R.drawable.net_check_success);
			iv.setVisibility(View.VISIBLE);
			p.setVisibility(View.GONE);
		}else if(2 == type ){
			tv.setText(getString(R.string.net_test_fail));
			tv.setTextColor(getResources().getColor(R.color.net_test_err));
			iv.setImageResource(R.drawable.net_check_fail);
			iv.setVisibility(View.VISIBLE);
			p.setVisibility(View.GONE);
		}else if(3 == type){
			tv.setText(getString(R.string.net_test_do));
			tv.setTextColor(getResources().getColor(R.color.net_test_work_wait));
			iv.setVisibility(View.GONE);
			p.setVisibility(View.VISIBLE);
		}else if(4 == type){
			tv.setText(getString(R.string.net_test_wait));
			tv.setTextColor(getResources().getColor(R.color.net_test_work_wait));
			iv.setVisibility(View.GONE);
			p.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Results that arrive when no run is active are ignored, including those after endTest.
		if(isTest){
			if(EventCode.NET_FILE_TEST == event.getEventCode()){
				if(event.isSuccess()){
					setText(fileState , fileStateLoad , fileImage , 1 );
				}else{
					setText(fileState , fileStateLoad , fileImage , 2 );
					setErrType(1);
				}
				// The video stage starts whether the file stage passed or failed; only the error
				// bit differs.
				setText(vedioState , vedioStateLoad , vedioImage , 3);
				isVedioTest = true ;
				AndroidEventManager.getInstance().pushEvent(EventCode.NET_VIDEO_TEST_TURN);
			}else if(EventCode.NET_VIDEO_TEST_TURN == event.getEventCode()){
				// The first return value selects the video path in dealVideoTest: 0 means passed,
				// a negative value means failed, and 1 means a WebRTC check should be run.
				int x = Integer.valueOf(event.getReturnParamAtIndex(0).toString());
				dealVideoTest(x);
			}else if(EventCode.IM_GetMoments == event.getEventCode()){
				if(event.isSuccess()){
					setText(workState , workStateLoad , workImage , 1 );
				}else{
					setText(workState , workStateLoad , workImage , 2 );
					setErrType(4);
				}
				// The work stage is the last one, so its result always closes the run.
				endTest();
			}
		}
	}
	
	/**
	 * Sets the hint line: 1 shows the finished text, 2 shows the error text filled with errWhat
	 * and reveals testErrEnd, and 3 clears the hint and hides testErrEnd for a new run.
	 */
	private void setHintString(int type , String errWhat){
		if(1 == type){
			testHint.setText(getString(R.string.net_test_finish));
			testHint.setTextColor(getResources().getColor(R.color.net_test_pass));
		}else if(2 == type){
			testHint.setText(getString(R.string.net_test_err_hint, errWhat ));
			testHint.setTextColor(getResources().getColor(R.color.net_test_err));				
			testErrEnd.setVisibility(View.VISIBLE);
		}else if(3 == type ){
			testHint.setText("");
			testErrEnd.setVisibility(View.INVISIBLE);
		
		}
	}
	
	private void dealVideoTest(final int x ){
		// Posted to the UI thread because it is also reached from the timer thread and from peer
		// connection callbacks via doVedioResult.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(x == 0 ){
					//关闭视频连接
					NetTestActivity.this.closeInternal();
					//设置视频通过
					setText(vedioState , vedioStateLoad , vedioImage , 1);
					
					//消息推送开始
					setText(workState , workStateLoad , workImage , 3);
					// Both the pass and the fail branch move on to the work stage, so a video
					// failure never stops the run.
					mEventManager.pushEvent(EventCode.IM_GetMoments, new ArrayList<String>());
				}else if(x < 0 ){
					//关闭视频连接
					NetTestActivity.this.closeInternal();
					//设置视频失败
					setText(vedioState , vedioStateLoad , vedioImage , 2);
					setText(workState , workStateLoad , workImage , 3);
					setErrType(2);
					mEventManager.pushEvent(EventCode.IM_GetMoments, new ArrayList<String>());
				}else if(1 == x){
					try {
						LinkedList<PeerConnection.IceServer> iceServers = setupIceServers() ;
						setupTrackAndStream(iceServers);
					} catch (Exception e) {
						// Any setup exception counts as a video failure. This works because
						// isVedioTest is still true at this point.
						doVedioResult(-1);
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void init(){
		isVedioTest = false;
		isTest = false ;
		AndroidEventManager.getInstance().addEventListener(EventCode.NET_FILE_TEST, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.NET_VIDEO_TEST_TURN, this, false);
		addAndManageEventListener(EventCode.IM_GetMoments);
		findView();
	}
	
	/**
	 * Resets all three rows, the error bits and the hint, then starts the header animation. The
	 * rl_head background must be an AnimationDrawable or the cast fails.
	 */
	private void startTest(){
		if(!isTest){
			isTest = true;
			// A timer left over from an earlier run could otherwise fire doVedioResult(-1) during
			// the new one.
			if(timer!=null){
				timer.cancel();
				timer = null ;
			}
			errType = 0 ;
			setText(fileState , fileStateLoad , fileImage , 3);
			setText(vedioState , vedioStateLoad , vedioImage , 4);
			setText(workState , workStateLoad , workImage , 4);
			tvHead.setText(getString(R.string.net_test_doing2));
			startBtn.setText(getString(R.string.net_test_doing));
			startBtn.setBackgroundResource(R.drawable.net_checking);
			setHintString(3, null);
			AnimationDrawable anim = (AnimationDrawable) rlHead.getBackground();
			anim.start();
			AndroidEventManager.getInstance().pushEvent(EventCode.NET_FILE_TEST);
		}
	}
	
	private void endTest(){
		isTest = false;
		// Example: errType 5 (file and work failed) yields the net_test_file text, "、", the
		// net_test_work text and a trailing "、". The trailing separator is cut off below before it
		// goes into the hint.
		String errInfo = getErrType();
		if(TextUtils.isEmpty(errInfo)){
			setHintString(1 , "");
		}else {
			if(errInfo.endsWith("、")){
				errInfo = errInfo.substring(0, errInfo.length() - 1);
			}
			setHintString(2 , errInfo);
		}
		AnimationDrawable anim = (AnimationDrawable) rlHead.getBackground();
		// Selects a fixed frame before stopping, so the header does not freeze on whichever frame
		// was showing.
		anim.selectDrawable(3);
		anim.stop();
		startBtn.setText(getString(R.string.net_btn_restart));
		startBtn.setBackgroundResource(R.drawable.net_start);
		tvHead.setText(getString(R.string.net_test_end));
	}
	
	private void findView(){
		linearVedio = findViewById(R.id.linear_vedio);
		fileState = (TextView) findViewById(R.id.file_state);
		vedioState = (TextView) findViewById(R.id.vedio_state);
		workState = (TextView) findViewById(R.id.work_state);
		testHint = (TextView) findViewById(R.id.test_hint);
		testErrEnd = (TextView) findViewById(R.id.test_err_end);
		rlHead = findViewById(R.id.rl_head);
		tvHead = (TextView) findViewById(R.id.tv_head);
		fileImage = (ImageView) findViewById(R.id.file_state_img);
		vedioImage = (ImageView) findViewById(R.id.vedio_state_img);
		workImage = (ImageView) findViewById(R.id.work_state_img);
		startBtn = (Button) findViewById(R.id.startBtn);
		fileStateLoad = (ProgressBar) findViewById(R.id.file_state_load);
		vedioStateLoad = (ProgressBar) findViewById(R.id.vedio_state_load);
		workStateLoad = (ProgressBar) findViewById(R.id.work_state_load);
	}
	
	/**
	 * Builds one STUN and one TURN entry from stored settings, falling back to built-in defaults.
	 * With host h and port p they read "stun:h:p" and "turn:h:p?transport=tcp", and only the TURN
	 * entry carries the user and password.
	 */
	private LinkedList<PeerConnection.IceServer> setupIceServers(){
		LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
		String stunip = (String) SharedPreferenceManager.getSPValue("webrtc_stunip", "" , "172.20.95.91");
		String stunport = (String) SharedPreferenceManager.getSPValue("webrtc_stunport", "" , "9915");
		
		String turnip = (String) SharedPreferenceManager.getSPValue("webrtc_turnip", "" , "172.20.95.91");;
		String turnport = (String) SharedPreferenceManager.getSPValue("webrtc_turnport", "" , "9915");;
		String turnuser = (String) SharedPreferenceManager.getSPValue("webrtc_turnuser", "" , "gocom");;
		String turnpswd = (String) SharedPreferenceManager.getSPValue("webrtc_turnpswd", "" , "TURN_PASSWORD");;
		
		String stunipString = "stun:" + stunip +":"+ stunport ;
		String turnipString = "turn:"+ turnip + ":" + turnport +"?transport=tcp";
		
		PeerConnection.IceServer iceServerStrun = new PeerConnection.IceServer(stunipString);
		PeerConnection.IceServer iceServerTurn = new PeerConnection.IceServer(turnipString, turnuser , turnpswd);
		
		iceServers.add(iceServerStrun);
		iceServers.add(iceServerTurn);
		
		return iceServers ;
	}
	
	/**
	 * WebRTC objects for the video check. They are created in setupTrackAndStream and released,
	 * then set to null, in closeInternalImpl.
	 */
	private MediaConstraints pcConstraints ;
	private PeerConnection peerConnection = null ;
	private PeerConnectionFactory peerConnectionFactory = null ;
	private SDPObserver mSDPObserver ;
	
	private void setupTrackAndStream(LinkedList<PeerConnection.IceServer> iceServers){
		// Releases any connection from an earlier attempt before the global WebRTC state is
		// initialized again.
		closeInternalImpl();
		boolean pcFactory = PeerConnectionFactory.initializeAndroidGlobals(getApplicationContext(), true, false, false);
		if(!pcFactory){
			doVedioResult(-1);
			return ;
		}
		peerConnectionFactory = new PeerConnectionFactory();
		pcConstraints = new MediaConstraints();
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("VoiceActivityDetection", "true"));
		PeerConnection.RTCConfiguration rtcConfig =
		    new PeerConnection.RTCConfiguration(iceServers);
		// TCP candidates are enabled to match the TURN URL's tcp transport. Continual gathering
		// keeps producing candidates, so a relay candidate can still arrive later.
		rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
		rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
		rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
		rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
		rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
	    peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, pcConstraints, new PeerConnectionOberver());
	    // A null connection counts as a failure right away, without waiting for the timeout.
	    if(peerConnection == null ){
	    	doVedioResult(-1);
	    	return ;
	    }
	    MediaConstraints sdpMediaConstraints = new MediaConstraints();
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
		mSDPObserver = new SDPObserver() ;
		// The offer is only used to drive ICE. SDPObserver applies it as the local description,
		// which starts candidate gathering, and no remote side is ever involved.
		peerConnection.createOffer(mSDPObserver , sdpMediaConstraints);
		
	    if(timer!=null){
			timer.cancel();
			timer = null ;
	    }
	    // the video test fails if no result arrives within 5 seconds
	    timer = new Timer();
	    // The task runs on the Timer's own thread. If neither a connected state nor a relay
	    // candidate has arrived in 5000 ms, the video stage fails.
	    timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				doVedioResult(-1);
			}
		}, 5000);
	}
	
	@Override
	public void onClick(View v) {
		if(R.id.startBtn == v.getId()){
			startTest();
		}
	}
	
	/**
	 * Every video outcome ends here. It cancels the pending timeout and forwards the outcome only
	 * while isVedioTest is set. The first handled outcome clears that flag, so outcomes reported
	 * after it are dropped.
	 */
	private synchronized void doVedioResult(int type){
		// Cancels the timeout first, so a success does not have the timer report a failure
		// afterwards.
		if(timer!=null){
			timer.cancel();
			timer = null ;
		}
		if(isVedioTest){
			isVedioTest = false ;
			dealVideoTest(type);
		}
	}
	
	/**
	 * Disposes the connection before the factory that created it. The fields are then set to null,
	 * so calling this again skips those branches.
	 */
	private void closeInternalImpl() {
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        if (peerConnection != null) {
          peerConnection.dispose();
          peerConnection = null;
        }
        if (peerConnectionFactory != null) {
          peerConnectionFactory.stopAecDump();
          peerConnectionFactory.dispose();
          peerConnectionFactory = null;
        }
        pcConstraints = null;
    }
	
	private void closeInternal(){
		// Clearing the flag first makes doVedioResult drop any outcome that arrives while or after
		// the connection is torn down.
		isVedioTest = false ;
		closeInternalImpl();
	}
	
	private class PeerConnectionOberver implements PeerConnection.Observer{

		@Override
		public void onSignalingChange(
				PeerConnection.SignalingState signalingState) {
			
		}

		@Override
		public void onIceConnectionChange(
				PeerConnection.IceConnectionState newState) {
			String satate = newState.name();
			Log.d("statue", satate);
			// Only CONNECTED and FAILED decide the outcome. Other states are just logged, and the
			// timeout or a relay candidate settles them.
			if(newState == PeerConnection.IceConnectionState.CONNECTED ){
				doVedioResult(0);
			}else if(newState == PeerConnection.IceConnectionState.FAILED){
				doVedioResult(-1);
			}
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
			
		}

		@Override
		public void onIceGatheringChange(
				PeerConnection.IceGatheringState iceGatheringState) {
			
		}

		@Override
		public void onIceCandidate(IceCandidate iceCandidate) {
			String info = iceCandidate.toString();
			// a relay candidate means the TURN server was reached
			if(!TextUtils.isEmpty(info) && info.contains("typ relay")){
				doVedioResult(0);
			}
		}

		@Override
		public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
			
		}

		@Override
		public void onAddStream(MediaStream mediaStream) {
			
		}

		@Override
		public void onRemoveStream(MediaStream mediaStream) {
			
		}

		@Override
		public void onDataChannel(DataChannel dataChannel) {
			
		}

		@Override
		public void onRenegotiationNeeded() {
			
		}
		
	}

	private class SDPObserver implements SdpObserver{

		@Override
		public void onCreateSuccess(SessionDescription sessionDescription) {
			if(sessionDescription!=null){
				// The same observer is reused for setting the description. A failed set reaches
				// onSetFailure, which does nothing, so only the timeout would end the video stage
				// in that case.
				peerConnection.setLocalDescription(mSDPObserver, sessionDescription);
			}
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onCreateFailure(String error) {
			doVedioResult(-1);
		}

		@Override
		public void onSetFailure(String error) {
			
		}
		
	}
	
	// tools
	
	public synchronized String getErrType(){
		// Appends the label of each failed stage in the fixed order file, video, work, each
		// followed by "、". With no bits set it returns an empty string, which endTest treats as
		// all passed.
		StringBuilder sb = new StringBuilder();
		if((errType&1)!=0 ){
			sb.append(getString(R.string.net_test_file));
			sb.append("、");
		}
		if((errType&2)!=0 ){
			sb.append(getString(R.string.net_test_vedio));
			sb.append("、");
		}
		if((errType&4)!=0 ){
			sb.append(getString(R.string.net_test_work));
			sb.append("、");
		}
		return sb.toString();
	}
	
	public synchronized void setErrType( int errType){
		// Bits are ORed in, so reporting the same failure twice leaves the mask unchanged, and the
		// mask is cleared only by startTest.
		this.errType |= errType ;
	}
}
