/*
 * Watches the contacts data and external images content providers through one observer and turns
 * bursts of changes into single delayed handler messages. Each change removes any pending message
 * with the same code and posts a new one 4 seconds later, so only the last change in a burst
 * fires. For images, the handler then starts ImageClusteringService. The Context is held weakly,
 * and startWatch must run before stopWatch so the observer exists.
 */
package com.teltario.pkgservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.teltario.photoclusteringservice.ImageClusteringService;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class DataSourceWatcher {
	/**
	 * A weak reference lets the Context be collected while the watcher lives; get() then returns
	 * null.
	 */
	private WeakReference<Context> mContextReference;
	private Paparazzi mPaparazzi;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs the
	 * watcher, so messages and observer callbacks run there.
	 */
	private Handler mContentProviderUpdateEventHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1){
				// If the Context has been collected, the message is dropped and no service starts.
				Context ctx = mContextReference.get();
				if (ctx != null){
					Intent clusteringIntent = new Intent(ctx, ImageClusteringService.class);
					ctx.startService(clusteringIntent);
				}
			}else if (msg.what == 2){
				
			} 
		}
		
	};
	private DataSourceWatcher(){
	}
	
	/**
	 * Each call builds a new watcher with its own handler and observer; nothing is shared between
	 * calls.
	 */
	public static DataSourceWatcher getInstance(Context ctx){
		DataSourceWatcher watcher = new DataSourceWatcher();
		watcher.mContextReference = new WeakReference<Context>(ctx);
		return watcher;
	}
	public void startWatch(){
		// The observer is created once and reused, so stopWatch unregisters the same object that
		// was registered.
		if (mPaparazzi == null){
			mPaparazzi = new Paparazzi(mContentProviderUpdateEventHandler);
		}
		// With notifyForDescendants true, a change to any URI under either tree reaches the
		// observer.
		mContextReference.get().getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, mPaparazzi);
		mContextReference.get().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mPaparazzi);
	}
	public void stopWatch(){
		mContextReference.get().getContentResolver().unregisterContentObserver(mPaparazzi);
	}
	
	private class Paparazzi extends ContentObserver{

		public Paparazzi(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			
			// The change is routed by URI authority: contacts changes use code 2 and image changes
			// use code 1.
			if (uri.getHost().equals(ContactsContract.Data.CONTENT_URI.getHost())){
				mContentProviderUpdateEventHandler.removeMessages(2);
				// For example, changes at 0, 1 and 2 seconds leave one message, delivered at about
				// 6 seconds.
				mContentProviderUpdateEventHandler.sendEmptyMessageDelayed(2, 4000);
			}
			else if (uri.getHost().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getHost())){
				mContentProviderUpdateEventHandler.removeMessages(1);
				mContentProviderUpdateEventHandler.sendEmptyMessageDelayed(1, 4000);
			}
		}

	}

	public static class ImageData{
		static final String[] IMAGE_DATA_PROJECTION = {ImageColumns._ID, ImageColumns.TITLE, ImageColumns.DATA, ImageColumns.DATE_TAKEN, ImageColumns.LATITUDE, ImageColumns.LONGITUDE};
		int id;String title; String data; int dataTaken; double latitude; double longitude;
		@Override
		public String toString() {
			return "ImageData [id=" + id + ", title=" + title + ", data=" + data + ", dataTaken=" + dataTaken + ", latitude=" + latitude + ", longitude=" + longitude + "]";
		}
	}
}
