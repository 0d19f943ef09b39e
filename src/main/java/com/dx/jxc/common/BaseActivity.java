package com.dx.jxc.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础Activity：子类提供内容视图，内容设置后再做初始化，并可监听生命周期
 */
public abstract class BaseActivity extends Activity {
    protected Context context;
    private final List<LifeCycleListener> lifeCycleListeners = new ArrayList<LifeCycleListener>();

    /**
     * 返回作为内容的视图
     */
    protected abstract View getContentView();

    /**
     * 内容视图设置后调用
     */
    protected abstract void setContentViewAfter(View contentView);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        View contentView = getContentView();
        setContentView(contentView);
        setContentViewAfter(contentView);
        for (LifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityCreated(this);
        }
    }

    protected View inflateView(int layoutId) {
        return getLayoutInflater().inflate(layoutId, null);
    }

    public void addLifeCycleListener(LifeCycleListener listener) {
        if (!lifeCycleListeners.contains(listener)) {
            lifeCycleListeners.add(listener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityStarted(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (LifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityRestarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityStopped(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityDestroyed(this);
        }
    }

    /**
     * 生命周期监听
     */
    public interface LifeCycleListener {
        void onActivityCreated(BaseActivity activity);

        void onActivityStarted(BaseActivity activity);

        void onActivityRestarted(BaseActivity activity);

        void onActivityResumed(BaseActivity activity);

        void onActivityPaused(BaseActivity activity);

        void onActivityStopped(BaseActivity activity);

        void onActivityDestroyed(BaseActivity activity);
    }
}
