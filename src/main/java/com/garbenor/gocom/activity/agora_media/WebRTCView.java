/*
 * Runs a one-to-one WebRTC audio or video call inside a view: it inflates an audio or video
 * layout, builds a PeerConnection with one STUN and one TURN server read from shared preferences,
 * and exchanges signaling (request, request-resp, sdp, candidate, close) as WEBRTC_VA events
 * through the app's event manager. Callers must call receiveParams before initializeView. The
 * calling side sends a request and creates the offer once a result of "ok" comes back, while the
 * called side answers after pickup. PeerConnection work is serialized on one executor thread, UI
 * changes go through mHandlerLocal, and the host handler gets numeric codes. Remote close,
 * rejection, ICE failure, network loss, an incoming phone call or an unanswered timeout all end
 * the call through overTalk, which disconnects and releases everything.
 */
package com.garbenor.gocom.activity.agora_media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCView extends LinearLayout implements EventManager.OnEventListener,View.OnClickListener, SensorEventListener{

    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_ISAC = "ISAC";

    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    /**
     * Obtained in finishTheVoice; onSensorChanged uses it to switch between speakerphone and
     * earpiece modes while the call is connected.
     */
    private AudioManager audioManager;

    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints pcConstraints;
    private MediaConstraints audioConstraints;
    private PeerConnection peerConnection;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private MediaStream mediaStream;
    /**
     * Candidates supplied from outside the view; createAnswerFirst hands each one to
     * addRemoteIceCandidate when the list is not null.
     */
    public List<IceCandidate> iceCandidates;
    private MediaConstraints sdpMediaConstraints;
    /**
     * Remote session description text and type, filled by receiveParams from the incoming request
     * or by WEBRTC_VA_RECEIVE events; createAnswerFirst and onRemoteDescription apply them.
     */
    private String remoteSdp;
    private String remoteSdpType;
    private String sdp;
    private String sdptype;

    private  TextView cancleAudio,refuseAudio,pickupAudio;
    private TextView timeAudio,systemStatusAudio,userStatusAudio;
    private TextView userNameAudio;
    private ImageView avatarAudio,zoomAudio;
    /**
     * True while the bottom controls and divider of the video layout are hidden; each tap on the
     * remote video area flips it.
     */
    private boolean hideSquare;
    private LinearLayout videoLine;
    private RelativeLayout videoDown;
    private RelativeLayout videoUpRing;
    private ImageView avatarVideoRing,camearChangeVideo;
    private TextView usernameVideoRing;
    private  TextView cancleVideo,refuseVideo,pickupVideo,timeVideo,systemStatusVideo;
    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    private FrameLayout localRenderLayout;
    private PercentFrameLayout remoteRenderLayout;
    private EglBase rootEglBase;

    /**
     * Call-duration timer and its task, created by setupTime once ICE reaches CONNECTED. Both are
     * static, so they are shared by every instance; disconnect cancels and nulls them.
     */
    public static TimerTask task;
    public static Timer timer;
    private long standardTime;
    /**
     * Seconds since the call connected, incremented on the timer thread and shown as HH:MM:SS. For
     * example 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5, so "01:02:05".
     */
    private int time = 0;

    /**
     * Ringing timeout of 60 one-second ticks, started by initializeView on both sides.
     */
    private TimerTask taskSixtyEnd;
    public static  Timer timerSixtyEnd;
    private int timeSixtyEnd = 0;

    /**
     * Post-pickup timeout of 10 one-second ticks, started when the local user accepts the call.
     */
    private TimerTask taskTenEnd;
    public static Timer timerTenEnd;
    private int timeTenEnd = 0;

    private TimerTask timerTaskBG;
    private boolean activityRunning;
    public static final String LOCALUSERID = "localUserId";
    public static final String LOCALUSERNAME = "localUserName";
    public static final String VATYPE = "vatype";
    private String vatype;
    private String localUserId;
    private String localUserName;
    private String otheruserid;
    public static final String OTHERUSERID = "otheruserid";
    public static final String TYPE = "type";
    private String type;
    public static final String SDP = "sdp";
    public static final String SDPTYPE = "sdptype";
    public static final String TAGSIGN = "uuid";

    /**
     * Static flag read by event handling: while true, incoming "request" receive events are
     * dropped, requests from third users produce a prompt message, and vCard results update the
     * name and avatar. onFinish clears it.
     */
    public static boolean mUniqueTalking = false;
    /**
     * True when receiveParams got type "request", meaning this side is being rung rather than
     * calling; it picks which buttons and texts setupViews shows and whether initializeView sends
     * a request.
     */
    private boolean telephoneRingStatus = false;
    /**
     * Message code for mHandlerLocal that ends the call through overTalk(false) without sending a
     * response; arg1 chooses the toast shown first.
     */
    public static final int WEBRTCVIEW_ONE_SELFFINISH = 1;
    /**
     * Single thread that runs PeerConnection calls and signaling sends in submission order.
     * disconnect queues closeInternal and then shuts it down, after which it accepts no more
     * tasks.
     */
    private final ScheduledExecutorService executor;
    private AndroidEventManager mEventManager = AndroidEventManager.getInstance();
    /**
     * One observer shared by createOffer, createAnswer and both set-description calls, so
     * onSetSuccess runs after the local and after the remote description is applied.
     */
    private final SDPObserver sdpObserver = new SDPObserver();
    private String deviceName;
    /**
     * Track IDs passed to the factory when the local video and audio tracks are created.
     */
    public static String VIDEO_TRACK_ID = "11578";
    public static String AUDIO_TRACK_ID = "11581";
    public static String LOCAL_MEDIA_STREAM_ID = "11579";
    private VideoCapturer videoCapturer;
    private Context mContext;
    private boolean isVideo = false;
    /**
     * True on the calling side after the request is sent; createAnswer sets it false. It decides
     * whether onRemoteDescription creates an answer, what onSetSuccess sends, and which timeout
     * and rejection toasts appear.
     */
    private boolean isInitiator;
    /**
     * The first local description created; once set, later onCreateSuccess callbacks return early,
     * so each view applies only one offer or answer.
     */
    private SessionDescription localSdp;
    /**
     * When true, ISAC is moved to the front of the audio payload list in both local and remote
     * descriptions.
     */
    private boolean preferIsac;
    /**
     * Buffer for remote candidates, created by createMediaConstraintsInternal. While it is
     * non-null, addRemoteIceCandidate stores candidates here; drainCandidates applies them and
     * sets it to null, after which candidates go straight to the connection.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    private boolean isTalkingStatus;
    /**
     * Static session tag: the caller creates a UUID in protocolSignalingRequest, and responses,
     * SDP, candidates and close events carry it; onFinish clears it to null.
     */
    public static String tagVA = null;
    private View videoView;
    private View audioView;
    /**
     * Host handler from the constructor. The view sends it what 8 (arg1 1 on the calling side, 0
     * on the called side), what 7 when a call is accepted, and what 2 when the call ends.
     */
    private Handler mHandler;
    /**
     * Built by setupIceServers with one STUN entry followed by one TURN entry, and passed to the
     * RTC configuration.
     */
    private LinkedList<PeerConnection.IceServer> iceServers;
    private SensorManager mSensorManager;
    private Sensor sensor;

    /**
     * Only this constructor stores mContext and mHandler and registers for the five event codes,
     * which initializeView and the signaling flow depend on; onFinish removes the same five
     * registrations.
     */
    public WebRTCView(Context context, Handler handler) {
        super(context);
        this.executor = Executors.newSingleThreadScheduledExecutor();
        mContext = context;
        mEventManager.addEventListener(EventCode.WEBRTC_VA,this,false);
        mEventManager.addEventListener(EventCode.WEBRTC_VA_RECEIVE,this,false);
        mEventManager.addEventListener(EventCode.WEBRTC_VA_REJECTOTHERS,this,false);
        mEventManager.addEventListener(EventCode.IM_LoadVCard,this,false);
        mEventManager.addEventListener(EventCode.FORCE_CLOSE,this,false);
        mHandler = handler;
    }

    /**
     * Layout-inflation constructor; it creates only the executor.
     */
    public WebRTCView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    public WebRTCView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.executor = Executors.newSingleThreadScheduledExecutor();

    }

    /**
     * Must be called before initializeView, since setupViews, the signaling calls and the codec
     * preference read these values. vatype is compared case-insensitively, so "Video" selects
     * video and null or any other value selects audio.
     */
    public void receiveParams(String localUserId,String localUserName, String otheruserid, String vatype, String type,String sdp, String sdptype, String uuid){
        this.localUserId = localUserId;
        this.localUserName = localUserName;
        this.otheruserid = otheruserid;
        this.vatype = vatype;
        this.type = type;
        this.remoteSdp = sdp;
        this.remoteSdpType = sdptype;
        if (!TextUtils.isEmpty(type) && type.equals("request")){
            telephoneRingStatus = true;
        }

        if(vatype!=null && vatype.toLowerCase().equals("video")){
            isVideo = true;
        }else{
            isVideo = false;
        }
    }

    /**
     * The order matters: finishTheVoice creates mSensorManager, which disconnect later unregisters
     * from; setupViews initializes localVideoView before createVideoTrack renders into it;
     * setupIceServers fills iceServers before the connection is built.
     */
    public void initializeView(){
        finishTheVoice();
        registerTelephoneListener();
        startNetworkMonitor();
        setupTimeFor60Secs();
        setupViews();
        setupIceServers();
        setupTrackAndStream(iceServers);

        // On the calling side the request is sent (which also creates tagVA) before the initiator
        // flag is set, and the host is told what 8 with arg1 1; the called side sends what 8 with
        // arg1 left at 0.
        if (!telephoneRingStatus){
            protocolSignalingRequest("request",vatype,localUserId,localUserName,otheruserid);
            this.isInitiator = true;
            Message obtain = Message.obtain(mHandler);
            obtain.what = 8;
            obtain.arg1 = 1;
            mHandler.sendMessage(obtain);
        }else{
            mHandler.sendEmptyMessage(8);
        }
    }


    private void setupViews(){
        // Start time in whole seconds since the epoch.
        this.standardTime = System.currentTimeMillis()/1000;
        if (isVideo){
            videoView = LayoutInflater.from(mContext).inflate(R.layout.view_webrtc_video, null);
            localVideoView = ButterKnife.findById(videoView,R.id.local_video_view);
            remoteVideoView = ButterKnife.findById(videoView,R.id.remote_video_view);
            localRenderLayout = ButterKnife.findById(videoView,R.id.local_video_layout);
            remoteRenderLayout = ButterKnife.findById(videoView,R.id.remote_video_layout);
            videoDown = ButterKnife.findById(videoView,R.id.video_down);
            videoLine = ButterKnife.findById(videoView,R.id.line_video);
            camearChangeVideo = ButterKnife.findById(videoView,R.id.camera_change_video);
            timeVideo = ButterKnife.findById(videoView,R.id.time_video);
            systemStatusVideo = ButterKnife.findById(videoView,R.id.systemstatus_video);
            cancleVideo = ButterKnife.findById(videoView,R.id.cancle_video);
            refuseVideo = ButterKnife.findById(videoView,R.id.refuse_video);
            pickupVideo = ButterKnife.findById(videoView,R.id.pickup_video);
            videoUpRing = ButterKnife.findById(videoView,R.id.video_up_ring);
            avatarVideoRing = ButterKnife.findById(videoView,R.id.avatar_video_ring);
            usernameVideoRing = ButterKnife.findById(videoView,R.id.username_video_ring);
            TextView userstatusVideoRing = ButterKnife.findById(videoView,R.id.userstatus_video_ring);
            AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
            // The display name is loaded from the local user cache; a later IM_LoadVCard event can
            // replace it and the avatar.
            String otherUserName = GCUserBaseInfoProvider.getInstance().loadUserName(otheruserid);
            avatarHttpPresenter.displayAvatarWithRefresh(mContext,otheruserid,otherUserName,null,avatarVideoRing,true,true);
            usernameVideoRing.setText(otherUserName);

            // Called side: shows the invitation text and hides the renderers, cancel button and
            // camera switch until the call connects. Calling side: shows the waiting text and
            // hides refuse and pickup instead.
            if (telephoneRingStatus){
                userstatusVideoRing.setText(R.string.webrtc_invite);
                localRenderLayout.setVisibility(INVISIBLE);
                remoteRenderLayout.setVisibility(INVISIBLE);
                cancleVideo.setVisibility(INVISIBLE);
                camearChangeVideo.setVisibility(INVISIBLE);
            }else{
                userstatusVideoRing.setText(R.string.webrtc_waiting);
                videoUpRing.setVisibility(VISIBLE);
                refuseVideo.setVisibility(INVISIBLE);
                pickupVideo.setVisibility(INVISIBLE);
                localRenderLayout.setVisibility(INVISIBLE);
                remoteRenderLayout.setVisibility(INVISIBLE);
                camearChangeVideo.setVisibility(INVISIBLE);
            }

            // One EGL context shared by both renderers; it must exist before init and is released
            // in disconnect after the renderers.
            this.rootEglBase = EglBase.create();
            localVideoView.init(rootEglBase.getEglBaseContext(), null);
            remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
            // Places the local preview surface above the remote surface so the small local view
            // stays visible.
            localVideoView.setZOrderOnTop(true);
            localVideoView.setZOrderMediaOverlay(true);

            cancleVideo.setOnClickListener(this);
            refuseVideo.setOnClickListener(this);
            pickupVideo.setOnClickListener(this);
            camearChangeVideo.setOnClickListener(this);
            remoteRenderLayout.setOnClickListener(this);
            addView(videoView);
        }else{
            audioView = LayoutInflater.from(mContext).inflate(R.layout.view_webrtc_audio, null);
            zoomAudio = ButterKnife.findById(audioView,R.id.zoom_audio);
            avatarAudio = ButterKnife.findById(audioView,R.id.avatar_audio);
            userNameAudio = ButterKnife.findById(audioView,R.id.username_audio);
            userStatusAudio = ButterKnife.findById(audioView,R.id.userstatus_audio);
            timeAudio = ButterKnife.findById(audioView,R.id.time_audio);
            systemStatusAudio = ButterKnife.findById(audioView,R.id.systemstatus_audio);
            cancleAudio = ButterKnife.findById(audioView,R.id.cancle_audio);
            refuseAudio = ButterKnife.findById(audioView,R.id.refuse_audio);
            pickupAudio = ButterKnife.findById(audioView,R.id.pickup_audio);
            AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
            String otherUserName = GCUserBaseInfoProvider.getInstance().loadUserName(otheruserid);
            avatarHttpPresenter.displayAvatarWithRefresh(mContext,otheruserid,otherUserName,null,avatarAudio,true,true);
            userNameAudio.setText(otherUserName);

            // Audio layout follows the same rule: the called side loses the cancel button, the
            // calling side loses refuse and pickup.
            if (telephoneRingStatus){
                userStatusAudio.setText(R.string.webrtc_invitevoice);
                cancleAudio.setVisibility(GONE);
            }else{
                userStatusAudio.setText(R.string.webrtc_waiting);
                refuseAudio.setVisibility(GONE);
                pickupAudio.setVisibility(GONE);
            }
            cancleAudio.setOnClickListener(this);
            refuseAudio.setOnClickListener(this);
            pickupAudio.setOnClickListener(this);
            zoomAudio.setOnClickListener(this);
            addView(audioView);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view ID; the audio and video layouts have parallel cancel, refuse and
        // pickup buttons with the same behavior.
        switch(v.getId()){
            case R.id.cancle_audio:
                // Duration text for the chat prompt, e.g. time 75 gives "00:01:15". The prompt is
                // only posted when the call had connected.
                String systemfinishAudio = "音频通话时间" +String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60) ;
                if (isTalkingStatus){
                    showSystemFinish(systemfinishAudio);
                }
                // Close code sent to the peer: "2" after the call connected, "0" while still
                // calling. The receiving side ignores a close whose code is "1" or "3".
                if (isTalkingStatus){
                    overTalkForClose("2");//已接听
                }else{
                    overTalkForClose("0");//未接听(呼叫中)
                }
                break;
            case R.id.refuse_audio:
                // Sends a "no" response to the caller, then ends locally.
                overTalk(true);
                break;
            case R.id.pickup_audio:
                // Sends an "ok" response carrying tagVA, tells the host what 7, and starts the
                // 10-second timeout, which ends the call if ICE has not connected by then.
                protocolSignalingRequestResp("request-resp", vatype, localUserId, otheruserid,"ok",tagVA);
                mHandler.sendEmptyMessage(7);
                setupTimeFor10Secs();
                break;
            case R.id.remote_video_layout:
                // Tapping the remote video toggles the bottom controls and divider.
                if (hideSquare == true){
                    videoDown.setVisibility(VISIBLE);
                    videoLine.setVisibility(VISIBLE);
                    hideSquare = false;
                }else{
                    videoDown.setVisibility(INVISIBLE);
                    videoLine.setVisibility(INVISIBLE);
                    hideSquare = true;
                }
                break;
            case R.id.cancle_video:
                String systemfinish = "视频通话时间" + String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60) ;
                if (isTalkingStatus){
                    showSystemFinish(systemfinish);
                }
                if (isTalkingStatus){
                    overTalkForClose("2");//已接听
                }else{
                    overTalkForClose("0");//未接听(呼叫中)
                }
                break;
            case R.id.refuse_video:
                overTalk(true);
                break;
            case R.id.pickup_video:
                protocolSignalingRequestResp("request-resp", vatype, localUserId, otheruserid,"ok",tagVA);
                mHandler.sendEmptyMessage(7);
                setupTimeFor10Secs();
                break;
            case R.id.camera_change_video:
                switchCamera();
                break;
            default:
                break;
        }
    }



    /**
     * Builds a prompt message attributed to the other user with the given text and routes it
     * through onReceiveMessage so it appears in the conversation.
     */
    private void showSystemFinish(String systemfinish) {
        GCMessage gm = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PROMPT);
        gm.setFromType(XMessage.FROMTYPE_SINGLE);
        gm.setUserId(otheruserid);
        gm.setUserName(GCUserBaseInfoProvider.getInstance().loadUserName(otheruserid));
        gm.setSendTime(System.currentTimeMillis());
        gm.setContent("" + systemfinish);
        onReceiveMessage(gm);
    }

    /**
     * Builds a prompt saying the given user sent an audio or video request, used when a third user
     * calls during a connected call.
     */
    private void showSystemOtherCalled(String otheruserid,String otheruserName) {
        GCMessage gm = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PROMPT);
        String s = otheruserName + "给你发送了音视频请求";
        gm.setFromType(XMessage.FROMTYPE_SINGLE);
        gm.setUserId(otheruserid);
        gm.setUserName(otheruserName);
        gm.setSendTime(System.currentTimeMillis());
        gm.setContent("" + s);
        onReceiveMessage(gm);
    }

    /**
     * With sendNeed true a "no" response is sent first. Then the host gets what 2, resources are
     * released by disconnect, and onFinish removes listeners and resets the static flags.
     */
    private void overTalk(boolean sendNeed) {
        if (sendNeed == true){
            protocolSignalingRequestResp("request-resp", vatype, localUserId, otheruserid,"no",tagVA);
        }
        Message message = new Message();
        message.what = 2;
        mHandler.sendMessage(message);
        disconnect();
        onFinish();
    }

    /**
     * Shows the duration toast only for a connected call. The close event is queued on the
     * executor before disconnect queues closeInternal, so it is pushed before the connection is
     * disposed.
     */
    private void overTalkForClose(String code) {
        if (isTalkingStatus){
            if (isVideo){
                Toast.makeText(mContext,"视频通话时间“" + String.format("%02d:%02d:%02d",time / 3600, time / 60 % 60, time % 60) + "”" ,Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(mContext,"音频通话时间“" + String.format("%02d:%02d:%02d",time / 3600, time / 60 % 60, time % 60) + "”" ,Toast.LENGTH_LONG).show();
            }
        }
        sendSDPForClose("close",tagVA,code);
        Message message = new Message();
        message.what = 2;
        mHandler.sendMessage(message);
        disconnect();
        onFinish();
    }

    /**
     * Reads host, port, user and password with built-in defaults. A host h and port p become
     * "stun:h:p" and "turn:h:p?transport=tcp"; only the TURN entry carries credentials.
     */
    private void setupIceServers(){
        String stunip = (String)SharedPreferenceManager.getSPValue("webrtc_stunip","","172.20.95.91");
        String stunport = (String)SharedPreferenceManager.getSPValue("webrtc_stunport","","9915");
        String turnip = (String)SharedPreferenceManager.getSPValue("webrtc_turnip","","172.20.95.91");
        String turnport = (String)SharedPreferenceManager.getSPValue("webrtc_turnport","","9915");
        String turnuser = (String)SharedPreferenceManager.getSPValue("webrtc_turnuser","","gocom");
        String turnpswd = (String)SharedPreferenceManager.getSPValue("webrtc_turnpswd","","YOUR_TURN_PASSWORD");
        iceServers = new LinkedList<>();
        String stunipString = "stun:" + stunip + ":" + stunport;
        String turnipString = "turn:" + turnip + ":" + turnport + "?transport=tcp";
        PeerConnection.IceServer iceServerStrun = new PeerConnection.IceServer(stunipString);
        PeerConnection.IceServer iceServerTurn = new PeerConnection.IceServer(turnipString,turnuser,turnpswd);
        iceServers.add(iceServerStrun);
        iceServers.add(iceServerTurn);
    }

    /**
     * Removes the five event registrations made in the constructor, resets the talking flag and
     * the static tag and flag, then releases the GCApplication holders.
     */
    protected void onFinish() {
        mEventManager.removeEventListener(EventCode.WEBRTC_VA,this);
        mEventManager.removeEventListener(EventCode.WEBRTC_VA_RECEIVE,this);
        mEventManager.removeEventListener(EventCode.WEBRTC_VA_REJECTOTHERS,this);
        mEventManager.removeEventListener(EventCode.IM_LoadVCard,this);
        mEventManager.removeEventListener(EventCode.FORCE_CLOSE,this);
        isTalkingStatus = false;
        tagVA = null;
        mUniqueTalking = false;
        powerAndWakeRelease();
    }

    /**
     * Calls reenableKeyguard on GCApplication.kl and release on GCApplication.wl when they are
     * set, then nulls both, so a second call does nothing.
     */
    public void powerAndWakeRelease() {
        if (GCApplication.kl!=null){
            GCApplication.kl.reenableKeyguard();
            GCApplication.kl = null;
        }
        if (GCApplication.wl!=null){
            GCApplication.wl.release();
            GCApplication.wl =null;
        }
    }

    /**
     * A failed global initialization only shows a toast; setup continues. The capturer is created
     * for camera index 1, even for audio calls, and is only started when a video track is made.
     */
    private void setupTrackAndStream(LinkedList<PeerConnection.IceServer> iceServers) {
        final boolean pcFactory = PeerConnectionFactory.initializeAndroidGlobals(mContext,true, true, false);
        if (!pcFactory){
            Toast.makeText(mContext,"连接异常，请重试！", Toast.LENGTH_SHORT).show();
        }
        this.peerConnectionFactory = new PeerConnectionFactory();
        deviceName = getDeviceName(1);
        videoCapturer = VideoCapturerAndroid.create(deviceName, new PhoneCameraEventsHandler());
        createMediaConstraintsInternal();
        // Configuration: TCP candidates enabled, all media bundled on one transport, RTCP
        // multiplexing required, candidates gathered continually, and ECDSA certificates.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        this.peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, this.pcConstraints, new PeerConnectionOberver());
        // The local stream gets a video track only for video calls and always gets an audio track,
        // then is added to the connection.
        this.mediaStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
        if (isVideo) {
            this.mediaStream.addTrack(createVideoTrack(videoCapturer));
        }
        this.mediaStream.addTrack(createAudioTrack());
        this.peerConnection.addStream(mediaStream);
    }

    private AudioTrack createAudioTrack()  {
        // The audio source uses audioConstraints, which require levelControl.
        this.audioSource = this.peerConnectionFactory.createAudioSource(this.audioConstraints);
        this.localAudioTrack = this.peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, this.audioSource);
        this.localAudioTrack.setEnabled(true);
        return this.localAudioTrack;
    }


    /**
     * Starts capture at 480 by 640 at 30 frames per second and renders the local track into
     * localVideoView, which setupViews must already have initialized.
     */
    private VideoTrack createVideoTrack(VideoCapturer capturer) {
        videoSource = peerConnectionFactory.createVideoSource(capturer);
        capturer.startCapture(480, 640, 30);
        localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        VideoRenderer.Callbacks localRender = (VideoRenderer.Callbacks) localVideoView;
        localVideoTrack.addRenderer(new VideoRenderer(localRender));
        return localVideoTrack;
    }

    @Override
    public void onEventRunEnd(Event event) {
        // Dispatches on the event code; the receive branch reads many positional parameters from
        // the event.
        int code = event.getEventCode();
        // Updates the shown name and avatar from the loaded vCard only while mUniqueTalking is
        // true and the flag parameter at index 4 is not "managerset".
        if (code == EventCode.IM_LoadVCard){
            if (event.isSuccess()&&event!=null&&mUniqueTalking){
                GoComVCard vcard = (GoComVCard)event.getReturnParamAtIndex(0);
                String flag = (String) event.getParamAtIndex(4);
                if (!"managerset".equals(flag)){
                    String mUsername = vcard.mUsername;
                    if (isVideo){
                        if (usernameVideoRing!=null){
                            usernameVideoRing.setText(mUsername);
                            if (otheruserid!=null&&avatarVideoRing!=null){
                                AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
                                avatarHttpPresenter.displayAvatarWithRefresh(mContext,otheruserid,mUsername,null,avatarVideoRing,true,true);
                            }
                        }
                    }else{
                        if (userNameAudio!=null){
                            userNameAudio.setText(mUsername);
                            if (otheruserid!=null&&avatarAudio!=null){
                                AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
                                avatarHttpPresenter.displayAvatarWithRefresh(mContext,otheruserid,mUsername,null,avatarAudio,true,true);
                            }
                        }
                    }
                }
            }
        }else if (code == EventCode.FORCE_CLOSE){
            // Handled once across listeners: the event is marked run. A login conflict or
            // other_equipment type ends the call one second later; any other type only marks the
            // event.
            if (!event.isHaveBeenRun()){
                String type = (String) event.getParamAtIndex(0);
                String username = (String) event.getParamAtIndex(1);
                String messageBody = (String) event.getParamAtIndex(2);
                String messageId = (String) event.getParamAtIndex(3);
                if (type.equals("login_conflict")){
                    mHandlerLocal.sendEmptyMessageDelayed(WEBRTCVIEW_ONE_SELFFINISH,1000);
                }else if (type.equals("other_equipment")){
                    mHandlerLocal.sendEmptyMessageDelayed(WEBRTCVIEW_ONE_SELFFINISH,1000);
                }
                event.setHaveBeenRun(true);
            }
        }else if (code == EventCode.WEBRTC_VA_REJECTOTHERS){
            // While a call is active, a request from someone other than either call party produces
            // a prompt message instead of ringing.
            String type = (String)event.getParamAtIndex(0);
            String from = (String)event.getParamAtIndex(2);
            String fromusername = (String)event.getParamAtIndex(3);
            if (mUniqueTalking){
                if (type.equals("request")&&!from.equals(localUserId)&&!from.equals(otheruserid)){//已在通话中，其他人发来请求时提示
                    showSystemOtherCalled(from,fromusername);
                }
            }
        }else if (code == EventCode.WEBRTC_VA_RECEIVE){
            // Positions used: 0 type, 1 speed, 2 sender, 5 sdp, 6 sdptype, 7 sdpindex, 8 sdpid, 9
            // candidate, 11 result, 13 close code.
            String type = (String)event.getParamAtIndex(0);
            String speed = (String)event.getParamAtIndex(1);
            String from = (String)event.getParamAtIndex(2);
            String code1 = (String)event.getParamAtIndex(13);
            String result = (String)event.getParamAtIndex(11);
            // A new request arriving during an active call is ignored here.
            if (mUniqueTalking){
                if (type.equals("request")){
                    return;
                }
            }
            // When the sender is the local user and any result is present, the call ends without
            // sending a response.
            if (from!=null&&from.equals(localUserId)){
                if (result!=null){
                    overTalk(false);
                }
            }else{
                // Close codes "1" and "3" are ignored. Otherwise a connected call shows and posts
                // its duration, a called side that never connected shows the finished-before
                // toast, and the call ends one second later.
                if (type.equals("close")){//对方挂断
                    if (code1 != null && (code1.equals("1") || code1.equals("3"))){
                        return;
                    }else{
                        if (isTalkingStatus){
                            if (isVideo){
                                String systemfinisha = "视频通话时间"+String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60) ;
                                Toast.makeText(mContext,systemfinisha,Toast.LENGTH_LONG).show();
                                showSystemFinish(systemfinisha);
                            }else{
                                String systemfinishb = "音频通话时间"+String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60) ;
                                Toast.makeText(mContext,systemfinishb,Toast.LENGTH_LONG).show();
                                showSystemFinish(systemfinishb);
                            }
                        }else if (!isTalkingStatus&&!isInitiator){
                            Toast.makeText(mContext,R.string.webrtc_finish_before,Toast.LENGTH_LONG).show();
                        }
                        mHandlerLocal.sendEmptyMessageDelayed(WEBRTCVIEW_ONE_SELFFINISH,1000);
                    }
                }else if (result!=null&&result.toLowerCase().equals("no")){//对方拒绝
                    if (isTalkingStatus){
                        if (isVideo){
                            Toast.makeText(mContext,"视频通话时间“" + String.format("%02d:%02d:%02d",time / 3600, time / 60 % 60, time % 60) + "”" ,Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(mContext,"音频通话时间“" + String.format("%02d:%02d:%02d",time / 3600, time / 60 % 60, time % 60) + "”" ,Toast.LENGTH_LONG).show();
                        }
                    }else if (!isTalkingStatus&&!isInitiator){
                        Toast.makeText(mContext,R.string.webrtc_finish_before,Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(mContext,R.string.webrtc_reject,Toast.LENGTH_LONG).show();
                    }
                    mHandlerLocal.sendEmptyMessageDelayed(WEBRTCVIEW_ONE_SELFFINISH,1000);
                }else{
                    // One event can match several blocks below: a remote description with a
                    // request type, a candidate, an "ok" result and an sdp type are each checked
                    // in turn.
                    String sdp = (String)event.getParamAtIndex(5);
                    String sdptype = (String)event.getParamAtIndex(6);
                    // A non-empty sdptype with type request or request-resp applies the remote
                    // description; onRemoteDescription also creates an answer on the called side.
                    if (!TextUtils.isEmpty(sdptype)){
                        remoteSdpType = sdptype;
                        remoteSdp = sdp;
                        if (type.toLowerCase().equals("request")){
                            onRemoteDescription(remoteSdpType,remoteSdp);
                        }else if(type.toLowerCase().equals("request-resp")){
                            onRemoteDescription(remoteSdpType,remoteSdp);
                        }
                    }
                    if (type.toLowerCase().equals("candidate")){
                        String sdpindex = (String)event.getParamAtIndex(7);
                        String sdpid = (String)event.getParamAtIndex(8);
                        String candidate = (String)event.getParamAtIndex(9);
                        // Candidates missing the index or mid are dropped. parseInt throws on a
                        // non-numeric index, e.g. "0" becomes 0.
                        if (sdpindex == null || sdpid == null){
                            return;
                        }
                        int sdpindexp = Integer.parseInt(sdpindex);
                        IceCandidate mIceCandidate = new IceCandidate(sdpid,sdpindexp,candidate);
                        addRemoteIceCandidate(mIceCandidate);
                    }
                    // The called side accepted: the caller tells the host what 7 and creates its
                    // offer, whose onSetSuccess then sends it.
                    if (result!= null && result.toLowerCase().equals("ok")){
                        mHandler.sendEmptyMessage(7);
                        createOffer();
                    }
                    // An "sdp" event carrying both text and type sets the remote description,
                    // answering on the called side.
                    if (type.equals("sdp")&&!TextUtils.isEmpty(sdp)&&!TextUtils.isEmpty(sdptype)){
                        remoteSdpType = sdptype;
                        remoteSdp = sdp;
                        onRemoteDescription(remoteSdpType,remoteSdp);
                    }
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the view. Timer threads, the executor and
     * the network receiver post here so UI and teardown work run on that thread.
     */
    private Handler mHandlerLocal = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case WEBRTCVIEW_ONE_SELFFINISH:
                    // arg1 1 is the 60-second timeout and shows its toast only to the caller; 2
                    // and 3 are ICE disconnect and failure; 4 and 0 show nothing. Every case then
                    // ends the call.
                    if (msg.arg1 == 1){
                        if (isInitiator){
                            Toast.makeText(mContext, R.string.webrtc_sixtyend, Toast.LENGTH_LONG).show();
                        }
                    }else if(msg.arg1 == 2){
                        Toast.makeText(mContext, R.string.webrtc_network_error, Toast.LENGTH_LONG).show();
                    }else if (msg.arg1 == 3){
                        Toast.makeText(mContext, R.string.webrtc_network_error, Toast.LENGTH_LONG).show();
                    }
                    overTalk(false);
                    break;
                case 2://连接建立后更新视频界面
                    // If any control is null, a fresh copy of the layout is inflated to obtain the
                    // views; the copy is not added to this view.
                    if (localRenderLayout == null || remoteRenderLayout == null || cancleVideo == null || refuseVideo == null ||
                            pickupVideo == null || videoUpRing == null || camearChangeVideo == null || systemStatusVideo ==null){
                        videoView = LayoutInflater.from(mContext).inflate(R.layout.view_webrtc_video, null);
                        localRenderLayout = ButterKnife.findById(videoView,R.id.local_video_layout);
                        remoteRenderLayout = ButterKnife.findById(videoView,R.id.remote_video_layout);
                        cancleVideo = ButterKnife.findById(videoView,R.id.cancle_video);
                        refuseVideo = ButterKnife.findById(videoView,R.id.refuse_video);
                        pickupVideo = ButterKnife.findById(videoView,R.id.pickup_video);
                        videoUpRing = ButterKnife.findById(videoView,R.id.video_up_ring);
                        camearChangeVideo = ButterKnife.findById(videoView,R.id.camera_change_video);
                        systemStatusVideo = ButterKnife.findById(videoView,R.id.systemstatus_video);
                    }
                    // Connected video: show both renderers, the cancel and camera-switch buttons;
                    // hide the ringing panel and the answer buttons.
                    localRenderLayout.setVisibility(VISIBLE);
                    remoteRenderLayout.setVisibility(VISIBLE);
                    cancleVideo.setVisibility(VISIBLE);
                    refuseVideo.setVisibility(INVISIBLE);
                    pickupVideo.setVisibility(INVISIBLE);
                    videoUpRing.setVisibility(INVISIBLE);
                    camearChangeVideo.setVisibility(VISIBLE);
                    systemStatusVideo.setText(R.string.webrtc_videostatus);
                    cancleVideo.setText("结束通话");
                    break;
                case 3://连接建立后更新音频界面
                    if (cancleAudio == null || refuseAudio == null || pickupAudio == null || userStatusAudio == null || systemStatusAudio == null){
                        audioView = LayoutInflater.from(mContext).inflate(R.layout.view_webrtc_audio, null);
                        systemStatusAudio = ButterKnife.findById(audioView,R.id.systemstatus_audio);
                        userStatusAudio = ButterKnife.findById(audioView,R.id.userstatus_audio);
                        cancleAudio = ButterKnife.findById(audioView,R.id.cancle_audio);
                        refuseAudio = ButterKnife.findById(audioView,R.id.refuse_audio);
                        pickupAudio = ButterKnife.findById(audioView,R.id.pickup_audio);
                    }
                    // Connected audio: only the cancel button stays, relabelled, and the status
                    // line shows the audio-connected text.
                    cancleAudio.setVisibility(VISIBLE);
                    refuseAudio.setVisibility(INVISIBLE);
                    pickupAudio.setVisibility(INVISIBLE);
                    userStatusAudio.setVisibility(INVISIBLE);
                    systemStatusAudio.setText(R.string.webrtc_audiostatus);
                    cancleAudio.setText("结束通话");
                    break;
                case 4:
                    // Applies the stored remote description, creates the answer and feeds any
                    // preset candidates.
                    createAnswerFirst();
                    break;
                case 5:
                    // Timer tick: rewrites the elapsed-time label with the current value of time.
                    if (isVideo){//视频
                        if (timeVideo == null){
                            videoView = LayoutInflater.from(mContext).inflate(R.layout.view_webrtc_video, null);
                            timeVideo = ButterKnife.findById(videoView,R.id.time_video);
                            timeVideo.setVisibility(VISIBLE);
                        }
                        timeVideo.setText(String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60));
                    }else{//音频
                        if (timeAudio == null){
                            audioView = LayoutInflater.from(mContext).inflate(R.layout.view_webrtc_audio, null);
                            timeAudio = ButterKnife.findById(audioView,R.id.time_audio);
                            timeAudio.setVisibility(VISIBLE);
                        }
                        timeAudio.setText(String.format("%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60));
                    }
                    break;
                case 6:
                    // Status string in msg.obj: "not_play" shows the network-exception text, any
                    // other value restores the connected status.
                    String status = (String)msg.obj;
                    if (isVideo){
                        if (status.equals("not_play")){
                            systemStatusVideo.setText(R.string.webrtc_net_exception);
                        }else{
                            systemStatusVideo.setText(R.string.webrtc_videostatus);
                        }
                    }else{
                        if (status.equals("not_play")){
                            systemStatusAudio.setText(R.string.webrtc_net_exception);
                        }else{
                            systemStatusAudio.setText(R.string.webrtc_audiostatus);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Builds the Camera1-style device name, e.g. index 1 with a front camera at 270 degrees gives
     * "Camera 1, Facing front, Orientation 270"; returns null when the camera info cannot be read.
     * Facing value 1 is the front camera constant.
     */
    static String getDeviceName(int index) {
        Camera.CameraInfo info = getCameraInfo(index);
        return info == null
                ? null
                : "Camera "
                + index
                + ", Facing "
                + (info.facing == 1 ? "front" : "back")
                + ", Orientation "
                + info.orientation;
    }

    /**
     * Any exception from Camera.getCameraInfo is logged and turned into a null result.
     */
    private static Camera.CameraInfo getCameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (Exception e) {
            Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + index, e);
            info = null;
        }

        return info;
    }

    /**
     * Also resets the remote candidate buffer, so candidates arriving after setup are queued until
     * drained. DTLS-SRTP key agreement is optional, levelControl is mandatory for audio, and
     * offers and answers always ask to receive video, even for audio calls.
     */
    private void createMediaConstraintsInternal() {
        this.queuedRemoteCandidates = new LinkedList<>();
        this.pcConstraints = new MediaConstraints();
        this.pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        this.audioConstraints = new MediaConstraints();
        this.audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "true"));
        this.sdpMediaConstraints = new MediaConstraints();
        this.sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    /**
     * Runs on the host handler's thread; setRemoteDescription and createAnswer both queue on the
     * executor, so the remote description is applied before the answer is created.
     */
    public void onRemoteDescription(final String type, final String description) {
        Runnable runnable = new Runnable() {
            public void run() {
                if (peerConnection != null) {
                    setRemoteDescription(type,description);
                    if (!isInitiator) {
                        createAnswer();
                    }
                }
            }
        };
        this.mHandler.post(runnable);
    }

    /**
     * Restores line breaks with getbackNewLineSign, the counterpart of insertNewLineSign in
     * sendSDP, reorders codecs, and maps the type string via fromCanonicalForm. Results arrive at
     * sdpObserver.onSetSuccess.
     */
    public void setRemoteDescription(final String type, final String description) {
        executor.execute(new Runnable() {
            public void run() {
                if (peerConnection != null) {
                    SessionDescription.Type typeSDP = SessionDescription.Type.fromCanonicalForm(type);
                    String sdpDescription = description;
                    sdpDescription = StringUitls.getbackNewLineSign(sdpDescription);
                    if (preferIsac) {
                        sdpDescription = preferCodec(sdpDescription, "ISAC", true);
                    }
                    if (isVideo) {
                        sdpDescription = preferCodec(sdpDescription, "VP8", false);
                    }
                    SessionDescription sdpRemote = new SessionDescription(typeSDP, sdpDescription);
                    peerConnection.setRemoteDescription(sdpObserver, sdpRemote);
                }
            }
        });
    }

    /**
     * Moves the payload type of the named codec to the front of the first matching m-line.
     * Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100" with "a=rtpmap:100 VP8/90000" becomes
     * "m=video 9 UDP/TLS/RTP/SAVPF 100 96 98". If the m-line or codec is not found, the input is
     * returned unchanged.
     */
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // Matches rtpmap lines for exactly this codec name followed by one or more "/number"
        // parts; group 1 is the payload type.
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }

        // Stops scanning as soon as both an m-line and the codec's payload type have been found.
        for(int i = 0; i < lines.length && (mLineIndex == -1 || codecRtpMap == null); ++i) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }

        if (mLineIndex != -1 && codecRtpMap != null) {
            String[] origMLineParts = lines[mLineIndex].split(" ");
            // An m-line needs more than three parts (media, port, protocol, payloads) to be
            // rewritten; shorter lines are kept as they are.
            if (origMLineParts.length > 3) {
                StringBuilder newMLine = new StringBuilder();
                int origPartIndex = 0;
                int origPartIndex1 = origPartIndex + 1;
                newMLine.append(origMLineParts[origPartIndex]).append(" ");
                int origPartIndex2 = origPartIndex1 + 1;
                newMLine.append(origMLineParts[origPartIndex1]).append(" ");
                newMLine.append(origMLineParts[origPartIndex2]).append(" ");
                newMLine.append(codecRtpMap);

                for(int origPartIndex3 = origPartIndex2 + 1; origPartIndex3 < origMLineParts.length; ++origPartIndex3) {
                    // Skipping the moved payload type keeps it from appearing twice.
                    if (!origMLineParts[origPartIndex3].equals(codecRtpMap)) {
                        newMLine.append(" ").append(origMLineParts[origPartIndex3]);
                    }
                }

                lines[mLineIndex] = newMLine.toString();
            }

            // Every line, including the last, is rejoined with CRLF.
            StringBuilder newSdpDescription = new StringBuilder();
            for (String line : lines) {
                newSdpDescription.append(line).append("\r\n");
            }

            sdpDescription = newSdpDescription.toString();
        }
        return sdpDescription;
    }

    /**
     * Runs on the executor; while the buffer exists the candidate waits there, otherwise it goes
     * straight to the connection. Nothing happens after the connection is disposed.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            public void run() {
                if (peerConnection != null) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    /**
     * Called from executor tasks once a local description is set. Applies buffered candidates in
     * arrival order and nulls the buffer, so it runs only once.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }

            queuedRemoteCandidates = null;
        }

    }

    /**
     * Drains any buffered candidates first so the removal applies to candidates already added.
     */
    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            public void run() {
                if (peerConnection != null) {
                    drainCandidates();
                    peerConnection.removeIceCandidates(candidates);
                }
            }
        });
    }

    /**
     * Stops monitoring and every timer, resets the elapsed count, then queues closeInternal
     * followed by shutdown so earlier executor tasks still run. Renderers and EGL are released on
     * the calling thread; the phone listener and proximity sensor are unregistered, which needs
     * finishTheVoice to have run.
     */
    private void disconnect() {
        stopNetworkMonitor();
        endSixtyTimer();
        endTenTimer();
        if (task != null){
            task.cancel();
            task = null;
        }
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        time = 0;
        this.activityRunning = false;
        if (!executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    closeInternal();
                    executor.shutdown();
                }
            });
        }
        if (localVideoView != null) {
            localVideoView.release();
            localVideoView = null;
        }
        if (remoteVideoView != null) {
            remoteVideoView.release();
            remoteVideoView = null;
        }

        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        if (phoneCallListener != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            phoneCallListener = null;
        }
        mSensorManager.unregisterListener(this);
    }

    /**
     * Safe to call repeatedly; it is also called from inside the 60-second task itself when the
     * count is reached.
     */
    public void endSixtyTimer(){
        if (taskSixtyEnd != null){
            taskSixtyEnd.cancel();
            taskSixtyEnd = null;
        }
        if (timerSixtyEnd != null){
            timerSixtyEnd.cancel();
            timerSixtyEnd = null;
        }
        timeSixtyEnd = 0;
    }

    /**
     * Same pattern as endSixtyTimer for the 10-second timeout.
     */
    public void endTenTimer(){
        if (taskTenEnd != null){
            taskTenEnd.cancel();
            taskTenEnd = null;
        }
        if (timerTenEnd != null){
            timerTenEnd.cancel();
            timerTenEnd = null;
        }
        timeTenEnd = 0;
    }


    /**
     * Runs on the executor. The connection is disposed before the audio source, capturer, video
     * source and factory, and the factory last; an interrupted stopCapture is rethrown as a
     * RuntimeException.
     */
    private void closeInternal() {
        if (this.peerConnectionFactory != null) {
            this.peerConnectionFactory.stopAecDump();
        }
        if (this.peerConnection != null) {
            this.peerConnection.dispose();
            this.peerConnection = null;
        }

        if (this.audioSource != null) {
            this.audioSource.dispose();
            this.audioSource = null;
        }
        if (this.videoCapturer != null) {
            try {
                this.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.videoCapturer.dispose();
            this.videoCapturer = null;
        }
        if (this.videoSource != null) {
            this.videoSource.dispose();
            this.videoSource = null;
        }
        if (this.peerConnectionFactory != null) {
            this.peerConnectionFactory.dispose();
            this.peerConnectionFactory = null;
        }
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }


    /**
     * Pushes a close event when type, sender and receiver are non-empty; the tag and code may be
     * empty.
     */
    private void protocolClose(String type, String vatype, String from, String to, String tagVA,String code) {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(from) && !TextUtils.isEmpty(to)){
            mEventManager.pushEvent(EventCode.WEBRTC_VA,type,vatype,from,to,tagVA,code);
        }
    }
    /**
     * Only when every field is non-empty, a fresh UUID replaces tagVA and the request is pushed;
     * otherwise nothing is sent and tagVA keeps its old value.
     */
    private void protocolSignalingRequest(String type, String vatype, String from, String fromname, String to) {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(vatype) && !TextUtils.isEmpty(from) && !TextUtils.isEmpty(fromname) && !TextUtils.isEmpty(to)){
            String device = "mobile";
            tagVA = UUID.randomUUID().toString();
            mEventManager.pushEvent(EventCode.WEBRTC_VA,type,vatype,from,to,device,fromname,tagVA);
        }
    }
    /**
     * Requires a non-empty tagVA, so a response with no session tag is not sent.
     */
    private void protocolSignalingRequestResp(String type, String vatype, String from, String to, String result, String tagVA) {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(vatype) && !TextUtils.isEmpty(from) && !TextUtils.isEmpty(result) && !TextUtils.isEmpty(to) && !TextUtils.isEmpty(tagVA)){
            String device = "mobile";
            mEventManager.pushEvent(EventCode.WEBRTC_VA,type,vatype,from,to,device,result,tagVA);
        }
    }

    /**
     * A null description, such as when no local description exists yet, means nothing is sent.
     */
    private void protocolSDP(String type, String vatype, String from, String to, String sdp,String sdptype, String tagVA) {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(vatype) && !TextUtils.isEmpty(from) && !TextUtils.isEmpty(to) && !TextUtils.isEmpty(sdp) && !TextUtils.isEmpty(sdptype) && !TextUtils.isEmpty(tagVA)){
            mEventManager.pushEvent(EventCode.WEBRTC_VA,type,vatype,from,to,sdp,sdptype,tagVA);
        }
    }

    /**
     * The session tag is appended but not checked for emptiness.
     */
    private void protocolCandidate(String type, String vatype, String from, String to, String sdpindex, String sdpid, String candidate) {
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(vatype) && !TextUtils.isEmpty(from) && !TextUtils.isEmpty(to) && !TextUtils.isEmpty(sdpindex) && !TextUtils.isEmpty(sdpid) && !TextUtils.isEmpty(candidate)){
            mEventManager.pushEvent(EventCode.WEBRTC_VA,type,vatype,from,to,sdpindex,sdpid,candidate,tagVA);
        }
    }

    /**
     * Called-side path: the remote description and answer are queued in order on the executor,
     * then preset candidates are queued, buffered until a local description triggers a drain.
     */
    public void createAnswerFirst(){
        if (remoteSdp != null){
            setRemoteDescription(remoteSdpType,remoteSdp);
            createAnswer();
        }
        if (iceCandidates != null){
            for (IceCandidate iceCandidate : iceCandidates) {
                addRemoteIceCandidate(iceCandidate);
            }
        }
    }

    /**
     * Marks this side as the answerer on the executor thread before asking for the answer;
     * sdpObserver receives it.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null){
                    isInitiator = false;
                    peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    /**
     * Offer creation is asynchronous; onCreateSuccess and then onSetSuccess send the result.
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null){
                    peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
                }
            }
        });
    }

    /**
     * Reads the current local description, encodes its line breaks with insertNewLineSign and
     * sends it with its type name; only type "sdp" sends. Buffered candidates are drained after
     * sending.
     */
    public void sendSDP(final String type,final String result, final String tagVA){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null){
                    SessionDescription localDescription;
                    String description = null;
                    String sdpName = null;
                    if (peerConnection.getLocalDescription() != null){
                        localDescription = peerConnection.getLocalDescription();
                        description = localDescription.description;
                        description = StringUitls.insertNewLineSign(description);
                        sdpName = localDescription.type.name();
                    }
                    if (type.equals("sdp")){//发送本地sdp
                        protocolSDP(type,vatype,localUserId,otheruserid,description,sdpName,tagVA);
                        drainCandidates();
                    }
                }
            }
        });

    }

    /**
     * Queued on the executor so the close is pushed after already queued signaling.
     */
    public void sendSDPForClose(final String type, final String tagVANow, final String code){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                protocolClose(type,vatype,localUserId,otheruserid,tagVANow,code);
            }
        });

    }

    /**
     * Sends the close with the local user as both sender and receiver.
     */
    public void sendSDPForCloseMyself(final String type, final String tagVANow, final String code){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                protocolClose(type,vatype,localUserId,localUserId,tagVANow,code);
            }
        });

    }

    /**
     * Switches cameras on the executor thread without a completion handler.
     */
    public void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer instanceof CameraVideoCapturer) {
                    if (videoCapturer != null) {
                        ((CameraVideoCapturer)videoCapturer).switchCamera(null);
                    }
                }
            }
        });
    }

    /**
     * Camera event callbacks, all left empty.
     */
    public class PhoneCameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler {
        @Override
        public void onCameraError(String s) {}
        @Override
        public void onCameraFreezed(String s) {}
        @Override
        public void onCameraOpening(int i) {}
        @Override
        public void onFirstFrameAvailable() {}
        @Override
        public void onCameraClosed() {}
    }

    /**
     * Connection callbacks arrive on WebRTC threads; the handled ones hand their work to the
     * executor.
     */
    public class PeerConnectionOberver implements PeerConnection.Observer {
        public PeerConnectionOberver() {
        }

        @Override
        public void onSignalingChange(final PeerConnection.SignalingState newState) {

        }
        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Connected: switches the layout to call mode (2 for video, 3 for audio),
                    // starts the duration timer once, and sets the talking flag, which stops the
                    // timeouts from ending the call and enables proximity handling.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED){
                        if (isVideo){
                            mHandlerLocal.sendEmptyMessageDelayed(2,0);
                        }else{
                            mHandlerLocal.sendEmptyMessageDelayed(3,0);
                        }
                        setupTime();
                        isTalkingStatus = true;
                    }else if (newState == PeerConnection.IceConnectionState.DISCONNECTED){
                        Message obtain = Message.obtain(mHandlerLocal);
                        obtain.what = WEBRTCVIEW_ONE_SELFFINISH;
                        obtain.arg1 = 2;
                        mHandlerLocal.sendMessage(obtain);
                    }else if (newState == PeerConnection.IceConnectionState.FAILED){
                        Message obtain = Message.obtain(mHandlerLocal);
                        obtain.what = WEBRTCVIEW_ONE_SELFFINISH;
                        obtain.arg1 = 3;
                        mHandlerLocal.sendMessage(obtain);
                    }
                }
            });
        }
        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }
        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Each local candidate is sent as soon as it is gathered; the line index
                    // becomes text, e.g. 0 becomes "0".
                    protocolCandidate("candidate",vatype,localUserId,otheruserid,iceCandidate.sdpMLineIndex + "",iceCandidate.sdpMid,iceCandidate.sdp);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }
        @Override
        public void onAddStream(final MediaStream mediaStream) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Streams arriving after the connection is disposed, or with more than one
                    // audio or video track, are ignored.
                    if (peerConnection == null) {
                        return;
                    }
                    if (mediaStream.audioTracks.size() > 1 || mediaStream.videoTracks.size() > 1) {
                        return;
                    }
                    // A single remote video track is rendered into remoteVideoView.
                    if (mediaStream.videoTracks.size() == 1) {
                        remoteVideoTrack = mediaStream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true);
                        VideoRenderer.Callbacks remoteRender = (VideoRenderer.Callbacks) remoteVideoView;
                        remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
                    }
                }
            });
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

        /**
         * Applies codec preferences to the created offer or answer, remembers it in localSdp, and
         * sets it as the local description on the executor.
         */
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            if (localSdp!=null){
                return;
            }
            String sdpDescription = origSdp.description;
            if (preferIsac) {
                sdpDescription = preferCodec(sdpDescription, "ISAC", true);
            }
            if (isVideo) {
                sdpDescription = preferCodec(sdpDescription, "VP8", false);
            }
            final SessionDescription sdp = new SessionDescription(origSdp.type,sdpDescription);
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null){
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null) {
                        return;
                    }
                    if (isInitiator) {
                        if (peerConnection.getRemoteDescription() == null) {
                            sendSDP("sdp",null,tagVA);
                        } else {
                            drainCandidates();
                        }
                    } else {
                        if (peerConnection.getLocalDescription() != null) {
                            sendSDP("sdp","ok",tagVA);
                            drainCandidates();
                        }
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String s) {

        }
    }

    /**
     * Starts the duration timer only when none exists, so repeated CONNECTED states do not restart
     * it. The first tick is after one second, then every second; each tick increments time and
     * posts code 5.
     */
    private void setupTime(){
        if (task == null && timer == null){
            if(task==null){
                task = new TimerTask() {
                    @Override
                    public void run() {
                        new Runnable(){
                            public void run(){
                                time ++;
                                mHandlerLocal.sendEmptyMessage(5);
                            }
                        }.run();
                    }
                };
            }
            timer = new Timer();
            timer.schedule(task,1000,1000);
        }
    }

    /**
     * After 60 one-second ticks, a call that never connected ends with arg1 1; the timer then
     * cancels itself either way.
     */
    private void setupTimeFor60Secs(){
        taskSixtyEnd = new TimerTask() {
            @Override
            public void run() {
                new Runnable(){
                    public void run(){
                        timeSixtyEnd ++;
                        if (timeSixtyEnd == 60){
                            if (!isTalkingStatus){
                                Message obtain = Message.obtain(mHandlerLocal);
                                obtain.what = WEBRTCVIEW_ONE_SELFFINISH;
                                obtain.arg1 = 1;
                                mHandlerLocal.sendMessage(obtain);
                            }
                            endSixtyTimer();
                        }
                    }
                }.run();
            }
        };
        timerSixtyEnd = new Timer();
        timerSixtyEnd.schedule(taskSixtyEnd,1000,1000);
    }

    /**
     * Same as the 60-second timeout but with 10 ticks and arg1 4, which ends the call without a
     * toast.
     */
    private void setupTimeFor10Secs(){
        taskTenEnd = new TimerTask() {
            @Override
            public void run() {
                new Runnable(){
                    public void run(){
                        timeTenEnd ++;
                        if (timeTenEnd == 10){
                            if (!isTalkingStatus){
                                Message obtain = Message.obtain(mHandlerLocal);
                                obtain.what = WEBRTCVIEW_ONE_SELFFINISH;
                                obtain.arg1 = 4;
                                mHandlerLocal.sendMessage(obtain);
                            }
                            endTenTimer();
                        }
                    }
                }.run();
            }
        };
        timerTenEnd = new Timer();
        timerTenEnd.schedule(taskTenEnd,1000,1000);
    }

    /**
     * Tracks whether the receiver is registered, so start and stop each act only once.
     */
    protected boolean mIsNetworkMonitoring;
    protected void stopNetworkMonitor(){
        if(mIsNetworkMonitoring){
            mContext.unregisterReceiver(mBroadcastReceiverNetworkMonitor);
            mIsNetworkMonitoring = false;
        }
    }
    protected void startNetworkMonitor(){
        if(!mIsNetworkMonitoring){
            mIsNetworkMonitoring = true;

            IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mBroadcastReceiverNetworkMonitor, intentFilter);
        }
    }

    /**
     * On any connectivity change with no network available, shows a toast and ends the call one
     * second later.
     */
    protected BroadcastReceiver mBroadcastReceiverNetworkMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!SystemUtils.isNetworkAvailable(context)){
                Toast.makeText(mContext,R.string.webrtc_network_error,Toast.LENGTH_LONG).show();
                mHandlerLocal.sendEmptyMessageDelayed(WEBRTCVIEW_ONE_SELFFINISH,1000);
            }
        }
    };

    private MyPhoneCallListener phoneCallListener;

    /**
     * The listener object is kept so that disconnect() can remove it.
     */
    private void registerTelephoneListener() {
        // Listens to call-state changes only.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        phoneCallListener = new MyPhoneCallListener();
        tm.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * A ringing phone call ends this call without sending any response to the peer; idle and
     * off-hook states do nothing.
     */
    public class MyPhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //没有电话
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //来电中，电话号码为incomingNumber
                    overTalk(false);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //摘机状态，通话中
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Stops any voice playback, gets the audio manager and registers for the default proximity
     * sensor; disconnect unregisters it.
     */
    private void finishTheVoice() {
        VoicePlayProcessor instance = VoicePlayProcessor.getInstance();
        if (instance != null){
            VoicePlayProcessor.getInstance().stop();
        }
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ;
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The back key is consumed here so it cannot leave the call; the buttons are the way out.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true when the phone is off-hook or ringing, false when idle.
     */
    public static boolean isTelephoneStatus(Context context) {
        boolean isTelephone = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.getCallState();
        if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE){//调用电话接口,判断是否有通话
            if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                isTelephone = true;
            } else if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                isTelephone = true;
            }
        }
        return isTelephone;
    }

    /**
     * 接收到一条消息
     * @param xm
     */
    protected void onReceiveMessage(XMessage xm) {
        // Runs the message through the receive, save and recent-chat events in that order.
        mEventManager.runEvent(EventCode.IM_ReceiveMessage,xm);
        mEventManager.runEvent(EventCode.DB_SaveMessage,xm);
        mEventManager.runEvent(EventCode.HandleRecentChat,xm);
    }

    /**
     * values[0] is the proximity reading and is used only while the call is connected. A reading
     * at the sensor's maximum or above 4 turns the speaker on; a lower reading, e.g. 0 with a
     * maximum of 5, switches to earpiece with the communication mode.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float range = event.values[0];
        if (isTalkingStatus){
            if (range == sensor.getMaximumRange( )) {
                speakerOn();
            }
            else if(range != sensor.getMaximumRange( )&&range > 4){
                speakerOn();
            }else{
                audioManager.setSpeakerphoneOn(false);
                if (adapterMeizuAndXiaomi()){//魅族，小米MODE_IN_CALL
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }else{
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
        }
    }

    /**
     * Speaker on together with normal audio mode.
     */
    private void speakerOn() {
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public boolean adapterMeizuAndXiaomi(){
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        if (brand.equals("meizu") && model.equals("m2")){
        }
        else if(brand.equals("xiaomi") && model.equals("mi-4c")){
        }
        return false;
    }

    /**
     * True only for brand "samsung" with model "sm-g9308", compared in lower case.
     */
    public boolean adapterSumsung7(){
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();
        if (brand.equals("samsung") && model.equals("sm-g9308")){
            return true;
        }
        return false;
    }
}
