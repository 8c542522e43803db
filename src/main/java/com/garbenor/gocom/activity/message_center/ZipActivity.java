/*
 * Shows a zip file handed over by intent and lets the user open it in another app.
 * setContentAndFindViews sets the layout, reads filePath and displayName from the intent extras
 * and sets the title. setScene then puts the display name on screen. ButterKnife.bind runs after
 * super.onCreate, because it looks the annotated views up in the layout that is already set, and
 * it wires onClick for the open and back buttons.
 */
package com.garbenor.gocom.activity.message_center;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbenor.base.BaseActivityRevision;
import com.garbenor.base.utils.CallOtherOpeanFile;
import com.garbenor.gocom.R;

import java.io.File;

public class ZipActivity extends BaseActivityRevision {
    private TextView titleName;

    private String filePath;

    private String displayName;


    @BindView(R.id.zip_picture_mid)
    ImageView zipPictureMid;
    private TextView zipPicnameMid;
    @BindView(R.id.zip_connect_bottom)
    Button zipConnectBottom;
    @BindView(R.id.title_back)
    ImageView titleBack;

    @Override
    public void setContentAndFindViews() {
        setContentView(R.layout.activity_zip);
        //获取标题名
        titleName = (TextView) findViewById(R.id.title_name);
        zipPicnameMid = (TextView) findViewById(R.id.zip_picname_mid);
        achieveIntent();
        initTitleBar();
    }

    //标题栏初始化
    private void initTitleBar() {
        if (titleName != null) {
            titleName.setText(R.string.decompression_titlename);
        }
    }

    //获取传入的intent里的内容
    private void achieveIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Launching without extras throws here. An absent key leaves its field null, which
        // setScene then shows as empty text.
        filePath = (String) extras.get("filePath");
        displayName = (String) extras.get("displayName");
    }

    @Override
    public void setScene() {
        zipPicnameMid.setText(displayName);
    }

    @Override
    public void setLogicProcess() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.zip_connect_bottom,R.id.title_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.zip_connect_bottom:
                // The path comes from the intent. The ".zip" extension is passed with the file so
                // the opener can pick a matching app.
                File file = new File(filePath);
                intentConnectThirdViews(file, ".zip");
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    //调用第三方应用打开
    private void intentConnectThirdViews(File file, String ext) {
        CallOtherOpeanFile callOtherOpeanFile = new CallOtherOpeanFile();
        callOtherOpeanFile.openFile(ZipActivity.this, file, ext);
    }
}
