package com.veldatix.screenrecord2.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class ExtraActivity extends BaseActivity {

    private Spinner domainSpinner;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra);
        domainSpinner = (Spinner)findViewById(R.id.spinner_domain);
        List<String> data_list = new ArrayList<String>();
        data_list.add("e.service.example");
        data_list.add("e.test.service.example");
        data_list.add("e.dev.service.example");
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list);
        //设置下拉列表的风格
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中
        domainSpinner.setAdapter(arr_adapter);
        String curdomain = UrlConfig.domain.substring(7,UrlConfig.domain.length());
        int index = -1;
        for (int i = 0; i < data_list.size(); i++) {
            String domain = data_list.get(i);
            if(domain.equalsIgnoreCase(curdomain)){
                index = i;
                break;
            }
        }
        // An unrecognised current host is appended so that it stays selectable. ArrayAdapter keeps
        // the very list it was given, so the added entry appears in the spinner.
        if(index == -1){
            data_list.add(curdomain);
            index = data_list.size()-1;
        }
        // Passing false selects the entry without an animation.
        domainSpinner.setSelection(index,false);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = (String)domainSpinner.getSelectedItem();
                UrlConfig.domain = "http://"+s;
                SharedPreferencesUtils.setParam(ExtraActivity.this,"UrlConfig",UrlConfig.domain);
                finish();
            }
        });
    }
}
