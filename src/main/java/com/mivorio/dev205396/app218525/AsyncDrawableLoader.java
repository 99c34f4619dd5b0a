/*
 * Serves activity icons from the activity_icons array through a soft-reference cache. loadIcon
 * returns a cached drawable at once, or queues a request and returns null. A background worker
 * drains the queue in FIFO order, loads each icon, caches it and posts the callback to the
 * handler's thread. The queue and the workerActive flag share the queue's lock. A new worker
 * thread is started whenever a request arrives and none is draining.
 */
package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads activity icon drawables on a background thread and caches them.
 */
public class AsyncDrawableLoader {

    /**
     * Created with the constructing thread's looper, so every callback runs on that thread; that
     * thread must have a looper.
     */
    private final Handler              handler = new Handler();
    private final DrawableQueueRunner  runner = new DrawableQueueRunner();
    private final ArrayList<DrawableLoadRequest> queue;
    final  DrawableCache cache;
    /**
     * Weak, so the loader does not keep the context alive. The worker skips loads once the context
     * is gone.
     */
    private WeakReference<Context> contextRef = null;
    private TypedArray iconArray = null;

    /**
     * Created unstarted; loadIcon starts it on the first request.
     */
    private Thread workerThread = new Thread(runner);
    /**
     * Set while a worker takes requests from the queue; both are guarded by the queue's lock.
     */
    private boolean workerActive = false;

    private AsyncDrawableLoader(DrawableCache cache, Context context) {
        this.cache = cache;
        queue = new ArrayList<DrawableLoadRequest>();

        contextRef = new WeakReference<Context>(context);
        Resources res = context.getResources();
        if (res != null) {
            iconArray = res.obtainTypedArray(R.array.activity_icons);
        }
        
    }

    public static AsyncDrawableLoader create(Context context) {
        return new AsyncDrawableLoader(new DrawableMemoryCache(), context);
    }

    public interface DrawableCallback {
        void onDrawableLoaded(Drawable d);
    }
    
    public final Drawable loadIcon(int index, DrawableCallback callback) {
        Drawable result = null;

        // contains can be true after the soft reference has been cleared. In that case get returns
        // null and the icon is queued for reloading.
        if (cache.contains(index)) {
            result = cache.get(index);
            if (result != null) {
                return result;
            }
        }

        DrawableLoadRequest request = new DrawableLoadRequest();
        request.index    = index;
        request.callback = callback;
        // The queue is also read by the worker thread, so both sides hold its lock.
        synchronized (queue) {
            queue.add(request);

            // A Thread cannot be started twice. The first request starts the initial thread, and
            // later requests build a new thread once the previous worker has cleared workerActive.
            if (workerThread.getState() == Thread.State.NEW) {
                workerThread.start();
            }
            else if (!workerActive) {
                workerThread = new Thread(runner);
                workerThread.start();
            }
            workerActive = true;
        }
    
        // Null here means the drawable arrives later through the callback.
        return result;
    }

    protected static interface DrawableCache {
        Drawable get(int index);
        void     put(int index, Drawable asset);
        boolean  contains(int index);
    }

    final class DrawableLoadRequest
    {
        public int              index;
        public DrawableCallback callback;

        private DrawableLoadRequest() {
        }
    }

    final class DrawableQueueRunner implements Runnable {

        private DrawableQueueRunner() {
        }

        public void run() {
            // Every worker locks the shared runner. A new worker therefore waits until an exiting
            // worker leaves this block, and at most one worker loads at a time.
            synchronized(this){

                while (true) {
                    final DrawableLoadRequest request;
                    // The worker marks itself done under the lock, so a request added after this
                    // starts a new worker.
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            workerActive = false;
                            break;
                        }
                        // Removing index 0 gives FIFO order.
                        request = queue.remove(0);
                    }
                    if (request != null) {
                        // Covers duplicate requests. For example, two queued requests for index 3:
                        // the first loads and caches the icon, and the second only posts a
                        // callback.
                        if (cache.contains(request.index) &&
                            cache.get(request.index) != null) 
                        {
                            handler.post(new Runnable(){
                                public void run(){
                                    if (request.callback != null) {
                                        // The cache is read again on the handler thread. If the
                                        // reference was cleared in the meantime, no callback runs.
                                        final Drawable d = cache.get(request.index);
                                        if (d != null) {
                                            request.callback.onDrawableLoaded(d);
                                        }
                                    }
                                }
                            });
                        }
                        else {
                            Context context = null;
                            if (contextRef != null) {
                                context = contextRef.get();
                            }
                            if (context != null && iconArray != null) {
                                // Requests with an index outside the array are dropped without a
                                // callback.
                                if (request.index >= 0 && request.index < iconArray.length() ) {
                                    final Drawable drawable = iconArray.getDrawable(request.index);
                                    if (drawable != null) {
                                        // The icon is cached before the post, so later requests
                                        // for the same index are served from the cache.
                                        cache.put(request.index, drawable);
                                        handler.post(new Runnable(){
                                            public void run(){
                                                if (request.callback != null) {
                                                    request.callback.onDrawableLoaded(drawable);
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    protected final static class DrawableMemoryCache implements DrawableCache {
        /**
         * Soft references let the collector reclaim drawables under memory pressure. Their keys
         * remain in the map.
         */
        private final HashMap<Integer,SoftReference<Drawable>> map = new HashMap<Integer,SoftReference<Drawable>>();

        public DrawableMemoryCache() {
        }
        
        @Override
        public synchronized Drawable get(int index) {
            // Callers check contains first, because for an absent key map.get returns null and
            // dereferencing it throws NullPointerException.
            return map.get(index).get(); 
        }
        
        @Override
        public synchronized boolean contains(int index) {
            // Stays true after the drawable is reclaimed, so callers also check get for null.
            return map.containsKey(index);
        }
        
        @Override
        public synchronized void put(int index, Drawable asset) {
            map.put(index, new SoftReference<Drawable>(asset));
        }
    }

}
