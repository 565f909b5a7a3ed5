package com.quatetec.plugin.promote;

import app.report.ResultListener;

import android.content.Context;

class PromoteCallback implements ResultListener {
    final Context context;

    PromoteCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onStep(String step) {

    }

    @Override
    public void onSuccess() {
        PromoteManager.report(context,"Xty", "初始化成功");
    }

    @Override
    public void onError(String error) {
        PromoteManager.report(context,"Xty", "初始化失败: " + error);
    }
}
