/*
 * Shows a Xiaomi Mimo newsfeed ad inside a given container and reports its events to an untyped
 * controller object. show initialises the SDK on first use, waits three seconds on the handler,
 * then calls runMain; later calls go straight to runMain. runMain drops any earlier worker, builds
 * a feed worker bound to the container, and loads and shows the ad for the code id. Listener
 * events and load errors reach the controller by reflective calls to methods looked up by name.
 */
package com.ixvanor.api.xm;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.ixvanor.api.WasTools;
import com.xiaomi.ad.common.pojo.AdType;

public class XiaomiFeed {
    private IAdWorker mAdWorker;
    private Activity activity;
    /**
     * Looked up by reflection on each event, so it must expose public onError(String),
     * onExposure(), onAdDismissed() and onClick(); if one is missing, only a stack trace is
     * printed.
     */
    private Object controller;
    private Handler handler;
    public XiaomiFeed(Activity activity,Handler handler,Object controller) {
        this.activity = activity;
        this.controller = controller;
        this.handler = handler;
    }
    /**
     * Called at the start of each runMain, so each instance holds at most one live worker;
     * failures while recycling are swallowed.
     */
    public void recyle(){
        if(mAdWorker!=null) {
            try{
                mAdWorker.recycle();
            }catch(Exception e){e.printStackTrace();}
        }

    }
    public void show(String appid,final String codeid, final ViewGroup container) {
        if(!WasTools.XM_INITED){
            MimoSdk.init(activity.getApplicationContext(),appid,"fake_app_key","fake_app_token");
            // give the SDK time to initialise before loading the ad
            handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    // The flag takes whatever isSdkReady reports after the delay; if the SDK is
                    // not ready yet it stays false, and the next show calls init again.
                    WasTools.XM_INITED= MimoSdk.isSdkReady();
                    runMain(codeid,container);
                }
            },3000L);
        }else runMain(codeid,container);
    }
    public void runMain(String codeid,final ViewGroup container){
        try {
            recyle();
            mAdWorker = AdWorkerFactory.getAdWorker(activity, container, new MimoAdListener() {
                @Override
                public void onAdLoaded(int i) {

                }

                @Override
                public void onAdFailed(String msg) {
                    Log.e("XMAD","failed:"+ msg);
                    try {
                        // Passes the SDK's failure text on unchanged.
                        controller.getClass().getMethod("onError",String.class).invoke(controller,msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdPresent() {
                    try {
                        Log.e("UUU"," aaa resent");
                        controller.getClass().getMethod("onExposure").invoke(controller);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdDismissed() {
                    try {

                        controller.getClass().getMethod("onAdDismissed").invoke(controller);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClick() {
                    try {
                        controller.getClass().getMethod("onClick").invoke(controller);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStimulateSuccess() {

                }
            }, AdType.AD_STANDARD_NEWSFEED);
            mAdWorker.loadAndShow(codeid);
            Log.e("UUU"," aaa lo");
        }catch(Exception e){
            e.printStackTrace();
            try {
                // Errors from creating or loading the worker use the same onError path;
                // e.getMessage() may be null.
                controller.getClass().getMethod("onError",String.class).invoke(controller,e.getMessage());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
