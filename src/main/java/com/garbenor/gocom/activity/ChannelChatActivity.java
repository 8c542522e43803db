package com.garbenor.gocom.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.Patulous;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageUploadProcessor;
import com.garbenor.parse.AmrParse;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 频道聊天界面
 *
 */
public class ChannelChatActivity extends BaseChatActivity {

    /**
     * Generated once on the first failed-upload tap and reused, so every resend prompt goes
     * through the same dialog id.
     */
    private int mDialogIdReSend;

    String callbackurl;
    Patulous patulous;
    /**
     * Holds the most recently created instance; it is assigned in onCreate and cleared in
     * onDestroy.
     */
    static BaseChatActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Channels open with the text edit bar hidden and the menu switch button shown; the notify
        // and receipt buttons below are hidden too.
        LinearLayout ly = ((LinearLayout) findViewById(R.id.editview));
        ImageButton im = ((ImageButton) findViewById(R.id.btnmeunSwitch));
        ly.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);

        ImageButton imNotify = (ImageButton) findViewById(R.id.btnNotify);
        TextView tvNotify = (TextView) findViewById(R.id.tv_notify);
        imNotify.setVisibility(View.GONE);
        tvNotify.setVisibility(View.GONE);

        ImageButton receipt = (ImageButton) findViewById(R.id.btnReceipt);
        TextView tvReceipt = (TextView) findViewById(R.id.tv_Receipt);
        receipt.setVisibility(View.GONE);
        tvReceipt.setVisibility(View.GONE);

        // Registered before onInit pushes GETBIZINFO, so the result that sets callbackurl is
        // delivered to this activity.
        addAndManageEventListener(EventCode.GETBIZINFO);
        addAndManageEventListener(EventCode.IM_SendMessageSuccess);
        onInit();
        updataMeun();
        sInstance = this;
    }

    private void updataMeun() {
        AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadMeun, "channel");
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Asks for the channel info keyed by mId; its successful result supplies callbackurl for
        // the send callbacks.
        AndroidEventManager.getInstance().pushEvent(EventCode.GETBIZINFO, mId);
        addAndManageEventListener(EventCode.BIZ_DownloadImage);
        addAndManageEventListener(EventCode.BIZ_DownloadItemImage);
    }

    //발송텍스트메세지
    public void sendChannelBizTextMsg(CharSequence s) {
        // Type 1 is the text message type that onSendMessage reports with type=text.
        GCMessage message = new GCMessage(XMessage.buildMessageId(), 1);
        message.setContent(String.valueOf(s));
        onNewMessageEdited(message, true);
        saveAndSendMessage(message);
    }

    @Override
    protected void sendPhoto(String path, String displayName) {
        // Decodes only the image bounds; outWidth stays negative when the file is not a decodable
        // image, which the check below rejects.
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);
        if (op.outWidth < 0) {
            mToastManager.show(R.string.toast_cannot_send_photo);
        } else {
            GCMessage m = new GCMessage(XMessage.buildMessageId(), 3);
            if (!TextUtils.isEmpty(displayName)) {
                m.setDisplayName(displayName);
            }
            // The message is initialised before its photo path is read, because getPhotoFilePath
            // is taken from this message.
            onNewMessageEdited(m, true);
            String choosePicPath = path;
            int rotate = 0;

            // Any failure reading EXIF leaves rotate at 0; only the 90, 180 and 270 orientations
            // are recognised.
            try {
                ExifInterface exifInterface = new ExifInterface(choosePicPath);
                int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotate = 180;
                } else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotate = 270;
                } else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotate = 90;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String strPhotoPath = m.getPhotoFilePath();
            try {
                if (ConfigManager.getInstance().isPictureTransferCompressed()) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(rotate);

                    // With compression on, the picture is rescaled through ImageResizer with 800
                    // and 600 as the target size before being written to the message's own path.
                    Bitmap bmpOld = ImageResizer.decodeScaledBitmapFromFile(choosePicPath,
                            800, 600, false);

                    if (rotate != 0 && bmpOld != null) {
                        bmpOld = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(),
                                bmpOld.getHeight(), matrix, true);
                    }
                    FileHelper.saveBitmapToFile(strPhotoPath, bmpOld, false);
                } else {
                    FileHelper.copyFile(strPhotoPath, choosePicPath);
                }
            } catch (OutOfMemoryError e) {
                FileHelper.copyFile(strPhotoPath, choosePicPath);
            }

            saveAndSendMessage(m);
            // Runs after sending, recording the message's photo path, display name and type 3.
            mEventManager.runEvent(EventCode.DB_SaveToFolder, m.getPhotoFilePath(),
                    m.getDisplayName(), 3);
            mEditView.hideAllPullUpView(true);
        }
    }

    @Override
    protected void onPhotoContentViewClicked(XMessage m) {
        // Own photos: taps are ignored while uploading; a failed upload offers resend; otherwise
        // the full file, a decodable thumbnail, or a new download is used.
        if (m.isFromSelf()) {
            if (!PhotoMessageUploadProcessor.getInstance().isUploading(m)) {
                if (m.isUploadSuccess()) {
                    if (m.isPhotoFileExists()) {
                        viewDetailPhoto(m);
                    } else if (m.isThumbPhotoFileExists()) {
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        SystemUtils.computeSampleSize(op, 100, 10000);
                        Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(), op);
                        // An undecodable thumbnail counts as missing, so the photo is downloaded
                        // again.
                        if (bmp == null) {
                            PhotoMessageDownloadProcessor.getInstance().requestDownload(m,
                                    true);
                        } else {
                            viewDetailPhoto(m);
                        }
                    } else {
                        if (!m.isThumbPhotoDownloading()) {
                            PhotoMessageDownloadProcessor.getInstance().requestDownload(m,
                                    true);
                        }
                    }
                } else {
                    if (mDialogIdReSend == 0) {
                        mDialogIdReSend = generateDialogId();
                    }
                    // The tapped message is stored as the tag so the resend dialog knows which
                    // message to act on.
                    setTag(m);
                    showDialog(mDialogIdReSend);
                }
            }
        } else {
            // Received photos: taps are ignored while the thumbnail downloads; after a download
            // request the bubble is redrawn to show the new state.
            if (!m.isThumbPhotoDownloading()) {
                if (m.isThumbPhotoFileExists()) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    SystemUtils.computeSampleSize(op, 100, 10000);
                    Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(), op);
                    if (bmp == null) {
                        PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
                        redrawMessage(m);
                    } else {
                        viewDetailPhoto(m);
                    }
                } else {
                    PhotoMessageDownloadProcessor.getInstance().requestDownload(m, true);
                    redrawMessage(m);
                }
            }
        }
    }

    @Override
    public void saveAndSendMessage(XMessage m) {
        // The message is saved first, then the recent chat list is updated, then it is handed to
        // onSendMessage.
        mEventManager.runEvent(EventCode.DB_SaveMessage, m);
        mEventManager.pushEvent(EventCode.HandleRecentChat, m);
        onSendMessage(m);
    }

    @Override
    public void onSendVoice(String strPathName) {
        GCMessage message = new GCMessage(XMessage.buildMessageId(),
                2);
        // The frame count is parsed from the recorded file before it is copied into the message's
        // own voice path.
        message.setVoiceFrameCount(AmrParse.parseFrameCount(strPathName));
        onNewMessageEdited(message, true);

        FileHelper.copyFile(message.getVoiceFilePath(), strPathName);

        saveAndSendMessage(message);
    }

    @Override
    public XMessage sendVideo(String videoPath, long duration) {
        GCMessage m = new GCMessage(XMessage.buildMessageId(), 4);
        onNewMessageEdited(m, true);
        m.setVideoFilePath(videoPath);
        // The cast applies before the division, so a duration of 65400 ms is stored as 65 seconds.
        m.setVideoSeconds((int) duration / 1000);
        Bitmap bmp = SystemUtils.getVideoThumbnail(videoPath);
        if (bmp != null) {
            FileHelper.saveBitmapToFile(m.getVideoThumbFilePath(), bmp);
        }
        saveAndSendMessage(m);

        return m;
    }

    @Override
    public void onSendMessage(final XMessage m) {
        // Without an IM connection nothing is uploaded or reported; the message stays saved with
        // its send state unchanged.
        if (!GCApplication.isIMConnectionSuccess()) {
            return;
        }
        int nType = m.getType();
        // Type codes match the senders above: 1 text, 2 voice, 3 photo, 4 video; 5 is sent through
        // the file upload processor.
        if (nType == 1) {

            // The callback request runs off the UI thread. Text has no upload step, so it is
            // marked sent when the callback answers; a failed request leaves it unsent.
            new Thread() {
                public void run() {
                    String textUrl = callbackurl + "?from=" + URLEncoder.encode(GCApplication.getLocalUser()) + "&type=text&msg="
                            + URLEncoder.encode(Base64.encodeToString(m.getContent().getBytes(), Base64.DEFAULT));
                    try {
                        if (HttpUtils.doGetString(textUrl) != null) {
                            sendSuceed(m);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ;
            }.start();
        } else if (nType == 3) {
            // Media messages are marked sent only when their UploadChat event ends successfully in
            // onEventRunEnd.
            PhotoMessageUploadProcessor.getInstance().requestUpload(m);
            redrawMessage(m);
            String fileName = m.getFileName();
            // The download URL is built from the URL prefix, a folder per type and the message
            // file name; the photo callback sends this URL as its payload.
            m.setPhotoDownloadUrl(GCApplication.getUrlPrefix() + "custompics/" + fileName);
            new Thread() {
                public void run() {
                    String textUrl = callbackurl + "?from=" + URLEncoder.encode(GCApplication.getLocalUser()) + "&type=pic&msg="
                            + URLEncoder.encode(Base64.encodeToString(m.getPhotoDownloadUrl().getBytes(), Base64.DEFAULT));
                    try {
                        HttpUtils.doGetString(textUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ;
            }.start();
        } else if (nType == 2) {
            VoiceMessageUploadProcessor.getInstance().requestUpload(m);
            redrawMessage(m);
            String fileName = m.getFileName();
            final String voiceUrl = GCApplication.getUrlPrefix() + "audios/" + fileName;
            m.setVoiceDownloadUrl(voiceUrl);
            new Thread() {
                public void run() {
                    String textUrl = callbackurl + "?from=" + URLEncoder.encode(GCApplication.getLocalUser()) + "&type=voice&msg="
                            + URLEncoder.encode(Base64.encodeToString(voiceUrl.getBytes(), Base64.DEFAULT));
                    try {
                        HttpUtils.doGetString(textUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ;
            }.start();
        } else if (nType == 4) {
            VideoMessageUploadProcessor.getInstance().requestUpload(m);
            redrawMessage(m);
            String fileName = m.getFileName();
            final String videoUrl = GCApplication.getUrlPrefix() + "videos/" + fileName;
            m.setVideoDownloadUrl(videoUrl);
            try {
                // Orientation comes from the thumbnail's EXIF: 270 maps to 5, 180 to 2, 90 to 1
                // and anything else to 0.
                ExifInterface exifInterface = new ExifInterface(m.getVideoThumbFilePath());
                int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
                    m.setVideoOrientation(5);
                } else if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
                    m.setVideoOrientation(2);
                } else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
                    m.setVideoOrientation(1);
                } else {
                    m.setVideoOrientation(0);
                }
            } catch (Exception e) {
                m.setVideoOrientation(0);
            }
            // The callback thread is started after the orientation is read, so it runs even when
            // the EXIF read throws.
            new Thread() {
                public void run() {
                    String textUrl = callbackurl + "?from=" + URLEncoder.encode(GCApplication.getLocalUser()) + "&type=video&msg="
                            + URLEncoder.encode(Base64.encodeToString(videoUrl.getBytes(), Base64.DEFAULT));
                    try {
                        HttpUtils.doGetString(textUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ;
            }.start();
        } else if (nType == 5) {
            FileMessageUploadProcessor.getInstance().requestUpload(m);
            redrawMessage(m);
            String fileName = m.getFileName();
            final String fileUrl = GCApplication.getUrlPrefix() + "offlinefile/" + fileName;
            m.setFileDownloadUrl(fileUrl);
            new Thread() {
                public void run() {
                    String textUrl = callbackurl + "?from=" + URLEncoder.encode(GCApplication.getLocalUser()) + "&type=file&msg="
                            + URLEncoder.encode(Base64.encodeToString(fileUrl.getBytes(), Base64.DEFAULT));
                    try {
                        HttpUtils.doGetString(textUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ;
            }.start();
        }

    }

    /**
     * A null message is ignored; otherwise the flag is stored and both success events are pushed.
     */
    private void sendSuceed(XMessage message) {
        if (message != null) {
            message.setSendSuccess(true);
            message.updateDB();
            AndroidEventManager.getInstance().pushEvent(EventCode.IM_MessageIsSendSuccess, message);
            AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessageSuccess, message);
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onInitMessage(XMessage m) {
        super.onInitMessage(m);
        // Every message from this screen is addressed to the channel id and name passed in.
        m.setFromType(5);
        m.setUserId(mId);
        m.setUserName(mName);
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleText = mName;
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);

        int code = event.getEventCode();
        if (code == EventCode.GETBIZINFO) {
            if (event.isSuccess()) {
                // callbackurl is assigned only on success; a failed lookup keeps the previous
                // value.
                callbackurl = event.getReturnParamAtIndex(0).toString();
            }
        } else if (code == EventCode.IM_SendMessageSuccess) {
            XMessage message = (XMessage) event.getParamAtIndex(0);
            if (message != null) {
                // The event may carry another object than the one the list shows, so the adapter's
                // item with the same id is updated as well.
                XMessage xmOld = mMessageAdapter.findItem(message.getId());
                if (xmOld != null) {
                    xmOld.setSendSuccess(true);
                }
                redrawMessage(message);
            }
        } else if (code == EventCode.UploadChatVoice ||
                code == EventCode.UploadChatVideo ||
                code == EventCode.UploadChatPhoto ||
                code == EventCode.UploadChatFile) {
            if (event.isSuccess()) {
                XMessage m = (XMessage) event.getParamAtIndex(0);
                sendSuceed(m);
                if (m != null) {
                    XMessage xmOld = mMessageAdapter.findItem(m.getId());
                    if (xmOld != null) {
                        xmOld.setUploadSuccess(true);
                    }
                }
            }
            // The list is refreshed whether or not the upload succeeded.
            mMessageAdapter.notifyDataSetChanged();
        } else if (event.getEventCode() == EventCode.BIZ_DownloadMeun) {
            String s = (String) event.getReturnParamAtIndex(0);
            try {
                getRightButtonMSG(s);
                // patulous is never cleared here, so a menu parsed earlier remains when the new
                // XML has no patulous tag.
                if (patulous != null) {
                    //下载meun图片
                    AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadRightImage, patulous.mAttris.getAttributeValue("icon_url"), "channel");
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (event.getEventCode() == EventCode.BIZ_DownloadRightImage) {
            File file = new File(FilePaths.getBizImageFilePath(mId));
            if (file.exists()) {
                // The title button is added only when the downloaded image file exists at the path
                // keyed by mId.
                Bitmap bmp = BitmapFactory.decodeFile(FilePaths.getBizImageFilePath(mId));
                this.addImageButtonInTitleRight(bmp);
            }

        }
    }

    /**
     * 解析右上角菜单按钮的 XML
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void getRightButtonMSG(String s) throws XmlPullParserException, IOException {
        // A null or empty string leaves patulous unchanged.
        if (!TextUtils.isEmpty(s)) {
            XmlPullParser parser = Xml.newPullParser();
            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(s.getBytes());
            parser.setInput(arrayInputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // Each patulous start tag creates a new object, so the last such tag wins;
                        // other tags are skipped.
                        if (tagName.equals("patulous")) {
                            patulous = new Patulous();
                            // Only non-empty attributes are copied, so a missing or blank
                            // attribute is absent from mAttris.
                            if (!TextUtils.isEmpty(parser.getAttributeValue(null, "name")))
                                patulous.mAttris.addAttribute("name", parser.getAttributeValue(null, "name"));
                            if (!TextUtils.isEmpty(parser.getAttributeValue(null, "zh_value")))
                                patulous.mAttris.addAttribute("zh_value", parser.getAttributeValue(null, "zh_value"));
                            if (!TextUtils.isEmpty(parser.getAttributeValue(null, "en_value")))
                                patulous.mAttris.addAttribute("en_value", parser.getAttributeValue(null, "en_value"));
                            if (!TextUtils.isEmpty(parser.getAttributeValue(null, "ct_value")))
                                patulous.mAttris.addAttribute("ct_value", parser.getAttributeValue(null, "ct_value"));
                            if (!TextUtils.isEmpty(parser.getAttributeValue(null, "icon_url")))
                                patulous.mAttris.addAttribute("icon_url", parser.getAttributeValue(null, "icon_url"));
                            if (!TextUtils.isEmpty(parser.getAttributeValue(null, "url")))
                                patulous.mAttris.addAttribute("url", parser.getAttributeValue(null, "url"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        }
    }

}
