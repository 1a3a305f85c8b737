package app.core;

import com.dalmelin.app.ui.SplashActivity;

import app.util.ActionConsumer;

public final class SplashTask implements Runnable{
public final byte kind;
public final SplashActivity activity;

public SplashTask(SplashActivity a,byte kind){this.kind=kind;activity=a;}

/**
 * Kind 0 loads with SplashCallable kind 0. Every other kind uses kind 1 and a different consumer.
 */
@Override public void run(){
SplashActivity a=activity;
switch(kind){
case 0:a.task(new com.dalmelin.app.ui.SplashCallable(a,(byte)0),new com.dalmelin.app.ui.UiUpdater(a,(byte)2));return;
default:a.task(new com.dalmelin.app.ui.SplashCallable(a,(byte)1),new ActionConsumer(a,(byte)4));return;
}
}
}
