/*
 * Static helpers used on both sides: decoding a string-encoded set, running a load off the main
 * thread while dropping stale results, choosing an image sample size, and running a short task on
 * a daemon thread with a time limit.
 */
package app.hook;

import org.json.JSONArray;
import org.json.JSONException;


import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 模块两侧共用的静态工具。
 */
public abstract class AsyncUtils {

    /**
     * 解析 StringSet 的字符串降级格式（PrefChangeHandler.write 写出的两种形式）：
     * "json:[..]" 为 JSON 数组，其余按逗号分隔，去首尾空白并丢弃空项。
     *
     * @throws JSONException json: 之后不是字符串数组
     */
    public static HashSet<String> parseStringSet(String encoded) throws JSONException {
        HashSet<String> set = new HashSet<>();
        // Example: "json:[\"a\",\"b\"]" gives {a, b}, and "a, ,b" also gives {a, b}.
        if (encoded.startsWith("json:")) {
            JSONArray arr = new JSONArray(encoded.substring(5));
            for (int i = 0; i < arr.length(); i++) {
                set.add(arr.getString(i));
            }
            return set;
        }
        for (String part : encoded.split(",")) {
            String value = part.trim();
            if (!value.isEmpty()) {
                set.add(value);
            }
        }
        return set;
    }

    /**
     * 在 executor 上取值，再经 poster（主线程投递）交给 onResult。发起即占用 generation 的新一代，
     * 此后 generation 再变则结果被丢弃。
     *
     * @return executor 为 null、已关闭或拒绝任务时为 false
     */
    public static boolean loadAsync(ExecutorService executor, Consumer poster, Supplier supplier,
                                    Consumer onResult, LoadGeneration generation) {
        if (executor == null || executor.isShutdown()) {
            return false;
        }
        // The generation advances before submission, so even a rejected load makes earlier
        // in-flight results stale.
        int loadId = generation.next();
        try {
            executor.execute(new SupplyThenConsume(supplier, poster, generation, loadId, onResult));
            return true;
        } catch (Throwable rejected) {
            return false;
        }
    }

    /** 采样后宽高仍不小于目标尺寸的最大 2 的幂采样率。 */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // Example: 4000x3000 toward 1000x700 doubles to 2, then to 4 (1000 >= 1000 and 750 >=
        // 700), then stops before 8, so the result is 4.
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** 在新的守护线程上运行，最多等 1 秒（崩溃处理中调用，进程随后结束）。 */
    public static void runInBackground(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task, "RaldeTo-Crash");
        thread.setDaemon(true);
        thread.start();
        // join returns after 1 second even if the task is still running. The daemon flag keeps
        // that thread from holding the process open.
        thread.join(1000);
    }
}
