/*
 * Loads bitmaps from app assets by path and caches them through soft references. loadBitmap
 * returns a new drawable around a cached bitmap at once, or queues the path and returns null. A
 * background worker drains the queue in FIFO order, decodes each asset, caches the bitmap and
 * posts the callback to the handler's thread. The queue and the workerActive flag share the
 * queue's lock. A fresh worker thread starts whenever a request arrives while none is draining.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A BitmapLoader that loads bitmaps from the assets on a background thread.
 */
public class BitmapLoader {

    /**
     * Bound to the looper of the thread that calls create; every callback runs there.
     */
    private final Handler              handler = new Handler();
    private final BitmapQueueRunner  runner = new BitmapQueueRunner();
    private final ArrayList<BitmapLoadRequest> queue;
    final  BitmapCache cache;
    /**
     * Held weakly so the loader never keeps the context alive. The worker skips decoding once the
     * context is gone.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Not started until the first loadBitmap call that misses the cache.
     */
    private Thread workerThread = new Thread(runner);
    /**
     * Set while a worker takes requests from the queue; both are guarded by the queue's lock.
     */
    private boolean workerActive = false;

    private BitmapLoader(BitmapCache cache, Context context) {
        this.cache = cache;
        queue = new ArrayList<BitmapLoadRequest>();

        contextRef = new WeakReference<Context>(context);
    }

    public static BitmapLoader create(Context context) {
        return new BitmapLoader(new BitmapMemoryCache(), context);
    }

    public interface BitmapCallback {
        void onBitmapLoaded(BitmapDrawable bd);
    }
    
    public final BitmapDrawable loadBitmap(String path, BitmapCallback callback) {
        BitmapDrawable result = null;

        // The key can remain after its bitmap is reclaimed. A null from get sends the path back
        // through the queue.
        if (cache.contains(path)) {
            Bitmap bitmap = cache.get(path);
            if (bitmap != null) {
                // Each cache hit wraps the shared bitmap in a new drawable.
                result = new BitmapDrawable(bitmap);
                return result;
            }
        }

        BitmapLoadRequest request = new BitmapLoadRequest();
        request.path    = path;
        request.callback = callback;
        // The queue is also read by the worker thread, so both sides hold its lock.
        synchronized (queue) {
            queue.add(request);

            // A finished Thread cannot be restarted, so a new one is created when the last worker
            // has cleared workerActive.
            if (workerThread.getState() == Thread.State.NEW) {
                workerThread.start();
            }
            else if (!workerActive) {
                workerThread = new Thread(runner);
                workerThread.start();
            }
            workerActive = true;
        }
    
        // Null tells the caller to wait for the callback.
        return result;
    }

    protected static interface BitmapCache {
        Bitmap get(String path);
        void   put(String path, Bitmap asset);
        boolean  contains(String path);
    }

    final class BitmapLoadRequest
    {
        public String          path;
        public BitmapCallback callback;

        private BitmapLoadRequest() {
        }
    }

    final class BitmapQueueRunner implements Runnable {

        private BitmapQueueRunner() {
        }

        @Override
        public void run() {
            // Workers lock the shared runner, so a new worker blocks until an exiting one leaves
            // this block.
            synchronized(this){

                while (true) {
                    final BitmapLoadRequest request;
                    // The worker marks itself done under the lock, so a request added after this
                    // starts a new worker.
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            workerActive = false;
                            break;
                        }
                        request = queue.remove(0);
                    }
                    // A path that is already loaded, such as a second queued request for "a.png",
                    // only posts a callback.
                    if (cache.contains(request.path) &&
                        cache.get(request.path) != null) 
                    {
                        handler.post(new Runnable(){
                            public void run(){
                                if (request.callback != null) {
                                    // The cache is read again on the handler thread. A bitmap
                                    // reclaimed in the meantime means no callback.
                                    final Bitmap bitmap = cache.get(request.path);
                                    if (bitmap != null) {
                                        request.callback.onBitmapLoaded(new BitmapDrawable(bitmap));
                                    }
                                }
                            }
                        });
                    }
                    else {
                        final BitmapDrawable bd;
                        Context context = null;
                        if (contextRef != null) {
                            context = contextRef.get();
                        }
                        if (context != null) {
                            try {
                                // Paths are relative to the assets folder.
                                InputStream istr = context.getResources().getAssets().open(request.path);
                                bd = new BitmapDrawable(context.getResources(), istr);
                                // An IOException from open or close skips the request: nothing is
                                // cached and no callback runs.
                                istr.close();
                                // Only the Bitmap is cached, so later hits build a new drawable
                                // from it.
                                cache.put(request.path, bd.getBitmap());
                                handler.post(new Runnable(){
                                    public void run(){
                                        if (request.callback != null) {
                                            request.callback.onBitmapLoaded(bd);
                                        }
                                    }
                                });

                            } catch (IOException e) {
                                // Assets that cannot be opened are skipped.
                            }

                        }
                    }
                }
            }
        }
    }



    protected final static class BitmapMemoryCache implements BitmapCache {
        /**
         * Keys stay in the map after the collector clears their soft references.
         */
        private final HashMap<String,SoftReference<Bitmap>> map = new HashMap<String,SoftReference<Bitmap>>();

        public BitmapMemoryCache() {
        }
        
        @Override
        public synchronized Bitmap get(String path) {
            // The path must be present, since map.get returns null for a missing key and the
            // dereference would throw.
            return map.get(path).get(); 
        }
        
        @Override
        public synchronized boolean contains(String path) {
            // Stays true after the bitmap is reclaimed, so callers also check get for null.
            return map.containsKey(path);
        }
        
        @Override
        public synchronized void put(String path, Bitmap bitmap) {
            map.put(path, new SoftReference<Bitmap>(bitmap));
        }
    }

}
