/*
 * Runs a listener on a repeating cycle on a background thread: execute, sleep durationTime, then
 * either call stop and sleep intervalTime before repeating, or, when intervalTime is not positive,
 * call finish and end. The isRunning flag is shared between the caller and the thread and controls
 * the loop; stop() clears it and interrupts the thread.
 */
package com.calvovan.readerapi.util;

import android.util.Log;

public class ThreadUtil {

    public boolean isRunning=false;
    private long durationTime;//装卸的停留时间
    private long intervalTime;//装卸的间隔时间

    MyThread ledThread;

    private ThreadListener threadListener;

    public void start(long durationTime,long intervalTime,ThreadListener threadListener){
        this.threadListener=threadListener;
        // With both times zero or negative, no thread starts; execute runs once on the caller's
        // thread, and finish is never called.
        if (durationTime<=0&&intervalTime<=0){
            if (threadListener!=null){
                threadListener.execute();
            }
        }else {
            this.durationTime=durationTime;
            this.intervalTime=intervalTime;
            // A previous cycle is interrupted first, so its current or next sleep throws and its
            // loop ends.
            if (ledThread!=null){
                if ( !ledThread.isInterrupted()){
                    ledThread.interrupt();
                }
            }
            isRunning=true;
            ledThread=new MyThread();
            ledThread.start();
        }
    }

    public void stop(){
        Log.e("tag","底层停止");
        isRunning=false;
        if(ledThread!=null){
            // The interrupt wakes the loop from its sleep, and the caught InterruptedException
            // ends run without calling finish.
            if(!ledThread.isInterrupted()){
                ledThread.interrupt();
                ledThread=null;
            }
        }
    }


    public class MyThread extends Thread{
        @Override
        public void run() {
            try {
                while(isRunning){
                    Log.e("tag","1111111111111");
                    threadListener.execute();
                    Thread.sleep(durationTime);
                    if (intervalTime<=0){
                        threadListener.finish();
                        ThreadUtil.this.stop();

                    }else {
                        threadListener.stop();
                        Thread.sleep(intervalTime);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }
    }

    public interface ThreadListener{
        //开始执行
        void execute();
        //执行锁灯
        void stop();
        //结束
        void finish();
    }
}
