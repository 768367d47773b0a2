package fonts;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import callback.ResultCallback;

final class FontExecutors {
    private FontExecutors() {
    }

    /**
     * One worker thread with the given name and Android thread priority. The thread ends after
     * keepAliveMillis without work and is started again for the next task.
     */
    static ThreadPoolExecutor create(String threadName, int priority, int keepAliveMillis) {
        ThreadFactory threadFactory = runnable -> new Thread(runnable, threadName) {
            @Override
            public void run() {
                Process.setThreadPriority(priority);
                super.run();
            }
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1, 1, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs the callable on the executor and hands its result (null if it threw) to the callback on
     * the calling thread's looper, or on the main looper if the calling thread has none.
     */
    static <T> void execute(Executor executor, Callable<T> callable, ResultCallback<T> callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper);
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                result = null;
            }
            T finalResult = result;
            handler.post(() -> callback.onResult(finalResult));
        });
    }

    /**
     * Runs the callable on the executor and waits for its result. A timeout is reported as an
     * InterruptedException, like an interruption of the wait.
     */
    static <T> T executeWithTimeout(ExecutorService executorService, Callable<T> callable, int timeoutMillis)
            throws InterruptedException {
        Future<T> future = executorService.submit(callable);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }
}
