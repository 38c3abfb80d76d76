/*
 * A Parcelable result sink that can be handed to a service inside an Intent and called back across
 * processes. The instance made by the public constructor is local: send() posts onReceiveResult to
 * its Handler or calls it directly. Parceling it writes a binder stub, the id and the list of
 * accepted codes. The copy rebuilt from the Parcel is remote and forwards send() over that binder
 * to the local MyResultReceiver, which dispatches the same way. Identity is the integer id, so a
 * copy equals its original.
 */
package com.mellania.androidPlus.core.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ResultClient implements Parcelable {
	final boolean mLocal;
	final Handler mHandler;
	
	IResultClient mReceiver;
	
	private int mReceiverId;
	protected int[] mResultCodeList;
	
	@Override
	public int hashCode() {
		return mReceiverId;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof ResultClient) {
			ResultClient r = (ResultClient)o;
			if(mReceiverId == r.mReceiverId)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	/**
	 * @param handler The target to post results to; if null, results are
	 * delivered directly on the calling thread.
	 */
	public ResultClient(Handler handler, int[] resultCodeList) {
		mLocal = true;
		mHandler = handler;
		// The id is taken from Object.hashCode once and then travels through the Parcel, so remote
		// copies hash and compare equal to this instance.
		mReceiverId = super.hashCode();
		mResultCodeList = resultCodeList;
	}

	public boolean isActionSupported(int action) {
		int[] arr = mResultCodeList;
		for(int i = 0, len = mResultCodeList.length; i < len; i++) {
			if(arr[i] == action)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Binder stub living in the process of the local instance; a call from a remote copy arrives
	 * here and is dispatched like a local send.
	 */
	class MyResultReceiver extends IResultClient.Stub {

		public void send(int resultCode, Bundle data) {
			if(mHandler != null) {
               mHandler.post(new MyRunnable(resultCode, data));
           } else {
        	   onReceiveResult(resultCode, data);
           }
		}
		
	}
	
	class MyRunnable implements Runnable {
		final int mResultCode;
		final Bundle mResultData;
		
        MyRunnable(int resultCode, Bundle data) {
        	mResultCode = resultCode;
        	mResultData = data;
        }
        
        public void run() {
        	onReceiveResult(mResultCode, mResultData);
        }
    }
	
	public void send(int resultCode, Bundle resultData) {
		 if (mLocal) {
           if (mHandler != null) {
               mHandler.post(new MyRunnable(resultCode, resultData));
           } else {
        	   onReceiveResult(resultCode, resultData);
           }
           return;
       }
		 
       if(mReceiver != null) {
           try {
               mReceiver.send(resultCode, resultData);
           } catch (RemoteException ex) {
        	   //最简单的try catch算了
           }
       }
	}
	
	/**
     * Override this method to receive results in your subclass.
     *
     * @param resultCode Code associated with the result.
     * @param resultData The data broadcast associated with the result.
     */
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		synchronized (this) {
            // Created lazily under the lock so repeated parceling reuses one stub.
            if (mReceiver == null) {
                mReceiver = new MyResultReceiver();
            }
            out.writeStrongBinder(mReceiver.asBinder());
            out.writeInt(mReceiverId);
            out.writeInt(mResultCodeList.length);
            out.writeIntArray(mResultCodeList);
        }
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; the Handler is not carried, so a
	 * remote copy always forwards through the binder.
	 */
	ResultClient(Parcel in) {
		mLocal = false;
		mHandler = null;
		mReceiver = IResultClient.Stub.asInterface(in.readStrongBinder());
		mReceiverId = in.readInt();
		int len = in.readInt();
		mResultCodeList = new int[len];
		in.readIntArray(mResultCodeList);
	}
	
	public static final Creator<ResultClient> CREATOR = new Creator<ResultClient>() {

		public ResultClient createFromParcel(Parcel source) {
			return new ResultClient(source);
		}

		public ResultClient[] newArray(int size) {
			return new ResultClient[size];
		}
		
	};
}
