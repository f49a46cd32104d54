package org.quavono.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quavono.client.QuavoNoApp;

/**
 * AsyncTask's contract on an executor: onPreExecute on the caller's thread, doInBackground on a
 * worker thread, onPostExecute back on the main thread.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {
    static final ExecutorService executor = Executors.newCachedThreadPool();

    public AsyncTaskExecutorService() {
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }

    public void execute() {
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(null);
                QuavoNoApp.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
